package com.ibm.xtools.uml.navigator.factory;

import com.ibm.xtools.uml.navigator.ModelServerElement;

import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the host IDE's factory of navigator elements for model elements.
 */
public class UMLNavigatorWrapperFactory {
	private static final UMLNavigatorWrapperFactory INSTANCE = new UMLNavigatorWrapperFactory();

	public static UMLNavigatorWrapperFactory getInstance() {
		return INSTANCE;
	}

	public Object getViewerElement(EObject eObject) {
		return new ModelServerElement(eObject);
	}
}
