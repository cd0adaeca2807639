/* Replacement for the outside Modelica library com.geensoft.midalor: parses the .mo files of a folder (a subset of Modelica). */
package com.geensoft.midalor.model;

import com.geensoft.midalor.ast.component.ASTInputOutput;
import com.geensoft.midalor.ast.structure.MRestriction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MBaseClass {
    final String name;
    final String qualifiedName;
    MRestriction restriction;
    /** Enclosing class (package), null at top level. */
    MBaseClass parent;
    /** Package named by the file's within clause (top-level classes only). */
    String within;
    /** The library the class was loaded in. */
    MidalorDirectory lib;
    /** Prefix of a short definition such as connector RealInput = input Real. */
    ASTInputOutput inputOutput;
    final Map<String, MBaseClass> classes = new HashMap<String, MBaseClass>();
    final List<MComponent> components = new ArrayList<MComponent>();
    final List<MBaseClassRef> superClasses = new ArrayList<MBaseClassRef>();
    final List<MConnection> connections = new ArrayList<MConnection>();

    MBaseClass(String name, String qualifiedName, MRestriction restriction) {
        this.name = name;
        this.qualifiedName = qualifiedName;
        this.restriction = restriction;
    }

    public String getName() {
        return name;
    }

    public String getQualifiedName() {
        return qualifiedName;
    }

    public MRestriction getRestriction() {
        return restriction;
    }

    public List<MComponent> getComponents() {
        return components;
    }

    public List<MBaseClassRef> getSuperClasses() {
        return superClasses;
    }

    public List<MConnection> getConnections() {
        return connections;
    }
}
