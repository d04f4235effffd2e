/*
 * Logs in through KeycloakDesktop with a curl script as the desktop's http handler and checks the
 * resulting session. Setup runs once for both tests. The first test waits for the login listener's
 * token and checks it, the page the script saved and a write check, then expects that same token
 * to be refused after logout. The second test expects malformed properties to leave the static
 * kcClient as it was.
 */
package com.hcl.design.room.keycloak.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hcl.design.room.keycloak.common.DRHttpClientContext;
import com.hcl.design.room.keycloak.core.l10n.KeycloakCoreUiMessages;

import host.stubs.server.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpResponseException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.representations.AccessToken;

/**
 * Desktop login against the stand-in sign-in server. The test plays the browser: it is the
 * desktop's default handler of http URLs (XDG_DATA_HOME and XDG_CONFIG_HOME of the test runtime),
 * a script that follows the login page as a known user and keeps the last page it gets.
 */
public class KeycloakDesktopTest {

	/**
	 * Shared by both tests; it holds the script, the page the script saves and the uploads folder.
	 */
	@TempDir
	static Path folder;

	static StandInServer server;

	@BeforeAll
	static void startServerAndInstallBrowser() throws Exception {
		// Resolved against the working directory, so the tests must run from the module folder
		// with the example project beside it.
		Path example = Paths.get("../example").toAbsolutePath().normalize();
		server = StandInServer.start(0, example.resolve("servers.json"), folder.resolve("uploads"));
		Path browser = folder.resolve("browser.sh");
		// The URL arrives as $1, -L follows redirects and -u sends alice's credentials; the last
		// page reached is written to page.html for the first test to read.
		Files.writeString(browser, "#!/bin/sh\ncurl -s -L -u alice:wonderland \"$1\" > " + folder.resolve("page.html") + "\n");
		Files.setPosixFilePermissions(browser, PosixFilePermissions.fromString("rwxr-xr-x"));
		// XDG_DATA_HOME and XDG_CONFIG_HOME must be set for the test runtime, since Paths.get
		// throws a NullPointerException on an unset one.
		Path applications = Files.createDirectories(Paths.get(System.getenv("XDG_DATA_HOME"), "applications"));
		Files.writeString(applications.resolve("test-browser.desktop"), "[Desktop Entry]\nType=Application\nName=Test browser\nExec="
				+ browser + " %u\nMimeType=x-scheme-handler/http;\n");
		Files.createDirectories(Paths.get(System.getenv("XDG_CONFIG_HOME")));
		// This makes test-browser.desktop the default http handler, so opening the login URL
		// starts the script.
		Files.writeString(Paths.get(System.getenv("XDG_CONFIG_HOME"), "mimeapps.list"),
				"[Default Applications]\nx-scheme-handler/http=test-browser.desktop\n");
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@Test
	void desktopLoginGivesTokensThatTheServerAccepts() throws Exception {
		JSONObject auth = KeycloakDesktop.getAuth(server.getBaseURL(), false);
		assertEquals("keycloak", auth.get("auth_enabled"));
		assertEquals(server.getBaseURL(), ((JSONObject) auth.get("properties")).get("auth-server-url"));

		// The 60 second limit turns a login that never calls back into a TimeoutException instead
		// of a hang.
		CompletableFuture<AccessToken> login = new CompletableFuture<>();
		KeycloakDesktop desktop = new KeycloakDesktop(false);
		desktop.registerOnLoginListener(login::complete);
		desktop.initLogin(auth);
		AccessToken token = login.get(60, TimeUnit.SECONDS);

		assertEquals("alice", token.getPreferredUsername());
		assertTrue(Files.readString(folder.resolve("page.html")).contains(KeycloakCoreUiMessages.loginSuccessMessage));
		assertFalse(KeycloakDesktop.getToken().isExpired());
		assertFalse(KeycloakDesktop.refreshToken().isExpired());
		String canWrite = server.getBaseURL() + "/dr/api/designs/Example/canwrite";
		// Enabled through a static call before the one-argument get, which is expected to use the
		// logged-in token; the reply says alice may write the Example design.
		DRHttpClientContext.setAuthEnabled(true);
		assertEquals("{\"canWrite\":true}", new DRHttpClientContext("127.0.0.1", 0, false).get(canWrite));

		// Kept before logout so the two-argument get can replay it afterwards; a 401 then shows
		// the server no longer accepts it.
		String accessToken = KeycloakDesktop.kcClient.getTokenString();
		try {
			KeycloakDesktop.logout();
		} catch (UnsupportedOperationException noBrowseAction) {
			// without a GIO VFS for http, java.awt.Desktop cannot open the logout page after the
			// server's logout
		}
		HttpResponseException refused = assertThrows(HttpResponseException.class,
				() -> new DRHttpClientContext("127.0.0.1", 0, false).get(canWrite, accessToken));
		assertEquals(401, refused.getStatusCode());
	}

	@Test
	void propertiesThatAreNoObjectStartNoLogin() throws Exception {
		KeycloakInstalledCustom client = KeycloakDesktop.kcClient;
		List<String> messages = new ArrayList<>();
		// Removed in finally, so only messages logged while initLogin runs are collected.
		ILogListener listener = (status, plugin) -> messages.add(status.getMessage());
		Platform.addLogListener(listener);
		try {
			JSONObject auth = new JSONObject();
			auth.put("properties", "none");
			new KeycloakDesktop(false).initLogin(auth);
		} finally {
			Platform.removeLogListener(listener);
		}
		assertTrue(messages.contains("Could not read Keycload properties"), messages.toString());
		assertSame(client, KeycloakDesktop.kcClient);
	}
}
