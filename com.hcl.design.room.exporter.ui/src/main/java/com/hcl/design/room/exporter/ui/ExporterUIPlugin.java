package com.hcl.design.room.exporter.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class ExporterUIPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.hcl.design.room.exporter.ui";

	// The shared instance
	private static ExporterUIPlugin plugin;
	
	/**
	 * The constructor
	 */
	public ExporterUIPlugin() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The shared instance is set only after the superclass has started, and cleared before it
		// stops, so getDefault returns null outside that window.
		plugin = this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static ExporterUIPlugin getDefault() {
		return plugin;
	}

	/**
	 * Convenience method to log an error.
	 *
	 * @param msg message
	 * @param t throwable
	 */
	public static void log(String msg, Throwable t) {
		// A null message logs nothing, even when a throwable is given.
		if (msg != null) {
			IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, msg, t);
			// Throws NullPointerException if called while the plug-in is not started, since
			// getDefault is then null.
			getDefault().getLog().log(status);
		}
	}
	
	/**
	 * Convenience method to log an error.
	 *
	 * @param t throwable
	 */	
	public static void log(Throwable t) {
		if (t != null) {
			// The status message is the throwable's message, which may be null.
			IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, t.getMessage(), t);
			getDefault().getLog().log(status);
		}
	}
	
}
