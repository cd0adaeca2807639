/* Stand-in for the host tool's diagram: plain, a list of elements built from a model object. */
package elorn.diagrams;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public abstract class Diagram {
    protected final List<Element> elements = new ArrayList<Element>();

    private Rectangle bounds;

    public abstract Object getModel();

    /** Fills elements from the model. */
    public abstract void build();

    /** The bounds are kept until this is called (after a change of model). */
    public void invalidateBounds() {
        bounds = null;
    }

    public Rectangle getBounds() {
        if (bounds == null) {
            bounds = new Rectangle(0, 0, 0, 0);
            for (Element element : elements) {
                bounds = bounds.isEmpty() ? element.getBounds() : bounds.union(element.getBounds());
            }
        }
        return bounds;
    }

    public Element findElement(Class<?> type, Object model) {
        for (Element element : elements) {
            if (type.isInstance(element) && element.getModel() == model) {
                return element;
            }
        }
        return null;
    }

    public void paint(GC gc, DiagramController controller) {
        for (Element element : elements) {
            element.paint(gc, controller);
        }
    }
}
