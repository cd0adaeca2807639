/*
 * Stand-in for EMF Transaction's TransactionUtil: the only served EMF Transaction (1.1.0) cannot
 * start on this platform, as it calls the removed Platform.getJobManager().
 */
package org.eclipse.emf.transaction.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class TransactionUtil {
    /** The editing domain of the object's resource set, null when it has none. */
    public static TransactionalEditingDomain getEditingDomain(EObject object) {
        Resource resource = object.eResource();
        if (resource == null || resource.getResourceSet() == null) {
            return null;
        }
        return (TransactionalEditingDomain) EcoreUtil.getExistingAdapter(resource.getResourceSet(),
            TransactionalEditingDomain.class);
    }
}
