package com.ixvitec.bookdesigner.util.graphics;

import com.ixvitec.util.Log;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Images in the screen's pixel format (fast to draw), thumbnails and pixel hit tests. Without a
 * display (server rendering) plain INT_RGB / INT_ARGB images are used instead.
 */
public class GraphicsUtil {

    private static Logger logger = Log.getLogger();

    private static GraphicsConfiguration getGraphicsConfiguration() {
        if (GraphicsEnvironment.isHeadless())
            return null;
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    }

    /**
     * Opaque image of the given size.
     */
    public static BufferedImage createCompatibleImage(int width, int height) {
        return createCompatibleImage(width, height, Transparency.OPAQUE);
    }

    /**
     * Image with the given transparency (Transparency.OPAQUE, BITMASK or TRANSLUCENT). Callers
     * passing BufferedImage.TYPE_INT_ARGB_PRE get TRANSLUCENT, since both are 3.
     */
    public static BufferedImage createCompatibleImage(int width, int height, int transparency) {
        GraphicsConfiguration gc = getGraphicsConfiguration();
        if (gc != null)
            return gc.createCompatibleImage(width, height, transparency);
        return new BufferedImage(width, height,
                transparency == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Empty image of the same size and transparency as image.
     */
    public static BufferedImage createCompatibleImage(BufferedImage image) {
        return createCompatibleImage(image, image.getWidth(), image.getHeight());
    }

    /**
     * Empty image of the given size with the transparency of image.
     */
    public static BufferedImage createCompatibleImage(BufferedImage image, int width, int height) {
        return createCompatibleImage(width, height, image.getTransparency());
    }

    public static BufferedImage createCompatibleTranslucentImage(int width, int height) {
        return createCompatibleImage(width, height, Transparency.TRANSLUCENT);
    }

    /**
     * Loads an image resource, resourcePath being relative to clazz (or absolute with a leading
     * '/'), and returns it in the screen format. Returns null when it is missing or unreadable.
     */
    public static BufferedImage loadCompatibleImage(Class<?> clazz, String resourcePath) {
        URL url = clazz.getResource(resourcePath);
        if (url == null) {
            logger.warn("Image resource not found: " + resourcePath + " (relative to " + clazz.getName() + ")");
            return null;
        }
        try {
            BufferedImage image = ImageIO.read(url);
            return image != null ? toCompatibleImage(image) : null;
        } catch (IOException e) {
            logger.error("Cannot read image resource " + url, e);
            return null;
        }
    }

    /**
     * Returns image itself when it already has the screen's color model, otherwise a copy that has.
     */
    private static BufferedImage toCompatibleImage(BufferedImage image) {
        GraphicsConfiguration gc = getGraphicsConfiguration();
        if (gc == null || image.getColorModel().equals(gc.getColorModel(image.getTransparency())))
            return image;
        BufferedImage compatible = createCompatibleImage(image);
        Graphics2D g = compatible.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return compatible;
    }

    /**
     * Scales image so that its longer side is newSize, keeping the aspect ratio.
     */
    public static BufferedImage createThumbnail(BufferedImage image, int newSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width >= height)
            return createThumbnail(image, newSize, Math.max(1, (int) Math.round((double) height * newSize / width)));
        return createThumbnail(image, Math.max(1, (int) Math.round((double) width * newSize / height)), newSize);
    }

    /**
     * Scales image to exactly newWidth x newHeight. Large reductions are done by successive
     * halvings with bilinear filtering, which looks much better than one bilinear step.
     */
    public static BufferedImage createThumbnail(BufferedImage image, int newWidth, int newHeight) {
        newWidth = Math.max(1, newWidth);
        newHeight = Math.max(1, newHeight);
        BufferedImage thumb = image;
        int width = image.getWidth();
        int height = image.getHeight();
        do {
            // Halve each side while it is still more than twice the target, then go to the target.
            width = width / 2 >= newWidth ? width / 2 : newWidth;
            height = height / 2 >= newHeight ? height / 2 : newHeight;
            BufferedImage temp = createSameTypeImage(image, width, height);
            Graphics2D g = temp.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(thumb, 0, 0, width, height, null);
            g.dispose();
            thumb = temp;
        } while (width != newWidth || height != newHeight);
        return thumb;
    }

    /**
     * Keeps the source's type (so a JPEG stays RGB for saving), or picks a default for custom types.
     */
    private static BufferedImage createSameTypeImage(BufferedImage image, int width, int height) {
        int type = image.getType();
        if (type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_BYTE_BINARY
                || type == BufferedImage.TYPE_BYTE_INDEXED)
            type = image.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        return new BufferedImage(width, height, type);
    }

    /**
     * Returns image itself when it is a BufferedImage, otherwise a translucent copy. An image still
     * loading is waited for. Returns null for null.
     */
    public static BufferedImage convertToBufferedImage(Image image) {
        if (image == null || image instanceof BufferedImage)
            return (BufferedImage) image;
        if (image.getWidth(null) < 0 || image.getHeight(null) < 0)
            image = new ImageIcon(image).getImage(); // ImageIcon waits until the size is known
        int width = Math.max(1, image.getWidth(null));
        int height = Math.max(1, image.getHeight(null));
        BufferedImage result = createCompatibleImage(width, height, Transparency.TRANSLUCENT);
        Graphics2D g = result.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return result;
    }

    /**
     * True when point lies on a non-transparent pixel of image. A null image is never hit.
     */
    public static boolean hitTestImage(BufferedImage image, Point point) {
        if (!isInside(image, point))
            return false;
        return (image.getRGB(point.x, point.y) >>> 24) != 0;
    }

    /**
     * True when point lies where the mask lets the photo through: a non-transparent pixel that is
     * not black (Drawing.maskImage reads masks by brightness, black hiding the photo).
     */
    public static boolean hitTestMaskImage(BufferedImage mask, Point point) {
        if (!isInside(mask, point))
            return false;
        int argb = mask.getRGB(point.x, point.y);
        int brightness = (((argb >> 16) & 0xff) + ((argb >> 8) & 0xff) + (argb & 0xff)) / 3;
        return (argb >>> 24) != 0 && brightness != 0;
    }

    private static boolean isInside(BufferedImage image, Point point) {
        return image != null && point != null && point.x >= 0 && point.y >= 0
                && point.x < image.getWidth() && point.y < image.getHeight();
    }
}
