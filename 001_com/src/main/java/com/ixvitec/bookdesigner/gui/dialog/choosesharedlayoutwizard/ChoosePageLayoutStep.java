package com.ixvitec.bookdesigner.gui.dialog.choosesharedlayoutwizard;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.ixvitec.bookdesigner.db.CommunityPages;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.gui.wizard.IWizardStep;
import com.ixvitec.gui.wizard.Wizard;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.SQLException;

import javax.sql.RowSet;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class ChoosePageLayoutStep implements IWizardStep {
    public ChoosePageLayoutStep() {
        $$$setupUI$$$();
    }

    private static final Logger logger = Log.getLogger();

    private JPanel panelMain;
    private JPanel previewPlaceHolder;
    private JSplitPane splitPane;
    private JPanel filteringPanel;
    private JPanel filtersPanel;
    private JPanel thumbnailsPanel;
    private Wizard parentWizard;
    private ThumbnailFetcher thumbnailFetcher;
    private PreviewPanel previewPanel;
    private ThumbnailListModel thumbnailListModel;
    private JList thumbnailsList;

    private static int oldSelectedPageID = -1;

    public void setParentWizard(Wizard parentWizard) {
        this.parentWizard = parentWizard;
    }

    public JPanel getMainPanel() {
        return panelMain;
    }

    public String getTitle() {
        return Resources.Bundle.getString("ChooseSharedLayoutStep_Title");
    }

    public String getDescription() {
        return Resources.Bundle.getString("ChooseSharedLayoutStep_Description");
    }

    public void init() {
        parentWizard.enableFinish(false);
        parentWizard.setFinishVisible(true);
        thumbnailFetcher = new ThumbnailFetcher();
        thumbnailFetcher.start();
        thumbnailsList = new JList();
        thumbnailsList.setLayoutOrientation(JList.HORIZONTAL_WRAP);

        thumbnailsList.setFixedCellWidth(128);
        thumbnailsList.setFixedCellHeight(100);
        ThumbnailListRenderer lr = new ThumbnailListRenderer();
        thumbnailListModel = new ThumbnailListModel();
        thumbnailsList.setCellRenderer(lr);
        thumbnailsList.setModel(thumbnailListModel);
        thumbnailsList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                thumbnailSelection(e);
            }
        });

        //Create a scrollpane for the list
        JScrollPane sp = new JScrollPane(thumbnailsList);
        thumbnailsList.setVisibleRowCount(0);

        sp.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        sp.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);


        thumbnailsPanel.add(sp);


        final CategoriesFilterPanel categoriesFilterPanel = new CategoriesFilterPanel();
        filtersPanel.add(categoriesFilterPanel.getMainPanel());
        categoriesFilterPanel.addChangedEventListener(new CategoriesFilterPanel.ChangedEventListener() {
            public void changed(CategoriesFilterPanel.ChangedEvent evt) {
                fillThumbnailList(CommunityPages.getPagesWithCategories(categoriesFilterPanel.getCurrentCategories()));
            }
        });

        int[] currentFilterCategories = categoriesFilterPanel.getCurrentCategories();
        if (currentFilterCategories.length == 0) {
            fillThumbnailList(CommunityPages.getAllPages());
        } else {
            fillThumbnailList(CommunityPages.getPagesWithCategories(currentFilterCategories));
        }

        previewPanel = new PreviewPanel();
        previewPlaceHolder.add(previewPanel);

        splitPane.setContinuousLayout(true);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                splitPane.setDividerLocation(0.4);
            }
        });
    }

    private void fillThumbnailList(RowSet rs) {
        Object oldSelection = thumbnailsList.getSelectedValue();
        if (oldSelection != null) {
            Thumbnail t = (Thumbnail)oldSelection;
            oldSelectedPageID = t.getCommunityPageID();
        }

        thumbnailsList.clearSelection();
        thumbnailListModel.removeAll();

        if (rs != null) {
            try {
                rs.beforeFirst();
                while (rs.next()) {
                    int communityPageID = rs.getInt("id");
                    String dataFilename = rs.getString("page_data_filename");
                    String pageCategory = rs.getString("category1");
                    String pageDescription = rs.getString("desc");
                    String pageBookPart = rs.getString("book_part");

                    Thumbnail thumbnail = new Thumbnail(thumbnailFetcher, communityPageID, dataFilename, pageCategory, pageDescription,
                            pageBookPart);
                    thumbnailListModel.addThumbnail(thumbnail);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // There was a previous selection - find it, and reaffirm it
        if (oldSelectedPageID != -1) {
            ListModel model = thumbnailsList.getModel();
            for (int i = 0; i < model.getSize(); i++) {
                Object elem = model.getElementAt(i);
                if (elem != null) {
                    Thumbnail t = (Thumbnail)elem;
                    if (t.getCommunityPageID() == oldSelectedPageID) {
                        thumbnailsList.setSelectedIndex(i);
                        thumbnailsList.ensureIndexIsVisible(i);
                        break;
                    }
                }

            }
        } else {
            thumbnailsList.ensureIndexIsVisible(0);
        }
        thumbnailsList.repaint();
    }

    private void thumbnailSelection(ListSelectionEvent e) {
        Thumbnail selectedThumbnail = (Thumbnail)thumbnailsList.getSelectedValue();
        if (selectedThumbnail != null) {
            thumbnailFetcher.fetchLargeThumbnail(selectedThumbnail.getCommunityPageID(), true, new ThumbnailFetcher.Notifications() {
                public void thumbnailFetched(ThumbnailFetcher.ThumbnailInfo info, File thumbnailFile) {
                    BufferedImage thumbnailImage = JPEGManipulation.readBufferedImage(thumbnailFile);
                    JLabel l = new JLabel();
                    l.setIcon(new ImageIcon(thumbnailImage));
                    previewPlaceHolder.removeAll();
                    previewPlaceHolder.add(l);
                    previewPlaceHolder.revalidate();
                }
            });
            parentWizard.enableFinish(true);
        } else {
            parentWizard.enableFinish(false);
        }
    }

    public boolean onApply() {
        thumbnailFetcher.stop();
        return true;
    }

    public void dispose() {
        if (thumbnailFetcher != null) {
            thumbnailFetcher.stop();
        }
    }

    public Thumbnail getSelectedThumbnail() {
        Object selectedValue = thumbnailsList.getSelectedValue();
        if (selectedValue != null) {
            return (Thumbnail)selectedValue;
        }
        return null;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer >>> IMPORTANT!! <<< DO NOT edit this method OR call it in your
     * code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        final JPanel panel1 = new JPanel();
        panelMain = panel1;
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JSplitPane splitPane1 = new JSplitPane();
        splitPane = splitPane1;
        panel1.add(splitPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(200, 200), null));
        final JPanel panel2 = new JPanel();
        thumbnailsPanel = panel2;
        panel2.setLayout(new BorderLayout(0, 0));
        splitPane1.setLeftComponent(panel2);
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new BorderLayout(0, 0));
        splitPane1.setRightComponent(panel3);
        final JLabel label1 = new JLabel();
        label1.setText("Label");
        panel3.add(label1, BorderLayout.SOUTH);
        final JPanel panel4 = new JPanel();
        previewPlaceHolder = panel4;
        panel4.setLayout(new BorderLayout(0, 0));
        panel3.add(panel4, BorderLayout.CENTER);
        final JPanel panel5 = new JPanel();
        filteringPanel = panel5;
        panel5.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label2 = new JLabel();
        label2.setText("Search");
        panel5.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel6 = new JPanel();
        filtersPanel = panel6;
        panel6.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        panel5.add(panel6, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return panelMain;
    }
}
