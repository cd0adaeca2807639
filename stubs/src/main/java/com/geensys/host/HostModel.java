/* Stand-in for the host tool's model: one composition in an EMF resource of a workspace project, made on first start,
 * with an editing domain for its resource set. */
package com.geensys.host;

import autosar3x.swcomponent.composition.CompositionType;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class HostModel {
    public static final String PROJECT = "Host";
    private static CompositionType composition;

    public static synchronized CompositionType getComposition() throws CoreException {
        if (composition == null) {
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
            if (!project.exists()) {
                project.create(null);
            }
            project.open(null);
            Resource resource = new XMIResourceImpl(URI.createPlatformResourceURI(PROJECT + "/Composition.arxml", true));
            ResourceSet resourceSet = new ResourceSetImpl();
            TransactionalEditingDomain.Factory.INSTANCE.createEditingDomain(resourceSet);
            resourceSet.getResources().add(resource);
            composition = new CompositionType();
            composition.setShortName("Composition");
            resource.getContents().add(composition);
        }
        return composition;
    }
}
