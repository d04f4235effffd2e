/*
 * Checks that QNameHelper hands back each part of a QName it built, and the same instance, and
 * gives null for anything that is not a QName.
 */
package com.hcl.dri.common.utils.qname;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

public class QNameHelperTest {

	@Test
	void createdQNamesKeepTheirParts() {
		QName qname = QNameHelper.createQName("http://example.com/ns", "Customer", "ex");
		assertEquals("http://example.com/ns", QNameHelper.getNamespaceURI(qname));
		assertEquals("Customer", QNameHelper.getLocalPart(qname));
		assertEquals("ex", qname.getPrefix());
		assertSame(qname, QNameHelper.getQNameObject(qname));
		// QName equality ignores the prefix, so this compares the namespace and local part only.
		assertEquals(new QName("http://example.com/ns", "Order"), QNameHelper.createQName("http://example.com/ns", "Order"));
	}

	@Test
	void gettersGiveNullForOtherObjects() {
		// A string in {namespace}local form is not parsed; only QName instances count.
		assertNull(QNameHelper.getNamespaceURI("{http://example.com/ns}Customer"));
		assertNull(QNameHelper.getLocalPart(null));
		assertNull(QNameHelper.getQNameObject(42));
	}
}
