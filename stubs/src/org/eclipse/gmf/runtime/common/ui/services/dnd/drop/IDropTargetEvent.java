package org.eclipse.gmf.runtime.common.ui.services.dnd.drop;

import org.eclipse.swt.dnd.TransferData;

/**
 * Stand-in for the host's GMF runtime drop event.
 */
public interface IDropTargetEvent {
	TransferData getCurrentDataType();

	int getOperations();
}
