/*
 * Loads localized UI strings from a properties bundle into static fields when the class first
 * loads.
 */
package com.hcl.design.room.keycloak.core.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * Wrapper for messages in messages.properties.
 *
 */
public class KeycloakCoreUiMessages extends NLS {

  private static final String BUNDLE_NAME = "com.hcl.design.room.keycloak.core.l10n.messages";

  public static String loginSuccessMessage;

  private KeycloakCoreUiMessages() {
  }

  static {

    // Eclipse NLS fills each public static String field from the bundle key matching its name.
    NLS.initializeMessages(BUNDLE_NAME, KeycloakCoreUiMessages.class);
  }

}
