/* Stand-in for the host tool's functional layer (translation of a graph model into AUTOSAR elements): plain, just enough for the plug-in to run. */
package com.geensoft.ab.simulink30.gpmodeller.functional_layer;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

public class GMUtil {
    /** The info kept on the element under that key, or null. */
    public static String getPersistanceInfo(Identifiable element, String key) {
        return element.persistanceInfo.get(key);
    }

    public static void setPersistanceInfo(Identifiable element, String key, String value) {
        element.persistanceInfo.put(key, value);
    }
}
