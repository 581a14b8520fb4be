/*
 * Builds a two-step dialog with a minimum and preferred size of 600 by 400. The first step
 * receives the book and shows and copies the collected caption text. The second step shows a
 * closing message with Finish. The steps appear in the order they are added.
 */
package com.ixvitec.bookdesigner.gui.dialog.textproofreadingexportwizard;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.gui.wizard.Wizard;

import java.awt.Dimension;
import java.awt.Frame;

public class TextProofreadingExportWizard extends Wizard{

    TextProofreadingExportStep1 step1;
    TextProofreadingExportStep2 step2;

    public TextProofreadingExportWizard(Book book, Frame parentFrame) {
        super(parentFrame);

       this.setMinimumSize(new Dimension(600,400));
       this.setPreferredSize(new Dimension(600,400));

        step1 = new TextProofreadingExportStep1(book);
        step2 = new TextProofreadingExportStep2();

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
