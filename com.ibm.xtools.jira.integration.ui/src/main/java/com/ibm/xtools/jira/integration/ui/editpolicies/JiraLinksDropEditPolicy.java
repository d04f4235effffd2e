/*
 * Converts a drop of Mylyn tasks onto a diagram shape into one Jira link creation request per task
 * and collects the commands the host returns for them. Each request takes the drop location and
 * the link type from the current creation policy. It is then sent back to the host, so whichever
 * edit policy on the host understands CreateJiraLinkRequest produces the real command. Non-task
 * objects in the drop are skipped.
 */
package com.ibm.xtools.jira.integration.ui.editpolicies;

import com.ibm.xtools.jira.integration.ui.requests.CreateJiraLinkRequest;
import com.ibm.xtools.jira.integration.ui.requests.DropJiraLinkRequest;
import com.ibm.xtools.rm.integration.preferences.LinkTypes;
import com.ibm.xtools.rmp.oslc.ui.links.LinkCreationPolicyManager;
import com.ibm.xtools.rmp.oslc.ui.links.LinkTypeLabelProvider;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.gmf.runtime.diagram.ui.editparts.ConnectionEditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.ShapeEditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.ShapeNodeEditPart;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.swt.dnd.DND;

/**
 * A very similar class to {@link AddJiraLinksEditPolicy}. This class receives dropped jira tasks and
 * turns each into a link creation request on the host.
 */
public class JiraLinksDropEditPolicy extends GraphicalEditPolicy
{

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.gef.EditPolicy#getCommand(org.eclipse.gef.Request)
    */
   @Override
   public Command getCommand(Request request)
   {
      if (this.understandsRequest(request))
      {
         DropJiraLinkRequest dndRequest = (DropJiraLinkRequest) request;
         // Setting the required detail to DND.DROP_LINK asks for the drop to be treated as a link
         // operation rather than a copy or move.
         dndRequest.setRequiredDetail(DND.DROP_LINK);
         return getDropLinksCommand(dndRequest);
      }
      return null;
   }

   /**
    * @param dndRequest
    * @return
    */
   Command getDropLinksCommand(DropJiraLinkRequest dndRequest)
   {
      CompoundCommand cc = new CompoundCommand();
      EditPart targetEditpart = getHost();

      if (targetEditpart instanceof ShapeNodeEditPart)
      {
         // The creation policy is read once per drop, so every task in one drop gets the same link
         // type.
         LinkTypes creationPolicy = LinkCreationPolicyManager.getCreationPolicy();
         for (Object dndObject : dndRequest.getObjects())
         {
            if (!(dndObject instanceof ITask))
            {
               continue;
            }
            CreateJiraLinkRequest createJiraLinkRequest = new CreateJiraLinkRequest((ITask) dndObject);
            // preserve location for appropriate drop
            createJiraLinkRequest.setLocation(dndRequest.getLocation());

            CreateJiraLinkRequest.JiraUrlDescriptor oslcJiraUrlDescriptor = createJiraLinkRequest.getJiraUrlDescriptor();
            oslcJiraUrlDescriptor.setLinkType(creationPolicy);
            // If no edit policy on the host returns a command, CompoundCommand.add ignores the
            // null and the task contributes nothing.
            Command createUrlCommand = targetEditpart.getCommand(createJiraLinkRequest);
            cc.add(createUrlCommand);
         }

         // A shape node host with no tasks in the drop, like any other host, yields an empty
         // compound command that cannot execute.
         return cc;
      }

      return cc;
   }

   /**
    * determine the container of the item
    * 
    * @param editPart
    * @return
    */
   protected EditPart getContainer(EditPart editPart)
   {
      // ascend until we don't know any more
      EditPart containerEP = editPart;
      // Same walk as in AddJiraLinksEditPolicy: ascend past shape and connection edit parts, and
      // replace a root edit part with its contents.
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

   public boolean understandsRequest(Request req)
   {

      if ("DropJiraLinkRequest".equals(req.getType()) && req instanceof DropJiraLinkRequest)
         return true;
      return false;
   }

   public ILabelProvider getLabelProvider()
   {
      return new LinkTypeLabelProvider(true);
   }

}
