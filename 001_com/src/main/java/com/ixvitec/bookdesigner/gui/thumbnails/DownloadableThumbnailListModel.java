/*
 * Holds an ordered list of custom thumbnails for a JList and fires an interval event for each
 * change made through its own methods so the view updates.
 */
package com.ixvitec.bookdesigner.gui.thumbnails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model of custom thumbnails.
 * 
 */
public class DownloadableThumbnailListModel extends AbstractListModel {

    private List<CustomThumbnail> thumbnails = new ArrayList<CustomThumbnail>();

    public void addThumbnail(CustomThumbnail thumbnail) {
        thumbnails.add(thumbnail);

        int index = thumbnails.size() - 1;

        fireIntervalAdded(this, index, index);
    }

    /**
     * Size is read before clearing so the removed range 0..size-1 can be reported; an empty list
     * fires no event.
     */
    public void removeAll() {
        int originalSize = thumbnails.size();
        thumbnails.clear();
        if (originalSize > 0) {
            fireIntervalRemoved(this, 0, originalSize - 1);
        }
    }

    public Iterator<CustomThumbnail> iterator() {
        return thumbnails.iterator();
    }

    @Override
    public int getSize() {
        return thumbnails.size();
    }

    /**
     * Returns the live list; changes made through it fire no events.
     */
    public List<CustomThumbnail> getThumbnails() {
        return thumbnails;
    }

    @Override
    public Object getElementAt(int index) {
        return thumbnails.get(index);
    }

}
