package org.eclipse.gmf.runtime.diagram.ui.parts;

import org.eclipse.ui.part.EditorPart;

/**
 * Stand-in for the host's GMF runtime diagram editor type; no diagram editor is contributed here.
 */
public abstract class DiagramEditor extends EditorPart {
}
