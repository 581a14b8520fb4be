/*
 * Shows a photo on a page as a Swing component that is drawn and hit-tested at an angle. All
 * rotation geometry is held by a JComponentRotator: the constructor seeds it from the page
 * element's bounding box, getBounds reports its rotated rectangle, and getBoundsUnRotated keeps
 * the plain component rectangle. contains and isInDecoration turn a point back into the unrotated
 * frame, then test the photo and the decoration layer images held in decorationsCache.
 * paintComponent draws the shadow, the photo or decorated photo and the UI overlays into the
 * rotator's off-screen graphics, and the rotator then paints that buffer rotated onto the real
 * Graphics.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.IDecoratorWantsShadow;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.bookdesigner.util.graphics.Shadows;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JLayeredPane;

/**
 * Photo component that can be rotated.
 * 
 */
public class PhotoRotateUI extends PhotoUI {

	/**
	 * When true, paintComponent also draws the shadow offset as a red line and circle, yellow
	 * centre lines, and the undecorated photo at half opacity.
	 */
	private boolean DEBUG_DISPLAY = false;
	private JComponentRotator rotator;

	/**
	 * Shadow image reused across repaints. It is rebuilt only when none exists or the rotated
	 * bounds differ from cachedBounds, and both paint branches share it.
	 */
	private BufferedImage cachedShadowImage;
	private Rectangle cachedBounds;

	private DecorationsCache decorationsCache = new DecorationsCache();

	/**
	 * Set once by disableShadow. Both shadow paths in paintComponent check it, and nothing here
	 * clears it.
	 */
	private boolean shadowDisabled;

	public PhotoRotateUI(File imageFile, PageElement photoInitializer, double printingToScreenResolutionRatio,
			int mirroredOuterPageLimitInPixels) {
		this(imageFile, photoInitializer, printingToScreenResolutionRatio, mirroredOuterPageLimitInPixels, true,
				PagePane.DecorationTypes.None, false);
	}

	public PhotoRotateUI(File imageFile, PageElement photoInitializer, double printingToScreenResolutionRatio,
			int mirroredOuterPageLimitInPixels, PagePane.DecorationTypes decorationType, boolean smallImagePrefered) {
		this(imageFile, photoInitializer, printingToScreenResolutionRatio, mirroredOuterPageLimitInPixels, true,
				decorationType, smallImagePrefered);
	}

	public PhotoRotateUI(File imageFile, PageElement photoInitializer, double printingToScreenResolutionRatio,
			int mirroredOuterPageLimitInPixels, boolean fastRender, PagePane.DecorationTypes decorationType,
			boolean smallImagePrefered) {
		this(imageFile, photoInitializer, printingToScreenResolutionRatio, mirroredOuterPageLimitInPixels,
				fastRender, decorationType, smallImagePrefered, false);
	}

	public PhotoRotateUI(File imageFile, PageElement photoInitializer, double printingToScreenResolutionRatio,
			int mirroredOuterPageLimitInPixels, boolean fastRender, PagePane.DecorationTypes decorationType,
			boolean smallImagePrefered, boolean resizeImageToSwingComponentSize) {
		super(imageFile, photoInitializer, printingToScreenResolutionRatio, mirroredOuterPageLimitInPixels,
				fastRender, decorationType, smallImagePrefered, resizeImageToSwingComponentSize);

		allowResize = true;

		setOpaque(false);
		// The element's box is scaled from print to screen resolution, then flipped against the
		// mirrored outer page limit; its angle and global centre set up the rotator.
		BoundingBox bb = BoundingBox.flip(new BoundingBox(photoInitializer.getBoundingBox(), printingToScreenResolutionRatio),
				mirroredOuterPageLimitInPixels);

		rotator = new JComponentRotator(this);
		rotator.setAngle(bb.getAngle());
		rotator.setGlobalRotationCenter(bb.globalCenter());

		// This can be null, in which case the rotator keeps whatever margins it already has.
		Insets decorationsLayersMarginsInPixels = getDecorationsLayersMarginsInPixels();
		if (decorationsLayersMarginsInPixels != null)
			rotator.setDecorationPluginMarginsInPixels(decorationsLayersMarginsInPixels);
	}

	@Override
	public double getAngle() {
		return rotator.getAngle();
	}

	@Override
	protected void setAngle(double angle) {
		rotator.setAngle(angle);
	}

	@Override
	public Rectangle getBounds(Rectangle rv) {
		return rotator.getBounds(rv);
	}

	@Override
	public Rectangle getBounds() {
		return rotator.getBounds();
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// rotator is still null while the superclass constructor runs, so a setBounds call made
		// during that time only moves the plain bounds.
		if (rotator != null) {
			// The rotation centre follows the new rectangle and keeps the current angle, so moving
			// or resizing turns the photo around its new centre.
			BoundingBox bb = new BoundingBox(x, y, width, height, getAngle());
			rotator.setGlobalRotationCenter(bb.globalCenter());
		}
	}

	@Override
	public boolean contains(int x, int y) {
		// The point is mapped back into the unrotated frame so the superclass rectangle test and
		// the decorators' image tests can work without the angle.
		Point mousePosition = rotator.inverseRotatePoint(x, y);
		boolean containsMousePosition = super.contains(mousePosition.x, mousePosition.y);

		PhotoDecorator photoDecorator = pageElement.getDecoratorToApply();
		PhotoTitleDecorator photoTitleDecorator = pageElement.getTitleDecorator();

		// Decoration layers are checked only when the point misses the photo itself. The result is
		// true if either decorator reports a hit; the title decorator is tested without a mask.
		if (!containsMousePosition && (photoDecorator != null || photoTitleDecorator != null)) {
			BufferedImage underlay = null;
			BufferedImage mask = null;
			BufferedImage overlay = null;
			BufferedImage titleUnderlay = null;
			BufferedImage titleOverlay = null;
			BoundingBox bb = pageElement.getBoundingBox();

			Insets decoratorLayersMarginsInPixels = null;
			Insets titleDecoratorLayersMarginsInPixels = null;
			if (photoDecorator != null) {
				underlay = decorationsCache.getImage("underlay");
				mask = decorationsCache.getImage("mask");
				overlay = decorationsCache.getImage("overlay");
				decoratorLayersMarginsInPixels = photoDecorator.getLayersMarginsInPixels(bb, scale);
			}

			if (photoTitleDecorator != null) {
				titleUnderlay = decorationsCache.getImage("title-underlay");
				titleOverlay = decorationsCache.getImage("title-overlay");
				titleDecoratorLayersMarginsInPixels = photoTitleDecorator.getLayersMarginsInPixels(bb,
						scale);
			}

			boolean photoDecoratorContains = (photoDecorator != null && photoDecorator.rotatedDecoratorContains(getWidth(),
					getHeight(), mousePosition, decoratorLayersMarginsInPixels, underlay, mask, overlay));

			boolean photoTitleDecoratorContains = (photoTitleDecorator != null && photoTitleDecorator
					.rotatedDecoratorContains(getWidth(), getHeight(), mousePosition, titleDecoratorLayersMarginsInPixels,
							titleUnderlay, null, titleOverlay));
			return photoDecoratorContains || photoTitleDecoratorContains;
		}
		return containsMousePosition;
	}

	public boolean isInDecoration(int x, int y, boolean includeMask) {

		PhotoDecorator photoDecorator = pageElement.getDecoratorToApply();
		PhotoTitleDecorator photoTitleDecorator = pageElement.getTitleDecorator();

		// Without any decorator there is nothing to hit, so the method returns before rotating the
		// point.
		if (photoDecorator == null && photoTitleDecorator == null)
			return false;

		Point mousePosition = rotator.inverseRotatePoint(x, y);

		BoundingBox bb = pageElement.getBoundingBox();

		if (photoDecorator != null) {
			Insets margins = photoDecorator.getLayersMarginsInPixels(bb, scale);

			Point hitPoint = new Point(mousePosition);
			// Layer images stretch past the photo by the decorator margins, so the point is
			// shifted into image coordinates. For example, with left 12 and top 8, photo point
			// (0,0) becomes pixel (12,8).
			hitPoint.translate(margins.left, margins.top);

			// The overlay is tested before the underlay. A hit in either layer ends the search.
			if (GraphicsUtil.hitTestImage(decorationsCache.getImage("overlay"), hitPoint))
				return true;
			if (GraphicsUtil.hitTestImage(decorationsCache.getImage("underlay"), hitPoint))
				return true;

			if (includeMask) {
				BufferedImage mask = decorationsCache.getImage("mask");

				// if we do not have a mask then we say everywhere in frame is part of the decoration.
				if (mask == null)
					return contains(x, y);

				if (GraphicsUtil.hitTestMaskImage(mask, hitPoint))
					return true;
			}
		}

		if (photoTitleDecorator != null) {
			Insets margins = photoTitleDecorator.getLayersMarginsInPixels(bb, scale);

			Point hitPoint = new Point(mousePosition);
			hitPoint.translate(margins.left, margins.top);

			if (GraphicsUtil.hitTestImage(decorationsCache.getImage("title-overlay"), hitPoint))
				return true;
			if (GraphicsUtil.hitTestImage(decorationsCache.getImage("title-underlay"), hitPoint))
				return true;

			// The title decorator has no mask image, so with includeMask set the answer comes from
			// the full contains test, even when neither title layer was hit.
			if (includeMask) {
				// if we do not have a mask then we say everywhere in frame is part of the decoration.
				return contains(x, y);
			}
		}

		return false;
	}
	
	/**
	 * Plain component rectangle from the superclass, without the rotator's enlargement; painting
	 * and the absolute-bounds walk use it.
	 */
	public Rectangle getBoundsUnRotated() {
		return super.getBounds();
	}

	/**
	 * Draws the drag and drop highlight, clipped to the decoration mask when there is one.
	 */
    @Override
	protected void drawDragDropHighlightBox(Graphics2D g2d) {

		if (isDragOver) {

			PhotoDecorator photoDecorator = pageElement.getDecoratorToApply();
			if (photoDecorator != null) {
				BoundingBox placeHolderBoundingBox = pageElement.getPlaceHolderBoundingBox(); 
				BufferedImage mask = decorationsCache.getImage("mask");
				if (mask != null) {
					// The highlight is drawn into an image grown by the decorator margins so the
					// mask, which is sized like the layer images, lines up. For example, 200x100
					// bounds with 10-pixel margins on each side give a 220x120 buffer.
					Rectangle boundsUnRotated = getBoundsUnRotated();
					int w = (int) boundsUnRotated.getWidth();
					int h = (int) boundsUnRotated.getHeight();
					Insets margins = photoDecorator.getLayersMarginsInPixels(placeHolderBoundingBox, scale);
					BufferedImage temp = GraphicsUtil.createCompatibleImage(w + margins.left + margins.right, h + margins.top
							+ margins.bottom, BufferedImage.TYPE_INT_ARGB_PRE);
					Graphics2D tempG = Drawing.createMediumQualityGraphics(temp);
					tempG.translate(margins.left, margins.top);
					super.drawDragDropHighlightBox(tempG);
					tempG.dispose();
					Drawing.maskImage(temp, mask, temp);
					// The temporary image starts at the margin corner, so it is drawn at the
					// negative margin offset and the translation is undone, leaving g2d as it was.
					g2d.translate(-margins.left, -margins.top);
					g2d.drawImage(temp, 0, 0, null);
					g2d.translate(margins.left, margins.top);
					return;
				}
			}
			super.drawDragDropHighlightBox(g2d);
		}
	}

	/**
	 * These small delegates hand the photo, underlay and border painters to
	 * paintDecoratedPhotoInternal, which decides when each is called among the decoration layers.
	 */
	private class PaintPhoto implements PainterDelegate {
		public void paint(Graphics2D g) {
			paintPhoto(g);
		}
	}

	private class PaintUIUnderlay implements PainterDelegate {
		public void paint(Graphics2D g) {
			paintUIUnderlay(g);
		}
	}

	private class PaintPhotoBorder implements PainterDelegate {
		public void paint(Graphics2D g) {
			paintPhotoBorder(g);
		}
	}

	private void paintDecoratedPhoto(Graphics2D offScreen, PhotoDecorator photoDecorator,
			PhotoTitleDecorator photoTitleDecorator) {
		paintDecoratedPhotoInternal(offScreen, photoDecorator, photoTitleDecorator, getBoundsUnRotated(),
				pageElement.getPlaceHolder(), pageElement.getPlaceHolderBoundingBox(),
				decorationsCache, scale, new PaintPhoto(), new PaintUIUnderlay(),
				new PaintPhotoBorder(), getImage(), hideImage, isMorphingInProgress());
	}

	@Override
	public void paintComponent(Graphics g) {

		// All drawing goes to the rotator's buffer in unrotated coordinates; the rotation is
		// applied only in the final paintOffScreenGraphics call.
		Graphics2D offScreen = rotator.offScreenGraphics();

		PhotoDecorator photoDecorator = pageElement.getDecoratorToApply();
		PhotoTitleDecorator photoTitleDecorator = pageElement.getTitleDecorator();

		BoundingBox boundingBox = pageElement.getBoundingBox();
		boolean isPlaceHolderMoving = pageElement.getPlaceHolder().isMoving();

		// While the placeholder is being moved, shadow sizes use the box from the start of the
		// move.
		if (isPlaceHolderMoving) {
			boundingBox = pageElement.getPlaceHolder().getInitialBoundingBoxAtStartOfMove();
		}

		// The plain path runs when there is no decorator, or while morphing even if decorators
		// exist.
		if ((photoDecorator == null && photoTitleDecorator == null) || isMorphingInProgress()) {

			boolean shadowOn = !shadowDisabled && pageElement.getShadow() != null && pageElement.getShadow() != EnumPageShadow.NONE
					&& getImage() != null;

			if (shadowOn && !isMorphingInProgress()) {
				Rectangle bounds = getBounds();
				Rectangle boundsUnRotated = getBoundsUnRotated();
				// The shadow can only show where the rotated bounds extend past the unrotated
				// rectangle. The clip is moved from component-local to parent coordinates so the
				// two can be compared, and the shadow is skipped if the repaint area misses that
				// margin.
				Area marginArea = new Area(bounds);
				marginArea.subtract(new Area(boundsUnRotated));

				Rectangle clipBounds = g.getClipBounds();
				clipBounds.translate((int) bounds.getX(), (int) bounds.getY());
				boolean shadowIsInClipArea = marginArea.intersects(clipBounds);

				if (shadowIsInClipArea) {
					if (cachedShadowImage == null || !bounds.equals(cachedBounds)) {
						cachedBounds = bounds;
						cachedShadowImage = Shadows.createPhotoShadowImage(boundingBox.getWidth(),
								boundingBox.getHeight(), scale);
					}
					Point offset = Shadows.getImageShadowDrawingOffsetOnScreen(getAngle(),
							scale);
					// The shadow image is stretched to the component size plus a radius on each
					// side. For example, scale 0.5 gives radius 4, so a 100-wide photo gets a
					// 108-wide shadow.
					double radius = 8 * scale;
					offScreen.setComposite(AlphaComposite.SrcOver);
					offScreen.drawImage(cachedShadowImage, offset.x, offset.y, (int) (getWidth() + radius * 2),
							(int) (getHeight() + radius * 2), null);

					if (DEBUG_DISPLAY) {
						offScreen.setColor(Color.RED);
						offScreen.drawLine(0, 0, offset.x, offset.y);
						offScreen.drawOval(offset.x - 2, offset.y - 2, 4, 4);
					}
				}
			}

			paintUIUnderlay(offScreen);
			// The clip is set after the underlay, so the photo and border cannot spill outside the
			// component rectangle.
			offScreen.setClip(0, 0, getWidth(), getHeight());

			if (DEBUG_DISPLAY) {
				offScreen.setComposite(AlphaComposite.SrcOver.derive(0.5f));
			}

			if (!hideImage)
				paintPhoto(offScreen);

			// The border is left out while morphing, and so is the shadow above.
			if (!isMorphingInProgress())
				paintPhotoBorder(offScreen);
		} else {
			// When both decorators are present, the photo decorator is the one asked whether it
			// wants a shadow and which creates the off-screen graphics.
			Decorator deco = null;
			if (photoDecorator != null)
				deco = photoDecorator;
			else
				deco = photoTitleDecorator;

			boolean decoWantsShadow = false;
			if (deco instanceof IDecoratorWantsShadow) {
				decoWantsShadow = ((IDecoratorWantsShadow) deco).wantsShadow();
			}
			// A decorated frame can cast a shadow even without an image, if its decorator asks for
			// one. A disabled, missing or NONE shadow setting still turns it off.
			boolean photoDecoratorWantsShadow = (getImage() != null || decoWantsShadow) && !shadowDisabled
					&& pageElement.getShadow() != null && pageElement.getShadow() != EnumPageShadow.NONE;

			if (photoDecoratorWantsShadow && !isMorphingInProgress() &&!pageElement.getPlaceHolder().isMoving()) {

				Insets decorationsLayersMarginsInPixels = getDecorationsLayersMarginsInPixels();

				// The temporary image covers the photo plus all decoration margins, so the shadow
				// is derived from the whole decorated shape.
				int width = getWidth() + decorationsLayersMarginsInPixels.left + decorationsLayersMarginsInPixels.right;
				int height = getHeight() + decorationsLayersMarginsInPixels.top + decorationsLayersMarginsInPixels.bottom;

				BufferedImage temp = GraphicsUtil.createCompatibleImage(GraphicsUtil.createCompatibleImage(width, height,
						BufferedImage.TYPE_INT_ARGB_PRE));

				Graphics2D tempGraphics;
				if (photoDecorator != null)
					tempGraphics = photoDecorator.createOffscreenGraphics(temp, false);
				else
					tempGraphics = photoTitleDecorator.createOffscreenGraphics(temp, false);

				tempGraphics.translate(decorationsLayersMarginsInPixels.left, decorationsLayersMarginsInPixels.top);
				// This first render only feeds the shadow's alpha source; the decorated photo is
				// painted again onto offScreen after the shadow, so it sits on top.
				paintDecoratedPhoto(tempGraphics, photoDecorator, photoTitleDecorator);
				tempGraphics.dispose();

				Rectangle bounds = getBounds();

				if (cachedShadowImage == null || !bounds.equals(cachedBounds)) {
					cachedBounds = bounds;
					cachedShadowImage = Shadows.createPhotoShadowImageFromAlphaImage(temp, boundingBox.getWidth(),
							boundingBox.getHeight(), scale);
				}

				Point offset = Shadows.getImageShadowDrawingOffsetOnScreen(getAngle(), scale);
				double radius = 8 * scale;
				offScreen.setComposite(AlphaComposite.SrcOver);

				// The shadow is shifted back by the margins because its source image began at the
				// margin corner, not at the photo's origin.
				offScreen.drawImage(cachedShadowImage, -decorationsLayersMarginsInPixels.left + offset.x,
						-decorationsLayersMarginsInPixels.top + offset.y, (int) Math.round(temp.getWidth() + radius * 2),
						(int) Math.round(temp.getHeight() + radius * 2), null);
				if (DEBUG_DISPLAY) {
					offScreen.setColor(Color.RED);
					offScreen.drawLine(0, 0, offset.x, offset.y);
					offScreen.drawOval(offset.x - 2, offset.y - 2, 4, 4);
				}

				paintDecoratedPhoto(offScreen, photoDecorator, photoTitleDecorator);
			} else {
				paintDecoratedPhoto(offScreen, photoDecorator, photoTitleDecorator);
			}

		}

		if (DEBUG_DISPLAY) {
			// Center lines
			offScreen.setColor(Color.YELLOW);
			offScreen.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2);
			offScreen.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight());
		}

		// UI overlays are painted last, above the photo, decorations and shadow.
		paintUIOverlays(offScreen);

		// This must come last: it transfers everything drawn into the buffer onto g with the
		// rotation applied.
		rotator.paintOffScreenGraphics(g);
	}

	/**
	 * this way we get the bounds in local screen coordinates
	 */
	@Override
	public Rectangle getAbsoluteBounds() {
		Rectangle boundsUnRotated = getBoundsUnRotated();
		// sum up all coordinates until we reach a layered panel
		Container parent = getParent();
		// Offsets of each ancestor are added until the first JLayeredPane, whose own offset is not
		// added; if there is none, the walk reaches the top container. The rectangle stays
		// unrotated.
		while (parent != null && !(parent instanceof JLayeredPane)) {
			boundsUnRotated.x += parent.getX();
			boundsUnRotated.y += parent.getY();
			parent = parent.getParent();
		}
		return boundsUnRotated;
	}

	@Override
	public void onPhotoDragEnter(DropTargetDragEvent dtde) {
		isDragOver = true;
		// The repaint goes through the rotator so the highlight change is redrawn with the rotated
		// painting.
		rotator.repaint();
	}

	@Override
	public void onPhotoDragExit(DropTargetEvent dte) {
		isDragOver = false;
		rotator.repaint();
	}

	/**
	 * Combined layer margins of both decorators for the placeholder box at the current scale. The
	 * constructor allows this to be null.
	 */
	private Insets getDecorationsLayersMarginsInPixels() {
		PhotoDecorator decorator = pageElement.getDecoratorToApply();
		PhotoTitleDecorator titleDecorator = pageElement.getTitleDecorator();
		return Decorator.getDecorationsLayersMarginsInPixels(decorator, titleDecorator, pageElement.getPlaceHolderBoundingBox(),
				scale);
	}

	public void disableShadow() {
		this.shadowDisabled = true;
	}

}
