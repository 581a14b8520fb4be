/*
 * Renders list cells by letting each Thumbnail value supply its own component, and falls back to
 * the default label rendering for any other value.
 */
package com.ixvitec.bookdesigner.gui.dialog.choosesharedlayoutwizard;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class ThumbnailListRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		if (value instanceof Thumbnail) {
			Thumbnail thumbnail = (Thumbnail) value;
			// The cell index is not passed on, so the thumbnail's component depends only on the
			// list, selection and focus.
			return thumbnail.getRenderComponent(list, isSelected, cellHasFocus);
		} else {
			// Null values also land here, since instanceof is false for null.
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
	}
}
