/* Replacement for the outside Modelica library com.geensoft.midalor: parses the .mo files of a folder (a subset of Modelica). */
package com.geensoft.midalor.model.vectorial;

public class Line {
    private final float[] points;

    public Line(float[] points) {
        this.points = points;
    }

    /** x,y pairs; a new array on each call. */
    public float[] getPoints() {
        return points.clone();
    }
}
