package com.ixvitec.bookdesigner.gui.texteditor;

import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.gui.ClickListener;
import com.ixvitec.bookdesigner.gui.DTTextUITransferable;
import com.ixvitec.bookdesigner.gui.PagePane;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A caption that can't be clicked, highlighted or overwritten by a dropped caption.
 */
public class PaginationCaptionUI extends TextUI {

	public PaginationCaptionUI(final ClickListener clickListener,
			final BasicCaption caption, final double scale, final int mirrorWidth, final PagePane.DecorationTypes decorationType) {
		super( clickListener, caption, scale, mirrorWidth, decorationType );
		
		// On a mirrored page, alignment 0 is switched to alignment 2.
		if(caption.getAlignment() == 0 && mirrorWidth != -1) {
			// This changes the caption itself, not just its display, so the new alignment
			// persists. A mirrorWidth of -1 means not mirrored.
			caption.setAlignment(2);
		}
	}

	@Override
	protected void drawHighlight(Graphics2D offScreen, Rectangle bounds, HighlightTypes highlightType) {
		// Do nothing.
		
	}

	@Override
	public boolean contains(int x, int y) {
		// The caption should not be able to be clicked.
		return false;
	}

	@Override
	protected void drawMouseOverPageHighlight(Graphics2D offScreen, Rectangle bounds) {
		// Do nothing.
	}
	
	@Override
	protected boolean importCaption(DTTextUITransferable source,
			TextUI destinationTextUI) {
		// Importing captions overwriting the pagination ones is futile.
		return false;
	}

}
