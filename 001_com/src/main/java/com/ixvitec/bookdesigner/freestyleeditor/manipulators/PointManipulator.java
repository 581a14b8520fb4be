/*
 * Lets the user drag one movable point of a placeholder's decorator, chosen by pointIndex.
 * startMove records that point in the placeholder's local coordinates. moveTo snaps the handle
 * center to guides in page coordinates, rotates the resulting displacement back into the
 * placeholder's local frame, and keeps the new local point in moveStateCurrentPoint; applyMove
 * writes it to the decorator. The handle is a 14 by 14 box centered on the point, drawn as a
 * filled circle. iAmMovingByMyself lets draw hide it while another manipulator moves the
 * placeholder.
 */
package com.ixvitec.bookdesigner.freestyleeditor.manipulators;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.freestyleeditor.FreeStyleController;
import com.ixvitec.bookdesigner.freestyleeditor.guides.DimensionGuide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.Guide;
import com.ixvitec.bookdesigner.freestyleeditor.snapping.DimensionSnappingHint;
import com.ixvitec.bookdesigner.freestyleeditor.snapping.SnappingCandidate;
import com.ixvitec.bookdesigner.freestyleeditor.snapping.SnappingStrategy;
import com.ixvitec.bookdesigner.plugins.Decorator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Set;

/**
 * PointManipulator
 */
public class PointManipulator extends Manipulator {
	/**
	 * The handle spans 2 * 7 = 14 units each way, centered on the decorator point.
	 */
	public static final double HALF_WIDTH = 7;
	public static final double HALF_HEIGHT = 7;
	private int pointIndex;
	Decorator decorator;
	/**
	 * Local point when the drag started; moveTo always offsets from this, never from the previous
	 * step, so errors do not accumulate.
	 */
	Point2D initialMoveStateDecoratorPoint;
	Point2D moveStateCurrentPoint;
	/**
	 * True from startMove until applyMove or cancelMove; draw uses it to tell this drag apart from
	 * another manipulator moving the placeholder.
	 */
	private boolean iAmMovingByMyself;

	public PointManipulator(FreeStyleController controller, PlaceHolder placeHolder, boolean isMirror, int pointIndex) {
		super(controller, placeHolder, isMirror);
		// With assertions disabled, a missing decorator only fails later, at the first use of
		// decorator.
		assert placeHolder.getDecorator() != null;
		decorator = placeHolder.getDecorator();
		this.pointIndex = pointIndex;
	}

	/**
	 * During a drag the handle follows moveStateCurrentPoint rather than the decorator. Example:
	 * local point (20,30) mapping to global (120,230) yields a box at (113,223) of size 14 by 14.
	 */
	@Override
	public BoundingBox boundingBoxInternal() {
		BoundingBox placeHolderBB = getPlaceHolderBoundingBox();
		Point2D localPoint;
		if (isMoving()) {
			localPoint = moveStateCurrentPoint;
		} else {
			localPoint = decorator.getMovablePoint(pointIndex, placeHolderBB);
		}
		AffineTransform transform = placeHolderBB.affineTransform();
		Point2D globalPoint = transform.transform(localPoint, null);
		return new BoundingBox(globalPoint.getX() - HALF_WIDTH, globalPoint.getY() - HALF_HEIGHT, 2 * HALF_WIDTH, 2 * HALF_HEIGHT, placeHolderBB.getAngle());
	}

	@Override
	public void buildGuides(PlaceHolder placeHolder, Set<Guide> guides) {
		addBoxAlignedVertexGuides(placeHolder, guides);
		addBoxAlignedCenterGuides(placeHolder, guides);
		if (!isAssociatedPlaceHolder(placeHolder)) {
			addBoxAlignedMarginGuides(placeHolder, guides);
			addAxisAlignedVertexGuides(placeHolder, guides);
			addAxisAlignedCenterGuides(placeHolder, guides);
		}
		if (controller != null) {
			addPageMarginGuides(controller.getPage(), guides);
			addPageDesignModeGuides(controller.getPage(), guides);
		}
		if (!isAssociatedPlaceHolder(placeHolder)) {
			addDimensionGuides(placeHolder, guides);
		}
	}

	@Override
	public Set<Guide> moveTo(Point2D newMousePosition) {
		Point2D wantedGlobalDisplacement =
				new Point2D.Double(newMousePosition.getX() -
						moveState.initialMousePosition.getX(), newMousePosition.getY() -
						moveState.initialMousePosition.getY());


		Point2D realGlobalDisplacement = new Point2D.Double(wantedGlobalDisplacement.getX(), wantedGlobalDisplacement.getY());

		// The center of the starting handle box, which sits on the point's global position when
		// the drag began.
		double oldCenterX = moveState.initialBoundingBox.globalCenter().getX();
		double oldCenterY = moveState.initialBoundingBox.globalCenter().getY();

		// Compute new global offset
		double newCenterX = oldCenterX + wantedGlobalDisplacement.getX();
		double newCenterY = oldCenterY + wantedGlobalDisplacement.getY();

		// Compute snapped global offset
		Point2D snappedPoint = SnappingStrategy.snap(controller, moveState.guides, new Point2D.Double(newCenterX, newCenterY));
		// Example: old center (100,100) and mouse displacement (12,3) give (112,103). If that
		// snaps to (110,103), the real displacement is (10,3).
		realGlobalDisplacement.setLocation(snappedPoint.getX() - oldCenterX, snappedPoint.getY() - oldCenterY);

		// Compute local offset (a displacement only depends on the rotation, not on the position)
		AffineTransform inverseRotationTransform = AffineTransform.getRotateInstance(-moveState.initialPlaceHolderBoundingBox.getAngle(), 0, 0); // Center is not important
		// Example: with a 90 degree box, a global displacement of (10,0) becomes the local
		// (0,-10).
		Point2D localDisplacement = inverseRotationTransform.transform(realGlobalDisplacement, null);

		// Apply the local offset to the local point
		moveStateCurrentPoint = translate(initialMoveStateDecoratorPoint, localDisplacement);

		// Maps the new local point through the placeholder's current transform; this manipulator
		// never moves the placeholder, so that box stays fixed during the drag.
		AffineTransform transform = getPlaceHolderBoundingBox().affineTransform();
		Point2D globalPoint = transform.transform(moveStateCurrentPoint, null);
		return snappedGuides(globalPoint);
	}


	private Point2D getDecoratorPoint() {
		return decorator.getMovablePoint(pointIndex, placeHolder.getBoundingBox());
	}

	private Point2D translate(Point2D point, Point2D offset) {
		return translate(point, offset.getX(), offset.getY());
	}

	private Point2D translate(Point2D point, double offsetX, double offsetY) {
		return new Point2D.Double(point.getX() + offsetX, point.getY() + offsetY);
	}


	/**
	 * Adds to the point's guides every dimension guide whose size matches the placeholder's
	 * current width and height within 0.001.
	 */
	protected Set<Guide> snappedGuides(Point2D globalPoint) {
		Set<Guide> guides = SnappingStrategy.snappedGuides(controller, moveState.guides, globalPoint);

		BoundingBox newBB = getPlaceHolderBoundingBox();
		DimensionGuide.Dimensions currentDimensions = new DimensionGuide.Dimensions(newBB.getWidth(), newBB.getHeight());
		List<SnappingCandidate> snappingCandidates = SnappingStrategy.snappingCandidates(controller, moveState.guides, new DimensionSnappingHint(currentDimensions, 0.001));
		for (SnappingCandidate snappingCandidate : snappingCandidates) {
			guides.add(snappingCandidate.getGuide());
		}

		return guides;
	}

	@Override
	public Set<Guide> startMove(Point2D initialMousePosition, MouseEvent e) {
		// Both fields start equal, so a drag with no moveTo call writes back the unchanged point.
		initialMoveStateDecoratorPoint = moveStateCurrentPoint = getDecoratorPoint();
		iAmMovingByMyself = true;
		return super.startMove(initialMousePosition, e);
	}

	@Override
	public void applyMove() {
		iAmMovingByMyself = false;
		// The decorator is updated before the base class finishes the move and before listeners
		// are notified of the change.
		decorator.setMovablePoint(pointIndex, moveStateCurrentPoint);
		super.applyMove();
		if (controller != null) {
			controller.fireModelChangedEvent(false);
		}
	}

	@Override
	public void cancelMove() {
		// Cancelling leaves the decorator untouched; only the flag is cleared.
		iAmMovingByMyself = false;
		super.cancelMove();
	}

	@Override
	public Cursor getCursor() {
		return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}

	@Override
	public void draw(Graphics2D g2d, Guide.HighlightState highlightState) {
		// If the placeHolder is moving but not by me, exit.
		if (placeHolder.isMoving() && !iAmMovingByMyself) {
			return;
		}
		BoundingBox bb = boundingBox();
		Color oldColor = g2d.getColor();
		AffineTransform graphicsTransform = g2d.getTransform();
		g2d.setTransform(bb.affineTransform(graphicsTransform));

		// The light orange marks the handle under highlight, the dark orange is used in every
		// other state.
		if (highlightState == Guide.HighlightState.highlighted) {
			g2d.setColor(Application.COLOR_PHOTO_IN_PRESS_ORANGE_LIGHT);
		} else {
			g2d.setColor(Application.COLOR_PHOTO_IN_PRESS_ORANGE_DARK);
		}
		// The oval fills the whole handle box, giving a 14 unit circle.
		g2d.fillOval(0, 0, (int) bb.getWidth(), (int) bb.getHeight());

		g2d.setColor(Color.BLACK);
		g2d.setStroke(new BasicStroke(2));
		g2d.drawOval(0, 0, (int) bb.getWidth(), (int) bb.getHeight());

		// Restores the caller's transform and color so later drawing is unaffected.
		g2d.setTransform(graphicsTransform);
		g2d.setColor(oldColor);
	}
}
