/*
 * Holds the exporter wizard's localized UI strings as public static fields. NLS.initializeMessages
 * fills these fields from the properties bundle named by BUNDLE_NAME when the class is first
 * loaded, so the fields are ready before any caller reads them.
 */
package com.hcl.design.room.exporter.ui.i18n;

import org.eclipse.osgi.util.NLS;

public class DRExporterMessages extends NLS {
	/**
	 * Each public static String field in this class is filled from the key of the same name in
	 * this bundle, so renaming a field means renaming its key as well.
	 */
	static final String BUNDLE_NAME = "com.hcl.design.room.exporter.ui.i18n.DRExporterMessages";

	/**
	 * Settings
	 */
	public static String	serverSettings,
							// Wizard page 1
							step1Description,
							wizardPageTitle,
							wizardTitle,
							gcExportActiveGC,
							gcUnavailable,
							serverURLGroup,
							loadExportDefinitionLabel,
							authentication,
							userID,
							password,
							rememberCred,
							missingCred,
							authServerNotAccessibleError,
							serverConnectionError,
							serverNotAccessibleError, 
							tlsVersionMismatchError,
							userSuccessLogin, 
							notLoggedInServer,
			
							// Wizard page 2
							step2Description,
							selectionSettings,
							filter,
							wzWorkingSets,
							wzSelectAll,
							wzDeselectAll,
		

							// Wizard page 3
							step3Description,
							advancedSettings,
							browse,
							wzLogFile,
							wzSaveConfigTo,
							wzSaveConfig,
							wzConfigSavedTo,
							wzInsecure,
		
		localConfiguration,
		exportLocalConfiguration, 
		localConfigurationLabel, 
							saveExportDef,
							createAntScript,
							openWebBrowser,
		
		designName,
		clearLog,
		exportConfig,
		clearCache,
		upgradeServerVersion,
		urlFormatInvalid,
		validateURL,
		wzIncompatibleVersions,
		wzIncompatibleVersions2, 
		wzWorkingSets2, 
							// Read-only design access
							noDesignAccess, 
							// please wait operation
							pleaseWait,
							wzNoConnection,
		
		wzInvalidCharsInDesignName,
		wzCheckDesignNameTitle,
		
		wzInvalidCharsInGC,
		wzCheckGCNameTitle;
	
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, DRExporterMessages.class);
	}
	
}
