package com.ixvitec.bookdesigner.gui.dialog.sharelayoutwizard;

import java.util.ResourceBundle;

/**
 * Resources class for the share layout wizard
 */
public class Resources {

  /** The resource bundle for the share layout wizard */
  public static final ResourceBundle ShareLayoutWizardBundle =
      ResourceBundle.getBundle("com.ixvitec.bookdesigner.gui.dialog.sharelayoutwizard.Wizard");

}
