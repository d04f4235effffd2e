package com.ibm.xtools.oslc.integration.core.connection;

/**
 * Stand-in for the host IDE's state of a server connection.
 */
public enum ConnectionState {
	LOGGED_OUT, LOGGED_IN
}
