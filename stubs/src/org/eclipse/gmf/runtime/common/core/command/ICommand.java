package org.eclipse.gmf.runtime.common.core.command;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Stand-in for the host's GMF runtime command: an operation that keeps the result of its last run.
 */
public interface ICommand extends IUndoableOperation {
	CommandResult getCommandResult();
}
