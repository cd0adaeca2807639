/* Replacement for the outside Modelica library com.geensoft.midalor: parses the .mo files of a folder (a subset of Modelica). */
package com.geensoft.midalor.model;

public class MParameterDefinition extends MComponent {
    MParameterDefinition(String name, MBaseClassRef baseClass) {
        super(name, baseClass);
    }

    @Override
    public boolean isParameter() {
        return true;
    }
}
