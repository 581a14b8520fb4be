package com.ixvitec.bookdesigner.gui.dialog.importpageswizard;

import java.util.ResourceBundle;

/**
 * Resources class for the import pages wizard
 */
public class Resources {

  /** The resource bundle for the import pages wizard */
  public static final ResourceBundle ImportPagesWizardBundle =
      ResourceBundle.getBundle("com.ixvitec.bookdesigner.gui.dialog.importpageswizard.properties.ImportPagesWizard");

}
