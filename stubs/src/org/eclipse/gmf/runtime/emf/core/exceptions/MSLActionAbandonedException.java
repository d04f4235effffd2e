package org.eclipse.gmf.runtime.emf.core.exceptions;

/**
 * Stand-in for the host's GMF runtime: a write action that was given up.
 */
public class MSLActionAbandonedException extends Exception {
	private static final long serialVersionUID = 1L;

	public MSLActionAbandonedException(Throwable cause) {
		super(cause);
	}
}
