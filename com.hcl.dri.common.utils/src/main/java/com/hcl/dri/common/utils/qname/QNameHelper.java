/*
 * Builds javax.xml.namespace.QName values and reads their parts from untyped objects, returning
 * null when the argument is not a QName, null included.
 */
package com.hcl.dri.common.utils.qname;

import javax.xml.namespace.QName;

public class QNameHelper {

	public static QName createQName(String namespaceURI, String localPart) {
		return new QName(namespaceURI, localPart);
	}

	/**
	 * A null prefix or localPart makes the QName constructor throw IllegalArgumentException.
	 */
	public static QName createQName(String namespaceURI, String localPart, String prefix) {
		return new QName(namespaceURI, localPart, prefix);
	}

	public static String getNamespaceURI(Object qname) {
		if (qname instanceof QName) {
			return ((QName) qname).getNamespaceURI();
		}
		return null;
	}

	public static String getLocalPart(Object qname) {
		if (qname instanceof QName) {
			return ((QName) qname).getLocalPart();
		}
		return null;
	}

	/**
	 * Casts without copying, so callers get the same instance.
	 */
	public static QName getQNameObject(Object obj) {
		if (obj instanceof QName) {
			return (QName) obj;
		}
		return null;
	}
}
