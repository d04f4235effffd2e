/*
 * Shows a link type popup menu only while a shared holder is still empty, then pushes the chosen
 * type into every Jira URL descriptor registered with the command. The one-element array passed in
 * is the shared state. The first instance to execute while its slot is null shows the menu and
 * stores the selection. Later instances holding the same array reuse that selection without
 * prompting. Descriptors must be registered before execution to receive the type.
 */
package com.ibm.xtools.jira.integration.ui.commands;

import com.ibm.xtools.jira.integration.ui.requests.CreateJiraLinkRequest;
import com.ibm.xtools.rm.integration.preferences.LinkTypes;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gmf.runtime.common.core.command.CommandResult;
import org.eclipse.gmf.runtime.diagram.ui.commands.PopupMenuCommand;
import org.eclipse.gmf.runtime.diagram.ui.menus.PopupMenu;
import org.eclipse.swt.widgets.Shell;

/**
 * A wrapping command for the linktype and the jira url descriptors.
 */
public final class LinkTypeJiraPopupMenuCommand extends PopupMenuCommand
{
   final Set<CreateJiraLinkRequest.JiraUrlDescriptor> registeredOslcDescriptors = new LinkedHashSet<CreateJiraLinkRequest.JiraUrlDescriptor>();
   final LinkTypes[] shared;

   public LinkTypeJiraPopupMenuCommand(String label, Shell parentShell, PopupMenu popupMenu, LinkTypes[] sharedType)
   {
      super(label, parentShell, popupMenu);
      this.shared = sharedType;
   }

   /**
    * Register the descriptor with the command.
    * 
    * @param descriptor
    */
   public void registerDescriptors(CreateJiraLinkRequest.JiraUrlDescriptor descriptor)
   {
      registeredOslcDescriptors.add(descriptor);
   }

   @Override
   protected CommandResult doExecuteWithResult(IProgressMonitor progressMonitor, IAdaptable info) throws ExecutionException
   {
      CommandResult result = CommandResult.newOKCommandResult();
      // When the menu leaves the slot null, the registered descriptors are left unchanged and the
      // menu's result is still returned.
      if (shared[0] == null)
      {
         result = super.doExecuteWithResult(progressMonitor, info);

         shared[0] = (LinkTypes) result.getReturnValue();
      }
      if (shared[0] != null)
      {
         for (CreateJiraLinkRequest.JiraUrlDescriptor jiraDescriptor : registeredOslcDescriptors)
         {
            jiraDescriptor.setLinkType(shared[0]);
         }
         return result;
      }
      return result;
   }
}
