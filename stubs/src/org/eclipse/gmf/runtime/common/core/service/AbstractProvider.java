package org.eclipse.gmf.runtime.common.core.service;

/**
 * Stand-in for the host's GMF runtime base provider.
 */
public abstract class AbstractProvider implements IProvider {
}
