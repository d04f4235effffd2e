package com.ibm.xtools.common.ui.navigator.viewers;

import java.util.List;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.navigator.INavigatorContentService;
import org.eclipse.ui.navigator.NavigatorContentServiceFactory;

/**
 * Stand-in for the host IDE's check box tree of the navigator: a CheckboxTreeViewer whose content
 * and labels come from the navigator content extensions it is given.
 */
public class NavigatorCheckboxTreeViewer extends CheckboxTreeViewer {
	public static final String VIEWER_ID = "com.ibm.xtools.common.ui.navigator.viewers.NavigatorCheckboxTreeViewer";

	private final INavigatorContentService contentService;

	public NavigatorCheckboxTreeViewer(Composite parent, int style) {
		super(parent, style);
		contentService = NavigatorContentServiceFactory.INSTANCE.createContentService(VIEWER_ID, this);
		setContentProvider(contentService.createCommonContentProvider());
		setLabelProvider(contentService.createCommonLabelProvider());
		getControl().addDisposeListener(e -> contentService.dispose());
	}

	public void enableCommonNavigatorContentProvider(List<String> contentExtensionIds) {
		String[] ids = contentExtensionIds.toArray(new String[0]);
		contentService.bindExtensions(ids, false);
		contentService.getActivationService().activateExtensions(ids, false);
		refresh();
	}
}
