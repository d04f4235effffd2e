package org.eclipse.gmf.runtime.diagram.ui.services.editpolicy;

import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.common.core.service.IProvider;

/**
 * Stand-in for the host's GMF runtime edit policy provider.
 */
public interface IEditPolicyProvider extends IProvider {
	void createEditPolicies(EditPart editPart);
}
