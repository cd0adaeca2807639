/*
 * Replacement for the outside Modelica library com.geensoft.midalor: the diagram of a class, one
 * ComponentElement per placed component (inherited ones too) and the lines of its connections.
 * Modelica's y axis points up; the diagram's points down.
 */
package com.geensoft.midalor.diagrams;

import com.geensoft.midalor.ast.structure.MRestriction;
import com.geensoft.midalor.model.MBaseClass;
import com.geensoft.midalor.model.MBaseClassRef;
import com.geensoft.midalor.model.MComponent;
import com.geensoft.midalor.model.MConnection;
import com.geensoft.midalor.model.vectorial.MTransformation;
import com.geensoft.midalor.model.vectorial.Placement;
import com.geensoft.midalor.transfo.MidalorLib;

import elorn.diagrams.Diagram;
import elorn.diagrams.DiagramController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class MidalorDiagram extends Diagram {
    private final MidalorLib lib;

    private final List<float[]> lines = new ArrayList<float[]>();

    private MBaseClass model;

    public MidalorDiagram(MidalorLib lib) {
        this.lib = lib;
    }

    public void setModel(MBaseClass model) {
        this.model = model;
    }

    public MBaseClass getModel() {
        return model;
    }

    public void build() {
        elements.clear();
        lines.clear();
        add(model, new HashSet<MBaseClass>());
    }

    private void add(MBaseClass type, Set<MBaseClass> done) {
        if (type == null || !done.add(type)) {
            return;
        }
        for (MComponent component : type.getComponents()) {
            Placement placement = component.getPlacement();
            if (placement != null && placement.getTransformation() != null) {
                float[] e = MTransformation.toExtent(placement.getTransformation().getBounds());
                int x = Math.round(e[0]);
                int y = Math.round(-e[3]);
                MBaseClass componentType = component.getBaseClass().getValue(lib);
                boolean connector = componentType != null && componentType.getRestriction() == MRestriction.CONNECTOR;
                elements.add(new ComponentElement(component,
                        new Rectangle(x, y, Math.round(e[2]) - x, Math.round(-e[1]) - y), connector));
            }
        }
        for (MConnection connection : type.getConnections()) {
            if (connection.getLine() != null) {
                float[] points = connection.getLine().getPoints();
                for (int i = 1; i < points.length; i += 2) {
                    points[i] = -points[i];
                }
                lines.add(points);
            }
        }
        for (MBaseClassRef superClass : type.getSuperClasses()) {
            add(superClass.getValue(lib), done);
        }
    }

    public void paint(GC gc, DiagramController controller) {
        super.paint(gc, controller);
        gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_DARK_BLUE));
        for (float[] line : lines) {
            int[] screen = new int[line.length - line.length % 2];
            for (int i = 0; i + 1 < line.length; i += 2) {
                Point p = controller.toScreen(line[i], line[i + 1]);
                screen[i] = p.x;
                screen[i + 1] = p.y;
            }
            gc.drawPolyline(screen);
        }
    }
}
