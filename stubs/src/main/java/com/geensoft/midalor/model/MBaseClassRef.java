/* Replacement for the outside Modelica library com.geensoft.midalor: parses the .mo files of a folder (a subset of Modelica). */
package com.geensoft.midalor.model;

import com.geensoft.midalor.ast.structure.MRestriction;

import java.util.HashMap;
import java.util.Map;

/** A class name as written in a class: resolved from its enclosing scope, then the library, then dir. */
public class MBaseClassRef {
    private static final Map<String, MBaseClass> BUILTINS = new HashMap<String, MBaseClass>();
    static {
        for (String n : new String[] {"Real", "Integer", "Boolean", "String"}) {
            BUILTINS.put(n, new MBaseClass(n, n, MRestriction.TYPE));
        }
    }

    final String name;
    final MBaseClass scope;

    MBaseClassRef(String name, MBaseClass scope) {
        this.name = name;
        this.scope = scope;
    }

    public MBaseClass getValue(MidalorDirectory dir) {
        String[] parts = name.split("\\.");
        if (!name.startsWith(".")) {
            for (MBaseClass s = scope; s != null; s = s.parent) {
                MBaseClass c = s.classes.get(parts[0]);
                for (int i = 1; c != null && i < parts.length; i++) {
                    c = c.classes.get(parts[i]);
                }
                if (c != null) {
                    return c;
                }
            }
        }
        String qualified = name.startsWith(".") ? name.substring(1) : name;
        MBaseClass c = scope.lib == null ? null : scope.lib.getBaseClass(qualified);
        if (c == null && dir != null) {
            c = dir.getBaseClass(qualified);
        }
        return c != null ? c : BUILTINS.get(qualified);
    }
}
