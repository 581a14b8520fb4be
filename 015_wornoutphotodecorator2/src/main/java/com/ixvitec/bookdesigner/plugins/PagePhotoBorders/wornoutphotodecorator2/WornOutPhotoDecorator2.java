/*
 * Shapes a placed photo with a mask image taken from the plugin's assets, and adds no underlay,
 * overlay, margins or movable points. The placeholder box is returned unchanged, so any aspect
 * ratio is accepted, and getMask stretches the cached mask to the box's pixel size, turning it a
 * quarter turn clockwise when the box is wider than tall. The nested Builder registers the
 * decorator as a plugin, names the class it builds, and supplies its thumbnail and its single
 * "page-photo-borders" category.
 */
package com.ixvitec.bookdesigner.plugins.PagePhotoBorders.wornoutphotodecorator2;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.util.Log;

import java.awt.Insets;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

import org.apache.log4j.Logger;

public class WornOutPhotoDecorator2 extends PhotoDecorator {
    
    private static final Logger logger = Log.getLogger();

    @Override
    public BoundingBox constrainBoundingBox(BoundingBox placeHolderBB) {
        // Allow any shape for this design.
        return placeHolderBB;
    }

    @Override
    public boolean constrainsBoundingBoxToFixedRatio() {
        return false;
    }

    @Override
    public int wantMovablePoints() {
        return 0;
    }

    @Override
    public Point2D getMovablePoint(int n, BoundingBox placeHolderBB) {
        return null;
    }

    @Override
    public void setMovablePoint(int n, Point2D newPoint) {
    }
    
    @Override
    public boolean hasMask() {
        return true;
    }
    
    @Override
    public BufferedImage getMask(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        // The mask comes from the shared static image cache, keyed by this decorator and the
        // "mask" layer name, with fullQuality passed through; if the lookup yields null, the
        // method returns null.
        BufferedImage mask = staticImageCache.getLayerImage(this, "mask", "assets/mask.png", fullQuality);
        if (mask != null) {
            // The mask is drawn in portrait orientation; rotate it for landscape placeholders.
            if (placeHolderBB.getWidth() > placeHolderBB.getHeight()) {
                // The pixel size is points times scale, truncated by the int cast; for example, a
                // 300 by 200 point box at scale 2 gives a 600 by 400 mask from the rotated image.
                // Square boxes take the unrotated branch below.
                return Drawing.scaleImage((int) (placeHolderBB.getWidth() * pixelPerPointScale), (int) (placeHolderBB.getHeight() * pixelPerPointScale), Drawing.rotateImageClockwise90(mask));
            }
            return Drawing.scaleImage((int) (placeHolderBB.getWidth() * pixelPerPointScale), (int) (placeHolderBB.getHeight() * pixelPerPointScale), mask);
        }
        return null;
    }
    
    @Override
    public void setDecorationTarget(PageElement decorationTarget) {
    }
    
    @Override
    public boolean hasUnderlay() {
        return false;
    }
    
    @Override
    public Insets getLayersMarginsInPixels(BoundingBox placeHolderBB, double pixelPerPointScale) {
        // Zero insets, since no layer reaches beyond the placeholder.
        return new Insets(0, 0, 0, 0);
    }
    
    @Override
    public BufferedImage getUnderlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        return null;
    }
    
    @Override
    public boolean hasOverlay() {
        return false;
    }
    
    @Override
    public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        return null;
    }
    
    @PluginImplementation
    @Version(version=5)
    public static class Builder extends Buildable.BuilderPluginImpl implements PhotoDecorator.Builder {
        
        /**
         * Used both as the buildable class and as the class the thumbnail resource is looked up
         * against.
         */
        private static final Class<? extends Buildable> PRODUCT_CLASS = WornOutPhotoDecorator2.class;
        
        @Override
        public String getSerializationName() {
            // A literal rather than the class name, so the serialized name stays the same even if
            // the class is renamed or moved.
            return "com.ixvitec.bookdesigner.plugins.PagePhotoBorders.wornoutphotodecorator2.WornOutPhotoDecorator2";
        }
        
        @Override
        public Class<? extends Buildable> getBuildableClass() {
            return PRODUCT_CLASS;
        }
        
        @Override
        public BufferedImage getThumbnail() {
            // The cache key is the serialization name plus "-thumbnail".
            return Decorator.staticImageCache.getImage(getSerializationName() + "-thumbnail", PRODUCT_CLASS, "assets/thumbnail.png");
        }
        
        @Override
        public String[] categories() {
            return new String[] {"page-photo-borders"};
        }
    }
}
