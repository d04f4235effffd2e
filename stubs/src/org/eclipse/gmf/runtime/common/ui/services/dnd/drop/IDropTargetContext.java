package org.eclipse.gmf.runtime.common.ui.services.dnd.drop;

import org.eclipse.swt.graphics.Point;

/**
 * Stand-in for the host's GMF runtime drop target context: the part under the cursor and where.
 */
public interface IDropTargetContext {
	Object getCurrentTarget();

	Point getCurrentLocation();
}
