package com.ibm.xtools.modeler.ui.internal.contenttype;

import org.eclipse.core.resources.IFile;

/**
 * Stand-in for the host IDE's content type checks: UML models are the .emx and .efx files.
 */
public class ModelerContentTypes {
	public static final String UML_MODEL = "com.ibm.xtools.uml.msl.umlModelContentType";

	public static boolean isResourceOfType(IFile file, String contentTypeId) {
		String extension = file.getFileExtension();
		return UML_MODEL.equals(contentTypeId) && ("emx".equalsIgnoreCase(extension) || "efx".equalsIgnoreCase(extension));
	}
}
