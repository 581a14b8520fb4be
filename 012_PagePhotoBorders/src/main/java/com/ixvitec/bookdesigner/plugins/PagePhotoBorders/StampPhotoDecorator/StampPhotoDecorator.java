package com.ixvitec.bookdesigner.plugins.PagePhotoBorders.StampPhotoDecorator;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.util.Log;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

import org.apache.log4j.Logger;

/**
 * Photo border generator. Generates postal stamp like photo borders.
 * 
 */
@SuppressWarnings("restriction")
public class StampPhotoDecorator extends PhotoDecorator {

    /** Logging stream. */
    private static final Logger logger = Log.getLogger();

    /**
     * Safety area around photo image in pixels. Added to decorator edges. at
     * least 2 pixels to ensure some pixels are removed in mask (mask will
     * include anti-aliased pixels).
     */
    private static final int SAFETY_MARGIN = 2;

    /** Pattern depth in points. */
    final static double PATTERN_DEPTH_POINT = 4.251968503937007;

    /** Pattern size in points. */
    final static double PATTERN_SIZE_POINT = 11.338582677165354;

    /** Photo to edge size in points. */
    final static double PHOTO_TO_EDGE_SIZE_POINT = 10.629921259842519;

    /** Top width ratio of stamp (33% of pattern width). */
    final static double TOP_WIDTH_RATIO = 0.33;

    /** Ratio to shorten stamp pattern on each end (only in top and bottom patterns). */
    final static double END_CURVE_FACTOR = 0.8;

    /** {@inheritDoc} */
    @Override
    public void setDecorationTarget(PageElement decorationTarget) {
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasMask() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasUnderlay() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasOverlay() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int wantMovablePoints() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public Point2D getMovablePoint(int n, BoundingBox placeHolderBB) {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void setMovablePoint(int n, Point2D newPoint) {
    }

    /** {@inheritDoc} */
    @Override
    public BoundingBox constrainBoundingBox(BoundingBox placeHolderBB) {
        // Any shape: the edge pattern is stretched to fit the box.
        return placeHolderBB;
    }

    /** {@inheritDoc} */
    @Override
    public boolean constrainsBoundingBoxToFixedRatio() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public BufferedImage getMask(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {

        // mask must have white in area to fill photo and black elsewhere.
        // Create image for layer depending on placeHolder bounding box.
        double safety = SAFETY_MARGIN * pixelPerPointScale;
        BufferedImage mask = this.createLayerImage(placeHolderBB, pixelPerPointScale);
        Graphics2D offScreen = this.createOffscreenGraphics(mask, fullQuality);

        // Determine the photo pattern depth in pixels
        final int patternDepth = 1 + (int) computePatternDepth(placeHolderBB, pixelPerPointScale);

        // Compute the photo pattern shape and position from bounding box
        Rectangle maskRect = new Rectangle(0, 0, mask.getWidth(), mask.getHeight());
        // Inset each side by pattern depth plus safety margin so the white area stays inside the
        // deepest troughs of the wavy edge drawn by getOverlay. The extra 1 pixel in patternDepth
        // keeps it just inside. The sum is truncated once: a scale of 2 gives depth 1 + (int) 8.50
        // = 9 and safety 4, so 13 pixels per side.
        maskRect.grow((int) (-patternDepth - safety), (int) (-patternDepth - safety));

        // Fill the mask area
        offScreen.setColor(Color.white);
        // Only this rectangle is painted. If the box is smaller than twice the inset, grow leaves
        // a zero or negative width or height and nothing is filled.
        offScreen.fillRect(maskRect.x, maskRect.y, maskRect.width, maskRect.height);
        offScreen.dispose();

        // Returns the mask layer
        return mask;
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

        // Compute the photo pattern meaurements in pixels
        double patternDepth = computePatternDepth(placeHolderBB, pixelPerPointScale);
        double patternSize = computePatternSize(placeHolderBB, pixelPerPointScale);
        // Rounded because it is used as integer rectangle coordinates; a scale of 2 gives 21.26,
        // so 21.
        int photoToEdgeSize = (int) Math.round(computePhotoToEdgeSize(placeHolderBB, pixelPerPointScale));

        // Compute the photo pattern shape and position from bounding box
        BufferedImage overlay = this.createLayerImage(placeHolderBB, pixelPerPointScale);
        Graphics2D offScreen = this.createOffscreenGraphics(overlay, fullQuality);
        double safety = SAFETY_MARGIN * pixelPerPointScale;
        // The shape is inset by the safety margin on all four sides, the same margin getMask uses,
        // so the edge and its anti-aliased pixels stay inside the layer.
        Shape shape = this.getShape(safety, safety, overlay.getWidth() - 2 * safety, overlay.getHeight() - 2 * safety,
                patternSize, patternDepth);

        // Fill the overlay shape
        offScreen.setColor(Color.white);
        // The paper is filled white before it is outlined. Reversing the order would let the fill
        // cover the inner half of the outline.
        offScreen.fill(shape);
        offScreen.setColor(Color.lightGray);
        offScreen.draw(shape);
        // Clear makes the next fill set pixels fully transparent, cutting the window where the
        // photo shows. It must follow the fill and the outline, or they would paint over the hole.
        offScreen.setComposite(AlphaComposite.Clear);
        // The window is inset 10.63 points per side, more than pattern depth plus safety margin
        // (about 6.25 points), so a solid white band remains between the wavy edge and the photo.
        offScreen.fillRect(photoToEdgeSize, //
                photoToEdgeSize, //
                overlay.getWidth() - 2 * photoToEdgeSize, //
                overlay.getHeight() - 2 * photoToEdgeSize);

        offScreen.setComposite(AlphaComposite.SrcOver);
        offScreen.dispose();

        // Returns the overlay layer
        return overlay;
    }

    /**
     * Computes the photo pattern depth in pixels.
     * 
     * @param photoDimension
     *            the size of the photo.
     * @param pixelPerPointScale
     *            the number of pixels per PS points.
     * @return the pattern depth in pixels.
     */
    private double computePatternDepth(BoundingBox photoDimension, double pixelPerPointScale) {
        // The box size is ignored; depth scales only with pixelPerPointScale, e.g. 2 gives about
        // 8.50 pixels.
        return PATTERN_DEPTH_POINT * pixelPerPointScale;
    }

    /**
     * Computes the photo pattern size in pixels.
     * 
     * @param photoDimension
     *            the size of the photo.
     * @param pixelPerPointScale
     *            the number of pixels per PS points.
     * @return the pattern size in pixels.
     */
    private double computePatternSize(BoundingBox photoDimension, double pixelPerPointScale) {
        // The box size is ignored; e.g. a scale of 2 gives about 22.68 pixels.
        return PATTERN_SIZE_POINT * pixelPerPointScale;
    }

    /**
     * Computes the size in pixels between the photo and the edge of the
     * decorator.
     * 
     * @param photoDimension
     *            the size of the photo.
     * @param pixelPerPointScale
     *            the number of pixels per PS points.
     * @return the photo to edge size in pixels.
     */
    private double computePhotoToEdgeSize(BoundingBox photoDimension, double pixelPerPointScale) {
        return PHOTO_TO_EDGE_SIZE_POINT * pixelPerPointScale;
    }

    /**
     * Create and return the shape to apply to the photo. The rect describes the
     * photo position.
     * 
     * @param rectx
     *            the rect x coordinate.
     * @param recty
     *            the rect y coordinate.
     * @param rectWidth
     *            the rect width in pixels.
     * @param rectHeight
     *            the rect height in pixels.
     * @param patternSize
     *            the size of the wavy pattern in pixels.
     * @param patternDepth
     *            the depth of the wavy pattern in pixels.
     * @return the decoration shape that overlays the photo.
     */
    private GeneralPath getShape(double rectx, double recty, double rectWidth, double rectHeight, double patternSize,
            double patternDepth) {
        GeneralPath path = new GeneralPath();
        Point2D.Double currentPt = new Point2D.Double(rectx, recty);
        // rectWidth must be at least patternSize so the count is at least 1. The size is then
        // stretched so a whole number of patterns fills the width: width 100 with patternSize
        // 22.68 gives 4 patterns of 25.
        int horizontal_count = (int) (rectWidth / patternSize);
        double horizontal_size = rectWidth / horizontal_count;

        // The top starts 0.8 times depth below recty and ends at rectx + rectWidth at that same
        // depth, since start, loop and end add up to count times the size.
        drawTopPattern(path, currentPt, horizontal_count, horizontal_size, patternDepth);

        // rectHeight is the full path from top edge to the bottom edge.
        double half_curve = (horizontal_size - TOP_WIDTH_RATIO * horizontal_size) / 2;
        // currentPt.getY() - recty is 0.8 times depth here. half_curve is added because the right
        // side's end pattern stops half a curve short of a full pattern; the value added is the
        // top side's half_curve.
        double height = rectHeight - (currentPt.getY() - recty) + half_curve;
        int vertical_count = (int) (height / patternSize);
        double vertical_size = height / vertical_count;

        // The right side leaves currentPt 0.8 times depth to the left, so the bottom row starts
        // inside the corner.
        drawRigthPattern(path, currentPt, vertical_count, vertical_size, patternDepth);

        // currentPt.getX() - rectx is rectWidth minus 0.8 times depth; half_curve again offsets
        // the short end pattern.
        double width = currentPt.getX() - rectx + half_curve;
        horizontal_count = (int) (width / patternSize);
        horizontal_size = width / horizontal_count;

        drawBottomPattern(path, currentPt, horizontal_count, horizontal_size, patternDepth);
        // The left side reuses the right side's count and size so the two mirror each other.
        drawLeftPattern(path, currentPt, vertical_count, vertical_size, patternDepth);

        // Draws the last straight segment back to the start point set by moveTo in drawTopPattern.
        path.closePath();

        return path;
    }

    /**
     * Draw the top pattern and update current point.
     * 
     * @param path
     *            the path to append to.
     * @param curPt
     *            the current drawing point that will be updated.
     * @param count
     *            the number of total patterns.
     * @param patternSize
     *            the size of patterns in pixels.
     * @param patternDepth
     *            the depth of patterns in pixels.
     */
    private void drawTopPattern(GeneralPath path, Point2D.Double curPt, int count, double patternSize,
            double patternDepth) {
        // Each pattern is a flat 33% segment on the edge, then a curve dipping patternDepth inward
        // over the remaining 67%; a size of 25 gives an 8.25 flat part and an 8.375 half_curve.
        final double top_width = TOP_WIDTH_RATIO * patternSize;
        double half_curve = (patternSize - top_width) / 2;

        // start pattern.
        path.moveTo(curPt.getX(), curPt.getY() + END_CURVE_FACTOR * patternDepth);
        // The start curve rises from 0.8 times depth to the edge over half a curve, so the corner
        // is shortened by END_CURVE_FACTOR.
        path.curveTo(curPt.getX() + half_curve, curPt.getY() + END_CURVE_FACTOR * patternDepth, //
                curPt.getX() + half_curve, curPt.getY() + END_CURVE_FACTOR * patternDepth, //
                curPt.getX() + half_curve, curPt.getY());
        curPt.setLocation(curPt.getX() + half_curve, curPt.getY());

        // Draws count - 1 regular patterns; with a count of 1 only the start and end patterns are
        // drawn.
        for (int i = 0; i < count - 1; i++) {
            path.lineTo(curPt.getX() + top_width, curPt.getY());
            path.curveTo(curPt.getX() + top_width, curPt.getY() + patternDepth, //
                    curPt.getX() + patternSize, curPt.getY() + patternDepth, //
                    curPt.getX() + patternSize, curPt.getY());
            curPt.setLocation(curPt.getX() + patternSize, curPt.getY());
        }

        // end pattern
        path.lineTo(curPt.getX() + top_width, curPt.getY());
        // The end mirrors the start and finishes at 0.8 times depth.
        path.curveTo(curPt.getX() + top_width, curPt.getY() + END_CURVE_FACTOR * patternDepth,//
                curPt.getX() + top_width, curPt.getY() + END_CURVE_FACTOR * patternDepth, //
                curPt.getX() + top_width + half_curve, curPt.getY() + END_CURVE_FACTOR * patternDepth);
        curPt.setLocation(curPt.getX() + top_width + half_curve, curPt.getY() + END_CURVE_FACTOR * patternDepth);
    }

    /**
     * Draw the bottom pattern and update current point.
     * 
     * @param path
     *            the path to append to.
     * @param curPt
     *            the current drawing point that will be updated.
     * @param count
     *            the number of total patterns.
     * @param patternSize
     *            the size of patterns in pixels.
     * @param patternDepth
     *            the depth of patterns in pixels.
     */
    private void drawBottomPattern(GeneralPath path, Point2D.Double curPt, int count, double patternSize,
            double patternDepth) {
        // Mirrors the top with x and y signs flipped. There is no start pattern because the right
        // side's end curve already leads into it.
        double top_width = TOP_WIDTH_RATIO * patternSize;
        double half_curve = (patternSize - top_width) / 2;

        // regular patterns.
        for (int i = 0; i < count - 1; i++) {
            path.lineTo(curPt.getX() - top_width, curPt.getY());
            path.curveTo(curPt.getX() - top_width, curPt.getY() - patternDepth, //
                    curPt.getX() - patternSize, curPt.getY() - patternDepth, //
                    curPt.getX() - patternSize, curPt.getY());
            curPt.setLocation(curPt.getX() - patternSize, curPt.getY());
        }

        // end pattern
        path.lineTo(curPt.getX() - top_width, curPt.getY());
        path.curveTo(curPt.getX() - top_width, curPt.getY() - END_CURVE_FACTOR * patternDepth,//
                curPt.getX() - top_width, curPt.getY() - END_CURVE_FACTOR * patternDepth, //
                curPt.getX() - top_width - half_curve, curPt.getY() - END_CURVE_FACTOR * patternDepth);
        curPt.setLocation(curPt.getX() - top_width - half_curve, curPt.getY() - END_CURVE_FACTOR * patternDepth);
    }

    /**
     * Draw the right pattern and update current point.
     * 
     * @param path
     *            the path to append to.
     * @param curPt
     *            the current drawing point that will be updated.
     * @param count
     *            the number of total patterns.
     * @param patternSize
     *            the size of patterns in pixels.
     * @param patternDepth
     *            the depth of patterns in pixels.
     */
    private void drawRigthPattern(GeneralPath path, Point2D.Double curPt, int count, double patternSize,
            double patternDepth) {
        // Curves bulge toward -x, into the shape.
        double top_width = TOP_WIDTH_RATIO * patternSize;
        double half_curve = (patternSize - top_width) / 2;

        // regular patterns.
        for (int i = 0; i < count - 1; i++) {
            path.lineTo(curPt.getX(), curPt.getY() + top_width);
            path.curveTo(curPt.getX() - patternDepth, curPt.getY() + top_width, //
                    curPt.getX() - patternDepth, curPt.getY() + patternSize, //
                    curPt.getX(), curPt.getY() + patternSize);
            curPt.setLocation(curPt.getX(), curPt.getY() + patternSize);
        }

        // end pattern
        path.lineTo(curPt.getX(), curPt.getY() + top_width);
        path.curveTo(curPt.getX() - END_CURVE_FACTOR * patternDepth, curPt.getY() + top_width,//
                curPt.getX() - END_CURVE_FACTOR * patternDepth, curPt.getY() + top_width, //
                curPt.getX() - END_CURVE_FACTOR * patternDepth, curPt.getY() + top_width + half_curve);
        curPt.setLocation(curPt.getX() - END_CURVE_FACTOR * patternDepth, curPt.getY() + top_width + half_curve);
    }

    /**
     * Draw the left pattern and update current point.
     * 
     * @param path
     *            the path to append to.
     * @param curPt
     *            the current drawing point that will be updated.
     * @param count
     *            the number of total patterns.
     * @param patternSize
     *            the size of patterns in pixels.
     * @param patternDepth
     *            the depth of patterns in pixels.
     */
    private void drawLeftPattern(GeneralPath path, Point2D.Double curPt, int count, double patternSize,
            double patternDepth) {
        // Draws no end pattern; closePath in getShape finishes this side.
        double top_width = TOP_WIDTH_RATIO * patternSize;

        // regular patterns.
        for (int i = 0; i < count - 1; i++) {
            path.lineTo(curPt.getX(), curPt.getY() - top_width);
            path.curveTo(curPt.getX() + patternDepth, curPt.getY() - top_width, //
                    curPt.getX() + patternDepth, curPt.getY() - patternSize, //
                    curPt.getX(), curPt.getY() - patternSize);
            curPt.setLocation(curPt.getX(), curPt.getY() - patternSize);
        }
    }

    /**
     * Builder for this class. See parent class for details.
     */
    @PluginImplementation
    @Version(version = 1)
    public static class Builder extends Buildable.BuilderPluginImpl implements PhotoDecorator.Builder {

        /** Class produced by this builder. */
        private static final Class<? extends Buildable> PRODUCT_CLASS = StampPhotoDecorator.class;

        /** {@inheritDoc} */
        @Override
        public Class<? extends Buildable> getBuildableClass() {
            return PRODUCT_CLASS;
        }

        /** {@inheritDoc} */
        public String getDescription() {
            // Only the exact code "fr" selects French; every other value, including regional
            // variants, gets English.
            if (Application.getLanguage().equals("fr")) {
                return "Timbre";
            }
            return "Postal Stamp";
        }

        /** {@inheritDoc} */
        public BufferedImage getThumbnail() {
            // The key is built from the simple class name, so it stays distinct only while no
            // other decorator class has the same simple name.
            String cacheKey = PRODUCT_CLASS.getSimpleName() + "-thumbnail";
            return staticImageCache.getImage(cacheKey, PRODUCT_CLASS, "assets/thumbnail.png");
        }

        /** {@inheritDoc} */
        public String[] categories() {
            return new String[] { "page-photo-borders" };
        }
    }
}
