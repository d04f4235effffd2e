package com.ibm.xtools.rmp.oslc.ui.l10n;

/**
 * Stand-in for the host IDE's OSLC user interface texts.
 */
public class RmpOslcUiMessages {
	public static String CreateJiraUrlCmd_label = "Create Jira Link";
	public static String AddAnnotationCmd_label = "Add Link Annotation";
}
