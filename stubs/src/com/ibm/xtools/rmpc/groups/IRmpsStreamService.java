package com.ibm.xtools.rmpc.groups;

import com.ibm.xtools.rmpx.oauth.OAuthCommunicator;
import com.ibm.xtools.rmpx.oauth.OAuthCommunicatorException;

/**
 * Stand-in for the host IDE's streams service of a design management server.
 */
public interface IRmpsStreamService {
	IStreamData getDefaultStream(OAuthCommunicator communicator, String serverURL, String projectId)
			throws OAuthCommunicatorException;
}
