/*
 * Builds a three-step page-import wizard on the main window and chains the steps: the second step
 * is given the first step to read the chosen project from, and the third step is given the second
 * step.
 */
package com.ixvitec.bookdesigner.gui.dialog.importpageswizard;

import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.gui.wizard.Wizard;

import java.awt.Dimension;

public class ImportPagesWizard extends Wizard {

    ChooseProjectStep step1;
    ChoosePagesStep step2;
    ImportingStep step3;

    public ImportPagesWizard(MainWindow mainWindow) {

        super(mainWindow);

        setMinimumSize(new Dimension(600, 400));
        setPreferredSize(new Dimension(600, 400));

        // Each step needs the one before it, so this creation order must stay.
        step1 = new ChooseProjectStep();
        step2 = new ChoosePagesStep(step1);
        step3 = new ImportingStep(step2, mainWindow);

        addWizardPage(step1);
        addWizardPage(step2);
        addWizardPage(step3);

        // These calls come after the steps are added, so the window ends up 600 by 600, not 600 by
        // 400.
        setMinimumSize(new Dimension(600, 600));
        setPreferredSize(new Dimension(600, 600));
    }

    protected String getWizardTitle() {
        return Resources.ImportPagesWizardBundle.getString("Title");
    }

}
