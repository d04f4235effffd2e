package org.eclipse.gmf.runtime.diagram.ui.parts;

import org.eclipse.gef.commands.Command;
import org.eclipse.gmf.runtime.common.core.command.ICommand;
import org.eclipse.gmf.runtime.diagram.ui.commands.CommandProxy;
import org.eclipse.gmf.runtime.diagram.ui.commands.ICommandProxy;

/**
 * Stand-in for the host's GMF runtime diagram command stack: only the GEF to GMF command bridge.
 */
public class DiagramCommandStack {
	public static ICommand getICommand(Command command) {
		return command instanceof ICommandProxy ? ((ICommandProxy) command).getICommand() : new CommandProxy(command);
	}
}
