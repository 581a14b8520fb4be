package com.ixvitec.gui.wizard;

import javax.swing.JPanel;

/**
 * This interface defines the required members of a wizard page controller
 * @see Wizard
 */
public interface IWizardStep {
    /**
     * This sets the parent wizard in case it is needed (for example for navigation)
     */
    void setParentWizard(Wizard wizard);

    /**
     * This is the wizard associated panel containing all controls
     */
    JPanel getMainPanel();

    /**
     * This is the wizard step title (used in the caption header)
     */
    String getTitle();

    /**
     * This is the wizard step description (used in the caption header)
     */
    String getDescription();

    /**
     * This is called before the step is shown
     */
    void init();

    /**
     * This is called just before transition to the next step (even when back is pressed)
     */
    void dispose();

    /**
     * This event is called by the wizard when the user presses the "next" button.
     * The behavior of the wizard and more importantly, how user input is treated should be specified
     * in the IWizardStep scope.
     * @return true if the wizard may move on
     */
    boolean onApply();
}
