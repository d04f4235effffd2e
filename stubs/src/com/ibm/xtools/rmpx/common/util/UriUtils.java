package com.ibm.xtools.rmpx.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host IDE's URL building utilities.
 */
public class UriUtils {
	public static String appendSegmentToUrl(String url, String segment, boolean encode) {
		String value = encode ? URLEncoder.encode(segment, StandardCharsets.UTF_8) : segment;
		return url.endsWith("/") ? url + value : url + "/" + value;
	}

	public static String appendParamToUrl(String url, String name, String value, boolean encode) {
		String encoded = encode ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value;
		return url + (url.indexOf('?') < 0 ? "?" : "&") + name + "=" + encoded;
	}
}
