/*
 * Walks the user through restoring a project from a backup in three steps: choose the project,
 * then a backup of it, then a last step. Later steps receive earlier ones through their
 * constructors, so the fields are built in that order before the constructor adds them as pages.
 * Finishing calls dispose, which ends the whole process.
 */
package com.ixvitec.techsupport.backuprecovery;

import com.ixvitec.gui.wizard.Wizard;
import com.ixvitec.techsupport.Resources;

import java.awt.Dimension;

import javax.swing.JOptionPane;

public class BackupRecoveryWizard extends Wizard {

    ChooseProjectStep chooseProjectStep = new ChooseProjectStep();
    ChooseBackupStep chooseBackupStep = new ChooseBackupStep(chooseProjectStep);
    LastStep lastStep = new LastStep(chooseProjectStep, chooseBackupStep);

    public BackupRecoveryWizard() {
        super(null);

        setMinimumSize(new Dimension(600, 400));
        setPreferredSize(new Dimension(600, 400));

        addWizardPage(chooseProjectStep);
        addWizardPage(chooseBackupStep);
        addWizardPage(lastStep);
    }

    @Override
    protected String getWizardTitle() {
        return Resources.BackupRecoveryWizardBundle.getString("Title");
    }

    @Override
    public void onCancel() {
        // The notice is shown before the base cancel handling runs.
        JOptionPane.showMessageDialog(this,
                Resources.BackupRecoveryWizardBundle.getString("CancelMessage"), Resources.BackupRecoveryWizardBundle
                        .getString("Title"),
                JOptionPane.INFORMATION_MESSAGE);
        super.onCancel();
    }

    @Override
    public void dispose() {
        // Any disposal of this wizard, including from onFinish, ends the tool.
        System.exit(0);
    }

    @Override
    protected void onFinish() {
        dispose();
    }
}
