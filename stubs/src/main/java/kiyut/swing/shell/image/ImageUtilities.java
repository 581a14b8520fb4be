/*
 * Small working replacement for the kiyut image utilities (kiyut.swing.shell.image), written from
 * this project's callers: only the members the program uses.
 */
package kiyut.swing.shell.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import kiyut.swing.shell.util.ShellUtilities;

public class ImageUtilities {

    private ImageUtilities() {
    }

    /**
     * True for an existing file whose suffix one of the installed ImageIO readers handles.
     */
    public static boolean isFileImage(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        String suffix = ShellUtilities.getFileSuffix(file).toLowerCase(Locale.ROOT);
        for (String readerSuffix : ImageIO.getReaderFileSuffixes()) {
            if (readerSuffix.equalsIgnoreCase(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paints the icon into a new translucent image of the icon's size.
     */
    public static BufferedImage iconToBufferedImage(Icon icon) {
        int w = Math.max(1, icon.getIconWidth());
        int h = Math.max(1, icon.getIconHeight());
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return image;
    }

    /**
     * Scales the image down, keeping its aspect ratio, so that it fits in width x height. An image
     * that already fits is returned as is. With highQuality the size is halved step by step before
     * the last step, which keeps detail when the reduction is large.
     */
    public static BufferedImage scaleImageToFit(BufferedImage image, int width, int height,
            ImageObserver observer, boolean highQuality) {
        if (image == null || width <= 0 || height <= 0) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        double scale = Math.min((double) width / w, (double) height / h);
        if (scale >= 1.0) {
            return image;
        }
        int targetW = Math.max(1, (int) Math.round(w * scale));
        int targetH = Math.max(1, (int) Math.round(h * scale));

        BufferedImage result = image;
        do {
            if (highQuality && w / 2 >= targetW && h / 2 >= targetH) {
                w /= 2;
                h /= 2;
            } else {
                w = targetW;
                h = targetH;
            }
            result = drawScaled(result, w, h, observer);
        } while (w != targetW || h != targetH);
        return result;
    }

    private static BufferedImage drawScaled(BufferedImage source, int w, int h, ImageObserver observer) {
        int type = (source.getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        BufferedImage scaled = new BufferedImage(w, h, type);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(source, 0, 0, w, h, observer);
        g.dispose();
        return scaled;
    }
}
