/* Replacement for the outside Modelica library com.geensoft.midalor: parses the .mo files of a folder (a subset of Modelica). */
package com.geensoft.midalor.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MidalorUtil {
    /** Numbers as written, arrays as [a,b], names and other expressions as their text. */
    public static String toString(Object value) {
        if (value instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object item : (List<?>)value) {
                b.append(b.length() > 1 ? "," : "").append(toString(item));
            }
            return b.append(']').toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal)value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    /** [port] for a port of cl, [instance, port] for instance.port; empty when not found. */
    public static List<MComponent> searchComponents(MidalorDirectory dir, MBaseClass cl, String end) {
        String[] parts = end.split("\\.");
        List<MComponent> result = new ArrayList<MComponent>();
        MComponent first = findComponent(dir, cl, parts[0]);
        if (first == null || parts.length > 2) {
            return Collections.emptyList();
        }
        result.add(first);
        if (parts.length == 2) {
            MComponent port = findComponent(dir, first.getBaseClass().getValue(dir), parts[1]);
            if (port == null) {
                return Collections.emptyList();
            }
            result.add(port);
        }
        return result;
    }

    /** The component named name in cl or, failing that, in its superclasses. */
    static MComponent findComponent(MidalorDirectory dir, MBaseClass cl, String name) {
        if (cl == null) {
            return null;
        }
        for (MComponent c : cl.components) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        for (MBaseClassRef ref : cl.superClasses) {
            MBaseClass superClass = ref.getValue(dir);
            MComponent c = superClass == cl ? null : findComponent(dir, superClass, name);
            if (c != null) {
                return c;
            }
        }
        return null;
    }
}
