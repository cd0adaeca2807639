/* Stand-in for the host tool's dialog fields: a titled group of fields. */
package com.geensys.eclipse.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class CompositeField implements IField {
    private final String label;
    private final IField[] fields;

    public CompositeField(String label, IField[] fields) {
        this.label = label;
        this.fields = fields;
    }

    public void createWidgets(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(label);
        group.setLayout(new GridLayout(3, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        for (IField field : fields) {
            field.createWidgets(group);
        }
    }
}
