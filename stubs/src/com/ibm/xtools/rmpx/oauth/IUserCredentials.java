package com.ibm.xtools.rmpx.oauth;

/**
 * Stand-in for the host IDE's user credentials.
 */
public interface IUserCredentials {
	String getUserId();

	String getPassword();
}
