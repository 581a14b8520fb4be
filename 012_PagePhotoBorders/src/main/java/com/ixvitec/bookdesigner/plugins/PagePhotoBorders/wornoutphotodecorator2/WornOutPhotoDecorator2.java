package com.ixvitec.bookdesigner.plugins.PagePhotoBorders.wornoutphotodecorator2;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.util.Log;

import java.awt.Insets;
import java.awt.image.BufferedImage;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

import org.apache.log4j.Logger;

/**
 * Worn out photo image generator (second variant). Generates a worn out mask to be applied to
 * images to get this effect.
 * 
 */
@SuppressWarnings("restriction")
public class WornOutPhotoDecorator2 extends PhotoDecorator {

    /** Logging stream. */
    private static final Logger logger = Log.getLogger();

    /** {@inheritDoc} */
    @Override
    public BufferedImage getMask(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {

        // retrieve the image from the image cache
        BufferedImage image = staticImageCache.getLayerImage(this, "mask", "assets/mask.png", fullQuality);

        // Check that the image exists
        if (image != null) {

            // if placeholder bounding box is landscape, rotate the mask
            if (placeHolderBB.getWidth() > placeHolderBB.getHeight()) {
                // rotate the mask by 90 degree CW
                image = Drawing.rotateImageClockwise90(image);

                // scale image to bounding box with pixels-per-point ratio
                image = Drawing.scaleImage((int) (placeHolderBB.getWidth() * pixelPerPointScale),
                        (int) (placeHolderBB.getHeight() * pixelPerPointScale), image);
            } else {
                // scale image to bounding box with pixels-per-point ratio
                image = Drawing.scaleImage((int) (placeHolderBB.getWidth() * pixelPerPointScale),
                        (int) (placeHolderBB.getHeight() * pixelPerPointScale), image);
            }
        }

        // Returns the mask image
        return image;
    }

    /** {@inheritDoc} */
    @Override
    public Insets getLayersMarginsInPixels(BoundingBox placeHolderBB, double pixelPerPointScale) {

        // no need for margin on any side.
        return new Insets(0, 0, 0, 0);
    }

    /** {@inheritDoc} */
    @Override
    public BufferedImage getUnderlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {

        // no underlay
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {

        // no overlay
        return null;
    }

    /**
     * Builder for this class. See parent class for details.
     */
    @PluginImplementation
    @Version(version = 1)
    public static class Builder extends PhotoDecoratorBuilder {

        /** Class produced by this builder. */
        private static final Class<? extends Buildable> PRODUCT_CLASS = WornOutPhotoDecorator2.class;

        /** {@inheritDoc} */
        @Override
        protected Class<? extends Buildable> getBuildableClass() {
            // Returns the same constant used for the thumbnail cache key, so the built class and
            // its thumbnail stay tied together.
            return PRODUCT_CLASS;
        }

        /** {@inheritDoc} */
        public String getDescription() {
            // Only the exact, case-sensitive code "fr" selects the French label. Any other
            // language, including regional variants such as "fr-FR", falls back to English.
            if (Application.getLanguage().equals("fr")) {
                return "Vieille photo";
            }
            return "Worn-out photo";
        }

        /** {@inheritDoc} */
        public BufferedImage getThumbnail() {
            // The cache key is the simple class name plus a suffix. It stays distinct only while
            // no other decorator class uses the same simple name, since the package is not part of
            // the key.
            String cacheKey = PRODUCT_CLASS.getSimpleName() + "-thumbnail";
            return staticImageCache.getImage(cacheKey, PRODUCT_CLASS, "assets/thumbnail.png");
        }

        /** {@inheritDoc} */
        public String[] categories() {
            // Uses the same category string as StampPhotoDecorator, so both decorators are listed
            // under the same category.
            return new String[] { "page-photo-borders" };
        }
    }
}
