package com.ixvitec.bookdesigner.gui.dialog.sharepagesonfacebookwizard;

import java.util.ResourceBundle;

/**
 * Resources class for ShareOnFacebook wizard
 */
public class Resources {

  /** The resource bundle for the ShareOnFacebook wizard */
  public static final ResourceBundle SharePagesOnFacebookWizardBundle =
      ResourceBundle.getBundle("com.ixvitec.bookdesigner.gui.dialog.sharepagesonfacebookwizard.Wizard");

}
