package org.eclipse.gmf.runtime.common.ui.services.dnd.core;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.dnd.TransferData;

/**
 * Stand-in for the host's GMF runtime transfer agent: the dragged selection for a data type.
 */
public interface ITransferAgent {
	ISelection getSelection(TransferData data);
}
