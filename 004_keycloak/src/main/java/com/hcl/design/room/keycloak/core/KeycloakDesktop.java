package com.hcl.design.room.keycloak.core;

import com.hcl.design.room.keycloak.common.DRHttpClientContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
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
 * Manages the Keycloak (installed) client.
 *
 */
public class KeycloakDesktop {

	public static final String DRONE_CLIENT = "drone_client";

	// CLM
	public static final String CLM_END_SESSION = "clm_end_session";

	public static KeycloakInstalled kcClient = null;

	private KeycloakDesktopListener kdListener;

	private static String droneServerUrl;
	private static String clmLogoutSessionURL = null;

	protected static boolean insecure;;

	public void registerOnLoginListener(KeycloakDesktopListener kdListener) {
		this.kdListener = kdListener;
	}

	public KeycloakDesktop(boolean allowInsecureConnetion) {
		insecure = allowInsecureConnetion;
	}

	/**
	 * Retrieves the authentication parmeters from the specified <code>serverURL</code>.
	 * @param serverURL
	 * @return
	 * @throws HttpResponseException 
	 * @throws Exception
	 */
	public static JSONObject getAuth(String serverURL, boolean allowInsecure) throws HttpResponseException, Exception {
		String authUrlString = new StringBuilder(String.valueOf(serverURL)).append("/auth").toString();
		droneServerUrl = serverURL;
		
		URL authUrl = new URL(authUrlString);

		final DRHttpClientContext clientCtxt = new DRHttpClientContext(authUrl.getHost(),authUrl.getPort(),allowInsecure);

		// parse JSON Auth information
		return (JSONObject) new JSONParser()
				.parse(clientCtxt.get(authUrlString));
	}

	/**
	 * Retrieve the user's #{@link AccessToken}  from the keycloak installed client.
	 * @return null if no token is present
	 */
	public static AccessToken getToken() {
		
		if (kcClient != null)
			return kcClient.getToken();

		return null;
	}

	/**
	 * Logs out the authenticated user 
	 * from the client
	 */
	public static void logout()
	{
		if (kcClient != null) {
			try {

				KeycloakUriBuilder logoutUrl = kcClient.getDeployment().getLogoutUrl();

				final StringEntity entity = new StringEntity(
						  new StringBuilder("client_id=")
						  .append(DRONE_CLIENT)
						  .append("&refresh_token=")
						  .append(kcClient.getRefreshToken())
						  .toString(), 
						  ContentType.APPLICATION_FORM_URLENCODED);

				DRHttpClientContext clientCtxt = new DRHttpClientContext(logoutUrl.getHost(),logoutUrl.getPort(),insecure);
				clientCtxt.post(logoutUrl.toTemplate(), entity);

				URL droneLogoutURL = new URL(new StringBuilder(String.valueOf(droneServerUrl))
						.append("/logout")
						.toString());

				PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(droneLogoutURL);

				if(clmLogoutSessionURL != null && !clmLogoutSessionURL.isEmpty())
				{
					try {
						URL clmLogoutSession = new URL(clmLogoutSessionURL);
						PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(clmLogoutSession);	
					} catch (MalformedURLException e) {
						KeycloakCorePlugin.log(e);
					}
				}

				kcClient = null;
			} catch (IOException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException
					| PartInitException | IllegalArgumentException | NullPointerException e) {
				KeycloakCorePlugin.log(e);
			}
		}
	}

	/**
	 * Refreshes the #{@link AccessToken}. Non-null return indicates that a token refresh was successful
	 * @return
	 */
	public static AccessToken refreshToken()
	{
		AccessToken token = null;
		if(kcClient != null)
		{
			try {
				kcClient.refreshToken();
				token = kcClient.getToken();

				if(!token.isExpired()) {
					return token;			
				}
				return null;
			} catch (IOException | VerificationException | ServerRequest.HttpFailure e) {
				KeycloakCorePlugin.log(e);
			}	
		}
		return token;
	}

	/**
	 * Performs client-side login
	 * @throws Exception
	 */
	public void initLogin(JSONObject kcConfig) throws Exception {
		try {

			Object properties = kcConfig.get("properties");

			if (!(properties instanceof JSONObject)) {
				KeycloakCorePlugin.log("Could not read Keycload properties", null);
				return;
			}
			
			// Extract the CLM session end URL
			clmLogoutSessionURL = null;
			JSONObject kcProperties = (JSONObject)properties;
			final Object endSessionProperty = kcProperties.get(CLM_END_SESSION);
	        if (endSessionProperty != null) {
	        	clmLogoutSessionURL = endSessionProperty.toString();
	        	kcProperties.remove(CLM_END_SESSION);
	        }

			if (insecure) {
				kcProperties.put("allow-any-hostname", Boolean.TRUE);
				kcProperties.put("disable-trust-manager", Boolean.TRUE);
			}
			InputStream kcInputStream = new ByteArrayInputStream(kcProperties.toString().getBytes());

			kcClient = new KeycloakInstalled(kcInputStream);
			
			kcClient.setLocale(Locale.ENGLISH);

			kcClient.getDeployment();
		
			ExecutorService executor = Executors.newSingleThreadExecutor();

			executor.submit(() -> {
				AccessToken token =null;
				try {
					kcClient.loginDesktop();
					token = kcClient.getToken();
				} catch (IOException | VerificationException | OAuthErrorException | URISyntaxException
						| ServerRequest.HttpFailure | InterruptedException e1) {
					KeycloakCorePlugin.log(e1);
				}
				
				if(kdListener!=null){
					kdListener.onLogin(token);
				}
			});

		} catch (Exception e) {
			KeycloakCorePlugin.log(e);
		}
	}

}
