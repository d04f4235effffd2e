package org.eclipse.gmf.runtime.diagram.core.edithelpers;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the host's GMF runtime: hands the element made by a creation command to the commands
 * that follow it.
 */
public class CreateElementRequestAdapter implements IAdaptable {
	private EObject newElement;

	public void setNewElement(EObject newElement) {
		this.newElement = newElement;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return adapter.isInstance(newElement) ? adapter.cast(newElement) : null;
	}
}
