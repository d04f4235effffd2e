package com.ibm.xtools.uml.msl.internal.operations;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.uml2.uml.Profile;

/**
 * Stand-in for the host IDE's profile operations: release labels are kept on the profile, one
 * annotation detail per version.
 */
public class ProfileOperations {
	public static final String RELEASE_LABELS = "com.ibm.xtools.uml.msl.releaseLabels";

	public static String getReleaseLabel(Profile profile, String version) {
		EAnnotation labels = profile != null ? profile.getEAnnotation(RELEASE_LABELS) : null;
		return labels != null ? labels.getDetails().get(version) : null;
	}
}
