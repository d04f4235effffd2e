package com.ibm.xtools.oslc.integration.core.internal.connection;

import com.ibm.xtools.oslc.integration.core.connection.Connection;
import com.ibm.xtools.oslc.integration.oauth.IOAuthCommunicator;

/**
 * Stand-in for the host IDE's connection to a design management server.
 */
public class RmpsConnection extends Connection {
	private final IOAuthCommunicator communicator;

	public RmpsConnection(String serverUri, String configurationContext, IOAuthCommunicator communicator) {
		super(serverUri, configurationContext);
		this.communicator = communicator;
	}

	public IOAuthCommunicator getOAuthComm() {
		return communicator;
	}
}
