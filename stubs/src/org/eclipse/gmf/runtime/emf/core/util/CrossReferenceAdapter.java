package org.eclipse.gmf.runtime.emf.core.util;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;

/**
 * Stand-in for the host's GMF runtime cross reference adapter: EMF's ECrossReferenceAdapter on the
 * editing domain's resource set.
 */
public class CrossReferenceAdapter extends ECrossReferenceAdapter {

	@Deprecated
	public static CrossReferenceAdapter getCrossReferenceAdapter(ResourceSet resourceSet) {
		for (Adapter adapter : resourceSet.eAdapters()) {
			if (adapter instanceof CrossReferenceAdapter) {
				return (CrossReferenceAdapter) adapter;
			}
		}
		return null;
	}

	/**
	 * Objects that reference target through the given reference, of the given type when one is
	 * given.
	 */
	public Collection<EObject> getInverseReferencers(EObject target, EReference reference, EClass type) {
		Collection<EObject> result = new ArrayList<>();
		for (EStructuralFeature.Setting setting : getInverseReferences(target, true)) {
			EObject referencer = setting.getEObject();
			if ((reference == null || setting.getEStructuralFeature() == reference)
					&& (type == null || type.isInstance(referencer)) && !result.contains(referencer)) {
				result.add(referencer);
			}
		}
		return result;
	}
}
