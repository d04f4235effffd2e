package org.eclipse.gmf.runtime.common.core.service;

/**
 * Stand-in for the host's GMF runtime service provider.
 */
public interface IProvider {
	boolean provides(IOperation operation);
}
