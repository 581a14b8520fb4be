package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.BoundingBox;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * Interface to be implemented by {@link PageCaptionPlugin} classes targeting
 * the {@link BasicCaption} component exchanges information with the caption
 * rendering framework.
 */
public interface ICaptionDecorator extends IDecorator 
{
	/**
	 * Tells whatever or not this plugin provides a text image to be placed in the caption.
	 * The text image is dynamically created during the rendering process with the {@link #getTextImage(BasicCaption, BoundingBox, double, boolean)}
	 * method.
	 * 
	 * @return {@code true} if {@link #getTextImage(BasicCaption, BoundingBox, double, boolean)} will never return {@code null}.
	 */
	public boolean providesTextImage();

	/**
	 * This function is called any time the text layer must be re-rendered on the page. Specific implementations of
	 * this method will execute the rendering of the caption text previously initialized with {@link #initCaption(BasicCaption)}.
	 * <p/>
	 * Implementation of this method must return a new image at every call.
	 * <p/>
	 * *Note:* In composing the text image, implementers should write the text starting from the top line left and write bottom line by bottom line and from left to right
	 * @param boundingBox The external limits for rendering any of the layers.
	 * @param pixelPerPointScale This is the scale that should be applied when drawing the layers.
	 * @param fullQuality If set to {@code true} the implementer should strive to create an image of high enough quality to print on paper, otherwise it's ok to create an image intended for on screen viewing at the given {@code pixelPerPointScale} only.
	 * @param caption Current caption object.
	 * @return An image which graphics improves the caption. Cannot be {@code null}.
	 */
	public BufferedImage getTextImage(BasicCaption caption, BoundingBox boundingBox, double pixelPerPointScale, boolean fullQuality);
	
	/**
	 * Returns whatever or not caption text content overflows the target caption bounding box.
	 * 
	 * @param caption The caption to render
	 * @param boundingBox The allowed rendering bounding box in points.
	 * @return {@code true} if the text content is in overflow (i.e. not wholly visible), {@code false} otherwise.
	 */
	public boolean isTextOverflow(BasicCaption caption, BoundingBox boundingBox);
	
	/**
	 * Returns an image which must be rendered over the caption when its textual content is in overflow (i.e. a part
	 * of the text is not visible because the caption has not enough room). Called only if {@link #isTextOverflow(BasicCaption, BoundingBox)} returns
	 * {@code true}, can be {@code null}.
	 * 
	 * @param boundingBox The external limits for rendering the whole caption.
	 * @param scale This is the scale that should be applied when drawing the layers.
	 * @param isPrintingMode If set to {@code true} the implementer should strive to create an image of high enough quality to print on paper, otherwise it's ok to create an image intended for on screen viewing at the given {@code scale} only.
	 * @return {@code null} or the overflow image which has to be positioned over any other layer.
	 */
	public BufferedImage getOverflowImage(BoundingBox boundingBox, double scale, boolean isPrintingMode);

	/**
	 * Returns an image which must be rendered over the caption when its textual content is in highlight the caption has been activated and selected by user action or the caption must be rendered for quick location 
	 * 
	 * @param boundingBox The external limits for rendering the whole caption.
	 * @param scale This is the scale that should be applied when drawing the layers.
	 * @param isPrintingMode If set to {@code true} the implementer should strive to create an image of high enough quality to print on paper, otherwise it's ok to create an image intended for on screen viewing at the given {@code scale} only.
	 * @return {@code null} or the highlight image which has to be positioned over any other layer.
	 */
	public BufferedImage getHighlightImage(BoundingBox boundingBox, double scale, boolean isPrintingMode);

	/**
	 * Method called after instantiation.
	 * @param caption Current caption.
	 */
	public void initCaption(BasicCaption caption);
	
	/**
	 * Gets the initial dimensions of the placeholder in points that should be applied when this plugin is applied on the caption.
	 * Dimensions are the size of placeholder rectangle itself and not of any graphical overlay layer the plugin could use or render.
	 * Can be {@code null} to express no preferences.
	 * @return Initial dimensions of the caption in points or {@code null} if this plugin has no particular initial dimension or it's indifferent to it. 
	 */
	/*
	 * PERSISTENCE NOTE: do not implement the ability to persist this value in the plugin object itself.
	 * If you want to do so use a default value and let the user change it if necessary.
	 */
	public Dimension initialDimensionsInPoint();
	
	/**
	 * Gets the initial inclination angle to be used for the caption.
	 * @return The initial inclination angle, in degrees, that must be used by the captionRenderer. 0 by default.
	 */
	public double initialAngle();
}
