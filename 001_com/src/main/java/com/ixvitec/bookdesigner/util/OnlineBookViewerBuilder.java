/*
 * Renders each page of a book to a JPEG in the application temp folder, uploads the folder to a
 * web-viewer service, and opens the returned viewer URL in a browser. createAndUpload stores the
 * viewer hash and login and hands the work to the application thread pool. The background task
 * connects, starts an upload session that supplies the image size, quality and viewer URL, clears
 * the temp folder, renders the pages, uploads the folder, ends the session and disconnects.
 * Progress updates are posted to the event thread, and the bar is hidden through a one-shot Swing
 * timer.
 */
package com.ixvitec.bookdesigner.util;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PagePrint;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.util.Log;
import com.ixvitec.ws.client.BookUpload;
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

public class OnlineBookViewerBuilder {

    private final static Logger logger = Log.getLogger();
    private MainWindow mainWindow;
    private Book book;
    /**
     * viewerHash, userName and passWord are set by createAndUpload and read later on the worker
     * thread. sessionID and viewerURL are filled from the session result.
     */
    private String viewerHash;
    private String userName;
    private String passWord;
    private String sessionID;
    private String viewerURL;

    public OnlineBookViewerBuilder(MainWindow mainWindow, Book book) {
        this.mainWindow = mainWindow;
        this.book = book;
        // Prepares the shared export progress bar at construction, so it is ready before
        // createAndUpload shows it.
        Utilities.prepareProgressBar(Application.getProgressExportImage(), 0, Color.white);
    }

    /**
     * Returns at once; all network and rendering work runs on the thread pool.
     */
    public void createAndUpload(String viewerHash, String userName, String passWord) {
        this.viewerHash = viewerHash;
        this.userName = userName;
        this.passWord = passWord;
        Utilities.showProgressBar(0);
        Application.threadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The browser is opened only when every step succeeded. Otherwise the bar is
                    // hidden after 10 ms and an error dialog is shown.
                    if (createAndUploadPages()) {
                        Utilities.launchBrowser(viewerURL);
                    } else {
                        hideProgressBar(10);
                        JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("PROBLEM_CREATING_WEB_VIEW"));
                    }
                } catch (Exception e) {
                    Utilities.print("Exception sending book pages: " + e);
                    hideProgressBar(10);
                    JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("PROBLEM_CREATING_WEB_VIEW") + "\n" + e.toString());
                }
                Utilities.fullGC();
            }
        });
    }

    private ArrayList<String> createImages(int imagesWidth, int imagesHeight, float imagesQuality) {
        Page pages[] = book.getPages();
        int pageCount = pages.length;
        ArrayList<String> filesList = new ArrayList<String>(pageCount);
        BufferedImage bimage = null;
        JWindow tempWindow = new JWindow();
        try {
            String tempDir = Utilities.getSoftwareAppTempDir();
            int index = 1;
            for (Page page : pages) {
                if (page != null) {
                    // Percentage of pages done, copied into a final local so the Runnable can
                    // capture it. For example, page 2 of 5 gives (2/5)*100 = 40.
                    final int progress = (int) (((float) index / pageCount) * 100.0f);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            Utilities.updateProgressBar(progress);
                        }
                    });
                    // Zero-padded sequence number over non-null pages, giving page-001.jpg,
                    // page-002.jpg and so on. A number above 999 is written with more digits, such
                    // as 1000.
                    String indexStr = String.format("%03d", index++);
                    String filename = new StringBuffer(15).append("page-").append(indexStr).append(".jpg").toString();
                    File destFile = new File(tempDir, filename);
                    filesList.add(destFile.getAbsolutePath());
                    // Each rendered file is also registered for deletion when the JVM exits.
                    destFile.deleteOnExit();
                    // The previous page's image is passed back in with each call. The hidden
                    // JWindow is shared by all pages and disposed in the finally block.
                    bimage = Utilities.createPageProxy(bimage, page, imagesWidth, imagesHeight, tempWindow, PagePrint.RenderOption.QUALITY);
                    JPEGManipulation.saveAsJPEG(destFile, bimage, imagesQuality);
                    Utilities.quickGC();
                }
            }
        } finally {
            tempWindow.dispose();
        }
        return filesList;
    }

    /**
     * success becomes false if connecting fails, if the session result is null or unsuccessful, or
     * if the upload fails. The session is ended only after a successful upload, and disconnect
     * runs in every case once connected.
     */
    private boolean createAndUploadPages() throws InterruptedException {
        Utilities.fullGC();
        String viewerHashName = null;
        File tempDir = new File(Utilities.getSoftwareAppTempDir());
        BookUpload bookUpload = new BookUpload(null);
        boolean success = bookUpload.connect();
        if (success) {
            try {
                StartViewerUploadSessionResult result = bookUpload.startViewerUploadSession(viewerHash, userName, passWord);
                success = result != null && result.isSuccess();
                if (success) {
                    sessionID = result.getSessionID();
                    viewerURL = result.getViewerURL();
                    // The returned file list is not used, because upload sends the whole temp
                    // folder.
                    createPageFiles(tempDir, result.getDesiredPageImagesWidth(), result.getDesiredPageImagesHeight(), result.getDesiredPageImagesQuality());
                    // Hidden through a zero-delay timer so the hide runs on the event thread.
                    hideProgressBar(0);
                    success = bookUpload.upload(tempDir);
                    if (success) bookUpload.endViewerUploadSession();
                }
            } finally {
                bookUpload.disconnect();
            }
        }
        Utilities.fullGC();
        return success;
    }

    /**
     * One-shot Swing timer; the hide runs on the event thread after msdelay milliseconds.
     */
    private void hideProgressBar(int msdelay) {
        Timer progressbarTimer = new Timer(msdelay, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                Utilities.hideProgressBar();
            }
        });
        progressbarTimer.setRepeats(false);
        progressbarTimer.start();
    }

    private ArrayList<String> createPageFiles(File tempDir, int imagesWidth, int imagesHeight, float imagesQuality) {
        // The folder is cleared first because the whole folder is uploaded; leftover files from an
        // earlier run would otherwise be sent with the new pages.
        Utilities.deleteFolderContent(tempDir, false);
        return createImages(imagesWidth, imagesHeight, imagesQuality);
    }
}
