/*
 * Replaces the basic tabbed-pane painting. It fills the tab strip with a background colour, paints
 * the selected tab with the shared background paint, and gives other tabs a two-part vertical
 * gradient that changes on rollover. Tabs get black outlines, with no content border and no focus
 * mark, and titles are drawn in a fixed font with the selected one bold. Tab widths are measured
 * with the bold font, so a title still fits once selected.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.util.graphics.Drawing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class EnhanceTabPaneUI extends BasicTabbedPaneUI {

	/**
	 * The fraction of tab height where the gradient reaches its second colour. Despite its name,
	 * this one is used for the rollover tab, not the selected tab.
	 */
	public float TAB_BACKGROUND_GRADIENT_CENTER_FRACTION_SELECTED = 0.6f;
	public float TAB_BACKGROUND_GRADIENT_CENTER_FRACTION_NORMAL = 0.6f;

	@Override
	protected void installDefaults() {
		super.installDefaults();
	}

	/**
	 * The empty override suppresses the focus rectangle.
	 */
	@Override
	protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
		// Don't paint the focus!
	}

	@Override
	protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		// For top tabs the outline starts at y-1, one pixel above the tab rectangle, and the sides
		// reach y+h. Other placements draw a bottom line instead of a top one.
		g.setColor(Color.BLACK);
		
		if (tabPlacement == SwingConstants.TOP) {
			g.drawLine(x, y - 1, x + w - 2, y - 1); // top line
			g.drawLine(x, y - 1, x, y + h); // left line
			g.drawLine(x + w -2, y - 1, x + w - 2, y + h); // right line
		}
		else { // LEFT, BOTTOM, RIGHT
			g.drawLine(x, y, x, y + h - 2); // left line
			g.drawLine(x + w - 2, y, x + w - 2, y + h - 2); // right line
			g.drawLine(x, y + h - 1, x + w - 2, y + h - 1); // bottom line
		}
	}

	/**
	 * This and the three following empty overrides drop the content-area border;
	 * getContentBorderInsets returns zero to match.
	 */
	@Override
	protected void paintContentBorderTopEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
	}

	@Override
	protected void paintContentBorderLeftEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
	}

	@Override
	protected void paintContentBorderBottomEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
	}

	@Override
	protected void paintContentBorderRightEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
	}

	@Override
	protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
		g.setColor(Application.COLOR_TABS_BACKGROUND);
		// Fills a band from the top, the full width and maxTabHeight+5 high, before the tabs paint
		// over it, e.g. a 30 px tab height gives a 35 px band.
		g.fillRect(0, 0, tabPane.getWidth(), maxTabHeight + 5);
		super.paintTabArea(g, tabPlacement, selectedIndex);
	}

	@Override
	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		Graphics2D g2d = (Graphics2D)g;
		
		if (isSelected) {
			g2d.setPaint(Drawing.getBackgroundPaint());
			// The selected fill is w-1 wide, while the unselected gradient below is w-2 wide.
			g2d.fillRect(x, y, w - 1, h);
		}
		else {
			Color c1;
			Color c2;
			float fraction;
			
			if (tabIndex == getRolloverTab()) {
				c1 = Application.COLOR_TAB_BACKGROUND_ROLLOVER_1;
				c2 = Application.COLOR_TAB_BACKGROUND_ROLLOVER_2;
				fraction = TAB_BACKGROUND_GRADIENT_CENTER_FRACTION_SELECTED;
			}
			else {
				c1 = Application.COLOR_TAB_BACKGROUND_NORMAL_1;
				c2 = Application.COLOR_TAB_BACKGROUND_NORMAL_2;
				fraction = TAB_BACKGROUND_GRADIENT_CENTER_FRACTION_NORMAL;
			}
			
			drawDoubleGradient(g2d, x, y, w - 2, h, c1, c2, fraction);
		}
    }
	
	/**
	 * When the hovered tab changes, only the tab strip is repainted for top placement, otherwise
	 * the whole pane. The rectangle starts 100 high, so with no tabs the band is 110 px; with tabs
	 * it is the first tab's height plus 10.
	 */
	protected void setRolloverTab(int index) {
		if( index != getRolloverTab() ) {
			Rectangle toRepaint;
			toRepaint = new Rectangle(0, 100);
			
			if( tabPane.getTabCount() > 0 ) {
				getTabBounds(0, toRepaint);
			}
			
			if (tabPane.getTabPlacement() == SwingConstants.TOP) {
				tabPane.repaint(0, 0, 0, tabPane.getWidth(), toRepaint.height + 10);
			}
			else {
				tabPane.repaint();
			}
		}
		
		// Always called, so the base class records the index even when it is unchanged.
		super.setRolloverTab(index);
	}

	/**
	 * Zero shift keeps selected and unselected titles at the same height.
	 */
	protected int getTabLabelShiftY(int tabPlacement, int tabIndex, boolean isSelected) {
		return 0;
	}

	protected int getBaselineOffset() {
		return 0;
	}

	/**
	 * Splits the tab at fraction*h. The top runs from c1 at y to c2 at the split, and the bottom
	 * runs from c2 back to c1 at y+h. With h 20 and 0.6, the top is 12 px; the bottom height
	 * truncates (1-0.6f)*20 to 7 because the float result falls just under 8, and the +1 restores
	 * 8, ending at y+20.
	 */
	private void drawDoubleGradient(Graphics2D g2d, int x, int y, int w, int h, Color c1, Color c2, float fraction) {
		drawTopGradient(g2d, x, y, w, h, c1, c2, fraction);
		drawBottomGradient(g2d, x, y, w, h, c1, c2, fraction);
	}

	private void drawTopGradient(Graphics2D g2d, int x, int y, int w, int h, Color c1, Color c2, float fraction) {
		// Upper part of the tab
		g2d.setPaint(new GradientPaint(x, (float) (y + (fraction * h)), c2, x, y, c1));
		g2d.fillRect(x, y, w, (int) (fraction * h));
	}

	private void drawBottomGradient(Graphics2D g2d, int x, int y, int w, int h, Color c1, Color c2, float fraction) {
		// lower part of the tab
		g2d.setPaint(new GradientPaint(x, (float) (y + (fraction * h)), c2, x, y + h, c1));
		g2d.fillRect(x, (int) (y + (fraction * h)), w, (int) (((1 - fraction) * h)) + 1);
	}
			
	@Override
	protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics, int tabIndex, String title, Rectangle textRect, boolean isSelected) {
	
		// Always uses Liberation Sans plain at the incoming size, whatever font the tab pane
		// supplies.
		Font f = FontBook.getFont(FontBook.get("Liberation Sans"), Font.PLAIN, font.getSize());
		
		g.setFont(f);
		
		if(isSelected) {
			g.setColor(Application.COLOR_TAB_BACKGROUND_NORMAL_2);
			// XOR with BOLD turns the plain font bold, so only the selected title is bold.
			g.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD, f.getSize()));
		}
		else {
			if (tabIndex == getRolloverTab()) {
				g.setColor(Application.COLOR_TAB_TEXT_ROLLOVER);
			}
			else {
				g.setColor(Application.COLOR_TAB_TEXT_NORMAL);
			}
		}
	
		// Draws on a copy translated to the text rectangle so the caller's graphics keep their
		// transform; the font and colour set above carry over into the copy.
		Graphics2D g2d = (Graphics2D)g.create();
		
		g2d.translate(textRect.x, textRect.y);
		Drawing.drawStrings(g2d, new String[] { title}, null, 0, 0, textRect.width, textRect.height);
		g2d.dispose();
    }

	@Override
	protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {
		// When the pane cannot supply graphics, the base class width is used instead of the bold
		// measurement.
		Graphics tg = tabPane.getGraphics();
		if (tg != null) {
			Font f = FontBook.getFont(FontBook.get("Liberation Sans"), Font.PLAIN, metrics.getFont().getSize());
			
			Font boldfont = f.deriveFont(f.getStyle() ^ Font.BOLD, f.getSize());
			FontRenderContext frc = ((Graphics2D)tg).getFontRenderContext();
			tg.dispose();
			String s = tabPane.getTitleAt(tabIndex);
			Rectangle2D size = boldfont.getStringBounds(s, frc);

			if (tabPlacement == SwingConstants.TOP) {
				// The bold title width plus 40 for top tabs or 10 otherwise, never below 80, e.g.
				// a 50 px title gives 90 on top and 80 elsewhere.
				return (int) Math.max(80, size.getWidth() + 40);
			}
			else {
				return (int) Math.max(80, size.getWidth() + 10);
			}
		}

		return super.calculateTabWidth(tabPlacement, tabIndex, metrics);
	}

	@Override
	protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
		// The base height plus 10, but never under 20.
		return Math.max(20, super.calculateTabHeight(tabPlacement, tabIndex, fontHeight) + 10);
	}

	@Override
	protected Insets getTabInsets(int tabPlacement, int tabIndex) {
		// Zero insets, because the width comes entirely from calculateTabWidth.
		return new Insets(0, 0, 0, 0);
	}


	@Override
	protected Insets getSelectedTabPadInsets(int tabPlacement) {
		return new Insets(0, 0, 0, 0);
	}

	@Override
	protected Insets getTabAreaInsets(int tabPlacement) {
		if (tabPlacement == SwingConstants.TOP) {
			// 3 px above top tabs, 3 px below tabs in other placements, and 2 px on the left in
			// both cases.
			return new Insets(3, 2, 0, 0);
		}
		else {
			return new Insets(0, 2, 3, 0);
		}
	}


	@Override
	protected Insets getContentBorderInsets(int tabPlacement) {
		return new Insets(0, 0, 0, 0);
	}

	/**
	 * Scroll arrow button kept square at the tallest tab's height.
	 */
	private class MyScrollableTabButton extends BasicArrowButton implements UIResource, SwingConstants {
		public MyScrollableTabButton(int direction) {
			super(direction, UIManager.getColor("TabbedPane.selected"), UIManager.getColor("TabbedPane.shadow"), Color.BLACK, UIManager.getColor("TabbedPane.highlight"));
		}

		public Dimension getPreferredSize() {
			return new Dimension(maxTabHeight, maxTabHeight);
		}
	}

	protected JButton createScrollButton(int direction) {
		return new MyScrollableTabButton(direction);
	}

}
