package com.ibm.xtools.uml.msl.internal.resources;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAnnotation;

/**
 * Stand-in for the host IDE's annotation that owns diagrams. Models read here keep their diagrams in
 * the contents of plain annotations, so no annotation is of this type.
 */
public interface DiagramHolder extends EAnnotation {
	EList<?> getOwnedDiagrams();
}
