/* Replacement for the outside Modelica library com.geensoft.midalor: parses the .mo files of a folder (a subset of Modelica). */
package com.geensoft.midalor.model;

/** A modifier name = value of a component. */
public class MParameter {
    final MComponent component;
    final String name;
    final Object value;

    MParameter(MComponent component, String name, Object value) {
        this.component = component;
        this.name = name;
        this.value = value;
    }

    /** The modified parameter, found in the component's class; null when it is no parameter. */
    public MParameterDefinition getDefinition() {
        MComponent definition = MidalorUtil.findComponent(null, component.baseClass.getValue(null), name);
        return definition instanceof MParameterDefinition ? (MParameterDefinition)definition : null;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
