/* Stand-in for the host tool's dialog fields: a label (a link with a HyperLinkFieldLabel), a text and a button per action. */
package com.geensys.eclipse.dialogs;

import com.geensys.swt.actions.Action;
import com.geensys.swt.actions.ActionExecuter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class TextField implements IField {
    private final String label;
    private String value;
    private boolean readOnly;
    private HyperLinkFieldLabel fieldLabel;
    private ActionExecuter executer;
    private final List<Action> actions = new ArrayList<Action>();
    private Text text;

    public TextField(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setFieldLabel(HyperLinkFieldLabel fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    public void setActionExecuter(ActionExecuter executer) {
        this.executer = executer;
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        if (text != null && !text.isDisposed()) {
            text.setText(value == null ? "" : value);
        }
    }

    public void createWidgets(Composite parent) {
        if (fieldLabel != null) {
            Link link = new Link(parent, SWT.NONE);
            link.setText("<a>" + label + "</a>");
            link.addListener(SWT.Selection, e -> fieldLabel.hyperlinkSelected(e.text));
        } else {
            new Label(parent, SWT.NONE).setText(label);
        }
        text = new Text(parent, SWT.BORDER | (readOnly ? SWT.READ_ONLY : SWT.NONE));
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, actions.isEmpty() ? 2 : 1, 1));
        setValue(value);
        text.addListener(SWT.Modify, e -> value = text.getText());
        if (!actions.isEmpty()) {
            Composite buttons = new Composite(parent, SWT.NONE);
            buttons.setLayout(new GridLayout(actions.size(), true));
            for (Action action : actions) {
                Button button = new Button(buttons, SWT.PUSH);
                button.setText(action.getLabel());
                button.addListener(SWT.Selection, e -> executer.executeAction(action));
            }
        }
    }
}
