package com.hcl.design.room.keycloak.core;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.eclipse.swt.program.Program;
import org.keycloak.OAuthErrorException;
import org.keycloak.adapters.ServerRequest;
import org.keycloak.adapters.installed.KeycloakInstalled;
import org.keycloak.common.VerificationException;
import org.keycloak.representations.AccessTokenResponse;

/**
 * Keycloak client of the desktop application whose browser login ends on a page showing the text
 * given by {@link #setMessageLoginSuccess(String)}. The adapter keeps its own callback listener
 * private, so the login callback is served here and the tokens are installed through the adapter's
 * public calls.
 */
public class KeycloakInstalledCustom extends KeycloakInstalled {

	/**
	 * Until it is set, the success page has an empty body.
	 */
	private String messageLoginSuccess = "";

	public KeycloakInstalledCustom(InputStream config) {
		super(config);
	}

	public void setMessageLoginSuccess(String message) {
		this.messageLoginSuccess = message;
	}

	/**
	 * Opens the login page of the Keycloak server in the desktop's default browser and waits until
	 * the browser comes back to the callback with the authorization code, then exchanges the code for
	 * tokens.
	 */
	@Override
	public void loginDesktop() throws IOException, VerificationException, OAuthErrorException, URISyntaxException,
			ServerRequest.HttpFailure, InterruptedException {
		CompletableFuture<Map<String, String>> callback = new CompletableFuture<>();
		// A backlog of 0 leaves the queue length to the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(getListenHostname(), getListenPort()), 0);
		// Every path is handled. The first request completes the future; later requests still get
		// a page, but complete does nothing.
		server.createContext("/", exchange -> {
			Map<String, String> params = new HashMap<>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String param : query != null ? query.split("&") : new String[0]) {
				// The limit of 2 keeps any '=' inside the value, e.g. "a=b=c" gives a -> "b=c".
				String[] pair = param.split("=", 2);
				params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
						pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
			String text = params.containsKey("error") ? params.get("error") : messageLoginSuccess;
			byte[] page = ("<html><body>" + text + "</body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
			// Completed after the page is written, so the browser has its reply before the finally
			// block stops the server.
			callback.complete(params);
		});
		server.start();
		try {
			// The bound port is read back from the server, so a listen port of 0 still gives the
			// redirect URI the server really listens on.
			String redirectUri = "http://" + getListenHostname() + ":" + server.getAddress().getPort();
			// Random per login and checked against the callback below.
			String state = UUID.randomUUID().toString();
			Pkce pkce = getDeployment().isPkce() ? generatePkce() : null;
			String authUrl = createAuthUrl(redirectUri, state, pkce);
			if (!Program.launch(authUrl)) {
				throw new IOException("No browser opens " + authUrl);
			}
			// Waits with no timeout until the browser calls back.
			Map<String, String> params = callback.get();
			if (params.get("error") != null) {
				throw new OAuthErrorException(params.get("error"), params.get("error_description"));
			}
			if (!state.equals(params.get("state"))) {
				throw new VerificationException("Invalid state");
			}
			AccessTokenResponse tokens = ServerRequest.invokeAccessCodeToToken(getDeployment(), params.get("code"),
					redirectUri, null, pkce != null ? pkce.getCodeVerifier() : null);
			// Of the code exchange response only the refresh token is used here; it is passed to
			// refreshToken to install the tokens.
			refreshToken(tokens.getRefreshToken());
		} catch (ExecutionException e) {
			throw new IOException(e.getCause());
		} finally {
			// Stopped with no delay on every outcome, which frees the port for the next login.
			server.stop(0);
		}
	}
}
