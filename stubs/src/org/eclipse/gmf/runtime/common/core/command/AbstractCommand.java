package org.eclipse.gmf.runtime.common.core.command;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Stand-in for the host's GMF runtime base command: execute runs doExecuteWithResult and keeps its
 * result; these commands are not undone.
 */
public abstract class AbstractCommand extends AbstractOperation implements ICommand {
	private CommandResult result;

	protected AbstractCommand(String label) {
		super(label != null ? label : "");
	}

	protected abstract CommandResult doExecuteWithResult(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException;

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		result = doExecuteWithResult(monitor, info);
		return result.getStatus();
	}

	@Override
	public CommandResult getCommandResult() {
		return result;
	}

	@Override
	public boolean canUndo() {
		return false;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
		return Status.CANCEL_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return execute(monitor, info);
	}
}
