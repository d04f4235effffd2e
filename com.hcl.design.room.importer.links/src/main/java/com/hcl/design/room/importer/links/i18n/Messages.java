/*
 * Holds the wizard's localized strings as public static fields. NLS fills them when the class
 * loads, from the properties bundle named by BUNDLE_NAME, matching each field to the key of the
 * same name.
 */
package com.hcl.design.room.importer.links.i18n;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	
  static final String BUNDLE_NAME = "com.hcl.design.room.importer.links.i18n.Messages"; //$NON-NLS-1$
  
  public static String wzLoginPage,wzLogin,wzDescription,wzServer,wzUser,wzPassword;

  public static String wzSelectionPage,wzProjectSelection,wzDescription2,wzSelectAll,wzDeselectAll;
  public static String wzReportMode,wzTitle,wzReportPath;
  public static String wzJobTitle,wzJobKindImport,wzJobKindReport;
  public static String wzLoggedIn,wzLoggedOut;

  static {
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }
  
  
}
