package com.ibm.xtools.modeler.ui.internal.commands;

import com.ibm.xtools.modeler.ui.UMLModeler;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gmf.runtime.common.core.command.AbstractCommand;
import org.eclipse.gmf.runtime.common.core.command.CommandResult;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.uml2.uml.Element;

/**
 * Stand-in for the host IDE's command that opens model files in the editing domain and collects
 * their roots.
 */
public class LoadModelsCommand extends AbstractCommand {
	private final List<IFile> files;
	private final List<Element> roots;

	public LoadModelsCommand(MEditingDomain domain, String label, List<?> affectedFiles, List<IFile> files,
			List<Element> roots) {
		super(label);
		this.files = files;
		this.roots = roots;
	}

	@Override
	protected CommandResult doExecuteWithResult(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		monitor.beginTask(getLabel(), files.size());
		for (IFile file : files) {
			if (monitor.isCanceled()) {
				return CommandResult.newCancelledCommandResult();
			}
			monitor.subTask(file.getFullPath().toString());
			try {
				roots.add(UMLModeler.openModelResource(URI.createPlatformResourceURI(file.getFullPath().toString(), true)));
			} catch (IOException e) {
				throw new ExecutionException(e.getMessage(), e);
			}
			monitor.worked(1);
		}
		monitor.done();
		return CommandResult.newOKCommandResult(roots);
	}
}
