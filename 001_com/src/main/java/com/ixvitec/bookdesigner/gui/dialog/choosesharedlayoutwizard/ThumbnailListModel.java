package com.ixvitec.bookdesigner.gui.dialog.choosesharedlayoutwizard;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public class ThumbnailListModel implements ListModel {

	/**
	 * The thumbnails to display in the dialog
	 */
	List<Thumbnail> thumbnails = new ArrayList<Thumbnail>();

	/**
	 * Add a new thumbnail to the list
	 * 
	 * @param thumbnail
	 */
	public void addThumbnail(Thumbnail thumbnail) {
		// Entries stay in insertion order, which getElementAt indexes.
		thumbnails.add(thumbnail);
	}

	/**
	 * Remove all the thumbnails in the list. Any in-progress fetches are cancelled.
	 */
	public void removeAll() {

		// Cancel before clearing, since afterwards these thumbnails can no longer be reached to
		// stop their queued fetches.
		for (Thumbnail thumbnail : thumbnails) {
			thumbnail.cancelDownloads();
		}

		thumbnails.clear();
	}

	@Override
	public void addListDataListener(ListDataListener l) {
	}

	@Override
	public Object getElementAt(int index) {
		return thumbnails.get(index);
	}

	@Override
	public int getSize() {
		return thumbnails.size();
	}

	@Override
	public void removeListDataListener(ListDataListener l) {
	}
}
