package com.ibm.xtools.uml.msl.internal.operations;

import java.util.List;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Property;

/**
 * Stand-in for the host IDE's association operations: end 1 and end 2 are the first and second
 * member ends.
 */
public class AssociationOperations {
	public static Property getEnd1(Association association) {
		List<Property> ends = association.getMemberEnds();
		return ends.size() > 0 ? ends.get(0) : null;
	}

	public static Property getEnd2(Association association) {
		List<Property> ends = association.getMemberEnds();
		return ends.size() > 1 ? ends.get(1) : null;
	}
}
