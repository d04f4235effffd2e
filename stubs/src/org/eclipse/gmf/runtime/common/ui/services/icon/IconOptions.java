package org.eclipse.gmf.runtime.common.ui.services.icon;

/**
 * Stand-in for the host's GMF runtime icon options.
 */
public enum IconOptions {
	NONE, GET_STEREOTYPE_IMAGE_FOR_ELEMENT;

	public int intValue() {
		return ordinal();
	}
}
