package com.ibm.xtools.modeler.ui;

import com.ibm.xtools.uml.ui.diagram.internal.UMLDiagramHelper;

import java.io.IOException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Stand-in for the host IDE's modeling entry point: models are opened in the editing domain's
 * resource set.
 */
public class UMLModeler {
	private static final UMLDiagramHelper DIAGRAM_HELPER = new UMLDiagramHelper();

	public static MEditingDomain getEditingDomain() {
		return MEditingDomain.getInstance();
	}

	/**
	 * Loads the resource at the URI, unless it is loaded already, and returns its root package.
	 */
	public static Package openModelResource(URI uri) throws IOException {
		try {
			Resource resource = getEditingDomain().getResourceSet().getResource(uri, true);
			return (Package) EcoreUtil.getObjectByType(resource.getContents(), UMLPackage.Literals.PACKAGE);
		} catch (RuntimeException e) {
			throw new IOException("Cannot open model " + uri, e);
		}
	}

	public static UMLDiagramHelper getUMLDiagramHelper() {
		return DIAGRAM_HELPER;
	}
}
