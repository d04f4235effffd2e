package org.eclipse.gmf.runtime.diagram.ui.services.editpolicy;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.EditPart;

/**
 * Stand-in for the host's GMF runtime edit policy service: every provider registered on the
 * editpolicyProviders extension point that provides for an edit part installs its policies on it.
 */
public class EditPolicyService {
	public static final String EXTENSION_POINT = "org.eclipse.gmf.runtime.diagram.ui.editpolicyProviders";

	public static void createEditPolicies(EditPart editPart) {
		CreateEditPoliciesOperation operation = new CreateEditPoliciesOperation(editPart);
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			try {
				IEditPolicyProvider provider = (IEditPolicyProvider) element.createExecutableExtension("class");
				if (provider.provides(operation)) {
					operation.execute(provider);
				}
			} catch (CoreException e) {
				ILog.of(EditPolicyService.class).log(e.getStatus());
			}
		}
	}
}
