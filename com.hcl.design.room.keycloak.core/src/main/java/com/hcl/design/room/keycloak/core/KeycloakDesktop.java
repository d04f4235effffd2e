package com.hcl.design.room.keycloak.core;

import com.hcl.design.room.keycloak.common.DRHttpClientContext;
import com.hcl.design.room.keycloak.core.l10n.KeycloakCoreUiMessages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.keycloak.OAuthErrorException;
import org.keycloak.adapters.ServerRequest;
import org.keycloak.adapters.installed.KeycloakInstalled;
import org.keycloak.common.VerificationException;
import org.keycloak.common.util.KeycloakUriBuilder;
import org.keycloak.representations.AccessToken;

/**
 * 
 * This class implements various APIs pertinent to KeyCloak which is used to perform OAuth2. 
 *
 */
public class KeycloakDesktop {
	/**
	 * Shared by the whole process. It is set by initLogin and set back to null only after a logout
	 * that reaches its end.
	 */
	public static KeycloakInstalledCustom kcClient = null;

	private KeycloakDesktopListener kdListener;

	public static final String CONNECTION_REFUSED_KEYCLOAK_CONNECT = "Connection refused: Keycloak connect";

	private static String droneServerUrl;

	private static String clmLogoutSessionURL = null;

	public static final String DRONE_CLIENT = "drone_client";
	public static final String CLM_END_SESSION = "clm_end_session";
	/**
	 * Static, so the most recently built KeycloakDesktop decides this for every later logout and
	 * login.
	 */
	protected static boolean insecure;

	/**
	 * Register callback function on login
	 * @param kdListener
	 */
	public void  registerOnLoginListener(KeycloakDesktopListener kdListener){
		this.kdListener = kdListener;
	}
	public KeycloakDesktop(boolean allowInsecureConnection){
		insecure = allowInsecureConnection;
	}

	/**
	 * Returns the OAuth2 information at the specified serverUrl
	 * 
	 * @param serverUrl
	 * @param allowInsecure
	 * @return JSONObject with various definitions from OAuth2 server
	 * @throws HttpResponseException
	 * @throws Exception
	 */
	public static JSONObject getAuth(String serverUrl, boolean allowInsecure) throws HttpResponseException, Exception{
		// Also records serverUrl as the base for the post-logout redirect. A URL without an
		// explicit port gives -1 from getPort.
		String authUrlString = serverUrl + "/auth";
		droneServerUrl = serverUrl;
		URL authUrl = new URL(authUrlString);
		DRHttpClientContext clientCtxt = new DRHttpClientContext(authUrl.getHost(), authUrl.getPort(), allowInsecure);
		return ((JSONObject) new JSONParser().parse(clientCtxt.get(authUrlString)));
	}
	/**
	 * Return access token
	 * @return access token, or null if there is no client
	 */
	public static AccessToken getToken() {
		if (kcClient != null) {
			return kcClient.getToken();
		}
		return null;
	}
	/**
	 * APIs to logout and terminate web sessions
	 * 
	 */
	public static void logout() {
		if (kcClient != null) {
			try {
				KeycloakUriBuilder logoutUrl = kcClient.getDeployment().getLogoutUrl();
				// The refresh token is concatenated as it is, with no URL encoding.
				String logoutString = "client_id=" + DRONE_CLIENT + "&refresh_token=" + kcClient.getRefreshToken();
				StringEntity stringEntity = new StringEntity(logoutString, ContentType.APPLICATION_FORM_URLENCODED);

				DRHttpClientContext clientCtxt = new DRHttpClientContext(logoutUrl.getHost(), logoutUrl.getPort(), insecure);
				// Revokes the session on the server before opening the browser logout, which ends
				// the browser SSO session.
				clientCtxt.post(logoutUrl.toTemplate(), stringEntity);

				String drLogoutUrl = logoutUrl.clone()
					.queryParam("post_logout_redirect_uri", droneServerUrl + "/web")
					.queryParam("id_token_hint", kcClient.getIdTokenString())
					.build().toString();
				KeycloakInstalled.DesktopProvider dskProv = new KeycloakInstalled.DesktopProvider();
				dskProv.browse(new URI(drLogoutUrl));
				if (clmLogoutSessionURL != null && !clmLogoutSessionURL.isEmpty()) {
					try {
						URL clmLogoutSession = new URL(clmLogoutSessionURL);
						PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(clmLogoutSession);
					} catch (MalformedURLException e) {
						KeycloakCorePlugin.log(e);
					}
				}
				// The client is cleared only after every step succeeds; after a logged exception
				// the old client remains.
				kcClient = null;
			} catch (IOException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException
					| PartInitException | IllegalArgumentException | NullPointerException | URISyntaxException e) {
				KeycloakCorePlugin.log(e);
			}
		}
	}


	/**
	 * Refresh/renews expired tokens
	 * @return instance of access token
	 */
	public static AccessToken refreshToken(){
		// Returns null when there is no client, the refresh fails, or the refreshed token is
		// already expired.
		AccessToken token = null;
		if (kcClient != null) {
			try {
				kcClient.refreshToken();
				token = kcClient.getToken();
				if (!token.isExpired())
					return token;
				else
					return null;
			} catch (IOException | ServerRequest.HttpFailure | VerificationException e) {
				KeycloakCorePlugin.log(e);
			}
		}
		return token;
	}

    /**
     * API to initiate the drone client login and generate the login token header. Login will be successful if the drone server user credentials are registered in the given keycloak server
     * @param kcConfig keycloak properties
     */
	public void initLogin(JSONObject kcConfig) throws Exception {
		try {
			Object properties = kcConfig.get("properties");
			if (properties instanceof JSONObject) {
				// Reset first, so an end-session URL from a previous login does not carry into one
				// that omits it.
				clmLogoutSessionURL = null;
				JSONObject kcProperties = (JSONObject) properties;
				Object endSessionProperty = kcProperties.get(CLM_END_SESSION);
				if(endSessionProperty != null) {
					clmLogoutSessionURL = endSessionProperty.toString();
					// Removed before the properties are given to Keycloak, so the adapter config
					// does not contain this key.
					kcProperties.remove(CLM_END_SESSION);
				}
				// These are Keycloak adapter settings that skip hostname and certificate checks,
				// matching the insecure HTTP client.
				if(insecure) {
					kcProperties.put("allow-any-hostname", true);
					kcProperties.put("disable-trust-manager", true);
				}
				// Uses the platform default charset.
				InputStream kcInputStream = new ByteArrayInputStream(kcProperties.toString().getBytes());
				kcClient = new KeycloakInstalledCustom(kcInputStream);
				kcClient.setLocale(Locale.ENGLISH);
				kcClient.setMessageLoginSuccess(KeycloakCoreUiMessages.loginSuccessMessage);

				KeycloakUriBuilder authUrl = kcClient.getDeployment().getAuthUrl();
				if (authUrl == null) {
					throw new Exception(CONNECTION_REFUSED_KEYCLOAK_CONNECT);
				}

				// The browser login blocks, so it runs on its own thread, which ends after it. The
				// listener gets a null token when the login fails. The task keeps the client made
				// here, even if a logout or another login replaces the shared one meanwhile.
				final KeycloakInstalledCustom client = kcClient;
				ExecutorService loginExecutor = Executors.newSingleThreadExecutor();
				loginExecutor.submit(() -> {

					AccessToken token = null;
					try {
						client.loginDesktop();
						token = client.getToken();
					} catch (IOException | VerificationException | OAuthErrorException
							| URISyntaxException | ServerRequest.HttpFailure | InterruptedException e1) {
						KeycloakCorePlugin.log(e1);
					}
					if(kdListener!=null){
						kdListener.onLogin(token);
					}
				});
				loginExecutor.shutdown();

			} else {
				KeycloakCorePlugin.log("Could not read Keycload properties", null);
			}
		} catch (Exception e) {
			throw e;
		}
	}
}
