package com.ibm.xtools.oslc.integration.oauth;

import com.ibm.xtools.rmpx.oauth.OAuthCommunicatorException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Stand-in for the host IDE's authenticated connection to a server.
 */
public interface IOAuthCommunicator {
	HttpResponse execute(HttpUriRequest request) throws OAuthCommunicatorException;

	void cleanupConnections(HttpResponse response);
}
