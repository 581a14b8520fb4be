/*
 * Describes one layer of a data-driven design and renders it: an optional asset image plus named
 * scalable and fixed-size text lines, optionally recoloured. The parent must call setData, and
 * usually setRatioType, before any offset, dimension or drawing method, since they all read data
 * for asset sizes, images, text-line definitions and user settings. drawToOffscreen works out the
 * layer's pixel offset and per-axis scale from Ratios. It then draws either straight into the
 * target graphics or into a separate translucent image, which a grayscale, hue or colour-replace
 * filter processes before it is composited at (0,0).
 */
package com.ixvitec.bookdesigner.plugins.datadriven;

import com.jhlabs.image.GrayscaleFilter;
import com.jhlabs.image.PinPHueFilter;
import com.jhlabs.image.PinPReplaceColorFilter;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.util.JsonSerializer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class LayerInfo {
	/**
	 * Key into data.assetDimensions and data.getAssetImage; null or empty makes the layer
	 * text-only, with a zero offset and no image drawn.
	 */
	String assetName;

	/**
	 * Both origins, together with offset and the layer and parent ratio types, are handed to
	 * data.getOffset to place the asset.
	 */
	Origin origin = Origin.corner;
	Origin assetOrigin = Origin.corner;
	Point offset = new Point();
	/**
	 * Rotation in degrees, applied about the asset's centre in drawImage and used by
	 * getGlobalDimension to size the rotated bounds.
	 */
	float angle;
	
	/**
	 * When set, drawImage turns the asset by -90 degrees and stretches it to the swapped aspect if
	 * the target is taller than wide (vertical flag) or wider than tall (horizontal flag).
	 */
	boolean rotateAssetWhenVertical;
	boolean rotateAssetWhenHorizontal;
	
	/**
	 * Key for the user-data colour settings read in drawToOffscreen; null draws the layer
	 * unfiltered.
	 */
	String hue;
	/**
	 * Names looked up in data.scalableTextLines and data.fixedSizeTextLines; each name also keys
	 * the user text and random seed for that line.
	 */
	String[] scalableTextLines;
	String[] fixedSizeTextLines;
	
	// set by the parent 
	@JsonSerializer.Exclude 
	Data data;
	
	/**
	 * Excluded from serialization like data; selects which Ratios value scales this layer.
	 */
	@JsonSerializer.Exclude 
	Ratios.RatioTypes ratioType;
	
	public void setData(Data data) {
		this.data = data;
	}

	public void setRatioType(Ratios.RatioTypes ratioType) {
		this.ratioType = ratioType;
	}

	/**
	 * Leaves the defaults: corner origins, a zero offset and no rotation.
	 */
	LayerInfo() {
	}

	public LayerInfo(String assetName, Origin origin, Origin assetOrigin, Point offset, String hue, String[] scalableTextLines, String[] fixedSizeTextLines, Ratios.RatioTypes ratioType) {
		this.assetName = assetName;
		this.origin = origin;
		this.assetOrigin = assetOrigin;
		this.offset = offset;
		this.hue = hue;
		this.scalableTextLines = scalableTextLines;
		this.fixedSizeTextLines = fixedSizeTextLines;
		this.ratioType = ratioType;
	}

	public String getAssetName() {
		return assetName;
	}
	
	/**
	 * Without an asset the offset is (0,0); otherwise placement is computed from the unrotated
	 * asset size.
	 */
	public Point2D getOffset(Ratios ratios) {
		if (assetName == null || assetName.isEmpty()) {
			return new Point();
		}
		
		return data.getOffset(offset, assetOrigin, origin, getAssetDimension(), data.referenceDimension, ratioType, data.ratioType, ratios);
	}
	
	/**
	 * Same as getOffset but positions by the rotated bounding size from getGlobalDimension, so an
	 * angled asset is aligned by its outer extent.
	 */
	public Point2D getGlobalOffset(Ratios ratios) {
		if (assetName == null || assetName.isEmpty()) {
			return new Point();
		}
		
		return data.getOffset(offset, assetOrigin, origin, getGlobalDimension(), data.referenceDimension, ratioType, data.ratioType, ratios);
	}

	public boolean hasAsset() {
		return assetName != null && !assetName.isEmpty();
	}

	/**
	 * Text-only layers get the parent's reference size, so their text is laid out against the
	 * whole reference area.
	 */
	public Dimension getAssetDimension() {
		if (assetName == null || assetName.isEmpty()) {
			return data.referenceDimension;
		}
		
		return data.assetDimensions.get(assetName);
	}

	/**
	 * A text-only layer has zero size here, unlike in getAssetDimension. For a nonzero angle the
	 * result is the axis-aligned box around the rotated asset, each side rounded to the nearest
	 * pixel by adding 0.5 before truncating, e.g. 70.6 becomes 71.
	 */
	public Dimension getGlobalDimension() {
		if (assetName == null || assetName.isEmpty()) {
			return new Dimension();
		}
		
		Dimension assetDimension = getAssetDimension();
		
		if (angle == 0) {
			return assetDimension;
		}
		
		BoundingBox bb = new BoundingBox(0, 0, assetDimension.width, assetDimension.height, Geometry.degToRad(angle));
		Rectangle2D rect = bb.globalBoundingBox();
		
		return new Dimension((int) (rect.getWidth() + 0.5), (int) (rect.getHeight() + 0.5));
	}

	/**
	 * Draws the passed layer; a null layer draws nothing. The asset name, offset, ratio type, hue
	 * and text-line names come from layer, while the asset dimension, angle and rotation flags
	 * come from this instance.
	 */
	public void drawToOffscreen(Graphics2D offScreen, int width, int height, boolean fullQuality, LayerInfo layer, Ratios ratios, Insets margins) {
		if (layer == null) {
			return;
		}

		String assetName = layer.getAssetName();
		Dimension assetDimension = getAssetDimension();
		boolean hasAsset = assetName != null && !assetName.isEmpty();

		BufferedImage image = null;
		Point2D offset = null;
		if (hasAsset) {
			// get the picture
			offset = layer.getOffset(ratios);
			image = data.getAssetImage(assetName, width, height, fullQuality);
		} else {
			offset = new Point();
		}

		// Margins shift the whole layer, and the sum is rounded to the nearest pixel.
		int offsetX = (int) (margins.left + offset.getX() + 0.5);
		int offsetY = (int) (margins.top + offset.getY() + 0.5);

		// get the scale
		double ratioX = ratios.getRatioX(layer.ratioType, data.dpi);
		double ratioY = ratios.getRatioY(layer.ratioType, data.dpi);

		// Hue settings are checked in order: black-and-white, then original colour, then a hue
		// value; if none applies, the layer draws nothing.
		if (layer.hue != null) {
			Float hue = data.getUserData().getHue(layer.hue);
			Boolean hueBlackAndWhite = data.getUserData().getHueIsBlackAndWhite(layer.hue);
			Boolean hueOriginalColor = data.getUserData().getHueIsOriginalColor(layer.hue);
			
			// Flat colour mode turns the layer white. Otherwise the layer is drawn into its own
			// translucent image, so the grayscale filter touches only this layer's pixels before
			// compositing.
			if (hueBlackAndWhite != null && hueBlackAndWhite) {
				Boolean hueIsFlatColorMode = data.getUserData().getHueIsFlatColorMode(layer.hue);
				if (hueIsFlatColorMode != null && hueIsFlatColorMode) {
					drawinFlatColorMode(Color.WHITE, offScreen, width, height, fullQuality, layer, ratios, margins, assetDimension, hasAsset, image, offsetX, offsetY, ratioX, ratioY);
					
				} else {
					BufferedImage hueImage = GraphicsUtil.createCompatibleTranslucentImage(width, height);
					Graphics2D hueOffscreen = data.delegator.createOffscreenGraphics(hueImage, fullQuality);
					
					if (hasAsset) {
						drawImage(hueOffscreen, width, height, offsetX, offsetY, image, assetDimension.width * ratioX, assetDimension.height * ratioY);
					}
					drawTexts(hueOffscreen, fullQuality, layer, ratios, margins);
					// Disposed once drawing is done, before the filter reads the image.
					hueOffscreen.dispose();
					
					GrayscaleFilter f = new GrayscaleFilter();
					f.filter(hueImage, hueImage);
					offScreen.drawImage(hueImage, 0, 0, null);
				}
			} else if (hueOriginalColor != null && hueOriginalColor) {
				Boolean hueIsFlatColorMode = data.getUserData().getHueIsFlatColorMode(layer.hue);
				if (hueIsFlatColorMode != null && hueIsFlatColorMode) {
					drawinFlatColorMode(Color.BLACK, offScreen, width, height, fullQuality, layer, ratios, margins, assetDimension, hasAsset, image, offsetX, offsetY, ratioX, ratioY);
					
				} else { 
					if (hasAsset) {
						drawImage(offScreen, width, height, offsetX, offsetY, image, assetDimension.width * ratioX, assetDimension.height * ratioY);
					}
	
					drawTexts(offScreen, fullQuality, layer, ratios, margins);
				}
			} else if (hue != null) {
				Boolean hueIsFlatColorMode = data.getUserData().getHueIsFlatColorMode(layer.hue);
				if (hueIsFlatColorMode != null && hueIsFlatColorMode) {
					Color flatColor = data.getUserData().getHueFlatColor(layer.hue);
					drawinFlatColorMode(flatColor, offScreen, width, height, fullQuality, layer, ratios, margins, assetDimension, hasAsset, image, offsetX, offsetY, ratioX, ratioY);
				} else {			
					BufferedImage hueImage = GraphicsUtil.createCompatibleTranslucentImage(width, height);
					Graphics2D hueOffscreen = data.delegator.createOffscreenGraphics(hueImage, fullQuality);
					
					if (hasAsset) {
						drawImage(hueOffscreen, width, height, offsetX, offsetY, image, assetDimension.width * ratioX, assetDimension.height * ratioY);
					}
					drawTexts(hueOffscreen, fullQuality, layer, ratios, margins);
					hueOffscreen.dispose();
					
					PinPHueFilter f = new PinPHueFilter(hue);
					// Filters only the layer's own image in place, then composites it over what
					// earlier layers drew.
					f.filter(hueImage, hueImage);
					offScreen.drawImage(hueImage, 0, 0, null);
				}
			}
		} else {
			if (hasAsset) {
				drawImage(offScreen, width, height, offsetX, offsetY, image, assetDimension.width * ratioX, assetDimension.height * ratioY);
			}
			
			drawTexts(offScreen, fullQuality, layer, ratios, margins);
		}
	}

	/**
	 * Renders the layer into a fresh translucent image the size of the target. It then runs
	 * PinPReplaceColorFilter with the given colour over that image and draws the result at (0,0).
	 */
	private void drawinFlatColorMode(Color color, Graphics2D offScreen, int width, int height,
			boolean fullQuality, LayerInfo layer, Ratios ratios, Insets margins, Dimension assetDimension,
			boolean hasAsset, BufferedImage image, int offsetX, int offsetY, double ratioX, double ratioY) {
		BufferedImage hueImage = GraphicsUtil.createCompatibleTranslucentImage(width, height);
		Graphics2D hueOffscreen = data.delegator.createOffscreenGraphics(hueImage, fullQuality);
		
		if (hasAsset) {
			drawImage(hueOffscreen, width, height, offsetX, offsetY, image, assetDimension.width * ratioX, assetDimension.height * ratioY);
		}
		drawTexts(hueOffscreen, fullQuality, layer, ratios, margins);
		hueOffscreen.dispose();
		
		PinPReplaceColorFilter f = new PinPReplaceColorFilter(color, true);
		f.filter(hueImage, hueImage);
		offScreen.drawImage(hueImage, 0, 0, null);
	}
	

	/**
	 * Draws the asset scaled to w by h at the offset; width and height are the target size and
	 * only decide flipping.
	 */
	private void drawImage(Graphics2D offScreen, int width, int height, int offsetX, int offsetY, BufferedImage image, double w, double h) {
		AffineTransform oldTr = offScreen.getTransform();
		offScreen.translate(offsetX, offsetY);

		boolean flip = false;
		// Example: an 800x600 target gives a ratio of 1.33, so a layer with
		// rotateAssetWhenHorizontal flips; a square target gives 1 and never flips.
		double ratio = (double) width / height;
		flip = rotateAssetWhenHorizontal && ratio > 1 || rotateAssetWhenVertical && ratio < 1;
		if (flip) {
			// About the asset centre, stretches x by width/height and y by height/width (e.g. 1.33
			// and 0.75), then turns by -90 degrees, also about the centre.
			offScreen.translate(w / 2, h / 2);
			offScreen.scale((double) width / height, (double) height / width);
			offScreen.translate(-w / 2, -h / 2);
			offScreen.rotate(Geometry.degToRad(-90), w / 2, h / 2);
		} 

		offScreen.rotate(Geometry.degToRad(angle), w / 2, h / 2);

		// When the target is under half the source in both axes (integer halves), a pre-scaled
		// thumbnail is drawn. For example, a 1000x800 image drawn at 400x300 takes this path, but
		// at 600x300 it does not.
		if (w < image.getWidth() / 2 && h < image.getHeight() / 2) {
			BufferedImage qualityScaledImage = GraphicsUtil.createThumbnail(image, (int) (w + 0.5), (int) (h + 0.5));
			offScreen.drawImage(qualityScaledImage, 0, 0, null);
		} else {
			offScreen.drawImage(image, 0, 0, (int) (w + 0.5), (int) (h + 0.5), null);
		}
		
		// Restoring the transform keeps this layer's translation and rotations from affecting
		// later drawing on the shared graphics.
		offScreen.setTransform(oldTr);
	}

	/**
	 * Each list is drawn only when both the passed layer and this instance have it. Names without
	 * a definition in data are skipped.
	 */
	private void drawTexts(Graphics2D offScreen, boolean fullQuality, LayerInfo layer, Ratios ratios, Insets margins) {
		if (layer != null && layer.scalableTextLines != null && scalableTextLines != null) {
			for (String textLineName : layer.scalableTextLines) {
				ScalableTextLine scalableTextLine = data.scalableTextLines.get(textLineName);
				if (scalableTextLine != null) {
					scalableTextLine.draw(offScreen, layer, margins, ratios, data.getUserData().getText(textLineName), data.getUserData().getTextsRandomSeed(textLineName), fullQuality);
				}
			}
		}

		if (layer != null && layer.fixedSizeTextLines != null && fixedSizeTextLines != null) {
			for (String titleLineName : layer.fixedSizeTextLines) {
				FixedSizeTextLine fixedSizeTextLine = data.fixedSizeTextLines.get(titleLineName);
				if (fixedSizeTextLine != null) {
					fixedSizeTextLine.draw(offScreen, layer, margins, ratios, data.getUserData().getText(titleLineName), data.getUserData().getTextsRandomSeed(titleLineName), fullQuality);
				}
			}
		}
	}
}
