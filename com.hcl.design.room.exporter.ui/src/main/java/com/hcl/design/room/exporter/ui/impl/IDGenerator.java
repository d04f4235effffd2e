/*
 * Gives model elements hex IDs by SHA-1 hashing their URIs, with caches per object and per URI.
 * getID on an EObject resolves a proxy through its proxy URI and otherwise uses EcoreUtil's URI.
 * It also records the names of named elements for getName. Both URI overloads strip any query,
 * then hash either the whole URI or, in XMI_ID mode for platform resource URIs, only the fragment.
 */
package com.hcl.design.room.exporter.ui.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.NamedElement;

public class IDGenerator {

	public enum Mode {
		URI, XMI_ID
	};

	final JSONExporter exporter;

	final Map<EObject, String> ids = new HashMap<>();

	final Map<String, String> id2name = new HashMap<>();

	final Map<String, String> uri2id = new LinkedHashMap<>();

	/**
	 * Set this before asking for IDs: the uri2id cache keeps whichever ID was computed first.
	 */
	Mode mode = Mode.XMI_ID;

	public IDGenerator(JSONExporter exporter) {
		this.exporter = exporter;
	}

	public IDGenerator setMode(Object mode) {
		if (mode instanceof Mode) {
			this.mode = (Mode) mode;
		} else {
			// An unknown name, or null, finds no mode and falls back to XMI_ID.
			Mode tmp = Arrays.stream(Mode.values()).filter(m -> m.name().equals(String.valueOf(mode))).findFirst().orElse(null);
			this.mode = tmp != null ? tmp : Mode.XMI_ID;
		}
		return this;
	}

	public String getID(EObject eObject) {
		if (eObject == null) {
			return null;
		}
		// Proxies skip the object cache and the name map; only uri2id remembers them.
		if (eObject.eIsProxy()) {
			InternalEObject iobj = (InternalEObject) eObject;
			return getID(iobj.eProxyURI());
		}
		String cached = ids.get(eObject);
		if (cached != null) {
			return cached;
		}
		cached = getID(EcoreUtil.getURI(eObject));
		ids.put(eObject, cached);
		if (eObject instanceof NamedElement) {
			String name = ((NamedElement) eObject).getName();
			if (name != null && !name.isEmpty()) {
				id2name.put(cached, name);
			}
		}
		return cached;
	}

	public String getID(URI uri) {
		String tmp = uri.toString();
		int qsep = tmp.indexOf('?');
		if (qsep >= 0) {
			tmp = tmp.substring(0, qsep);
		}
		String fragment;
		if (uri.isPlatformResource()) {
			int fsep = tmp.indexOf('#');
			// With no '#', the whole URI stands in as the fragment. For
			// platform:/resource/p/m.emx#_abc, XMI_ID mode hashes _abc and URI mode hashes the
			// full string.
			fragment = fsep >= 0 ? tmp.substring(fsep + 1) : tmp;
		} else {
			fragment = tmp;
		}
		String result;
		switch (mode) {
		case URI:
			result = tmp;
			break;
		case XMI_ID:
			result = fragment;
			break;
		default:
			result = tmp;
		}

		// Keyed by the stripped URI and not by mode, so the first ID computed for a URI stays.
		return uri2id.computeIfAbsent(tmp, (key) -> {
			return HashUtils.sha1(result);
		});
	}

	/**
	 * Same steps as the URI overload, but it spots platform resource URIs by their string prefix.
	 */
	public String getID(String uri) {
		int qsep = uri.indexOf('?');
		if (qsep >= 0) {
			uri = uri.substring(0, qsep);
		}
		String fragment;
		if (uri.startsWith("platform:/resource")) {
			int fsep = uri.indexOf('#');
			fragment = fsep >= 0 ? uri.substring(fsep + 1) : uri;
		} else {
			fragment = uri;
		}
		String result;
		switch (mode) {
		case URI:
			result = uri;
			break;
		case XMI_ID:
			result = fragment;
			break;
		default:
			result = uri;
		}

		return uri2id.computeIfAbsent(uri, (key) -> {
			return HashUtils.sha1(result);
		});
	}

	/**
	 * Read-only live view, so later getID calls show through it.
	 */
	public Map<String, String> getURIMap() {
		return Collections.unmodifiableMap(uri2id);
	}

	/**
	 * Null when the element was unnamed, was reached only as a proxy, or was passed only as a URI.
	 */
	public String getName(String id) {
		return id2name.get(id);
	}
}
