/*
 * Lays out custom thumbnails in a wrapping grid of fixed-size cells and reports a thumbnail to a
 * listener when the selection settles or when the user drags. Both reports look up the model by
 * the current selection index, and the listener may be null.
 */
package com.ixvitec.bookdesigner.gui.thumbnails;

import com.ixvitec.util.Log;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class DownloadableThumbnailsList extends JList {

    private static final Logger logger = Log.getLogger();

    public interface Notifications {

        void thumbnailSelected(CustomThumbnail thumbnail, ListSelectionEvent e);

        void thumbnailDragged(CustomThumbnail thumbnail, MouseEvent e);
    }

    private DownloadableThumbnailListModel thumbnailListModel;

    public DownloadableThumbnailsList(
        DownloadableThumbnailListModel dataModel,
        Dimension cellsDimension,
        final Notifications listener) {

        this.thumbnailListModel = dataModel;

        this.setModel(thumbnailListModel);

        // With horizontal wrap and a visible row count of 0, the number of rows follows the list's
        // width, so cells flow left to right and wrap.
        setLayoutOrientation(JList.HORIZONTAL_WRAP);

        setFixedCellWidth(cellsDimension.width);
        setFixedCellHeight(cellsDimension.height);

        setVisibleRowCount(0);
        DownloadableThumbnail.ThumbnailListRenderer lr = new DownloadableThumbnail.ThumbnailListRenderer();
        setCellRenderer(lr);

        addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips events while a selection is still changing, so the listener hears once per
                // final choice; a cleared selection (-1) is not reported.
                if (!e.getValueIsAdjusting()) {
                    int selectedIndex = getSelectedIndex();
                    if (selectedIndex >= 0) {
                        CustomThumbnail thumbnail = (CustomThumbnail)thumbnailListModel.getElementAt(selectedIndex);

                        if (listener != null) {
                            listener.thumbnailSelected(thumbnail, e);
                        }
                    }
                }
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // The drag reports the selected item, not the cell under the pointer.
                int selectedIndex = getSelectedIndex();
                if (selectedIndex >= 0) {
                    CustomThumbnail thumbnail = (CustomThumbnail)thumbnailListModel.getElementAt(selectedIndex);

                    if (listener != null) {
                        listener.thumbnailDragged(thumbnail, e);
                    }
                }
            }
        });
    }
}
