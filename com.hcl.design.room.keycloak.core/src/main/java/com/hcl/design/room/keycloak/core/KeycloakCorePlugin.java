package com.hcl.design.room.keycloak.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * Keycloak Plugin lifecycle class. 
 * 
 */
public class KeycloakCorePlugin extends Plugin {

	public static final String PLUGIN_ID = "com.hcl.design.room.keycloak.core";

	// The shared instance
	private static KeycloakCorePlugin plugin;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds; until then getDefault returns null.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null from here on and the log methods
		// must only be called while the bundle is started.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static KeycloakCorePlugin getDefault() {
		return plugin;
	}

	/**
	 * Log an exception and a message
	 * 
	 * @param msg
	 * @param e
	 */
	public static void log(String msg, Throwable e) {
		// A null message means nothing is logged, even when an exception is given.
		if (msg != null) {
			IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, msg, e);
			getDefault().getLog().log(status);
		}
	}

	/**
	 * Log an exception
	 * 
	 * @param e
	 */
	public static void log(Throwable e) {
		if (e != null) {
			IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e);
			getDefault().getLog().log(status);
		}
	}

}
