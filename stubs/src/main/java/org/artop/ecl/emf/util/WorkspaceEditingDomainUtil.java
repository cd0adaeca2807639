/* Stand-in for the host tool's editing-domain helper: plain, just enough for the plug-in to run. */
package org.artop.ecl.emf.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;

public class WorkspaceEditingDomainUtil {
    /** The editing domain of the object's resource set, null when it has none. */
    public static TransactionalEditingDomain getEditingDomain(EObject object) {
        return TransactionUtil.getEditingDomain(object);
    }
}
