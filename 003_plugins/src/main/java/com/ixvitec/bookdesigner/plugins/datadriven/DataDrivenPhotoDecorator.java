/*
 * Adapts a photo decorator to a DataDrivenDecoration read from a data.json file located next to
 * the concrete subclass's class file. init() builds the decoration with the current userData and
 * then takes userData back from it. While deco is null, the layer, mask and geometry methods
 * return neutral defaults, whereas the user-value and text-history methods call deco directly and
 * need init() first. Two static validate methods check a data file against a decorator class: they
 * create an instance, wire in its builder and hand it to DataDrivenDecoration.validateData.
 */
package com.ixvitec.bookdesigner.plugins.datadriven;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanel;
import com.ixvitec.bookdesigner.plugins.IDecoratorUserValuesExchange;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.uservaluesexchange.UserData;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.JsonSerializer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;

public abstract class DataDrivenPhotoDecorator extends PhotoDecorator implements IDecoratorUserValuesExchange {

    /**
     * Excluded from JsonSerializer output, so it must be recreated by init(); userData is not
     * excluded.
     */
    @JsonSerializer.Exclude
    protected DataDrivenDecoration deco;
    protected UserData userData;

    public void init() {
        // getClass() yields the runtime subclass, so each concrete decorator reads the data.json
        // in its own class file's directory rather than one shared file.
        File classFile = FileUtilities.getClassFile(this.getClass());
        this.deco = new DataDrivenDecoration(new File(classFile.getParentFile(), "data.json"), this.userData, this);
        this.userData = this.deco.getUserData();
    }

    /**
     * Resolves data.json beside the given class's file and delegates to the overload below.
     */
    public static void validate(Class<?> clazz, Class<?> builderClazz) throws IllegalAccessException, InstantiationException {
        File classFile = FileUtilities.getClassFile(clazz);
        validate(new File(classFile.getParentFile(), "data.json"), clazz, builderClazz);
    }

    /**
     * clazz must have an accessible no-argument constructor and be a Decorator subclass.
     * Construction failures surface as the declared exceptions, and a wrong type surfaces as
     * ClassCastException.
     */
    public static Data.ValidationResults validate(File dataFile, Class<?> clazz, Class<?> builderClazz) throws IllegalAccessException, InstantiationException {
        Utilities.initLog();
        Decorator d = (Decorator) clazz.newInstance();
        // The private builtBy field is set by reflection to a fresh builder instance before
        // validateData inspects the decorator, so clazz must declare a field of that name.
        Utilities.setPrivateField(clazz, "builtBy", d, builderClazz.newInstance());
        return DataDrivenDecoration.validateData(dataFile, d);
    }

    public void setDecorationTarget(PageElement target) {
        if (this.deco != null)
            this.deco.setDecorationTarget(target);
    }

    /**
     * Zero insets before init(). There is no caption text image here, so the decoration's layer
     * margins are returned as they are.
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
     * Before init() there is no mask, and getMask returns null.
     */
    public boolean hasMask() {
        return this.deco != null && this.deco.hasMask();
    }

    public BufferedImage getMask(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        return this.deco != null ? this.deco.getMask(placeHolderBB, pixelPerPointScale, fullQuality) : null;
    }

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
     * The placeholder box is returned unchanged while there is no decoration.
     */
    public BoundingBox constrainBoundingBox(BoundingBox placeHolderBB) {
        return this.deco != null ? this.deco.constrainBoundingBox(placeHolderBB) : placeHolderBB;
    }

    public boolean constrainsBoundingBoxToFixedRatio() {
        return this.deco != null ? this.deco.constrainsBoundingBoxToFixedRatio() : false;
    }

    /**
     * Falls back to the application-wide default print DPI until init() has run.
     */
    public double getLayersOutputDPI() {
        return this.deco != null ? this.deco.getLayersOutputDPI() : Application.getDefaultDpiForDecoratorsPrintOutput();
    }

    public Dimension getInitialDimensionOnPageInPoints() {
        return this.deco != null ? this.deco.getInitialDimensionOnPageInPoints() : null;
    }

    /**
     * Null before init(), so callers get no decorator-specific panel.
     */
    public DecoratorUIPanel getUI() {
        return this.deco != null ? this.deco.getUI() : null;
    }

    /**
     * This and every method below dereference deco without a null check, so each of them requires
     * init() to have run.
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
     * The texts history is read from and written to the decoration as a whole array.
     */
    public String[] getTextsHistory() {
        return this.deco.getTextsHistory();
    }

    public void setTextsHistory(String[] texts) {
        this.deco.setTextsHistory(texts);
    }

}
