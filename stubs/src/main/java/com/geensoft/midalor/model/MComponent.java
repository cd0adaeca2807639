/* Replacement for the outside Modelica library com.geensoft.midalor: parses the .mo files of a folder (a subset of Modelica). */
package com.geensoft.midalor.model;

import com.geensoft.midalor.ast.component.ASTInputOutput;
import com.geensoft.midalor.model.vectorial.Placement;

import java.util.ArrayList;
import java.util.List;

public class MComponent {
    final String name;
    final MBaseClassRef baseClass;
    ASTInputOutput inputOutput;
    Placement placement;
    final List<MParameter> parameters = new ArrayList<MParameter>();

    MComponent(String name, MBaseClassRef baseClass) {
        this.name = name;
        this.baseClass = baseClass;
    }

    public String getName() {
        return name;
    }

    public MBaseClassRef getBaseClass() {
        return baseClass;
    }

    public boolean isParameter() {
        return false;
    }

    /** Own prefix, else the prefix of the component's class or of its superclasses. */
    public ASTInputOutput getInputOutput(MidalorDirectory dir) {
        return inputOutput != null ? inputOutput : prefix(baseClass.getValue(dir), dir, 0);
    }

    private static ASTInputOutput prefix(MBaseClass cl, MidalorDirectory dir, int depth) {
        if (cl == null || depth > 32) {
            return null;
        }
        ASTInputOutput result = cl.inputOutput;
        for (int i = 0; result == null && i < cl.superClasses.size(); i++) {
            result = prefix(cl.superClasses.get(i).getValue(dir), dir, depth + 1);
        }
        return result;
    }

    public Placement getPlacement() {
        return placement;
    }

    public List<MParameter> getParameters() {
        return parameters;
    }
}
