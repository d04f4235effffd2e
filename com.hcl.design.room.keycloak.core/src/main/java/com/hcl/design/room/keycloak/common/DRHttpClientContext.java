/*
 * Builds HTTPS clients and runs GET and POST requests against a server. Each request can carry a
 * bearer token, taken either from the caller or from the shared Keycloak client. The constructor
 * fills a credentials provider with fixed anonymous credentials, and every client built by
 * getHttpClient gets that provider. Each request method first clears the static error flag, then
 * builds a fresh client and sets the Authorization header before executing. The static flags
 * authEnabled and errorsPresent are shared by every instance. GET calls return the body text and
 * close their client, while POST calls hand the raw response back to the caller.
 */
package com.hcl.design.room.keycloak.common;

import com.hcl.design.room.keycloak.core.KeycloakCorePlugin;
import com.hcl.design.room.keycloak.core.KeycloakDesktop;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.keycloak.representations.AccessToken;

public class DRHttpClientContext {
	/**
	 * The provider offers these fixed credentials for any host, port and realm whenever a server
	 * challenges for them.
	 */
	private static final String username = "anonymous";
	private static final String pwd = "anonymous";
	/**
	 * Both fields are filled once, by the constructor. Only serviceCredentials is handed on to the
	 * clients that getHttpClient builds.
	 */
	HttpClientContext context;
	CredentialsProvider serviceCredentials;
	private final boolean allowInsecureConnection;
	/**
	 * Static, so one call to setAuthEnabled turns on bearer headers for every instance at once.
	 */
	private static boolean authEnabled = false;
	private static boolean errorsPresent = false;
	public DRHttpClientContext(String hostname, int port, boolean allowInsecureConnection){
		this.allowInsecureConnection = allowInsecureConnection;
    	this.context = HttpClientContext.create();
    	// The scheme is always https, whatever port is given.
    	HttpHost targetHost = new HttpHost(hostname, port, "https");
    	this.serviceCredentials = new BasicCredentialsProvider();
    	this.serviceCredentials.setCredentials(new AuthScope(AuthScope.ANY),
    	        new UsernamePasswordCredentials(username, pwd));
    	AuthCache authCache = new BasicAuthCache();
    	BasicScheme basicAuth = new BasicScheme();
    	authCache.put(targetHost, basicAuth);
    	context.setCredentialsProvider(serviceCredentials);
    	context.setAuthCache(authCache);
	}
	/**
	 * A null argument throws NullPointerException when it is unboxed into the primitive field.
	 */
	public static void setAuthEnabled(Boolean authEnabled){
		DRHttpClientContext.authEnabled = authEnabled;
	}
	/**
	 * Return error status when hits run GET or POST
	 * Should be called immediate and atomic
	 * @return
	 */
	public static boolean authErrorsPresent(){
		// Every get and post call resets this flag through reInitErrors before it sends anything.
		// Only setErrors can set it to true.
		return errorsPresent;
	}
	public static void setErrors(boolean errStatus){
		errorsPresent = errStatus;
	}
	public static void reInitErrors(){
		errorsPresent = false;
	}
	/**
	 * Returns null when there is no shared client, when it has no token, or when an exception is
	 * caught and logged. An expired token triggers a refresh first, but the token string is read
	 * whether or not that refresh succeeded.
	 */
	public String getTokenString(){
		String accessTokenString = null;
		try {
			if(KeycloakDesktop.kcClient != null){
				AccessToken aToken = KeycloakDesktop.getToken();
				if(aToken != null){
					if(aToken.isExpired()){
						KeycloakDesktop.refreshToken();
					}
					accessTokenString = KeycloakDesktop.kcClient.getTokenString();
				}
			}
		} catch (Exception e) {
			KeycloakCorePlugin.log(e);
		}
		return accessTokenString;
	}
	public CloseableHttpClient getHttpClient() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException{
		SSLContextBuilder builder = new SSLContextBuilder();
		// Self-signed certificates are only accepted for insecure connections
		if (allowInsecureConnection) {
			// A null keystore means the default trust store is used. TrustSelfSignedStrategy
			// additionally accepts any chain of length one.
			builder.loadTrustMaterial(null, TrustSelfSignedStrategy.INSTANCE);
		}
		// The default is in milliseconds, while the system property is read in seconds. For
		// example, "30" gives 30000 ms, and a non-numeric value makes parseInt throw
		// NumberFormatException. Only the connect timeout is configured here.
		int max_time_out_seconds_delay = 15000;
        if (System.getProperty("com.hcl.design.room.keycloak.connection_timeout") != null) {
        	max_time_out_seconds_delay =  Integer.parseInt(System.getProperty("com.hcl.design.room.keycloak.connection_timeout")) * 1000;
        }
    	RequestConfig requestConfig = RequestConfig.custom().
                setConnectTimeout(max_time_out_seconds_delay).build();
	    SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
	            builder.build(), new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					// In secure mode, hostname checks go to the library's default verifier. In
					// insecure mode, any hostname is accepted.
					if (!allowInsecureConnection)
						return
							SSLConnectionSocketFactory.getDefaultHostnameVerifier()
							.verify(hostname, session);
					else
						return true;
				}
			});
		// A new client is built on every call. Only the credentials provider and the timeout
		// settings are shared between clients.
		CloseableHttpClient httpclient = HttpClients.custom().setDefaultRequestConfig(requestConfig).setSSLSocketFactory(sslsf).setDefaultCredentialsProvider(serviceCredentials).build();
		return httpclient;
	}
	/**
	 * Run https get query on a url
	 * If set auth on updates access token in the header for auth key
	 * @param url
	 * @return
	 * @throws org.apache.http.conn.HttpHostConnectException
	 * @throws ClientProtocolException
	 * @throws HttpResponseException
	 * @throws IOException
	 * @throws KeyManagementException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyStoreException 
	 */
	public String get(String url) throws org.apache.http.conn.HttpHostConnectException, ClientProtocolException, HttpResponseException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException{
		// Clears the shared error flag first, so a later authErrorsPresent call reflects only what
		// happened after this request started.
		reInitErrors();
		// The client is closed once the body is read.
		try (CloseableHttpClient httpclient = getHttpClient()) {
		HttpGet httpGet = new HttpGet(url);
        if(authEnabled) {
			String authKey = getTokenString();
	        if(authKey != null) {
	        	// The header is added only when auth is enabled and a token string was obtained;
	        	// otherwise the request goes out without one.
	        	httpGet.setHeader("Authorization", "Bearer "+authKey);
	        }
        }
        // BasicResponseHandler throws HttpResponseException for any status of 300 or above.
        // Otherwise it returns the entity as a string, or null when there is no entity.
        ResponseHandler<String> response = new BasicResponseHandler();

        String responseBody = httpclient.execute(httpGet, response); 
        return responseBody;
		}
	}
	/**
	 * Run https get query on a url
	 * User defined token
	 * @param url
	 * @param token
	 * @return
	 * @throws org.apache.http.conn.HttpHostConnectException
	 * @throws ClientProtocolException
	 * @throws HttpResponseException
	 * @throws IOException
	 * @throws KeyManagementException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyStoreException 
	 */
	public String get(String url, String token) throws org.apache.http.conn.HttpHostConnectException, ClientProtocolException, HttpResponseException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException{
		reInitErrors();
		try (CloseableHttpClient httpclient = getHttpClient()) {
		HttpGet httpGet = new HttpGet(url);
        // A caller-supplied token takes precedence. The shared Keycloak token is used only when
        // token is null and auth is enabled.
        if(token != null) {
	        	httpGet.setHeader("Authorization", "Bearer "+token);
        }
        else {
        	if(authEnabled) {
    			String authKey = getTokenString();
    	        if(authKey != null) {
    	        	httpGet.setHeader("Authorization", "Bearer "+authKey);
    	        }
            }
        }
        ResponseHandler<String> response = new BasicResponseHandler();

        String responseBody = httpclient.execute(httpGet, response); 
        return responseBody;
		}
	}
	/**
	 * POST over https on a url 
	 * If set auth on updates access token in the header for auth key
	 * @param url
	 * @param entity
	 * @return
	 * @throws HttpHostConnectException
	 * @throws ClientProtocolException
	 * @throws HttpResponseException
	 * @throws IOException
	 * @throws KeyManagementException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyStoreException 
	 */
	public HttpResponse post(String url, HttpEntity entity) throws HttpHostConnectException, ClientProtocolException, HttpResponseException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		reInitErrors();
		// The client is not closed here, because the response it returns must stay readable. The
		// caller owns both the response and its entity.
		CloseableHttpClient httpclient = getHttpClient();
		HttpPost post = new HttpPost(url);
		// A null entity sends a POST with no body.
		if(entity != null) {
			post.setEntity(entity);
		}
        if(authEnabled) {
			String authKey = getTokenString();
	        if(authKey != null) {
	        	post.setHeader("Authorization", "Bearer "+authKey);
	        }
        }
		// Executing without a response handler returns the response for every status, so error
		// codes arrive as a normal HttpResponse rather than as an exception.
		return httpclient.execute(post);
	}
	/**
	 * POST over https on a url 
	 * User defined token
	 * @param url
	 * @param entity
	 * @param token
	 * @return
	 * @throws HttpHostConnectException
	 * @throws ClientProtocolException
	 * @throws HttpResponseException
	 * @throws IOException
	 * @throws KeyManagementException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyStoreException 
	 */
	public HttpResponse post(String url, HttpEntity entity, String token) throws HttpHostConnectException, ClientProtocolException, HttpResponseException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		reInitErrors();
		CloseableHttpClient httpclient = getHttpClient();
		HttpPost post = new HttpPost(url);
		if(entity != null) {
			post.setEntity(entity);
		}
        // Same precedence as the two-argument get: an explicit token first, then the shared token
        // if auth is enabled.
        if(token != null) {
          post.setHeader("Authorization", "Bearer "+token);
        }
        else {
        	if(authEnabled) {
    			String authKey = getTokenString();
    	        if(authKey != null) {
    	        	post.setHeader("Authorization", "Bearer "+authKey);
    	        }
            }
        }
		return httpclient.execute(post);
	}
}
