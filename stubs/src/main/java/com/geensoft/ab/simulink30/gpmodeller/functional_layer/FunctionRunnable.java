/* Stand-in for the host tool's functional layer (translation of a graph model into AUTOSAR elements): plain, just enough for the plug-in to run. */
package com.geensoft.ab.simulink30.gpmodeller.functional_layer;

import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;

import com.geensoft.ab.simulink30.gpmodeller.GMInstance;

import java.util.ArrayList;
import java.util.List;

public class FunctionRunnable extends Abstract_Function {
    private final RunnableEntity targetRunnable;
    private final List<InputPort> inputs = new ArrayList<InputPort>();
    private final List<OutputPort> outputs = new ArrayList<OutputPort>();

    public FunctionRunnable(GMInstance origin, RunnableEntity targetRunnable) {
        super(origin);
        this.targetRunnable = targetRunnable;
    }

    public RunnableEntity getTargetRunnable() {
        return targetRunnable;
    }

    public List<InputPort> getInputs() {
        return inputs;
    }

    public List<OutputPort> getOutputs() {
        return outputs;
    }

    /** The input or output of that name, or null. */
    public Abstract_Port getPortNamed(String name) {
        List<Abstract_Port> all = new ArrayList<Abstract_Port>(inputs);
        all.addAll(outputs);
        for (Abstract_Port p : all) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
