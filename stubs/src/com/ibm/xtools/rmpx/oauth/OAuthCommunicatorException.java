package com.ibm.xtools.rmpx.oauth;

/**
 * Stand-in for the host IDE's failure to talk to a design management server.
 */
public class OAuthCommunicatorException extends Exception {
	private static final long serialVersionUID = 1L;

	public OAuthCommunicatorException(String message, Throwable cause) {
		super(message, cause);
	}
}
