/* Stand-in for the host tool's functional layer (translation of a graph model into AUTOSAR elements): plain, just enough for the plug-in to run. */
package com.geensoft.ab.simulink30.gpmodeller.functional_layer;

import autosar3x.swcomponent.portinterface.DataElementPrototype;
import autosar3x.swcomponent.swcinternalbehavior.interrunnablevariables.InterRunnableVariable;

import com.geensoft.ab.simulink30.gpmodeller.GMInstancePort;
import com.geensoft.ab.simulink30.gpmodeller.GMPort;

import java.util.ArrayList;
import java.util.List;

public abstract class Abstract_Port {
    private final String name;
    private final GMInstancePort simulinkRepresetation;
    private final List<DataElementPrototype> targetDataElements = new ArrayList<DataElementPrototype>();

    protected Abstract_Port(GMInstancePort representation) {
        this.name = representation.getName();
        this.simulinkRepresetation = representation;
    }

    public String getName() {
        return name;
    }

    /** The port of the runnable's instance. */
    public GMInstancePort getSimulinkRepresetation() {
        return simulinkRepresetation;
    }

    /** The port of the instance's model. */
    public GMPort getSimulinkOrigin() {
        return simulinkRepresetation.getGmport();
    }

    /** Inter-runnable variables are not made by this translator. */
    public InterRunnableVariable getTargetIRV() {
        return null;
    }

    public List<DataElementPrototype> getTargetDataElements() {
        return targetDataElements;
    }

    @Override
    public String toString() {
        return name;
    }
}
