package com.ibm.xtools.uml.navigator;

/**
 * Stand-in for the host IDE's navigator tree element.
 */
public interface IBaseViewerElement {
	Object getElement();
}
