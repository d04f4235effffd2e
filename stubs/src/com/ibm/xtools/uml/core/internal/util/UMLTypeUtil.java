package com.ibm.xtools.uml.core.internal.util;

import com.ibm.xtools.uml.msl.internal.util.URLLinkUtil;
import com.ibm.xtools.uml.type.UMLElementTypes;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.emf.type.core.IElementType;
import org.eclipse.uml2.uml.Comment;

/**
 * Stand-in for the host IDE's element type lookup: a URL comment is of the URL type; other elements
 * have no specialized type.
 */
public class UMLTypeUtil {
	public static IElementType getTypeInfo(EObject eObject) {
		return eObject instanceof Comment && URLLinkUtil.getURLStereotype((Comment) eObject) != null ? UMLElementTypes.URL
				: null;
	}
}
