/*
 * Lets structured selections be dropped on GMF diagram edit parts by offering a
 * DropJiraLinkRequest to the part under the cursor and then to its parents, stopping at the first
 * that returns an executable command. canSupport runs this search during a drag and records the
 * part it finds, so that dragOver can move target feedback onto it. getExecutableContext runs the
 * search again at drop time and wraps the command as an ICommand. The request, last point,
 * feedback part and supported part are static, so all instances share them, and reset clears them
 * after a drop, a drag leave, a drop accept, or a failed check.
 */
package com.ibm.xtools.jira.integration.ui.listeners;

import com.ibm.xtools.jira.integration.ui.requests.DropJiraLinkRequest;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gmf.runtime.common.core.command.ICommand;
import org.eclipse.gmf.runtime.common.ui.services.dnd.drop.AbstractDropTargetListener;
import org.eclipse.gmf.runtime.common.ui.services.dnd.drop.IDropTargetContext;
import org.eclipse.gmf.runtime.common.ui.services.dnd.drop.IDropTargetEvent;
import org.eclipse.gmf.runtime.diagram.ui.editparts.IGraphicalEditPart;
import org.eclipse.gmf.runtime.diagram.ui.parts.DiagramCommandStack;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;

/**
 * Drop target listener that builds a DropJiraLinkRequest from the dropped selection
 * and asks the target edit part, or one of its ancestors, for a command
 */
public class JiraLinksDropListener extends AbstractDropTargetListener{
	
	Object linkSelection = null;
	/**
	 * Shared request, reused across drag events; reset sets it to null and getRequest creates a
	 * new one.
	 */
	private static DropJiraLinkRequest request = new DropJiraLinkRequest();
	private static EditPart lastEditPart = null;
	/**
	 * The value (-1,-1) stands for no location yet, so the next getRequest call rebuilds the
	 * request; reset restores it.
	 */
	private static Point lastPoint = new Point(-1,-1);
		
	protected JiraLinksDropListener(){ }
	
	private static JiraLinksDropListener INSTANCE;
	
	/**
	 * Creates the shared listener on first call and returns that same object afterwards.
	 */
	public static JiraLinksDropListener getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new JiraLinksDropListener();
		}
		return INSTANCE;
	}
	
	/**
	 * Prefers link over copy and falls back to copy even when neither is allowed, e.g. LINK|COPY
	 * gives DROP_LINK, and MOVE alone gives DROP_COPY.
	 */
	private static int getDetail(int allowedOperations) {
		int detail = DND.DROP_COPY;
		if ((allowedOperations & DND.DROP_LINK) != 0) {
			// link by default
			detail = DND.DROP_LINK;
		} else if ((allowedOperations & DND.DROP_COPY) != 0) {
			// unless we can't, then copy
			detail = DND.DROP_COPY;
		} 
		return detail;
	}

	/**
	 * Objects, location and allowed detail are refreshed only when the point moves or the request
	 * was cleared; lastPoint is updated in place so later calls at the same point reuse the
	 * request.
	 */
	private static DropJiraLinkRequest getRequest(IStructuredSelection selection,
														   int allowedOperations,
														   IDropTargetContext targetContext,
														   Point location) {
		// the request is only rebuilt when the location changes
		if(!location.equals(lastPoint) || request == null) {
			if(request == null) {
				request = new DropJiraLinkRequest();
			}
			
			lastPoint.x = location.x;
			lastPoint.y = location.y;
			
			request.setAllowedDetail(getDetail(allowedOperations));
			request.setObjects(selection.toList());
			request.setLocation(new org.eclipse.draw2d.geometry.Point(location.x, location.y));
		}
		
		// Runs on every call, including cache hits, so a result left by an earlier edit part does
		// not carry over.
		request.setResult(null);
		
		return request;
	}
	
	/**
	 * Set by canSupport and read by dragOver to decide where target feedback goes.
	 */
	private static EditPart supportedEditPart = null;

	public boolean canSupport() {
		
		IDropTargetContext context = getContext();
		Object target = context.getCurrentTarget();
		
		if(target instanceof IGraphicalEditPart) {
						
			IDropTargetEvent event = getCurrentEvent();
			ISelection selection = getCurrentAgent().getSelection(event.getCurrentDataType());
			
			if(selection instanceof IStructuredSelection) {
				
				EditPart targetEditPart = (EditPart)target;
				Point point = context.getCurrentLocation();
				
				// Each ancestor gets the same request, because the point no longer differs from
				// lastPoint after the first getRequest call.
				while(targetEditPart != null) {
					
					request = getRequest((IStructuredSelection)selection, event.getOperations(), context, point);			
					Command cmd = targetEditPart.getCommand(request);
					if(cmd != null && cmd.canExecute()) {
						supportedEditPart = targetEditPart;
						return true;
					}
					targetEditPart = targetEditPart.getParent();
				}
			}
			// Reached when the selection is not structured or no ancestor gives an executable
			// command; a non-graphical target returns false without a reset.
			reset();
		}
		return false;
		
	}

	public ICommand getExecutableContext(DropTargetEvent event) {
		
		ISelection selection = getCurrentAgent().getSelection(event.currentDataType);
			
		if(selection instanceof IStructuredSelection) {
		
			IDropTargetContext context = getContext();
			EditPart target = (EditPart)context.getCurrentTarget();			
			DropJiraLinkRequest theRequest = getRequest((IStructuredSelection)selection, event.operations, context, context.getCurrentLocation());
			event.detail = DND.DROP_NONE;
			ICommand cmd = null;
			
			while(target != null) {
				
				Command targetCommand = target.getCommand(theRequest);
				
				if(targetCommand != null && targetCommand.canExecute()) {
					
					CompoundCommand cc = null;
					// A single command is wrapped in a compound with its own label, so
					// DiagramCommandStack.getICommand always receives a CompoundCommand.
					if(targetCommand instanceof CompoundCommand) {
						cc = (CompoundCommand)targetCommand;
					} else {
						cc = new CompoundCommand(targetCommand.getLabel());
						cc.add(targetCommand);
					}
					
					theRequest.getLinkType();
					
					cmd = DiagramCommandStack.getICommand(cc);
					break;
				}
				target = target.getParent();
			}
			
			// Clears shared state whether or not a command was found; cmd stays null if none was
			// found.
			reset();
			
			return cmd;
		}
		return null;
	}
	
	public void dragOver(DropTargetEvent event) {
		super.dragOver(event);
		
		// Overrides the detail the superclass left, using the same link-then-copy preference as
		// the request.
		event.detail = getDetail(event.operations);
		
		// Moves feedback to the part found by the last canSupport call; null erases the current
		// feedback.
		setEditPart(supportedEditPart);
		
	}
	
	
	protected WorkIndicatorType getWorkIndicatorType() {
		return WorkIndicatorType.BUSY;
	}
	

	private void showTargetFeedback(EditPart part) {
		if(part != null && request != null) {
			part.showTargetFeedback(request);
		}
	}
	
	/**
	 * Acts only when the part changes, so repeated dragOver calls on the same part do not redraw
	 * feedback.
	 */
	private void setEditPart(EditPart part) {
		
		if(part != lastEditPart) {
			
			if(lastEditPart != null) {
				eraseTargetFeedback(lastEditPart);
			}
			
			if(part != null) {
				showTargetFeedback(part);
			}
			
			lastEditPart = part;
		}
	}
	
	private void eraseTargetFeedback(EditPart part) {
		if(part != null && request != null) {
			part.eraseTargetFeedback(request);
		}
	}
	
	public void dragLeave(DropTargetEvent event) {
		super.dragLeave(event);
		reset();
	}
	
	public void dropAccept(DropTargetEvent event) {
		super.dropAccept(event);
		reset();
	}
	
	private void reset() {
		// Feedback is erased before request is cleared, because eraseTargetFeedback does nothing
		// once request is null.
		eraseTargetFeedback(lastEditPart);
		request = null;
		supportedEditPart = null;
		lastEditPart = null;
		lastPoint.x = -1;
		lastPoint.y = -1;
		linkSelection = null;
	}

}
