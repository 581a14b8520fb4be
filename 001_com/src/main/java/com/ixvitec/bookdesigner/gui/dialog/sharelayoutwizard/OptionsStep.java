package com.ixvitec.bookdesigner.gui.dialog.sharelayoutwizard;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.gui.PagePrint;
import com.ixvitec.bookdesigner.util.ImageManager;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.gui.wizard.IWizardStep;
import com.ixvitec.gui.wizard.Wizard;
import com.ixvitec.util.Log;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

public class OptionsStep implements IWizardStep {
  private static final Logger logger = Log.getLogger();

  private JPanel panelMain;
  private JLabel imagePlaceholder;
  private JLabel imageLabel;
  private JPanel imagePanel;
  private JTextField textFieldEmail;
  private JTextField textFieldDescription;
  private JTable tableImages;
  private JTable tableTexts;
  private JLabel emailLabel;

  private Wizard parentWizard;
  private JWindow previewRenderingWindow;
  BufferedImage masterThumbnailImage;

  private Page page;

  private List<ImageSelectionInfo> imageSelectionInfoList;
  private List<TextSelectionInfo> textSelectionInfoList;

  private MouseAdapter tableImagesMouseAdapter;
  private MouseAdapter tableTextsMouseAdapter;
  private boolean listenersInstalled;

  public class ImageSelectionInfo {
    public boolean selected;
    public final File imageFile;
    public final ImageIcon imageIcon;

    private ImageSelectionInfo(boolean selected, File imageFile, ImageIcon imageIcon) {
      this.selected = selected;
      this.imageFile = imageFile;
      this.imageIcon = imageIcon;
    }
  }

  public class TextSelectionInfo {
    public boolean selected;
    public final int elementId;
    public final String text;

    private TextSelectionInfo(boolean selected, int elementId, String text) {
      this.selected = selected;
      this.elementId = elementId;
      this.text = text;
    }
  }

  public OptionsStep(Page page) {
    super();

    $$$setupUI$$$();

    this.imageSelectionInfoList = new ArrayList<ImageSelectionInfo>();
    this.textSelectionInfoList = new ArrayList<TextSelectionInfo>();

    this.page = page;

    tableImagesMouseAdapter = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        Point p = e.getPoint();

        int row = tableImages.rowAtPoint(p);
        int col = tableImages.columnAtPoint(p);

        int modelRow = tableImages.convertRowIndexToModel(row);
        int modelCol = tableImages.convertColumnIndexToModel(col);

        // clicking anywhere in the row toggles its check box
        if (modelCol != 0) {
          Boolean currentCheckBoxState = (Boolean) tableImages.getValueAt(modelRow, 0);
          tableImages.setValueAt(!currentCheckBoxState, modelRow, 0);
          tableImages.repaint();
        }
      }
    };

    tableTextsMouseAdapter = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        Point p = e.getPoint();

        int row = tableTexts.rowAtPoint(p);
        int col = tableTexts.columnAtPoint(p);

        int modelRow = tableTexts.convertRowIndexToModel(row);
        int modelCol = tableTexts.convertColumnIndexToModel(col);

        if (modelCol != 0) {
          Boolean currentCheckBoxState = (Boolean) tableTexts.getValueAt(modelRow, 0);
          tableTexts.setValueAt(!currentCheckBoxState, modelRow, 0);
          tableTexts.repaint();
        }
      }
    };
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
    return Resources.ShareLayoutWizardBundle.getString("OptionsStep_Title");
  }

  @Override
  public String getDescription() {
    return Resources.ShareLayoutWizardBundle.getString("OptionsStep_Description");
  }

  public List<ImageSelectionInfo> getImageSelectionInfoList() {
    return imageSelectionInfoList;
  }

  public List<TextSelectionInfo> getTextSelectionInfoList() {
    return textSelectionInfoList;
  }

  public Page getPage() {
    return page;
  }

  public String getTextFieldDescriptionText() {
    String text = textFieldDescription.getText();
    if (text != null && text.equals(Resources.ShareLayoutWizardBundle.getString("OptionsStep_Label_Description_Prompt"))) {
      return "";
    } else {
      return textFieldDescription.getText();
    }
  }

  @Override
  public void init() {
    assert page != null;

    previewRenderingWindow = new JWindow();
    masterThumbnailImage = null;

    if (!listenersInstalled) {
      panelMain.addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
          updateThumbnail();
        }
      });
    }

    updateMasterPageThumbnail();

    parentWizard.setNextAsDefaultButton();

    initTableModels();
    initTableImages();
    initTableTexts();
    initEmailTextField();
    initDescriptionTextField();
    listenersInstalled = true;

    parentWizard.setNextAsDefaultButton();

    parentWizard.setNextVisible(true);
    parentWizard.enableNext(false);
    parentWizard.setFinishVisible(false);

    String email = Settings.instance().getEmail();
    if (email == null) {
      email = Application.getRegisteredEmail();
    }

    if (email != null) {
      textFieldEmail.setText(email);
      textFieldEmail.selectAll();
      if (validateEmail()) {
        flashInvalidEmailLabel(true);
        parentWizard.enableNext(true);
      }
    }

    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        textFieldEmail.requestFocus();
      }
    });
  }

  @Override
  public void dispose() {
  }

  private void initTableModels() {
    imageSelectionInfoList.clear();
    textSelectionInfoList.clear();

    for (PageElement pageElement : page.getPageElements()) {
      if (pageElement instanceof Photo) {
        Photo photo = (Photo) pageElement;
        File file = photo.getFile();

        imageSelectionInfoList.add(new ImageSelectionInfo(true, file, createImageIcon(file)));
      } else if (pageElement instanceof BasicCaption) {
        BasicCaption caption = (BasicCaption) pageElement;
        Integer elementId = caption.getElementId();
        String text = caption.getText();
        if (text != null) {
          textSelectionInfoList.add(new TextSelectionInfo(true, elementId, text));
        }
      }
    }

    if (page.getBackgroundType() == Page.ImageBackgroundType.USER_IMAGE) {
      File file = page.getBackgroundFile();
      imageSelectionInfoList.add(new ImageSelectionInfo(true, file, createImageIcon(file)));
    }
  }

  private ImageIcon createImageIcon(File file) {
    ImageIcon imageIcon = null;

    if (file != null) {
      try {
        BufferedImage smallImage = ImageManager.getSmallImage(file, ImageManager.LoadingHint.PRIORITY);
        imageIcon = new ImageIcon(smallImage);
      } catch (IOException e) {
        logger.error("", e);
      }
    }

    if (imageIcon == null) {
      imageIcon = new ImageIcon(Application.getImageResource("jqspine", "png", true));
    }

    return imageIcon;
  }

  private void initTableImages() {
    AbstractTableModel tableModel = new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return imageSelectionInfoList.size();
      }

      @Override
      public int getColumnCount() {
        return 2;
      }

      @Override
      public Object getValueAt(int row, int col) {
        switch (col) {
          case 0:
            return imageSelectionInfoList.get(row).selected;
          case 1:
            return imageSelectionInfoList.get(row).imageIcon;
        }
        assert false;
        return null;
      }

      @Override
      public boolean isCellEditable(int row, int col) {
        return col == 0;
      }

      @Override
      public void setValueAt(Object value, int row, int col) {
        imageSelectionInfoList.get(row).selected = (Boolean) value;
        updateMasterPageThumbnail();
      }

      @Override
      @SuppressWarnings({"RawUseOfParameterizedType"})
      public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == 0) {
          return Boolean.class;
        } else {
          return ImageIcon.class;
        }
      }
    };

    tableImages.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    tableImages.setFocusable(false);
    tableImages.setRowHeight(140);
    tableImages.setModel(tableModel);
    tableImages.setSelectionBackground(tableImages.getBackground());
    tableImages.setSelectionForeground(tableImages.getForeground());
    tableImages.setTableHeader(null);
    tableImages.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

    TableColumn checkBoxColumn = tableImages.getColumnModel().getColumn(0);
    checkBoxColumn.setPreferredWidth(24);
    checkBoxColumn.setMaxWidth(24);

    TableColumn imageColumn = tableImages.getColumnModel().getColumn(1);
    imageColumn.setCellRenderer(new IconRenderer());

    tableImages.removeMouseListener(tableImagesMouseAdapter);
    tableImages.addMouseListener(tableImagesMouseAdapter);
  }

  private void initTableTexts() {
    AbstractTableModel tableModel = new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return textSelectionInfoList.size();
      }

      @Override
      public int getColumnCount() {
        return 2;
      }

      @Override
      public Object getValueAt(int row, int col) {
        switch (col) {
          case 0:
            return textSelectionInfoList.get(row).selected;
          case 1:
            return textSelectionInfoList.get(row).text;
        }
        assert false;
        return null;
      }

      @Override
      public boolean isCellEditable(int row, int col) {
        return col == 0;
      }

      @Override
      public void setValueAt(Object value, int row, int col) {
        textSelectionInfoList.get(row).selected = (Boolean) value;
        updateMasterPageThumbnail();
      }

      @Override
      @SuppressWarnings({"RawUseOfParameterizedType"})
      public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == 0) {
          return Boolean.class;
        } else {
          return String.class;
        }
      }
    };

    tableTexts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    tableTexts.setFocusable(false);
    tableTexts.setModel(tableModel);
    tableTexts.setSelectionBackground(tableTexts.getBackground());
    tableTexts.setSelectionForeground(tableTexts.getForeground());
    tableTexts.setTableHeader(null);
    tableTexts.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

    TableColumn checkBoxColumn = tableTexts.getColumnModel().getColumn(0);
    checkBoxColumn.setPreferredWidth(24);
    checkBoxColumn.setMaxWidth(24);

    tableTexts.removeMouseListener(tableTextsMouseAdapter);
    tableTexts.addMouseListener(tableTextsMouseAdapter);
  }

  private void initEmailTextField() {
    if (!listenersInstalled) {
      textFieldEmail.addFocusListener(new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
          boolean b = validateEmail();
          flashInvalidEmailLabel(b);
        }
      });

      textFieldEmail.addKeyListener(new KeyAdapter() {
        @Override
        public void keyReleased(KeyEvent e) {
          boolean b = validateEmail();
          parentWizard.enableNext(b);
          if (b) {
            flashInvalidEmailLabel(true);
          }
        }
      });
    }

    String emailPrompt = Resources.ShareLayoutWizardBundle.getString("OptionsStep_Label_Email_Prompt");

    textFieldEmail.setText(emailPrompt);
    textFieldEmail.setSelectionStart(0);
    textFieldEmail.setSelectionEnd(emailPrompt.length());
  }

  private void initDescriptionTextField() {
    if (!listenersInstalled) {
      textFieldDescription.addFocusListener(new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
          String text = textFieldDescription.getText();
          if (text != null && text.equals(Resources.ShareLayoutWizardBundle.getString("OptionsStep_Label_Description_Prompt"))) {
            textFieldDescription.setText("");
            textFieldDescription.setForeground(Color.BLACK);
          }
        }

        @Override
        public void focusLost(FocusEvent e) {
          String text = textFieldDescription.getText();
          if (text == null || text.length() == 0) {
            textFieldDescription.setText(Resources.ShareLayoutWizardBundle.getString("OptionsStep_Label_Description_Prompt"));
            textFieldDescription.setForeground(Color.LIGHT_GRAY);
          }
        }
      });
    }

    textFieldDescription.setText(Resources.ShareLayoutWizardBundle.getString("OptionsStep_Label_Description_Prompt"));
    textFieldDescription.setForeground(Color.LIGHT_GRAY);
  }

  private boolean validateEmail() {
    String trimmedEmailAddress = textFieldEmail.getText().trim();
    return Utilities.validateEmailAddress(trimmedEmailAddress);
  }

  private void flashInvalidEmailLabel(boolean emailIsValid) {
    if (emailIsValid) {
      emailLabel.setForeground(Color.BLACK);
    } else {
      emailLabel.setForeground(Color.RED);
    }
  }

  private static class IconRenderer extends DefaultTableCellRenderer.UIResource {
    public IconRenderer() {
      super();
      setHorizontalAlignment(LEFT);
    }

    @Override
    public void setValue(Object value) {
      setIcon((value instanceof Icon ? (Icon) value : null));
    }
  }

  private void updateMasterPageThumbnail() {
    // Update main page thumbnail
    try {
      panelMain.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      Page pageCopy = createPageCopy();

      if (pageCopy.getWidth() == 0 || pageCopy.getHeight() == 0) {
        masterThumbnailImage = null;
        updateThumbnail();
      } else {
        int w = 640;
        int h = (int) (w / ((double) pageCopy.getWidth() / (double) pageCopy.getHeight()));

        BufferedImage image = null;
        masterThumbnailImage = Utilities.createPageProxy(image, pageCopy, w, h, previewRenderingWindow, PagePrint.RenderOption.FAST, true, true);

        updateThumbnail();
      }
    } finally {
      panelMain.setCursor(Cursor.getDefaultCursor());
      panelMain.invalidate();
    }
  }

  private Page createPageCopy() {
    Page pageCopy = new Page(page.getBook(), page);

    // blank out the photos and captions the user deselected
    for (PageElement pageElement : pageCopy.getPageElements()) {
      if (pageElement instanceof Photo) {
        Photo p = (Photo) pageElement;
        File file = p.getFile();

        for (ImageSelectionInfo imageSelectionInfo : imageSelectionInfoList) {
          if (!imageSelectionInfo.selected && imageSelectionInfo.imageFile != null && imageSelectionInfo.imageFile.equals(file)) {
            p.setFile(null);
          }
        }
      } else if (pageElement instanceof BasicCaption) {
        BasicCaption c = (BasicCaption) pageElement;
        int elementId = c.getElementId();
        for (TextSelectionInfo textSelectionInfo : textSelectionInfoList) {
          if (!textSelectionInfo.selected && textSelectionInfo.elementId == elementId) {
            c.setText(null);
            c.setLines(null);
          }
        }
      }
    }

    if (pageCopy.getBackgroundType() == Page.ImageBackgroundType.USER_IMAGE) {
      File file = pageCopy.getBackgroundFile();
      for (ImageSelectionInfo imageSelectionInfo : imageSelectionInfoList) {
        if (!imageSelectionInfo.selected && imageSelectionInfo.imageFile != null && imageSelectionInfo.imageFile.equals(file)) {
          pageCopy.setBackground(null, null);
        }
      }
    }

    return pageCopy;
  }

  private void updateThumbnail() {
    if (masterThumbnailImage == null) {
      imagePlaceholder.setIcon(null);

      imagePanel.setPreferredSize(new Dimension(0, 0));
    } else {
      int w = 300;
      int h = (int) (panelMain.getHeight() * 0.8);

      if (w != 0 && h != 0) {
        double pageRatio = masterThumbnailImage.getWidth() / (double) masterThumbnailImage.getHeight();
        Rectangle imageBounds = getImageBounds(new Rectangle(w, h), pageRatio);

        BufferedImage image = GraphicsUtil.createCompatibleImage(imageBounds.width, imageBounds.height);
        Graphics2D g = image.createGraphics();
        Drawing.setFullQualityRenderingHints(g);
        g.drawImage(masterThumbnailImage, 0, 0, image.getWidth(), image.getHeight(), null);
        g.dispose();

        imagePanel.validate();

        imagePlaceholder.setIcon(new ImageIcon(image));
      }
    }
  }

  private Rectangle getImageBounds(Rectangle bounds, double ratio) {
    double h, w;
    double panelRatio = bounds.getWidth() / bounds.getHeight();
    if (panelRatio > ratio) {
      w = (int) (bounds.getHeight() * ratio);
      h = (int) bounds.getHeight();
    } else {
      w = (int) bounds.getWidth();
      h = (int) (bounds.getWidth() / ratio);
    }

    return new Rectangle((int) ((bounds.getWidth() - w) / 2.0),
                         (int) ((bounds.getHeight() - h) / 2.0),
                         (int) w,
                         (int) h);
  }

  @Override
  public boolean onApply() {
    return validateEmail();
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    final JPanel rootPanel;
    rootPanel = new JPanel();
    panelMain = rootPanel;
    rootPanel.setLayout(new GridLayoutManager(7, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel previewPanel;
    previewPanel = new JPanel();
    previewPanel.setLayout(new GridLayoutManager(5, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(previewPanel, new GridConstraints(0, 2, 7, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(68, 323), null));
    final JPanel thumbnailPanel;
    thumbnailPanel = new JPanel();
    imagePanel = thumbnailPanel;
    thumbnailPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    previewPanel.add(thumbnailPanel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel captionLabel;
    captionLabel = new JLabel();
    imageLabel = captionLabel;
    captionLabel.setText("");
    thumbnailPanel.add(captionLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel placeholderLabel;
    placeholderLabel = new JLabel();
    imagePlaceholder = placeholderLabel;
    placeholderLabel.setText("");
    thumbnailPanel.add(placeholderLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final Spacer rightSpacer;
    rightSpacer = new Spacer();
    previewPanel.add(rightSpacer, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final Spacer leftSpacer;
    leftSpacer = new Spacer();
    previewPanel.add(leftSpacer, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final Spacer topSpacer;
    topSpacer = new Spacer();
    previewPanel.add(topSpacer, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final Spacer bottomSpacer;
    bottomSpacer = new Spacer();
    previewPanel.add(bottomSpacer, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JLabel learnMoreLabel;
    learnMoreLabel = new JLabel();
    learnMoreLabel.setHorizontalAlignment(0);
    learnMoreLabel.setHorizontalTextPosition(0);
    $$$loadLabelText$$$(learnMoreLabel, ResourceBundle.getBundle("com/ixvitec/bookdesigner/gui/dialog/sharelayoutwizard/Wizard").getString("OptionsStep_Label_ImagePreview_LearnMore"));
    previewPanel.add(learnMoreLabel, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel imagePreviewLabel;
    imagePreviewLabel = new JLabel();
    imagePreviewLabel.setHorizontalAlignment(0);
    imagePreviewLabel.setHorizontalTextPosition(0);
    $$$loadLabelText$$$(imagePreviewLabel, ResourceBundle.getBundle("com/ixvitec/bookdesigner/gui/dialog/sharelayoutwizard/Wizard").getString("OptionsStep_Label_ImagePreview"));
    previewPanel.add(imagePreviewLabel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(1, 1), null));
    final JPanel fieldsPanel;
    fieldsPanel = new JPanel();
    fieldsPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, 0, false, false));
    rootPanel.add(fieldsPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JTextField emailField;
    emailField = new JTextField();
    textFieldEmail = emailField;
    fieldsPanel.add(emailField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JTextField descriptionField;
    descriptionField = new JTextField();
    textFieldDescription = descriptionField;
    fieldsPanel.add(descriptionField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JLabel emailFieldLabel;
    emailFieldLabel = new JLabel();
    emailLabel = emailFieldLabel;
    $$$loadLabelText$$$(emailFieldLabel, ResourceBundle.getBundle("com/ixvitec/bookdesigner/gui/dialog/sharelayoutwizard/Wizard").getString("OptionsStep_Label_Email"));
    fieldsPanel.add(emailFieldLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel descriptionLabel;
    descriptionLabel = new JLabel();
    $$$loadLabelText$$$(descriptionLabel, ResourceBundle.getBundle("com/ixvitec/bookdesigner/gui/dialog/sharelayoutwizard/Wizard").getString("OptionsStep_Label_Description"));
    fieldsPanel.add(descriptionLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel tablesPanel;
    tablesPanel = new JPanel();
    tablesPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(tablesPanel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel imagesTablePanel;
    imagesTablePanel = new JPanel();
    imagesTablePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    tablesPanel.add(imagesTablePanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JScrollPane imagesScrollPane;
    imagesScrollPane = new JScrollPane();
    imagesTablePanel.add(imagesScrollPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JTable imagesTable;
    imagesTable = new JTable();
    tableImages = imagesTable;
    imagesScrollPane.setViewportView(imagesTable);
    final JPanel textsTablePanel;
    textsTablePanel = new JPanel();
    textsTablePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    tablesPanel.add(textsTablePanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JScrollPane textsScrollPane;
    textsScrollPane = new JScrollPane();
    textsTablePanel.add(textsScrollPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JTable textsTable;
    textsTable = new JTable();
    tableTexts = textsTable;
    textsScrollPane.setViewportView(textsTable);
    final JLabel chooseLabel;
    chooseLabel = new JLabel();
    $$$loadLabelText$$$(chooseLabel, ResourceBundle.getBundle("com/ixvitec/bookdesigner/gui/dialog/sharelayoutwizard/Wizard").getString("OptionsStep_Label_ChooseImagesAndTexts"));
    rootPanel.add(chooseLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JSeparator horizontalSeparator;
    horizontalSeparator = new JSeparator();
    rootPanel.add(horizontalSeparator, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JSeparator verticalSeparator;
    verticalSeparator = new JSeparator();
    verticalSeparator.setOrientation(1);
    rootPanel.add(verticalSeparator, new GridConstraints(1, 1, 5, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    emailLabel.setLabelFor(emailField);
    descriptionLabel.setLabelFor(descriptionField);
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
  private void $$$loadLabelText$$$(JLabel label, String text) {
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
    label.setText(result.toString());
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
