package org.eclipse.gmf.runtime.diagram.ui.editparts;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gmf.runtime.diagram.ui.services.editpolicy.EditPolicyService;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Stand-in for the host's GMF runtime shape edit part: a rectangle for a notation node, with the
 * edit policies of the registered providers.
 */
public class ShapeEditPart extends AbstractGraphicalEditPart implements IGraphicalEditPart {

	public ShapeEditPart(View view) {
		setModel(view);
	}

	@Override
	protected IFigure createFigure() {
		return new RectangleFigure();
	}

	@Override
	protected void createEditPolicies() {
		EditPolicyService.createEditPolicies(this);
	}
}
