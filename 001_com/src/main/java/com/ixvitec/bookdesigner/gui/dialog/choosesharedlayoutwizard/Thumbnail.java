/*
 * Represents one community page in the thumbnail list, keeping the page's ID and text fields and
 * lazily loading a small preview image through a shared ThumbnailFetcher, with itself registered
 * as the fetch callback. Until the image file is available, rendering shows an hourglass icon.
 * When the fetcher reports the file, the image is read and cached, and the list that last rendered
 * this entry is repainted. The render path and the callback both read and write the cached image
 * under the instance lock.
 */
package com.ixvitec.bookdesigner.gui.dialog.choosesharedlayoutwizard;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.util.JPEGManipulation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

public class Thumbnail implements ThumbnailFetcher.Notifications {
    private JLabel descriptionLabel;

    private final int communityPageID;
    private final String dataFilename;
    private final String pageCategory;
    private final String pageDescription;
    private final String pageBookPart;
    /**
     * Null until a file has been read; once set, it is returned for every later render.
     */
    private Image thumbnailImage;

    private Color selectionBackgroundColor;
    private Color selectionForegroundColor;
    private Color backgroundColor;
    private Color foregroundColor;

    private JList lastList;

    private ThumbnailFetcher thumbnailFetcher;

    public Thumbnail(ThumbnailFetcher thumbnailFetcher, int communityPageID, String dataFilename, String pageCategory,
            String pageDescription, String pageBookPart) {
        this.thumbnailFetcher = thumbnailFetcher;
        this.communityPageID = communityPageID;
        this.dataFilename = dataFilename;
        this.pageCategory = pageCategory;
        this.pageDescription = pageDescription;
        this.pageBookPart = pageBookPart;

        // Colors are captured once here, so later look-and-feel changes do not affect entries that
        // already exist.
        selectionBackgroundColor = UIManager.getColor("List.selectionBackground");
        selectionForegroundColor = UIManager.getColor("List.selectionForeground");
        backgroundColor = UIManager.getColor("List.background");
        foregroundColor = UIManager.getColor("List.foreground");
        // Queues a non-prioritized fetch as soon as the entry is created, before it is ever drawn.
        getThumbnailImage(false);
    }

    private Image getThumbnailImage(boolean prioritize) {
        synchronized (this) {
            if (thumbnailImage != null) {
                return thumbnailImage;
            }
            // A null file means the thumbnail isn't ready yet. The hourglass is returned without
            // being cached, so the next render asks the fetcher again, this time with the caller's
            // priority.
            File smallThumbnailFile = thumbnailFetcher.fetchSmallThumbnail(communityPageID, prioritize, this);
            if (smallThumbnailFile == null) {
                return Application.getImageResource("24_hourglass", "png");
            } else {
                thumbnailImage = JPEGManipulation.readBufferedImage(smallThumbnailFile);
                return thumbnailImage;
            }
        }
    }

    public void cancelDownloads() {
        thumbnailFetcher.cancelSmallThumbnail(communityPageID);
    }

    public Component getRenderComponent(JList list, boolean selected, boolean cellHasFocus) {
        // Remembered so that thumbnailFetched knows which list to repaint.
        lastList = list;
        JLabel label = new JLabel();
        // Rendering passes true, so entries that are being drawn are requested with priority.
        label.setIcon(new ImageIcon(getThumbnailImage(true)));
        if (selected) {
            label.setBackground(selectionBackgroundColor);
            label.setForeground(selectionForegroundColor);
            label.setBorder(new LineBorder(Color.RED, 4));
        } else {
            label.setBackground(backgroundColor);
            label.setForeground(foregroundColor);
        }

        label.setOpaque(true);
        // Only the description is shown; the category and book part are kept for callers.
        String text = pageDescription;
        label.setText(text);
        return label;
    }

    public int getCommunityPageID() {
        return communityPageID;
    }

    public String getDataFilename() {
        return dataFilename;
    }

    public String getPageCategory() {
        return pageCategory;
    }

    public String getPageDescription() {
        return pageDescription;
    }

    public String getPageBookPart() {
        return pageBookPart;
    }

    public void thumbnailFetched(ThumbnailFetcher.ThumbnailInfo info, File thumbnailFile) {
        synchronized (this) {
            synchronized (this) {
                // A null file leaves the current image, or the hourglass, in place.
                if (thumbnailFile != null) {
                    thumbnailImage = JPEGManipulation.readBufferedImage(thumbnailFile);
                    if (lastList != null) {
                        lastList.repaint();
                    }

                }
            }
        }
    }
}
