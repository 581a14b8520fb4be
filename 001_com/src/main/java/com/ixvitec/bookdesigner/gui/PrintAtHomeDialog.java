/*
 * Lists a thumbnail and checkbox for every non-empty page of a Book, and prints the checked pages.
 * On Print, a pool thread renders each checked page to a large JPEG in the app temp directory and
 * queues the files as landscape letter pages in a Java print job. The constructor must run
 * $$$setupUI$$$ before anything else, then fill the scroll pane through createPageIcons.
 * createPageIcons builds pageCheckerList, which selectAll, getCheckedPageCount and createImages
 * all walk. The shared progress bar is prepared in the constructor, shown by print, advanced from
 * createImages through invokeLater and hidden after a delay by launchPrinting.
 */
package com.ixvitec.bookdesigner.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Print at home dialog.
 */
public class PrintAtHomeDialog extends JDialog {

  /**
   * Pixel size of each rendered page; 3300:2550 is the same ratio as the 792:612 landscape
   * imageable area in launchPrinting, so PageImage stretches it without distortion.
   */
  private static final int EMAIL_IMAGE_WIDTH =  3300;
  private static final int EMAIL_IMAGE_HEIGHT = 2550;
  /**
   * Used both for the scroll content height and the scroll increments, so one unit step moves
   * about one row of cells.
   */
  private static final int CELL_HEIGHT = 145;

  private MainWindow      mainWindow;
  private Book            book;
  /**
   * Holds one checker per non-empty page, in book order; the pool thread in print also reads it
   * after the dialog is disposed.
   */
  private ArrayList<PageChecker>  pageCheckerList;
  private JPanel mainPanel;
  private JScrollPane selectionScrollPane;
  private JButton cancelButton;
  private JButton printButton;
  private JButton selectAllButton;



  /**
   * A checkbox that keeps its Page, so a selected box leads straight to the page to render, with
   * no index bookkeeping.
   */
  private class PageChecker extends JCheckBox {
    Page page;
    public PageChecker(Page page) {
      this.page = page;
    }
  }


  private JPanel createPageIcons() {
    JPanel scrollContent = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 20));
    int pageCount = book.getPageCount();
    // Off-screen window passed to createPageProxy as a rendering host for the thumbnails; disposed
    // after the loop.
    JWindow tempWindow = new JWindow();
    for(int i = 1; i <= pageCount; i++) {
      Page page = book.getPage(i);
      // Null or empty pages get no cell and no checker, so the list can be shorter than the page
      // count.
      if (page!=null && !page.isEmpty()) {
        BufferedImage pageProxy = Utilities.createPageProxy(null, page, 120, 90, tempWindow, PagePrint.RenderOption.FAST);
        JLabel pageLabel = new JLabel(new ImageIcon(pageProxy));
        pageLabel.setPreferredSize(new Dimension(120, 95));

        // Store the checkbox in the checker list
        PageChecker checker = new PageChecker(page);
        JPanel checkPanel = new JPanel(new FlowLayout());
        checkPanel.setPreferredSize(new Dimension(120, 25));
        checkPanel.add(checker);
        pageCheckerList.add(checker);
        JPanel cell = new JPanel(new BorderLayout());
        cell.add(pageLabel, BorderLayout.CENTER);
        cell.add(checkPanel, BorderLayout.SOUTH);
        scrollContent.add(cell);
      }
    }
    // Assumes four cells per row and always adds one row for a partial last row, e.g. 9 cells
    // gives 1+9/4 = 3 rows = 435 px; 8 cells also gives 3 rows, one of them empty.
    scrollContent.setPreferredSize(new Dimension(508, CELL_HEIGHT * (1+scrollContent.getComponentCount()/4)));
    tempWindow.dispose();
    return scrollContent;
  }


  private void selectAll() {
    for(final PageChecker checker : pageCheckerList) {
      checker.setSelected(true);
    }
  }

  
  /**
   * Does nothing when no box is checked; otherwise shows the bar at 0 on the calling thread and
   * moves the slow rendering and printing onto the shared pool.
   */
  private void print() {
    final int checkedPageCount = getCheckedPageCount();
    if (checkedPageCount > 0) {
      Utilities.showProgressBar(0);
      Application.threadPool().submit(new Runnable() {
        public void run() {
          // Collects garbage around the batch because each rendered page is a full 3300x2550
          // image.
          Utilities.quickGC();
          ArrayList<String> attachList = createImages(checkedPageCount);
          launchPrinting(attachList);
          Utilities.quickGC();
        }
      });
    }
  }


  /**
   * Runs on the pool thread: the progress bar hide is posted to the event thread, and then the
   * print dialog opens from here.
   */
  private void launchPrinting(ArrayList<String> jpegFilenameList) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        hideProgressBar(50);
      }
    });

    // Prepare for page printing
    PrinterJob printJob = PrinterJob.getPrinterJob();
    printJob.setJobName("IxviTec BookDesigner - " + mainWindow.getProjectName());
    java.awt.print.Book printBook = new java.awt.print.Book();
    PageFormat documentPageFormat = new PageFormat();
    // Landscape on 612x792 paper makes the imageable area 792 wide and 612 high as PageImage sees
    // it, with zero margins, so each image fills the whole sheet.
    documentPageFormat.setOrientation(PageFormat.LANDSCAPE);
    Paper paper = new Paper();
    paper.setSize(612, 792);               // 8.5 x 11 inches (612 x 792 points)
    paper.setImageableArea(0, 0, 612, 792);
    documentPageFormat.setPaper(paper);

    // All pages share one PageFormat; page order follows the file list, which is book order.
    for(String pageJpegFilename : jpegFilenameList) {
      printBook.append(new PageImage(new File(pageJpegFilename)), documentPageFormat);
    }

    printJob.setPageable(printBook);
    // If the user cancels the dialog nothing is printed; print failures are only logged, and the
    // temp files stay until JVM exit.
    if (printJob.printDialog()) {
      try {
        printJob.print();
      }
      catch (Exception printException) {
        Utilities.print(printException.toString());
      }
    }
  }


  /**
   * Names files projectName-N.jpg, where N counts checked pages from 1, not book page numbers.
   * Returns their paths in book order, so the list size equals checkedPageCount.
   */
  private ArrayList<String> createImages(final int checkedPageCount) {
    final String projectName = mainWindow.getProjectName();
    String tempDir = Utilities.getSoftwareAppTempDir();
    ArrayList<String> attachList = new ArrayList<String>(checkedPageCount);
    BufferedImage bimage = null;
    JWindow tempWindow = new JWindow();
    int index = 1;
    for(PageChecker checker : pageCheckerList) {
      if (checker.isSelected()) {
        // Computed before index is incremented below, e.g. with 3 checked pages the bar reads 33,
        // 66, 100 as each page starts, not after it is saved.
        final int progress = (int)(index/(float)checkedPageCount * 100f);
        // progress is a final per-page copy, as required for capture by this Runnable posted to
        // the event thread.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            Utilities.updateProgressBar(progress);
          }
        });
        String filename = new StringBuffer(projectName.length()+10).append(projectName).append('-').append(index++).append(".jpg").toString();
        File destFile = new File(tempDir, filename);
        attachList.add(destFile.toString());
        // The files must outlive this method because the print job reads them later, so they are
        // removed only when the JVM exits.
        destFile.deleteOnExit();
        // The previous result is passed back as the first argument; it is null on the first page.
        bimage = Utilities.createPageProxy(bimage, checker.page, EMAIL_IMAGE_WIDTH, EMAIL_IMAGE_HEIGHT, tempWindow, PagePrint.RenderOption.QUALITY);
        JPEGManipulation.saveAsJPEG(destFile, bimage, 1f);
        Utilities.quickGC();
      }
    }
    tempWindow.dispose();
    return attachList;
  }


  /**
   * A one-shot Swing Timer, so the hide runs once on the event thread after msdelay milliseconds.
   */
  private void hideProgressBar(int msdelay) {
    Timer progressbarTimer = new Timer(msdelay, new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        Utilities.hideProgressBar();
      }
    });
    progressbarTimer.setRepeats(false);
    progressbarTimer.start();
  }


  /**
   * A linear scan of the checkboxes at the moment of the call; print takes this snapshot before
   * the background work starts.
   */
  private int getCheckedPageCount() {
    int count = 0;
    for(PageChecker checker : pageCheckerList) {
      if (checker.isSelected()) {
        count++;
      }
    }
    return count;
  }



  /**
   * Construct the dialog.
   */
  public PrintAtHomeDialog(MainWindow mainWindow, Book book) throws HeadlessException {
    // Makes the main window the dialog's owner.
    super(mainWindow);
    // Must come first: it assigns mainPanel, selectionScrollPane and the three buttons used below.
    $$$setupUI$$$();
    this.mainWindow = mainWindow;
    this.book = book;
    // Must exist before createPageIcons, which adds to it.
    pageCheckerList = new ArrayList<PageChecker>();
    setContentPane(mainPanel);

    // Prepare dialog content
    JPanel pagePanel = createPageIcons();
    selectionScrollPane.setViewportView(pagePanel);
    JScrollBar scrollbar = selectionScrollPane.getVerticalScrollBar();
    scrollbar.setUnitIncrement(CELL_HEIGHT);
    scrollbar.setBlockIncrement(CELL_HEIGHT * 2);

    // Handlers
    printButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // print only queues background work, so disposing right away does not stop it; the job
        // still holds the checkers and their states.
        print();
        dispose();
      }
    });
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    selectAllButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        selectAll();
      }
    });

    // Progress bar
    Utilities.prepareProgressBar(Application.getProgressExportImage(), 0, Color.white);
  }


  /**
   * Builds three rows: the intro label, a titled panel around the scroll pane, and a button bar
   * with Select All on the left and Print then Cancel on the right. All text comes from the
   * guiform bundle with & mnemonic markers.
   */
  private void $$$setupUI$$$() {
    JPanel rootPanel = new JPanel();
    mainPanel = rootPanel;
    rootPanel.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
    JLabel introLabel = new JLabel();
    $$$loadLabelText$$$(introLabel,
        ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("Print_intro_title"));
    rootPanel.add(introLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JPanel selectionPanel = new JPanel();
    selectionPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(selectionPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    selectionPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
        ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("Print_selection_title"),
        0, 0, null, null));
    JScrollPane scrollPane = new JScrollPane();
    selectionScrollPane = scrollPane;
    // 31 is ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER and 22 is VERTICAL_SCROLLBAR_ALWAYS, so
    // the grid only scrolls vertically.
    scrollPane.setHorizontalScrollBarPolicy(31);
    scrollPane.setVerticalScrollBarPolicy(22);
    selectionPanel.add(scrollPane, new GridConstraints(0, 0, 1, 1, 0, 3, 7, 7, null, null, null));
    Container buttonBar = new JPanel();
    buttonBar.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(buttonBar, new GridConstraints(2, 0, 1, 1, 0, 1, 0, 0, null, null, null));
    Container actionButtons = new JPanel();
    actionButtons.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    buttonBar.add(actionButtons, new GridConstraints(0, 1, 1, 1, 0, 0, 0, 0, null, null, null));
    JButton cancel = new JButton();
    cancelButton = cancel;
    $$$loadButtonText$$$(cancel,
        ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("Print_cancel"));
    actionButtons.add(cancel, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null));
    JButton go = new JButton();
    printButton = go;
    go.setHorizontalAlignment(0);
    $$$loadButtonText$$$(go,
        ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("Print_go"));
    actionButtons.add(go, new GridConstraints(0, 0, 1, 1, 4, 0, 0, 0, null, null, null));
    JButton selectAllBtn = new JButton();
    selectAllButton = selectAllBtn;
    $$$loadButtonText$$$(selectAllBtn,
        ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("Print_select_all"));
    buttonBar.add(selectAllBtn, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
  }


  /**
   * Exposes the root panel built by $$$setupUI$$$; it is null if called before setup.
   */
  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }


  // Strips '&' markers from the text; the first marked character becomes the mnemonic
  private void $$$loadLabelText$$$(JLabel label, String text) {
    StringBuffer buffer = new StringBuffer();
    boolean hasMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    // Example: "&&Save &As" becomes "&Save As" with mnemonic 'A' at index 6, since "&&" yields a
    // literal '&'. A trailing lone '&' is dropped.
    for(int pos = 0; pos < text.length(); pos++) {
      if (text.charAt(pos) == '&') {
        pos++;
        if (pos == text.length()) {
          break;
        }
        if (!hasMnemonic && text.charAt(pos) != '&') {
          hasMnemonic = true;
          mnemonic = text.charAt(pos);
          mnemonicIndex = buffer.length();
        }
      }
      buffer.append(text.charAt(pos));
    }
    label.setText(buffer.toString());
    if (hasMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }


  // Strips '&' markers from the text; the first marked character becomes the mnemonic
  private void $$$loadButtonText$$$(AbstractButton button, String text) {
    StringBuffer buffer = new StringBuffer();
    boolean hasMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for(int pos = 0; pos < text.length(); pos++) {
      if (text.charAt(pos) == '&') {
        pos++;
        if (pos == text.length()) {
          break;
        }
        if (!hasMnemonic && text.charAt(pos) != '&') {
          hasMnemonic = true;
          mnemonic = text.charAt(pos);
          mnemonicIndex = buffer.length();
        }
      }
      buffer.append(text.charAt(pos));
    }
    button.setText(buffer.toString());
    if (hasMnemonic) {
      button.setMnemonic(mnemonic);
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }


  /**
   * Page image class implements Printable interface.
   */
  private class PageImage implements Printable {

    private File jpegfile;

    public PageImage(File jpegfile) {
      this.jpegfile = jpegfile;
    }

    /**
     * Returns PAGE_EXISTS for any index, because the print Book gives each page its own PageImage.
     */
    public int print(Graphics g, PageFormat pageFormat, int page) {
      Graphics2D g2d = (Graphics2D)g;
      BufferedImage image = JPEGManipulation.readBufferedImage(jpegfile);
      Utilities.print("page print (" + pageFormat.getImageableX() + "," + pageFormat.getImageableY() + ", " + pageFormat.getImageableWidth() + "," + pageFormat.getImageableHeight() + ")");
      // Scales the image to the imageable rectangle, 792x612 points here.
      g2d.drawImage(image, (int) pageFormat.getImageableX(), (int)pageFormat.getImageableY(), (int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight(), null /*imageObserver*/);
      return PAGE_EXISTS;
    }
  }
}
