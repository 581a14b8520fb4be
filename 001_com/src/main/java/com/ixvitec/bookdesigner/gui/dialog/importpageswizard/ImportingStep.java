/*
 * When the wizard enters this step, init reads the selected pages from ChoosePagesStep and resets
 * the wizard buttons and the progress bar. Without pages, it stops at an error message. Otherwise
 * it builds a fresh progress monitor and defers importPages with invokeLater so the step is
 * painted first. importPages runs the merge command on the Swing thread; the monitor's listener
 * copies each progress message into the label and forces a repaint. When the command returns,
 * Finish, captioned as Close, is enabled whether or not the import succeeded. onApply has nothing
 * left to do.
 */
package com.ixvitec.bookdesigner.gui.dialog.importpageswizard;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.gui.wizard.IWizardStep;
import com.ixvitec.gui.wizard.Wizard;
import com.ixvitec.util.ProgressBarMonitor;

import java.awt.Color;
import java.awt.Insets;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Last step of the import pages wizard: appends the pages chosen in ChoosePagesStep to the current
 * book through MERGE_PAGES_FROM_EXTERNAL_BOOK, with their photos and captions, and shows the
 * command's progress. The import cannot be undone, so Back and Cancel are hidden once it starts.
 */
public class ImportingStep implements IWizardStep {

    private JPanel panelMain;
    private JProgressBar progressBar;
    private JLabel labelMessage;
    private Wizard parentWizard;
    /**
     * Supplies both the selected pages and the temporary book they are merged from.
     */
    private ChoosePagesStep choosePagesStep;
    private MainWindow mainWindow;
    /**
     * A new monitor is created on each init that has pages, and importPages reads it after the
     * command returns.
     */
    private ProgressBarMonitor progressMonitor;

    public ImportingStep(ChoosePagesStep choosePagesStep, MainWindow mainWindow) {
        this.choosePagesStep = choosePagesStep;
        this.mainWindow = mainWindow;
        setupUi();
    }

    public void setParentWizard(Wizard parentWizard) {
        this.parentWizard = parentWizard;
    }

    public JPanel getMainPanel() {
        return panelMain;
    }

    public String getTitle() {
        return Resources.ImportPagesWizardBundle.getString("Importing_Title");
    }

    public String getDescription() {
        return Resources.ImportPagesWizardBundle.getString("Importing_Description");
    }

    public void init() {
        final List<Page> pages = choosePagesStep.getSelectedPages();

        // Finish is shown but disabled. With no pages it stays disabled, leaving Back or Cancel as
        // the only ways out.
        parentWizard.setNextVisible(false);
        parentWizard.setFinishVisible(true);
        parentWizard.enableFinish(false);
        progressBar.setValue(0);

        if (pages.isEmpty()) {
            // Nothing to import: the user may go back and choose pages, or cancel.
            progressBar.setVisible(false);
            showMessage(Resources.ImportPagesWizardBundle.getString("Importing_NoPageSelected"), Color.RED);
            return;
        }

        // Back and Cancel are hidden only on the path that actually imports.
        parentWizard.setBackVisible(false);
        parentWizard.setCancelVisible(false);
        parentWizard.setFinishCaption(Resources.ImportPagesWizardBundle.getString("Importing_Close_Button"));
        progressBar.setVisible(true);
        // Clears any red message left by an earlier visit without pages.
        showMessage("", Color.BLACK);

        // The monitor drives progressBar, and its change listener keeps the label in step with the
        // monitor's current message.
        progressMonitor = new ProgressBarMonitor(false, 100, progressBar);
        progressMonitor.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The label text comes from the monitor, so the command decides what the user
                // reads during the import.
                labelMessage.setText(progressMonitor.getMessage());
                // The command runs on the Swing thread, so the panel is painted at each change.
                panelMain.paintImmediately(0, 0, panelMain.getWidth(), panelMain.getHeight());
            }
        });

        // Runs once the step is on screen.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // pages is final so that the deferred task can use the list read in init.
                importPages(pages);
            }
        });
    }

    /**
     * Runs on the Swing thread, queued by init, and relies on the progressMonitor that init has
     * just created. The monitor's completed state after the command is the only success signal.
     */
    private void importPages(List<Page> pages) {
        // All photos are imported (no file to leave out) and every caption is kept.
        CommandFactory.execute(EnumCommand.MERGE_PAGES_FROM_EXTERNAL_BOOK,
                choosePagesStep.getTempBook(), pages, (List<File>) null, (List<Integer>) null, progressMonitor);

        // The command stops the monitor as its last action; a failed command is only logged.
        if (!progressMonitor.isCompleted()) {
            // On failure the bar is hidden, and the error text appears both in the label and in a
            // warning dialog owned by the main window.
            progressBar.setVisible(false);
            String msg = Resources.ImportPagesWizardBundle.getString("Importing_Error");
            showMessage(msg, Color.RED);
            // The warning box has an empty title and blocks until the user acknowledges it.
            JOptionPane.showMessageDialog(mainWindow, msg, "", JOptionPane.WARNING_MESSAGE);
        }
        // Finish is enabled on both success and failure, because it is the only remaining way to
        // close the wizard.
        parentWizard.enableFinish(true);
        // Enter now closes the wizard.
        parentWizard.setFinishAsDefaultButton();
    }

    private void showMessage(String message, Color color) {
        labelMessage.setForeground(color);
        labelMessage.setText(message);
    }

    /**
     * The step holds nothing that needs releasing.
     */
    public void dispose() {
    }

    /**
     * The import has already run in importPages, so Finish only closes the wizard. This always
     * returns true.
     */
    public boolean onApply() {
        return true;
    }

    /**
     * A 4×3 grid with the progress bar in row 1, column 1, and the message in row 2 below it. The
     * growing spacers around them take up the spare space, keeping both centred.
     */
    private void setupUi() {
        panelMain = new JPanel();
        panelMain.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panelMain.add(new Spacer(), new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        panelMain.add(new Spacer(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        progressBar = new JProgressBar();
        panelMain.add(progressBar, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        panelMain.add(new Spacer(), new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        labelMessage = new JLabel();
        labelMessage.setText("");
        panelMain.add(labelMessage, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        panelMain.add(new Spacer(), new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return panelMain;
    }
}
