/*
 * Builds a horizontal strip of colour swatches, one label per entry in the cover list, and reports
 * the chosen cover to a listener. The constructor builds the panel once. A mouse press on a swatch
 * clears the highlight on every swatch, highlights the pressed one and notifies the listener.
 * setSelected and change move the highlight by cover id from outside. The click handlers and
 * change both read the coverIcons list, which createToolbar fills.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.CoverInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class CoverToolbarHorizontal {

	/**
	 * Fixed height that getHeight reports whatever size the panel actually has.
	 */
	public static final  int      TOOLBAR_HEIGHT    = 32;

	private static final int     COLOR_ICON_WIDTH  = 24;
	private static final int     COLOR_ICON_HEIGHT = 24;
	
	private CoverInfo[] coverList;
	JPanel toolbar;
	private Timer toolbarTimer;
	
	private Color diecutColor;
	
	private CoverToolbarHorizontalListener listener;

	private ArrayList<CoverIcon> coverIcons;
	
	/**
	 * Fills the swatch with the cover colour. When a diecut colour is given, it adds a centred
	 * square a third of each side, e.g. 24x24 gives an 8x8 square at (8,8). Returns null for a
	 * zero or negative size.
	 */
	private BufferedImage createColorIcon(int width, int height, Color cover, Color diecut) {
		if ((width > 0) && (height > 0)) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D    g     = image.createGraphics();

			g.setColor(cover);
			g.fillRect(0, 0, width, height);

			if (diecut != null) {
				g.setColor(diecut);
				g.fillRect(width / 3, height / 3, width / 3, height / 3);
			}

			g.dispose();

			return image;
		}

		return null;
	}
	
	public CoverToolbarHorizontal(CoverToolbarHorizontalListener listener, CoverInfo[] coverList, Color diecutColor) {
		this.coverList = coverList;
		this.listener = listener;
		this.diecutColor = diecutColor;
		this.toolbar = createToolbar();
	}

	public JPanel createToolbar() {
		// Each swatch is 24 px plus 2 px of border, plus 2 px for the strip, e.g. 5 covers give
		// 5*26+2 = 132 px; getWidth later reports this width.
		int toolbarWidth = coverList.length * (COLOR_ICON_WIDTH + 2) + 2;
		
		// No horizontal gap, so the swatches sit edge to edge, with a 2 px vertical gap.
		final JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 2));
		// Alpha 0 makes the panel background fully transparent.
		toolbar.setBackground(new Color(255, 255, 255, 0));
		toolbar.setSize(toolbarWidth, TOOLBAR_HEIGHT);
		
		// The click handlers read this field rather than a captured list, so they iterate whatever
		// list the latest call built.
		coverIcons = new ArrayList<CoverIcon>();
		
		for (int i = 0; i < coverList.length; i++) {
			final CoverInfo cover = coverList[i];

			final CoverIcon icon = new CoverIcon(cover, new ImageIcon(createColorIcon(COLOR_ICON_WIDTH, COLOR_ICON_HEIGHT, cover.colorIcon, diecutColor)));
			coverIcons.add(icon);

			icon.addMouseListener(new MouseAdapter() {
				// Clears every highlight first so that only the pressed swatch ends up selected
				// before the listener hears of it.
				public void mousePressed(MouseEvent e) {
					for (CoverIcon coverIcon : coverIcons) {
						coverIcon.setSelected(false);
					}
					
					icon.setSelected(true);
					
					listener.colorIconSelected(cover);
					
					toolbar.repaint();
				}
			});

			icon.setToolTipText(cover.getName());
			toolbar.add(icon);
		}

		return toolbar;
	}
	
	/**
	 * Highlights the swatch whose cover id matches and clears the rest, walking the panel's
	 * children and skipping any that are not swatches. The listener is not notified.
	 */
	public void setSelected(CoverInfo toSelect) {
		for (Component c : toolbar.getComponents()) {
			if (c instanceof CoverIcon) {
				CoverIcon ci = (CoverIcon)c;
				CoverInfo cover = ci.getCover();
				
				ci.setSelected(cover.getId() == toSelect.getId());
				
			}
		}
	}
	
	public static class CoverIcon extends JLabel
	{
		private final CoverInfo cover;
		
		private CoverIcon(CoverInfo cover, Icon image) {
			super(image);
			this.cover = cover;
			setSelected(false);
		}

		public CoverInfo getCover() {
			return cover;
		}
		
		/**
		 * Both borders take 2 px per side (a 1 px line plus 1 px empty, or 2 px empty), so
		 * selecting never changes the label's size or shifts its neighbours.
		 */
		public void setSelected(boolean selected) {
			if (selected) {
				setBorder(new CompoundBorder(new LineBorder(Application.COLOR_SELECTION_HIGHLIGHTS, 1), new EmptyBorder(1, 1, 1, 1)));
			}
			else {
				setBorder(new EmptyBorder(2, 2, 2, 2));
			}
		}
		
	}

	public int getWidth() {
		return toolbar.getWidth();
	}

	public int getHeight() {
		return TOOLBAR_HEIGHT;
	}

	/**
	 * Like setSelected, but also calls the listener for the matching cover. If no swatch matches,
	 * all are cleared and the listener is not called.
	 */
	public void change(CoverInfo cover) {
		for (CoverIcon coverIcon : coverIcons) {
			if (coverIcon.getCover().getId() == cover.getId()) {
				listener.colorIconSelected(cover);
				coverIcon.setSelected(true);
			}
			else {
				coverIcon.setSelected(false);
			}
		}			
	}
}
