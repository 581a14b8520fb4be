/*
 * Implementations add the guides derived from a placeholder to the given set.
 */
package com.ixvitec.bookdesigner.freestyleeditor.guides;

import com.ixvitec.bookdesigner.book.PlaceHolder;

import java.util.Set;

public interface GuideFactory {
	void buildGuides(PlaceHolder placeHolder, Set<Guide> guides);
}
