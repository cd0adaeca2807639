/* Stand-in for the host tool's diagram element: plain, a model object shown as a box (bounds in diagram coordinates). */
package elorn.diagrams;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public class Element {
    protected final Object model;

    protected final Rectangle bounds;

    public Element(Object model, Rectangle bounds) {
        this.model = model;
        this.bounds = bounds;
    }

    public Object getModel() {
        return model;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public void paint(GC gc, DiagramController controller) {
        Rectangle r = controller.toScreen(bounds);
        gc.drawRectangle(r);
    }
}
