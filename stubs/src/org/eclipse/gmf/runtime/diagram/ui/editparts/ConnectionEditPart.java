package org.eclipse.gmf.runtime.diagram.ui.editparts;

import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gmf.runtime.diagram.ui.services.editpolicy.EditPolicyService;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Stand-in for the host's GMF runtime edit part of a notation edge.
 */
public class ConnectionEditPart extends AbstractConnectionEditPart implements IGraphicalEditPart {

	public ConnectionEditPart(View view) {
		setModel(view);
	}

	@Override
	protected void createEditPolicies() {
		EditPolicyService.createEditPolicies(this);
	}
}
