package com.ibm.xtools.rm.integration.preferences;

/**
 * Stand-in for the host IDE's link types, with the label users see and the OSLC type URI.
 */
public enum LinkTypes {
	JIRA("Jira Issue", "http://open-services.net/ns/cm#relatedChangeRequest");

	private final String displayLabel;
	private final String typeUri;

	LinkTypes(String displayLabel, String typeUri) {
		this.displayLabel = displayLabel;
		this.typeUri = typeUri;
	}

	public String getDisplayLabel() {
		return displayLabel;
	}

	public String getTypeUri() {
		return typeUri;
	}
}
