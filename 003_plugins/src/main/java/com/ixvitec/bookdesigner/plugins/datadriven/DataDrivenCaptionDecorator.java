/*
 * Adapts a caption decorator to a DataDrivenDecoration that is built from a data.json file, and
 * forwards every rendering, geometry, user-value and capability call to it. init() must run first:
 * it creates the decoration from the file and the current userData, then takes userData back from
 * the decoration. Until then the layer and geometry methods return neutral values, but the
 * text-image, user-value and capability methods call deco directly. The one added piece of logic
 * is the margin calculation, which merges the decoration's layer margins with the caption's text
 * image margins.
 */
package com.ixvitec.bookdesigner.plugins.datadriven;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.plugins.CaptionDecorator;
import com.ixvitec.bookdesigner.plugins.IDecoratorCapabilitiesExchange;
import com.ixvitec.bookdesigner.plugins.IDecoratorUserValuesExchange;
import com.ixvitec.bookdesigner.plugins.uservaluesexchange.UserData;
import com.ixvitec.util.JsonSerializer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;

public abstract class DataDrivenCaptionDecorator extends CaptionDecorator implements IDecoratorUserValuesExchange, IDecoratorCapabilitiesExchange {

    /**
     * Marked for exclusion from JsonSerializer, so it is not restored with the object and has to
     * be rebuilt by init(); userData below carries no such mark.
     */
    @JsonSerializer.Exclude
    DataDrivenDecoration deco;
    UserData userData;

    public void init() {
        // The relative path resolves against the process working directory, not the class location
        // as in DataDrivenPhotoDecorator. Passing the current userData lets values already held,
        // such as ones loaded with the object, seed the decoration.
        this.deco = new DataDrivenDecoration(new File("data.json"), this.userData, this);
        // The field is reassigned from the decoration, so after init() it reflects the
        // decoration's user data rather than whatever was passed in.
        this.userData = this.deco.getUserData();
    }

    public void setDecorationTarget(PageElement target) {
        if (this.deco != null)
            this.deco.setDecorationTarget(target);
    }

    /**
     * Returns zero insets before init(). Otherwise it returns the decoration's layer margins,
     * widened side by side by the caption text image margins when the caption data provides a text
     * image and a target has been set.
     */
    public Insets getLayersMarginsInPixels(BoundingBox placeHolderBB, double pixelPerPointScale) {
        if (this.deco != null) {
            Insets layersMarginsInPixels = this.deco.getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale);
            // now consider also caption-specific margins
            if (this.deco.data != null && this.deco.data.caption != null && this.deco.data.caption.providesTextImage() && this.deco.decorationTarget != null) {
                // The cast requires the decoration target to be a BasicCaption; any other
                // PageElement throws ClassCastException here.
                Insets textImageMargins = this.deco.data.caption.getTextImageMargins((BasicCaption) this.deco.decorationTarget, placeHolderBB, pixelPerPointScale);
                // Each side takes the larger of the two margins, so both the layers and the text
                // image fit. Layer margins (top 5, left 10, bottom 0, right 3) with text margins
                // (8, 2, 4, 3) give (8, 10, 4, 3). The Insets constructor order is top, left,
                // bottom, right.
                return new Insets(
                        Math.max(layersMarginsInPixels.top, textImageMargins.top),
                        Math.max(layersMarginsInPixels.left, textImageMargins.left),
                        Math.max(layersMarginsInPixels.bottom, textImageMargins.bottom),
                        Math.max(layersMarginsInPixels.right, textImageMargins.right)
                );
            }
            else
                return layersMarginsInPixels;
        } else
            return new Insets(0, 0, 0, 0);
    }

    public boolean hasUnderlay() {
        return this.deco != null && this.deco.hasUnderlay();
    }

    public BufferedImage getUnderlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        return this.deco != null ? this.deco.getUnderlay(placeHolderBB, pixelPerPointScale, fullQuality) : null;
    }

    public boolean hasOverlay() {
        return this.deco != null && this.deco.hasOverlay();
    }

    public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        return this.deco != null ? this.deco.getOverlay(placeHolderBB, pixelPerPointScale, fullQuality) : null;
    }

    /**
     * Zero before init(), so getMovablePoint returns null and setMovablePoint does nothing for any
     * index.
     */
    public int wantMovablePoints() {
        return this.deco != null ? this.deco.wantMovablePoints() : 0;
    }

    public Point2D getMovablePoint(int index, BoundingBox placeHolderBB) {
        return this.deco != null ? this.deco.getMovablePoint(index, placeHolderBB) : null;
    }

    public void setMovablePoint(int index, Point2D newPoint) {
        if (this.deco != null)
            this.deco.setMovablePoint(index, newPoint);
    }

    /**
     * Without a decoration the placeholder box is returned unchanged, so no constraint applies.
     */
    public BoundingBox constrainBoundingBox(BoundingBox placeHolderBB) {
        return this.deco != null ? this.deco.constrainBoundingBox(placeHolderBB) : placeHolderBB;
    }

    public boolean constrainsBoundingBoxToFixedRatio() {
        return this.deco != null ? this.deco.constrainsBoundingBoxToFixedRatio() : false;
    }

    /**
     * Falls back to the application-wide default print DPI until init() has created the
     * decoration.
     */
    public double getLayersOutputDPI() {
        return this.deco != null ? this.deco.getLayersOutputDPI() : Application.getDefaultDpiForDecoratorsPrintOutput();
    }

    /**
     * Null before init(), meaning no initial size is suggested.
     */
    public Dimension getInitialDimensionOnPageInPoints() {
        return this.deco != null ? this.deco.getInitialDimensionOnPageInPoints() : null;
    }

    public boolean providesTextImage() {
        return this.deco != null && this.deco.providesTextImage();
    }

    /**
     * Unlike the methods above, this and every method below dereference deco without a null check,
     * so each of them requires init() to have run.
     */
    public BufferedImage getTextImage(BasicCaption caption, BoundingBox placeHolderBB, double pixelPerPointScale, boolean abcSilhouette) {
        return this.deco.getTextImage(caption, placeHolderBB, pixelPerPointScale, abcSilhouette);
    }

    public boolean isTextOverflow(BasicCaption caption, BoundingBox placeHolderBB) {
        return this.deco.isTextOverflow(caption, placeHolderBB);
    }

    public BufferedImage getOverflowImage(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        return this.deco.getOverflowImage(placeHolderBB, pixelPerPointScale, fullQuality);
    }

    public BufferedImage getHighlightImage(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        return this.deco.getHighlightImage(placeHolderBB, pixelPerPointScale, fullQuality);
    }

    public void initCaption(BasicCaption caption) {
        this.deco.initCaption(caption);
    }

    public Dimension initialDimensionsInPoint() {
        return this.deco.initialDimensionsInPoint();
    }

    public double initialAngle() {
        return this.deco.initialAngle();
    }

    /**
     * The user-value methods pass value names straight through to the decoration, which received
     * userData in init().
     */
    public String getUserValuesDefinitionJSON() {
        return this.deco.getUserValuesDefinitionJSON();
    }

    public Object getCurrentUserValue(String valueName, Object internalValue) {
        return this.deco.getCurrentUserValue(valueName, internalValue);
    }

    @Override
    public void setCurrentUserValue(String valueName, Object value, Object internalValue) {
        this.deco.setCurrentUserValue(valueName, value, internalValue);
    }

    public void uiCreatedForUserValue(String valueName, Component component) {
        this.deco.uiCreatedForUserValue(valueName, component);
    }

    public int[] getCurrentChoiceIndices(String valueName) {
        return this.deco.getCurrentChoiceIndices(valueName);
    }

    /**
     * The boxed Boolean return lets the decoration answer null as well as true or false.
     */
    public Boolean getCapability(String capability) {
        return this.deco.getCapability(capability);
    }

};
