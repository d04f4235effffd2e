package com.ibm.xtools.modeler.ui.navigator.internal.providers.filter;

import com.ibm.xtools.uml.navigator.IBaseViewerElement;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.uml2.uml.Element;

/**
 * Stand-in for the host IDE's navigator filter that shows only UML elements.
 */
public class UMLElementsFilter extends ViewerFilter {
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return element instanceof IBaseViewerElement && ((IBaseViewerElement) element).getElement() instanceof Element;
	}
}
