package com.ixvitec.bookdesigner.gui.dialog.sharepagesonfacebookwizard;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.JacketPage;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.gui.PagePrint;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.gui.ListCellWithSeparatorRenderer;
import com.ixvitec.gui.wizard.IWizardStep;
import com.ixvitec.gui.wizard.Wizard;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ChoosePagesStep implements IWizardStep {
  private boolean listenersInstalled;

  private static class PageInfo {
    private Page page;
    private String sectionName = null;

    PageInfo(Page page, String sectionName) {
      this.page = page;
      this.sectionName = sectionName;
    }

    public String getDescription() {
      if (page.isJacketPage()) {
        String JacketPageName = "";
        switch (((JacketPage) page).getPart()) {
          case spine:
            JacketPageName = Resource.BUNDLE.getString("JACKET_TOOLTIPS_SPINE");
            break;
          case back:
            JacketPageName = Resource.BUNDLE.getString("JACKET_TOOLTIPS_BACK");
            break;
          case back_flap:
            JacketPageName = Resource.BUNDLE.getString("JACKET_TOOLTIPS_BACKFLAP");
            break;
          case front:
            JacketPageName = Resource.BUNDLE.getString("JACKET_TOOLTIPS_FRONT");
            break;
          case front_flap:
            JacketPageName = Resource.BUNDLE.getString("JACKET_TOOLTIPS_FRONTFLAP");
            break;
        }
        return JacketPageName;
      } else {
        return String.format("Page %d", page.getPageNumber());
      }
    }

    public String toString() {
      return String.format("%s%s",
          sectionName == null ? "" : ListCellWithSeparatorRenderer.NAMED_SEPARATOR_PREFIX + sectionName + ListCellWithSeparatorRenderer.NAMED_SEPARATOR_SUFFIX,
          getDescription());
    }
  }

  /**
   * Creates a new instance of <code>ChoosePagesStep</code> and sets its project name
   */
  public ChoosePagesStep(String projectName) {
    this.projectName = projectName;

    $$$setupUI$$$();
  }

  /**
   * Sets required parent wizard
   *
   * @param parentWizard parent wizard
   */
  public void setParentWizard(Wizard parentWizard) {
    this.parentWizard = parentWizard;
  }

  /**
   * Returns the UI panel for this step
   *
   * @return JPanel instance
   */
  public JPanel getMainPanel() {
    return panelMain;
  }

  /**
   * Returns the title of the wizard's page
   *
   * @return message string
   */
  public String getTitle() {
    return Resources.SharePagesOnFacebookWizardBundle.getString("ChoosePages_Title");
  }

  /**
   * Returns the description of the wizard's page
   *
   * @return message string
   */
  public String getDescription() {
    if (Application.isMacOSX()) {
      return Resources.SharePagesOnFacebookWizardBundle.getString("ChoosePages_Description_Mac");
    } else {
      return Resources.SharePagesOnFacebookWizardBundle.getString("ChoosePages_Description");
    }
  }

  public Book getTempBook() {
    return tempBook;
  }

  /**
   * Inits the step
   */
  public void init() {
    previewRenderingWindow = new JWindow();

    pageInfos = new ArrayList<PageInfo>();
    lastLeadSelectionIndex = -1;
    masterThumbnailImage = null;

    String bookFilenameToLoad = Utilities.getExistingProjectFile(projectName);

    try {
      File xmlSourceDir = new File(bookFilenameToLoad).getParentFile();
      String bookString = BookFactory.getProjectString(bookFilenameToLoad);
      Project project = BookFactory.createProject(bookString, xmlSourceDir, true);

      this.tempBook = project.getBaseBook();
    } catch (final Exception e) {
      Utilities.printStack(e);
    }

    Page[] jacketPages = tempBook.getJacketPages();

    boolean first;

    first = true;
    if (jacketPages != null) {
      for (Page page : jacketPages) {
        pageInfos.add(new PageInfo(page, first ? Resources.SharePagesOnFacebookWizardBundle.getString("ChoosePages_PagesList_Section_Jacket") : null));
        first = false;
      }
    }

    first = true;
    for (Page page : tempBook.getPages()) {
      pageInfos.add(new PageInfo(page, first ? Resources.SharePagesOnFacebookWizardBundle.getString("ChoosePages_PagesList_Section_Pages") : null));
      first = false;
    }

    pagesList = new JList(pageInfos.toArray());
    pagesList.setCellRenderer(new ListCellWithSeparatorRenderer(pagesList.getCellRenderer(), true));
    pagesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    scrollPane.setViewportView(pagesList);

    pagesList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        onSelectionChanged();
      }
    });

    labelValidationMessage.setVisible(false);
    if (!listenersInstalled) {
      panelMain.addComponentListener(new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
          updateThumbnail();
        }
      });

      showPreviewCheckBox.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          updateMasterPageThumbnail();
        }
      });
    }
    listenersInstalled = true;

    updateMasterPageThumbnail();

    parentWizard.setNextVisible(true);
    parentWizard.setNextAsDefaultButton();
    parentWizard.setNextCaption(formatNextCaption(0));

    parentWizard.setFinishVisible(false);
  }

  /**
   * Nothing to release for this step
   */
  public void dispose() {
  }

  /**
   * Called when pages selections change
   */
  private void onSelectionChanged() {
    int selectedPageCount = 0;
    int selectedPageCountWithoutJacketPages = 0;

    int[] selectedIndices = pagesList.getSelectedIndices();
    for (int i = 0; i < selectedIndices.length; i++) {
      int selectedIndex = selectedIndices[i];
      if (!pageInfos.get(selectedIndex).page.isJacketPage()) {
        selectedPageCountWithoutJacketPages++;
      }
      selectedPageCount++;
    }

    if (selectedPageCount > 0) {
      parentWizard.enableNext(true);
    } else {
      parentWizard.enableNext(false);
    }

    String caption = formatNextCaption(selectedPageCount);
    parentWizard.setNextCaption(caption);

    int leadSelectionIndex = pagesList.getLeadSelectionIndex();
    if (leadSelectionIndex != -1 && leadSelectionIndex != lastLeadSelectionIndex) {
      lastLeadSelectionIndex = leadSelectionIndex;
      updateMasterPageThumbnail();
    }
  }

  private void updateMasterPageThumbnail() {
    try {
      panelMain.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      if (lastLeadSelectionIndex == -1 || !showPreviewCheckBox.isSelected()) {
        masterThumbnailImage = null;
        imageLabel.setText("");
        updateThumbnail();
        return;
      }
      
      BufferedImage image = null;
      PageInfo selectedPageInfo = pageInfos.get(lastLeadSelectionIndex);
      Page page = selectedPageInfo.page;
      int w = 640;
      int h = (int) (w / (((double) page.getWidth()) / page.getHeight()));
      masterThumbnailImage = Utilities.createPageProxy(image, page, w, h, previewRenderingWindow, PagePrint.RenderOption.FAST, true);
      imageLabel.setText(selectedPageInfo.getDescription());
      updateThumbnail();

    } finally {
      panelMain.setCursor(Cursor.getDefaultCursor());
      panelMain.invalidate();
    }
  }

  private void updateThumbnail() {
    if (masterThumbnailImage == null) {
      imagePlaceholder.setIcon(null);
      imagePanel.setPreferredSize(new Dimension(0, 0));
      return;
    }
    int maxW = 200;
    int maxH = (int) (panelMain.getHeight() * 0.80);
    double pageRatio = (double) masterThumbnailImage.getWidth() / masterThumbnailImage.getHeight();

    Rectangle imageBounds = getImageBounds(new Rectangle(maxW, maxH), pageRatio);

    BufferedImage image = GraphicsUtil.createCompatibleImage(imageBounds.width, imageBounds.height);
    Graphics2D g = image.createGraphics();
    Drawing.setFullQualityRenderingHints(g);
    g.drawImage(masterThumbnailImage, 0, 0, image.getWidth(), image.getHeight(), null);
    g.dispose();

    imagePanel.validate();

    imagePlaceholder.setIcon(new ImageIcon(image));
  }

  private Rectangle getImageBounds(Rectangle b, double ratio) {
    double panelRatio = b.getWidth() / b.getHeight();
    int w;
    int h;
    if (panelRatio > ratio) {
      w = (int) (b.getHeight() * ratio);
      h = (int) b.getHeight();
    } else {
      w = (int) b.getWidth();
      h = (int) (b.getWidth() / ratio);
    }

    return new Rectangle((int) ((b.getWidth() - w) / 2.0), (int) ((b.getHeight() - h) / 2.0), w, h);
  }

  /**
   * Returns selected pages
   *
   * @return list of pages
   */
  public List<Page> getSelectedPages() {
    int[] selectedIndices = pagesList.getSelectedIndices();
    List<Page> selectedPages = new ArrayList<Page>(selectedIndices.length);
    for (int i = 0; i < selectedIndices.length; i++) {
      int selectedIndex = selectedIndices[i];
      selectedPages.add(pageInfos.get(selectedIndex).page);
    }
    return selectedPages;
  }

  /**
   * Applies this step
   *
   * @return always true
   */
  public boolean onApply() {
    return true;
  }

  private String formatNextCaption(int selectedPageCount) {
    if (selectedPageCount == 0) {
      return Resources.SharePagesOnFacebookWizardBundle.getString("ChoosePages_FinishCaption_Disabled");
    } else {
      MessageFormat mf = new MessageFormat("");
      mf.applyPattern(Resources.SharePagesOnFacebookWizardBundle.getString("ChoosePages_FinishCaption"));
      double[] limits = {1.0, 2.0};
      String[] articleStrings = {
          Resources.SharePagesOnFacebookWizardBundle.getString("ChoosePages_FinishCaption_One"),
          Resources.SharePagesOnFacebookWizardBundle.getString("ChoosePages_FinishCaption_Many")};
      String[] pageStrings = {
          Resources.SharePagesOnFacebookWizardBundle.getString("ChoosePages_FinishCaption_OnePage"),
          Resources.SharePagesOnFacebookWizardBundle.getString("ChoosePages_FinishCaption_ManyPage")};
      String[] selectedStrings = {
          Resources.SharePagesOnFacebookWizardBundle.getString("ChoosePages_FinishCaption_OneSelected"),
          Resources.SharePagesOnFacebookWizardBundle.getString("ChoosePages_FinishCaption_ManySelected")};
      Format[] formats = {
          new ChoiceFormat(limits, articleStrings),
          new ChoiceFormat(limits, pageStrings),
          new ChoiceFormat(limits, selectedStrings)
      };
      mf.setFormats(formats);

      Object[] args = {selectedPageCount, selectedPageCount, selectedPageCount};

      String msg = mf.format(args);
      return msg;
    }
  }

  private Wizard parentWizard;

  private List<PageInfo> pageInfos = null;
  private JList pagesList;
  private Book tempBook;

  /**
   * used to keep track of lead selection changes
   */
  private int lastLeadSelectionIndex = -1;

  private JWindow previewRenderingWindow;

  BufferedImage masterThumbnailImage;
  private String projectName;
  private JPanel panelMain;
  private JScrollPane scrollPane;
  private JTextPane labelValidationMessage;
  private JLabel imagePlaceholder;
  private JPanel imagePanel;
  private JLabel imageLabel;
  private JCheckBox showPreviewCheckBox;

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    panelMain = new JPanel();
    panelMain.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    scrollPane = new JScrollPane();
    panelMain.add(scrollPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(707, 0), null));
    labelValidationMessage = new JTextPane();
    labelValidationMessage.setBackground(UIManager.getColor("control"));
    labelValidationMessage.setEditable(false);
    labelValidationMessage.setForeground(new Color(-2359296));
    panelMain.add(labelValidationMessage, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(707, 16), null));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panelMain.add(panel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    imagePanel = new JPanel();
    imagePanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(imagePanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    imageLabel = new JLabel();
    imageLabel.setText("");
    imagePanel.add(imageLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    imagePlaceholder = new JLabel();
    imagePlaceholder.setText("");
    imagePanel.add(imagePlaceholder, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final Spacer spacer2 = new Spacer();
    panel1.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    showPreviewCheckBox = new JCheckBox();
    showPreviewCheckBox.setSelected(true);
    this.$$$loadButtonText$$$(showPreviewCheckBox, ResourceBundle.getBundle("com/ixvitec/bookdesigner/gui/dialog/sharepagesonfacebookwizard/Wizard").getString("ChoosePages_ShowPagePreview_CheckBox"));
    panelMain.add(showPreviewCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return panelMain;
  }

  /**
   * @noinspection ALL
   */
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
