/*
 * Runs an Ant build file, named on the command line, inside a started workbench, then shuts the
 * workbench down. start launches the workbench, and the advisor's postStartup calls doExport.
 * doExport takes the build file from getAntFile, runs Ant, records a failure in exitCode and
 * closes the workbench, after which start returns that code.
 */
package com.hcl.design.room.exporter.ui;

import org.eclipse.ant.core.AntRunner;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * GUI application to export design room model.
 */
public class DRExporterApp implements IApplication {

	private static final String FILE_ARG = "-file";
	private static final String FILE_ARG_SHORT = "-f";

	private IApplicationContext context;

	/**
	 * Stays EXIT_OK unless the Ant run throws CoreException, in which case doExport sets it to 1
	 * before start returns it.
	 */
	private Object exitCode = IApplication.EXIT_OK;

	/**
	 * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
	 */
	@Override
	public Object start(IApplicationContext context) throws Exception {
		this.context = context;
		Display display = Display.getDefault();
		// createAndRunWorkbench returns only once the workbench closes, which doExport triggers,
		// so exitCode is settled by the time start returns it.
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {

			@Override
			public String getInitialWindowPerspectiveId() {
				return null;
			}

			@Override
			public void postStartup() {
				doExport();
			}

		});
		return exitCode;
	}

	/**
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	@Override
	public void stop() {
	}

	private void doExport() {
		AntRunner runner = new AntRunner();
		runner.setBuildFileLocation(getAntFile());
		try {
			runner.run(new NullProgressMonitor());
		} catch (CoreException e) {
			e.printStackTrace();
			exitCode = Integer.valueOf(1);
		}
		// This also runs after a CoreException, so a failed build still ends the workbench loop
		// and lets start return the failure code.
		PlatformUI.getWorkbench().close();
	}

	private String getAntFile() {
		Object argsObj = context.getArguments().get(
				IApplicationContext.APPLICATION_ARGS);
		if (argsObj instanceof String[]) {
			String[] args = (String[]) argsObj;
			// Every argument but the last is checked, so value-less flags before -file are passed
			// over and a trailing flag with no value is not taken as one.
			for (int i = 0; i < args.length - 1; i++) {
				if (FILE_ARG.equalsIgnoreCase(args[i])
						|| FILE_ARG_SHORT.equalsIgnoreCase(args[i]))
					return args[i + 1];
			}
		}
		// With no argument array, or no -file/-f followed by a value, the build file location
		// handed to AntRunner is null.
		return null;
	}

}
