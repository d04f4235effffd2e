package com.ibm.xtools.umlnotation;

import org.eclipse.gmf.runtime.notation.Diagram;

/**
 * Stand-in for the host IDE's UML diagram notation type. Diagrams read here are plain notation
 * diagrams, so none is of this type.
 */
public interface UMLDiagram extends Diagram {
	String getDescription();
}
