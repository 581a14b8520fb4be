/*
 * On entry, init filters step 1's parsed blocks down to those flagged as changed and writes a
 * read-only summary of the changed and unmatched blocks. It then turns the wizard's last button
 * into an enabled Finish. The filtered list is shared with onApply. Finish therefore replaces
 * exactly the captions listed at the last init, and each one becomes a REPLACE_CAPTION command.
 * Unmatched blocks are only reported.
 */
package com.ixvitec.bookdesigner.gui.dialog.textproofreadingimportwizard;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.TextAttr;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.gui.wizard.IWizardStep;
import com.ixvitec.gui.wizard.Wizard;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Second step of the Text proofreading import wizard: lists the captions whose text changed and
 * the blocks that match no caption, and on Finish replaces each changed caption text.
 */
public class TextProofreadingImportStep2 implements IWizardStep {

    private JPanel mainPanel;
    private JTextArea summaryTextArea;
    private Wizard parentWizard;
    private Book book;
    private TextProofreadingImportStep1 step1;
    /**
     * Filled by init and read by onApply, so it always reflects the most recent visit to this
     * step.
     */
    private List<TextProofreadingImportStep1.TextElementInfo> changedInfos;

    public TextProofreadingImportStep2(Book book, TextProofreadingImportStep1 step1) {
        this.book = book;
        this.step1 = step1;
        // Starts empty, so calling onApply before any init runs no command.
        changedInfos = new ArrayList<TextProofreadingImportStep1.TextElementInfo>();
        setupUi();
    }

    @Override
    public void setParentWizard(Wizard wizard) {
        this.parentWizard = wizard;
    }

    @Override
    public JPanel getMainPanel() {
        return mainPanel;
    }

    @Override
    public String getTitle() {
        return Resources.Bundle.getString("Step2_Title");
    }

    @Override
    public String getDescription() {
        return Resources.Bundle.getString("Step2_Description");
    }

    /**
     * Called by the Wizard when this step is shown; step 1 has just parsed the pasted text.
     */
    @Override
    public void init() {
        // Cleared first because init runs again after Back and Next, and stale or duplicate
        // entries would otherwise be applied twice.
        changedInfos.clear();
        for (TextProofreadingImportStep1.TextElementInfo info : step1.getTextInfos()) {
            if (info.changed) {
                changedInfos.add(info);
            }
        }

        StringBuilder sb = new StringBuilder();
        if (changedInfos.isEmpty()) {
            sb.append(Resources.Bundle.getString("Step2_NoTextElementChanged")).append("\n");
        } else {
            // The bundle pattern takes the count and a plural suffix. For example, 1 gives "" and
            // 3 gives "s".
            sb.append(String.format(Resources.Bundle.getString("Step2_TextElementsChanged"), changedInfos.size(), changedInfos.size() > 1 ? "s" : "")).append("\n\n");
            for (TextProofreadingImportStep1.TextElementInfo info : changedInfos) {
                appendBlock(sb, info);
            }
        }

        // Blocks that match no caption are listed for the user but never applied in onApply.
        List<TextProofreadingImportStep1.TextElementInfo> noMatch = step1.getTextInfosNoMatch();
        if (!noMatch.isEmpty()) {
            sb.append("\n").append(String.format(Resources.Bundle.getString("Step2_TextElementsNoMatch"), noMatch.size(), noMatch.size() > 1 ? "s" : "")).append("\n\n");
            for (TextProofreadingImportStep1.TextElementInfo info : noMatch) {
                appendBlock(sb, info);
            }
        }

        summaryTextArea.setText(sb.toString());
        // Moves the caret to the start so the summary opens scrolled to the top.
        summaryTextArea.setCaretPosition(0);

        parentWizard.setNextVisible(false);
        parentWizard.setFinishVisible(true);
        // Finish is enabled even when nothing changed. In that case onApply runs no command and
        // simply closes.
        parentWizard.enableFinish(true);
        parentWizard.setFinishCaption(Resources.Bundle.getString("Step2_Finish_Caption"));
        parentWizard.setFinishAsDefaultButton();
    }

    private void appendBlock(StringBuilder sb, TextProofreadingImportStep1.TextElementInfo info) {
        // Same block format as the export.
        sb.append(String.format("---- page %d, element %d ----\n", info.page, info.element));
        // A block with empty text prints only its header and footer lines.
        if (!info.text.isEmpty()) {
            sb.append(info.text).append("\n");
        }
        // The footer and blank line separate consecutive blocks.
        sb.append("--------\n\n");
    }

    @Override
    public void dispose() {
    }

    /**
     * Called by the Wizard on Finish: each changed caption gets its new text and the lines step 1
     * wrapped for it, keeping its font, colours and alignment.
     *
     * @return always true
     */
    @Override
    public boolean onApply() {
        for (TextProofreadingImportStep1.TextElementInfo info : changedInfos) {
            // Expects the element at info.page and info.element to be a BasicCaption. Its current
            // attributes are read before the replacement, so styling carries over to the new text.
            BasicCaption caption = (BasicCaption) book.getPage(info.page).getPageElement(info.element);
            // Passes step 1's already wrapped lines, so this step does no line breaking of its
            // own.
            CommandFactory.execute(EnumCommand.REPLACE_CAPTION, info.page, info.element, info.text, new TextAttr(caption), info.captionLines);
        }
        return true;
    }

    /**
     * A single cell filled by a scroll pane around the non-editable summary area.
     */
    private void setupUi() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        summaryTextArea = new JTextArea();
        summaryTextArea.setEditable(false);
        scrollPane1.setViewportView(summaryTextArea);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
