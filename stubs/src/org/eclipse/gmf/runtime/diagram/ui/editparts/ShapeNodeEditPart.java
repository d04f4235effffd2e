package org.eclipse.gmf.runtime.diagram.ui.editparts;

import org.eclipse.gmf.runtime.notation.View;

/**
 * Stand-in for the host's GMF runtime edit part of a shape node on a diagram.
 */
public class ShapeNodeEditPart extends ShapeEditPart {
	public ShapeNodeEditPart(View view) {
		super(view);
	}
}
