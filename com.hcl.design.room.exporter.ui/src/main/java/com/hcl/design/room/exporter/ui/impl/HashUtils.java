/*
 * Turns resource paths, strings or bytes into uppercase hex SHA-1 digests. Each method logs any
 * failure to the plugin log and returns "0" instead of throwing.
 */
package com.hcl.design.room.exporter.ui.impl;

import com.hcl.design.room.exporter.ui.ExporterUIPlugin;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.core.resources.IResource;

public class HashUtils {
	public static String sha1FromPaths(Collection<? extends IResource> resources) {
		IResource[] tmp = resources.toArray(new IResource[resources.size()]);
		// Sorting by full path makes the digest independent of the collection's iteration order.
		Arrays.sort(tmp, (IResource v1, IResource v2) -> v1.getFullPath().toString().compareTo(v2.getFullPath().toString()));
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			for (IResource it : tmp) {
				// getBytes with no argument uses the platform default charset.
				md.update(it.getFullPath().toString().getBytes());
			}

			byte[] digest = md.digest();
			return bytesToHexString(digest);
		} catch (Exception e) {
			ExporterUIPlugin.log(e);
		}
		return "0";
	}

	public static String sha1(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(s.getBytes());
			return bytesToHexString(digest);
		} catch (Exception e) {
			ExporterUIPlugin.log(e);
		}
		return "0";
	}

	public static String sha1(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(data);
			return bytesToHexString(digest);
		} catch (Exception e) {
			ExporterUIPlugin.log(e);
		}
		return "0";
	}

	/**
	 * Each byte becomes two digits, high nibble first: byte -1 gives "FF" and 10 gives "0A". A
	 * null or empty array gives null, not an empty string.
	 */
	public static String bytesToHexString(byte[] bytes) {
		if (bytes != null && bytes.length != 0) {
			final String hexDigits = "0123456789ABCDEF";
			int length = bytes.length;
			StringBuilder retValue = new StringBuilder(length * 2);
			for (int i = 0; i < length; i++) {
				// Masking after the arithmetic shift drops the sign-extended bits of negative
				// bytes.
				int index = (bytes[i] >> 4) & 0x0f;
				retValue.append(hexDigits.charAt(index));
				index = bytes[i] & 0x0f;
				retValue.append(hexDigits.charAt(index));
			}
			return retValue.toString();
		} else {
			return null;
		}
	}
}
