package com.ibm.xtools.modeler.ui.internal;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Stand-in for the host IDE's modeler plug-in: its id, log and preference store.
 */
public class ModelerPlugin {
	private static final String ID = "com.ibm.xtools.modeler.ui";
	private static final ModelerPlugin INSTANCE = new ModelerPlugin();

	private final IPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, ID);

	public static ModelerPlugin getInstance() {
		return INSTANCE;
	}

	public static String getPluginId() {
		return ID;
	}

	public ILog getLog() {
		return ILog.of(ModelerPlugin.class);
	}

	public IPreferenceStore getPreferenceStore() {
		return store;
	}
}
