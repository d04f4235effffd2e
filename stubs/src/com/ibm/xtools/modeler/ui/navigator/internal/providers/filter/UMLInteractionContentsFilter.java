package com.ibm.xtools.modeler.ui.navigator.internal.providers.filter;

import com.ibm.xtools.uml.navigator.IBaseViewerElement;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interaction;

/**
 * Stand-in for the host IDE's navigator filter that hides what an interaction contains.
 */
public class UMLInteractionContentsFilter extends ViewerFilter {
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		Object model = element instanceof IBaseViewerElement ? ((IBaseViewerElement) element).getElement() : null;
		return !(model instanceof Element && ((Element) model).getOwner() instanceof Interaction);
	}
}
