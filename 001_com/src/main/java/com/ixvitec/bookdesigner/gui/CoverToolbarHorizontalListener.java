/*
 * Callback that receives the cover whose swatch was pressed or chosen through change.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.book.CoverInfo;

public interface CoverToolbarHorizontalListener {
	public void colorIconSelected(CoverInfo cover);
}
