package com.ixvitec.bookdesigner.gui.dialog.textproofreadingexportwizard;

import java.util.ResourceBundle;

/**
 * Resources Bundle class
 */
public class Resources {

    /**
     * The Resources Bundle
     */
    public final static ResourceBundle Bundle = ResourceBundle.getBundle("com.ixvitec.bookdesigner.gui.dialog.textproofreadingexportwizard.TextProofreadingExportWizard");
}
