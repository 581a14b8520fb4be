/*
 * Paints an image that fills the panel inside its border, or fits it when keepAspectRatio is set.
 * The panel passes itself as the ImageObserver, so an image still loading reports size -1 and
 * paints nothing until it is ready.
 */
package com.ixvitec.bookdesigner.util.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Panel painting an image stretched over its area inside the border. With keepAspectRatio the
 * image is scaled to fit and centred instead. The preferred size is the image size unless set.
 */
public class StretchedImagePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private Image image;
    private final boolean keepAspectRatio;

    public StretchedImagePanel(Image image) {
        this(image, false);
    }

    public StretchedImagePanel(boolean keepAspectRatio) {
        this(null, keepAspectRatio);
    }

    public StretchedImagePanel(Image image, boolean keepAspectRatio) {
        this.image = image;
        this.keepAspectRatio = keepAspectRatio;
        setOpaque(false);
    }

    public void setImage(Image image) {
        this.image = image;
        // The preferred size depends on the image, so the layout is redone as well as the panel
        // repainted.
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        // A size set explicitly wins. The image size is clamped at 0 while the image is unknown
        // (-1), and the insets are added.
        if (isPreferredSizeSet() || image == null)
            return super.getPreferredSize();
        Insets insets = getInsets();
        return new Dimension(Math.max(0, image.getWidth(this)) + insets.left + insets.right,
                Math.max(0, image.getHeight(this)) + insets.top + insets.bottom);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image == null)
            return;
        Insets insets = getInsets();
        int x = insets.left;
        int y = insets.top;
        int w = getWidth() - insets.left - insets.right;
        int h = getHeight() - insets.top - insets.bottom;
        int imageWidth = image.getWidth(this);
        int imageHeight = image.getHeight(this);
        // Nothing is drawn for an empty area or an image whose size is not known yet.
        if (w <= 0 || h <= 0 || imageWidth <= 0 || imageHeight <= 0)
            return;
        if (keepAspectRatio) {
            // Example: area 400x200 and image 100x100 give scale min(4, 2) = 2. The image is drawn
            // at 200x200, shifted 100 px right and 0 px down.
            double scale = Math.min((double) w / imageWidth, (double) h / imageHeight);
            int scaledWidth = (int) Math.round(imageWidth * scale);
            int scaledHeight = (int) Math.round(imageHeight * scale);
            x += (w - scaledWidth) / 2;
            y += (h - scaledHeight) / 2;
            w = scaledWidth;
            h = scaledHeight;
        }
        // Works on a copy, so the interpolation hint does not leak into later painting with g.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.drawImage(image, x, y, w, h, this);
        g2d.dispose();
    }
}
