/*
 * Builds a Swing preview tab for a calendar book, showing the cover alone or pairs of pages
 * stacked one above the other with binding strips drawn on their edges. Pages are rendered on
 * demand or in advance on the application thread pool into page-<index>.jpg files in the
 * application temp folder. Their paths are cached in renderedImageFileList, and syncJWindow serves
 * both as the render window and as the lock that makes renders run one at a time. show must run
 * first: it resets the cache and temp folder, builds pagesToShow and the drop list, and starts
 * rendering. Buttons, arrow keys and the drop list all move currentPageIndex, and a change of drop
 * list selection is what leads to showPage.
 */
package com.ixvitec.bookdesigner.gui.calendar;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PagePrint;
import com.ixvitec.bookdesigner.gui.PreviewTabInterface;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.JPanelWithTopShadowGradient;
import com.ixvitec.bookdesigner.util.swing.StretchedImagePanel;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.gui.ListCellWithSeparatorRenderer;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class CalendarPreviewTab implements PreviewTabInterface {

    private static final Logger logger = Log.getLogger();

    /** Preview page width/height ratio */
    public static final double PREVIEW_PAGE_RATIO_NOT_CROP = 1.29411764705882352941176470588235d;

    // ********************************************************************************
    // PRIVATE VARIABLES
    // ********************************************************************************

    // view width/height ratio
    private static final double PREVIEW_PAGE_RATIO = 1.29411764705882352941176470588235d;

    // percentage of panel height and width that the pages take on screen
    private static final double PAGE_WIDTH_PROP = 0.9;
    private static final double PAGE_HEIGHT_PROP = 0.9;

    // page max height: 700 pixels , full width is then calculated with PREVIEW_PAGE_RATIO
    private static final int MAX_PAGE_HEIGHT = 700;

    // to leave some space at the bottom of the navigation panel
    private static final int VERTICAL_SPACE_HEIGHT = 25;

    // between the two pages
    private static final int SPACE_BETWEEN_PAGES = 8;

    /**
     * A bare file name, so File resolves it against the process working directory; addLogoPage
     * maps it only if it exists there.
     */
    private static final String LOGO_PREVIEW_FILENAME = "logopreview.jpg";

    // book preview
    private JPanel panel;
    private JPanel previewPanel;
    private JPanel navPanel;
    private MainWindow mainWindow;
    private Book book;
    /**
     * Maps a preview index (0 is the cover) to the path of its rendered JPEG. It is a Hashtable
     * because pool tasks add entries while the event thread reads them in showPage and drawPage. A
     * missing key means the page has not been rendered since the last show.
     */
    private Hashtable<Integer, String> renderedImageFileList;
    /**
     * Element i holds the 1-based book page number i + 1, so preview index and drop list index are
     * the same and book.getPage receives pagesToShow.get(i).
     */
    private ArrayList<Integer> pagesToShow;
    /**
     * Prefetch tasks on the pool read this field when they run, not when they are submitted.
     */
    private int currentPageIndex;

    // navigation tool bar
    private JButton previousPageButton;
    private JButton nextPageButton;
    private JComboBox navPageDropList;

    // hidden java window used for page rendering and as the rendering lock
    private JWindow syncJWindow;

    /**
     * Strip drawn along the top edge of the cover and of each lower page; it stays null if its
     * image resource could not be loaded.
     */
    private JPanel calendarBindingDecorationTop;

    /**
     * Strip drawn along the bottom edge of each upper, non-cover page; it stays null if its image
     * resource could not be loaded.
     */
    private JPanel calendarBindingDecorationBottom;

    /**
     * Static, so every instance shares it; show sets it only after getting a non-null book and a
     * built preview panel.
     */
    private static boolean hasBeenShown = false;

    public static boolean hasBeenShown() {
        return hasBeenShown;
    }

    private static void setHasBeenShown(boolean isShown) {
        hasBeenShown = isShown;
    }

    // ********************************************************************************
    // PRIVATE METHODS
    // ********************************************************************************

    private void createBookImage(final int pageIndex) {
        // Renders one preview index to page-<index>.jpg and records its path. Indices outside
        // pagesToShow are ignored, so callers can prefetch neighbours such as currentPageIndex - 3
        // without bounds checks. The work runs under the syncJWindow lock, so background
        // prefetches and on-demand renders from showPage run one at a time, and no other render
        // can write the same file between the existence check and the save.
        if(pageIndex < 0 || pageIndex > pagesToShow.size() - 1) {
            return;
        }
        synchronized(syncJWindow) {
            String tempDir = Utilities.getSoftwareAppTempDir();
            String filename = String.format("page-%d.jpg", pageIndex);
            File destFile = new File(tempDir, filename);
            if (destFile.exists()) {
                // already rendered
                return;
            }
            try {
                // Uses the same sizing as showPage so the image matches the slot it is stretched
                // into: a 600 px tall preview panel gives 540 x 698, while any panel taller than
                // about 778 px is capped at 700 x 905.
                int pageHeight = (int) Math.min(
                        PAGE_HEIGHT_PROP * previewPanel.getHeight(), MAX_PAGE_HEIGHT);
                int pageWidth = (int) (pageHeight * PREVIEW_PAGE_RATIO);
                // pagesToShow turns the 0-based preview index into the 1-based page number; if the
                // book returns no page, nothing is written or recorded.
                Page page = book.getPage(pagesToShow.get(pageIndex));
                if (page != null) {
                    BufferedImage bimage = null;

                    // syncJWindow is passed as the rendering window, which is why it doubles as
                    // the lock.
                    bimage = Utilities.createPageProxy(bimage, page, pageWidth, pageHeight, syncJWindow,
                            PagePrint.RenderOption.QUALITY);
                    // Saved at full quality because showPage stretches this file back to its slot
                    // size.
                    JPEGManipulation.saveAsJPEG(destFile, bimage, 1.0f);
                    // Deletion at JVM exit comes on top of the folder wipe done by the constructor
                    // and by show.
                    destFile.deleteOnExit();
                    renderedImageFileList.put(pageIndex, destFile.toString());
                    logger.debug("Preview - created image for page " + pageIndex);
                }
            } catch (Exception ioe) {
                // This may run on a pool thread, so the progress bar is hidden through a Swing
                // timer and the dialog is posted with invokeLater; the message replaces __PAGENO__
                // with the 1-based page number.
                logger.error("Exception creating preview page: ", ioe);
                hideProgressBar(10);
                final String message = Resource.BUNDLE
                                        .getString("PROBLEM_CREATING_PREVIEW_PAGE")
                                        .replace(
                                                "__PAGENO__",
                                                Integer.toString(pagesToShow.get(pageIndex)))
                                        + "\n" + "\n" + ioe.toString();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(null, message);
                    }
                });
            }
        }
    }

    /**
     * Pads the rendered page map with a white filler page when pageCount is even, then maps the
     * logo file after it if that file exists. With pageCount 12 the filler goes to index 13 and
     * the logo to 14; with 13 the logo goes straight to 14. The filler is drawn at the current
     * preview page size.
     */
    private void addLogoPage(int pageCount) {
        boolean evenNumberOfPages = (pageCount % 2) == 0;
        String tempDir = Utilities.getSoftwareAppTempDir();

        int pageHeight = (int) Math.min(
                PAGE_HEIGHT_PROP * previewPanel.getHeight(), MAX_PAGE_HEIGHT);
        int pageWidth = (int) (pageHeight * PREVIEW_PAGE_RATIO);

        if(evenNumberOfPages) {
            // create a blank page for page counting
            String filename = new StringBuffer(15).append("page-").append(++pageCount).append(
                    ".jpg").toString();

            File destFile = new File(tempDir, filename);
            renderedImageFileList.put(pageCount, destFile.toString());
            destFile.deleteOnExit();

            BufferedImage bufimage = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = bufimage.createGraphics();
            try {
                g2d.setColor(Color.white);
                g2d.fillRect(0, 0, pageWidth, pageHeight);
            } finally {
                // Disposing in finally releases the graphics context even if the fill throws.
                g2d.dispose();
            }
            JPEGManipulation.saveAsJPEG(destFile, bufimage, 1.0f);
        }

        // add logo preview page if the file is present
        File logoPreviewFile = new File(LOGO_PREVIEW_FILENAME);
        if(logoPreviewFile.exists()) {
            renderedImageFileList.put(++pageCount, logoPreviewFile.toString());
        }
    }

    private void hideProgressBar(int msdelay) {
        // A one-shot Swing Timer runs Utilities.hideProgressBar on the event thread after msdelay
        // ms, so pool threads may call this method. A delay of 0 still waits until events already
        // queued have run.
        Timer progressbarTimer = new Timer(msdelay, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                Utilities.hideProgressBar();
            }
        });
        progressbarTimer.setRepeats(false);
        progressbarTimer.start();
    }

    private void deleteTempFolder() {
        File tempDir = new File(Utilities.getSoftwareAppTempDir());
        // createBookImage skips files that already exist, so clearing this folder keeps it from
        // reusing a page image left by an earlier book or session.
        Utilities.deleteFolderContent(tempDir, false);
    }

    private void createFirstPreviewImages() {
        // Renders indices 1 to 3 in the background and then, back on the event thread, shows
        // currentPageIndex. The cover, index 0, is not rendered here; showPage renders it on
        // demand.
        Application.threadPool().submit(new Runnable() {
            @Override
            public void run() {
                createBookImage(1);
                createBookImage(2);
                createBookImage(3);

                // show first pages now
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        pagesCreationCompleted();
                    }
                });
            }
        });
    }

    private void pagesCreationCompleted() {
        showPage(currentPageIndex);
    }

    private void showPage(int pageIndex) {
        // Rebuilds previewPanel for one preview index: either the cover alone, or the current page
        // stacked with its partner. Missing images are rendered on the calling thread, which
        // blocks while a background render holds the syncJWindow lock. The finally block
        // re-enables the navigation controls that onNavPageItemSelected disabled and hides the
        // progress bar, even if layout throws.
        try {
            previewPanel.removeAll();

            boolean pageaReady = renderedImageFileList.containsKey(pageIndex);
            if (!pageaReady) {
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                try {
                    if(!pageaReady) {
                        createBookImage(pageIndex);
                    }
                } finally {
                    panel.setCursor(Cursor.getDefaultCursor());
                }
            }

            // The partner is the page before a bottom page and the page after any other page. For
            // index 0 the partner is computed but not used, because the cover is shown alone.
            boolean isBottomPage = CalendarProject.isBottomPage(pageIndex + 1); // page numbering is 1-based in the api
            int otherPageIndex = isBottomPage ? pageIndex - 1 : pageIndex + 1;

            if(pageIndex > 0) {
                boolean pagebReady = renderedImageFileList.containsKey(otherPageIndex);
                try {
                    panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    if(!pagebReady) {
                        createBookImage(otherPageIndex);
                    }
                } finally {
                    panel.setCursor(Cursor.getDefaultCursor());
                }
            }

            int panelWidth = previewPanel.getWidth();
            int panelHeight = previewPanel.getHeight();

            int pageHeight = (int) Math.min(
                    PAGE_HEIGHT_PROP * panelHeight, MAX_PAGE_HEIGHT);

            int pageWidth = (int) (pageHeight * PREVIEW_PAGE_RATIO);
            if (pageIndex == 0) {
                // draw cover page
                int pagex = panelWidth / 2 - pageWidth / 2;
                int pagey = (panelHeight - pageHeight) / 2;
                drawPage(pageIndex, pagex, pagey, pageWidth, pageHeight);
            } else {
                // draw page
                int pagex = (panelWidth - pageWidth) / 2;
                // A pair starts a quarter of the spare height down, and a bottom current page
                // takes the lower slot so its partner can go above it. With a 600 px panel and 540
                // px pages the top slot is at y 15 and the lower one at 563.
                int pagey = (panelHeight - pageHeight) / 4;
                if (isBottomPage) {
                    // current page goes in the bottom slot
                    pagey += pageHeight + SPACE_BETWEEN_PAGES;
                }
                drawPage(pageIndex, pagex, pagey, pageWidth, pageHeight);

                if (isBottomPage) {
                    // other page goes above
                    pagey -= pageHeight + SPACE_BETWEEN_PAGES;
                } else {
                    // other page goes below
                    pagey += pageHeight + SPACE_BETWEEN_PAGES;
                }
                drawPage(otherPageIndex, pagex, pagey, pageWidth, pageHeight);
            }

            // Components were removed and added on a null-layout panel, so validate and repaint
            // are needed for the change to appear.
            previewPanel.validate();
            previewPanel.repaint();
        } finally {
            // The next button is enabled only below the last index and the previous button only
            // above the cover.
            nextPageButton.setEnabled(currentPageIndex < pagesToShow.size() - 1);
            navPageDropList.setEnabled(true);
            previousPageButton.setEnabled(currentPageIndex > 0);
            hideProgressBar(0);
        }
    }

    private void drawPage(int pageIndex, int x, int y, int width, int height) {
        // Adds the stored image for pageIndex as a stretched panel at the given bounds, plus one
        // binding strip. When the index has no rendered path or its file is gone, it only logs.
        // Each strip is a single shared component, so adding it again moves it. Within a pair the
        // upper page takes the bottom strip and the lower page the top strip, so each strip is
        // used once.
        String pathname = renderedImageFileList.get(pageIndex);
        if(pathname != null) {
            final File imageFile = new File(pathname);
            if (imageFile != null && imageFile.exists())
                {
                BufferedImage image = JPEGManipulation.readBufferedImage(imageFile);

                // simple stretching of the rendered image
                StretchedImagePanel pagePanel = new StretchedImagePanel(image, true);

                previewPanel.add(pagePanel);

                if(pageIndex >= 0) {
                    // add decoration binding on top of the page
                    if(pageIndex != 0 && !CalendarProject.isBottomPage(pageIndex + 1)) {
                        previewPanel.add(calendarBindingDecorationBottom);
                        // Z order 0 places the strip in front of the page panel, so it is painted
                        // over the page edge.
                        previewPanel.setComponentZOrder(calendarBindingDecorationBottom, 0);
                        Dimension calendarBindingDecorationTopDimension = calendarBindingDecorationBottom.getPreferredSize();
                        // The strip keeps its preferred aspect ratio at the page width. For
                        // example, a preferred 800 x 40 strip over a 698 px page becomes 34 px
                        // tall and overhangs the page bottom by 4 px.
                        double ratio = (double) calendarBindingDecorationTopDimension.width / calendarBindingDecorationTopDimension.height;
                        int scaledHeight = (int)(width/ratio);
                        calendarBindingDecorationBottom.setBounds(x + 1, y + height - scaledHeight + 4, width, scaledHeight);
                    } else {
                        previewPanel.add(calendarBindingDecorationTop);
                        previewPanel.setComponentZOrder(calendarBindingDecorationTop, 0);
                        Dimension calendarBindingDecorationTopDimension = calendarBindingDecorationTop.getPreferredSize();
                        double ratio = (double) calendarBindingDecorationTopDimension.width / calendarBindingDecorationTopDimension.height;
                        int scaledHeight = (int)(width/ratio);
                        // The top strip overhangs the page top by 4 px and, like the bottom one,
                        // is shifted 1 px to the right.
                        calendarBindingDecorationTop.setBounds(x + 1, y - 4, width, scaledHeight);
                    }
                }
                pagePanel.setBounds(x, y, width, height);
            } else {
                logger.debug("Preview - file not found... " + imageFile.getAbsolutePath());
            }
        } else {
            logger.debug("Preview - image not rendered... " + pageIndex);
        }
    }

    /** Create the navigation panel with the navigation buttons **/
    private JPanel createNavPanel() {

        // Create navigation buttons
        previousPageButton = UI.createFlatButton(
            new ImageIcon(Application.getImageResource("24_previous_page", "png")),
            new ImageIcon(Application.getImageResource("24_previous_page_roll", "png")),
            new ImageIcon(Application.getImageResource("24_previous_page_click", "png")),
            Resource.BUNDLE.getString("NAV_TOOLBAR_PREVIOUS_BUTTON"),
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onPreviousPage();
                }
            });
        // This icon shows while showPage keeps the button disabled on the cover.
        previousPageButton.setDisabledIcon(new ImageIcon(Application.getImageResource("24_previous_page_disabled", "png")));

        nextPageButton = UI.createFlatButton(
            new ImageIcon(Application.getImageResource("24_next_page", "png")),
            new ImageIcon(Application.getImageResource("24_next_page_roll", "png")),
            new ImageIcon(Application.getImageResource("24_next_page_click", "png")),
            Resource.BUNDLE.getString("NAV_TOOLBAR_NEXT_BUTTON"),
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onNextPage();
                }
            });
        nextPageButton.setDisabledIcon(new ImageIcon(Application.getImageResource("24_next_page_disabled", "png")));

        // Create Page Drop List
        navPageDropList = new JComboBox();
        navPageDropList.setToolTipText(Resource.BUNDLE.getString("NAV_TOOLBAR_PAGE_DROP_LIST"));
        // Up to 24 entries are visible before the list scrolls.
        navPageDropList.setMaximumRowCount(24);
        navPageDropList.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The combo box also sends a DESELECTED event for the old item; only the selection
                // of the new one is acted on.
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    onNavPageItemSelected(e);
                }
            }
        });
        navPageDropList.setRenderer(
                new ListCellWithSeparatorRenderer(navPageDropList.getRenderer(), false));


        // Layout them into a toolbar
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        // The toolbar and outer panel are transparent so the shadow gradient of the main panel
        // shows through.
        toolbar.setOpaque(false);
        toolbar.add(previousPageButton);
        toolbar.add(navPageDropList);
        toolbar.add(nextPageButton);

        // The spacer sits below the toolbar and keeps VERTICAL_SPACE_HEIGHT pixels between the
        // controls and the pages.
        JPanel verticalSpacer = new JPanel();
        verticalSpacer.setPreferredSize(new Dimension(25, VERTICAL_SPACE_HEIGHT));
        verticalSpacer.setOpaque(false);

        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(toolbar, BorderLayout.CENTER);
        panel.add(verticalSpacer, BorderLayout.SOUTH);

        return panel;
    }

    private void onPreviousPage() {
        // The button and the left arrow key both call this; the isEnabled check ignores key
        // presses while the controls are disabled during a page change. Changing the drop list
        // selection fires its item listener, which is what shows the page. The pool task then
        // prerenders the three indices before the new one, and createBookImage skips those out of
        // range.
        if(previousPageButton.isEnabled() && currentPageIndex > 0) {
            currentPageIndex--;
            adjustNavPageDropListSelection();
            Application.threadPool().submit(new Runnable() {
                @Override
                public void run() {
                    createBookImage(currentPageIndex - 1);
                    createBookImage(currentPageIndex - 2);
                    createBookImage(currentPageIndex - 3);
                }
            });
        }
    }

    private void onNextPage() {
        // The button is enabled only below the last index, which is the tighter of the two limits
        // here; prerendering covers the three indices after the new one.
        if(nextPageButton.isEnabled() && currentPageIndex < pagesToShow.size() + 2) {
            currentPageIndex++;
            adjustNavPageDropListSelection();
            Application.threadPool().submit(new Runnable() {
                @Override
                public void run() {
                    createBookImage(currentPageIndex + 1);
                    createBookImage(currentPageIndex + 2);
                    createBookImage(currentPageIndex + 3);
                }
            });
        }
    }

    /**
     * Show a given customized book from the list of book customizations in the current book.
     * If the book name is not found in the book customization list, or if no customization is present,
     * the base book is displayed instead.
     *
     * @param selectedName The name of the project customization to show
     */
    public void selectBook(String selectedName) {
        // Stays silent until show has stored a book, since the project and its customizations come
        // from that book. The finally block resets the cursor on both return paths.
        if (book == null) {
            return;
        }
        try {
            setWaitCursor();

            Project project = book.getProject();
            for (Book b : project.getBookCustomizations()) {
                if (b.getCustomizationName().equals(selectedName)) {
                    // show ignores its index argument and starts again at the cover.
                    show(b, currentPageIndex);
                    return;
                }
            }
            show(project.getBaseBook(), currentPageIndex);
        } finally {
            resetCursor();
        }
    }

    /** Reset main window's cursor to the regular arrow cursor. */
    public void resetCursor() {
        mainWindow.setCursor(Application.DEFAULT_CURSOR);
    }

    /** Set main window's cursor to the wait cursor (e.g. an hour glass). */
    public void setWaitCursor() {
        mainWindow.setCursor(Application.WAIT_CURSOR);
    }


    /** Update the navigation toolbar with up-to-date data from the book */
    private void updateNavToolbar() {
        // A new model replaces the whole list; DefaultComboBoxModel built from an array selects
        // its first item, the cover.
        ListItem[] navPageList = getNavPageDropList();
        navPageDropList.setModel(new DefaultComboBoxModel(navPageList));
    }

    /** Return the array of pages to include in the navigation page drop list */
    private ListItem[] getNavPageDropList() {
        // Builds one entry per preview index and relies on pagesToShow having at least one element
        // for the cover entry at 0. Entry i names the month of page number i + 1, and odd indices
        // are marked as photo pages: index 1 (page 2) gets the photo label, index 2 (page 3) gets
        // the plain month name.
        ListItem[] list = new ListItem[pagesToShow.size()];
        CalendarProject calendarProject = book.getProject().getCalendarProject();
        list[0] = new ListItem(Resource.BUNDLE.getString("NAV_TOOLBAR_COVER"), 0);
        for(int i = 1; i < pagesToShow.size(); i++) {
            int monthIndex = calendarProject.getMonthIndexFromPageNumber(i + 1);
            Calendar date = calendarProject.getDateFromMonthIndex(monthIndex);
            String monthName = CalendarProject.getMonthDateString(date);
            String text = monthName;
            if(i % 2 != 0) {
                // odd pages are the photo pages
                text = monthName + " (photo)";
            }
            list[i] = new ListItem(text, i);
        }
        return list;
    }

    /** Class to put drop list items into the JComboBox so as to present to the user a friendly
     * name and actually pass the page index to it */
    static class ListItem {
        /**
         * toString supplies the text the combo box displays, and pageIndex carries the preview
         * index back to onNavPageItemSelected.
         */
        public final String str;
        public final int pageIndex;
        public ListItem(String str, int i) { this.str = str; pageIndex = i; }
        @Override
        public String toString() { return str; }
    }

    private void onNavPageItemSelected(ItemEvent e) {
        // only react to selection events
        if(e.getStateChange() == ItemEvent.SELECTED) {
            ListItem item = (ListItem)e.getItem();
            onNavPageItemSelected(item.pageIndex);
        }
    }

    private void onNavPageItemSelected(int pageIndex) {
        // The controls stay disabled while the page renders and is laid out; showPage's finally
        // block turns them back on based on the new index.
        nextPageButton.setEnabled(false);
        navPageDropList.setEnabled(false);
        previousPageButton.setEnabled(false);
        currentPageIndex = pageIndex;

        showPage(currentPageIndex);
        // Moves focus off the drop list and onto the preview.
        previewPanel.requestFocus();
    }

    private void adjustNavPageDropListSelection() {
        // Choosing a different index fires the drop list's item listener, which runs showPage;
        // choosing the index already selected fires nothing.
        navPageDropList.setSelectedIndex(currentPageIndex);
    }

    // ********************************************************************************
    // CONSTRUCTOR
    // ********************************************************************************

    /**
     * Initialize book preview and page navigation tool bar
     */
    public CalendarPreviewTab(MainWindow mainWindow) {
        // Builds the UI, but nothing is shown until show is called with a book.
        this.mainWindow = mainWindow;

        // create the hidden window used for rendering
        syncJWindow = new JWindow();

        // Initialize GUI
        panel = new JPanelWithTopShadowGradient(new BorderLayout());
        panel.setBorder(new EmptyBorder(4, 0, 0, 0));
        // Null layout, because drawPage places each page and binding strip with setBounds.
        previewPanel = new JPanel(null);
        previewPanel.setOpaque(false);

        navPanel = createNavPanel();

        panel.add(previewPanel, BorderLayout.CENTER);
        panel.add(navPanel, BorderLayout.NORTH);

        Utilities.prepareProgressBar(Application.getProgressProcessing(), 0, Color.white);

        renderedImageFileList = new Hashtable<Integer, String>();

        // Done before any rendering, so no page file from an earlier run is picked up.
        deleteTempFolder();

        // Navigation keyboard hooks
        panel.registerKeyboardAction(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        onPreviousPage();
                    }
                },
                KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // WHEN_IN_FOCUSED_WINDOW lets the arrow keys page through the preview whenever the window
        // has focus, not only when this panel does.
        panel.registerKeyboardAction(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        onNextPage();
                    }
                },
                KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // create calendar binding decorations
        BufferedImage imageCalendarBindingTop = Application.getBufferedImageResource("anneaux_calendrier_bas", "png");
        // If a resource is missing, the matching decoration stays null.
        if(imageCalendarBindingTop != null) {
            calendarBindingDecorationTop = new StretchedImagePanel(imageCalendarBindingTop);
        }
        BufferedImage imageCalendarBindingBottom = Application.getBufferedImageResource("anneaux_calendrier_haut", "png");
        if(imageCalendarBindingBottom != null) {
            calendarBindingDecorationBottom = new StretchedImagePanel(imageCalendarBindingBottom);
        }
    }

    // ********************************************************************************
    // COMPONENT METHODS
    // ********************************************************************************

    /**
     * Returns the book preview panel
     *
     * @return the book preview panel
     */
    @Override
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Replaces the displayed book and always restarts at the cover; the index argument is ignored.
     * Clearing the map and temp folder under the syncJWindow lock first waits for any render in
     * progress to finish. Page numbers 1 to getPageCount become preview indices 0 upward; with no
     * pages, nothing is scheduled.
     */
    @Override
    public void show(Book book, int ignored) {
        this.book = book;
        if(book == null || previewPanel == null) {
            return;
        }

        previewPanel.removeAll();
        synchronized(syncJWindow) {
            renderedImageFileList.clear();
            deleteTempFolder();
        }
        currentPageIndex = 0;
        pagesToShow = new ArrayList<Integer>();

        for(int i = 1; i <= book.getPageCount(); i++) {
            pagesToShow.add(Integer.valueOf(i));
        }

        if(pagesToShow.size() > 0) {
            Utilities.prepareProgressBar(Application.getProgressProcessing(), 0, Color.white);
            Utilities.showProgressBar(0);
            Utilities.updateProgressBar(0, true);
            updateNavToolbar();
            adjustNavPageDropListSelection();
            // This task shows the current page once indices 1 to 3 are rendered.
            createFirstPreviewImages();

            // create remaining images in background
            Application.threadPool().submit(new Runnable() {
                @Override
                public void run() {
                    createBookImage(currentPageIndex - 1);
                    createBookImage(currentPageIndex + 1);
                    createBookImage(currentPageIndex + 2);
                }
            });
        }

        setHasBeenShown(true);
    }
}
