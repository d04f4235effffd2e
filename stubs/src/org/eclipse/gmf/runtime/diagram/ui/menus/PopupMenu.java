package org.eclipse.gmf.runtime.diagram.ui.menus;

import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Stand-in for the host's GMF runtime popup menu: one item per content element; show returns once
 * the menu closes, true when an item was chosen.
 */
public class PopupMenu {
	private final List<?> content;
	private final ILabelProvider labelProvider;
	private Object result;

	public PopupMenu(List<?> content, ILabelProvider labelProvider) {
		this.content = content;
		this.labelProvider = labelProvider;
	}

	public boolean show(Shell parent) {
		result = null;
		Menu menu = new Menu(parent, SWT.POP_UP);
		for (Object element : content) {
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.setText(labelProvider.getText(element));
			item.addListener(SWT.Selection, e -> result = element);
		}
		menu.setVisible(true);
		while (!menu.isDisposed() && menu.isVisible()) {
			if (!parent.getDisplay().readAndDispatch()) {
				parent.getDisplay().sleep();
			}
		}
		// the selection event follows the hide event
		while (parent.getDisplay().readAndDispatch()) {
		}
		menu.dispose();
		return result != null;
	}

	public Object getResult() {
		return result;
	}
}
