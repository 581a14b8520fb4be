/*
 * Renders a photo placeholder as an envelope: an underlay of envelope art with a white,
 * gray-framed box behind the photo, and an overlay with a stamp. Each selectable look is an
 * ImageSetData record in a list built by the constructor. The id field names the active record,
 * and every layer method finds it through getActiveImageSet. Margins, frame and stamp size all
 * come from one scale factor: the placeholder's shorter side divided by the matching photo-area
 * size in asset pixels, times the point-to-pixel scale. The settings panel offers one button per
 * record, and a click switches id and fires a change event.
 */
package com.ixvitec.bookdesigner.plugins.Travel.Envelope;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanel;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanelAdapter;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

import org.apache.log4j.Logger;

// Decorates a photo as an envelope, optionally with a stamp overlay scaled
// together with the layers.
public class EnvelopePhotoDecorator extends PhotoDecorator
{
	private static final Logger logger = Log.getLogger();

	/**
	 * Stamp artwork size in the same asset-pixel units as imagesWidth and imagesHeight, so
	 * getOverlay scales it by the same factor as the margins.
	 */
	private static final int STAMP_OVERLAY_WIDTH = 811;
	private static final int STAMP_OVERLAY_HEIGHT = 344;

	/**
	 * The code shown passes only RATIO_BASED, and getLayersMarginsInPixels handles every value
	 * through the same branch.
	 */
	enum Constrain {NONE_LAYERS_CENTER_X, RATIO_BASED}

	/**
	 * One look: asset file names (null means that layer is absent), button icon and tooltip, the
	 * full asset size, and the distance in asset pixels from each asset edge to the photo area.
	 */
	class ImageSetData
	{
		public final String name;
		public final Constrain constrain;
		public final String maskFilename;
		public final String overlayFilename;
		public final String underlayFilename;
		public final String buttonIconFilename;
		public final String buttonToolTip;
		public final int imagesWidth;
		public final int imagesHeight;
		public final int imagesLeft;
		public final int imagesRight;
		public final int imagesTop;
		public final int imagesBottom;
		public final double photoRatio;

		ImageSetData(String name, Constrain constrain, String maskFilename, String overlayFilename, String underlayFilename, String buttonToolTip, String buttonIconFilename, int imagesWidth, int imagesHeight, int imagesLeft, int imagesRight, int imagesTop, int imagesBottom, double photoRatio) {
			this.name = name;
			this.constrain = constrain;
			this.maskFilename = maskFilename;
			this.overlayFilename = overlayFilename;
			this.underlayFilename = underlayFilename;
			this.buttonIconFilename = buttonIconFilename;
			this.buttonToolTip = buttonToolTip;
			this.imagesWidth = imagesWidth;
			this.imagesHeight = imagesHeight;
			this.imagesLeft = imagesLeft;
			this.imagesRight = imagesRight;
			this.imagesTop = imagesTop;
			this.imagesBottom = imagesBottom;
			this.photoRatio = photoRatio;
		}

		/**
		 * Landscape placeholders divide their height by the photo-area height, others their width
		 * by the photo-area width. For the default sets, a 300 x 200 point placeholder gives 200 /
		 * (1600 - 163 - 164) = 200 / 1273, about 0.157.
		 */
		public double getScaling(BoundingBox placeHolderBB) {
			if (placeHolderBB.getWidth() > placeHolderBB.getHeight())
				return placeHolderBB.getHeight() / (imagesHeight-imagesBottom-imagesTop);
			else
				return placeHolderBB.getWidth() / (imagesWidth - imagesLeft - imagesRight);
		}
	}

	/**
	 * Filled by the constructor on every instance and marked with the serializer's Exclude
	 * annotation; the selection itself lives in id.
	 */
	@JsonSerializer.Exclude protected ArrayList<ImageSetData> imageSetDataList = new ArrayList<ImageSetData>();
	/**
	 * Name of the selected set; if no set has this name, getActiveImageSet falls back to the first
	 * one.
	 */
	protected String id;

	public EnvelopePhotoDecorator() {
		// All three sets share one asset geometry, 2175 x 1600 with a 1872 x 1273 photo area at
		// (123, 164). They differ only in whether they carry the underlay, the stamp overlay or
		// both.
		addImageSetWithPhotoSize("envelope-stamp", null, "assets/stamp_overlay.png", "assets/envelope_underlay.png", Utilities.getResourceString(getClass(), "resources", "envelope_stamp_tooltip"), "assets/envelope_stamp_thumbnail.png", 2175, 1600, 1872, 1273, 123, 164);
		addImageSetWithPhotoSize("envelope-only", null, null, "assets/envelope_underlay.png", Utilities.getResourceString(getClass(), "resources", "envelope_only_tooltip"), "assets/envelope_only_thumbnail.png", 2175, 1600, 1872, 1273, 123, 164);
		addImageSetWithPhotoSize("stamp-only", null, "assets/stamp_overlay.png", null, Utilities.getResourceString(getClass(), "resources", "stamp_only_tooltip"), "assets/stamp_only_thumbnail.png", 2175, 1600, 1872, 1273, 123, 164);
		// Selecting a default here also makes id non-null before getUIPanel compares it.
		setActiveImageSet("envelope-stamp");
	}

	/**
	 * The name is not checked against the list; with assertions enabled, the assert fails only for
	 * an empty list, because lookup falls back to the first set.
	 */
	public void setActiveImageSet(String name) {
		this.id = name;
		assert (getActiveImageSet() != null);
	}

	/**
	 * Linear search by name, first match wins; returns null only when the list is empty, and the
	 * layer methods would then throw on the null.
	 */
	private ImageSetData getActiveImageSet() {
		for (ImageSetData i : imageSetDataList)
			if (i.name != null && i.name.equals(this.id))
				return i;
		if (imageSetDataList.size() > 0)
			return imageSetDataList.get(0);
		return null;
	}

	public void addImageSet(String name, Constrain constrain, String maskFilename, String overlayFilename, String underlayFilename, String buttonToolTip, String buttonIconFilename, int imagesWidth, int imagesHeight, int imagesLeft, int imagesRight, int imagesTop, int imagesBottom, double photoRatio) {
		imageSetDataList.add(new ImageSetData(name, constrain, maskFilename, overlayFilename, underlayFilename, buttonToolTip, buttonIconFilename, imagesWidth, imagesHeight, imagesLeft, imagesRight, imagesTop, imagesBottom, photoRatio));
	}

	/**
	 * Turns a photo rectangle into edge margins: 2175 x 1600 with photo 1872 x 1273 at (123, 164)
	 * gives left 123, right 2175 - 1995 = 180, top 164, bottom 1600 - 1437 = 163, ratio 1872 /
	 * 1273, about 1.47.
	 */
	public void addImageSetWithPhotoSize(String name, String maskFilename, String overlayFilename, String underlayFilename, String buttonToolTip, String buttonIconFilename, int imagesWidth, int imagesHeight, int photoWidth, int photoHeight, int photoX, int photoY) {
		addImageSet(name, Constrain.RATIO_BASED, maskFilename, overlayFilename, underlayFilename, buttonToolTip, buttonIconFilename, imagesWidth, imagesHeight, photoX, imagesWidth-(photoX+photoWidth), photoY, imagesHeight-(photoY+photoHeight), (double)photoWidth / photoHeight);
	}

	/**
	 * Returns the box unchanged; the layer methods still pass through it so that margins, frame
	 * and stamp use the same box.
	 */
	public BoundingBox constrainBoundingBox(BoundingBox placeHolderBB)
	{
		return placeHolderBB;
	}

	@Override
	public boolean constrainsBoundingBoxToFixedRatio() {
		return false;
	}

	/**
	 * Zero points, consistent with getMovablePoint returning null and setMovablePoint ignoring its
	 * input.
	 */
	@Override
	public int wantMovablePoints() {
		return 0;
	}

	@Override
	public Point2D getMovablePoint(int index, BoundingBox placeHolderBB) {
		return null;
	}

	@Override
	public void setMovablePoint(int index, Point2D newPoint) {
	}

	@Override
	public void setDecorationTarget(PageElement target) {
	}

	/**
	 * Asset-to-point scaling times pixels per point yields output pixels per asset pixel, e.g.
	 * 0.157 x 2, about 0.314, for the 300 x 200 placeholder at 2 pixels per point.
	 */
	@Override
	public Insets getLayersMarginsInPixels(BoundingBox placeHolderBB, double pixelPerPointScale) {
		ImageSetData activeSet = getActiveImageSet();
		final BoundingBox bb = constrainBoundingBox(placeHolderBB);
		double pixelsScaling = activeSet.getScaling(bb)*pixelPerPointScale;
		switch (activeSet.constrain) {
			case RATIO_BASED:
			default:
				return getScaledMargins(pixelsScaling, activeSet.imagesLeft, activeSet.imagesRight, activeSet.imagesTop, activeSet.imagesBottom);
		}
	}

	@Override
	public boolean hasUnderlay() {
		ImageSetData activeSet = getActiveImageSet();
		if (activeSet.underlayFilename == null) return false;
		return true;
	}

	/**
	 * Stretches the envelope art over the whole layer, turned 90 degrees clockwise unless the
	 * placeholder is wider than tall. The white box is painted for every set, including
	 * stamp-only.
	 */
	@Override
	public BufferedImage getUnderlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
		BufferedImage underlay = createLayerImage(placeHolderBB, pixelPerPointScale);
		Graphics2D offScreen = createOffscreenGraphics(underlay, fullQuality);
		ImageSetData activeSet = getActiveImageSet();

		if (activeSet.underlayFilename != null) {
			// The key joins the set name and layer kind, so envelope-stamp and envelope-only use
			// separate keys although they name the same file.
			BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name+"-underlay", activeSet.underlayFilename, fullQuality); // note: alpha channel, if any, will be copied by drawImage below
			if (placeHolderBB.getWidth() > placeHolderBB.getHeight())
				offScreen.drawImage(image, 0, 0, underlay.getWidth(), underlay.getHeight(), null);
			else
				offScreen.drawImage(Drawing.rotateImageClockwise90(image), 0, 0, underlay.getWidth(), underlay.getHeight(), null);
		}

        // growSize is 3% of the shorter placeholder side in pixels: 200 points at scale 2 gives
        // (int)(200 x 0.03 x 2) = 12.
        BoundingBox bb = constrainBoundingBox(placeHolderBB);
		final int growSize;
		if (bb.getWidth() > bb.getHeight())
			growSize = (int) (bb.getHeight() * 0.03 * pixelPerPointScale);
		else
			growSize = (int) (bb.getWidth() * 0.03 * pixelPerPointScale);

		// draw white with gray frame border around the inner area
		offScreen.setColor(Color.WHITE);
		// The box starts at the photo area's top-left pixel, takes the placeholder's pixel size
		// and grows by growSize on each side, e.g. 12 pixels further out and 24 wider and taller.
		// It is painted after the art so it covers it.
		Insets m = getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale);
        Rectangle rect = new Rectangle(m.left, m.top, (int) (bb.getWidth() * pixelPerPointScale), (int) (bb.getHeight() * pixelPerPointScale));
		rect.grow(growSize, growSize);
		offScreen.fillRect(rect.x, rect.y, rect.width, rect.height);
		offScreen.setColor(Color.LIGHT_GRAY);
		offScreen.drawRect(rect.x, rect.y, rect.width, rect.height);
		offScreen.dispose();

		return underlay;
	}

	@Override
	public boolean hasMask() {
		return false;
	}

	@Override
	public BufferedImage getMask(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
		return null;
	}

	/**
	 * False for envelope-only, whose overlay file is null.
	 */
	@Override
	public boolean hasOverlay() {
		ImageSetData activeSet = getActiveImageSet();
		if (activeSet.overlayFilename == null) return false;
		return true;
	}

	@Override
	public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
		ImageSetData activeSet = getActiveImageSet();

		// A missing stamp asset yields no layer, matching hasOverlay.
		if (activeSet.overlayFilename == null) return null;
		Insets m = getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale);
		BufferedImage overlay = createLayerImage(placeHolderBB, pixelPerPointScale);
		Graphics2D offScreen = createOffscreenGraphics(overlay, fullQuality);
		BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name+"-overlay", activeSet.overlayFilename, fullQuality); // note: alpha channel, if any, will be copied by drawImage below
		BoundingBox bb = constrainBoundingBox(placeHolderBB);

		// With s about 0.3142, the 811 x 344 stamp becomes (int) 254.8 = 254 by (int) 108.1 = 108
		// pixels.
		double s = activeSet.getScaling(bb) * pixelPerPointScale; // scaling factor
		int stampWidth = (int)(STAMP_OVERLAY_WIDTH * s);
		int stampHeight = (int)(STAMP_OVERLAY_HEIGHT * s);
		// stamp sits in the top right corner of the inner area
		int x = overlay.getWidth() - stampWidth - m.right;
		int y = m.top;
		offScreen.drawImage(image, x, y, stampWidth, stampHeight, null);
		offScreen.dispose();

		return overlay;
	}

	/**
	 * Each call builds a new panel and wraps it in the adapter.
	 */
	public DecoratorUIPanel getUI() {
		return new DecoratorUIPanelAdapter(getUIPanel());
	}

	protected JPanel getUIPanel() {
		JPanel panel = new JPanel(new FlowLayout());

		// One button per set, in list order.
		for (ImageSetData i : imageSetDataList) {
			final String imageSetName = i.name;
			final JButton button = UI.createFlatButton(
					new ImageIcon(GraphicsUtil.loadCompatibleImage(getClass(), i.buttonIconFilename)),
					new ImageIcon(GraphicsUtil.loadCompatibleImage(getClass(), i.buttonIconFilename)),
					new ImageIcon(GraphicsUtil.loadCompatibleImage(getClass(), i.buttonIconFilename)),
					i.buttonToolTip,
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// The set is selected before notifying, so listeners that redraw see
							// the new set.
							setActiveImageSet(imageSetName);
							fireChangedEvent();
						}
					}
			);
			// Empty and line borders are both 1 pixel thick, so swapping them on hover keeps the
			// button's size.
			button.setBorder(new EmptyBorder(1, 1, 1, 1));
			button.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					button.setBorder(new LineBorder(Color.BLACK, 1));
				}

				@Override
				public void mouseExited(MouseEvent e) {
					button.setBorder(new EmptyBorder(1, 1, 1, 1));
				}
			});
			button.setVerticalTextPosition(SwingConstants.BOTTOM);
			button.setHorizontalTextPosition(SwingConstants.CENTER);
			panel.add(button);

			// Deferred to the Swing event queue so it runs after the current work; only the button
			// of the active set requests focus.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (id.equals(imageSetName))
						button.requestFocus();
				}
			});
		}

		return panel;
	}

	/**
	 * Plugin entry naming the product class; the serialization name is a literal, so renaming or
	 * moving the class does not change it.
	 */
	@PluginImplementation
	@Version(version=5)
	public static class Builder extends Buildable.BuilderPluginImpl implements PhotoDecorator.Builder
	{
		private static final Class<? extends Buildable> PRODUCT_CLASS = EnvelopePhotoDecorator.class;

		@Override
		public String getSerializationName() {
			return "com.ixvitec.bookdesigner.plugins.Travel.Envelope.EnvelopePhotoDecorator";
		}
		@Override
		public Class<? extends Buildable> getBuildableClass() {
			return PRODUCT_CLASS;
		}
	}
}
