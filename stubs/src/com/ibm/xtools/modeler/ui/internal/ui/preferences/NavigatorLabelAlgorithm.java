package com.ibm.xtools.modeler.ui.internal.ui.preferences;

/**
 * Stand-in for the host IDE's choice of how model elements are labelled in the navigator.
 */
public enum NavigatorLabelAlgorithm {
	NAME, STEREOTYPES_AND_NAME
}
