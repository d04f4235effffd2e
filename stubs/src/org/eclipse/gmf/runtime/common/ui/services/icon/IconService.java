package org.eclipse.gmf.runtime.common.ui.services.icon;

import com.ibm.xtools.modeler.ui.UMLProfileUtility;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Stand-in for the host's GMF runtime icon service: only stereotype icons, the image of the first
 * applied stereotype that has one; other elements have no icon here.
 */
public class IconService {
	private static final IconService INSTANCE = new IconService();

	private final Map<Stereotype, Image> images = new HashMap<>();

	public static IconService getInstance() {
		return INSTANCE;
	}

	public synchronized Image getIcon(IAdaptable hint, int options) {
		Element element = hint.getAdapter(Element.class);
		if (element == null || options != IconOptions.GET_STEREOTYPE_IMAGE_FOR_ELEMENT.intValue()) {
			return null;
		}
		for (Stereotype stereotype : element.getAppliedStereotypes()) {
			byte[] icon = UMLProfileUtility.getIcon(stereotype);
			if (icon != null) {
				return images.computeIfAbsent(stereotype,
						s -> new Image(Display.getDefault(), new ByteArrayInputStream(icon)));
			}
		}
		return null;
	}
}
