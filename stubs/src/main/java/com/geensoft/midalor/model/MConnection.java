/* Replacement for the outside Modelica library com.geensoft.midalor: parses the .mo files of a folder (a subset of Modelica). */
package com.geensoft.midalor.model;

import com.geensoft.midalor.model.vectorial.Line;

/** connect(source, target): each end is a dotted reference such as "gain.u" or "u". */
public class MConnection {
    final String source;
    final String target;
    final Line line;

    MConnection(String source, String target, Line line) {
        this.source = source;
        this.target = target;
        this.line = line;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public Line getLine() {
        return line;
    }
}
