/*
 * Runs a small support tool as a single-page wizard dialog, built on the Swing event thread from
 * main. The menu page keeps the user's choice, and onFinish reads it to either hand over to the
 * backup recovery wizard or open the application's data folder in the system file browser.
 * Cancelling ends the process with System.exit(0). The folder branch also exits, whether or not
 * opening the folder worked.
 */
package com.ixvitec.techsupport;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.gui.wizard.Wizard;
import com.ixvitec.techsupport.backuprecovery.BackupRecoveryWizard;
import com.ixvitec.util.Log;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

public class IxviTecTechSupport extends Wizard {

    private static Logger logger = Log.getLogger();

    public static void main(String[] args) {
        // The look and feel is set before any window is built so the dialog takes the platform
        // style; a failure only prints the trace and keeps the default.
        try {
            UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The constructor builds and shows the dialog itself, so creating the object on the event
        // thread is all that is needed.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new IxviTecTechSupport();
            }
        });
    }

    /**
     * Field initializers run before the constructor body, so the page exists when addWizardPage is
     * called.
     */
    private MainMenu menuPage = new MainMenu();

    public IxviTecTechSupport() {
        super(null);

        setMinimumSize(new Dimension(600, 400));
        setPreferredSize(new Dimension(600, 400));

        addWizardPage(menuPage);

        setFinishCaption(Resources.IxviTecTechSupportBundle.getString("FinishButtonCaption"));

        pack();

        // setVisible(true) on a modal dialog blocks until it closes, so modality and close
        // behaviour must be set before it.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setVisible(true);
    }

    @Override
    protected String getWizardTitle() {
        return Resources.IxviTecTechSupportBundle.getString("Title");
    }

    @Override
    public void onCancel() {
        super.onCancel();

        logger.debug("Exiting...");
        // Only disposing would leave the tool running, so the process is ended here.
        System.exit(0);
    }

    @Override
    protected void onFinish() {
        // Any choice other than Recover or OpenDirectory takes the default branch and does
        // nothing.
        switch (menuPage.getChoice()) {
        case Recover:
            // This dialog is only hidden; the recovery wizard's own dispose ends the process.
            setVisible(false);
            BackupRecoveryWizard wizard = new BackupRecoveryWizard();
            wizard.pack();
            wizard.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            wizard.setVisible(true);
            break;

        case OpenDirectory:
            try {
                logger.debug("Opening software app data dir...");
                // On macOS, "open ." runs with the working directory set to the folder. On Windows
                // Explorer gets the path as an argument; elsewhere the desktop opens it.
                if (Application.isMacOSX()) {
                    ProcessBuilder pb = new ProcessBuilder("open", ".");
                    pb.directory(new File(Utilities.getSoftwareAppDataDir()));
                    pb.start();
                } else if (System.getProperty("os.name").startsWith("Windows")) {
                    ProcessBuilder pb = new ProcessBuilder("explorer", new File(Utilities.getSoftwareAppDataDir()).getPath());
                    pb.start();
                } else {
                    Desktop.getDesktop().open(new File(Utilities.getSoftwareAppDataDir()));
                }
            } catch (IOException e) {
                // The user sees a formatted error naming the data folder before the finally block
                // exits.
                logger.debug("error", e);
                JOptionPane.showMessageDialog(this,
                        String.format(Resources.IxviTecTechSupportBundle.getString("Error_OpenDirectory"),
                                Utilities.getAppDataDir()), Resources.IxviTecTechSupportBundle.getString("Title"), JOptionPane.ERROR_MESSAGE);
            } finally {
                // The finally block runs after both success and failure, so this branch ends the
                // tool either way.
                logger.debug("Exiting...");
                System.exit(0);
            }
            break;
        default:
            break;
        }
    }
}
