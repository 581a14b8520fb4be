package com.ixvitec.bookdesigner.gui.dialog.importpageswizard;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.CustomCoverPage;
import com.ixvitec.bookdesigner.book.JacketPage;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.gui.PagePrint;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.gui.ListCellWithSeparatorRenderer;
import com.ixvitec.gui.wizard.IWizardStep;
import com.ixvitec.gui.wizard.Wizard;

import java.awt.Color;
import java.awt.Container;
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

    private JPanel panelMain;
    private JScrollPane scrollPane;
    private JTextPane labelValidationMessage;
    private JLabel imagePlaceholder;
    private JPanel imagePanel;
    private JLabel imageLabel;
    private JCheckBox showPreviewCheckBox;
    private Wizard parentWizard;
    private ChooseProjectStep chooseProjectStep;
    private List<PageInfo> pageInfos = null;
    private JList pagesList;
    private Book tempBook;
    private int lastLeadSelectionIndex = -1;
    private JWindow previewRenderingWindow;
    BufferedImage masterThumbnailImage;

    public ChoosePagesStep(ChooseProjectStep chooseProjectStep) {
        this.chooseProjectStep = chooseProjectStep;
        $$$setupUI$$$();
    }

    public void setParentWizard(Wizard parentWizard) {
        this.parentWizard = parentWizard;
    }

    public JPanel getMainPanel() {
        return panelMain;
    }

    public String getTitle() {
        return Resources.ImportPagesWizardBundle.getString("ChoosePages_Title");
    }

    public String getDescription() {
        if (Application.isMacOSX()) {
            return Resources.ImportPagesWizardBundle.getString("ChoosePages_Description_Mac");
        }
        return Resources.ImportPagesWizardBundle.getString("ChoosePages_Description");
    }

    public Book getTempBook() {
        return tempBook;
    }

    /**
     * Utility class used to stick the description of a page and the page itself together within the list UI.
     * A non-null section name makes the list renderer draw a named separator before the entry.
     */
    private static class PageInfo {

        private Page page;
        private String sectionName = null;

        PageInfo(Page page, String sectionName) {
            this.page = page;
            this.sectionName = sectionName;
        }

        public String getDescription() {

            if (page.isJacketPage()) {
                String jacketPageName = "";

                switch (((JacketPage) page).getPart()) {
                    case spine:
                        jacketPageName = Resource.BUNDLE.getString("JACKET_TOOLTIPS_SPINE");
                        break;
                    case back:
                        jacketPageName = Resource.BUNDLE.getString("JACKET_TOOLTIPS_BACK");
                        break;
                    case back_flap:
                        jacketPageName = Resource.BUNDLE.getString("JACKET_TOOLTIPS_BACKFLAP");
                        break;
                    case front:
                        jacketPageName = Resource.BUNDLE.getString("JACKET_TOOLTIPS_FRONT");
                        break;
                    case front_flap:
                        jacketPageName = Resource.BUNDLE.getString("JACKET_TOOLTIPS_FRONTFLAP");
                        break;
                }
                return jacketPageName;

            } else if (page.isCustomCoverPage()) {
                String pageName = "";

                switch (((CustomCoverPage) page).getPart()) {
                    case spine:
                        pageName = Resource.BUNDLE.getString("CUSTOM_COVER_TOOLTIPS_SPINE");
                        break;
                    case back:
                        pageName = Resource.BUNDLE.getString("CUSTOM_COVER_TOOLTIPS_BACK");
                        break;
                    case front:
                        pageName = Resource.BUNDLE.getString("CUSTOM_COVER_TOOLTIPS_FRONT");
                        break;
                }
                return pageName;
            }

            return String.format("Page %d", page.getPageNumber());
        }

        @Override
        public String toString() {
            return String.format("%s%s",
                sectionName == null ? "" : ListCellWithSeparatorRenderer.NAMED_SEPARATOR_PREFIX + sectionName + ListCellWithSeparatorRenderer.NAMED_SEPARATOR_SUFFIX,
                getDescription());
        }

    }

    public void init() {
        previewRenderingWindow = new JWindow();
        pageInfos = new ArrayList<PageInfo>();
        lastLeadSelectionIndex = -1;
        masterThumbnailImage = null;
        tempBook = null;

        String chosenProjectName = chooseProjectStep.getSelectedProjectName();
        String bookFilenameToLoad = Utilities.getExistingProjectFile(chosenProjectName);

        try {
            File xmlSourceDir = new File(bookFilenameToLoad).getParentFile();
            String bookString = BookFactory.getProjectString(bookFilenameToLoad);
            Project project = BookFactory.createProject(bookString, xmlSourceDir, true);
            tempBook = project.getBaseBook();
        } catch (Exception e) {
            Utilities.printStack(e);
        }

        Page[] coverPages = tempBook != null ? tempBook.getCustomCoverPages() : null;
        boolean first = true;
        if (coverPages != null) {
            for (Page page : coverPages) {
                pageInfos.add(new PageInfo(page, first ? Resources.ImportPagesWizardBundle.getString("ChoosePages_PagesList_Section_Cover") : null));
                first = false;
            }
        }

        Page[] jacketPages = tempBook != null ? tempBook.getJacketPages() : null;
        first = true;
        if (jacketPages != null) {
            for (Page page : jacketPages) {
                pageInfos.add(new PageInfo(page, first ? Resources.ImportPagesWizardBundle.getString("ChoosePages_PagesList_Section_Jacket") : null));
                first = false;
            }
        }

        first = true;
        if (tempBook != null) {
            for (Page page : tempBook.getPages()) {
                pageInfos.add(new PageInfo(page, first ? Resources.ImportPagesWizardBundle.getString("ChoosePages_PagesList_Section_Pages") : null));
                first = false;
            }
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

        parentWizard.setNextAsDefaultButton();
    }

    public void dispose() {
    }

    private void onSelectionChanged() {

        int currentPageCount = CommandFactory.getBook().getPageCount();
        int selectedPageCount = 0;
        int selectedPageCountWithoutJacketPages = 0;

        int[] selectedIndices = pagesList.getSelectedIndices();
        for (int i = 0; i < selectedIndices.length; i ++) {
            int selectedIndex = selectedIndices[i];
            if (!pageInfos.get(selectedIndex).page.isJacketPage()) {
                selectedPageCountWithoutJacketPages ++;
            }
            selectedPageCount ++;
        }

        if (selectedPageCountWithoutJacketPages + currentPageCount > 120 && !Application.DESIGN_MODE){
            labelValidationMessage.setText(String.format(Resources.ImportPagesWizardBundle.getString("ChoosePages_TooManyPages_ValidationMessage"),
                selectedPageCount, (selectedPageCount > 1) ? "s" : ""));
            labelValidationMessage.setVisible(true);
            parentWizard.enableNext(false);
        } else {
            parentWizard.enableNext(true);
            labelValidationMessage.setVisible(false);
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
            int h = (int) (w / ( (double) page.getWidth() / (double) page.getHeight()));
            masterThumbnailImage = Utilities.createPageProxy(image, page, w, h, previewRenderingWindow, PagePrint.RenderOption.FAST, true);

            imageLabel.setText(selectedPageInfo.getDescription());
            updateThumbnail();
        } finally {
            panelMain.setCursor(Cursor.getDefaultCursor());
            panelMain.invalidate();
        }
    }

    private void updateThumbnail() {
        // Update thumbnail image with panel size, but still maintaining ratio
        if (masterThumbnailImage == null) {
            imagePlaceholder.setIcon(null);
            imagePanel.setPreferredSize(new Dimension(0, 0));
            return;
        }

        int maxW = 200;
        int maxH = (int) (panelMain.getHeight() * 0.8);
        double pageRatio = (double) masterThumbnailImage.getWidth() / (double) masterThumbnailImage.getHeight();
        Rectangle imageBounds = getImageBounds(new Rectangle(maxW, maxH), pageRatio);
        BufferedImage image = GraphicsUtil.createCompatibleImage(imageBounds.width, imageBounds.height);
        Graphics2D g = image.createGraphics();
        Drawing.setFullQualityRenderingHints(g);
        g.drawImage(masterThumbnailImage, 0, 0, image.getWidth(), image.getHeight(), null);
        g.dispose();
        imagePanel.validate();
        imagePlaceholder.setIcon(new ImageIcon(image));
    }

    private Rectangle getImageBounds(Rectangle bounds, double ratio) {

        // Size image to be contained by panel size with ratio
        double panelRatio = bounds.getWidth() / bounds.getHeight();
        int w, h;
        if (panelRatio > ratio) {
            w = (int) (bounds.getHeight() * ratio);
            h = (int) bounds.getHeight();
        } else {
            w = (int) bounds.getWidth();
            h = (int) (bounds.getWidth() / ratio);
        }
        return new Rectangle(
                (int) ((bounds.getWidth() - w) / 2.0),
                (int) ((bounds.getHeight() - h) / 2.0),
                w, h);
    }

    public List<Page> getSelectedPages() {

        int[] selectedIndices = pagesList.getSelectedIndices();
        List<Page> selectedPages = new ArrayList<Page>(selectedIndices.length);
        for (int i = 0; i < selectedIndices.length; i ++) {
            int selectedIndex = selectedIndices[i];
            selectedPages.add(pageInfos.get(selectedIndex).page);
        }
        return selectedPages;
    }

    public boolean onApply() {

        getSelectedPages();
        return true;
    }

    private String formatNextCaption(int selectedPageCount) {
        MessageFormat mf = new MessageFormat("");
        mf.applyPattern(Resources.ImportPagesWizardBundle.getString("ChoosePages_FinishCaption"));
        double[] limits = {0, 1, 2};
        String[] articleStrings = {
            Resources.ImportPagesWizardBundle.getString("ChoosePages_FinishCaption_Many"),
            Resources.ImportPagesWizardBundle.getString("ChoosePages_FinishCaption_One"),
            Resources.ImportPagesWizardBundle.getString("ChoosePages_FinishCaption_Many")};
        String[] pageStrings = {
            Resources.ImportPagesWizardBundle.getString("ChoosePages_FinishCaption_ManyPage"),
            Resources.ImportPagesWizardBundle.getString("ChoosePages_FinishCaption_OnePage"),
            Resources.ImportPagesWizardBundle.getString("ChoosePages_FinishCaption_ManyPage")};
        String[] selectedStrings = {
            Resources.ImportPagesWizardBundle.getString("ChoosePages_FinishCaption_ManySelected"),
            Resources.ImportPagesWizardBundle.getString("ChoosePages_FinishCaption_OneSelected"),
            Resources.ImportPagesWizardBundle.getString("ChoosePages_FinishCaption_ManySelected")};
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

    /**
     * Method generated by IntelliJ IDEA GUI Designer >>> IMPORTANT!! <<< DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        final JPanel rootPanel;
        rootPanel = new JPanel();
        panelMain = rootPanel;
        rootPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JScrollPane listScrollPane;
        listScrollPane = new JScrollPane();
        scrollPane = listScrollPane;
        rootPanel.add(listScrollPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(707, 0), null));
        final JTextPane validationPane;
        validationPane = new JTextPane();
        labelValidationMessage = validationPane;
        validationPane.setBackground(UIManager.getColor("control"));
        validationPane.setEditable(false);
        validationPane.setForeground(new Color(-2359296));
        rootPanel.add(validationPane, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(707, 16), null));
        final Container previewContainer;
        previewContainer = new JPanel();
        previewContainer.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        rootPanel.add(previewContainer, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel previewPanel;
        previewPanel = new JPanel();
        imagePanel = previewPanel;
        previewPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        previewContainer.add(previewPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel previewLabel;
        previewLabel = new JLabel();
        imageLabel = previewLabel;
        previewLabel.setText("");
        previewPanel.add(previewLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel placeholderLabel;
        placeholderLabel = new JLabel();
        imagePlaceholder = placeholderLabel;
        placeholderLabel.setText("");
        previewPanel.add(placeholderLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final Spacer rightSpacer;
        rightSpacer = new Spacer();
        previewContainer.add(rightSpacer, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final Spacer leftSpacer;
        leftSpacer = new Spacer();
        previewContainer.add(leftSpacer, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JCheckBox previewCheckBox;
        previewCheckBox = new JCheckBox();
        showPreviewCheckBox = previewCheckBox;
        previewCheckBox.setSelected(true);
        $$$loadButtonText$$$(previewCheckBox, ResourceBundle.getBundle("com/ixvitec/bookdesigner/gui/dialog/importpageswizard/properties/ImportPagesWizard").getString("ChoosePages_ShowPagePreview_CheckBox"));
        rootPanel.add(previewCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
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
