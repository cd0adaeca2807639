/* Stand-in for the host tool's functional layer (translation of a graph model into AUTOSAR elements): plain, just enough for the plug-in to run. */
package com.geensoft.ab.simulink30.gpmodeller.functional_layer;

import autosar3x.swcomponent.composition.CompositionType;

import com.geensoft.ab.simulink30.gpmodeller.GMInstance;

import java.util.ArrayList;
import java.util.List;

public class FunctionComposite extends Abstract_Function {
    private final CompositionType targetComposition;
    private final List<Abstract_Function> functions = new ArrayList<Abstract_Function>();

    public FunctionComposite(GMInstance origin, CompositionType targetComposition) {
        super(origin);
        this.targetComposition = targetComposition;
    }

    public CompositionType getTargetComposition() {
        return targetComposition;
    }

    public List<Abstract_Function> getFunctions() {
        return functions;
    }
}
