package com.ibm.xtools.rmp.oslc.ui.constants;

/**
 * Stand-in for the host IDE's OSLC link constants.
 */
public interface OSLCLinkConstants {
	interface EditPolicyRoles {
		String CREATE_JIRA_URL = "com.ibm.xtools.rmp.oslc.ui.editpolicies.createjiraurl";
	}
}
