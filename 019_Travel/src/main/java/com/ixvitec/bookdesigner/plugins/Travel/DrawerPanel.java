/*
 * Builds the travel tab of the drawer: a titled panel whose body holds one PhotoDecoratorCell per
 * photo-decorator builder plugin registered under the travel category, ordered by builder name.
 * The nested Builder is the plugin that offers this panel to the drawer under the "panel" category
 * and supplies its tab text and tab index. initInternal fills contentPanel, which getContentPanel
 * then hands out.
 */
package com.ixvitec.bookdesigner.plugins.Travel;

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

public class DrawerPanel extends DrawerPanelContent {

	/**
	 * Category that decorator builders must return from categories() to appear in this drawer;
	 * EnvelopePhotoDecorator.Builder returns this same "travel" string.
	 */
	public static final String CATEGORY = "travel";

	private JPanel contentPanel;

	/**
	 * Returns null until initInternal has run, since that is the only place contentPanel is
	 * assigned.
	 */
	public JPanel getContentPanel() {
		return contentPanel;
	}

	@Override
	protected void initInternal(TabDrawerPanel tabDrawerPanel) {

		contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBackground(BACKGROUND_COLOR);

		// title
		JLabel label = new JLabel(Utilities.getResourceString(getClass(),
				"com.ixvitec.bookdesigner.plugins.Travel", "resources",
				"drawer_title"), JLabel.CENTER);
		label.setBackground(TITLE_BACKGROUND_COLOR);
		label.setForeground(TITLE_FOREGROUND_COLOR);
		// A JLabel paints its background only when opaque, so without this the title background
		// colour would not show.
		label.setOpaque(true);
		contentPanel.add(label, BorderLayout.NORTH);

		JPanel cellsPanel = new JPanel(new FlowLayout());

		cellsPanel.setBackground(BACKGROUND_COLOR);
		// Leaves a 2-pixel gap between the title and the first row of cells.
		cellsPanel.setBorder(new EmptyBorder(2, 0, 0, 0));

		contentPanel.add(cellsPanel, BorderLayout.CENTER);

		// Sorting uses String.compareTo on builder names, which is case-sensitive, so a name
		// starting with "Z" sorts before one starting with "a".
		Collection<PhotoDecorator.PhotoDecoratorBuilder> builders = Application
				.listPluginsSorted(PhotoDecorator.PhotoDecoratorBuilder.class, new String[] { CATEGORY },
						new Comparator<PhotoDecorator.PhotoDecoratorBuilder>() {
							@Override
							public int compare(PhotoDecorator.PhotoDecoratorBuilder o1,
									PhotoDecorator.PhotoDecoratorBuilder o2) {
								return o1.getName().compareTo(o2.getName());
							}
						});

		for (PhotoDecorator.PhotoDecoratorBuilder builder : builders) {
			PhotoDecoratorCell photoDecoratorCell = new PhotoDecoratorCell(
					builder, tabDrawerPanel);
			cellsPanel.add(photoDecoratorCell);
		}

		// Only a preferred size is set; the FlowLayout wraps cells onto further rows when they
		// exceed the width the panel actually gets.
		contentPanel.setPreferredSize(new Dimension(320, 300));

	}

	/*
	 * Plugin builder that creates the travel drawer panel.
	 */
	@PluginImplementation
	@Version(version = 1)
	public static class Builder extends DrawerPanelContent.DrawerPanelContentBuilder {

		@Override
		protected Class<? extends Buildable> getBuildableClass() {
			return DrawerPanel.class;
		}

		@Override
		public String getTabText() {
			return Utilities.getResourceString(getClass(),
					"com.ixvitec.bookdesigner.plugins.Travel",
					"resources", "drawer_tab_text");
		}

		@Override
		public int getDrawerPanelTabIndex() {
			return 200;
		}

		@Override
		public String[] categories() {
			return new String[] { "panel" };
		}
	}
}
