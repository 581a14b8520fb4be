/*
 * Draws a picture frame around a photo, choosing from a fixed list of frame image sets that the
 * constructor registers. The id field names the active set, and every geometry or layer query
 * looks it up again through getActiveImageSet. A placeholder box is first reshaped by
 * constrainBoundingBox, and getScaling on that reshaped box converts frame source pixels into box
 * units. Margins, mask and overlay are all sized from that scale. Stretching frames build their
 * overlay from four fixed corners and four stretched edges, while fixed-ratio frames draw one
 * scaled image. The UI panel shows one button per set, and clicking one switches id and fires a
 * change event.
 */
package com.ixvitec.bookdesigner.plugins.Misc.Frame;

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
import java.awt.Dimension;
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
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

import org.apache.log4j.Logger;

public class FrameDecorator extends PhotoDecorator {
	private static final Logger logger = Log.getLogger();

	/**
	 * Geometry and file names of one frame set, measured in pixels of the frame's source images.
	 * The photo window is given as the margins left, right, top and bottom inside an imagesWidth
	 * by imagesHeight image.
	 */
	class ImageSetData {
		public final FrameType type;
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
		/**
		 * Width-to-height ratio of the photo window; for example frame1 gives 1128 / 1050, about
		 * 1.074.
		 */
		public final double photoRatio;
		/**
		 * Largest allowed aspect ratio, applied to width/height for wide boxes and to height/width
		 * for tall ones; fixed-ratio sets store -1 here.
		 */
		public final double photoMaxRatio;

		/**
		 * Top-left, top-right, bottom-left and bottom-right corner tiles in source pixels; these
		 * are null for fixed-ratio sets.
		 */
		public final Rectangle corner1;
		public final Rectangle corner2;
		public final Rectangle corner3;
		public final Rectangle corner4;

		ImageSetData(FrameType type, String name, Constrain constrain, String maskFilename, String overlayFilename, String underlayFilename, String buttonToolTip,
				String buttonIconFilename, int imagesWidth, int imagesHeight, int imagesLeft, int imagesRight, int imagesTop, int imagesBottom, double photoRatio,
				double photoMaxRatio, Rectangle corner1, Rectangle corner2, Rectangle corner3, Rectangle corner4) {
			super();
			this.type = type;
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
			this.photoMaxRatio = photoMaxRatio;

			this.corner1 = corner1;
			this.corner2 = corner2;
			this.corner3 = corner3;
			this.corner4 = corner4;
		}

		/**
		 * Scales so that the photo window fills the box's shorter side. A wide box uses the window
		 * height and a tall or square box uses the window width. Example for frame1 with a 300 by
		 * 210 box: window height is 1169 - 64 - 55 = 1050, so the scale is 210 / 1050 = 0.2.
		 */
		public double getScaling(BoundingBox placeHolderBB) {
			double result;
			if (placeHolderBB.getWidth() > placeHolderBB.getHeight()) {
				result = placeHolderBB.getHeight() / (imagesHeight - imagesBottom - imagesTop);
			} else {
				result = placeHolderBB.getWidth() / (imagesWidth - imagesLeft - imagesRight);
			}
			return result;
		}

		public Rectangle getScaledCorner1(double scaling) {
			return getScaled(corner1, scaling);
		}

		public Rectangle getScaledCorner2(double scaling) {
			return getScaled(corner2, scaling);
		}

		public Rectangle getScaledCorner3(double scaling) {
			return getScaled(corner3, scaling);
		}

		public Rectangle getScaledCorner4(double scaling) {
			return getScaled(corner4, scaling);
		}

		/**
		 * Each coordinate is truncated by the int cast, so scaled tiles can be up to one pixel
		 * short.
		 */
		private Rectangle getScaled(Rectangle corner, double scaling) {
			return new Rectangle((int) (corner.x * scaling), (int) (corner.y * scaling), (int) (corner.width * scaling), (int) (corner.height * scaling));
		}
	}

	/**
	 * Selects how layer margins are computed; getLayersMarginsInPixels treats both values the same
	 * way.
	 */
	enum Constrain {
		NONE_LAYERS_CENTER_X, RATIO_BASED
	}

	/**
	 * STRETCHING frames are rebuilt from corner and edge tiles, while FIXED_RATIO frames are drawn
	 * whole and force the box to the photo ratio.
	 */
	private enum FrameType {
		STRETCHING, FIXED_RATIO
	}

	/**
	 * Left out of JSON serialization; the constructor builds the same list for every instance.
	 */
	@JsonSerializer.Exclude
	protected ArrayList<ImageSetData> imageSetDataList = new ArrayList<ImageSetData>();
	/**
	 * Name of the active set; it is matched against ImageSetData.name on every lookup.
	 */
	protected String id;

	/**
	 * The numbers are source-pixel geometry. For stretching frames they are image size, photo
	 * window size and offset, corner cut lines and max ratio. For frame3 they are image size and
	 * photo window size and offset only.
	 */
	public FrameDecorator() {
		super();

		addImageSetFrameStretching("frame1", null, "assets/frame1_overlay.png", null, Utilities.getResourceString(getClass(), "resources", "frame1_tooltip"),
				"assets/frame1_thumbnail.png", 1250, 1169, 1128, 1050, 58, 55, 140, 1110, 100, 1069, 1.75);
		addImageSetFrameStretching("frame2", null, "assets/frame2_overlay.png", null, Utilities.getResourceString(getClass(), "resources", "frame2_tooltip"),
				"assets/frame2_thumbnail.png", 1250, 897, 1068, 718, 92, 88, 142, 1108, 128, 768, 1.75);
		addImageSetFrameStretching("frame4", null, "assets/frame4_overlay.png", null, Utilities.getResourceString(getClass(), "resources", "frame4_tooltip"),
				"assets/frame4_thumbnail.png", 1250, 959, 1025, 725, 108, 115, 135, 1110, 140, 819, 1.75);
		addImageSetFrameStretching("frame5", null, "assets/frame5_overlay.png", null, Utilities.getResourceString(getClass(), "resources", "frame5_tooltip"),
				"assets/frame5_thumbnail.png", 1250, 899, 1078, 731, 86, 84, 115, 1135, 115, 785, 1.75);
		addImageSetFixedRatio("frame3", "assets/frame3_mask.png", "assets/frame3_overlay.png", null, Utilities.getResourceString(getClass(), "resources", "frame3_tooltip"),
				"assets/frame3_thumbnail.png", 1052, 1250, 822, 1009, 112, 116);

		// Sets a default so that id is non-null before getUIPanel compares against it.
		setActiveImageSet("frame2");
	}

	/**
	 * An unknown name is stored as given, and lookups then fall back to the first set. The assert
	 * fails only when the list is empty and assertions are enabled.
	 */
	public void setActiveImageSet(String name) {
		id = name;
		assert getActiveImageSet() != null;
	}

	/**
	 * Linear search by name. If nothing matches it returns the first set, and only an empty list
	 * yields null. Callers other than constrainBoundingBox use the result without a null check.
	 */
	private ImageSetData getActiveImageSet() {
		for (ImageSetData set : imageSetDataList) {
			if (set.name != null) {
				if (set.name.equals(id)) {
					return set;
				}
			}
		}
		if (imageSetDataList.size() > 0) {
			return imageSetDataList.get(0);
		}
		return null;
	}

	/**
	 * Appends a set; names are not checked for duplicates, and getActiveImageSet returns the first
	 * match.
	 */
	public void addImageSet(FrameType type, String name, Constrain constrain, String maskFilename, String overlayFilename, String underlayFilename, String buttonToolTip,
			String buttonIconFilename, int imagesWidth, int imagesHeight, int imagesLeft, int imagesRight, int imagesTop, int imagesBottom, double photoRatio,
			double photoMaxRatio, Rectangle corner1, Rectangle corner2, Rectangle corner3, Rectangle corner4) {
		imageSetDataList.add(new ImageSetData(type, name, constrain, maskFilename, overlayFilename, underlayFilename, buttonToolTip, buttonIconFilename, imagesWidth,
				imagesHeight, imagesLeft, imagesRight, imagesTop, imagesBottom, photoRatio, photoMaxRatio, corner1, corner2, corner3, corner4));
	}

	/**
	 * Turns the photo window offset and size into margins. The cut lines cutx1, cutx2, cuty1 and
	 * cuty2 become the four corner tiles. Example frame1: right = 1250 - (58 + 1128) = 64 and
	 * bottom = 1169 - (55 + 1050) = 64. The corners are (0,0,140,100), (1110,0,140,100),
	 * (0,1069,140,100) and (1110,1069,140,100).
	 */
	public void addImageSetFrameStretching(String name, String maskFilename, String overlayFilename, String underlayFilename, String buttonToolTip,
			String buttonIconFilename, int imagesWidth, int imagesHeight, int photoWidth, int photoHeight, int photoX, int photoY, int cutx1, int cutx2, int cuty1,
			int cuty2, double photoMaxRatio) {
		addImageSet(FrameType.STRETCHING, name, Constrain.RATIO_BASED, maskFilename, overlayFilename, underlayFilename, buttonToolTip, buttonIconFilename, imagesWidth,
				imagesHeight, photoX, imagesWidth - (photoX + photoWidth), photoY, imagesHeight - (photoY + photoHeight), (double) photoWidth / (double) photoHeight,
				photoMaxRatio, new Rectangle(0, 0, cutx1, cuty1), new Rectangle(cutx2, 0, imagesWidth - cutx2, cuty1), new Rectangle(0, cuty2, cutx1, imagesHeight - cuty2),
				new Rectangle(cutx2, cuty2, imagesWidth - cutx2, imagesHeight - cuty2));
	}

	/**
	 * Same margin conversion as the stretching variant but without corners. Example frame3: right
	 * = 1052 - (112 + 822) = 118, bottom = 1250 - (116 + 1009) = 125, and ratio = 822 / 1009,
	 * about 0.815.
	 */
	public void addImageSetFixedRatio(String name, String maskFilename, String overlayFilename, String underlayFilename, String buttonToolTip, String buttonIconFilename,
			int imagesWidth, int imagesHeight, int photoWidth, int photoHeight, int photoX, int photoY) {
		addImageSet(FrameType.FIXED_RATIO, name, Constrain.RATIO_BASED, maskFilename, overlayFilename, underlayFilename, buttonToolTip, buttonIconFilename, imagesWidth,
				imagesHeight, photoX, imagesWidth - (photoX + photoWidth), photoY, imagesHeight - (photoY + photoHeight), (double) photoWidth / (double) photoHeight, -1,
				null, null, null, null);
	}

	/**
	 * With no active set the box is returned unchanged.
	 */
	public BoundingBox constrainBoundingBox(BoundingBox bb) {
		ImageSetData activeSet = getActiveImageSet();
		if (activeSet != null) {
			switch (activeSet.type) {
			case STRETCHING:
				return getConstrainedStretching(bb);
			case FIXED_RATIO:
				return getConstrainedFixedRatio(bb);
			}
		}
		return bb;
	}

	/**
	 * Returns false whatever the active set's type is.
	 */
	public boolean constrainsBoundingBoxToFixedRatio() {
		return false;
	}

	/**
	 * Narrows only boxes whose aspect exceeds photoMaxRatio, keeping the box centred; other boxes
	 * are returned unchanged. Example frame2 with max ratio 1.75: a 400 by 100 box becomes 175
	 * wide, shifted right by 112.5. A 100 by 400 box becomes 175 tall, shifted down by 112.5. A
	 * 100 by 150 box stays as it is.
	 */
	public BoundingBox getConstrainedStretching(BoundingBox bb) {
		ImageSetData activeSet = getActiveImageSet();
		final double photoRatio = activeSet.photoRatio;
		final double photoMaxRatio = activeSet.photoMaxRatio;
		if (bb.getWidth() / bb.getHeight() > photoRatio) {
			if (bb.getWidth() / bb.getHeight() > photoMaxRatio) {
				double newWidth = bb.getHeight() * photoMaxRatio;
				double newHeight = bb.getHeight();
				return new BoundingBox(bb.getX() + (bb.getWidth() - newWidth) / 2, bb.getY(), newWidth, newHeight, bb.getAngle());
			}
		} else {
			// Boxes with width/height equal to photoRatio land here, and height/width is then
			// compared with the same max ratio.
			if (bb.getHeight() / bb.getWidth() > photoMaxRatio) {
				double newWidth = bb.getWidth();
				double newHeight = bb.getWidth() * photoMaxRatio;
				return new BoundingBox(bb.getX(), bb.getY() + (bb.getHeight() - newHeight) / 2, newWidth, newHeight, bb.getAngle());
			}
		}
		return bb;
	}

	/**
	 * Fits the largest box with the photo ratio inside bb, centred on the side that shrinks.
	 * Example frame3 with ratio about 0.815: a 100 by 100 box becomes about 81.5 by 100, shifted
	 * right by about 9.3.
	 */
	public BoundingBox getConstrainedFixedRatio(BoundingBox bb) {
		ImageSetData activeSet = getActiveImageSet();
		final double ratio = activeSet.photoRatio;
		if (bb.getWidth() / bb.getHeight() > ratio) {
			double newWidth = bb.getHeight() * ratio;
			double newHeight = bb.getHeight();
			return new BoundingBox(bb.getX() + (bb.getWidth() - newWidth) / 2, bb.getY(), newWidth, newHeight, bb.getAngle());
		} else {
			double newWidth = bb.getWidth();
			double newHeight = bb.getWidth() / ratio;
			return new BoundingBox(bb.getX(), bb.getY() + (bb.getHeight() - newHeight) / 2, newWidth, newHeight, bb.getAngle());
		}
	}

	/**
	 * Scales the source to dstheight while keeping its aspect ratio; the width follows from the
	 * height alone. Example: source 1250 by 1169 and dstheight 300 give (int) 320.8 = 320 by 300.
	 */
	public Dimension fitOverlayInsideFrameStretching(double srcwidth, double srcheight, double dstwidth, double dstheight) {
		return new Dimension((int) (dstheight * srcwidth / srcheight), (int) (dstheight));
	}

	/**
	 * Takes no action; the decorator holds no reference to its target.
	 */
	public void setDecorationTarget(PageElement target) {
	}

	/**
	 * Uses the constrained box, the same box the layers are scaled from, so the margins match
	 * where the photo window lands in the overlay. Example: scale 0.2 with pixelPerPointScale 2
	 * gives 0.4, and frame1's left margin of 58 source pixels becomes about 23 pixels.
	 */
	public Insets getLayersMarginsInPixels(BoundingBox placeHolderBB, double pixelPerPointScale) {
		ImageSetData activeSet = getActiveImageSet();
		BoundingBox bb = constrainBoundingBox(placeHolderBB);
		final double scale = activeSet.getScaling(bb) * pixelPerPointScale;
		// Both Constrain values reach the default branch, so every set gets its four margins
		// scaled the same way.
		switch (activeSet.constrain) {
		case NONE_LAYERS_CENTER_X:
		default:
			return getScaledMargins(scale, activeSet.imagesLeft, activeSet.imagesRight, activeSet.imagesTop, activeSet.imagesBottom);

		}

	}

	public boolean hasUnderlay() {
		ImageSetData activeSet = getActiveImageSet();
		if (activeSet.underlayFilename == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Always returns null, even when hasUnderlay reports true.
	 */
	public BufferedImage getUnderlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
		return null;
	}

	public boolean hasMask() {
		ImageSetData activeSet = getActiveImageSet();
		if (activeSet.maskFilename == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Produces a mask only for fixed-ratio sets that name a mask file; every other case returns
	 * null. Example frame3 with a 100 by 100 box and pixelPerPointScale 2: the box becomes about
	 * 81.5 wide, the scale is 81.5 / 822 * 2, about 0.198, and the mask is drawn at 208 by 247.
	 */
	public BufferedImage getMask(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
		BufferedImage mask;
		ImageSetData activeSet = getActiveImageSet();
		if ((activeSet.maskFilename != null) && (activeSet.type == FrameType.FIXED_RATIO)) {
			mask = createLayerImage(placeHolderBB, pixelPerPointScale);
			Graphics2D offScreen = createOffscreenGraphics(mask, fullQuality);
			// The cache key is the set name plus a suffix, so one set's mask and overlay use
			// different keys.
			BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name + "mask", activeSet.maskFilename, fullQuality);
			BoundingBox bb = constrainBoundingBox(placeHolderBB);
			final double scale = activeSet.getScaling(bb) * pixelPerPointScale;
			// The whole image is drawn from the layer origin at the shared scale, which places its
			// photo window at the scaled left and top margins.
			offScreen.drawImage(image, 0, 0, (int) (activeSet.imagesWidth * scale), (int) (activeSet.imagesHeight * scale), null);
			offScreen.dispose();
			return mask;
		} else {
			return null;
		}
	}

	public boolean hasOverlay() {
		ImageSetData activeSet = getActiveImageSet();
		if (activeSet.overlayFilename == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Chooses the overlay builder that matches the set type; a set without an overlay file yields
	 * null.
	 */
	public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
		ImageSetData activeSet = getActiveImageSet();
		if (activeSet.overlayFilename != null) {
			switch (activeSet.type) {
			case STRETCHING:
				return getOverlayFrameStretching(placeHolderBB, pixelPerPointScale, fullQuality);
			case FIXED_RATIO:
				return getOverlayFrameFixedRatio(placeHolderBB, pixelPerPointScale, fullQuality);
			}
		}
		return null;
	}

	/**
	 * Draws the full overlay image at the scale that getMask uses, so the mask and overlay of one
	 * set line up.
	 */
	public BufferedImage getOverlayFrameFixedRatio(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
		final BufferedImage overlay;

		ImageSetData activeSet = getActiveImageSet();
		if (activeSet.overlayFilename != null) {
			overlay = createLayerImage(placeHolderBB, pixelPerPointScale);
			Graphics2D offScreen = createOffscreenGraphics(overlay, fullQuality);
			BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name + "-overlay", activeSet.overlayFilename, fullQuality);
			BoundingBox bb = constrainBoundingBox(placeHolderBB);
			final double scale = activeSet.getScaling(bb) * pixelPerPointScale;
			offScreen.drawImage(image, 0, 0, (int) (activeSet.imagesWidth * scale), (int) (activeSet.imagesHeight * scale), null);
			offScreen.dispose();
		} else {
			overlay = null;
		}
		return overlay;
	}

	/**
	 * Scales the frame to the layer's height, rotating it clockwise first for tall boxes. It then
	 * copies the four corners unscaled further and stretches the four edges across the layer's
	 * width. The centre of the frame image is never copied. Example frame1 on a 600 by 300 layer:
	 * the image becomes 320 by 300 and scaling is 0.256. The top edge, source x 35 to 284, is
	 * stretched onto x 35 to 565.
	 */
	public BufferedImage getOverlayFrameStretching(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
		final BufferedImage overlay;

		ImageSetData activeSet = getActiveImageSet();
		if (activeSet.overlayFilename != null) {
			overlay = createLayerImage(placeHolderBB, pixelPerPointScale);
			Graphics2D offScreen = createOffscreenGraphics(overlay, fullQuality);

			try {
				BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name + "-overlay", activeSet.overlayFilename, fullQuality);
				Dimension scaledNotStretchDim = null;
				double scaling = 1;
				// The orientation test uses the placeholder box, not the constrained one, but the
				// layer size comes from createLayerImage.
				if (placeHolderBB.getWidth() > placeHolderBB.getHeight()) {
					scaledNotStretchDim = fitOverlayInsideFrameStretching(activeSet.imagesWidth, activeSet.imagesHeight, overlay.getWidth(), overlay.getHeight());
					scaling = scaledNotStretchDim.getWidth() / activeSet.imagesWidth;
				} else {
					// Width and height are passed swapped because the image is rotated next. Its
					// height then matches overlay height and its width becomes overlay height *
					// imagesHeight / imagesWidth.
					scaledNotStretchDim = fitOverlayInsideFrameStretching(activeSet.imagesHeight, activeSet.imagesWidth, overlay.getWidth(), overlay.getHeight());
					// After rotation the image height corresponds to the original width, so this
					// still divides by imagesWidth.
					scaling = scaledNotStretchDim.getHeight() / activeSet.imagesWidth;
					image = Drawing.rotateImageClockwise90(image);
				}
				// A 4-byte ABGR buffer keeps the overlay's alpha, so the photo stays visible
				// through transparent parts.
				BufferedImage scaledBufferedImage = new BufferedImage((int) scaledNotStretchDim.getWidth(), (int) scaledNotStretchDim.getHeight(),
						BufferedImage.TYPE_4BYTE_ABGR);
				Graphics2D scalingg2d = createOffscreenGraphics(scaledBufferedImage, fullQuality);
				scalingg2d.drawImage(image, 0, 0, (int) scaledNotStretchDim.getWidth(), (int) scaledNotStretchDim.getHeight(), null);
				scalingg2d.dispose();
				image = scaledBufferedImage;

				// The corners are scaled in unrotated coordinates; the block below moves them for
				// the rotated image.
				final Rectangle corner1src = activeSet.getScaledCorner1(scaling);
				final Rectangle corner2src = activeSet.getScaledCorner2(scaling);
				final Rectangle corner3src = activeSet.getScaledCorner3(scaling);
				final Rectangle corner4src = activeSet.getScaledCorner4(scaling);

				// Portrait: the image was rotated, so move the corners onto the rotated image.
				if (placeHolderBB.getWidth() <= placeHolderBB.getHeight()) {
					Rectangle tempc1 = new Rectangle(corner1src);
					Rectangle tempc2 = new Rectangle(corner2src);
					Rectangle tempc3 = new Rectangle(corner3src);
					Rectangle tempc4 = new Rectangle(corner4src);
					// A clockwise turn moves original bottom-left to top-left, top-left to
					// top-right, bottom-right to bottom-left and top-right to bottom-right, each
					// with width and height swapped. This line reads corner3src before corner3src
					// is overwritten two lines later, so moving it below that line would use the
					// new values.
					corner1src.setSize(corner3src.height, corner3src.width);
					corner2src.setBounds(scaledNotStretchDim.width - tempc1.height, 0, tempc1.height, tempc1.width);
					corner3src.setBounds(tempc3.x, scaledNotStretchDim.height - tempc4.width, tempc4.height, tempc4.width);
					corner4src.setBounds(scaledNotStretchDim.width - tempc2.height, scaledNotStretchDim.height - tempc2.width, tempc2.height, tempc2.width);
				}

				// The scaled image already has the layer's height, so left-hand corners keep their
				// position and only right-hand corners move to the layer's right edge.
				final Rectangle corner1dst = corner1src;
				// Right-aligned at the layer width; if the layer is narrower than the scaled
				// image, the gap between corners shrinks instead of growing.
				final Rectangle corner2dst = new Rectangle((overlay.getWidth() - corner2src.width), corner2src.y, corner2src.width, corner2src.height);
				final Rectangle corner3dst = corner3src;
				final Rectangle corner4dst = new Rectangle((overlay.getWidth() - corner4src.width), corner4src.y, corner4src.width, corner4src.height);

				drawImagePartFrameStretching(offScreen, image, corner1src, corner1dst);
				drawImagePartFrameStretching(offScreen, image, corner2src, corner2dst);
				drawImagePartFrameStretching(offScreen, image, corner3src, corner3dst);
				drawImagePartFrameStretching(offScreen, image, corner4src, corner4dst);

				// Source edges are the strips between adjacent corners: top, bottom, left and
				// right. Their lengths come from the corner positions in the scaled image.
				final Rectangle edge1src = new Rectangle(corner1src.x + corner1src.width, corner1src.y, corner2src.x - corner1src.x - corner1src.width, corner1src.height);
				final Rectangle edge2src = new Rectangle(corner3src.x + corner3src.width, corner3src.y, corner4src.x - corner3src.x - corner3src.width, corner3src.height);
				final Rectangle edge3src = new Rectangle(corner1src.x, corner1src.y + corner1src.height, corner1src.width, corner3src.y - corner1src.y - corner1src.height);
				final Rectangle edge4src = new Rectangle(corner2src.x, corner2src.y + corner2src.height, corner2src.width, corner4src.y - corner2src.y - corner2src.height);
				// Destination edges span the same gaps between the destination corners. Only the
				// horizontal top and bottom strips change length, because corner heights and
				// positions in y are unchanged.
				final Rectangle edge1dst = new Rectangle(corner1dst.x + corner1dst.width, corner1dst.y, corner2dst.x - corner1dst.x - corner1dst.width, corner1dst.height);
				final Rectangle edge2dst = new Rectangle(corner3dst.x + corner3dst.width, corner3dst.y, corner4dst.x - corner3dst.x - corner3dst.width, corner3dst.height);
				final Rectangle edge3dst = new Rectangle(corner1dst.x, corner1dst.y + corner1dst.height, corner1dst.width, corner3dst.y - corner1dst.y - corner1dst.height);
				final Rectangle edge4dst = new Rectangle(corner2dst.x, corner2dst.y + corner2dst.height, corner2dst.width, corner4dst.y - corner2dst.y - corner2dst.height);

				// The edges between the corners are stretched to fill the gaps.
				drawImagePartFrameStretching(offScreen, image, edge1src, edge1dst);
				drawImagePartFrameStretching(offScreen, image, edge2src, edge2dst);
				drawImagePartFrameStretching(offScreen, image, edge3src, edge3dst);
				drawImagePartFrameStretching(offScreen, image, edge4src, edge4dst);
			} catch (Exception e) {
				Utilities.print(e.toString());
			}
			offScreen.dispose();
		} else {
			overlay = null;
		}
		return overlay;
	}

	/**
	 * Copies srcRect of image into dstRect, scaling it to the destination size. drawImage takes
	 * both as corner coordinates, so each end point is position plus size.
	 */
	private void drawImagePartFrameStretching(Graphics2D offScreen, BufferedImage image, Rectangle srcRect, Rectangle dstRect) {
		offScreen.drawImage(image, dstRect.x, dstRect.y, dstRect.x + dstRect.width, dstRect.y + dstRect.height, srcRect.x, srcRect.y, srcRect.x + srcRect.width, srcRect.y
				+ srcRect.height, null);
	}

	/**
	 * Outlines the tiles in colour: red for source corners, blue for destination corners, yellow
	 * for source edges and green for destination edges.
	 */
	private void drawDebugStuffFrameStretching(Graphics2D offScreen, BufferedImage image, Dimension scaledNotStretchDim, Rectangle corner1src, Rectangle corner2src,
			Rectangle corner3src, Rectangle corner4src, Rectangle corner1dst, Rectangle corner2dst, Rectangle corner3dst, Rectangle corner4dst, Rectangle edge1src,
			Rectangle edge2src, Rectangle edge3src, Rectangle edge4src, Rectangle edge1dst, Rectangle edge2dst, Rectangle edge3dst, Rectangle edge4dst) {
		offScreen.setColor(Color.red);
		offScreen.drawRect(corner1src.x, corner1src.y, corner1src.width, corner1src.height);
		offScreen.drawRect(corner2src.x, corner2src.y, corner2src.width, corner2src.height);
		offScreen.drawRect(corner3src.x, corner3src.y, corner3src.width, corner3src.height);
		offScreen.drawRect(corner4src.x, corner4src.y, corner4src.width, corner4src.height);
		offScreen.setColor(Color.blue);
		offScreen.drawRect(corner1dst.x, corner1dst.y, corner1dst.width, corner1dst.height);
		offScreen.drawRect(corner2dst.x, corner2dst.y, corner2dst.width, corner2dst.height);
		offScreen.drawRect(corner3dst.x, corner3dst.y, corner3dst.width, corner3dst.height);
		offScreen.drawRect(corner4dst.x, corner4dst.y, corner4dst.width, corner4dst.height);

		offScreen.setColor(Color.yellow);
		offScreen.drawRect(edge1src.x, edge1src.y, edge1src.width, edge1src.height);
		offScreen.drawRect(edge2src.x, edge2src.y, edge2src.width, edge2src.height);
		offScreen.drawRect(edge3src.x, edge3src.y, edge3src.width, edge3src.height);
		offScreen.drawRect(edge4src.x, edge4src.y, edge4src.width, edge4src.height);
		offScreen.setColor(Color.green);
		offScreen.drawRect(edge1dst.x, edge1dst.y, edge1dst.width, edge1dst.height);
		offScreen.drawRect(edge2dst.x, edge2dst.y, edge2dst.width, edge2dst.height);
		offScreen.drawRect(edge3dst.x, edge3dst.y, edge3dst.width, edge3dst.height);
		offScreen.drawRect(edge4dst.x, edge4dst.y, edge4dst.width, edge4dst.height);
	}

	/**
	 * Returns 0 to ask for no movable points; the two methods below match that by returning null
	 * and doing nothing.
	 */
	public int wantMovablePoints() {
		return 0;

	}

	public Point2D getMovablePoint(int index, BoundingBox placeHolderBB) {
		return null;
	}

	public void setMovablePoint(int index, Point2D newPoint) {
		return;
	}

	/**
	 * Wraps a new Swing panel, so each call builds a fresh set of buttons.
	 */
	public DecoratorUIPanel getUI() {
		return new DecoratorUIPanelAdapter(getUIPanel());
	}

	/**
	 * Builds one button per registered set, in registration order. Clicking a button makes its set
	 * active and notifies listeners through fireChangedEvent.
	 */
	protected JPanel getUIPanel() {
		JPanel panel = new JPanel(new FlowLayout());
		for (ImageSetData set : imageSetDataList) {
			final String imageSetName = set.name;
			// The same icon, loaded three times, is passed for all three icon arguments.
			final JButton button = UI.createFlatButton(new ImageIcon(GraphicsUtil.loadCompatibleImage(getClass(), set.buttonIconFilename)), new ImageIcon(
					GraphicsUtil.loadCompatibleImage(getClass(), set.buttonIconFilename)), new ImageIcon(
					GraphicsUtil.loadCompatibleImage(getClass(), set.buttonIconFilename)), set.buttonToolTip, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setActiveImageSet(imageSetName);
					fireChangedEvent();
				}
			});
			// The empty border and the hover line border are both one pixel wide, so hovering does
			// not change the button's size.
			button.setBorder(new EmptyBorder(1, 1, 1, 1));
			button.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					button.setBorder(new LineBorder(Color.BLACK, 1));
				}

				public void mouseExited(MouseEvent e) {
					button.setBorder(new EmptyBorder(1, 1, 1, 1));
				}
			});
			button.setVerticalTextPosition(JButton.BOTTOM);
			button.setHorizontalTextPosition(JButton.CENTER);
			panel.add(button);
			// Focus is requested on a later event-dispatch turn, after the panel has been returned
			// and can be added to a window. Only the button of the set named by id gets focus.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (id.equals(imageSetName)) {
						button.requestFocus();
					}
				}
			});
		}
		return panel;
	}

	/**
	 * Plugin entry point that makes FrameDecorator instances known under a fixed serialization
	 * name.
	 */
	@PluginImplementation
	@Version(version = 5)
	public static class Builder extends Buildable.BuilderPluginImpl implements PhotoDecorator.Builder {
		private static final Class<? extends Buildable> PRODUCT_CLASS = FrameDecorator.class;

		/**
		 * This string is the name stored with serialized decorators, so changing it affects how
		 * stored data is matched to this builder.
		 */
		public String getSerializationName() {
			return "com.ixvitec.bookdesigner.plugins.Misc.Frame.FrameDecorator";
		}

		public Class<? extends Buildable> getBuildableClass() {
			return PRODUCT_CLASS;
		}
	}

}
