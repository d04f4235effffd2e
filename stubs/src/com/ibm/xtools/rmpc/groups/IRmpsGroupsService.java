package com.ibm.xtools.rmpc.groups;

import com.ibm.xtools.rmpx.oauth.OAuthCommunicator;
import com.ibm.xtools.rmpx.oauth.OAuthCommunicatorException;

/**
 * Stand-in for the host IDE's groups service of a design management server.
 */
public interface IRmpsGroupsService {
	IGroupData[] getAllGroups(OAuthCommunicator communicator, String serverURL) throws OAuthCommunicatorException;
}
