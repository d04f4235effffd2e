package org.eclipse.gmf.runtime.diagram.ui.commands;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.commands.Command;
import org.eclipse.gmf.runtime.common.core.command.AbstractCommand;
import org.eclipse.gmf.runtime.common.core.command.CommandResult;

/**
 * Stand-in for the host's GMF runtime: a GEF command seen as a GMF command.
 */
public class CommandProxy extends AbstractCommand {
	private final Command command;

	public CommandProxy(Command command) {
		super(command != null ? command.getLabel() : null);
		this.command = command;
	}

	@Override
	public boolean canExecute() {
		return command != null && command.canExecute();
	}

	@Override
	protected CommandResult doExecuteWithResult(IProgressMonitor monitor, IAdaptable info) {
		command.execute();
		return CommandResult.newOKCommandResult();
	}
}
