package com.ibm.xtools.modeler.ui.internal.ui.resources.resolution;

/**
 * Stand-in for the host IDE's settings for resolving broken model references.
 */
public class ResolutionSettings {
	public enum ResolutionType {
		PROMPT, MARK, REPAIR
	}
}
