/*
 * A DropObjectsRequest given the type "DropJiraLinkRequest" so that receivers can pick it out,
 * carrying a link type that starts as JIRA.
 */
package com.ibm.xtools.jira.integration.ui.requests;

import com.ibm.xtools.rm.integration.preferences.LinkTypes;

import org.eclipse.gmf.runtime.diagram.ui.requests.DropObjectsRequest;

public class DropJiraLinkRequest extends DropObjectsRequest {
	
	private LinkTypes type;
	
	public DropJiraLinkRequest() {
		super();
		setType("DropJiraLinkRequest");
		type = LinkTypes.JIRA;
	}
	
	public LinkTypes getLinkType() {
		return type;
	}
	
	public void setLinkType(LinkTypes type) {
		this.type = LinkTypes.JIRA;
	}

}
