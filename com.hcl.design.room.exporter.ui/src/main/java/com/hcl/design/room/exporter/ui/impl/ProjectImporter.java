package com.hcl.design.room.exporter.ui.impl;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Brings existing projects into the workspace.
 */
public class ProjectImporter {

	/**
	 * Creates the project described by the .project file, where that file lies, and opens it. A
	 * project of that name already in the workspace is only opened.
	 */
	public static IProject createExternalProject(String dotProjectFile, IProgressMonitor monitor) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IPath file = new Path(dotProjectFile);
		IProjectDescription description = workspace.loadProjectDescription(file);
		// The name comes from the .project file, not from the folder, so the project and its
		// folder may have different names.
		IProject project = workspace.getRoot().getProject(description.getName());
		if (!project.exists()) {
			// The project folder is the parent of the .project file. For example, /ws/p/.project
			// gives /ws/p, and its parent /ws is compared with the workspace root.
			IPath location = file.removeLastSegments(1);
			// a project folder directly in the workspace folder has the default location
			description.setLocation(workspace.getRoot().getLocation().equals(location.removeLastSegments(1)) ? null : location);
			project.create(description, monitor);
		}
		// This runs for new and existing projects alike, so a project already in the workspace but
		// closed is opened too.
		project.open(monitor);
		return project;
	}
}
