/*
 * Loads the two localized string bundles once, when the class initialises; a missing bundle makes
 * class loading fail.
 */
package com.ixvitec.techsupport;

import java.util.ResourceBundle;

public class Resources {
    public static final ResourceBundle IxviTecTechSupportBundle = 
            ResourceBundle.getBundle("com.ixvitec.techsupport.properties.IxviTecTechSupport");
    public static final ResourceBundle BackupRecoveryWizardBundle = 
            ResourceBundle.getBundle("com.ixvitec.techsupport.properties.BackupRecoveryWizard");
}
