/* Stand-in for the host tool's dialog fields: plain SWT widgets, just enough for the plug-in's field group. */
package com.geensys.eclipse.dialogs;

import org.eclipse.swt.widgets.Composite;

public interface IField {
    void createWidgets(Composite parent);
}
