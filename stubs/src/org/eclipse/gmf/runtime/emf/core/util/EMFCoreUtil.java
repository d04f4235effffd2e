package org.eclipse.gmf.runtime.emf.core.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Stand-in for the host's GMF runtime EMF utilities.
 */
public class EMFCoreUtil {

	/**
	 * Names from the root down to the object, joined by "::"; an object without a name is shown by
	 * its type.
	 */
	public static String getQualifiedName(EObject eObject, boolean formatted) {
		// Ignores formatted, which real GMF applies for display.
		StringBuilder result = new StringBuilder();
		for (EObject curr = eObject; curr != null; curr = curr.eContainer()) {
			if (result.length() > 0) {
				result.insert(0, "::");
			}
			result.insert(0, getName(curr));
		}
		return result.toString();
	}

	static String getName(EObject eObject) {
		EStructuralFeature nameFeature = eObject.eClass().getEStructuralFeature("name");
		Object name = nameFeature != null ? eObject.eGet(nameFeature) : null;
		return name != null && !name.toString().isEmpty() ? name.toString() : eObject.eClass().getName();
	}
}
