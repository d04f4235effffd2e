package org.eclipse.gmf.runtime.common.ui.services.dnd.core;

/**
 * Stand-in for the host's GMF runtime: the transfer a drop listener is asked for.
 */
public interface IDropListenerContext {
	String getTransferId();
}
