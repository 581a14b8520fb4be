package com.ixvitec.bookdesigner.freestyleeditor.manipulators;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.freestyleeditor.FreeStyleController;
import com.ixvitec.bookdesigner.freestyleeditor.guides.DimensionGuide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.Guide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.LineGuide;
import com.ixvitec.bookdesigner.freestyleeditor.snapping.DimensionSnappingHint;
import com.ixvitec.bookdesigner.freestyleeditor.snapping.SnappingCandidate;
import com.ixvitec.bookdesigner.freestyleeditor.snapping.SnappingStrategy;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Set;

/**
 * This is the manipulator that is displayed at the center of each of the sides of placeholders.
 * Dragging it will move just one side.
 */
public class SideManipulator extends Manipulator {

    /**
     * Half of the 7-unit thickness used in boundingBoxInternal.
     */
    public static final double HALF_WIDTH = 3.5;
    public static final double HALF_HEIGHT = 3.5;

    /** The minimum width a PlaceHolder can be resized to. */
    public static double MINIMUM_PLACE_HOLDER_WIDTH = 18;

    /** The minimum height a PlaceHolder can be resized to. */
    public static double MINIMUM_PLACE_HOLDER_HEIGHT = 18;

    private int vertexIndex;

    /**
     * Constructor.
     * @param controller the FreeStyleController
     * @param placeHolder the PlaceHolder
     * @param isMirror whether this is a mirror placeholder
     * @param vertexIndex the vertex index
     */
    public SideManipulator(FreeStyleController controller, PlaceHolder placeHolder, boolean isMirror, int vertexIndex) {
        super(controller, placeHolder, isMirror);

        // Only enforced with assertions on. Sides 0 and 2 move along the local Y axis, 1 and 3
        // along X. The handle shape and cursor follow the same split.
        assert vertexIndex >= 0 && vertexIndex <= 3;

        this.vertexIndex = vertexIndex;
    }

    /**
     * Calculates the bounding box of this manipulator.
     * @return the bounding box
     */
    @Override
    public BoundingBox boundingBoxInternal() {
        BoundingBox placeHolderBB = getPlaceHolderBoundingBox();

        Point2D vertex1Pos = placeHolderBB.globalCoordinate(vertexIndex);
        // Modulo 4 wraps side 3 back to corner 0.
        Point2D vertex2Pos = placeHolderBB.globalCoordinate((vertexIndex + 1) % 4);

        if (vertexIndex == 0 || vertexIndex == 2) {
            // Horizontal center
            Point2D middle = new Point2D.Double(vertex1Pos.getX() + (vertex2Pos.getX() - vertex1Pos.getX()) / 2,
                                                vertex1Pos.getY() + (vertex2Pos.getY() - vertex1Pos.getY()) / 2);

            // 6 + 3.5 = 9.5 is half the 19-unit length, and 3.5 is half the 7-unit thickness, so
            // the handle is centered on the side's midpoint. The vertical branch swaps the two.
            return new BoundingBox((middle.getX() - 6) - 3.5, middle.getY() - 3.5, 19, 7, placeHolderBB.getAngle());
        } else {
            // Vertical center
            Point2D middle = new Point2D.Double(vertex1Pos.getX() + (vertex2Pos.getX() - vertex1Pos.getX()) / 2,
                                                vertex1Pos.getY() + (vertex2Pos.getY() - vertex1Pos.getY()) / 2);

            return new BoundingBox(middle.getX() - 3.5, (middle.getY() - 6) - 3.5, 7, 19, placeHolderBB.getAngle());
        }
    }

    /**
     * Callback that is invoked to build the guides on the specified snaplines candidate.
     * @param placeHolder the snaplines candidate
     * @param guides the set of Guides to add the new Guides to
     */
    @Override
    public void buildGuides(PlaceHolder placeHolder, Set<Guide> guides) {
        addBoxAlignedVertexGuides(placeHolder, guides);
        addBoxAlignedCenterGuides(placeHolder, guides);

        // For a placeholder where isAssociatedPlaceHolder is true, only its box-aligned vertex and
        // center guides are used. Margin, axis-aligned and dimension guides come only from other
        // placeholders.
        if (!isAssociatedPlaceHolder(placeHolder)) {
            addBoxAlignedMarginGuides(placeHolder, guides);
            addAxisAlignedVertexGuides(placeHolder, guides);
            addAxisAlignedCenterGuides(placeHolder, guides);
        }

        // Page guides need the controller's page and are skipped without a controller.
        if (controller != null) {
            addPageMarginGuides(controller.getPage(), guides);
            addPageDesignModeGuides(controller.getPage(), guides);
        }

        if (!isAssociatedPlaceHolder(placeHolder)) {
            addDimensionGuides(placeHolder, guides);
        }
    }

    /**
     * Moves the manipulator to the new specified position in global coordinates.
     * @param newMousePosition the position to move to
     * @return the snapping guides
     */
    @Override
    public Set<Guide> moveTo(Point2D newMousePosition) {
        // Measured from the drag start, not the previous event, so each call recomputes from the
        // initial boxes in moveState and nothing accumulates.
        Point2D wantedGlobalDisplacement = new Point2D.Double(newMousePosition.getX() - moveState.initialMousePosition.getX(),
                                                              newMousePosition.getY() - moveState.initialMousePosition.getY());

        Point2D realGlobalDisplacement = new Point2D.Double(wantedGlobalDisplacement.getX(), wantedGlobalDisplacement.getY());

        // Snap the center of the manipulator to the guides
        double oldCenterX = moveState.initialBoundingBox.globalCenter().getX();
        double oldCenterY = moveState.initialBoundingBox.globalCenter().getY();
        double newCenterX = oldCenterX + wantedGlobalDisplacement.getX();
        double newCenterY = oldCenterY + wantedGlobalDisplacement.getY();

        Point2D vertex1Pos = getPlaceHolderBoundingBox().globalCoordinate(vertexIndex);
        Point2D vertex2Pos = getPlaceHolderBoundingBox().globalCoordinate((vertexIndex + 1) % 4);
        // Built from the current box, not the initial one, so the side line follows the
        // placeholder during the drag.
        LineGuide pseudoGuide = new LineGuide(placeHolder, vertex1Pos, vertex2Pos);

        Point2D snappedPoint = SnappingStrategy.snap(controller,
                                                     moveState.guides,
                                                     new Point2D.Double(newCenterX, newCenterY),
                                                     pseudoGuide);
        // From here on the displacement is the snapped one, not the raw mouse delta.
        realGlobalDisplacement.setLocation(snappedPoint.getX() - oldCenterX, snappedPoint.getY() - oldCenterY);

        // The initial placeholder origin in global coordinates and its corners in local coordinates.
        Point2D p0g = moveState.initialPlaceHolderBoundingBox.globalCoordinate(0);
        // Side n runs from corner n to corner n+1, matching the size formulas below: 0 is p0–p1, 1
        // is p1–p2, 2 is p2–p3 and 3 is p3–p0.
        Point2D p0 = moveState.initialPlaceHolderBoundingBox.localCoordinate(0);
        Point2D p1 = moveState.initialPlaceHolderBoundingBox.localCoordinate(1);
        Point2D p2 = moveState.initialPlaceHolderBoundingBox.localCoordinate(2);
        Point2D p3 = moveState.initialPlaceHolderBoundingBox.localCoordinate(3);

        // Rotate the vector realGlobalDisplacement by minus the initial angle, to get the vector from the point of view of the
        // placeholder coordinate system
        AffineTransform inverseRotationTransform = AffineTransform.getRotateInstance(-moveState.initialPlaceHolderBoundingBox.getAngle(),
                                                                                     0,
                                                                                     0);
        // Rotated about (0,0) because this is a vector, not a point.
        Point2D localDisplacement = inverseRotationTransform.transform(realGlobalDisplacement, null);

        // Zero off the unused coordinate in the local displacement.
        if (vertexIndex == 0 || vertexIndex == 2) {
            // Move along Y
            localDisplacement = new Point2D.Double(0, localDisplacement.getY());
        } else {
            // Move along X
            localDisplacement = new Point2D.Double(localDisplacement.getX(), 0);
        }

        Point2D p0t, p1t, p2t, p3t;
        double newWidth, newHeight;
        double widthDiff, heightDiff;
        DimensionGuide.Dimensions currentDimensions;
        DimensionGuide.Dimensions snappedDimensions;

        switch (vertexIndex) {
          case 0:
            // Transform p0 by the local displacement, working out its new local coordinates
            p0t = translate(p0, localDisplacement);
            // Find the actual size corresponding to the translated p0t
            newWidth = p2.getX() - p0t.getX();
            newHeight = p2.getY() - p0t.getY();

            widthDiff = newWidth;
            heightDiff = newHeight;

            // If snapped the size to the dimension guides, we must adjust p0t to correspond to the snapped size
            currentDimensions = new DimensionGuide.Dimensions(newWidth, newHeight);
            snappedDimensions = SnappingStrategy.snap(controller, moveState.guides, currentDimensions);
            // Only snap in one dimension.
            if (snappedDimensions.width != newWidth) {
                newWidth = snappedDimensions.width;
            } else if (snappedDimensions.height != newHeight) {
                newHeight = snappedDimensions.height;
            }

            // The diffs become how far the snap changed each size, and the local displacement
            // grows by them. E.g. for side 0 a height of 100 dragged down 30 gives 70; snapped to
            // 60, heightDiff is 10 and dy becomes 40.
            widthDiff -= newWidth;
            heightDiff -= newHeight;

            localDisplacement = translate(localDisplacement, widthDiff, heightDiff);

            // Prevent PlaceHolders along the x/y axis from being made smaller than MINIMUM_PLACE_HOLDER_WIDTH/HEIGHT
            constrainToMinimumSize(newWidth, newHeight, localDisplacement, realGlobalDisplacement);

            // Move the placeholder
            BoundingBox placeHolderBB = getPlaceHolderBoundingBox();
            Point2D p0r = placeHolderBB.getPositionFromGlobalP0(p0g);

            // Side 0 contains the origin, so the position moves by the whole clamped displacement.
            // The position is computed on the box already resized by the clamp.
            movePlaceHolder(p0r.getX() + realGlobalDisplacement.getX(),
                            p0r.getY() + realGlobalDisplacement.getY(),
                            placeHolderBB.getWidth(),
                            placeHolderBB.getHeight(),
                            placeHolderBB.getAngle());
            break;
          case 1:
            p1t = translate(p1, localDisplacement);

            newWidth = p1t.getX() - p3.getX();
            newHeight = p3.getY() - p1t.getY();

            widthDiff = newWidth;
            heightDiff = newHeight;

            currentDimensions = new DimensionGuide.Dimensions(newWidth, newHeight);
            snappedDimensions = SnappingStrategy.snap(controller, moveState.guides, currentDimensions);
            // Only snap in one dimension.
            if (snappedDimensions.width != newWidth) {
                newWidth = snappedDimensions.width;
            } else if (snappedDimensions.height != newHeight) {
                newHeight = snappedDimensions.height;
            }

            widthDiff -= newWidth;
            heightDiff -= newHeight;

            localDisplacement = translate(localDisplacement, widthDiff, heightDiff);

            // Prevent PlaceHolders along the x/y axis from being made smaller than MINIMUM_PLACE_HOLDER_WIDTH/HEIGHT
            constrainToMinimumSize(newWidth, newHeight, localDisplacement, realGlobalDisplacement);

            // Move the PlaceHolder by moving vertex 0, the adjacent vertex
            p0t = translate(moveState.initialBoundingBox.localCoordinate(0), 0, localDisplacement.getY());
            // Only the Y part shifts the origin. Moving side 1 along X changes the width alone,
            // and Y is non-zero only after a height snap. The local points belong to the initial
            // box, so its transform maps them.
            AffineTransform transform = moveState.initialPlaceHolderBoundingBox.affineTransform();
            Point2D newGlobalOrigin = transform.transform(p0t, null);

            // Now calculate new X, Y coordinates from p0 global
            placeHolderBB = getPlaceHolderBoundingBox();
            p0r = placeHolderBB.getPositionFromGlobalP0(newGlobalOrigin);
            movePlaceHolder(p0r.getX(), p0r.getY(), placeHolderBB.getWidth(), placeHolderBB.getHeight(), placeHolderBB.getAngle());
            break;
          case 2:
            p2t = translate(p2, localDisplacement);

            newWidth = p2t.getX() - p0.getX();
            newHeight = p2t.getY() - p0.getY();

            widthDiff = newWidth;
            heightDiff = newHeight;

            currentDimensions = new DimensionGuide.Dimensions(newWidth, newHeight);
            snappedDimensions = SnappingStrategy.snap(controller, moveState.guides, currentDimensions);
            // Only snap in one dimension.
            if (snappedDimensions.width != newWidth) {
                newWidth = snappedDimensions.width;
            } else if (snappedDimensions.height != newHeight) {
                newHeight = snappedDimensions.height;
            }

            widthDiff -= newWidth;
            heightDiff -= newHeight;

            localDisplacement = translate(localDisplacement, widthDiff, heightDiff);

            // Prevent PlaceHolders along the x/y axis from being made smaller than MINIMUM_PLACE_HOLDER_WIDTH/HEIGHT
            constrainToMinimumSize(newWidth, newHeight, localDisplacement, realGlobalDisplacement);

            // Move the placeholder
            placeHolderBB = getPlaceHolderBoundingBox();
            // Side 2 is opposite the origin, so the origin stays at p0g and only the size changes.
            p0r = placeHolderBB.getPositionFromGlobalP0(p0g);
            movePlaceHolder(p0r.getX(), p0r.getY(), placeHolderBB.getWidth(), placeHolderBB.getHeight(), placeHolderBB.getAngle());
            break;
          case 3:
            p3t = translate(p3, localDisplacement);

            newWidth = p1.getX() - p3t.getX();
            newHeight = p3t.getY() - p1.getY();

            widthDiff = newWidth;
            heightDiff = newHeight;

            currentDimensions = new DimensionGuide.Dimensions(newWidth, newHeight);
            snappedDimensions = SnappingStrategy.snap(controller, moveState.guides, currentDimensions);
            // Only snap in one dimension.
            if (snappedDimensions.width != newWidth) {
                newWidth = snappedDimensions.width;
            } else if (snappedDimensions.height != newHeight) {
                newHeight = snappedDimensions.height;
            }

            widthDiff -= newWidth;
            heightDiff -= newHeight;

            localDisplacement = translate(localDisplacement, widthDiff, heightDiff);

            // Prevent PlaceHolders along the x/y axis from being made smaller than MINIMUM_PLACE_HOLDER_WIDTH/HEIGHT
            constrainToMinimumSize(newWidth, newHeight, localDisplacement, realGlobalDisplacement);

            // Side 3 shifts the origin only along local X; a height change leaves it in place.
            p0t = translate(p0, localDisplacement.getX(), 0);
            transform = moveState.initialPlaceHolderBoundingBox.affineTransform();
            newGlobalOrigin = transform.transform(p0t, null);

            // Now calculate new X, Y coordinates from p0 global
            placeHolderBB = getPlaceHolderBoundingBox();
            p0r = placeHolderBB.getPositionFromGlobalP0(newGlobalOrigin);
            movePlaceHolder(p0r.getX(), p0r.getY(), placeHolderBB.getWidth(), placeHolderBB.getHeight(), placeHolderBB.getAngle());
            break;
          // Reached only with an index outside 0..3 and assertions disabled. The placeholder is
          // then not moved, but the size snap below still runs.
          default:
            break;
        }

        // Snap the resulting size to the dimension guides.
        BoundingBox newBB = getPlaceHolderBoundingBox();
        currentDimensions = new DimensionGuide.Dimensions(newBB.getWidth(), newBB.getHeight());

        snappedDimensions = SnappingStrategy.snap(controller, moveState.guides, currentDimensions);
        // Unlike the per-side snap, both dimensions are applied here, and x, y and angle are kept.
        if (snappedDimensions.width != currentDimensions.width || snappedDimensions.height != currentDimensions.height) {
            movePlaceHolder(newBB.getX(), newBB.getY(), snappedDimensions.width, snappedDimensions.height, newBB.getAngle());
        }

        return snappedGuides();
    }

    /**
     * Prevent PlaceHolders along the x/y axis from being made smaller than MINIMUM_PLACE_HOLDER_WIDTH/HEIGHT.
     * @param newWidth the width
     * @param newHeight the height
     * @param localDisplacement the local displacement modified by this method
     * @param realGlobalDisplacement the global displacement modified by this method
     */
    private void constrainToMinimumSize(double newWidth, double newHeight, Point2D localDisplacement, Point2D realGlobalDisplacement) {
        double localDisplacementX = localDisplacement.getX();
        double localDisplacementY = localDisplacement.getY();

        // The sign of the local displacement tells which side moved. A positive value shrinks from
        // sides 0 and 3, a negative one from sides 1 and 2, so the excess is taken back toward
        // zero. E.g. with a minimum of 18, width 10 and dx +90 on side 3, dx becomes 82 and the
        // width 18.
        if (newWidth < MINIMUM_PLACE_HOLDER_WIDTH) {
            // Attempt was made to shrink along x axis

            // Correct for attempt to make too small
            if (localDisplacementX > 0) {
                localDisplacementX -= (MINIMUM_PLACE_HOLDER_WIDTH - newWidth);
            } else {
                localDisplacementX += (MINIMUM_PLACE_HOLDER_WIDTH - newWidth);
            }

            newWidth = MINIMUM_PLACE_HOLDER_WIDTH;
        }

        if (newHeight < MINIMUM_PLACE_HOLDER_HEIGHT) {
            // Attempt was made to shrink along y axis

            // Correct for attempt to make too small
            if (localDisplacementY > 0) {
                localDisplacementY -= (MINIMUM_PLACE_HOLDER_HEIGHT - newHeight);
            } else {
                localDisplacementY += (MINIMUM_PLACE_HOLDER_HEIGHT - newHeight);
            }

            newHeight = MINIMUM_PLACE_HOLDER_HEIGHT;
        }

        // Reflect any corrections back into the displacements
        localDisplacement.setLocation(localDisplacementX, localDisplacementY);

        // The corrected local vector is rotated back by the initial angle about (0,0) and written
        // into realGlobalDisplacement, overwriting the caller's value.
        AffineTransform rotationTransform = AffineTransform.getRotateInstance(moveState.initialPlaceHolderBoundingBox.getAngle(), 0, 0);
        rotationTransform.transform(localDisplacement, realGlobalDisplacement);

        // Resize the PlaceHolder
        BoundingBox placeHolderBB = getPlaceHolderBoundingBox();
        // Reassigning the parameters above does not reach the caller, so this resize and the two
        // mutated points are the only results of the clamp.
        movePlaceHolder(placeHolderBB.getX(), placeHolderBB.getY(), newWidth, newHeight, placeHolderBB.getAngle());
    }

    /**
     * Returns the guides the associated place holder is currently snapped to.
     * @return the snapping guides
     */
    protected Set<Guide> snappedGuides() {
        Point2D vertex1Pos = getPlaceHolderBoundingBox().globalCoordinate(vertexIndex);
        Point2D vertex2Pos = getPlaceHolderBoundingBox().globalCoordinate((vertexIndex + 1) % 4);
        LineGuide pseudoGuide = new LineGuide(placeHolder, vertex1Pos, vertex2Pos);

        // Line guides are matched at the side's first corner, while moveTo snaps the handle
        // center.
        Set<Guide> guides = SnappingStrategy.snappedGuides(controller,
                                                           moveState.guides,
                                                           getPlaceHolderBoundingBox().globalCoordinate(vertexIndex),
                                                           pseudoGuide);

        // Add the dimension snapping candidates for the size of the PlaceHolder being moved
        BoundingBox newBB = getPlaceHolderBoundingBox();
        DimensionGuide.Dimensions currentDimensions = new DimensionGuide.Dimensions(newBB.getWidth(), newBB.getHeight());

        // Dimension guides for the current size are reported together with the line guides.
        List<SnappingCandidate> snappingCandidates = SnappingStrategy
            .snappingCandidates(controller, moveState.guides, new DimensionSnappingHint(currentDimensions, 0.001));
        for (SnappingCandidate snappingCandidate : snappingCandidates) {
            guides.add(snappingCandidate.getGuide());
        }

        return guides;
    }

    /**
     * Translates the specified vector by the specified offset and returns a new Point2D.Double.
     * @param point the vector
     * @param offset the translation offset
     * @return the translated vector
     */
    private Point2D translate(Point2D point, Point2D offset) {
        return translate(point, offset.getX(), offset.getY());
    }

    /**
     * Translates the specified vector by the specified x and y and returns a new Point2D.Double.
     * @param point the vector
     * @param offsetX the translation offset in x
     * @param offsetY the translation offset in y
     * @return the translated vector
     */
    private Point2D translate(Point2D point, double offsetX, double offsetY) {
        return new Point2D.Double(point.getX() + offsetX, point.getY() + offsetY);
    }

    /**
     * Applies the move and notifies the controller that the model has changed.
     */
    @Override
    public void applyMove() {
        super.applyMove();

        if (controller != null) {
            // Skipped when there is no controller.
            controller.fireModelChangedEvent(false);
        }
    }

    /**
     * Returns the cursor to use when this manipulator is hit tested.
     * @return the cursor
     */
    @Override
    public Cursor getCursor() {
        // Sides 0 and 2 resize vertically, 1 and 3 horizontally. The predefined cursors do not
        // follow the placeholder's rotation.
        if (vertexIndex == 0 || vertexIndex == 2) {
            return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        } else {
            return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
        }
    }

    /**
     * Draws this manipulator.
     * @param g2d the Graphics2D to draw on
     * @param highlightState the HighlightState (either normal or highlighted)
     */
    @Override
    public void draw(Graphics2D g2d, Guide.HighlightState highlightState) {
        // Hidden while its placeholder is being moved.
        if (placeHolder.isMoving()) {
            return;
        }

        BoundingBox bb = boundingBox();

        Color oldColor = g2d.getColor();

        AffineTransform graphicsTransform = g2d.getTransform();
        // The box transform is composed with the current one, so drawing at (0,0) lands on the box
        // origin and angle. The transform and color are restored below.
        g2d.setTransform(bb.affineTransform(graphicsTransform));

        if (highlightState == Guide.HighlightState.highlighted) {
            g2d.setColor(Application.COLOR_PHOTO_IN_PRESS_ORANGE_LIGHT);
        } else {
            g2d.setColor(Application.COLOR_PHOTO_IN_PRESS_ORANGE_DARK);
        }

        g2d.fillRoundRect(0, 0, (int) bb.getWidth(), (int) bb.getHeight(), 7, 7);

        g2d.setColor(Color.BLACK);
        g2d.setStroke(new BasicStroke(2));
        g2d.drawRoundRect(0, 0, (int) bb.getWidth(), (int) bb.getHeight(), 7, 7);

        g2d.setTransform(graphicsTransform);

        g2d.setColor(oldColor);
    }
}
