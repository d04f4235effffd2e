package org.eclipse.gmf.runtime.common.core.service;

/**
 * Stand-in for the host's GMF runtime service operation, run on each provider that provides it.
 */
public interface IOperation {
	Object execute(IProvider provider);
}
