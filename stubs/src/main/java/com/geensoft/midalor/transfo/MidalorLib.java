/* Replacement for the outside Modelica library com.geensoft.midalor: parses the .mo files of a folder (a subset of Modelica). */
package com.geensoft.midalor.transfo;

import com.geensoft.midalor.model.MBaseClass;
import com.geensoft.midalor.model.MidalorDirectory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MidalorLib implements MidalorDirectory {
    final Map<String, MBaseClass> classes = new HashMap<String, MBaseClass>();
    private final MidalorDirectory[] dependencies;

    MidalorLib(MidalorDirectory[] dependencies) {
        this.dependencies = dependencies == null ? new MidalorDirectory[0] : dependencies.clone();
    }

    /** Own classes first, then the dependencies in order; null when none has it. */
    public MBaseClass getBaseClass(String qualifiedName) {
        MBaseClass c = classes.get(qualifiedName);
        for (int i = 0; c == null && i < dependencies.length; i++) {
            c = dependencies[i] == null ? null : dependencies[i].getBaseClass(qualifiedName);
        }
        return c;
    }

    public List<MBaseClass> getBaseClasses(List<String> qualifiedNames) {
        List<MBaseClass> result = new ArrayList<MBaseClass>();
        for (String name : qualifiedNames) {
            MBaseClass c = getBaseClass(name);
            if (c != null) {
                result.add(c);
            }
        }
        return result;
    }
}
