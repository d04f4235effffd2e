package com.ibm.xtools.oslc.integration.core.connection;

/**
 * Stand-in for the host IDE's connection to an OSLC server, with the configuration it works in.
 */
public abstract class Connection {
	private final String serverUri;
	private final String configurationContext;
	private ConnectionState state = ConnectionState.LOGGED_OUT;

	protected Connection(String serverUri, String configurationContext) {
		this.serverUri = serverUri;
		this.configurationContext = configurationContext;
	}

	public String getServerUri() {
		return serverUri;
	}

	public String getConfigurationContext() {
		return configurationContext;
	}

	public ConnectionState getConnectionState() {
		return state;
	}

	public void setConnectionState(ConnectionState state) {
		this.state = state;
	}
}
