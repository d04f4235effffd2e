package com.ibm.xtools.uml.navigator;

/**
 * Stand-in for the host IDE's navigator element wrapping a model element.
 */
public class ModelServerElement implements IBaseViewerElement {
	private final Object element;

	public ModelServerElement(Object element) {
		this.element = element;
	}

	@Override
	public Object getElement() {
		return element;
	}
}
