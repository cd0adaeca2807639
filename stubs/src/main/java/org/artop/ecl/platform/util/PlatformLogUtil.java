/* Stand-in for the host tool's logging helper: plain, just enough for the plug-in to run. */
package org.artop.ecl.platform.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public class PlatformLogUtil {
    public static void logAsError(Plugin plugin, Throwable t) {
        t.printStackTrace();
        if (plugin != null) {
            plugin.getLog().log(new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(), String.valueOf(t.getMessage()), t));
        }
    }
}
