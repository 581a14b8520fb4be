package com.ixvitec.bookdesigner.gui.dialog.textproofreadingexportwizard;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.ixvitec.gui.wizard.IWizardStep;
import com.ixvitec.gui.wizard.Wizard;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Second step of the Text proofreading export wizard
 */
public class TextProofreadingExportStep2 implements IWizardStep {

    private JPanel mainPanel;
    private JLabel messageLabel;
    private Wizard parentWizard;


    /**
     * Final page of the export wizard; it only shows a message.
     */
    public TextProofreadingExportStep2() {
        setupUi();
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
        return Resources.Bundle.getString("Step2_Title");
    }

    @Override
    public String getDescription() {
        return Resources.Bundle.getString("Step2_Description");
    }

    /**
     * Called by the Wizard when this step is shown
     */
    @Override
    public void init() {

        // Cancel, Back and Next are hidden, which leaves Finish as the only button. It is made the
        // default so Enter closes the wizard.
        parentWizard.setCancelVisible(false);
        parentWizard.setBackVisible(false);
        parentWizard.setNextVisible(false);
        parentWizard.setFinishVisible(true);
        parentWizard.enableFinish(true);
        parentWizard.setFinishAsDefaultButton();
        parentWizard.setFinishCaption(Resources.Bundle.getString("Step2_Finish_Caption"));

        // Replaces the "Label" placeholder set in setupUi, so the message only appears once init
        // has run.
        messageLabel.setText(Resources.Bundle.getString("Step2_Message"));
    }

    /**
     * Called by the Wizard when this step is hidden
     */
    @Override
    public void dispose() {
    }

    /**
     * Called by the Wizard when this step is applied
     * @return always true
     */
    @Override
    public boolean onApply() {
        // Nothing to apply here; the copy to the clipboard happens in the first step's onApply.
        return true;
    }

    private void setupUi() {
    
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        messageLabel = new JLabel();
        messageLabel.setText("Label");
        mainPanel.add(messageLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
