package com.ibm.xtools.uml.ui.diagram.internal;

import org.eclipse.gmf.runtime.diagram.core.preferences.PreferencesHint;

/**
 * Stand-in for the host IDE's UML diagram helper: the preference hint of UML diagrams.
 */
public class UMLDiagramHelper {
	private final PreferencesHint preferencesHint = new PreferencesHint("com.ibm.xtools.uml.ui.diagrams");

	public PreferencesHint getPreferencesHint() {
		return preferencesHint;
	}
}
