/*
 * Renders a book's visible pages to numbered JPEG files in the application temp directory, uploads
 * them in a BookUpload viewer session and opens the returned viewer URL in the browser.
 * createAndUpload stores the credentials and runs createAndUploadPages on a new thread; that
 * method connects, starts a session whose result sets image size and quality, clears the temp
 * folder, renders through createImages, uploads the folder, ends the session and disconnects.
 * sessionID and viewerURL are written by the worker thread and read by it afterwards, while
 * progress updates and dialogs are posted to the Swing event thread. sharePagesOnFacebook is a
 * separate, synchronous path that starts a sharing session and shows its sharing URL in a dialog.
 */
package com.ixvitec.bookdesigner.util;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PagePrint;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.util.Log;
import com.ixvitec.util.Stopwatch;
import com.ixvitec.ws.client.BookUpload;
import com.ixvitec.ws.ordering.StartSharingUploadSessionParam;
import com.ixvitec.ws.ordering.StartSharingUploadSessionResult;
import com.ixvitec.ws.ordering.StartViewerUploadSessionResult;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

public class FacebookPagesSharingBuilder {

    private static final Logger logger = Log.getLogger();


    private MainWindow mainWindow;
    private Book book;

    private String viewerHash;
    private String userName;
    private String passWord;

    private String sessionID;
    private String viewerURL;


    public FacebookPagesSharingBuilder(MainWindow mainWindow, Book book) {

        this.mainWindow = mainWindow;
        this.book = book;

        // Resets the export progress bar to 0 before any upload starts.
        Utilities.prepareProgressBar(Application.getProgressExportImage(), 0, Color.white);
    }


    /**
     * Returns at once; the outcome shows up later as a browser window or an error dialog.
     */
    public void createAndUpload(String viewerHash, String userName, String passWord) {
        this.viewerHash = viewerHash;
        this.userName   = userName;
        this.passWord   = passWord;

        Utilities.showProgressBar(0);

        // The fields are assigned before start(), so the new thread sees them.
        final Thread sendingThread = new Thread(new Runnable() {
            public void run() {

                try {
                    // False covers a failed connection, a null or unsuccessful session result, or
                    // a failed upload; each hides the bar after 10 ms and shows the same message.
                    if (createAndUploadPages()) {

                        // The pages were uploaded successfully,
                        // load the web view in the default browser
                        Utilities.launchBrowser(viewerURL);
                    } else {
                        hideProgressBar(10);
                        showProblemMessage(Resource.BUNDLE.getString("PROBLEM_CREATING_WEB_VIEW"));
                    }
                }
                catch (Exception e) {
                    Utilities.print("Exception sending book pages: " + e);
                    hideProgressBar(10);
                    showProblemMessage(Resource.BUNDLE.getString("PROBLEM_CREATING_WEB_VIEW") + "\n" + e.toString());
                }

                // Runs after success or failure to release the rendered page images.
                Utilities.fullGC();
            }
        });

        sendingThread.start();
    }

    private void showProblemMessage(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Posted through invokeLater because this is called from the worker thread.
                JOptionPane.showMessageDialog(null, message);
            }
        });
    }

    /**
     * Writes one JPEG per non-null page and returns their absolute paths in page order; null pages
     * are skipped without using a number.
     */
    private ArrayList<String> createImages(int imagesWidth, int imagesHeight, final float imagesQuality) {
        Page[] pages = book.getPages();
        int pageCount = pages.length;
        ArrayList<String> filesList = new ArrayList<String>(pageCount);

        // The image from the previous page is passed back into createPageProxy for each page.
        BufferedImage bimage = null;

        // Invisible window passed to the page renderer and disposed once all pages are done.
        JWindow tempWindow = new JWindow();

        String tempDir = Utilities.getSoftwareAppTempDir();
        int index = 1;
        for (Page page : pages) {
            if (page == null) {

                // This is an invisible page, will not save it
                // IMPORTANT: don't increment "index"

            } else { // if (page == null)
                // Percent is taken over all pages, null ones included; with pages [p, null, p] the
                // bar shows 33 then 66 and never reaches 100.
                final int progress = (int)(((float) index / pageCount) * 100f);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Utilities.updateProgressBar(progress);
                    }
                });

                // Zero-padded to three digits, e.g. index 7 becomes "page-007.jpg"; numbers above
                // 999 simply grow to four digits.
                String indexStr = String.format("%03d", index++);
                String filename = new StringBuffer(15).append("page-").append(indexStr).append(".jpg").toString();
                File destFile = new File(tempDir, filename);
                filesList.add(destFile.getAbsolutePath());
                destFile.deleteOnExit();
                bimage = Utilities.createPageProxy(bimage, page, imagesWidth, imagesHeight, tempWindow, PagePrint.RenderOption.QUALITY);
                JPEGManipulation.saveAsJPEG(destFile, bimage, imagesQuality);
                Utilities.quickGC();
            } // if (page == null)

        } // for (Page page : pages)

        tempWindow.dispose();
        return filesList;
    }


    /**
     * Synchronous: connects, starts a sharing session, uploads a folder, ends the session on
     * success and always disconnects.
     */
    public void sharePagesOnFacebook() {
        BookUpload bookUpload = new BookUpload(null);
        try {
            Stopwatch uploadExperienceStopWatch = new Stopwatch();

            boolean success = bookUpload.connect();
            if (success) {

                // Start a new sharing session and retrieve its session ID and sharing URL.

                StartSharingUploadSessionResult result;
                try {
                    result = bookUpload.startSharingUploadSession(StartSharingUploadSessionParam.SharingKinds.FACEBOOK);
                    String sessionID = result.getSessionID();

                    
                    success = bookUpload.upload(new File("/Users/example/tata/"));

                    if (success) {

                        // Stop uploading, and inform the server to invalidate the session.

                        String miscMessage = null;
                        if (uploadExperienceStopWatch != null) {
                            // Elapsed value is divided by 1000 and shown in seconds, e.g. 12345
                            // becomes "12.35s"; it covers connect through upload.
                            miscMessage = String.format("Total upload experience time: %.2fs", uploadExperienceStopWatch.elapsed() / 1000.0);
                        }

                        bookUpload.endSharingUploadSession(miscMessage);
                    }
                } finally {
                    bookUpload.disconnect();
                }

                // Shown whenever the session was started, even if the upload failed, and only
                // after disconnecting.
                JOptionPane.showMessageDialog(null, result.getSharingURL());
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }


    private boolean createAndUploadPages() throws InterruptedException {
        Utilities.fullGC();
        String viewerHashName = null;
        File tempDir = new File(Utilities.getSoftwareAppTempDir());

        BookUpload bookUpload = new BookUpload(null);
        // On a failed connection nothing is rendered and false is returned.
        boolean success = bookUpload.connect();
        if (success) {
            try {

                // Create the viewer session, here a new viewer session
                StartViewerUploadSessionResult result = bookUpload.startViewerUploadSession(viewerHash, userName, passWord);
                // A null result is treated as a rejected session.
                success = result != null && result.isSuccess();
                if (success) {

                    // Stored in fields so the worker thread can open viewerURL after this method
                    // returns.
                    sessionID = result.getSessionID();
                    viewerURL = result.getViewerURL();

                    // Generate the facebook page files
                    ArrayList<String> filesList = createPageFiles(tempDir, result.getDesiredPageImagesWidth(), result.getDesiredPageImagesHeight(), result.getDesiredPageImagesQuality());

                    
                    // The bar is hidden as soon as rendering finishes, before the upload.
                    hideProgressBar(0);

                    // Upload the images
                    success = bookUpload.upload(tempDir);
                    // The session is ended only after a successful upload; disconnect in finally
                    // runs in every case.
                    if (success) {

                        bookUpload.endViewerUploadSession();
                    }
                }
            } finally {
                bookUpload.disconnect();
            }
        }

        Utilities.fullGC();
        return success;
    }

    /**
     * Hide the progress bar after a delay (in milliseconds).
     */
    private void hideProgressBar(int msdelay) {
        // A one-shot Swing Timer runs the hide on the event thread after the delay, so this can be
        // called from the worker thread.
        Timer progressbarTimer = new javax.swing.Timer(msdelay, new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                Utilities.hideProgressBar();
            }
        });

        progressbarTimer.setRepeats(false);
        progressbarTimer.start();
    }

    private ArrayList<String> createPageFiles(File tempDir, int imagesWidth, int imagesHeight, float imagesQuality) {

        // Clears the temp folder first so the upload of that folder carries only this run's pages.
        Utilities.deleteFolderContent(tempDir, false);

        return createImages(imagesWidth, imagesHeight, imagesQuality);
    }

}
