/* Stand-in for the host tool's application: a plain Eclipse workbench showing one composition. */
package com.geensys.host;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class HostApplication implements IApplication {
    public Object start(IApplicationContext context) throws Exception {
        Display display = PlatformUI.createDisplay();
        try {
            return PlatformUI.createAndRunWorkbench(display, createAdvisor());
        } finally {
            display.dispose();
        }
    }

    protected HostAdvisor createAdvisor() {
        return new HostAdvisor();
    }

    public void stop() {
    }
}
