/*
 * Stand-in for the host tool's tool bar builder: plain. Each tool bar keeps its actions so that
 * refreshComposite can rebuild its items from their current state (hidden actions get no item,
 * other actions than visible ones are disabled).
 */
package elorn.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public abstract class ActionManager {
    private static final String ENTRIES = "elorn.actions";

    public abstract ActionExecuter getActionExecuter();

    public abstract List<Action> getActions();

    public ToolItem createToolItem(Action action, ToolBar toolBar) {
        entries(toolBar).add(new Object[] { action, getActionExecuter() });
        return newItem(toolBar, action, getActionExecuter());
    }

    /** Rebuilds the items of every tool bar inside composite from their actions' state. */
    public static void refreshComposite(Composite composite) {
        for (Control child : composite.getChildren()) {
            if (child instanceof ToolBar && child.getData(ENTRIES) != null) {
                refresh((ToolBar) child);
            } else if (child instanceof Composite) {
                refreshComposite((Composite) child);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object[]> entries(ToolBar toolBar) {
        if (toolBar.getData(ENTRIES) == null) {
            toolBar.setData(ENTRIES, new ArrayList<Object[]>());
        }
        return (List<Object[]>) toolBar.getData(ENTRIES);
    }

    private static void refresh(ToolBar toolBar) {
        for (ToolItem item : toolBar.getItems()) {
            item.dispose();
        }
        for (Object[] entry : entries(toolBar)) {
            newItem(toolBar, (Action) entry[0], (ActionExecuter) entry[1]);
        }
        toolBar.pack();
        if (toolBar.getParent() instanceof CoolBar) {
            for (CoolItem coolItem : ((CoolBar) toolBar.getParent()).getItems()) {
                if (coolItem.getControl() == toolBar) {
                    Point size = toolBar.getSize();
                    coolItem.setPreferredSize(coolItem.computeSize(size.x, size.y));
                    coolItem.setSize(coolItem.getPreferredSize());
                }
            }
        }
    }

    private static ToolItem newItem(ToolBar toolBar, final Action action, final ActionExecuter executer) {
        if (action.hasStyle(Action.SEPARATOR)) {
            return new ToolItem(toolBar, SWT.SEPARATOR);
        }
        if (action.getVisibility() == Action.HIDDEN) {
            return null;
        }
        ToolItem item = new ToolItem(toolBar, action.hasStyle(Action.CHECK) ? SWT.CHECK : SWT.PUSH);
        item.setText(action.getLabel());
        if (action.getImage() != null) {
            item.setImage(action.getImage());
        }
        item.setToolTipText(action.getToolTip());
        item.setSelection(action.getBooleanState());
        item.setEnabled(action.getVisibility() == Action.VISIBLE);
        item.addListener(SWT.Selection, e -> executer.executeAction(action));
        return item;
    }
}
