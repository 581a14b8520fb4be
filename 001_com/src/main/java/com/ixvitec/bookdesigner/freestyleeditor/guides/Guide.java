/*
 * A guide is something the editor can draw in a normal or highlighted state and tie to a
 * placeholder.
 */
package com.ixvitec.bookdesigner.freestyleeditor.guides;

import com.ixvitec.bookdesigner.book.PlaceHolder;

import java.awt.Graphics2D;

public interface Guide {
	/**
	 * Tolerance used when guides compare angles or squared distances for equality.
	 */
	static final double EPSILON = 0.0001;
	enum HighlightState { normal, highlighted };
	
	PlaceHolder getAssociatedPlaceHolder();
	void draw(Graphics2D g2d, HighlightState highlightState);
}
