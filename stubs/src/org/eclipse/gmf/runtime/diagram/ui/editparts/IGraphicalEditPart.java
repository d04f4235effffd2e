package org.eclipse.gmf.runtime.diagram.ui.editparts;

import org.eclipse.gef.GraphicalEditPart;

/**
 * Stand-in for the host's GMF runtime edit part of a notation view.
 */
public interface IGraphicalEditPart extends GraphicalEditPart {
}
