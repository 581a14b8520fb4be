package com.ixvitec.bookdesigner.util;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.util.Config;
import com.ixvitec.util.ConfigKeys;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Exports the current Project to a folder, then zips the folder.
 *  
 */
public class ExportProject implements ProgressListener {

    /**
     * The main window giving us context.
     */
    private MainWindow mainWindow;

    /**
     * Full path to the ZIPPED folder we'll create. Always ends with ".dat".
     */
    private String pathname;

    /**
     * Email address passed along to the export.
     */
    private String email;

    /**
     * Selected books to export.
     */
    private List<Book> selectedBooks;

    /**
     * Zips only the top level of the project's print folder into pathname. The constructor ensures
     * pathname ends with ".dat". Callers here ignore the returned file.
     */
    private File zipPrintFolder(final String projectName) throws IOException {
        File printFolder = new File(Utilities.getProjectPrintDir(projectName));

        File zipfile = new File(pathname);
        Utilities.zipDirOneLevel(printFolder, zipfile);

        return zipfile;
    }

    /**
     * Creates a new export of the current project and prepares the progress
     * bar.
     * 
     * @param mainWindow
     *            The main window giving us context.
     * @param pathname
     *            Full path to the ZIPPED folder we'll create. ".dat" is
     *            appended if missing.
     * @param email
     *            Email address passed along to the export.
     * @param selectedBooks
     *            Selected books to export.
     * @throws HeadlessException
     */
    public ExportProject(final MainWindow mainWindow, final String pathname,
            final String email, List<Book> selectedBooks) throws HeadlessException {
        this.mainWindow = mainWindow;
        this.pathname = pathname;
        // The suffix test is case-sensitive: "book" becomes "book.dat", "book.dat" stays as is,
        // and "book.DAT" becomes "book.DAT.dat".
        if (!pathname.endsWith(".dat")) {
            this.pathname = pathname + ".dat";
        }
        this.email = email;
        this.selectedBooks= selectedBooks;
        // The bar is only prepared here. go() shows it at 0 and progressUpdate() fills it.
        Utilities.prepareProgressBar(Application.getProgressExportImage(), 0,
                Color.WHITE);
    }

    /**
     * Returns at once and does the work on the thread pool. completed is called on the Swing
     * thread only after a successful export, whether the user picks OK or Cancel. It is never
     * called on either failure path.
     */
    public void go(final ActionListener completed) {
        Utilities.showProgressBar(0);

        // Run the export on the thread pool so that go() returns right away.
        final ProgressListener listener= this;
        // This instance is passed as the listener, so the export's progress drives the bar through
        // progressUpdate().
        Application.threadPool().submit(new Runnable() {
            public void run() {
                try {
                    String projectName = mainWindow.getProjectName();

                    // Create out ordered prints in the background.
                    BookFactory.exportProjectForPrint(mainWindow
                            .getCurrentProject(), selectedBooks, email, false,
                            null, "PHOTOBOOK", listener);

                    // zip folder
                    zipPrintFolder(projectName);

                    // The bar is hidden before switching back to the Swing thread, so it is gone
                    // when the dialog opens.
                    Utilities.hideProgressBar();

                    // and back to Swing thread
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            String msg = Resource.BUNDLE
                                    .getString("EXPORT_DAT_PROJECT_DONE");
                            
                            String urlString = Config.get(ConfigKeys.EXTERNAL_PING_SERVER_URL)+"uploadredirect.jsp?language="+Application.getLanguage();
                            // The second site is tried only if the first cannot be reached.
                            // urlString keeps the second address even when that check also fails,
                            // so the message always names one of the two sites.
                            boolean success = Utilities.checkInternetConnection(urlString);
                            if(!success){
                            	Utilities.print("Cannot connect to first upload site: "+urlString);
                                urlString = Config.get(ConfigKeys.EXTERNAL_PING_SERVER_URL)+"upload?language="+Application.getLanguage();
                    			success = Utilities.checkInternetConnection(urlString);
                    			if(success){
									Utilities.print("Connected to second upload site: "+urlString);
								} else {
									Utilities.print("Cannot connect to second upload site: "+urlString);
								}
							}

                            // The bundled text holds the placeholders __FILENAME__ and __URL__.
                            msg = msg.replace("__FILENAME__", pathname).replace(
                                    "__URL__", urlString);

                            int result = JOptionPane.showConfirmDialog(
                                    mainWindow, msg, "Export",
                                    JOptionPane.OK_CANCEL_OPTION);
                            String url = null;
                            if (result == JOptionPane.OK_OPTION) {
                                // Every backslash in the URL becomes a slash. For example, a
                                // pathname of C:\out\book.dat is sent as &path=C:/out/book.dat.
                                url = new StringBuffer(urlString).append("&path=")
                                        .append(pathname).toString().replace(
                                                '\\', '/');
                                Utilities.launchBrowser(url);
                            }

                            // The listener gets a null event, so it must not read from it.
                            if (completed != null) {
                                completed.actionPerformed(null);
                            }

                        }
                    });

                } catch (InterruptedException e) {
                    Utilities.hideProgressBar();
                    // An interrupt is only logged. No dialog is shown.
                    Utilities.print("ExportProject - InterruptedException:"
                            + e.toString());
                } catch (Exception e) {
                    Utilities.hideProgressBar();
                    // Any other failure, including zip I/O, is logged and shown to the user on the
                    // Swing thread.
                    final String msg = "(ExportProject) "
                            + Resource.BUNDLE
                                    .getString("ORDER_UPLOAD_PREPARE_ERROR")
                            + e.toString();

                    // then jump back on Swing thread to show the error.
                    Utilities.print(msg);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(mainWindow, msg);
                        }
                    });

                }
            }
        });
    }

    /// ========== ProgressListener implementation ==============
    private int progressListenerNumberOfProgressGroups = 1;

    private int currentProgressGroup;

    /**
     * Progress groups are only stored here. progressUpdate() never reads them.
     */
    public int getCurrentProgressGroup() {
        return currentProgressGroup;
    }

    public void setCurrentProgressGroup(int currentProgressGroup) {
        this.currentProgressGroup = currentProgressGroup;
    }

    public int getNumberOfProgressGroups() {
        return this.progressListenerNumberOfProgressGroups;
    }

    public void setNumberOfProgressGroups(int numberOfProgressGroups) {
        this.progressListenerNumberOfProgressGroups = numberOfProgressGroups;
    }

    /**
     * Only the fraction is used, and page and totalPages are ignored. The cast truncates, so 0.429
     * shows as 42 and 0.999 as 99.
     */
    public void progressUpdate(int page, int totalPages, double progress)
            throws InterruptedException {
        Utilities.updateProgressBar((int) (progress * 100), true);
    }

    public void progressComplete() {
        // No-op, the progress bar is hidden in go() method.
    }

}
