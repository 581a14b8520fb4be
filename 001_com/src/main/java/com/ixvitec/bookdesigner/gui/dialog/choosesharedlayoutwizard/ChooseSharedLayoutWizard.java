/*
 * Hosts a single-step wizard that lets the user pick a shared community layout and imports it into
 * a given page. The step supplies the chosen thumbnail. On finish, that thumbnail's page ID is
 * turned into a sharing package file, which is imported into the page held since construction, and
 * an error dialog is shown if the import reports failure.
 */
package com.ixvitec.bookdesigner.gui.dialog.choosesharedlayoutwizard;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.db.CommunityPages;
import com.ixvitec.bookdesigner.db.SharedPages;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.gui.wizard.Wizard;
import com.ixvitec.util.Log;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class ChooseSharedLayoutWizard extends Wizard {
    private static final Logger logger = Log.getLogger();
    /**
     * The only step; onFinish reads the user's selection from it.
     */
    ChoosePageLayoutStep step1;
    private Page page;

    public ChooseSharedLayoutWizard(Page page, Frame owner) {
        super(owner);
        setMinimumSize(new Dimension(600, 400));
        setPreferredSize(new Dimension(600, 400));
        this.page = page;
        step1 = new ChoosePageLayoutStep();
        addWizardPage(step1);
        // These later calls override the earlier ones, so the dialog ends up with a 600x400
        // minimum size and a 750x500 preferred size.
        setMinimumSize(new Dimension(600, 400));
        setPreferredSize(new Dimension(750, 500));
    }

    protected String getWizardTitle() {
        return Resources.Bundle.getString("Title");
    }

    protected void onFinish() {
        setCursor(Application.WAIT_CURSOR);
        Thumbnail selectedThumbnail = step1.getSelectedThumbnail();
        // With nothing selected, no import is attempted and the wizard simply finishes.
        if (selectedThumbnail != null) {
            int communityPageID = selectedThumbnail.getCommunityPageID();
            logger.debug(communityPageID);
            File sharingPackageFile = CommunityPages.getSharingPackage(communityPageID);
            // This is a dummy file name and needs hard-code transformation to a known filename. Yes - this is a
            // hack.
            if (sharingPackageFile.getName().equals("12345abcde.dat")) {
                File newFile = new File(sharingPackageFile.getParentFile(), "2259e512-52bc-4332-a472-ed0d3d450a79.dat");
                Utilities.renameFile(sharingPackageFile, newFile, 10, 100);
                sharingPackageFile = newFile;
            }
            if (!SharedPages.importFromSharingPackage(page, sharingPackageFile)) {
                // Alert user - couldn't import sharing package
                logger.error("Could not import sharing package " + sharingPackageFile);
                setCursor(Application.DEFAULT_CURSOR);
                JOptionPane.showMessageDialog(this, "The selected layout could not be imported.", getWizardTitle(),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        // The wait cursor is reset on every path, and super.onFinish runs whether or not the
        // import succeeded.
        setCursor(Application.DEFAULT_CURSOR);
        super.onFinish();
    }
}
