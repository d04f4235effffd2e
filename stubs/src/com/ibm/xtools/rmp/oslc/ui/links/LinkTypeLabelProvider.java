package com.ibm.xtools.rmp.oslc.ui.links;

import com.ibm.xtools.rm.integration.preferences.LinkTypes;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Stand-in for the host IDE's labels of link types: the display label, with the type URI when asked
 * for.
 */
public class LinkTypeLabelProvider extends LabelProvider {
	private final boolean showUri;

	public LinkTypeLabelProvider(boolean showUri) {
		this.showUri = showUri;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof LinkTypes) {
			LinkTypes type = (LinkTypes) element;
			return showUri ? type.getDisplayLabel() + " (" + type.getTypeUri() + ")" : type.getDisplayLabel();
		}
		return super.getText(element);
	}
}
