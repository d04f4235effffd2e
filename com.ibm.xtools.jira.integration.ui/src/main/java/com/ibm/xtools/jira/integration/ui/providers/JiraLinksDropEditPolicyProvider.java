package com.ibm.xtools.jira.integration.ui.providers;

import com.ibm.xtools.jira.integration.ui.editpolicies.AddJiraLinksEditPolicy;
import com.ibm.xtools.jira.integration.ui.editpolicies.JiraLinksDropEditPolicy;
import com.ibm.xtools.rmp.oslc.ui.constants.OSLCLinkConstants;

import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.common.core.service.AbstractProvider;
import org.eclipse.gmf.runtime.common.core.service.IOperation;
import org.eclipse.gmf.runtime.diagram.ui.editparts.DiagramEditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.ShapeNodeEditPart;
import org.eclipse.gmf.runtime.diagram.ui.services.editpolicy.CreateEditPoliciesOperation;
import org.eclipse.gmf.runtime.diagram.ui.services.editpolicy.IEditPolicyProvider;

/**
 * Provider that registers the Jira link edit policies on ShapeNodeEditParts
 * and DiagramEditParts
 * 
 */
public class JiraLinksDropEditPolicyProvider 
	extends AbstractProvider
	implements IEditPolicyProvider{

	/**
	 * Method that tells whether this provider handles the operation
	 * 
	 * @param operation The operation should be CreateEditPoliciesOperation and 
	 * 			its editPart should be ShapeNodeEditPart or DiagramEditPart to return true.
	 * @return true when expected operation is of the type CreateEditPoliciesOperation 
	 * 			and the EditPart is a ShapeNodeEditPart or a DiagramEditPart
	 */
	public boolean provides(IOperation operation) {
		// Only edit-policy creation for shape nodes and diagrams is accepted; every other
		// operation returns false.
		if (operation instanceof CreateEditPoliciesOperation) {
			EditPart ep = ((CreateEditPoliciesOperation) operation)
					.getEditPart();
			 if(ep instanceof ShapeNodeEditPart || ep instanceof DiagramEditPart)
				return true;
		}
		return false;
	}

	/**
	 * Method that installs the drop edit policy on ShapeNodeEditParts and DiagramEditParts,
	 * and the add Jira links edit policy on ShapeNodeEditParts only
	 * @param ep The editpart to install the edit policies on
	 */
	public void createEditPolicies(EditPart ep) {
		// ShapeNodeEditPart is checked first; shapes get both the drop policy and the add-link
		// policy, while diagrams get only the drop policy.
		if (ep instanceof ShapeNodeEditPart) {
			// Both branches use the same role key, so a second install under this key replaces the
			// earlier policy.
			ep.installEditPolicy(
					"com.ibm.xtools.rmp.oslc.ui.editpolicies.dropjiraserverelement", //$NON-NLS-1$
					new JiraLinksDropEditPolicy());
			ep.installEditPolicy(OSLCLinkConstants.EditPolicyRoles.CREATE_JIRA_URL, new AddJiraLinksEditPolicy());
		}else if(ep instanceof DiagramEditPart){
			ep.installEditPolicy(
					"com.ibm.xtools.rmp.oslc.ui.editpolicies.dropjiraserverelement", //$NON-NLS-1$
					new JiraLinksDropEditPolicy());
		}
	}

}
