/*
 * Adapts a photo title decorator to a DataDrivenDecoration built from a data.json file in the
 * working directory. init() creates the decoration with the current userData and takes userData
 * back from it. Rendering and geometry calls fall back to neutral values while deco is null, while
 * the user-value and text-history calls go to deco unchecked. Unlike the caption variant it merges
 * no text image margins, and unlike the photo variant it has no mask.
 */
package com.ixvitec.bookdesigner.plugins.datadriven;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.plugins.IDecoratorUserValuesExchange;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;
import com.ixvitec.bookdesigner.plugins.uservaluesexchange.UserData;
import com.ixvitec.util.JsonSerializer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;

public abstract class DataDrivenPhotoTitleDecorator extends PhotoTitleDecorator implements IDecoratorUserValuesExchange {

    /**
     * Excluded from JsonSerializer output, so it is rebuilt by init() rather than restored;
     * userData is not excluded.
     */
    @JsonSerializer.Exclude
    DataDrivenDecoration deco;
    UserData userData;

    public void init() {
        // The relative path resolves against the working directory, so the file found depends on
        // where the process was started, not on where the class lives.
        this.deco = new DataDrivenDecoration(new File("data.json"), this.userData, this);
        // Reassigned from the decoration so the field reflects the decoration's user data after
        // init().
        this.userData = this.deco.getUserData();
    }

    public void setDecorationTarget(PageElement target) {
        if (this.deco != null)
            this.deco.setDecorationTarget(target);
    }

    /**
     * Zero insets before init(); otherwise the decoration's layer margins unchanged.
     */
    public Insets getLayersMarginsInPixels(BoundingBox placeHolderBB, double pixelPerPointScale) {
        return this.deco != null ? this.deco.getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale) : new Insets(0, 0, 0, 0);
    }

    public boolean hasOverlay() {
        return this.deco != null && this.deco.hasOverlay();
    }

    public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        return this.deco != null ? this.deco.getOverlay(placeHolderBB, pixelPerPointScale, fullQuality) : null;
    }

    public boolean hasUnderlay() {
        return this.deco != null && this.deco.hasUnderlay();
    }

    public BufferedImage getUnderlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        return this.deco != null ? this.deco.getUnderlay(placeHolderBB, pixelPerPointScale, fullQuality) : null;
    }

    /**
     * Zero before init(), so getMovablePoint yields null and setMovablePoint does nothing for any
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
     * Without a decoration the placeholder box passes through unconstrained.
     */
    public BoundingBox constrainBoundingBox(BoundingBox placeHolderBB) {
        return this.deco != null ? this.deco.constrainBoundingBox(placeHolderBB) : placeHolderBB;
    }

    public boolean constrainsBoundingBoxToFixedRatio() {
        return this.deco != null ? this.deco.constrainsBoundingBoxToFixedRatio() : false;
    }

    /**
     * Uses the application's default print DPI until init() has created the decoration.
     */
    public double getLayersOutputDPI() {
        return this.deco != null ? this.deco.getLayersOutputDPI() : Application.getDefaultDpiForDecoratorsPrintOutput();
    }

    public Dimension getInitialDimensionOnPageInPoints() {
        return this.deco != null ? this.deco.getInitialDimensionOnPageInPoints() : null;
    }

    /**
     * This and every method below dereference deco without a null check, so each of them requires
     * init() to have run first.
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

    public String[] getTextsHistory() {
        return this.deco.getTextsHistory();
    }

    public void setTextsHistory(String[] texts) {
        this.deco.setTextsHistory(texts);
    }

}
