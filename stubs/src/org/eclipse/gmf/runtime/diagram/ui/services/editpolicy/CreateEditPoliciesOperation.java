package org.eclipse.gmf.runtime.diagram.ui.services.editpolicy;

import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.common.core.service.IOperation;
import org.eclipse.gmf.runtime.common.core.service.IProvider;

/**
 * Stand-in for the host's GMF runtime operation that installs edit policies on an edit part.
 */
public class CreateEditPoliciesOperation implements IOperation {
	private final EditPart editPart;

	public CreateEditPoliciesOperation(EditPart editPart) {
		this.editPart = editPart;
	}

	public EditPart getEditPart() {
		return editPart;
	}

	@Override
	public Object execute(IProvider provider) {
		((IEditPolicyProvider) provider).createEditPolicies(editPart);
		return null;
	}
}
