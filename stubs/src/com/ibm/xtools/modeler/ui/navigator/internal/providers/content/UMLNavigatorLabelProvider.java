package com.ibm.xtools.modeler.ui.navigator.internal.providers.content;

import com.ibm.xtools.modeler.ui.internal.ui.preferences.NavigatorLabelAlgorithm;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.emf.core.util.PackageUtil;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Stand-in for the host IDE's navigator labels: an element's name, after its stereotypes when the
 * label algorithm asks for them; an element without a name is shown by its type.
 */
public class UMLNavigatorLabelProvider extends LabelProvider {
	private static NavigatorLabelAlgorithm labelAlgorithm = NavigatorLabelAlgorithm.NAME;

	public static NavigatorLabelAlgorithm getLabelAlgorithm() {
		return labelAlgorithm;
	}

	public static void setLabelAlgorithm(NavigatorLabelAlgorithm algorithm) {
		labelAlgorithm = algorithm;
	}

	@Override
	public String getText(Object element) {
		if (!(element instanceof EObject)) {
			return super.getText(element);
		}
		EObject eObject = (EObject) element;
		String name = eObject instanceof NamedElement ? ((NamedElement) eObject).getName() : null;
		StringBuilder label = new StringBuilder(
				name != null && !name.isEmpty() ? name : PackageUtil.getDisplayName(eObject.eClass()));
		if (labelAlgorithm == NavigatorLabelAlgorithm.STEREOTYPES_AND_NAME && eObject instanceof Element) {
			for (Stereotype stereotype : ((Element) eObject).getAppliedStereotypes()) {
				label.insert(0, "\u00ab" + stereotype.getName() + "\u00bb ");
			}
		}
		return label.toString();
	}
}
