/*
 * Replacement for the outside Modelica library com.geensoft.midalor: a component on a class
 * diagram, a box with its name (connectors as filled boxes).
 */
package com.geensoft.midalor.diagrams;

import com.geensoft.midalor.model.MComponent;

import elorn.diagrams.DiagramController;
import elorn.diagrams.Element;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class ComponentElement extends Element {
    private static final Color BOX = new Color(235, 242, 255);

    private final boolean connector;

    public ComponentElement(MComponent component, Rectangle bounds, boolean connector) {
        super(component, bounds);
        this.connector = connector;
    }

    public void paint(GC gc, DiagramController controller) {
        Rectangle r = controller.toScreen(bounds);
        gc.setBackground(connector ? gc.getDevice().getSystemColor(SWT.COLOR_DARK_BLUE) : BOX);
        gc.fillRectangle(r);
        gc.drawRectangle(r);
        String name = ((MComponent) model).getName();
        Point text = gc.textExtent(name);
        boolean inside = !connector && text.x + 4 <= r.width && text.y + 4 <= r.height;
        gc.drawText(name, r.x + (r.width - text.x) / 2, inside ? r.y + (r.height - text.y) / 2 : r.y + r.height + 2, true);
    }
}
