package org.eclipse.gmf.runtime.common.core.command;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Stand-in for the host's GMF runtime composite command: runs its children in the order they were
 * composed and stops at the first one that does not end OK.
 */
public class CompositeCommand extends AbstractCommand {
	private final List<IUndoableOperation> children = new ArrayList<>();

	public CompositeCommand(String label) {
		super(label);
	}

	public CompositeCommand compose(IUndoableOperation operation) {
		if (operation != null) {
			children.add(operation);
		}
		return this;
	}

	@Override
	public boolean canExecute() {
		return children.stream().allMatch(IUndoableOperation::canExecute);
	}

	@Override
	protected CommandResult doExecuteWithResult(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		for (IUndoableOperation child : children) {
			IStatus status = child.execute(monitor, info);
			if (!status.isOK()) {
				return new CommandResult(status, null);
			}
		}
		return CommandResult.newOKCommandResult();
	}
}
