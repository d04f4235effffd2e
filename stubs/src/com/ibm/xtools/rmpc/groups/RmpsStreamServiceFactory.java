package com.ibm.xtools.rmpc.groups;

import com.ibm.xtools.rmpx.common.util.HttpUtils;
import com.ibm.xtools.rmpx.common.util.UriUtils;
import com.ibm.xtools.rmpx.oauth.OAuthCommunicatorException;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Stand-in for the host IDE's streams service: GET {server}/projects/{id}/streams/default answers
 * {"uri":..}.
 */
public class RmpsStreamServiceFactory {

	public static IRmpsStreamService create() {
		return (communicator, serverURL, projectId) -> {
			String url = UriUtils.appendSegmentToUrl(serverURL, "projects/" + projectId + "/streams/default", false);
			HttpResponse response = communicator.execute(new HttpGet(url));
			try {
				String uri = (String) HttpUtils.retrieveObjectFromEntity(response.getEntity(), Map.class).get("uri");
				return () -> uri;
			} catch (IOException e) {
				throw new OAuthCommunicatorException(e.getMessage(), e);
			} finally {
				communicator.cleanupConnections(response);
			}
		};
	}
}
