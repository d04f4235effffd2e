package org.eclipse.gmf.runtime.emf.commands.core.command;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.common.core.command.AbstractCommand;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.gmf.runtime.emf.core.exceptions.MSLActionAbandonedException;

/**
 * Stand-in for the host's GMF runtime model command: doExecuteWithResult runs as a write action of
 * the editing domain.
 */
public abstract class AbstractTransactionalCommand extends AbstractCommand {
	private final MEditingDomain domain;
	private final List<?> affectedFiles;

	protected AbstractTransactionalCommand(MEditingDomain domain, String label, List<?> affectedFiles) {
		super(label);
		this.domain = domain;
		this.affectedFiles = affectedFiles;
	}

	/**
	 * The workspace file holding the object's resource, if it has one.
	 */
	public static List<IFile> getWorkspaceFiles(EObject eObject) {
		List<IFile> result = new ArrayList<>();
		URI uri = eObject != null && eObject.eResource() != null ? eObject.eResource().getURI() : null;
		if (uri != null && uri.isPlatformResource()) {
			result.add(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true))));
		}
		return result;
	}

	public List<?> getAffectedFiles() {
		return affectedFiles;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		Object[] result = new Object[1];
		try {
			// In this stub, a write action is only the domain's lock, held while the command runs.
			// No transaction records the changes for undo, as GMF's transactional command does.
			domain.runAsWrite(() -> {
				try {
					result[0] = super.execute(monitor, info);
				} catch (ExecutionException e) {
					result[0] = e;
				}
				return null;
			});
		} catch (MSLActionAbandonedException e) {
			throw new ExecutionException(e.getMessage(), e);
		}
		if (result[0] instanceof ExecutionException) {
			throw (ExecutionException) result[0];
		}
		return (IStatus) result[0];
	}
}
