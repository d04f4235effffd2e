package com.hcl.design.room.keycloak.core;

import org.keycloak.representations.AccessToken;

/**
 * Provides callback capabilities for access token based event
 *
 */
public interface KeycloakDesktopListener {

	/**
	 * Provides the user's {@link AccessToken}. 
	 * a <code>null access</code> token indicates no onLogin was 
	 * successful or user has not successfully logged in
	 */
	public void onLogin(AccessToken accessToken);
}
