/* Replacement for the outside Modelica library com.geensoft.midalor: parses the .mo files of a folder (a subset of Modelica). */
package com.geensoft.midalor.model.vectorial;

public class Placement {
    private final MTransformation transformation;

    public Placement(MTransformation transformation) {
        this.transformation = transformation;
    }

    public MTransformation getTransformation() {
        return transformation;
    }
}
