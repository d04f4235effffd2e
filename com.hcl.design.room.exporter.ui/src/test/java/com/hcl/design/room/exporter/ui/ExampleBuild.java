package com.hcl.design.room.exporter.ui;

import host.stubs.server.StandInServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.ant.core.AntRunner;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;

/**
 * The example's files and its Ant build, run on the UI thread as the exporter application does.
 */
public class ExampleBuild {

	/**
	 * Resolved against the working directory, so the tests must run from a folder that has the
	 * example folder beside it.
	 */
	public static final Path EXAMPLE = Paths.get("../example").toAbsolutePath().normalize();

	/**
	 * A copy of an example file in the folder, with each text replaced by the one after it.
	 */
	public static Path copy(String file, Path folder, String... replacements) throws IOException {
		String text = Files.readString(EXAMPLE.resolve(file));
		// Replacements come in pairs, and every occurrence of the first text is replaced; an odd
		// count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < replacements.length; i += 2) {
			text = text.replace(replacements[i], replacements[i + 1]);
		}
		// Overwrites any earlier copy of the same file in the folder.
		return Files.writeString(folder.resolve(file), text);
	}

	/**
	 * The stand-in servers on a free port, with the example's data changed as given.
	 */
	public static StandInServer startServer(Path folder, String... replacements) throws Exception {
		// Port 0 lets the system choose a free port, and uploaded files are stored under the
		// folder's uploads directory.
		return StandInServer.start(0, copy("servers.json", folder, replacements), folder.resolve("uploads"));
	}

	public static void run(String target, String... properties) throws CoreException {
		// syncExec cannot pass a checked exception out, so the array carries it back to the
		// calling thread, where it is rethrown.
		CoreException[] failure = new CoreException[1];
		Display.getDefault().syncExec(() -> {
			AntRunner runner = new AntRunner();
			runner.setBuildFileLocation(EXAMPLE.resolve("build.xml").toString());
			runner.setExecutionTargets(new String[] { target });
			runner.setArguments(properties);
			try {
				runner.run(new NullProgressMonitor());
			} catch (CoreException e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/**
	 * The export log of the example configurations.
	 */
	public static String log() throws IOException {
		// The log is drexport.log in the workspace root's location on disk.
		return Files.readString(ResourcesPlugin.getWorkspace().getRoot().getLocation().append("drexport.log").toFile().toPath());
	}
}
