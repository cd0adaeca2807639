/* Stand-in for the host tool's functional layer (translation of a graph model into AUTOSAR elements): plain, just enough for the plug-in to run. */
package com.geensoft.ab.simulink30.gpmodeller.functional_layer;

import autosar3x.swcomponent.components.AtomicSoftwareComponentType;

import com.geensoft.ab.simulink30.gpmodeller.GMInstance;

import java.util.ArrayList;
import java.util.List;

public class FunctionAtomic extends Abstract_Function {
    private final AtomicSoftwareComponentType targetAtomic;
    private final List<FunctionRunnable> functions = new ArrayList<FunctionRunnable>();

    public FunctionAtomic(GMInstance origin, AtomicSoftwareComponentType targetAtomic) {
        super(origin);
        this.targetAtomic = targetAtomic;
    }

    public AtomicSoftwareComponentType getTargetAtomic() {
        return targetAtomic;
    }

    public List<FunctionRunnable> getFunctions() {
        return functions;
    }
}
