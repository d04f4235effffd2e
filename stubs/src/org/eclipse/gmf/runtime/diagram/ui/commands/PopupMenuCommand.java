package org.eclipse.gmf.runtime.diagram.ui.commands;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gmf.runtime.common.core.command.AbstractCommand;
import org.eclipse.gmf.runtime.common.core.command.CommandResult;
import org.eclipse.gmf.runtime.diagram.ui.menus.PopupMenu;
import org.eclipse.swt.widgets.Shell;

/**
 * Stand-in for the host's GMF runtime popup menu command: its result is the chosen menu element.
 */
public class PopupMenuCommand extends AbstractCommand {
	private final Shell parentShell;
	private final PopupMenu popupMenu;

	public PopupMenuCommand(String label, Shell parentShell, PopupMenu popupMenu) {
		super(label);
		this.parentShell = parentShell;
		this.popupMenu = popupMenu;
	}

	@Override
	protected CommandResult doExecuteWithResult(IProgressMonitor progressMonitor, IAdaptable info)
			throws ExecutionException {
		return popupMenu.show(parentShell) ? CommandResult.newOKCommandResult(popupMenu.getResult())
				: CommandResult.newCancelledCommandResult();
	}
}
