/*
 * Stand-in for the host tool's diagram controller: plain. Paints its Diagram on the canvas at its
 * zoom (with scroll bars and an optional grid), outlines the selected elements and offers the
 * zoom and grid actions. Elements cannot be moved.
 */
package elorn.diagrams;

import elorn.actions.Action;
import elorn.actions.ActionExecuter;
import elorn.actions.ActionManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.ToolBar;

public class DiagramController {
    private static final int MARGIN = 20;

    private static final float ZOOM_STEP = 1.25f;

    private final Diagram diagram;

    private final Control control;

    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    private final ToolManager toolManager = new ToolManager();

    private float zoom;

    private boolean fitToPage;

    private boolean gridVisible;

    private boolean gridEnabled;

    private float[] grid = { 10f, 10f };

    private List<Element> selection = new ArrayList<Element>();

    private ActionExecuter executer;

    public DiagramController(Diagram diagram, int kind, float zoom, Control control) {
        this.diagram = diagram;
        this.zoom = zoom;
        this.control = control;
        control.addListener(SWT.Paint, e -> paint(e.gc));
        control.addListener(SWT.Resize, e -> {
            if (fitToPage) {
                setFitToPageZoom();
            }
            zoomOrScrollChanged();
        });
        if (control instanceof Scrollable) {
            for (ScrollBar bar : new ScrollBar[] { ((Scrollable) control).getHorizontalBar(),
                    ((Scrollable) control).getVerticalBar() }) {
                if (bar != null) {
                    bar.addListener(SWT.Selection, e -> control.redraw());
                }
            }
        }
    }

    public Diagram getDiagram() {
        return diagram;
    }

    public Control getControl() {
        return control;
    }

    public float getZoom() {
        return zoom;
    }

    public void setGridVisible(boolean visible) {
        gridVisible = visible;
    }

    public void setGridEnabled(boolean enabled) {
        gridEnabled = enabled;
    }

    public void setGrid(float[] grid) {
        this.grid = grid;
    }

    public void setActionExecuter(ActionExecuter executer) {
        this.executer = executer;
    }

    public void setEmbeddingEditor(Object editor) {
    }

    public void setKeyboardMoving(boolean moving) {
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public ToolManager getToolManager() {
        return toolManager;
    }

    public List<Element> getSelectedElements() {
        return selection;
    }

    public void setSelectedElements(Collection<Element> elements) {
        selection = new ArrayList<Element>(elements);
        updateSelectionFeedback();
    }

    /** After a rebuild, replaces each selected element by the new element of the same type and model. */
    public void verifyAndUpdateSelection() {
        List<Element> kept = new ArrayList<Element>();
        for (Element element : selection) {
            Element now = diagram.findElement(element.getClass(), element.getModel());
            if (now != null) {
                kept.add(now);
            }
        }
        selection = kept;
    }

    public void updateSelectionFeedback() {
        control.redraw();
    }

    /** Fits the diagram into the canvas, now and on each resize until the zoom is changed by hand. */
    public void setFitToPageZoom() {
        fitToPage = true;
        Rectangle area = control.getBounds();
        Rectangle b = diagram.getBounds();
        if (area.width > 2 * MARGIN && area.height > 2 * MARGIN && !b.isEmpty()) {
            Rectangle client = control instanceof Scrollable ? ((Scrollable) control).getClientArea() : area;
            changeZoom(Math.min((client.width - 2f * MARGIN) / b.width, (client.height - 2f * MARGIN) / b.height));
        }
    }

    public void zoomOrScrollChanged() {
        updateZoomScrollIndicators();
        control.redraw();
    }

    public void updateZoomScrollIndicators() {
        if (control instanceof Scrollable) {
            Rectangle client = ((Scrollable) control).getClientArea();
            Rectangle b = diagram.getBounds();
            setBar(((Scrollable) control).getHorizontalBar(), Math.round(b.width * zoom) + 2 * MARGIN, client.width);
            setBar(((Scrollable) control).getVerticalBar(), Math.round(b.height * zoom) + 2 * MARGIN, client.height);
        }
    }

    public void invalidateRectangle(Rectangle rectangle) {
        if (rectangle == null) {
            control.redraw();
        } else {
            control.redraw(rectangle.x, rectangle.y, rectangle.width, rectangle.height, false);
        }
    }

    public Action getZoomInAction() {
        return new Action.Stub("Zoom In") {
            public void run() {
                fitToPage = false;
                changeZoom(zoom * ZOOM_STEP);
            }
        };
    }

    public Action getZoomOutAction() {
        return new Action.Stub("Zoom Out") {
            public void run() {
                fitToPage = false;
                changeZoom(zoom / ZOOM_STEP);
            }
        };
    }

    public Action getFitToPageAction() {
        return new Action.Stub("Fit to Page") {
            public void run() {
                setFitToPageZoom();
            }
        };
    }

    public Action getShowGridAction() {
        return new Action.Stub("Show Grid") {
            public void run() {
                gridVisible = !gridVisible;
                control.redraw();
            }

            public int getStyle() {
                return CHECK;
            }

            public boolean getBooleanState() {
                return gridVisible;
            }
        };
    }

    public Action getSnapToGridAction() {
        return new Action.Stub("Snap to Grid") {
            public void run() {
                gridEnabled = !gridEnabled;
            }

            public int getStyle() {
                return CHECK;
            }

            public boolean getBooleanState() {
                return gridEnabled;
            }
        };
    }

    /** Screen position of a point in diagram coordinates. */
    public Point toScreen(float x, float y) {
        Rectangle b = diagram.getBounds();
        return new Point(Math.round((x - b.x) * zoom) + MARGIN - scroll(true),
                Math.round((y - b.y) * zoom) + MARGIN - scroll(false));
    }

    public Rectangle toScreen(Rectangle r) {
        Point p = toScreen(r.x, r.y);
        return new Rectangle(p.x, p.y, Math.round(r.width * zoom), Math.round(r.height * zoom));
    }

    private void changeZoom(float newZoom) {
        float old = zoom;
        zoom = newZoom;
        listeners.firePropertyChange("zoom", old, newZoom);
        zoomOrScrollChanged();
    }

    private int scroll(boolean horizontal) {
        if (!(control instanceof Scrollable)) {
            return 0;
        }
        ScrollBar bar = horizontal ? ((Scrollable) control).getHorizontalBar() : ((Scrollable) control).getVerticalBar();
        return bar == null ? 0 : bar.getSelection();
    }

    private static void setBar(ScrollBar bar, int content, int visible) {
        if (bar != null) {
            bar.setMaximum(Math.max(content, 1));
            bar.setThumb(Math.max(1, Math.min(visible, content)));
            bar.setPageIncrement(Math.max(1, visible));
            bar.setSelection(Math.min(bar.getSelection(), Math.max(0, content - visible)));
        }
    }

    private void paint(GC gc) {
        Rectangle area = control.getBounds();
        gc.setBackground(control.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gc.fillRectangle(0, 0, area.width, area.height);
        if (gridVisible) {
            paintGrid(gc, area);
        }
        gc.setForeground(control.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        diagram.paint(gc, this);
        gc.setForeground(control.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
        gc.setLineWidth(2);
        for (Element element : selection) {
            Rectangle r = toScreen(element.getBounds());
            gc.drawRectangle(r.x - 3, r.y - 3, r.width + 6, r.height + 6);
        }
        gc.setLineWidth(1);
    }

    private void paintGrid(GC gc, Rectangle area) {
        gc.setForeground(control.getDisplay().getSystemColor(SWT.COLOR_GRAY));
        Rectangle b = diagram.getBounds();
        float dx = grid[0];
        float dy = grid[1];
        while (dx * zoom < 4) {
            dx *= 2;
        }
        while (dy * zoom < 4) {
            dy *= 2;
        }
        Point origin = toScreen((float) Math.floor(b.x / dx) * dx, (float) Math.floor(b.y / dy) * dy);
        for (float x = origin.x; x < area.width; x += dx * zoom) {
            for (float y = origin.y; y < area.height; y += dy * zoom) {
                gc.drawPoint(Math.round(x), Math.round(y));
            }
        }
    }

    /** The diagram's tool bars. */
    public class ToolManager {
        public void createZoomToolbar(final CoolBar coolBar, final List<Action> actions, int orientation) {
            ToolBar toolBar = new ToolBar(coolBar, SWT.FLAT | orientation);
            ActionManager manager = new ActionManager() {
                public ActionExecuter getActionExecuter() {
                    return action -> {
                        executer.executeAction(action);
                        refreshComposite(coolBar);
                    };
                }

                public List<Action> getActions() {
                    return actions;
                }
            };
            for (Action action : manager.getActions()) {
                manager.createToolItem(action, toolBar);
            }
            toolBar.pack();
            Point size = toolBar.getSize();
            CoolItem item = new CoolItem(coolBar, SWT.NONE);
            item.setControl(toolBar);
            item.setPreferredSize(item.computeSize(size.x, size.y));
            item.setSize(item.getPreferredSize());
        }

        public List<Action> getCompatibleSecondarySelectionsActions(Action action) {
            return Collections.emptyList();
        }
    }
}
