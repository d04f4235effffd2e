package com.ibm.xtools.rmp.oslc.ui.links;

import com.ibm.xtools.rm.integration.preferences.LinkTypes;

import org.eclipse.core.runtime.Platform;

/**
 * Stand-in for the host IDE's link creation policy: the link type new links get, from the
 * preference linkCreationPolicy, Jira when it is not set.
 */
public class LinkCreationPolicyManager {
	public static LinkTypes getCreationPolicy() {
		String value = Platform.getPreferencesService().getString("com.ibm.xtools.rmp.oslc.ui", "linkCreationPolicy",
				LinkTypes.JIRA.name(), null);
		return LinkTypes.valueOf(value);
	}
}
