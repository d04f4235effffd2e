package org.eclipse.gmf.runtime.emf.core.util;

import org.eclipse.emf.ecore.EClass;

/**
 * Stand-in for the host's GMF runtime metamodel utilities.
 */
public class PackageUtil {

	/**
	 * The class name split into words, for example "EnumerationLiteral" gives "Enumeration Literal".
	 */
	public static String getDisplayName(EClass eClass) {
		return eClass.getName().replaceAll("([a-z])([A-Z])", "$1 $2");
	}
}
