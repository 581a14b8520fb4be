/*
 * Builds a caption that shows a page number, filling in the caption text and a single CaptionLine
 * on top of BasicCaption. It places a full-width caption holder at the top or bottom margin of a
 * 792x612 page, shifts it by a font-specific offset and optionally scales it.
 */
package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.enums.EnumVertAlignment;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;

import java.awt.Color;

public class PaginationCaption extends BasicCaption {

    /**
     * These values are in unscaled page units; the holder width is 792 - 2*15 = 762.
     */
    private static int CAPTION_HEIGHT = 100;
    private static int PAGE_HEIGHT = 612;
    private static int PAGE_WIDTH = 792;
    private static int MARGIN_X = 15;
    private static int MARGIN_Y = 12;

    /**
     * initPlaceHolder runs after super because it reads the alignment, vertical alignment and font
     * that the superclass constructor stored. For example, page 7 gives the text "7" on a single
     * line at the given font size.
     */
    public PaginationCaption(int id, int pageNumber, String fontname, int fontsize, Color fontcolor, int alignment, EnumVertAlignment alignmentv, double scaling) {
	super(id, "", "", fontname, fontsize, fontcolor, alignment, alignmentv, null, false, null);
	initPlaceHolder(pageNumber, scaling);
	if (placeHolder.getDecorator() != null) {
	    placeHolder.getDecorator().setDecorationTarget(this);
	}
	String text = String.format("%d", pageNumber);
	setText(text);
	CaptionLine[] captionLines = new CaptionLine[1];
	captionLines[0] = new CaptionLine(text, 0.0F, fontsize);
	setLines(captionLines);
    }

    public PaginationCaption(BasicCaption srcCaption, double scale) {
	super(srcCaption, scale);
    }

    /**
     * Unless the caption is centred, even pages align left and odd pages align right; page 4 gives
     * 0. At the bottom, y is 612 - 100 - 12 = 500 minus the offset, so Jenny at size 14 lands at
     * 490. Scaling is applied after the unscaled box is built.
     */
    private void initPlaceHolder(int pageNumber, double scaling) {
	// alignment depending on page number: 0 = left, 1 = center, 2 = right
	if (getAlignment() != 1) {
	    setAlignment((pageNumber % 2 == 0) ? 0 : 2);
	}
	int x = MARGIN_X;
	int offsetY = getFontSpecificOffsetY(getFontName(), getFontSize());
	int y = 0;
	CaptionHolder placeHolder = null;
	if (getVertAlignment() == EnumVertAlignment.TOP) {
	    y = MARGIN_Y;
	    placeHolder = new CaptionHolder(1000001, new BoundingBox(x, y + offsetY, PAGE_WIDTH - 2 * MARGIN_X, CAPTION_HEIGHT), true, false, null);
	} else {
	    y = PAGE_HEIGHT - CAPTION_HEIGHT - MARGIN_Y;
	    placeHolder = new CaptionHolder(1000001, new BoundingBox(x, y - offsetY, PAGE_WIDTH - 2 * MARGIN_X, CAPTION_HEIGHT), false, false, null);
	}
	if (scaling != 1.0) {
	    placeHolder = (CaptionHolder)placeHolder.getScaledCopy(scaling);
	}
	setPlaceHolder(placeHolder);
    }

    /**
     * Unlisted fonts get 0. Jenny gets 8, or 10 above size 12.
     */
    private static int getFontSpecificOffsetY(String fontName, int fontSize) {
	int offset = 0;
	if (fontName.equals(FontBook.ALLEGRO.getName())) {
	    offset += 6;
	} else if (fontName.equals(FontBook.ASCOT.getName())) {
	    offset += 5;
	} else if (fontName.equals(FontBook.JENNY.getName())) {
	    offset += 8;
	    if (fontSize > 12) {
		offset += 2;
	    }
	} else if (fontName.equals(FontBook.COMIC.getName())) {
	    offset += 2;
	}
	return offset;
    }

    /**
     * Returns a PaginationCaption, so a scaled copy keeps this subclass.
     */
    @Override
    public PageElement getScaledCopy(double scale) {
	return new PaginationCaption(this, scale);
    }

}
