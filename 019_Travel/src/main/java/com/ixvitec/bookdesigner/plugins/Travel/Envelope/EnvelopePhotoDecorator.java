/*
 * Draws a photo as if placed on an envelope, a stamp, or both, by building underlay and overlay
 * images sized to the photo's placeholder. Each look is an ImageSetData holding an asset canvas
 * size and the margins of the photo area within it. The constructor registers three sets and
 * selects one by name through id, and every layer method resolves the active set through
 * getActiveImageSet. getLayersMarginsInPixels turns the set's margins into pixel insets, which
 * getUnderlay and getOverlay reuse to place the white photo backing and the stamp. getUIPanel
 * offers one button per set, which switches the active set and fires a change event.
 */
package com.ixvitec.bookdesigner.plugins.Travel.Envelope;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoDecoratorUIPanel;
import com.ixvitec.bookdesigner.plugins.PhotoDecoratorUIPanelAdapter;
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

public class EnvelopePhotoDecorator extends PhotoDecorator {

	private static final Logger logger = Log.getLogger();
	
	// this should be determined from the graphics file
	private static final int STAMP_OVERLAY_WIDTH = 811; // pixels
	/**
	 * With the width above, this gives the stamp artwork's size in asset pixels; getOverlay
	 * multiplies both by the same scale as the layer margins, so the stamp keeps its proportion to
	 * the envelope.
	 */
	private static final int STAMP_OVERLAY_HEIGHT = 344; // pixels

	/**
	 * getLayersMarginsInPixels treats every value, NONE_LAYERS_CENTER_X included, as RATIO_BASED,
	 * because its default case falls through to RATIO_BASED.
	 */
	enum Constrain {
		NONE_LAYERS_CENTER_X,
		RATIO_BASED,
	}

	/**
	 * One decorator look: asset paths (a null overlay or underlay path means that layer is
	 * skipped; the mask path is not read by this class), the button icon and tooltip, the asset
	 * canvas size, and the photo-area margins in asset pixels measured from each canvas edge.
	 */
	class ImageSetData {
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
		
		ImageSetData(String name, Constrain constrain, String maskFilename,
				String overlayFilename, String underlayFilename, 
				String buttonToolTip, String buttonIconFilename, 
				int imagesWidth, int imagesHeight, 
				int imagesLeft,	int imagesRight, int imagesTop, int imagesBottom, double photoRatio) {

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
		 * Gives the asset-pixel-to-point factor that makes the photo area match the placeholder.
		 * Landscape boxes divide the placeholder height by the photo area's height; other boxes
		 * divide the width by its width. For the built-in sets, a 300x200-point box gives 200 /
		 * (1600 - 164 - 163) = 200 / 1273 ≈ 0.157.
		 */
		public double getScaling(BoundingBox placeHolderBB) {
			if (placeHolderBB.getWidth() > placeHolderBB.getHeight()) { // landscape
				return placeHolderBB.getHeight() / (imagesHeight - imagesBottom - imagesTop);
			} else {
				return placeHolderBB.getWidth() / (imagesWidth - imagesLeft - imagesRight);
			}
		}
	}
	
	
	/**
	 * Rebuilt by every constructor call and marked to be left out of JSON serialization; the
	 * chosen look is identified by id.
	 */
	@JsonSerializer.Exclude
	protected ArrayList<ImageSetData> imageSetDataList = new ArrayList<ImageSetData>();
	
	/**
	 * Name of the active set; a name that matches no set falls back to the first set.
	 */
	protected String id;

	public EnvelopePhotoDecorator() {
		// Registers three sets that share one canvas and photo area and differ only in the layers
		// they supply: envelope with stamp, envelope with no overlay, and stamp with no underlay.
		addImageSetWithPhotoSize("envelope-stamp",
				null, 
				"assets/stamp_overlay.png",
				"assets/envelope_underlay.png", 
				Utilities.getResourceString(getClass(), "com.ixvitec.bookdesigner.plugins.Travel", "resources", "envelope_stamp_tooltip"), "assets/envelope_stamp_thumbnail.png", 
				2175, 1600, 1872, 1273, 123, 164);
		addImageSetWithPhotoSize("envelope-only", null, 
				null,
				"assets/envelope_underlay.png", 
				Utilities.getResourceString(getClass(), "com.ixvitec.bookdesigner.plugins.Travel", "resources", "envelope_only_tooltip"), "assets/envelope_only_thumbnail.png", 
				2175, 1600, 1872, 1273, 123, 164);
		addImageSetWithPhotoSize("stamp-only", null, 
				"assets/stamp_overlay.png",
				null, 
				Utilities.getResourceString(getClass(), "com.ixvitec.bookdesigner.plugins.Travel", "resources", "stamp_only_tooltip"), "assets/stamp_only_thumbnail.png", 
				2175, 1600, 1872, 1273, 123, 164);

		setActiveImageSet("envelope-stamp");
	}


	public void setActiveImageSet(String name) {
		this.id = name;
		// This assertion is checked only when assertions are enabled. It can fail only when no set
		// exists, because any unknown name resolves to the first set.
		assert (getActiveImageSet() != null);
	}

	
	/**
	 * Linear search by name; returns null only when the list is empty, so callers that dereference
	 * the result rely on the constructor having added sets.
	 */
	private ImageSetData getActiveImageSet() {
		for (ImageSetData imageSetData : imageSetDataList) {
			if (imageSetData.name != null && imageSetData.name.equals(id)) {
				return imageSetData;
			}
		}
		if (imageSetDataList.size() > 0) {
			return imageSetDataList.get(0);
		} else {
			return null;
		}
	}

	
	public void addImageSet(String name, Constrain constrain, 
			String maskFilename,
			String overlayFilename, String underlayFilename,
			String buttonToolTip, String buttonIconFilename,
			int imagesWidth, int imagesHeight, 
			int imagesLeft, int imagesRight, 
			int imagesTop, int imagesBottom, double photoRatio) {
		
		imageSetDataList.add(new ImageSetData(name, constrain, maskFilename, 
				overlayFilename, underlayFilename, buttonToolTip, buttonIconFilename, 
				imagesWidth, imagesHeight, imagesLeft, imagesRight, 
				imagesTop, imagesBottom, photoRatio));
	}



	public void addImageSetWithPhotoSize(String name,
			String maskFilename,
			String overlayFilename, String underlayFilename,
			String buttonToolTip, String buttonIconFilename,
			int imagesWidth, int imagesHeight, 
			int photoWidth, int photoHeight, int photoX, int photoY) {
		
		// Converts a photo rectangle inside the canvas into edge margins. With a 2175x1600 canvas
		// and a 1872x1273 photo at (123, 164), this stores left 123, right 2175 - 1995 = 180, top
		// 164, bottom 1600 - 1437 = 163, and ratio 1872/1273 ≈ 1.47.
		addImageSet(name, Constrain.RATIO_BASED, maskFilename, 
				overlayFilename, underlayFilename, buttonToolTip, buttonIconFilename, 
				imagesWidth, imagesHeight, 
				photoX, imagesWidth - (photoX + photoWidth), 
				photoY, imagesHeight - (photoY + photoHeight), 
				(double) photoWidth / (double) photoHeight);
	}

	public BoundingBox constrainBoundingBox(BoundingBox bb) {
		
		// TODO: envelope.constrainBoundingBox
		
		return bb;
	}

	
	@Override
	public Insets getLayersMarginsInPixels(BoundingBox placeHolderBB,
			double pixelPerPointScale) {
		ImageSetData activeSet = getActiveImageSet();
		BoundingBox bb = constrainBoundingBox(placeHolderBB);
		
		// Folding pixelPerPointScale into the factor maps asset pixels straight to output pixels,
		// so the margins grow with both placeholder size and render resolution.
		double scale = activeSet.getScaling(bb) * pixelPerPointScale;
		
		switch (activeSet.constrain) {
			default:
			case RATIO_BASED:
				return getScaledMargins(scale,
						activeSet.imagesLeft, activeSet.imagesRight, 
						activeSet.imagesTop, activeSet.imagesBottom);
		}
	}

	@Override
	public BufferedImage getUnderlay(BoundingBox placeHolderBB,	double pixelPerPointScale, boolean fullQuality) {
		BufferedImage underlay = createLayerImage(placeHolderBB, pixelPerPointScale);
		Graphics2D offScreen = createOffscreenGraphics(underlay, fullQuality);

		ImageSetData activeSet = getActiveImageSet();
		
		// The envelope art is stretched over the whole layer and turned 90° clockwise for portrait
		// placeholders. Stamp-only sets skip it and get only the white backing.
		if (activeSet.underlayFilename != null) {
			BufferedImage image = staticImageCache.getLayerImage(this, 
					activeSet.name + "-underlay",
					activeSet.underlayFilename,
					fullQuality);
	
			if (placeHolderBB.getWidth() > placeHolderBB.getHeight()) { // landscape
				offScreen.drawImage(image, 0, 0, underlay.getWidth(), underlay.getHeight(), null);
			} else { // portrait
				offScreen.drawImage(Drawing.rotateImageClockwise90(image), 0, 0, underlay.getWidth(), underlay.getHeight(), null);
			}
		}

		BoundingBox bb = constrainBoundingBox(placeHolderBB);

		// draw a white area with a gray outline behind the photo,
		// grown by 3% of the shorter side
		final int growSize;
		// Example: a 300x200-point box at 2 pixels per point gives growSize = (int)(200 * 0.03 *
		// 2) = 12.
		if (bb.getWidth() > bb.getHeight()) {
			growSize = (int) (bb.getHeight() * 0.03 * pixelPerPointScale);
		} else {
			growSize = (int) (bb.getWidth() * 0.03 * pixelPerPointScale);
		}
		
		offScreen.setColor(Color.WHITE);
		Insets margins = getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale);
		Rectangle rect = new Rectangle(margins.left, margins.top, 
				(int) (bb.getWidth() * pixelPerPointScale), 
				(int) (bb.getHeight() * pixelPerPointScale));
		// grow expands every side, so the 600x400 photo rectangle becomes 624x424 and starts 12
		// pixels up and left of the margin corner. It is drawn after the envelope art, so it
		// covers that art.
		rect.grow(growSize, growSize);
		offScreen.fillRect(rect.x, rect.y, rect.width, rect.height);
		offScreen.setColor(Color.LIGHT_GRAY);
		offScreen.drawRect(rect.x, rect.y, rect.width, rect.height);

		offScreen.dispose();
		
		return underlay;
	}

	
	@Override
	public BufferedImage getMask(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
		// This decorator supplies no mask image for any set.
		return null;
	}
	
	@Override
	public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
		ImageSetData activeSet = getActiveImageSet();
		
		// Sets without overlay art, such as envelope-only, produce no overlay image.
		if (activeSet.overlayFilename == null) {
			return null;
		}
		
		Insets margins = getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale);
		
		BufferedImage overlay = createLayerImage(placeHolderBB, pixelPerPointScale);
		Graphics2D offScreen = createOffscreenGraphics(overlay, fullQuality);
		
		BufferedImage image = staticImageCache.getLayerImage(this, 
				activeSet.name + "-overlay",
				activeSet.overlayFilename,
				fullQuality);

		BoundingBox bb = constrainBoundingBox(placeHolderBB);
		double scale = activeSet.getScaling(bb) * pixelPerPointScale;
		
		// draw the stamp in the top right corner
		{
			// scale the stamp with the layer images
			int stampWidth = (int) (STAMP_OVERLAY_WIDTH * scale);
			int stampHeight = (int) (STAMP_OVERLAY_HEIGHT * scale);
			
			// The stamp's right edge lines up with the right photo margin and its top with the top
			// margin. At scale 0.314 the stamp is (int)(811 * 0.314) = 254 by (int)(344 * 0.314) =
			// 108 pixels.
			int x = overlay.getWidth() - stampWidth - margins.right;
			int y = margins.top;
			offScreen.drawImage(image, x, y, stampWidth, stampHeight, null);
		}
	
		offScreen.dispose();
		
		return overlay;
	}

	@Override
	public PhotoDecoratorUIPanel getUI() {
		return new PhotoDecoratorUIPanelAdapter(getUIPanel());
	}

	protected JPanel getUIPanel() {

		JPanel panel = new JPanel(new FlowLayout());
				
		for (ImageSetData imageSetData : imageSetDataList) {
			final String imageSetName = imageSetData.name;
			// Each button captures its own set name, so clicking it selects that set and fires a
			// change event.
			final JButton button = UI.createFlatButton(
							new ImageIcon(GraphicsUtil.loadCompatibleImage(getClass(), imageSetData.buttonIconFilename)), 
							new ImageIcon(GraphicsUtil.loadCompatibleImage(getClass(), imageSetData.buttonIconFilename)),
							new ImageIcon(GraphicsUtil.loadCompatibleImage(getClass(), imageSetData.buttonIconFilename)),
							imageSetData.buttonToolTip, 
							new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent e) {
									setActiveImageSet(imageSetName);
									fireChangedEvent();
								}
							});
			// The 1-pixel empty border matches the 1-pixel line border shown on hover, so the
			// button keeps its size when the borders swap.
			button.setBorder(new EmptyBorder(1,1,1,1));
			button.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) { 
					// hover, make the border black 
					button.setBorder(new LineBorder(Color.BLACK, 1));
				    }
				public void mouseExited(MouseEvent e) { 
					// switch border off
					button.setBorder(new EmptyBorder(1,1,1,1));
				    }
			});
			button.setVerticalTextPosition(JButton.BOTTOM);
			button.setHorizontalTextPosition(JButton.CENTER);
	
			panel.add(button);

			// focus the selected button
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					 // Deferred to a later event-queue turn, so the request runs after the panel
					 // has been built and returned; only the button of the active set asks for
					 // focus.
					 if (id.equals(imageSetName)) {
						 button.requestFocus();
					 }
				}
			});
		}
		
		return panel;
	}
	
	@PluginImplementation
	@Version(version = 1)
	public static class Builder extends PhotoDecoratorBuilder {
		
		/**
		 * Used both by getBuildableClass and in the thumbnail cache key.
		 */
		private static final Class<? extends Buildable> PRODUCT_CLASS = EnvelopePhotoDecorator.class;

		@Override
		protected Class<? extends Buildable> getBuildableClass() {
			return PRODUCT_CLASS;
		}

		@Override
		public String getDescription() {
			return Utilities.getResourceString(getClass(),
					"com.ixvitec.bookdesigner.plugins.Travel", "resources",
					"envelope_description");
		}

		@Override
		public BufferedImage getThumbnail() {

			String cacheKey = PRODUCT_CLASS.getSimpleName() + "-thumbnail";
			// The cache key here is "EnvelopePhotoDecorator-thumbnail".
			return staticImageCache.getImage(cacheKey,
							PRODUCT_CLASS,
							"assets/thumbnail.png");
		}
		
		@Override
		public String[] categories() {
			// This matches DrawerPanel.CATEGORY, which is what lists this builder in the travel
			// drawer.
			return new String [] {"travel"};   
		}

	}
}
