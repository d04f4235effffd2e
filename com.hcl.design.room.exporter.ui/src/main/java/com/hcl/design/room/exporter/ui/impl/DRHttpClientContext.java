/*
 * Fetches HTTPS resources as strings using fixed anonymous basic credentials, optionally accepting
 * self-signed certificates and any hostname. The constructor builds a client context holding the
 * credentials and an auth cache for one target host. getHttpClient builds a fresh client whose TLS
 * checks depend on allowInsecureConnection, and get uses one such client per request and closes it
 * afterwards.
 */
package com.hcl.design.room.exporter.ui.impl;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

public class DRHttpClientContext
{
	HttpClientContext context;
	CredentialsProvider serviceCredentials;
	private final boolean allowInsecureConnection;
	private static final String username = "anonymous"; //$NON-NLS-1$
	private static final String pwd = "anonymous"; //$NON-NLS-1$
	
	public DRHttpClientContext(String hostname, int port, boolean allowInsecureConnection)
	{
		this.allowInsecureConnection = allowInsecureConnection;
		context = HttpClientContext.create();
		// The scheme is always https, so the cached basic scheme is keyed to this host, port and
		// https together.
		HttpHost targetHost = new HttpHost(hostname, port, "https"); //$NON-NLS-1$
		
		serviceCredentials = new BasicCredentialsProvider();
		// AuthScope.ANY matches every host, port and realm, so the anonymous credentials are
		// offered to any server that challenges.
		serviceCredentials.setCredentials(
				new AuthScope(AuthScope.ANY),
				new UsernamePasswordCredentials(username, pwd));
		// Create AuthCache instance
		AuthCache authCache = new BasicAuthCache();
		// Generate BASIC scheme object and add it to the local auth cache
		BasicScheme basicAuth = new BasicScheme();
		// A cached BasicScheme lets basic auth be sent preemptively to this host, without waiting
		// for a 401 challenge, when this context is used.
		authCache.put(targetHost, basicAuth);
		// Add AuthCache to the execution context
		context.setCredentialsProvider(serviceCredentials);
		context.setAuthCache(authCache);
	}
	
	protected CloseableHttpClient getHttpClient() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
	{
		SSLContextBuilder builder = new SSLContextBuilder();
		if (allowInsecureConnection)
		{
			// A null key store keeps the default trust anchors, and the strategy also accepts
			// single-certificate chains, meaning self-signed certificates.
			builder.loadTrustMaterial(null, TrustSelfSignedStrategy.INSTANCE);
		}
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(), new HostnameVerifier()
		{
			@Override
			public boolean verify(String hostname, SSLSession session)
			{
				// When insecure mode is on, every hostname passes; otherwise the check goes to the
				// library's default verifier.
				if (allowInsecureConnection || SSLConnectionSocketFactory.getDefaultHostnameVerifier().verify(hostname, session))
				{
					return true;
				}
				return false;
			}
		});
		CloseableHttpClient httpclient = HttpClients.custom()
				.setSSLSocketFactory(sslsf).setDefaultCredentialsProvider(serviceCredentials).build();
		return httpclient;
	}
	
	public String get(String url) throws ClientProtocolException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException
	{
		// Try-with-resources closes the client and its connections after each call, so nothing is
		// pooled between requests.
		try (CloseableHttpClient httpclient = getHttpClient())
		{
			HttpGet httpGet = new HttpGet(url);
			ResponseHandler<String> response = new BasicResponseHandler();
			// BasicResponseHandler returns the body for statuses below 300 and throws
			// HttpResponseException for any other status.
			String responseBody = httpclient.execute(httpGet, response);
			return responseBody;
		}
	}
	
}
