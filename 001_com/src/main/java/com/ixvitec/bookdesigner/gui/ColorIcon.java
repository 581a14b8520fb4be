package com.ixvitec.bookdesigner.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Icon of the given size filled with one color, with a thin grey outline so light colors stay
 * visible on white menus.
 */
public class ColorIcon extends ImageIcon {

    private static final long serialVersionUID = 1L;

    public ColorIcon(Color color, int width, int height) {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.GRAY);
        g.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
        g.dispose();
        setImage(image);
    }
}
