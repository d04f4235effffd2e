package com.hcl.design.room.exporter.ui.impl;

import org.eclipse.swt.widgets.Display;

/**
 * Utility class to ensure that UI code runs on the right thread
 *
 */
public class SyncUtils {

	/**
	 * When set, UI work for that display runs inline on its thread instead of being posted.
	 */
	public static volatile Display CURRENT;
	
	/**
	 * Return CURRENT if set, otherwise Display.getCurrent() or, off the UI thread, the default Display
	 */
	public static Display getDisplay() {
		if(CURRENT != null)
			return CURRENT;
		
		return Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
	}

	public static void asyncExec(Runnable runnable) {
		// Run directly when already on the thread of the CURRENT display
		if(CURRENT != null && Display.getCurrent() == CURRENT) {
			runnable.run();
		}
		else {
			getDisplay().asyncExec(runnable);
		}
	}

	/**
	 * Running inline on the UI thread avoids posting to the same thread; for syncExec the effect
	 * is the same, and asyncExec here loses its deferral.
	 */
	public static void syncExec(Runnable runnable) {
		// Run directly when already on the thread of the CURRENT display
		if(CURRENT != null && Display.getCurrent() == CURRENT) {
			runnable.run();
		}
		else {
			getDisplay().syncExec(runnable);
		}
	}

}
