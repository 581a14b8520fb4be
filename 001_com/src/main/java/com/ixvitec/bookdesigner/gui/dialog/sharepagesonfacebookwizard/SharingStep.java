package com.ixvitec.bookdesigner.gui.dialog.sharepagesonfacebookwizard;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PagePrint;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.gui.wizard.IWizardStep;
import com.ixvitec.gui.wizard.Wizard;
import com.ixvitec.util.ProgressBarMonitor;
import com.ixvitec.util.ProgressInfo;
import com.ixvitec.util.ProgressMonitor;
import com.ixvitec.util.Stopwatch;
import com.ixvitec.ws.client.BookUpload;
import com.ixvitec.ws.ordering.StartSharingUploadSessionParam;
import com.ixvitec.ws.ordering.StartSharingUploadSessionResult;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SharingStep implements IWizardStep, ProgressMonitor {

    private JProgressBar progressBar;
    private JPanel panelMain;
    private JLabel labelMessage;
    private JButton cancelButton;
    private JLabel messageLabel;
    private JLabel infoLabel;
    private Wizard parentWizard;
    private ChoosePagesStep choosePagesStep;

    private static final String ZIP_FILE_NAME = "images.zip";
    private ProgressBarMonitor progressMonitor;
    private MainWindow mainWindow;
    private String sharingURL;
    private static int PROGRESS_BAR_UPLOAD_SPLIT = 50;

    public SharingStep(ChoosePagesStep choosePagesStep, MainWindow mainWindow) {
        this.choosePagesStep = choosePagesStep;
        this.mainWindow = mainWindow;
        $$$setupUI$$$();
    }

    @Override
    public void setParentWizard(Wizard parentWizard) {
        this.parentWizard = parentWizard;
    }

    @Override
    public JPanel getMainPanel() {
        return panelMain;
    }

    @Override
    public String getTitle() {
        return Resources.SharePagesOnFacebookWizardBundle.getString("SharingStep_Title");
    }


    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void init() {

        progressMonitor = new ProgressBarMonitor(false, 100, progressBar);
        progressMonitor.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                labelMessage.setText(progressMonitor.getMessage());

                // Redraw the dialog immediately on every progress change.
                parentWizard.validate();
                JPanel parentPane = parentWizard.getContentPane();
                parentPane.paintImmediately(0, 0, parentPane.getWidth(), parentPane.getHeight());
            }
        });


        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

        parentWizard.setBackVisible(false);
        parentWizard.setCancelVisible(false);
        parentWizard.setNextVisible(false);
        parentWizard.enableFinish(false);
        parentWizard.setFinishAsDefaultButton();
        parentWizard.setFinishCaption(Resources.SharePagesOnFacebookWizardBundle.getString("SharingStep_Close_Button"));
        parentWizard.validate();
        parentWizard.repaint();

        sendingThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    progressMonitor.start("");
                    if (createAndUploadPages()) {
                        infoLabel.setText(Resources.SharePagesOnFacebookWizardBundle.getString("SharingStep_Message_OK_Info"));
                        progressMonitor.setCurrent(Resources.SharePagesOnFacebookWizardBundle.getString("SharingStep_Message_OK"));
                        progressBar.setValue(100);
                        progressBar.setVisible(false);
                        cancelButton.setVisible(false);
                        messageLabel.setVisible(false);
                        parentWizard.setFinishVisible(true);
                        parentWizard.enableFinish(true);
                    }
                } catch (InterruptedException e) {
                    onCancel();
                } catch (Exception e) {
                    Utilities.printStack(e, "Exception sharing book pages");
                    JOptionPane.showMessageDialog(null, Resources.SharePagesOnFacebookWizardBundle.getString("SharingStep_Error"));
                } finally {
                    sendingThread = null;
                }

                Utilities.fullGC();
            }
        });

        sendingThread.start();
    }

    @Override
    public void dispose() {
    }

    private void investigateConnectionProblem(BookUpload bookUpload) {

        BookUpload.Status status = bookUpload.investigateConnectionProblem();

        String msg;
        switch (status) {
            case InternetConnectionFailure:
                msg = Resources.SharePagesOnFacebookWizardBundle.getString("Sharing_internet_connection_failure");
                Utilities.print(msg);
                break;
            case OrderingServiceServerFailure:
            case OrderingServiceFailure:
                msg = Resources.SharePagesOnFacebookWizardBundle.getString("Sharing_server_connection_failure");
                Utilities.print(msg);
                break;
            default:
                msg = Resources.SharePagesOnFacebookWizardBundle.getString("Sharing_upload_server_general_failure");
                Utilities.print(msg);
                break;
        }

        JOptionPane.showMessageDialog(mainWindow, msg, "", JOptionPane.WARNING_MESSAGE);
    }


    // This is the "finish" button which in this case is the close button.
    @Override
    public boolean onApply() {
        if (!cancelled) {
            Utilities.launchBrowser(sharingURL);
        }
        return true;
    }

    private void onCancel() {
        if (sendingThread != null) {
            sendingThread.interrupt();
        }

        cancelled = true;
        // Hope to stop all pending threads (or at least the upload one)
        // before the new state is applied!

        if (progressMonitor != null) {
            progressMonitor.setCurrent("", 0);
        }
        parentWizard.setCancelVisible(true);
        parentWizard.enableCancel(true);
        cancelButton.setVisible(false);
        messageLabel.setVisible(true);
        messageLabel.setText(Resources.SharePagesOnFacebookWizardBundle.getString("SharingStep_Message_Cancelled"));
        messageLabel.setForeground(Color.RED);
    }

    private boolean createAndUploadPages() throws InterruptedException {
        Stopwatch uploadExperienceStopWatch;

        uploadExperienceStopWatch = new Stopwatch();

        Utilities.fullGC();

        File tempDir = new File(Utilities.getSoftwareAppTempDir());

        BookUpload bookUpload = new BookUpload(this);
        boolean success = bookUpload.connect();
        if (success) {
            StartSharingUploadSessionResult result = bookUpload.startSharingUploadSession(StartSharingUploadSessionParam.SharingKinds.FACEBOOK);
            success = result != null && result.isSuccess();
            if (success) {
                sharingURL = result.getSharingURL();

                if (Application.isLanguageFrench()) {
                    sharingURL += "?locale=fr";
                }
                createPageFiles(tempDir, result.getDesiredPageImagesWidth(), result.getDesiredPageImagesHeight(), result.getDesiredPageImagesQuality());

                File zipFile = new File(tempDir, ZIP_FILE_NAME);

                String operationMessage = Resources.SharePagesOnFacebookWizardBundle.getString("SharingStep_File_Upload_Message");
                success = bookUpload.uploadFile(zipFile, operationMessage);

                if (success) {
                    String miscMessage = null;
                    if (uploadExperienceStopWatch != null)
                        miscMessage = String.format("Total upload experience time: %.2fs", (double) uploadExperienceStopWatch.elapsed() / 1000.0);

                    success = bookUpload.endSharingUploadSession(miscMessage);
                    if (success) {
                        success = bookUpload.disconnect();
                    }
                }
            }
        }

        if (!success) {
            investigateConnectionProblem(bookUpload);
        }

        Utilities.fullGC();
        return success;
    }

    private void createPageFiles(File tempDir, int imagesWidth, int imagesHeight, float imagesQuality) throws InterruptedException {
        // Create separate image files for each page and the ZIP file
        Utilities.deleteFolderContent(tempDir, false);
        createImages(tempDir, imagesWidth, imagesHeight, imagesQuality);

        File zipFile = new File(tempDir, ZIP_FILE_NAME);
        Utilities.zipDirOneLevel(tempDir, zipFile);
        prepareProgressMonitor(zipFile);
    }

    private ArrayList<String> createImages(File tempDir, int imagesWidth, int imagesHeight, float imagesQuality) throws InterruptedException {
        List<Page> pages = choosePagesStep.getSelectedPages();
        ArrayList<String> filesList = new ArrayList<String>(pages.size());
        BufferedImage bimage = null;

        JWindow tempWindow = new JWindow();
        // A JWindow is used because most components of a real
        // JFrame do not work well without a native peer.
        // This JWindow is not even displayed.

        try {
        int index = 1;
        for (Page page : pages) {
            if ((sendingThread != null) && sendingThread.isInterrupted()) {
                throw new InterruptedException();
            }

            if (page != null) {
                if (progressMonitor != null) {
                    int progress = (int) ((float) index / pages.size() * PROGRESS_BAR_UPLOAD_SPLIT);
                    progressMonitor.setCurrent(Resources.SharePagesOnFacebookWizardBundle.getString("SharingStep_Image_Creation_Progress"), progress);
                }
                index++;

                // Create a single JPEG image for each page, and add the ZIP file destination temp file to a list
                String indexStr;
                if (page.isJacketPage())
                    indexStr = String.format("Jacket-%03d", page.getPageNumber() + 100);
                else
                    indexStr = String.format("Page-%03d", page.getPageNumber());
                String filename = new StringBuffer(15).append(indexStr).append(".jpg").toString();
                File destFile = new File(tempDir, filename);
                filesList.add(destFile.getAbsolutePath());
                destFile.deleteOnExit();

                bimage = Utilities.createPageProxy(bimage, page, imagesWidth, imagesHeight, tempWindow, PagePrint.RenderOption.QUALITY);
                JPEGManipulation.saveAsJPEG(destFile, bimage, imagesQuality);
                Utilities.quickGC();
            }
        }

        if ((sendingThread != null) && sendingThread.isInterrupted()) {
            throw new InterruptedException();
        }

        } finally {
            tempWindow.dispose();
        }
        return filesList;
    }

    /// MONITOR CODE
    private int bytesTransferred;
    private int bytesTotal;
    private Thread sendingThread;
    private boolean cancelled;

    private void prepareProgressMonitor(File zipFile) {
        bytesTransferred = 0;
        bytesTotal = (int) zipFile.length();
    }

    @Override
    public void setProgressInfo(ProgressInfo progressInfo) throws InterruptedException {
        if ((sendingThread != null) && sendingThread.isInterrupted()) {
            throw new InterruptedException();
        }

        bytesTransferred += progressInfo.getLastIncrement();
        String text = String.format("%s", progressInfo.getOperation());
        progressMonitor.setCurrent(text, (int) ((float) bytesTransferred / bytesTotal * (float) PROGRESS_BAR_UPLOAD_SPLIT + (float) PROGRESS_BAR_UPLOAD_SPLIT - 1));
    }


    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        final JPanel panel1 = new JPanel();
        panelMain = panel1;
        panel1.setLayout(new GridLayoutManager(8, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        progressBar = new JProgressBar();
        panel1.add(progressBar, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        labelMessage = new JLabel();
        labelMessage.setText("");
        panel1.add(labelMessage, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final Spacer spacer2 = new Spacer();
        panel1.add(spacer2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final Spacer spacer3 = new Spacer();
        panel1.add(spacer3, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final Spacer spacer4 = new Spacer();
        panel1.add(spacer4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        cancelButton = new JButton();
        this.$$$loadButtonText$$$(cancelButton, ResourceBundle.getBundle("com/ixvitec/bookdesigner/gui/dialog/sharepagesonfacebookwizard/Wizard").getString("SharingStep_Cancel_Button"));
        panel1.add(cancelButton, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, 1, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        messageLabel = new JLabel();
        messageLabel.setText("Message");
        messageLabel.setVisible(false);
        panel1.add(messageLabel, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        infoLabel = new JLabel();
        infoLabel.setText("");
        panel1.add(infoLabel, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer5 = new Spacer();
        panel1.add(spacer5, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return panelMain;
    }

    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
