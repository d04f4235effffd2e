package com.ibm.xtools.modeler.ui;

import java.util.Base64;

import org.eclipse.uml2.uml.Image;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Stand-in for the host IDE's profile utilities: a stereotype's icon is the content of its first
 * icon image, stored Base64 encoded.
 */
public class UMLProfileUtility {
	public static byte[] getIcon(Stereotype stereotype) {
		for (Image icon : stereotype.getIcons()) {
			if (icon.getContent() != null && !icon.getContent().isEmpty()) {
				return Base64.getMimeDecoder().decode(icon.getContent());
			}
		}
		return null;
	}
}
