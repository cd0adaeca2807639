/* Stand-in for the host tool's functional layer (translation of a graph model into AUTOSAR elements): plain, just enough for the plug-in to run. */
package com.geensoft.ab.simulink30.gpmodeller.functional_layer;

import com.geensoft.ab.simulink30.gpmodeller.GMInstance;

public abstract class Abstract_Function {
    private final GMInstance simulinkOrigin;

    protected Abstract_Function(GMInstance simulinkOrigin) {
        this.simulinkOrigin = simulinkOrigin;
    }

    /** The flagged instance this function comes from (null for the root). */
    public GMInstance getSimulinkOrigin() {
        return simulinkOrigin;
    }
}
