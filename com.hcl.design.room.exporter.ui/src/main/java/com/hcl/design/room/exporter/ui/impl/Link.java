/*
 * Turns a UML element's owned comments into link records. A comment counts as a link when it
 * carries the OSLC annotation and has the Default::URL stereotype applied. Its body becomes the
 * URL, the stereotype application supplies displayName and type, and annotation details under the
 * annotation name become properties, except context entries. `LinkContainer` bundles the owner
 * with a read-only list of its links, and `isLink` applies the same test without building a
 * record.
 */
package com.hcl.design.room.exporter.ui.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

public class Link {
	public static final String OSLC_ANNOTATION = "com.ibm.xtools.rmp.oslc.annotation";
	/**
	 * Detail keys containing this text are excluded from a link's properties.
	 */
	public static final String OSLC_CONTEXT = "oslc_config.context";

	@SuppressWarnings("hiding")
	public static class LinkContainer {
		public final EObject owner;
		public final List<Link> links;
		public final boolean isEmpty;

		LinkContainer(EObject owner, List<Link> links) {
			this.owner = owner;
			// The view is over the list built in `collect`, which keeps no other reference to it.
			this.links = Collections.unmodifiableList(links);
			this.isEmpty = links.isEmpty();
		}
	}

	/**
	 * Insertion order keeps properties in annotation detail order.
	 */
	final Map<String, String> properties = new LinkedHashMap<>();
	public String URL;
	public String displayName;
	public String type;
	public String icon;

	/**
	 * A null or non-Element object yields an empty container that still records it as owner.
	 */
	public static LinkContainer collect(EObject eObject) {
		List<Link> result = new ArrayList<>();
		if (eObject instanceof Element) {
			for (Comment comment : ((Element) eObject).getOwnedComments()) {
				Link link = new Link();
				if (link.init(comment)) {
					result.add(link);
				}
			}
		}
		return new LinkContainer(eObject, result);
	}

	/**
	 * Fields are filled only after both checks pass. A false result means the link is discarded by
	 * `collect`.
	 */
	private boolean init(Comment comment) {
		// collect link data from comment
		EAnnotation annotation = comment.getEAnnotation(OSLC_ANNOTATION);
		if (annotation == null)
			return false;
		Stereotype stereotype = comment.getAppliedStereotype("Default::URL");
		if (stereotype == null)
			return false;
		EObject appl = comment.getStereotypeApplication(stereotype);
		URL = comment.getBody();

		// A missing displayName becomes the text "null", while a missing type becomes an empty
		// string.
		displayName = String.valueOf(appl.eGet(appl.eClass().getEStructuralFeature("displayName")));
		Object typeObj = appl.eGet(appl.eClass().getEStructuralFeature("type"));
		type = typeObj != null ? String.valueOf(typeObj) : "";
		annotation.getDetails().map().forEach((k, v) -> {
			// Example: a key made of the annotation name, a separator character and "label" is
			// stored as "label". The +1 drops that separator character.
			if (k.startsWith(OSLC_ANNOTATION) && k.indexOf(OSLC_CONTEXT) < 0) {
				this.properties.put(k.substring(OSLC_ANNOTATION.length() + 1), v);
			}
		});

		return true;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	public static boolean isLink(Object eObject) {
		if (eObject instanceof Comment) {
			Comment comment = (Comment) eObject;
			// a link comment carries the OSLC annotation and the URL stereotype
			EAnnotation annotation = comment.getEAnnotation(OSLC_ANNOTATION);
			if (annotation == null)
				return false;
			Stereotype stereotype = comment.getAppliedStereotype("Default::URL");
			if (stereotype == null)
				return false;
			return true;
		}
		return false;
	}
}
