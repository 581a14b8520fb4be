package com.ixvitec.bookdesigner.gui.dialog.sharepagesonfacebookwizard;

import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.gui.wizard.Wizard;

import java.awt.Dimension;

/**
 * Wizard for sharing book pages on Facebook
 */
public class SharePagesOnFacebookWizard extends Wizard {

  ChoosePagesStep step1;
  SharingStep step2;

  /**
   * Creates a new instance of <code>SharePagesOnFacebookWizard</code>
   *
   * @param mainWindow parent MainWindow
   */
  public SharePagesOnFacebookWizard(MainWindow mainWindow) {
    super(mainWindow);

    // Replaced by 600x600 once the steps are added, so the later sizes are the ones that take
    // effect.
    setMinimumSize(new Dimension(600, 400));
    setPreferredSize(new Dimension(600, 400));
    
    // The project is only loaded later, in the step's init(); the constructor just stores the
    // name.
    step1 = new ChoosePagesStep(mainWindow.getProjectName());
    // Needs step1 built first, since it is passed in.
    step2 = new SharingStep(step1, mainWindow);

    addWizardPage(step1);
    addWizardPage(step2);

    setMinimumSize(new Dimension(600, 600));
    setPreferredSize(new Dimension(600, 600));
  }

  /**
   * Returns the main Wizard title
   *
   * @return the main wizard title
   */
  protected String getWizardTitle() {
    return Resources.SharePagesOnFacebookWizardBundle.getString("Title");
  }
}
