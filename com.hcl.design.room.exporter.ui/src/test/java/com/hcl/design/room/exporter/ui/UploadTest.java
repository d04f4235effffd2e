/*
 * Runs the example's upload build against a StandInServer that each test starts on a free port,
 * and stops the server after each test. The upload configuration is copied so that it points at
 * that server. config must run first in every test because it sets server and url, and stored
 * tells whether the server saved the example's zip under uploads. The cases cover a listed upload,
 * a design name with a space, a server with another internal version, a wrong password and a build
 * run without a user.
 */
package com.hcl.design.room.exporter.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hcl.design.room.exporter.ui.i18n.DRExporterMessages;
import com.hcl.design.room.exporter.ui.impl.ServerInfo;

import host.stubs.server.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example's upload build against the stand-in DR and sign-in servers.
 */
public class UploadTest {

	@TempDir
	Path folder;

	StandInServer server;

	String url;

	Path config(String... dataReplacements) throws Exception {
		server = ExampleBuild.startServer(folder, dataReplacements);
		url = server.getBaseURL();
		return ExampleBuild.copy("upload-config.xml", folder, "http://127.0.0.1:8765", url);
	}

	/**
	 * server is set only by config, so a test that never calls it fails here on a null server.
	 */
	@AfterEach
	void stopServer() {
		server.stop();
	}

	boolean stored() {
		return Files.exists(folder.resolve("uploads/Example.zip"));
	}

	@Test
	void uploadsTheExampleAndTheServerListsIt() throws Exception {
		ExampleBuild.run("upload", "-Dupload.config=" + config());

		assertTrue(stored());
		List<String> designs = new ServerInfo().setURL(url, false).fetch(new NullProgressMonitor()).getDesigns();
		assertEquals(List.of("Example[main]"), designs);
	}

	@Test
	void uploadsADesignWhoseNameHasASpace() throws Exception {
		config();
		// config runs first only to start the server; this second copy also renames the design, so
		// the stored zip name has a space.
		Path config = ExampleBuild.copy("upload-config.xml", folder, "http://127.0.0.1:8765", url, "\"Example\"", "\"My Example\"");
		ExampleBuild.run("upload", "-Dupload.config=" + config);

		assertTrue(Files.exists(folder.resolve("uploads/My Example.zip")));
	}

	@Test
	void failsWhenTheServerVersionDiffers() throws Exception {
		// The server's data now reports version 11 while the exporter expects 12, matching the
		// order in which the log message is bound.
		Path config = config("\"internalVersion\": \"12\"", "\"internalVersion\": \"11\"");
		assertThrows(CoreException.class, () -> ExampleBuild.run("upload", "-Dupload.config=" + config));

		assertTrue(ExampleBuild.log().contains(NLS.bind(DRExporterMessages.wzIncompatibleVersions, "11", "12")));
		assertFalse(stored());
	}

	@Test
	void uploadsNothingWithAWrongPassword() throws Exception {
		// The password property overrides the configured one; sign-in fails and nothing is stored,
		// yet the build itself does not throw.
		ExampleBuild.run("upload", "-Dupload.config=" + config(), "-Dpassword=wrong");

		assertTrue(ExampleBuild.log().contains("Invalid user credentials"));
		assertFalse(stored());
	}

	@Test
	void uploadsNothingWithoutAUser() throws Exception {
		// The export target is given the upload configuration, which must end with the
		// missing-credentials message and no upload.
		ExampleBuild.run("export", "-Dconfig=" + config());

		assertTrue(ExampleBuild.log().contains(DRExporterMessages.missingCred));
		assertFalse(stored());
	}
}
