/*
 * Represents a page's outline: thick blue lines along the chosen sides of the page. Width and
 * height are copied from the page at construction, so later size changes are not seen. It has no
 * placeholder.
 */
package com.ixvitec.bookdesigner.freestyleeditor.guides;

import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PlaceHolder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.EnumSet;

public class PagePseudoGuide implements Guide {
	/**
	 * Each side listed in the set is drawn independently; an empty set draws nothing.
	 */
	public static enum Side { left, top, right, bottom };

	private EnumSet<Side> sides;
	private int width;
	private int height;

	public PagePseudoGuide(Page page, EnumSet<Side> sides) {
		width = page.getWidth();
		height = page.getHeight();
		this.sides = sides;
	}

	public PlaceHolder getAssociatedPlaceHolder() {
		return null;
	}

	public void draw(Graphics2D g2d, HighlightState highlightState) {
		g2d.setColor(Color.BLUE);
		Stroke oldStroke = g2d.getStroke();
		// The stroke is 8 units wide and centred on each edge, so half of it lies outside the
		// page. Only the stroke is restored afterwards, not the colour.
		g2d.setStroke(new BasicStroke(8.0f));
		if (sides.contains(Side.left)) {
			g2d.drawLine(0, 0, 0, height);
		}
		if (sides.contains(Side.top)) {
			g2d.drawLine(0, 0, width, 0);
		}
		if (sides.contains(Side.right)) {
			g2d.drawLine(width, 0, width, height);
		}
		if (sides.contains(Side.bottom)) {
			g2d.drawLine(0, height, width, height);
		}
		g2d.setStroke(oldStroke);
	}
}
