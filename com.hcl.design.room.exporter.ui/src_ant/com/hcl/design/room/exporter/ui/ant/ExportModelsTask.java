/*
 * An Ant task that imports Eclipse projects, runs a JSON model export inside the workspace and
 * fails the build when the export reports errors or exports nothing. execute checks the
 * configuration path, then runExport sets a modeling preference, optionally imports projects,
 * loads the configuration and starts a JSONExporter that calls this task back through done.
 * waitForCompletion blocks on waitObject until that callback sets the done flag, then judges the
 * exporter's report. With a current SWT Display the work runs under the workbench busy-cursor
 * progress service, otherwise directly on the calling thread.
 */
package com.hcl.design.room.exporter.ui.ant;

import com.hcl.design.room.exporter.ui.impl.Configuration;
import com.hcl.design.room.exporter.ui.impl.ExportLogger;
import com.hcl.design.room.exporter.ui.impl.JSONExporter;
import com.hcl.design.room.exporter.ui.impl.ProjectImporter;
import com.hcl.design.room.exporter.ui.impl.SyncUtils;
import com.hcl.design.room.exporter.ui.impl.TextUtils;
import com.hcl.design.room.exporter.ui.impl.VarReplacer;
import com.ibm.xtools.common.ui.navigator.internal.CommonUINavigatorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("restriction")
public class ExportModelsTask extends Task implements JSONExporter.CompletionCallback {
	
	Path importFrom;
	Path configPath;
	Path imageCache;
	String user;
	String password;
	/**
	 * Only a positive value bounds the wait in waitForCompletion; the default of -1, or zero,
	 * means wait until done is signalled.
	 */
	long timeout = -1;
	boolean clearCache;
	
	/**
	 * Set only by the done callback, and read and written under waitObject's lock so the waiting
	 * thread cannot miss the signal.
	 */
	final AtomicBoolean done = new AtomicBoolean(false);
	/**
	 * Set to 1 whenever execute ends in an exception.
	 */
	final AtomicInteger exitCode = new AtomicInteger(0);
	final Object waitObject = new Object();
	
	/**
	 * Kept after runExport so waitForCompletion can read its report once the export finishes.
	 */
	JSONExporter exporter;
	
	/**
	 * Copies every write both to the wrapped stream and to System.out; flush and close reach only
	 * the wrapped stream, so System.out is never closed here.
	 */
	class Echo extends OutputStream {
		
		public Echo(OutputStream proxy) {
			this.proxy = proxy;
		}
		
		final OutputStream proxy;

		@Override
		public void write(int b) throws IOException {
			proxy.write(b);
			System.out.write(b);
		}

		@Override
		public void write(byte[] b) throws IOException {
			proxy.write(b);
			System.out.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			proxy.write(b, off, len);
			System.out.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			proxy.flush();
		}

		@Override
		public void close() throws IOException {
			proxy.close();
		}
	}
	
	/**
	 * Loggers from this factory echo their output to the console, do nothing on openLog, and send
	 * initialization problems to the Ant log as warnings; the clearLog argument is ignored and
	 * true is passed instead.
	 */
	class TaskLoggerFactory implements JSONExporter.LoggerFactory {

		@Override
		public ExportLogger create(String logFile, boolean clearLog) throws IOException {
			return new ExportLogger(logFile, true) {
				
				protected OutputStream wrap(OutputStream s) {
					return new Echo(s);
				};
				
				public void openLog() {}
				
				@Override
				protected void logInitializationIssue(String msg) {
					ExportModelsTask.this.log(msg, Project.MSG_WARN);
				}
			};
		}
		
	}
	
	@Override
	public void execute() throws BuildException {
		try {
			// error always throws, so a missing configuration stops here before Files.exists would
			// get a null path.
			if (configPath == null) {
				error("'configuration' is missing");
			}
			if (!Files.exists(configPath)) {
				error("Cannot find file: " + configPath);
			}
			if (Display.getCurrent() != null) {
				SyncUtils.CURRENT = Display.getCurrent();
				// Exceptions from the export are wrapped in InvocationTargetException to leave the
				// runnable; the catch below unwraps them so the build error shows the real cause.
				PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
					
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						monitor.beginTask("Export", IProgressMonitor.UNKNOWN);
						try {
							runExport();
							waitForCompletion();
						} catch (Exception e) {
							throw new InvocationTargetException(e);
						}
					}
				});
			} else {
				runExport();
				waitForCompletion();
			}
		} catch (BuildException e) {
			exitCode.set(1);
			throw e;
		}
		catch (Exception e) {
			exitCode.set(1);
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			error(cause.getLocalizedMessage(), cause);
		}
	}
	
	void runExport() throws Exception, IOException {
		// The preference and the project import come before the configuration is applied, so the
		// exporter runs against the prepared workspace.
		configureWorkspace();
		importProjects();
		log("Reading export configuration file from: " + configPath);
		var config = new Configuration().load(configPath);
		exporter = config.apply(new JSONExporter().setUser(user, password))
		.setLoggerFactory(new TaskLoggerFactory())
		.setBatchMode(true)
		.setCompletionCallback(this)
		.setClearCache(clearCache);
		if (imageCache != null) {
			exporter.setImageCache(imageCache.toString());
		}
		log("Running DR Exporter");
		exporter.call();
	}
	
	void configureWorkspace() {
		IPreferenceStore preferenceStore = CommonUINavigatorPlugin.getDefault().getPreferenceStore();
		// always upversion upversionArtifactProfileApplications.
		preferenceStore.setValue("Modeling.upversionArtifactProfileApplications", "always");
	}
	
	void waitForCompletion() throws BuildException {
		// The flag is rechecked in a loop because wait() can return without a notify, and under
		// the lock because done() may already have run before this thread starts waiting.
		synchronized (waitObject) {
			while (!done.get()) {
				try {
					if (timeout > 0) {
						waitObject.wait(timeout);
					} else {
						waitObject.wait();
					}
				} catch (InterruptedException e) {
				}
				// With a positive timeout the loop leaves after one wait even when done is still
				// false, so for example a timeout of 60000 waits at most about one minute before
				// the report is read.
				if (timeout > 0) {
					break;
				}
			}
		}
		JSONExporter.Report report = exporter.getReport();
		// Any non-OK overall status fails the build after its child statuses are logged.
		if (!report.status.isOK()) {
			for (IStatus status : report.status.getChildren()) {
				log(status);
			}
			throw new BuildException("Export failed, see log for details");
		}
		// An OK status with zero exported objects still fails; issues only add a warning.
		if (report.nExportedObjects == 0) {
			error("Export failed, nothing exported");
		} else if (report.nIssues > 0) {
			log("There were warnings during export, please check the log for details", Project.MSG_WARN);
		}
	}
	
	void importProjects() throws Exception {
		if (importFrom == null) {
			return;
		}
		log("Importing projects from: " + importFrom);
		List<Path> projectPaths = new ArrayList<>();
		// Walks the whole tree below importFrom and keeps every regular file named .project in any
		// letter case.
		try (Stream<Path> stream = Files.walk(importFrom)) {
			stream.forEach(p -> {
				if (Files.isRegularFile(p)) {
					if (".project".equalsIgnoreCase(p.getFileName().toString())) {
						projectPaths.add(p);
					}
				}
			});
		}
		var job = new WorkspaceJob("Importing projects") {

			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				// The monitor's total is the number of projects, and each project gets one unit
				// through SubMonitor.
				monitor.beginTask("Importing projects", projectPaths.size());
				for (Path p : projectPaths) {
					log("Importing project {" + p + "} into workspace");
					monitor.setTaskName(p.toString());
					ProjectImporter.createExternalProject(p.toString(), SubMonitor.convert(monitor, 1));
				}
				monitor.done();
				return Status.OK_STATUS;
			}
			
		};
		// The workspace root rule keeps other workspace changes from running alongside the import;
		// join then blocks until it finishes, and an interrupt just ends the wait.
		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.schedule();
		try {
			job.join();
		} catch (InterruptedException e) {			
		}
		// A full-depth refresh lets the workspace pick up the files of the newly created projects.
		ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
	}
	
	public void setImportFrom(String path) {
		path = resolvePath(path);
		this.importFrom = Paths.get(path);		
	}
	
	public void setConfiguration(String path) {
		path = resolvePath(path);
		this.configPath = Paths.get(path);
	}
	
	public void setClearCache(boolean v) {
		clearCache = v;
	}
	
	/**
	 * Replaces the workspace_loc variable with the workspace root's file system location; all
	 * three path setters pass their argument through here.
	 */
	String resolvePath(String path) {
		return new VarReplacer()
				.map("workspace_loc", ResourcesPlugin.getWorkspace().getRoot().getLocation().toString())
				.replace(path);
	}
	
	public void setTimeout(String timeout) {
		// A value that is not a number makes parseLong throw NumberFormatException.
		this.timeout = Long.parseLong(timeout);
	}
	
	public void setUser(String user) {
		this.user = user;
	}
	
	public void setImageCache(String path) {
		path = resolvePath(path);
		imageCache = path != null ? Paths.get(path) : null;
		if (imageCache != null) {
			// A path that is not an existing directory is dropped with a warning, so runExport
			// then leaves the exporter's image cache unset.
			if (Files.exists(imageCache) && Files.isDirectory(imageCache)) {
				log("Using directory '" + imageCache + "' as image cache");
			} else {
				imageCache = null;
				log("Cannot find directory for image cache: " + path, Project.MSG_WARN);
			}
		}
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	void error(String msg, Throwable e) throws BuildException {
		throw new BuildException(msg, e);
	}
	
	void error(String msg) throws BuildException {
		throw new BuildException(msg);
	}
	
	/**
	 * Maps the status severity to an Ant log level; OK and CANCEL log nothing, and an attached
	 * exception's text is logged at the same level only when the message was.
	 */
	void log(IStatus status) {
		int sev = -1;
		switch (status.getSeverity()) {
		case IStatus.INFO:
			log(status.getMessage(), Project.MSG_INFO);
			sev = Project.MSG_INFO;
			break;
		case IStatus.CANCEL:
			break;
		case IStatus.ERROR:
			log(status.getMessage(), Project.MSG_ERR);
			sev = Project.MSG_ERR;
			break;
		case IStatus.OK:
			break;
		case IStatus.WARNING:
			log(status.getMessage(), Project.MSG_WARN);
			sev = Project.MSG_WARN;
			break;
		}	
		if (sev >= 0) {
			if (status.getException() != null) {
				log(TextUtils.asString(status.getException()), sev);
			}
		}	
	}

	@Override
	public void done(JSONExporter exporter) {
		synchronized (waitObject) {
			done.set(true);
			waitObject.notifyAll();
		}
	}

}
