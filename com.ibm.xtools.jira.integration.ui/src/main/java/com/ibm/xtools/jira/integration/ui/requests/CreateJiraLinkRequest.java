/*
 * A GEF request that carries a JiraUrlDescriptor, which holds the link URL, display label, server
 * URI and link type, along with a drop location that stays null until setLocation is called. Its
 * type string, "CreateJiraLinkRequest", lets receivers recognise it. The ITask constructor builds
 * the descriptor from the task itself.
 */
package com.ibm.xtools.jira.integration.ui.requests;

import com.ibm.xtools.rm.integration.preferences.LinkTypes;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.Request;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.mylyn.tasks.core.ITask;

public class CreateJiraLinkRequest extends Request {
	
	private Point location = null;

		
	public static class JiraUrlDescriptor {
		
		private String urlExpression;
		private String displayLabel;
		private String serverUri;
		private LinkTypes linkType;
		
		public JiraUrlDescriptor(String url, String label, String server, LinkTypes type) {
			this.urlExpression = url;
			this.displayLabel = label;
			this.serverUri = server;
			this.linkType = LinkTypes.JIRA;
		}
		
		public JiraUrlDescriptor(ITask dndObject, LinkTypes type) {
			// The URL comes from the task's getUrl, the label from getSummary, and the server URI
			// from getRepositoryUrl.
			this(dndObject.getUrl(), dndObject.getSummary(), dndObject.getRepositoryUrl(), type);
		}
		
		public String getUrlExpression() {
			return urlExpression;
		}
		
		public String getDisplayLabel() {
			return displayLabel;
		}
		
		public String getServerUri() {
			return serverUri;
		}
		
		public LinkTypes getLinkType() {
			return linkType;
		}
		
		public void setLinkType(LinkTypes type) {
			this.linkType = LinkTypes.JIRA;
		}
		
	}
	
	private JiraUrlDescriptor descriptor = null;
	
	public CreateJiraLinkRequest (JiraUrlDescriptor descriptor) {
		super(MEditingDomain.getInstance());
		
		this.descriptor = descriptor;
		
		// This type string replaces the object that the superclass constructor stored as the
		// request type.
		setType("CreateJiraLinkRequest");
	}
	
	public CreateJiraLinkRequest (ITask dndObject) {
		this(new JiraUrlDescriptor(dndObject, LinkTypes.JIRA));
	}
	
	public JiraUrlDescriptor getJiraUrlDescriptor() {
		return descriptor;
	}
	
	
	public void setLocation(Point location) {
		this.location = location;
	}
	
	public Point getLocation() {
		return location;
	}
	
}
