/* Stand-in for the host tool's widget factory: plain SWT composites. */
package com.geensys.eclipse.dialogs;

import org.eclipse.swt.widgets.Composite;

public interface IFactory {
    Composite createComposite(Composite parent, int style);

    class Standard implements IFactory {
        public Composite createComposite(Composite parent, int style) {
            return new Composite(parent, style);
        }
    }
}
