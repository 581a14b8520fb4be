/*
 * Small working replacement for the kiyut image pane (kiyut.ekspos), written from this project's
 * callers: only the members the program uses.
 */
package kiyut.ekspos;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Draws one image scaled by (sx, sy) at the insets origin. While useImageSize is on (the default)
 * the pane sizes itself to the scaled image, so it shows even in a container without layout.
 */
public class ImagePane extends JComponent {

    /** Off while dragging or animating: images are then drawn with the fast nearest neighbour hint. */
    public static boolean HIGH_QUALITY_RENDERING_ALLOWED = true;

    protected BufferedImage image;
    protected Dimension imageSize;
    protected double scaleX = 1.0;
    protected double scaleY = 1.0;
    protected boolean useImageSize = true;
    /** Interpolation hint asked for by the caller; null means bilinear. */
    protected Object interpolationHint;

    public ImagePane() {
        setOpaque(false);
    }

    public void setImage(BufferedImage image) {
        this.image = image;
        imageSize = (image == null) ? null : new Dimension(image.getWidth(), image.getHeight());
        fitToImage();
        repaint();
    }

    public BufferedImage getImage() {
        return image;
    }

    /** Pixel size of the image, or null without an image. */
    public Dimension getImageSize() {
        return (imageSize == null) ? null : new Dimension(imageSize);
    }

    public void setImageRescale(double sx, double sy) {
        scaleX = sx;
        scaleY = sy;
        fitToImage();
        repaint();
    }

    public void setUseImageSize(boolean useImageSize) {
        this.useImageSize = useImageSize;
        fitToImage();
    }

    /**
     * Sets the RenderingHints.KEY_INTERPOLATION value used to draw the image.
     */
    public void setRenderingHints(Object interpolationHint) {
        this.interpolationHint = interpolationHint;
        repaint();
    }

    /**
     * The rectangle the image is drawn in, or null without an image.
     */
    public Rectangle getImageBounds(Rectangle rv) {
        if (image == null) {
            return null;
        }
        if (rv == null) {
            rv = new Rectangle();
        }
        Insets insets = getInsets();
        rv.setBounds(insets.left, insets.top,
                (int) Math.round(image.getWidth() * scaleX), (int) Math.round(image.getHeight() * scaleY));
        return rv;
    }

    /**
     * The hint to draw with: the fast one while high quality rendering is not allowed.
     */
    protected Object getInterpolationHint() {
        if (!HIGH_QUALITY_RENDERING_ALLOWED) {
            return RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
        }
        return (interpolationHint != null) ? interpolationHint : RenderingHints.VALUE_INTERPOLATION_BILINEAR;
    }

    private void fitToImage() {
        Rectangle r = getImageBounds(null);
        if (useImageSize && r != null) {
            Insets insets = getInsets();
            Dimension size = new Dimension(r.width + insets.left + insets.right, r.height + insets.top + insets.bottom);
            setPreferredSize(size);
            setSize(size);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Rectangle r = getImageBounds(null);
        if (r == null) {
            return;
        }
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, getInterpolationHint());
        g2d.drawImage(image, r.x, r.y, r.width, r.height, null);
        g2d.dispose();
    }
}
