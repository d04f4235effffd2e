package com.ibm.xtools.oslc.integration.core;

import com.ibm.xtools.oslc.integration.oauth.IOAuthCommunicator;
import com.ibm.xtools.rmpx.common.util.HttpUtils;
import com.ibm.xtools.rmpx.oauth.OAuthCommunicatorException;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the host IDE's OSLC discovery: resources and shapes are read as JSON, a resource's
 * name from dcterms:title, its shape from oslc:instanceShape and the shape's icon from oslc:icon.
 */
public class OSLCDiscoveryService {

	public static String getResourceName(IOAuthCommunicator communicator, String url)
			throws OAuthCommunicatorException, IOException {
		return (String) read(communicator, url).get("dcterms:title");
	}

	public static String getInstanceShape(IOAuthCommunicator communicator, String url)
			throws OAuthCommunicatorException, IOException {
		return (String) read(communicator, url).get("oslc:instanceShape");
	}

	public static Image getImageForResource(IOAuthCommunicator communicator, String url, String shape)
			throws OAuthCommunicatorException, IOException {
		String icon = (String) read(communicator, shape).get("oslc:icon");
		if (icon == null) {
			return null;
		}
		HttpResponse response = communicator.execute(new HttpGet(icon));
		try {
			return new Image(Display.getDefault(), response.getEntity().getContent());
		} finally {
			communicator.cleanupConnections(response);
		}
	}

	static Map<?, ?> read(IOAuthCommunicator communicator, String url) throws OAuthCommunicatorException, IOException {
		HttpGet get = new HttpGet(url);
		get.addHeader("Accept", "application/json");
		HttpResponse response = communicator.execute(get);
		try {
			return HttpUtils.retrieveObjectFromEntity(response.getEntity(), Map.class);
		} finally {
			communicator.cleanupConnections(response);
		}
	}
}
