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
import org.keycloak.adapters.ServerRequest;
import org.keycloak.common.VerificationException;
import org.keycloak.representations.AccessToken;

/**
 * A utility class that configures & handles Http requests. This class also
 * handles Basic authentication and token based authN
 *
 */
public class DRHttpClientContext {
	
	private static final String username = "anonymous";
	private static final String pwd = "anonymous";
	HttpClientContext context;
	CredentialsProvider serviceCredentials;
	private final boolean allowInsecureConnection;
	private static boolean authEnabled = false;
	private static boolean errorsPresent = false;
	
	/**
	 * Configures the HttpClient
	 * @param hostname
	 * @param port
	 */
	public DRHttpClientContext(final String hostname, final int port,boolean allowInsecureConnection) {
		this.allowInsecureConnection=allowInsecureConnection;
		context = HttpClientContext.create();
		HttpHost targetHost = new HttpHost(hostname, port, "https");
		
		serviceCredentials = new BasicCredentialsProvider();
		serviceCredentials.setCredentials(
		        new AuthScope(AuthScope.ANY),
		        new UsernamePasswordCredentials(username, pwd));
		
		// Create AuthCache instance
		AuthCache authCache = new BasicAuthCache();
		// Generate BASIC scheme object and add it to the local auth cache
		BasicScheme basicAuth = new BasicScheme();
		authCache.put(targetHost, basicAuth);
		
		context.setCredentialsProvider(serviceCredentials);
		context.setAuthCache(authCache);
	}
	
	public static void setAuthEnabled(Boolean authEnabled){
		DRHttpClientContext.authEnabled=authEnabled;
	}
	
	public static boolean authErrorsPresent(){
		return errorsPresent;
	}
	
	public static void setErrors(boolean errStatus){
		errorsPresent=errStatus;
	}
	
	public static void reInitErrors(){
		errorsPresent=false;
	}
	
	/**
	 * Retrieves a #{AccessToken}'s string representation if available. else null
	 * @return
	 */
	public String getTokenString() {

		String accessTokenString = null;

		try {
			if (KeycloakDesktop.kcClient != null) {
				AccessToken aToken = KeycloakDesktop.getToken();
				if (aToken != null) {
					// check for expiration. Renew if necessary
					if (aToken.isExpired()) {
						KeycloakDesktop.refreshToken();
					}
					accessTokenString = KeycloakDesktop.kcClient.getTokenString();
				}
			}
		} catch (VerificationException | ServerRequest.HttpFailure | IOException e) {
			KeycloakCorePlugin.log(e);
		}
		return accessTokenString;
	}
	
	public CloseableHttpClient getHttpClient()
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

		SSLContextBuilder builder = new SSLContextBuilder();

		// self-signed certificates are only trusted when insecure connections are allowed
		if (allowInsecureConnection) {
			builder.loadTrustMaterial(null, TrustSelfSignedStrategy.INSTANCE);
		}

		int max_time_out_seconds_delay = 15000;

		// defaulted to 15 seconds. Can be edited in eclipse.ini
		// as -Dcom.hcl.design.room.keycloak.connection_timeout=&ltseconds&gt
		
		if (System.getProperty("com.hcl.design.room.keycloak.connection_timeout") != null)
			max_time_out_seconds_delay = 1000 * (Integer.parseInt(
					System.getProperty("com.hcl.design.room.keycloak.connection_timeout"))
					);

		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(max_time_out_seconds_delay).build();

		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(),

				new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						
						if(!allowInsecureConnection) {
						HostnameVerifier hv = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

						if (!hv.verify(hostname, session))
							return false;
						else
							return true;
						}else
							return true;
					}
				});

		CloseableHttpClient httpclient = HttpClients.custom().setDefaultRequestConfig(requestConfig)
				.setSSLSocketFactory(sslsf).setDefaultCredentialsProvider(serviceCredentials)
				.build();
	

		return httpclient;
	}
	
	/**
	 * Http GET request.
	 * URI from {@link DRHttpClientContext} ignored.
	 * @param url
	 * @return
	 * @throws HttpHostConnectException
	 * @throws ClientProtocolException
	 * @throws HttpResponseException
	 * @throws IOException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public String get(String url) throws HttpHostConnectException, ClientProtocolException, HttpResponseException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException
	{
		
		reInitErrors();
		
		final CloseableHttpClient httpclient = getHttpClient();

		// create request uri
		final HttpGet httpGet = new HttpGet(url);
	
		if(authEnabled){
			//check if idToken is enabled & present in the current kcClient. If present then append to the headers of http call
			String authKey = getTokenString();
			if (authKey != null) {
				httpGet.setHeader("Authorization", new StringBuilder("Bearer ").append(authKey).toString());
			}
		}
		
		final ResponseHandler<String> response = new BasicResponseHandler();

		final String responseBody = (String) httpclient.execute(httpGet, response);

		return responseBody;
	}

	/**
	 * Http GET request. 
	 * URI from {@link DRHttpClientContext} ignored.
	 * If a <code>token</code> is not provided the context's token is automatically 
	 * attached as an authorization header.
	 * @param url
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
	public String get(String url,String token) throws HttpHostConnectException, ClientProtocolException, HttpResponseException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException
	{
		
		reInitErrors();
		
		final CloseableHttpClient httpclient = getHttpClient();

		// create request uri
		final HttpGet httpGet = new HttpGet(url);
		if(token!=null){
			httpGet.setHeader("Authorization", new StringBuilder("Bearer ").append(token).toString());
		}else if(authEnabled){
			//fall back. use the context level token (authorization)
		//check if idToken is enabled & present in the current kcClient. If present then append to the headers of http call
			String authKey = getTokenString();
			if (authKey != null) {
				httpGet.setHeader("Authorization", new StringBuilder("Bearer ").append(authKey).toString());
			}
		}
		
		final ResponseHandler<String> response = new BasicResponseHandler();

		final String responseBody = (String) httpclient.execute(httpGet, response);

		return responseBody;
	}
	
	/**
	 * Http POST.
	 * URI from {@link DRHttpClientContext} ignored.
	 * @param url
	 * @param entity. could be null
	 * @return
	 * @throws HttpHostConnectException
	 * @throws ClientProtocolException
	 * @throws HttpResponseException
	 * @throws IOException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public HttpResponse post(String url,HttpEntity entity) throws HttpHostConnectException, ClientProtocolException, HttpResponseException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException
	{
		reInitErrors();
		
		final CloseableHttpClient httpclient = getHttpClient();

		// create request uri
		final HttpPost post = new HttpPost(url);
		
		if(entity != null)
			post.setEntity(entity);
		//include token
		//check if idToken is enabled & present in the current kcClient. If present then append to the headers of http call
		if(authEnabled){
			String authKey = getTokenString();
			if (authKey != null) {
				post.setHeader("Authorization", new StringBuilder("Bearer ").append(authKey).toString());
			}
		}
		HttpResponse response = httpclient.execute(post);

		return response;
	}
	/**
	 * Http POST.
	 * URI from {@link DRHttpClientContext} ignored.
	 * If a <code>token</code> is not provided the context's token is automatically 
	 * attached as an authorization header.
	 * @param url
	 * @param entity. could be null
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
	public HttpResponse post(String url,HttpEntity entity,String token) throws HttpHostConnectException, ClientProtocolException, HttpResponseException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException
	{
		reInitErrors();
		
		final CloseableHttpClient httpclient = getHttpClient();

		// create request uri
		final HttpPost post = new HttpPost(url);
		
		if(entity != null)
			post.setEntity(entity);
		//include token
		//check if idToken is enabled & present in the current kcClient. If present then append to the headers of http call
		if(token!=null){
			post.setHeader("Authorization", new StringBuilder("Bearer ").append(token).toString());
		}else if(authEnabled){
			//using context level token
			String authKey = getTokenString();
			if (authKey != null) {
				post.setHeader("Authorization", new StringBuilder("Bearer ").append(authKey).toString());
			}
		}
		HttpResponse response = httpclient.execute(post);

		return response;
	}
}
