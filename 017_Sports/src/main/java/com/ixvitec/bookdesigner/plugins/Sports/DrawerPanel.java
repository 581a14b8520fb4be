/*
 * Builds the sports drawer tab, a titled panel holding one cell for each photo decorator builder
 * registered in the "sports" category, sorted by name. The nested Builder is the plugin entry
 * point. It names DrawerPanel as the class to build and supplies the tab label, the tab index and
 * the "panel" category. initInternal must run before getContentPanel returns anything but null.
 */
package com.ixvitec.bookdesigner.plugins.Sports;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.DrawerPanelContent;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.gui.tabsdrawer.TabDrawerPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Collection;
import java.util.Comparator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

/**
 * The main panel contained in the drawer.
 */
public class DrawerPanel extends DrawerPanelContent {
    /**
     * Plugin category used to pick which photo decorator builders appear in this drawer.
     */
    public static final String CATEGORY = "sports";
    private JPanel contentPanel;


    @Override
    public JPanel getContentPanel() {
        // Stays null until initInternal has built the panel.
        return contentPanel;
    }

    @Override
    protected void initInternal(final TabDrawerPanel tabDrawerPanel) {

        // BorderLayout puts the title strip at the top and gives the center area to the decorator
        // cells.
        contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBackground(BACKGROUND_COLOR);

        // add the title of the panel
        JLabel l = new JLabel(Utilities.getResourceString(this.getClass(), "com.ixvitec.bookdesigner.plugins.Sports", "resources", "drawer_title"), JLabel.CENTER);
        l.setBackground(TITLE_BACKGROUND_COLOR);
        l.setForeground(TITLE_FOREGROUND_COLOR);
        l.setOpaque(true);
        contentPanel.add(l, BorderLayout.NORTH);

        JPanel cellsPanel = new JPanel(new FlowLayout());
        cellsPanel.setBackground(BACKGROUND_COLOR);
        // The 2-pixel top inset keeps the first row of cells from touching the title label.
        cellsPanel.setBorder(new EmptyBorder(2,0,0,0));

        // the panels with the photo decorator cells
        contentPanel.add(cellsPanel, BorderLayout.CENTER);

        // get all the classes of available decorators and sort them by name
        Collection<PhotoDecorator.PhotoDecoratorBuilder> pdbs = Application.listPluginsSorted(PhotoDecorator.PhotoDecoratorBuilder.class, new String[] {CATEGORY}, new Comparator<PhotoDecorator.PhotoDecoratorBuilder>() {
            // Orders builders by the natural order of their getName values, so the cells appear in
            // that order.
            public int compare(PhotoDecorator.PhotoDecoratorBuilder pdb1, PhotoDecorator.PhotoDecoratorBuilder pdb2) {
                return pdb1.getName().compareTo(pdb2.getName());
            }

        });

        // Each builder gets one cell. If no builder matches the category, only the title is shown.
        for (PhotoDecorator.PhotoDecoratorBuilder pdb : pdbs) {
            PhotoDecoratorCell picCel = new PhotoDecoratorCell(pdb, tabDrawerPanel);
            cellsPanel.add(picCel);
        }

        // Preferred size of 320 by 300 for the whole drawer content, title included.
        contentPanel.setPreferredSize(new Dimension(320, 300));

    }

    @PluginImplementation
    @Version(version = 1)
    public static class Builder extends DrawerPanelContentBuilder {

        protected Class<? extends Buildable> getBuildableClass() {
            return DrawerPanel.class;
        }

        public String getTabText() {
            return Utilities.getResourceString(this.getClass(), "com.ixvitec.bookdesigner.plugins.Sports", "resources", "drawer_tab_text");
        }

        public int getDrawerPanelTabIndex() {
            // Position of this tab among the drawer's tabs.
            return 250;
        }

        public String[] categories() {
            // Registers this builder under the "panel" category, which is separate from the
            // "sports" category of the decorators it lists.
            return new String[] {"panel"};
        }


    }
}
