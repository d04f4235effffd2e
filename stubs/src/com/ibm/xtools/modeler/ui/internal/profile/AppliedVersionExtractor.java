package com.ibm.xtools.modeler.ui.internal.profile;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.uml2.uml.ProfileApplication;

/**
 * Stand-in for the host IDE's reader of the profile version a package applies: UML2 numbers each
 * definition of a profile and ends its namespace URI with that number.
 */
public class AppliedVersionExtractor {
	private final ProfileApplication application;

	public AppliedVersionExtractor(ProfileApplication application) {
		this.application = application;
	}

	/**
	 * The number at the end of the applied definition's namespace URI, or -1.
	 */
	public int getAppliedVersion() {
		EPackage definition = application.getAppliedDefinition();
		String nsURI = definition != null ? definition.getNsURI() : null;
		if (nsURI != null && nsURI.matches(".*/\\d+")) {
			return Integer.parseInt(nsURI.substring(nsURI.lastIndexOf('/') + 1));
		}
		return -1;
	}
}
