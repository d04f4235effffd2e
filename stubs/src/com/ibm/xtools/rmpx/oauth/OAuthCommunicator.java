package com.ibm.xtools.rmpx.oauth;

import com.ibm.xtools.oslc.integration.oauth.IOAuthCommunicator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for the host IDE's communicator with a design management server: every request carries
 * the user's credentials as Basic authentication; a 401 answer or an I/O failure is an
 * OAuthCommunicatorException.
 */
public class OAuthCommunicator implements IOAuthCommunicator {
	private final IUserCredentials credentials;
	private final CloseableHttpClient client = HttpClients.createDefault();

	public OAuthCommunicator(IUserCredentials credentials) {
		this.credentials = credentials;
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws OAuthCommunicatorException {
		String userPassword = credentials.getUserId() + ":" + credentials.getPassword();
		request.setHeader("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8)));
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				cleanupConnections(response);
				throw new OAuthCommunicatorException("Not authorized: " + request.getURI(), null);
			}
			return response;
		} catch (IOException e) {
			throw new OAuthCommunicatorException(e.getMessage(), e);
		}
	}

	@Override
	public void cleanupConnections(HttpResponse response) {
		EntityUtils.consumeQuietly(response.getEntity());
	}

	public void logout() {
		try {
			client.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
