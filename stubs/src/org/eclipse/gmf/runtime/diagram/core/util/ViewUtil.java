package org.eclipse.gmf.runtime.diagram.core.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Stand-in for the host's GMF runtime view utilities.
 */
public class ViewUtil {
	/**
	 * The view's model element, resolved when it is a proxy; null when it stays unresolved.
	 */
	public static EObject resolveSemanticElement(View view) {
		EObject element = view.getElement();
		if (element != null && element.eIsProxy()) {
			element = EcoreUtil.resolve(element, view);
		}
		return element == null || element.eIsProxy() ? null : element;
	}
}
