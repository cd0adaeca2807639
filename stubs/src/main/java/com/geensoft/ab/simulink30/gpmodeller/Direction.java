/* Stand-in for the host tool's graph model (gpmodeller): plain, just enough for the plug-in to run. */
package com.geensoft.ab.simulink30.gpmodeller;

public enum Direction {
    IN, OUT, OTHER
}
