package org.eclipse.gmf.runtime.diagram.core.preferences;

/**
 * Stand-in for the host's GMF runtime: names the preference store a diagram takes its defaults from.
 */
public class PreferencesHint {
	public static final PreferencesHint USE_DEFAULTS = new PreferencesHint("");

	private final String id;

	public PreferencesHint(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
