/* Stand-in for the host tool's functional layer (translation of a graph model into AUTOSAR elements): plain, just enough for the plug-in to run. */
package com.geensoft.ab.simulink30.gpmodeller.functional_layer;

import com.geensoft.ab.simulink30.gpmodeller.GMInstancePort;

public class OutputPort extends Abstract_Port {
    public OutputPort(GMInstancePort representation) {
        super(representation);
    }
}
