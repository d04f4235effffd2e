package org.eclipse.gmf.runtime.diagram.core.listener;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;

/**
 * Stand-in for the host's GMF runtime diagram event broker: records whether diagram events of an
 * editing domain are delivered; there are no diagram editors here to deliver them to.
 */
public class DiagramEventBroker {
	private static final Set<MEditingDomain> stopped = new HashSet<>();

	public static synchronized void stopListening(MEditingDomain domain) {
		stopped.add(domain);
	}

	public static synchronized void startListening(MEditingDomain domain) {
		stopped.remove(domain);
	}
}
