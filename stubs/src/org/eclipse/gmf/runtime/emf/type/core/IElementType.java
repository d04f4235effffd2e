package org.eclipse.gmf.runtime.emf.type.core;

/**
 * Stand-in for the host's GMF runtime element type.
 */
public interface IElementType {
	String getId();

	String getDisplayName();
}
