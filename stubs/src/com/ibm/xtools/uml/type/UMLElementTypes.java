package com.ibm.xtools.uml.type;

import org.eclipse.gmf.runtime.emf.type.core.IElementType;

/**
 * Stand-in for the host IDE's UML element types: only the URL type.
 */
public class UMLElementTypes {
	public static final IElementType URL = new IElementType() {
		@Override
		public String getId() {
			return "com.ibm.xtools.uml.url";
		}

		@Override
		public String getDisplayName() {
			return "URL";
		}
	};
}
