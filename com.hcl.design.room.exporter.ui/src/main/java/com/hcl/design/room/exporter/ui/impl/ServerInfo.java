/*
 * Asks a design server for the designs the user can write to and formats each design's name.
 * setURL must come first, because it builds the request URL and the HTTP client context that fetch
 * uses. fetch does a single GET, reads the designs array from the JSON reply and fills the list
 * that getDesigns exposes.
 */
package com.hcl.design.room.exporter.ui.impl;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.hcl.design.room.exporter.ui.ExporterUIPlugin;
import com.hcl.design.room.keycloak.common.DRHttpClientContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ServerInfo {
	
	public static final String INFO_API = "/dr/api/designs?fullInfo=true&writeOnly=true";
	String url;
	
	final AtomicBoolean executed = new AtomicBoolean(false);
	
	DRHttpClientContext httpClientContext = null;

	List<String> designs = new ArrayList<String>();

	public ServerInfo setURL(String url, boolean insecure) {
		URI uri = URI.createURI(url);
		try {
			if (uri.scheme().equals("http") || uri.scheme().equals("https")) {
				int port = 443;
				if (uri.port() != null && uri.port().length() != 0) {
					port = Integer.parseInt(uri.port());
					this.url = String.format("%s://%s:%s%s", uri.scheme(), uri.host(), uri.port(), INFO_API);
				} else {
					this.url = String.format("%s://%s%s", uri.scheme(), uri.host(), INFO_API);
				}
				httpClientContext = new DRHttpClientContext(uri.host(), port, insecure);
			} else {
				throw new IllegalArgumentException();
			}
		} catch (Exception e) {
			// Invalid URL format 
			ExporterUIPlugin.log("Invalid URL format", e);
		}
		return this;
	}

	public ServerInfo fetch(IProgressMonitor monitor) throws Exception{
		// compareAndSet allows one request per instance, even across threads. A second call throws
		// whether or not the first succeeded.
		if (executed.compareAndSet(false, true)) {
			try {
				String serverInfo = httpClientContext.get(url);
				JSONArray serverInfoParsed = parseDesignsToJSON(serverInfo);

				serverInfoParsed.forEach(design -> {
					designs.add(buildDesignString((JSONObject) design));
				});
			} catch (Exception e) {
				// Any failure turns authentication on in the shared client setting, then logs and
				// rethrows.
				DRHttpClientContext.setAuthEnabled(true);
				ExporterUIPlugin.log("Failed to fetch server info", e);
				throw e;
			}
			return this;
		} else
			throw new IllegalStateException("Operation already executed");
	}

	/**
	 * For example, a design named Main with localConfiguration dev gives Main[dev], and without
	 * localConfiguration it gives Main.
	 */
	public String buildDesignString(JSONObject design) {
		String designName = (String) design.get("name");
		Object localConf = design.get("localConfiguration");
		if (localConf != null) {
			designName += "[" + ((JSONObject)localConf).get("name") +"]";
		}
		return designName;
		
	}
	
	JSONArray parseDesignsToJSON(String json) throws ParseException {
		JSONParser parser = new JSONParser();
		return (JSONArray) ((JSONObject) parser.parse(json)).get("designs");
	}
	
	/**
	 * Example: for {"designs":["a","b"]}, each string after the designs field is added, and the
	 * loop stops at the first END_OBJECT token.
	 */
	void parse(String json) {
		try (JsonParser parser = new JsonFactory().createParser(json)) {
			JsonToken tok = null;
			String field = null;
			String value = null;
			while ((tok = parser.nextToken()) != JsonToken.END_OBJECT) {
				switch (tok) {
				case START_OBJECT:
					field = null;
					value = null;
					break;
				case END_OBJECT:
					field = null;
					value = null;
					break;
				case START_ARRAY:
					value = null;
					break;
				case END_ARRAY:
					value = null;
					break;
				case FIELD_NAME:
					field = parser.getCurrentName();
					value = null;
					break;
				case VALUE_STRING:
					value = parser.getText();
					break;
				default:
				}
				if (field != null && value != null) {
					switch (field) {
					case "designs":
						designs.add(value);
						break;
					default:
						break;
					}
				}
			}

		} catch (IOException e) {
		}
	}

	/**
	 * A read-only view over the live list, so later additions show through it.
	 */
	public List<String> getDesigns() {
		return Collections.unmodifiableList(designs);
	}
}
