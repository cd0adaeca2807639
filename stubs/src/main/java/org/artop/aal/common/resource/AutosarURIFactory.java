/* Stand-in for the host tool's AUTOSAR URI helper: plain, just enough for the plug-in to run. */
package org.artop.aal.common.resource;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

import org.eclipse.emf.ecore.EObject;

public class AutosarURIFactory {
    /** "/pkg/.../name" from the short names of the object and its containers. */
    public static String getAbsoluteQualifiedName(EObject object) {
        String name = "";
        for (EObject o = object; o != null; o = o.eContainer()) {
            if (o instanceof Identifiable) {
                name = "/" + ((Identifiable) o).getShortName() + name;
            }
        }
        return name;
    }
}
