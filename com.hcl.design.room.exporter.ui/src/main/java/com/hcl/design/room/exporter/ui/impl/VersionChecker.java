package com.hcl.design.room.exporter.ui.impl;

import com.hcl.design.room.exporter.ui.ExporterUIPlugin;
import com.hcl.design.room.keycloak.common.DRHttpClientContext;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Reads the internal version of a server, which must match the exporter's version.
 */
public class VersionChecker {

	public static final String VERSION_API = "/dr/api/version";
	String url;
	DRHttpClientContext httpClientContext;
	/**
	 * Empty until a fetch reads a version, and empty again after a failed fetch.
	 */
	String internalVersion = "";

	/**
	 * Only http and https URLs are accepted; without a port, 443 is used for the client.
	 */
	public VersionChecker setURL(String url, boolean insecure) {
		URI uri = URI.createURI(url);
		if ("http".equals(uri.scheme()) || "https".equals(uri.scheme())) {
			boolean hasPort = uri.port() != null && !uri.port().isEmpty();
			this.url = uri.scheme() + "://" + uri.host() + (hasPort ? ":" + uri.port() : "") + VERSION_API;
			httpClientContext = new DRHttpClientContext(uri.host(), hasPort ? Integer.parseInt(uri.port()) : 443, insecure);
		} else {
			// An invalid URL leaves url and client as they were, which is unset on a first call. A
			// later fetch then fails and keeps the version empty.
			ExporterUIPlugin.log("Invalid URL format", new IllegalArgumentException(url));
		}
		return this;
	}

	/**
	 * Never throws: when the server cannot be asked, the version stays empty.
	 */
	public VersionChecker fetch(IProgressMonitor monitor) {
		try {
			// An answer that is not a JSON object fails the cast and is handled like any other
			// failure below. A version that is not text, such as a number, is kept as its text.
			JSONObject answer = (JSONObject) new JSONParser().parse(httpClientContext.get(url));
			Object version = answer.get("internalVersion");
			internalVersion = version != null ? version.toString() : "";
		} catch (Exception e) {
			internalVersion = "";
			ExporterUIPlugin.log("Failed to fetch server version", e);
		}
		return this;
	}

	public String getInternalVersion() {
		return internalVersion;
	}
}
