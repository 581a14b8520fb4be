/*
 * Wraps an image already in memory as a list thumbnail and supplies the label styling that
 * DownloadableThumbnail also uses.
 */
package com.ixvitec.bookdesigner.gui.thumbnails;

import com.ixvitec.bookdesigner.Application;

import java.awt.Component;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Thumbnail renderable by a custom renderer.
 * 
 */
public class LocalThumbnail implements CustomThumbnail {

    private Image image;

    public LocalThumbnail(final Image image) {
        this.image = image;
    }

    @Override
    public Component getRenderComponent(JList list, boolean selected, boolean cellHasFocus) {
        return createRenderComponent(list, new JLabel(), image, selected, cellHasFocus);
    }

    /**
     * A null image leaves the icon unset; a selected cell gets a 1-pixel highlight border,
     * otherwise an empty 1-pixel border keeps the same size and the label turns transparent so the
     * list background shows. The selected branch leaves opacity as it was.
     */
    public static Component createRenderComponent(JList list, JLabel label, Image thumb, boolean selected,
        boolean cellHasFocus) {
        if (thumb != null) {
            label.setIcon(new ImageIcon(thumb));
        }
        if (selected) {
            label.setBorder(new LineBorder(Application.COLOR_SELECTION_HIGHLIGHTS, 1, false));
        } else {
            label.setBorder(new EmptyBorder(1, 1, 1, 1));
            // if label is non opaque, the background is the same as the list, so
            // we just need border.
            label.setOpaque(false);
        }
        return label;
    }

}
