/*
 * Collects the text of every BasicCaption in the book into one read-only pane and copies that same
 * text to the system clipboard when the step is applied. Captions are taken in page order and,
 * within a page, in page-layout order. Each caption becomes a block: a header naming its page and
 * element, the text, then a footer line. The text is built once in the constructor, so it reflects
 * the book at the time the step is created.
 */
package com.ixvitec.bookdesigner.gui.dialog.textproofreadingexportwizard;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.gui.wizard.IWizardStep;
import com.ixvitec.gui.wizard.Wizard;

import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * First step of the Text proofreading export wizard
 */
public class TextProofreadingExportStep1 implements IWizardStep {

    private JPanel mainPanel;
    private JTextPane allTextPane;
    /**
     * Kept apart from the pane's contents so that onApply copies exactly the generated text.
     */
    private String allText;
    /**
     * Set by setParentWizard; init dereferences it, so the wizard must call setParentWizard before
     * init.
     */
    private Wizard parentWizard;


    /**
     * setupUi runs first because the loop's result is written into allTextPane, which setupUi
     * creates.
     */
    public TextProofreadingExportStep1(Book book) {

        setupUi();

        StringBuilder sb = new StringBuilder();
        // p counts from zero and the header prints p+1, so the first page is labelled page 1.
        for (int p = 0; p < book.getPages().length; p++) {
            Page page = book.getPages()[p];

            int ie = 1;
            // Elements that are not BasicCaption produce no block.
            for(PageElement pe : page.getPageElementsSortedByPageLayoutOrder()) {
                if(pe instanceof BasicCaption) {
                    String text = ((BasicCaption)pe).getText();
                    // Example: the caption with element id 7 on the second page gets the header
                    // "---- page 2, element 7 ----".
                    sb.append(String.format("---- page %d, element %d ----\n", p+1, pe.getElementId()));
                    // A null or empty caption still gets a header and a footer, just no body line,
                    // so it can be read back as empty text.
                    if(text != null  && !text.isEmpty()) {
                        sb.append(text);
                        sb.append("\n");
                    }
                    // The extra newline leaves a blank line between blocks.
                    sb.append("--------\n\n");
                    ie++;
                }
            }
        }

        allText = sb.toString();
        allTextPane.setText(allText);
        // Scrolls the view back to the start after setText.
        allTextPane.setCaretPosition(0);
    }

    /**
     * Sets this {@link com.ixvitec.gui.wizard.IWizardStep} parent wizard
     *
     * @param wizard The parent wizard
     */
    @Override
    public void setParentWizard(Wizard wizard) {
        this.parentWizard = wizard;
    }

    /**
     * Gets this {@link com.ixvitec.gui.wizard.IWizardStep} main panel
     *
     * @return The main panel
     */
    @Override
    public JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * Gets this {@link com.ixvitec.gui.wizard.IWizardStep} title
     *
     * @return The wizard step title
     */
    @Override
    public String getTitle() {
        return Resources.Bundle.getString("Step1_Title");
    }

    @Override
    public String getDescription() {
        return Resources.Bundle.getString("Step1_Description");
    }

    /**
     * Called by the Wizard when this step is shown
     */
    @Override
    public void init() {

        // Finish stays hidden here; the second step is the one that shows it.
        parentWizard.setFinishVisible(false);
        parentWizard.enableNext(true);
        parentWizard.setNextVisible(true);
        parentWizard.setNextCaption(Resources.Bundle.getString("Step1_Next_Caption"));
        parentWizard.setNextAsDefaultButton();
    }

    /**
     * Called by the Wizard when this step is hidden
     */
    @Override
    public void dispose() {
    }

    /**
     * Called by the Wizard when this step is applied; copies the exported text to the system clipboard
     * @return always true
     */
    @Override
    public boolean onApply() {

        StringSelection ss = new StringSelection(allText);
        // The selection is passed as its own clipboard owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
        return true;
    }

    private void setupUi() {
    
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        allTextPane = new JTextPane();
        allTextPane.setEditable(false);
        scrollPane1.setViewportView(allTextPane);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
