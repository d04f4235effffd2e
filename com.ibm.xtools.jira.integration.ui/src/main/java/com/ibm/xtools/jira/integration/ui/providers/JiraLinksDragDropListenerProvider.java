/*
 * Hands the GMF drag-and-drop service an array that holds the one shared JiraLinksDropListener. On
 * each query, it adds the context's transfer id to the listener if the id is not already there, so
 * the listener builds up every transfer id it is asked about. The same array object is returned on
 * every call.
 */
package com.ibm.xtools.jira.integration.ui.providers;

import com.ibm.xtools.jira.integration.ui.listeners.JiraLinksDropListener;

import org.eclipse.gmf.runtime.common.ui.services.dnd.core.AbstractDragDropListenerProvider;
import org.eclipse.gmf.runtime.common.ui.services.dnd.core.IDropListenerContext;
import org.eclipse.gmf.runtime.common.ui.services.dnd.drop.AbstractDropTargetListener;
import org.eclipse.gmf.runtime.common.ui.services.dnd.drop.IDropTargetListener;

public class JiraLinksDragDropListenerProvider extends AbstractDragDropListenerProvider{

	/**
	 * Every provider instance gets the singleton, so added transfer ids are shared between them.
	 */
	private IDropTargetListener[] dropTargetListeners = new IDropTargetListener[] {
			JiraLinksDropListener.getInstance() };
	
	/**
	 * Does given array of strings contain given string
	 */
	private boolean contains(String[] strings, String str){
		
		// A null array counts as not containing the string.
		if(strings != null){
			for(int i = 0; i<strings.length; i++){
				if(strings[i].equals(str))
					return true;
			}
			return false;
		}
		return false;
	}
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.gmf.runtime.common.ui.services.dnd.core.IDragDropListenerProvider#getDropTargetListeners(org.eclipse.gmf.runtime.common.ui.services.dnd.core.IDropListenerContext)
	 */
	public IDropTargetListener[] getDropTargetListeners(IDropListenerContext context) {
		
		for(int i=0; i<dropTargetListeners.length; i++){
			// The cast depends on each entry being an AbstractDropTargetListener, which is true
			// for the single listener placed in the array.
			if(!contains(dropTargetListeners[i].getSupportingTransferIds(), context.getTransferId())){
				((AbstractDropTargetListener)dropTargetListeners[i]).addSupportingTransferId(context.getTransferId());
			}
		}
		return dropTargetListeners;
	}

}
