package com.hcl.design.room.importer.links.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class DRImportLinksPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.hcl.design.room.importer.links"; //$NON-NLS-1$

	// The shared instance
	private static DRImportLinksPlugin plugin;
	
	/**
	 * The constructor
	 */
	public DRImportLinksPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The shared instance is set only after the superclass has started, so getDefault returns
		// null before start and after stop.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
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
	public static DRImportLinksPlugin getDefault() {
		return plugin;
	}

	/**
	 * A null message means nothing is logged, even when an exception is passed.
	 */
	public static void log(String msg,Throwable e) {
		if( msg!=null ) {
			IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, msg, e);
			// Depends on the plug-in being started; otherwise getDefault returns null and this
			// call throws.
			DRImportLinksPlugin.getDefault().getLog().log(status);
		}
	}
	public static void log(Throwable e) {
		if( e!=null ) {
			// The status text is the exception's own message, which may be null.
			IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e);
			DRImportLinksPlugin.getDefault().getLog().log(status);
		}
	}

}
