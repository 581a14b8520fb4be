package com.ixvitec.bookdesigner.gui.dialog.choosesharedlayoutwizard;

import java.util.ResourceBundle;

/**
 * This is a class used to hold resources (bundles, images, etc.) that is local to this wizard.
 *
 */
public class Resources {

    /**
     * Local resource bundle - contains content specific to this wizard.
     */
    public static final ResourceBundle Bundle = ResourceBundle.getBundle("com.ixvitec.bookdesigner.gui.dialog.choosesharedlayoutwizard.Wizard");

}
