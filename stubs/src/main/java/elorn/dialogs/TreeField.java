/*
 * Stand-in for the host tool's tree field: plain, an SWT Tree filled over getChildren, with a
 * context menu of its actions and "selection" property events.
 */
package elorn.dialogs;

import elorn.actions.Action;
import elorn.actions.ActionExecuter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class TreeField<T> {
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    private final List<Action> actions = new ArrayList<Action>();

    private List<T> roots = new ArrayList<T>();

    private boolean multiple;

    private boolean headerVisible;

    private ActionExecuter executer;

    private Tree tree;

    public TreeField(Object label, Object value) {
    }

    public List<T> getChildren(T element) {
        return null;
    }

    /** Not needed here: this tree is filled eagerly, so setSelections finds items by their element. */
    public T getParent(T element) {
        return null;
    }

    public String getText(T element) {
        return String.valueOf(element);
    }

    public Image getImage(T element) {
        return null;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setActionExecuter(ActionExecuter executer) {
        this.executer = executer;
    }

    public void setHeaderVisible(boolean headerVisible) {
        this.headerVisible = headerVisible;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public void createWidgets(Composite parent) {
        tree = new Tree(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | (multiple ? SWT.MULTI : SWT.SINGLE));
        tree.setHeaderVisible(headerVisible);
        int columns = parent.getLayout() instanceof GridLayout ? ((GridLayout) parent.getLayout()).numColumns : 1;
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, columns, 1));
        tree.addListener(SWT.Selection, e -> fireSelection());
        final Menu menu = new Menu(tree);
        menu.addListener(SWT.Show, e -> fillMenu(menu));
        tree.setMenu(menu);
        refresh(true);
    }

    public void setValue(List<T> roots) {
        this.roots = roots;
        refresh(true);
    }

    /** Updates the items from getChildren; items whose element is still at its place keep their selection. */
    public void refresh(boolean deep) {
        if (tree != null && !tree.isDisposed()) {
            sync(tree.getItems(), roots, null);
        }
    }

    @SuppressWarnings("unchecked")
    public List<T> getSelections() {
        List<T> selections = new ArrayList<T>();
        if (tree != null && !tree.isDisposed()) {
            for (TreeItem item : tree.getSelection()) {
                selections.add((T) item.getData());
            }
        }
        return selections;
    }

    public T getSelection() {
        List<T> selections = getSelections();
        return selections.isEmpty() ? null : selections.get(0);
    }

    public void setSelections(List<T> elements) {
        List<TreeItem> items = new ArrayList<TreeItem>();
        find(tree.getItems(), elements, items);
        for (TreeItem item : items) {
            for (TreeItem p = item.getParentItem(); p != null; p = p.getParentItem()) {
                p.setExpanded(true);
            }
        }
        tree.setSelection(items.toArray(new TreeItem[items.size()]));
        fireSelection();
    }

    private void fireSelection() {
        listeners.firePropertyChange("selection", null, getSelections());
    }

    private void find(TreeItem[] items, List<T> elements, List<TreeItem> found) {
        for (TreeItem item : items) {
            if (elements.contains(item.getData())) {
                found.add(item);
            }
            find(item.getItems(), elements, found);
        }
    }

    private void sync(TreeItem[] items, List<T> elements, TreeItem parent) {
        boolean same = items.length == elements.size();
        for (int i = 0; same && i < items.length; i++) {
            same = items[i].getData() == elements.get(i);
        }
        if (!same) {
            for (TreeItem item : items) {
                item.dispose();
            }
            items = new TreeItem[elements.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
                items[i].setData(elements.get(i));
            }
        }
        for (int i = 0; i < items.length; i++) {
            T element = elements.get(i);
            items[i].setText(getText(element));
            items[i].setImage(getImage(element));
            List<T> children = getChildren(element);
            sync(items[i].getItems(), children == null ? new ArrayList<T>() : children, items[i]);
        }
    }

    private void fillMenu(Menu menu) {
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        for (final Action action : actions) {
            if (action.hasStyle(Action.SEPARATOR)) {
                new MenuItem(menu, SWT.SEPARATOR);
            } else if (action.getVisibility() != Action.HIDDEN) {
                MenuItem item = new MenuItem(menu, action.hasStyle(Action.CHECK) ? SWT.CHECK : SWT.PUSH);
                item.setText(action.getLabel());
                item.setImage(action.getImage());
                item.setSelection(action.getBooleanState());
                item.setEnabled(action.getVisibility() == Action.VISIBLE);
                item.addListener(SWT.Selection, e -> executer.executeAction(action));
            }
        }
    }
}
