package com.ibm.xtools.common.ui.navigator.internal;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Stand-in for the host IDE's navigator plug-in: its preference store.
 */
public class CommonUINavigatorPlugin {
	private static final CommonUINavigatorPlugin INSTANCE = new CommonUINavigatorPlugin();

	private final IPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE,
			"com.ibm.xtools.common.ui.navigator");

	public static CommonUINavigatorPlugin getDefault() {
		return INSTANCE;
	}

	public IPreferenceStore getPreferenceStore() {
		return store;
	}
}
