package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageElement;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * Interface that all graphics <strong>layers</strong> must implement.
 * 
 * Types of layer provided are:
 * <ul>
 * <li><strong>underlay</strong>&mdash;rendered right after the element has been rendered
 * <li><strong>overlay</strong>&mdash;rendered on top of any other element on page
 * <li><strong>mask</strong>&mdash;rendered to alter underlying images actual display area. The mask need NOT to have the same size as the underlying image. During rendering it'll be centered on the target image and whatever pixel will be outside of the mask will turn transparent.
 * </ul>
 * The underlying image will be the photograph if this plugin is applied to a {@link PagePhoto} otherwise it may be a previously generated mask or underlay, depending on the layer ordering.
 * <p>
 * Primarily they should offer graphical decorations to the underlying layers. Although not advised one could also create interactive elements using the <strong>movable points</strong> offered with the {@link #wantMovablePoints()} and {@link #getMovablePoint(int, BoundingBox)} / {@link #setMovablePoint(int, Point2D)}  methods.
 * </p>
 *  <p>
 * Underlying graphics engine may cache their output. The caching logic is modeled around the following two baseline assumptions:
 * <ul>
 * <li>if the user moves / resize the {@link PageElement} the underlying {@link HeavyWeightComponent} will call {@link #getLayersMarginsInPixels(BoundingBox, double)} properly resizing the cache window.
 * <li>if any input value changes the {@link HeavyWeightComponent} will cal {@link HeavyWeightComponent#invalidateAll()} or {@link HeavyWeightComponent#invalidateSoft()} in order to discard the cache.
 * </ul>
 * </p>
 */
/*
 * PERSISTENCE NOTE: do not implement the ability to persist the user selection of parameters in the plugin object itself.
 * If you want to do so use a default value and let the user change it if necessary.
 * Alternatively you can offer the possibility to apply remembered user colors using the button in the "photo-colors" available category.
 */
public interface IDecorator 
{
	/**
	 * Called just after instantiation.
	 * @param target Target page element.
	 */
	public void setDecorationTarget(PageElement target);

	/**
	 * Gets the margins (in output pixels) of whatever layer has been provided.
	 * Implementers method must return a new instance any time this method is called.
	 * @param placeHolderBB External bounding box of the <code>PageElement</code> which this plugin applies to. Can be used to calc
	 * A right size for each margins (i.e. 10&#37;)
	 * @param pixelPerPointScale the resolution in pixel/point set for the renderer.
	 * @return Always a new instance of <code>Insets</code>.
	 */
	public Insets getLayersMarginsInPixels(BoundingBox placeHolderBB, double pixelPerPointScale);

	/**
	 * Tells whatever or not this plugin provides an undelay image to be placed between the background and the image.
	 * The underlay image is dynamically created during the rendering with the {@link #getUnderlay(BoundingBox, double, boolean)} method.
	 * 
	 * @return <code>true</code> if <code>getUnderlay</code> will never return <code>null</code>.
	 */
	public boolean hasUnderlay();

	/**
	 * This function is called before of related photograph is rendered on screen.
	 * Specific implementations of this method will execute the rendering of the background.
	 * <p/>
	 * Implementation of this method must return a new image at every call.
	 * @param boundingBox The external limits for rendering the underlay
	 * @param pixelPerPointScale This is the scale that should be applied when drawing the layers.
	 * @param isPrintingMode If set to <code>true</code> the implementer should strive to create an image of high enough quality to print on paper, otherwise it's ok to create an image intended for on screen viewing at the given <code>pixelPerPointScale</code> only.
	 * @return An image for painting graphics behind the background. Can be <code>null</code>.
	 */
	public BufferedImage getUnderlay(BoundingBox boundingBox, double pixelPerPointScale, boolean isPrintingMode);

	/**
	 * Tells whatever or not this plugin provides an overlay image to be placed over the image.
	 * The overlay image is dynamically created during the rendering with the {@link #getOverlay(BoundingBox, double, boolean)} method.
	 * 
	 * @return <code>true</code> if <code>getOverlay</code> will never return <code>null</code>.
	 */
	public boolean hasOverlay();

	/**
	 * Returns an image which must be rendered over the photo.
	 * 
	 * @param placeHolderBB The external limits for rendering the whole photo and not just the overlay bounding box. Can be used to calc a right size for each margins (i.e. 10&#37;)
	 * @param pixelPerPointScale This is the scale that should be applied when drawing the layers.
	 * @param isPrintingMode If set to <code>true</code> the implementer should strive to create an image of high enough quality to print on paper, otherwise it's ok to create an image intended for on screen viewing at the given <code>pixelPerPointScale</code> only.
	 * @return <code>null</code> or the overlay image which has to be positioned over any other layer.
	 */
	public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean isPrintingMode);

	/**
	 * Gets whatever this plugin provides a mask image to be placed between the underlay and the image.
	 * The mask image is dynamically created during the rendering with the {@link #getMask(BoundingBox, double, boolean)} method.
	 * 
	 * @return <code>true</code> if <code>getMask</code> will never return <code>null</code>.
	 */
	public boolean hasMask();

	/**
	 * Returns an image which must be rendered over the background and before the photo.
	 * 
	 * @param boundingBox The external limits for rendering the whole photo and not just the mask bounding box. Can be used to calc a right size for each margins (i.e. 10&#37;)
	 * @param pixelPerPointScale This is the scale that should be applied when drawing the layers.
	 * @param isPrintingMode If set to <code>true</code> the implementer should strive to create an image of high enough quality to print on paper, otherwise it's ok to create an image intended for on screen viewing at the given <code>pixelPerPointScale</code> only.
	 * 
	 * @return <code>null</code> or the mask image which <strong><em>is to be sized as the source image
	 *         to which is applied.<em></strong>
	 */
	public BufferedImage getMask(BoundingBox boundingBox, double pixelPerPointScale, boolean isPrintingMode);

	/**
	 * The number of movable points provided by this plugin (points the user can move in the frame). Can be <code>0</code>.
	 * @return Number of movable points. Index value of movable point are forced to match this value (so, for <code>3</code> movable
	 *         points, expected indices are <code>0,1,2</code>).
	 */
	public int wantMovablePoints();

	/**
	 * Gets the position of a movable point.
	 * @param moveableIndex Index of the movable point to be queried (same value as <strong>moveableIndex</strong> to {@link #setMovablePoint(int, Point2D)}).
	 * @param boundingBox Layers bounding box. Can be used to represent relative placement of the movable points.
	 * @return Point in placement box coordinates.
	 */
	public Point2D getMovablePoint(int moveableIndex, BoundingBox boundingBox);

	/**
	 * Sets the position of a movable point.
	 * @param moveableIndex Index of the movable point to be set. The indices of the points are the same as returned by {@link #wantMovablePoints()}.
	 * @param position New position for the point.
	 */
	public void setMovablePoint(int moveableIndex, Point2D position);
	
	/**
	 * Called after drawing bounding box for mouse operations is created and about to be saved. Allows to customize by thie plugin the geometry of thie bounding box, by movingn corners or changing its size. The value returned must have the same ratio (width/height) of the one passed in.
	 * 
	 * @param boundingBox Original bounding box
	 * @return New bounding box, after the changes, if any has been made.
	 */
	public BoundingBox constrainBoundingBox(BoundingBox boundingBox);

	/**
	 * Tells to the resize engine that this plugin must be resized in fixed ratio. The new ratio is what is specified in the plugin definition.
	 * @return <code>true</code> to signal that changing the size of any of the sides has to result in proportional change of all the sides of the bounding box. <code>false</code> if no proportional height needs to be maintained.
	 */
	public boolean constrainsBoundingBoxToFixedRatio();
	
	/**
	 * Get intended ouput resolution (in dpi) of the layers computed by this decorator. Methods like {@link #getUnderlay(BoundingBox, double, boolean)} <strong>may</strong> compute images at the passed <code>pixelPerPointScale</code> resolution, but as they can overprint multiple time on the same point it make sense sometimes to provide an higher resolution in order to preserve sharpness after the first overprinting.
	 
	 *@return Intended ouput resolution (in dpi). Usually <code>72</code> (DPI of Java renderer) or <code>2*72 = 144</code>.
	 */
	public double getLayersOutputDPI();
	
	/**
	 * Gives back the initially suggested size for this decorator.
	 * Such a size value will be applied when the user first drop the decorator on some page element (text or photo) in place of the target size.
	 * @return The initial decorator's size in points, as a {@link Dimension}
	 */
	public Dimension getInitialDimensionOnPageInPoints();
}
