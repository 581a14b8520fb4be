/*
 * Drags a whole placeholder across the page and snaps it to guides. During a drag, moveTo shifts
 * the starting box by the mouse displacement, snaps each of its four corners and its center
 * against the guides in moveState, and picks one winning point. It then moves the placeholder so
 * that the matching point of its initial box lands exactly on that snapped position. buildGuides
 * picks which guides apply from the design-mode modifier keys, and draw outlines the box, plus any
 * decorator extents while it moves. applyMove runs the base behaviour and then tells the
 * controller the model changed.
 */
package com.ixvitec.bookdesigner.freestyleeditor.manipulators;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.CaptionHolder;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.freestyleeditor.FreeStyleController;
import com.ixvitec.bookdesigner.freestyleeditor.guides.Guide;
import com.ixvitec.bookdesigner.freestyleeditor.snapping.SnappingStrategy;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;
import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.bookdesigner.util.ModifierKeysWatcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * MoveManipulator
 */
public class MoveManipulator extends Manipulator {
	private static final boolean DEBUG_DISPLAY = false;

	public MoveManipulator(FreeStyleController controller, PlaceHolder placeHolder, boolean isMirror) {
		super(controller, placeHolder, isMirror);
	}

	/**
	 * Wraps the placeholder's current box in a new BoundingBox, so the move handle always
	 * coincides with the placeholder itself.
	 */
	public BoundingBox boundingBoxInternal() {
		return new BoundingBox(getPlaceHolderBoundingBox());
	}

	@Override
	public void buildGuides(PlaceHolder placeHolder, Set<Guide> guides) {
		// Shift is tested before Alt, so with both keys held in design mode only the other box's
		// center guides are collected.
		if (Application.DESIGN_MODE && ModifierKeysWatcher.isShiftDown()) {
			addBoxAlignedCenterGuides(placeHolder, guides);
		} else if (Application.DESIGN_MODE && ModifierKeysWatcher.isAltDown()) {
			addPageMarginGuides(controller.getPage(), guides);
			addPageDesignModeGuides(controller.getPage(), guides);
		} else {
			// Edge, center and margin guides of another box are only useful when its rotation
			// matches this one within 0.0001 rad. Otherwise its lines would not run parallel to
			// this box's edges. Associated placeholders are skipped here, but page guides below
			// still apply.
			if (!isAssociatedPlaceHolder(placeHolder) && Geometry.equalsWithEpsilon(placeHolder.getAnglerad(), this.placeHolder.getAnglerad(), .0001)) {
				addBoxAlignedVertexGuides(placeHolder, guides);
				addBoxAlignedCenterGuides(placeHolder, guides);
				addBoxAlignedMarginGuides(placeHolder, guides);
			}
			addPageMarginGuides(controller.getPage(), guides);
			addPageDesignModeGuides(controller.getPage(), guides);
		}
	}

	/**
	 * Pairs one candidate point with the guides it touches after snapping; the guide set may be
	 * null, which the selection loop checks before counting.
	 */
	private static class SnapInfo {
		private Point2D point;
		private Set<Guide> guides;

		private SnapInfo(Point2D point, Set<Guide> guides) {
			this.point = point;
			this.guides = guides;
		}

		public Point2D getPoint() {
			return point;
		}

		public Set<Guide> getGuides() {
			return guides;
		}
	}

	/**
	 * Example: initial mouse (100,50), new mouse (130,40) gives a displacement of (30,-10).
	 * tempPosition is the initial box shifted by that amount, and its snapped points decide the
	 * final placement.
	 */
	public Set<Guide> moveTo(Point2D newMousePosition) {
		double wantedGlobalDisplacementX = newMousePosition.getX() - moveState.initialMousePosition.getX();
		double wantedGlobalDisplacementY = newMousePosition.getY() - moveState.initialMousePosition.getY();

		BoundingBox tempPosition = new BoundingBox(
				moveState.initialBoundingBox.getX() + wantedGlobalDisplacementX,
				moveState.initialBoundingBox.getY() + wantedGlobalDisplacementY,
				moveState.initialBoundingBox.getWidth(),
				moveState.initialBoundingBox.getHeight(),
				moveState.initialBoundingBox.getAngle());
		ArrayList<SnapInfo> snapInfos = new ArrayList<SnapInfo>();
		// Entries 0 to 3 are the corners in globalCoordinate order and entry 4, appended after the
		// loop, is the center. The index dispatch below depends on that order.
		for (int i = 0; i < 4; i++) {
			Point2D vertex = SnappingStrategy.snap(controller, moveState.guides, tempPosition.globalCoordinate(i));
			snapInfos.add(new SnapInfo(vertex, SnappingStrategy.snappedGuides(controller, moveState.guides, vertex)));
		}
		Point2D snappedCenter = SnappingStrategy.snap(controller, moveState.guides, tempPosition.globalCenter());
		snapInfos.add(new SnapInfo(snappedCenter, SnappingStrategy.snappedGuides(controller, moveState.guides, snappedCenter)));

		// Points in the bleeding zone win (farthest from the page center first); otherwise the point with most snapped guides
		int nbSnappedGuides = 0;
		// Once a bleed-zone point sets distanceBleeding above zero, the guide-count rule is
		// skipped for every later point. Strict comparisons mean the earlier point wins ties. A
		// point with no guides never wins, so vertexIndex stays -1 when nothing snapped.
		double distanceBleeding = 0.0;
		int vertexIndex = -1;
		int index = 0;
		for (SnapInfo snapInfo : snapInfos) {
			Point2D point = snapInfo.getPoint();
			if (controller != null && controller.isInsideBleedingZone(point)) {
				Page page = controller.getPage();
				Point2D pageCenter = new Point2D.Double(page.getWidth() / 2.0, page.getHeight() / 2.0);
				double distance = pageCenter.distance(point);
				if (distance > distanceBleeding) {
					distanceBleeding = distance;
					vertexIndex = index;
				}
			}
			if (distanceBleeding <= 0.0) {
				if (snapInfo.getGuides() != null && snapInfo.getGuides().size() > nbSnappedGuides) {
					nbSnappedGuides = snapInfo.getGuides().size();
					vertexIndex = index;
				}
			}
			index++;
		}
		// Indices 0 to 3 align a corner and 4 aligns the center; -1 falls back to the unsnapped
		// move.
		if (vertexIndex >= 0 && vertexIndex < 4) {
			// The offset is measured from the placeholder's own initial box. Example: that corner
			// started at (10,10) and snapped to (40,0), so the placeholder shifts by (30,-10).
			Point2D initialVertex = moveState.initialPlaceHolderBoundingBox.globalCoordinate(vertexIndex);
			snap(initialVertex, snapInfos.get(vertexIndex).getPoint());
		} else if (vertexIndex == 4) {
			Point2D initialVertex = moveState.initialPlaceHolderBoundingBox.globalCenter();
			snap(initialVertex, snapInfos.get(vertexIndex).getPoint());
		} else {
			// No point snapped, so the raw mouse displacement is used.
			setPosition(wantedGlobalDisplacementX, wantedGlobalDisplacementY);
		}

		// Guides are recomputed from the final position, so the result covers every guide touching
		// any corner or the center, not just the winning point's.
		return snappedGuides();
	}

	protected Set<Guide> snappedGuides() {
		BoundingBox placeHolderBB = getPlaceHolderBoundingBox();
		Set<Guide> result = new HashSet<Guide>();
		for (int i = 0; i < 4; i++) {
			result.addAll(SnappingStrategy.snappedGuides(controller, moveState.guides, placeHolderBB.globalCoordinate(i)));
		}
		result.addAll(SnappingStrategy.snappedGuides(controller, moveState.guides, placeHolderBB.globalCenter()));

		return result;
	}

	private void snap(Point2D initialVertex, Point2D snapped) {
		double realDeltaX = snapped.getX() - initialVertex.getX();
		double realDeltaY = snapped.getY() - initialVertex.getY();
		setPosition(realDeltaX, realDeltaY);
	}

	/**
	 * Width, height and angle always come from the initial box; a move only translates the
	 * placeholder.
	 */
	private void setPosition(double realGlobalDisplacementX, double realGlobalDisplacementY) {
		movePlaceHolder(
				moveState.initialPlaceHolderBoundingBox.getX() + realGlobalDisplacementX,
				moveState.initialPlaceHolderBoundingBox.getY() + realGlobalDisplacementY,
				moveState.initialPlaceHolderBoundingBox.getWidth(),
				moveState.initialPlaceHolderBoundingBox.getHeight(),
				moveState.initialPlaceHolderBoundingBox.getAngle());
	}

	public void draw(Graphics2D g2d, Guide.HighlightState highlightState) {
		Color oldColor = g2d.getColor();
		AffineTransform graphicsTransform = g2d.getTransform();
		Stroke oldStroke = g2d.getStroke();

		// Decorator extents, such as a frame or title area, are only outlined while the
		// placeholder is being moved.
		if (placeHolder.isMoving()) {
			if (placeHolder instanceof PhotoHolder) {
				PhotoDecorator decoratorOverride = ((PhotoHolder) placeHolder).getDecorator();
				drawDecoratorOutline(g2d, graphicsTransform, oldStroke, decoratorOverride);
				PhotoTitleDecorator titleDecorator = ((PhotoHolder) placeHolder).getTitleDecorator();
				drawDecoratorOutline(g2d, graphicsTransform, oldStroke, titleDecorator);
			} else if (placeHolder instanceof CaptionHolder) {
				Decorator decorator = ((CaptionHolder) placeHolder).getDecorator();
				drawDecoratorOutline(g2d, graphicsTransform, oldStroke, decorator);
			}
		}

		BoundingBox bb = boundingBox();

		g2d.setTransform(bb.affineTransform(graphicsTransform));

		g2d.setStroke(new BasicStroke(2));
		g2d.setColor(Color.BLACK);
		// drawRect covers width+1 by height+1 pixels, so subtracting 1 makes the outline span
		// exactly the box's size in its local, rotated space.
		g2d.drawRect(0, 0, (int) bb.getWidth() - 1, (int) bb.getHeight() - 1);
		g2d.setStroke(oldStroke);
		g2d.setTransform(graphicsTransform);

		// The design-mode label shows id, position, size and the angle in degrees, with at most
		// two decimals. It is drawn after the transform is restored, so it stays unrotated.
		if (Application.DESIGN_MODE) {
			final DecimalFormat format = new DecimalFormat("#.##");
			String coordinatesStr = String.format("id:%d   X:%s Y:%s L:%s H:%s, %s\u00b0", placeHolder.getElementId(), format.format(bb.getX()), format.format(bb.getY()), format.format(bb.getWidth()), format.format(bb.getHeight()), format.format(Geometry.radToDeg(bb.getAngle())));
			g2d.drawString(coordinatesStr, 0, 15);
		}
	}

	/**
	 * Does nothing for a null decorator. Otherwise it draws the decorator's full layer extent at
	 * scale 1.0 in light gray. The drawing starts at the negated left and top margins, so the
	 * outline reaches past the constrained box on those sides.
	 */
	private void drawDecoratorOutline(Graphics2D g2d, AffineTransform graphicsTransform, Stroke oldStroke, Decorator decorator) {
		if (decorator != null) {
			BoundingBox cbb = decorator.constrainBoundingBox(placeHolder.getBoundingBox());
			g2d.setTransform(cbb.affineTransform(graphicsTransform));
			BoundingBox layersDimension = decorator.getLayersDimensionInPixels(cbb, 1.0);
			Insets layersMargins = decorator.getLayersMarginsInPixels(cbb, 1.0);
			g2d.setStroke(new BasicStroke(2));
			g2d.setColor(Color.LIGHT_GRAY);
			g2d.drawRect(-layersMargins.left, -layersMargins.top, (int) layersDimension.getWidth() - 1, (int) layersDimension.getHeight() - 1);
			g2d.setStroke(oldStroke);
			g2d.setTransform(graphicsTransform);
		}
	}

	@Override
	public Cursor getCursor() {
		return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}

	/**
	 * The controller is optional, so the model-change event is only fired when one exists.
	 */
	@Override
	public void applyMove() {
		super.applyMove();
		if (controller != null) {
			controller.fireModelChangedEvent(false);
		}
	}
}
