package org.eclipse.gmf.runtime.emf.core.edit;

/**
 * Stand-in for the host's GMF runtime: work run by {@link MEditingDomain}.
 */
public interface MRunnable {
	Object run();
}
