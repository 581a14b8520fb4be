package com.ixvitec.bookdesigner.gui;

import com.ixvitec.util.Log;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * One rendered page of the preview tab. The page image is scaled to the label's height; when it
 * is then wider than the label, the surplus is cut on the stitched side, as the binding hides it
 * in the printed book: the right edge of a left page, the left edge of a right page.
 */
@SuppressWarnings("serial")
public class StitchedPageLabel extends JComponent {

    private static Logger logger = Log.getLogger();

    private final BufferedImage image;
    private final boolean isLeftPage;

    public StitchedPageLabel(File imageFile, boolean isLeftPage) {
        this.isLeftPage = isLeftPage;
        BufferedImage read = null;
        try {
            read = ImageIO.read(imageFile);
        } catch (IOException e) {
            logger.warn("Preview - can't read " + imageFile + ": " + e);
        }
        image = read;
        setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (image == null || getHeight() <= 0) {
            return;
        }
        int h = getHeight();
        int w = (int) Math.round(image.getWidth() * (double) h / image.getHeight());
        // a left page keeps its left (outer) edge, a right page its right (outer) edge
        int x = isLeftPage ? 0 : getWidth() - w;

        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.clipRect(0, 0, getWidth(), h);
        g2d.drawImage(image, x, 0, w, h, null);
        g2d.dispose();
    }
}
