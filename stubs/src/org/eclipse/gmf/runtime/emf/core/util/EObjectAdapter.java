package org.eclipse.gmf.runtime.emf.core.util;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the host's GMF runtime adapter of a model element.
 */
public class EObjectAdapter implements IAdaptable {
	private final EObject eObject;

	public EObjectAdapter(EObject eObject) {
		this.eObject = eObject;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return adapter.isInstance(eObject) ? adapter.cast(eObject) : null;
	}
}
