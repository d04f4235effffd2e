package org.eclipse.gmf.runtime.common.ui.services.dnd.drop;

import org.eclipse.swt.dnd.DropTargetListener;

/**
 * Stand-in for the host's GMF runtime drop listener, asked for the transfers it supports.
 */
public interface IDropTargetListener extends DropTargetListener {
	String[] getSupportingTransferIds();
}
