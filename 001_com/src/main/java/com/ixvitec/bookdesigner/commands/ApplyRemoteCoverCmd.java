/*
 * Downloads a remote cover project zip in the background while driving the shared progress bar,
 * then applies the downloaded template through the main window. doIt only submits the task to the
 * application thread pool and returns DO_NOT_ADD_TO_UNDO_HISTORY at once, so the caller never
 * waits for the download. If the download reports failure, a warning asking the user to retry the
 * connection is shown on the Swing event thread.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.covers.RemoteCoversList;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Log;
import com.ixvitec.util.ProgressInfo;
import com.ixvitec.util.ProgressMonitor;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * dowload and apply cover project zip file from remote server
 *
 */
public class ApplyRemoteCoverCmd extends AbstractCommand {

    private static final Logger logger = Log.getLogger();
    private MainWindow mainWindow;
    String name;
    private Project project;
    private RemoteCoversList.RemoteCoverInfo remoteCoverInfo;

    public ApplyRemoteCoverCmd(MainWindow mainWindow, Project project, RemoteCoversList.RemoteCoverInfo remoteCoverInfo) {
        this.mainWindow = mainWindow;
        this.project = project;
        this.remoteCoverInfo = remoteCoverInfo;
        manager.invokeCommand(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnumUndoHistoryCmd doIt() {
        logger.info("Apply cover  '" + remoteCoverInfo.getCover_project_zip_file_name() + "'");
        // The advertised zip size is read once here and used as the progress bar's total for every
        // update.
        final int bytesTotal = remoteCoverInfo.getCover_project_zip_size_bytes();
        // The work runs on the thread pool, so the progress bar, download and cover application
        // all happen after doIt has returned.
        Application.threadPool().submit(new Runnable() {

            @Override
            public void run() {
                if (remoteCoverInfo != null) {
                    // The bar is reset to 0 and shown before the download starts.
                    Utilities.prepareProgressBar(Application.getProgressDownloadingImage(), 0, Color.white);
                    Utilities.showProgressBar(0);
                    boolean success = RemoteCoversList.downloadCover(remoteCoverInfo, new ProgressMonitor() {

                        @Override
                        public void setProgressInfo(ProgressInfo pi) throws InterruptedException {
                            // Each progress report sets the bar to the bytes counted so far
                            // against the expected total.
                            Utilities.updateProgressBar(pi.getCurrentProgressCounter(), bytesTotal);
                        }
                    });
                    // The bar is hidden before the outcome is checked, so it disappears on both
                    // success and failure.
                    Utilities.hideProgressBar();
                    if (success) {
                        // The zip applied is the locale template file for this cover, not a path
                        // returned by the download call.
                        mainWindow.applyCoverFromProjectZip(RemoteCoversList.getLocaleTemplateZipFile(remoteCoverInfo), false);
                    } else {
                        // This message comes from the guiform bundle rather than Resource.BUNDLE.
                        ResourceBundle BUNDLE = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");
                        final String msg = BUNDLE.getString("new_project_retry_internet_connection_failure");
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(null, msg, "", JOptionPane.WARNING_MESSAGE);
                            }
                        });
                    }
                }
            }
        });
        return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean undoIt() {
        // Applying a remote cover cannot be undone through this command.
        return false;
    }
}
