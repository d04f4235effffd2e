package com.ibm.xtools.uml.ui.diagrams.sequence.internal;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Stand-in for the host IDE's sequence diagram plug-in: its preference store.
 */
public class SequenceDiagramPlugin {
	private static final SequenceDiagramPlugin INSTANCE = new SequenceDiagramPlugin();

	private final IPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE,
			"com.ibm.xtools.uml.ui.diagrams.sequence");

	public static SequenceDiagramPlugin getInstance() {
		return INSTANCE;
	}

	public IPreferenceStore getPreferenceStore() {
		return store;
	}
}
