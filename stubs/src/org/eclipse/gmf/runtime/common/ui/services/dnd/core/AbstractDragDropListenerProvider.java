package org.eclipse.gmf.runtime.common.ui.services.dnd.core;

import org.eclipse.gmf.runtime.common.core.service.AbstractProvider;
import org.eclipse.gmf.runtime.common.core.service.IOperation;
import org.eclipse.gmf.runtime.common.ui.services.dnd.drop.IDropTargetListener;

/**
 * Stand-in for the host's GMF runtime provider of drag and drop listeners.
 */
public abstract class AbstractDragDropListenerProvider extends AbstractProvider {

	@Override
	public boolean provides(IOperation operation) {
		return true;
	}

	public abstract IDropTargetListener[] getDropTargetListeners(IDropListenerContext context);
}
