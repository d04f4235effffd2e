/*
 * Records Jira link metadata on the model element produced by a URL-creation step, inside a GMF
 * transactional command on the shared editing domain. The target element is looked up through the
 * request adapter when the command runs, not when it is constructed. The host element given to the
 * constructor only decides which workspace files the transaction affects. A comment with the
 * Default::URL stereotype gets its type property set to the link type's label. Any EModelElement
 * then receives an annotation whose details hold the server URI and the link type URI.
 */
package com.ibm.xtools.jira.integration.ui.commands;

import com.ibm.xtools.jira.integration.ui.requests.CreateJiraLinkRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.gmf.runtime.common.core.command.CommandResult;
import org.eclipse.gmf.runtime.emf.commands.core.command.AbstractTransactionalCommand;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Stereotype;

public class AddJiraAnnotationsCommand extends AbstractTransactionalCommand
{
   private IAdaptable requestAdapter;
   private CreateJiraLinkRequest.JiraUrlDescriptor jiraUrlDesc;

   public AddJiraAnnotationsCommand(String label, EObject hostElement, IAdaptable requestAdapter, CreateJiraLinkRequest.JiraUrlDescriptor jiraUrlDesc)
   {
      super(MEditingDomain.getInstance(), label, getWorkspaceFiles(hostElement));
      this.requestAdapter = requestAdapter;
      this.jiraUrlDesc = jiraUrlDesc;
   }

   @Override
   protected CommandResult doExecuteWithResult(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
   {
      // The adapter is expected to resolve to the element created earlier in the same composite;
      // anything that is not an EModelElement, including null, ends in a cancelled result with
      // nothing annotated.
      EObject eObject = (EObject) requestAdapter.getAdapter(EObject.class);
      if (eObject instanceof Comment && ((Comment) eObject).getAppliedStereotype("Default::URL") != null)
      {
         Stereotype st = ((Comment) eObject).getAppliedStereotype("Default::URL");
         ((Comment) eObject).setValue(st, "type", jiraUrlDesc.getLinkType().getDisplayLabel());
      }
      if (eObject instanceof EModelElement)
      {
         EModelElement eModelElement = (EModelElement) eObject;
         // Add annotation to EModelElement
         EAnnotation annotation = EcoreFactory.eINSTANCE.createEAnnotation();
         // A new annotation is added on each execution, so running the command twice on one
         // element leaves two annotations with this source.
         annotation.setSource("com.ibm.xtools.rmp.oslc.annotation");
         eModelElement.getEAnnotations().add(annotation);
         EMap<String, String> details = annotation.getDetails();
         details.putAll(getAnnotationDetails(jiraUrlDesc));
         return CommandResult.newOKCommandResult();
      }
      return CommandResult.newCancelledCommandResult();
   }

   protected Map<String, String> getAnnotationDetails(CreateJiraLinkRequest.JiraUrlDescriptor jiraUrlDesc)
   {
      // LinkedHashMap keeps the server entry ahead of the link type entry when the details are
      // copied into the annotation.
      Map<String, String> parameters = new LinkedHashMap<String, String>();
      // Server
      parameters.put("com.ibm.xtools.rmp.oslc.annotation.server", jiraUrlDesc.getServerUri());
      // Linktype
      parameters.put("com.ibm.xtools.rmp.oslc.annotation.linktype", jiraUrlDesc.getLinkType().getTypeUri());
      return parameters;
   }
}
