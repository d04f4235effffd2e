package org.eclipse.gmf.runtime.diagram.core.listener;

import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;

/**
 * Stand-in for the host's GMF runtime diagram event broker, which holds back and resumes the
 * diagram events of an editing domain. No diagram editor listens here, so there is nothing to hold
 * back.
 */
public class DiagramEventBroker {

	public static void stopListening(MEditingDomain domain) {
	}

	public static void startListening(MEditingDomain domain) {
	}
}
