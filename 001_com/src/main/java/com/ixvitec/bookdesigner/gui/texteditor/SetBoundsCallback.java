/*
 * Callback that answers whether a bounds change, full-size or not, may proceed.
 */
package com.ixvitec.bookdesigner.gui.texteditor;

public interface SetBoundsCallback {
	boolean aboutToChangeBounds(boolean isFullSize);
}
