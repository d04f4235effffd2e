/*
 * Exposes a one-byte exporter version, as an array or an int.
 */
package com.hcl.design.room.exporter.ui.impl;

public class ExporterVersion {
	private static final byte[] VERSION = { 12 };

	public static byte[] get() {
		return VERSION;
	}

	public static int getNum() {
		return VERSION[0];
	}
}
