/*
 * Stand-in for EMF Workspace's WorkspaceSynchronizer: the only served EMF Workspace (1.1.0) needs
 * EMF Transaction 1.1.0, which cannot start on this platform, as it calls the removed
 * Platform.getJobManager().
 */
package org.eclipse.emf.workspace.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

public class WorkspaceSynchronizer {
    /** The workspace file of a platform:/resource URI, else null. */
    public static IFile getFile(Resource resource) {
        // Unlike EMF Workspace, the URI is not first normalized by the resource set's URI
        // converter.
        URI uri = resource.getURI();
        if (!uri.isPlatformResource()) {
            return null;
        }
        return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true)));
    }
}
