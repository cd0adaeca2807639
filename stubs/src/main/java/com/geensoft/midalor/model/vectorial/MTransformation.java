/* Replacement for the outside Modelica library com.geensoft.midalor: parses the .mo files of a folder (a subset of Modelica). */
package com.geensoft.midalor.model.vectorial;

public class MTransformation {
    /** x1, y1, x2, y2 of the extent, origin added. */
    private final float[] bounds;

    public MTransformation(float[] bounds) {
        this.bounds = bounds;
    }

    public float[] getBounds() {
        return bounds;
    }

    /** {minX, minY, maxX, maxY} */
    public static float[] toExtent(float[] b) {
        return new float[] {Math.min(b[0], b[2]), Math.min(b[1], b[3]), Math.max(b[0], b[2]), Math.max(b[1], b[3])};
    }
}
