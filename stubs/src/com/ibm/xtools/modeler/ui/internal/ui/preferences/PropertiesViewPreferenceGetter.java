package com.ibm.xtools.modeler.ui.internal.ui.preferences;

import com.ibm.xtools.modeler.ui.internal.ModelerPlugin;

/**
 * Stand-in for the host IDE's reader of modeler preferences.
 */
public class PropertiesViewPreferenceGetter {
	private static final PropertiesViewPreferenceGetter INSTANCE = new PropertiesViewPreferenceGetter();

	public static PropertiesViewPreferenceGetter getInstance() {
		return INSTANCE;
	}

	public NavigatorLabelAlgorithm getNavigatorLabelAlgorithm() {
		String value = ModelerPlugin.getInstance().getPreferenceStore().getString("navigatorLabelAlgorithm");
		return value.isEmpty() ? NavigatorLabelAlgorithm.NAME : NavigatorLabelAlgorithm.valueOf(value);
	}
}
