package com.ixvitec.bookdesigner.gui.dialog.textproofreadingimportwizard;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.gui.wizard.Wizard;

import java.awt.Dimension;
import java.awt.Frame;

public class TextProofreadingImportWizard extends Wizard {

    TextProofreadingImportStep1 step1;
    TextProofreadingImportStep2 step2;

    public TextProofreadingImportWizard(Book book, Frame parentFrame) {
        super(parentFrame);

        this.setMinimumSize(new Dimension(600, 400));
        this.setPreferredSize(new Dimension(600, 400));

        step1 = new TextProofreadingImportStep1(book);
        // Step 2 reads the blocks that step 1 parsed and applies the changed ones on Finish.
        step2 = new TextProofreadingImportStep2(book, step1);

        addWizardPage(step1);
        addWizardPage(step2);
    }


    /**
     * Returns the title of the wizard
     *
     * @return the title of the wizard
     */
    @Override
    protected String getWizardTitle() {
        return "";
    }


}
