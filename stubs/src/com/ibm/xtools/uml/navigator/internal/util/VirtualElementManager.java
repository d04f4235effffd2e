package com.ibm.xtools.uml.navigator.internal.util;

import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the host IDE's manager of virtual navigator folders. No virtual folders are defined
 * here, so no element has a nearest virtual element.
 */
public class VirtualElementManager {
	private static final VirtualElementManager INSTANCE = new VirtualElementManager();

	public static VirtualElementManager getInstance() {
		return INSTANCE;
	}

	public Object getNearestViewerElement(EObject eObject, Object parent) {
		return null;
	}
}
