/*
 * Turns a Jira link creation request on a diagram shape into a command that creates a URL comment
 * and its view, then annotates the new element with Jira server and link type details. getCommand
 * accepts only Jira link creation requests and builds extended data for the URL from the request's
 * descriptor. It then finds the container edit part that receives the create-view-and-element
 * request and composes that creation with AddJiraAnnotationsCommand. Resolving the display name
 * may contact the server through a logged-in connection; failures fall back to the descriptor's
 * own label.
 */
package com.ibm.xtools.jira.integration.ui.editpolicies;

import com.ibm.xtools.jira.integration.ui.commands.AddJiraAnnotationsCommand;
import com.ibm.xtools.jira.integration.ui.requests.CreateJiraLinkRequest;
import com.ibm.xtools.oslc.integration.core.GCService;
import com.ibm.xtools.oslc.integration.core.OSLCDiscoveryService;
import com.ibm.xtools.oslc.integration.core.connection.Connection;
import com.ibm.xtools.oslc.integration.core.connection.ConnectionRegistry;
import com.ibm.xtools.oslc.integration.core.connection.ConnectionState;
import com.ibm.xtools.oslc.integration.core.internal.connection.RmpsConnection;
import com.ibm.xtools.oslc.integration.oauth.IOAuthCommunicator;
import com.ibm.xtools.rmp.oslc.ui.l10n.RmpOslcUiMessages;
import com.ibm.xtools.uml.type.UMLElementTypes;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.gmf.runtime.common.core.command.CompositeCommand;
import org.eclipse.gmf.runtime.diagram.core.edithelpers.CreateElementRequestAdapter;
import org.eclipse.gmf.runtime.diagram.core.preferences.PreferencesHint;
import org.eclipse.gmf.runtime.diagram.core.util.ViewUtil;
import org.eclipse.gmf.runtime.diagram.ui.commands.CommandProxy;
import org.eclipse.gmf.runtime.diagram.ui.commands.ICommandProxy;
import org.eclipse.gmf.runtime.diagram.ui.editparts.ConnectionEditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.DiagramEditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.ShapeEditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.ShapeNodeEditPart;
import org.eclipse.gmf.runtime.diagram.ui.requests.CreateViewAndElementRequest;
import org.eclipse.gmf.runtime.notation.View;

public class AddJiraLinksEditPolicy extends GraphicalEditPolicy
{

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.gef.EditPolicy#getCommand(org.eclipse.gef.Request)
    */
   @Override
   public Command getCommand(Request request)
   {
      // Returning null for any other request lets GEF treat this policy as not contributing.
      if (understandsRequest(request))
      {
         CreateJiraLinkRequest createRequest = (CreateJiraLinkRequest) request;
         return getCreateJiraUrlCommand(createRequest);
      }
      return null;
   }

   /**
    * Create the command for creating the Url in line with the rest of RMP.
    * 
    * @param createRequest
    * @return
    */
   private Command getCreateJiraUrlCommand(CreateJiraLinkRequest createRequest)
   {
      CompoundCommand cc = new CompoundCommand(RmpOslcUiMessages.CreateJiraUrlCmd_label);
      // create view request
      EditPart targetEditpart = getHost();

      // Hosts other than shape nodes get back the empty compound command, which GEF will not
      // execute.
      if (targetEditpart instanceof ShapeNodeEditPart)
      {
         View view = (View) targetEditpart.getModel();
         // get semantic element for the view
         EObject hostElement = ViewUtil.resolveSemanticElement(view);
         CreateJiraLinkRequest.JiraUrlDescriptor jiraUrlDesc = createRequest.getJiraUrlDescriptor();
         Map<String, Object> urlData = getUrlData(jiraUrlDesc);

         // identify the diagram editpart as the container
         EditPart containerEP = getContainer(targetEditpart);
         PreferencesHint preferencesHint = PreferencesHint.USE_DEFAULTS;
         // Only a diagram edit part supplies its own preferences hint; any other container,
         // including null, keeps the defaults.
         if (containerEP instanceof DiagramEditPart)
         {
            preferencesHint = ((DiagramEditPart) containerEP).getDiagramPreferencesHint();
         }

         // The host's semantic element is passed as the container for the new URL element, and the
         // request's location places its view.
         CreateViewAndElementRequest createElementRequest = new CreateViewAndElementRequest(UMLElementTypes.URL, hostElement, preferencesHint);
         createElementRequest.setLocation(createRequest.getLocation());
         createElementRequest.setExtendedData(urlData);

         // create the command for creating the URL comment
         Command createCommentCmd = getCreateElementAndViewCommand(createElementRequest, containerEP, jiraUrlDesc);
         cc.add(createCommentCmd);
      }

      return cc;
   }

   /**
    * @param req
    * @return
    */
   public boolean understandsRequest(Request req)
   {
      // Both the type string and the class must match, so a plain request reusing the type string
      // is rejected before the cast in getCommand.
      if ("CreateJiraLinkRequest".equals(req.getType()) && req instanceof CreateJiraLinkRequest)
         return true;
      return false;
   }

   /**
    * gets the extended data for the request
    * 
    * @param jiraUrlDesc
    * @return
    */
   protected Map<String, Object> getUrlData(CreateJiraLinkRequest.JiraUrlDescriptor jiraUrlDesc)
   {
      Map<String, Object> parameters = new HashMap<String, Object>();
      String url = jiraUrlDesc.getUrlExpression();
      Connection conn = ConnectionRegistry.INSTANCE.findConnectionByServerUri(jiraUrlDesc.getServerUri());
      String label = jiraUrlDesc.getDisplayLabel();
      // try and determine the name of the resource, if we can't we
      // just use the supplied label
      try
      {
         // The name lookup is attempted only for a logged-in RmpsConnection registered for the
         // descriptor's server; otherwise the descriptor's display label is kept.
         if (conn != null && conn instanceof RmpsConnection && conn.getConnectionState() == ConnectionState.LOGGED_IN)
         {
            IOAuthCommunicator oauth = ((RmpsConnection) conn).getOAuthComm();
            String resourceUri = url;
            // The resource URL is extended with query and context parameters for that connection
            // before the discovery service is asked for the resource's name; a null name keeps the
            // supplied label.
            String queryURL = GCService.getInstance().addQueryAndContext(conn, resourceUri);
            String resourceName = OSLCDiscoveryService.getResourceName(oauth, queryURL);
            if (resourceName != null)
            {
               label = resourceName;
            }
         }
      }
      catch (Exception e)
      {
         // ignore
      }

      // Any failure during the lookup is swallowed, so these entries are always written, with
      // either the resolved name or the supplied label as the display name.
      parameters.put("uml.comment.body", url);
      parameters.put("uml.url.displayName", label);
      parameters.put("uml.url.createReference", true);
      // store link type
      parameters.put("uml.urlLink.type", jiraUrlDesc.getLinkType().getDisplayLabel());
      return parameters;

   }

   /**
    * Gets the command for creating the elements in the system.
    * 
    * @param request
    * @param containerEP
    * @return
    */
   protected Command getCreateElementAndViewCommand(CreateViewAndElementRequest request, EditPart containerEP, CreateJiraLinkRequest.JiraUrlDescriptor jiraUrlDesc)
   {

      CreateElementRequestAdapter requestAdapter = request.getViewAndElementDescriptor().getCreateElementRequestAdapter();
      EditPart targetEditpart = getHost();
      CompositeCommand cc = new CompositeCommand(RmpOslcUiMessages.CreateJiraUrlCmd_label);
      // The container edit part builds the creation of the URL comment and its view. It is
      // composed first so that the annotation step, which reads the new element through the
      // request adapter, runs after it.
      Command createCommentCmd = containerEP.getCommand(request);
      cc.compose(new CommandProxy(createCommentCmd));

      View view = (View) targetEditpart.getModel();
      // get semantic element for the view
      EObject hostElement = ViewUtil.resolveSemanticElement(view);
      // The host's semantic element is passed only to compute the files this transaction touches;
      // the annotation itself goes on the created element.
      cc.compose(new AddJiraAnnotationsCommand(RmpOslcUiMessages.AddAnnotationCmd_label, hostElement, requestAdapter, jiraUrlDesc));
      // ICommandProxy wraps the GMF composite so it can be returned as a GEF command.
      return new ICommandProxy(cc);
   }

   /**
    * gets the container editpart for a view editpart.
    * 
    * @param editPart
    * @return
    */
   protected EditPart getContainer(EditPart editPart)
   {
      // ascend until we don't know any more
      EditPart containerEP = editPart;
      // Example: for a top-level shape whose parent is the diagram edit part, one step up exits
      // the loop at the diagram edit part, which is returned; if the walk reaches the root edit
      // part, its contents are returned instead.
      while (containerEP != null && (containerEP instanceof ShapeEditPart || containerEP instanceof ConnectionEditPart))
      {
         containerEP = containerEP.getParent();
      }

      if (containerEP instanceof RootEditPart)
      {
         return ((RootEditPart) containerEP).getContents();
      }
      return containerEP;
   }
}
