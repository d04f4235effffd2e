package com.ibm.xtools.uml.msl.internal.resources;

import org.eclipse.core.resources.IResource;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;

/**
 * Stand-in for the host IDE's resource provider: the editing domain's resource of a workspace file,
 * if the file has been opened.
 */
public class LogicalUMLResourceProvider {
	public static Resource getResource(IResource file) {
		URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
		return MEditingDomain.getInstance().getResourceSet().getResource(uri, false);
	}
}
