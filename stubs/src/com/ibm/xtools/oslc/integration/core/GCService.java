package com.ibm.xtools.oslc.integration.core;

import com.ibm.xtools.oslc.integration.core.connection.Connection;
import com.ibm.xtools.rmpx.common.util.UriUtils;

/**
 * Stand-in for the host IDE's global configuration service: a resource is read in the configuration
 * of its connection.
 */
public class GCService {
	private static final GCService INSTANCE = new GCService();

	public static GCService getInstance() {
		return INSTANCE;
	}

	public String addQueryAndContext(Connection connection, String resourceUri) {
		String context = connection.getConfigurationContext();
		return context != null ? UriUtils.appendParamToUrl(resourceUri, "oslc_config.context", context, true) : resourceUri;
	}
}
