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

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Set;

/**
 * A vertex is always represented on screen with the same size
 */
public class VertexManipulator extends Manipulator {

    /**
     * Half size of the handle square, so each handle is 9 units across.
     */
    public final static double HALF_WIDTH = 4.5;
    public final static double HALF_HEIGHT = 4.5;

    /**
     * Lower bound that constrainToMinimumSize applies to each dimension while a vertex is dragged.
     */
    public static double MINIMUM_PLACE_HOLDER_WIDTH = 18.0;
    public static double MINIMUM_PLACE_HOLDER_HEIGHT = 18.0;

    // The vertex index, between 0 and 3
    private int vertexIndex;

    /**
     * Creates a new vertex manipulator
     *
     * @param controller The current controller
     * @param placeHolder The current place holder under manipulation
     * @param isMirror Whether the place holder is mirrored in the page
     * @param vertexIndex The vertex index
     */
    public VertexManipulator(FreeStyleController controller, PlaceHolder placeHolder, boolean isMirror, int vertexIndex) {

        super(controller, placeHolder, isMirror);

        // Only checked when assertions are enabled. An index outside 0 to 3 makes moveTo change
        // nothing and shows the south-west cursor.
        assert (vertexIndex >= 0 && vertexIndex <= 3);

        this.vertexIndex = vertexIndex;
    }

    @Override
    public BoundingBox boundingBoxInternal() {

        // We use the place holder bounding box for positioning the vertex
        BoundingBox placeHolderBB = getPlaceHolderBoundingBox();

        // Compute the position of the vertex manipulator w/ the same angle as
        // the place holder angle
        Point2D vertexPos = placeHolderBB.globalCoordinate(vertexIndex);

        // The handle is a 9 x 9 box centred on the vertex and turned with the place holder.
        return new BoundingBox(
            vertexPos.getX() - HALF_WIDTH, vertexPos.getY() - HALF_HEIGHT,
            HALF_WIDTH * 2.0, HALF_HEIGHT * 2.0,
            placeHolderBB.getAngle());
    }

    /**
     * Associated place holders contribute only their box vertex and centre guides; their margin,
     * axis and dimension guides are skipped. Page guides need a controller.
     */
    @Override
    public void buildGuides(PlaceHolder placeHolder, Set<Guide> guides) {

        // Use the box aspect when the moving center is aligned with another center
        addBoxAlignedVertexGuides(placeHolder, guides);
        addBoxAlignedCenterGuides(placeHolder, guides);

        // Guide from associated place holder are ignored
        if (!isAssociatedPlaceHolder(placeHolder)) {

            // Use the box aspect when the moving center is aligned with another margin
            addBoxAlignedMarginGuides(placeHolder, guides);

            // Use the axis aspect when the moving center is aligned with another vertex/center
            addAxisAlignedVertexGuides(placeHolder, guides);
            addAxisAlignedCenterGuides(placeHolder, guides);
        }

        // Only needed when controller available
        if (controller != null) {

            // Use the box aspect when the moving position is aligned with the bleeding or trimming margins
            addPageMarginGuides(controller.getPage(), guides);

            // Design mode guides
            addPageDesignModeGuides(controller.getPage(), guides);
        }

        // Add dimension guides for respecting the ratio
        if (!isAssociatedPlaceHolder(placeHolder)) {
            addDimensionGuides(placeHolder, guides);
        }
    }

    /**
     * Each call starts again from the drag-start state in moveState, so displacements are measured
     * from the initial mouse position, not from the previous call.
     */
    @Override
    public Set<Guide> moveTo(Point2D newMousePosition) {

        // Compute the wanted global displacement
        Point2D wantedGlobalDisplacement = new Point2D.Double(
            newMousePosition.getX() - moveState.initialMousePosition.getX(),
            newMousePosition.getY() - moveState.initialMousePosition.getY());

        // This is the global movement of the current vertex
        Point2D realGlobalDisplacement = new Point2D.Double(wantedGlobalDisplacement.getX(), wantedGlobalDisplacement.getY());

        // Compute the new position of the moved center position. Here we use
        // the box modified by the rotation
        double oldCenterX = moveState.initialBoundingBox.globalCenter().getX();
        // initialBoundingBox is this handle's box, centred on the vertex, so its centre is the
        // vertex position at drag start.
        double oldCenterY = moveState.initialBoundingBox.globalCenter().getY();
        double newCenterX = oldCenterX + wantedGlobalDisplacement.getX();
        double newCenterY = oldCenterY + wantedGlobalDisplacement.getY();

        // Snap the moved vertex
        Point2D snappedPoint = SnappingStrategy.snap(controller, moveState.guides, new Point2D.Double(newCenterX, newCenterY));

        // Snapping works on the vertex position, so the displacement is rebuilt from the snapped
        // point and the raw mouse delta is no longer used.
        realGlobalDisplacement.setLocation(snappedPoint.getX() - oldCenterX, snappedPoint.getY() - oldCenterY);

        Point2D initialGlobalP0 = moveState.initialPlaceHolderBoundingBox.globalCoordinate(0);

        // We work with local coordinates of the moving vertex
        Point2D initialP0 = moveState.initialPlaceHolderBoundingBox.localCoordinate(0);
        Point2D initialP1 = moveState.initialPlaceHolderBoundingBox.localCoordinate(1);
        Point2D initialP2 = moveState.initialPlaceHolderBoundingBox.localCoordinate(2);
        Point2D initialP3 = moveState.initialPlaceHolderBoundingBox.localCoordinate(3);

        // We transform dxdy into this space
        AffineTransform inverseRotationTransform = AffineTransform.getRotateInstance(-moveState.initialPlaceHolderBoundingBox.getAngle(), 0.0, 0.0);

        // Work in the rotated coordinate
        Point2D localDisplacement = inverseRotationTransform.transform(realGlobalDisplacement, null);

        // An index outside 0 to 3 matches no case, and the place holder is left unchanged.
        switch (vertexIndex) {

            // Top left
            case 0: {

                // Move the dragged vertex
                Point2D movedP0 = translate(initialP0, localDisplacement);

                double newWidth = initialP2.getX() - movedP0.getX();
                double newHeight = initialP2.getY() - movedP0.getY();

                // Apply manual movement first
                double widthDiff = newWidth;
                double heightDiff = newHeight;

                // Check if snapping with dimension guide
                DimensionGuide.Dimensions currentDimensions = new DimensionGuide.Dimensions(newWidth, newHeight);
                DimensionGuide.Dimensions snappedDimensions = SnappingStrategy.snap(controller, moveState.guides, currentDimensions);

                // Keep the snapping by dimension guides
                if (snappedDimensions.width != newWidth) {
                    // A width snap wins, and a height snap is kept only when the width did not
                    // snap. The ratio step below can still overwrite the snapped value.
                    newWidth = snappedDimensions.width;
                }
                else if (snappedDimensions.height != newHeight) {
                    newHeight = snappedDimensions.height;
                }

                // Want keep ratio (we constrain witdh or height depending of the the
                // wanted dimension on each side
                double originalRatio = (moveState.initialPlaceHolderBoundingBox.getWidth() / moveState.initialPlaceHolderBoundingBox.getHeight());
                // A zero original height makes this ratio infinite.
                double newRatio = (newWidth / newHeight);

                // Now constraint aspect-ratio and keep ratio
                if (newRatio > originalRatio) {
                    // The side that grew past the original ratio is cut back to match the other.
                    // Example: 200 x 100 (ratio 2) dragged to 300 x 120 (ratio 2.5) gives 240 x
                    // 120. A height of zero from the drag gives an infinite ratio, lands here and
                    // collapses the width to zero before the minimum clamp.
                    newWidth = newHeight * originalRatio;
                }
                else {
                    newHeight = newWidth / originalRatio;
                }

                // widthDiff and heightDiff end up as the amount the ratio step removed from each
                // side; with the example above, 60 and 0.
                widthDiff -= newWidth;
                heightDiff -= newHeight;

                // The removed amount is folded into the vertex displacement so the dragged corner
                // follows the constrained size.
                localDisplacement = translate(localDisplacement, widthDiff, heightDiff);

                // Constraint to the minimum place holder size
                constrainToMinimumSize(newWidth, newHeight, localDisplacement, realGlobalDisplacement);

                // Move the place holder bounding box
                BoundingBox placeHolderBB = getPlaceHolderBoundingBox();

                // The box already has its new size here, so vertex 0 is placed at its drag-start
                // global position plus the corrected displacement.
                Point2D placeHolderP0 = placeHolderBB.getPositionFromGlobalP0(initialGlobalP0);

                movePlaceHolder(
                    placeHolderP0.getX() + realGlobalDisplacement.getX(),
                    placeHolderP0.getY() + realGlobalDisplacement.getY(),
                    placeHolderBB.getWidth(),
                    placeHolderBB.getHeight(),
                    placeHolderBB.getAngle());
            }
            break;

            // Top right
            case 1: {

                // Move the dragged vertex
                Point2D movedP1 = translate(initialP1, localDisplacement);

                // Top right is dragged, so bottom left (vertex 3) stays fixed and gives the other
                // two edges.
                double newWidth = movedP1.getX() - initialP3.getX();
                double newHeight = initialP3.getY() - movedP1.getY();

                // Apply manual movement first
                double widthDiff = newWidth;
                double heightDiff = newHeight;

                // Check if snapping with dimension guide
                DimensionGuide.Dimensions currentDimensions = new DimensionGuide.Dimensions(newWidth, newHeight);
                DimensionGuide.Dimensions snappedDimensions = SnappingStrategy.snap(controller, moveState.guides, currentDimensions);

                // Keep the snapping by dimension guides
                if (snappedDimensions.width != newWidth) {
                    newWidth = snappedDimensions.width;
                }
                else if (snappedDimensions.height != newHeight) {
                    newHeight = snappedDimensions.height;
                }

                // Want keep ratio (we constrain witdh or height depending of the the
                // wanted dimension on each side
                double originalRatio = (moveState.initialPlaceHolderBoundingBox.getWidth() / moveState.initialPlaceHolderBoundingBox.getHeight());
                double newRatio = (newWidth / newHeight);

                // Now constraint aspect-ratio and keep ratio
                if (newRatio > originalRatio) {
                    newWidth = newHeight * originalRatio;
                }
                else {
                    newHeight = newWidth / originalRatio;
                }

                widthDiff -= newWidth;
                heightDiff -= newHeight;

                localDisplacement = translate(localDisplacement, widthDiff, heightDiff);

                // Constraint to the minimum place holder size
                constrainToMinimumSize(newWidth, newHeight, localDisplacement, realGlobalDisplacement);

                // Vector to p0 corner
                Point2D p0t = translate(moveState.initialBoundingBox.localCoordinate(0), 0.0, localDisplacement.getY());

                // To go back into global coordinate
                AffineTransform transform = moveState.initialPlaceHolderBoundingBox.affineTransform();

                // Compute the p0 global coordinate
                Point2D newGlobalOrigin = transform.transform(p0t, null);

                // Only the top edge moves for this corner, so vertex 0 keeps its local X and
                // shifts by the local Y displacement. The place holder transform then maps it back
                // to page coordinates.
                BoundingBox placeHolderBB = getPlaceHolderBoundingBox();

                Point2D placeHolderP0 = placeHolderBB.getPositionFromGlobalP0(newGlobalOrigin);

                movePlaceHolder(
                    placeHolderP0.getX(),
                    placeHolderP0.getY(),
                    placeHolderBB.getWidth(),
                    placeHolderBB.getHeight(),
                    placeHolderBB.getAngle());
            }
            break;

            // Bottom right
            case 2: {

                // Move the dragged vertex
                Point2D movedP2 = translate(initialP2, localDisplacement);

                // Bottom right is dragged, so vertex 0 stays fixed.
                double newWidth = movedP2.getX() - initialP0.getX();
                double newHeight = movedP2.getY() - initialP0.getY();

                // Apply manual movement first
                double widthDiff = newWidth;
                double heightDiff = newHeight;

                // Check if snapping with dimension guide
                DimensionGuide.Dimensions currentDimensions = new DimensionGuide.Dimensions(newWidth, newHeight);
                DimensionGuide.Dimensions snappedDimensions = SnappingStrategy.snap(controller, moveState.guides, currentDimensions);

                // Keep the snapping by dimension guides
                if (snappedDimensions.width != newWidth) {
                    newWidth = snappedDimensions.width;
                }
                else if (snappedDimensions.height != newHeight) {
                    newHeight = snappedDimensions.height;
                }

                // Want keep ratio (we constrain witdh or height depending of the the
                // wanted dimension on each side
                double originalRatio = (moveState.initialPlaceHolderBoundingBox.getWidth() / moveState.initialPlaceHolderBoundingBox.getHeight());
                double newRatio = (newWidth / newHeight);

                // Now constraint aspect-ratio and keep ratio
                if (newRatio > originalRatio) {
                    newWidth = newHeight * originalRatio;
                }
                else {
                    newHeight = newWidth / originalRatio;
                }

                widthDiff -= newWidth;
                heightDiff -= newHeight;

                localDisplacement = translate(localDisplacement, widthDiff, heightDiff);

                // Constraint to the minimum place holder size
                constrainToMinimumSize(newWidth, newHeight, localDisplacement, realGlobalDisplacement);

                // Vertex 0 has not moved, so the box is only repositioned around its drag-start
                // global vertex 0 for the new size.
                BoundingBox placeHolderBB = getPlaceHolderBoundingBox();

                // Move the place holder bounding box
                Point2D placeHolderP0 = placeHolderBB.getPositionFromGlobalP0(initialGlobalP0);

                movePlaceHolder(
                    placeHolderP0.getX(),
                    placeHolderP0.getY(),
                    placeHolderBB.getWidth(),
                    placeHolderBB.getHeight(),
                    placeHolderBB.getAngle());
            }
            break;

            // Bottom left
            case 3: {

                // Move the dragged vertex
                Point2D movedP3 = translate(initialP3, localDisplacement);

                // Bottom left is dragged, so top right (vertex 1) stays fixed.
                double newWidth = initialP1.getX() - movedP3.getX();
                double newHeight = movedP3.getY() - initialP1.getY();

                // Apply manual movement first
                double widthDiff = newWidth;
                double heightDiff = newHeight;

                // Check if snapping with dimension guide
                DimensionGuide.Dimensions currentDimensions = new DimensionGuide.Dimensions(newWidth, newHeight);
                DimensionGuide.Dimensions snappedDimensions = SnappingStrategy.snap(controller, moveState.guides, currentDimensions);

                // Keep the snapping by dimension guides
                if (snappedDimensions.width != newWidth) {
                    newWidth = snappedDimensions.width;
                }
                else if (snappedDimensions.height != newHeight) {
                    newHeight = snappedDimensions.height;
                }

                // Want keep ratio (we constrain witdh or height depending of the the
                // wanted dimension on each side
                double originalRatio = (moveState.initialPlaceHolderBoundingBox.getWidth() / moveState.initialPlaceHolderBoundingBox.getHeight());
                double newRatio = (newWidth / newHeight);

                // Now constraint aspect-ratio and keep ratio
                if (newRatio > originalRatio) {
                    newWidth = newHeight * originalRatio;
                }
                else {
                    newHeight = newWidth / originalRatio;
                }

                widthDiff -= newWidth;
                heightDiff -= newHeight;

                localDisplacement = translate(localDisplacement, widthDiff, heightDiff);

                // Constraint to the minimum place holder size
                constrainToMinimumSize(newWidth, newHeight, localDisplacement, realGlobalDisplacement);

                // Vector to p0 corner
                Point2D p0t = translate(initialP0, localDisplacement.getX(), 0.0);

                // To go back into global coordinate
                AffineTransform transform = moveState.initialPlaceHolderBoundingBox.affineTransform();

                // Compute the p0 global coordinate
                Point2D newGlobalOrigin = transform.transform(p0t, null);

                // Only the left edge moves for this corner, so vertex 0 shifts by the local X
                // displacement alone.
                BoundingBox placeHolderBB = getPlaceHolderBoundingBox();

                // Compute the new topleft position
                Point2D placeHolderP0 = placeHolderBB.getPositionFromGlobalP0(newGlobalOrigin);

                movePlaceHolder(
                    placeHolderP0.getX(),
                    placeHolderP0.getY(),
                    placeHolderBB.getWidth(),
                    placeHolderBB.getHeight(),
                    placeHolderBB.getAngle());
            }
            break;
        }

        return snappedGuides();
    }

    /**
     * Clamps the size to the minimum and then applies it. Both point arguments are overwritten in
     * place and callers read them back: case 0 uses realGlobalDisplacement, while cases 1 and 3
     * use localDisplacement. newWidth and newHeight are copies, so their clamped values reach the
     * place holder only through the resize at the end. A drag past the opposite corner gives a
     * negative size, which is also raised to the minimum.
     */
    private void constrainToMinimumSize(double newWidth, double newHeight, Point2D localDisplacement, Point2D realGlobalDisplacement) {

        double localDisplacementX = localDisplacement.getX();
        double localDisplacementY = localDisplacement.getY();

        // Check if the width is below the minimum width
        if (newWidth < MINIMUM_PLACE_HOLDER_WIDTH) {
            if (localDisplacementX > 0.0) {
                // The displacement moves toward zero by the missing width, whatever its sign.
                // Example: a width of 10 against a minimum of 18 leaves 8 missing, so a
                // displacement of 5 becomes -3 and one of -5 becomes 3.
                localDisplacementX -= (MINIMUM_PLACE_HOLDER_WIDTH - newWidth);
            }
            else {
                localDisplacementX += (MINIMUM_PLACE_HOLDER_WIDTH - newWidth);
            }

            newWidth = MINIMUM_PLACE_HOLDER_WIDTH;
        }

        // Check if the height is below the minimum height
        if (newHeight < MINIMUM_PLACE_HOLDER_HEIGHT) {

            if (localDisplacementY > 0.0) {
                localDisplacementY -= (MINIMUM_PLACE_HOLDER_HEIGHT - newHeight);
            }
            else {
                localDisplacementY += (MINIMUM_PLACE_HOLDER_HEIGHT - newHeight);
            }

            newHeight = MINIMUM_PLACE_HOLDER_HEIGHT;
        }

        // Store the constrained local displacement
        localDisplacement.setLocation(localDisplacementX, localDisplacementY);

        // Rotate back displacement to get global displacement
        AffineTransform rotationTransform = AffineTransform.getRotateInstance(moveState.initialPlaceHolderBoundingBox.getAngle(), 0.0, 0.0);

        // Return the global displacement
        rotationTransform.transform(localDisplacement, realGlobalDisplacement);

        // Re-apply the constraint with the displacement
        BoundingBox placeHolderBB = getPlaceHolderBoundingBox();

        // This is the only place the new width and height are written. The position is kept here
        // and set by the caller afterwards, which reads the size back from the box, so this call
        // must come before the caller's getPlaceHolderBoundingBox.
        movePlaceHolder(
            placeHolderBB.getX(),
            placeHolderBB.getY(),
            newWidth, newHeight,
            placeHolderBB.getAngle());
    }

    /**
     * Returns the point guides hit by the current vertex plus every dimension guide whose size
     * matches the current width and height within 0.001.
     */
    protected Set<Guide> snappedGuides() {

        // Draw the guides
        Set<Guide> guides = SnappingStrategy.snappedGuides(controller, moveState.guides, getPlaceHolderBoundingBox().globalCoordinate(vertexIndex));

        // Get the new dimensions of the place holder
        BoundingBox newBB = getPlaceHolderBoundingBox();

        // Check whether we are snapping by dimension guideline
        DimensionGuide.Dimensions currentDimensions = new DimensionGuide.Dimensions(newBB.getWidth(), newBB.getHeight());

        // Compute snapped candidates by dimension guide
        List<SnappingCandidate> snappingCandidates = SnappingStrategy.snappingCandidates(controller, moveState.guides,
            new DimensionSnappingHint(currentDimensions, 0.001));

        // Add all candidates
        for (SnappingCandidate snappingCandidate : snappingCandidates) {
            guides.add(snappingCandidate.getGuide());
        }

        return guides;
    }

    private Point2D translate(Point2D point, Point2D offset) {

        return translate(point, offset.getX(), offset.getY());
    }

    private Point2D translate(Point2D point, double offsetX, double offsetY) {

        return new Point2D.Double(point.getX() + offsetX, point.getY() + offsetY);
    }

    @Override
    public void applyMove() {

        super.applyMove();

        // Without a controller the move is still applied, but no change event is fired.
        if (controller != null) {
            controller.fireModelChangedEvent(false);
        }
    }

    @Override
    public Cursor getCursor() {

        switch (vertexIndex) {
            case 0: {
                return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
            }
            case 1: {
                return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
            }
            case 2: {
                return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
            }
            // Index 3 and any out-of-range index get the south-west cursor.
            default: {
                return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
            }
        }
    }

    @Override
    public void draw(Graphics2D g2d, Guide.HighlightState highlightState) {

        // Handles are hidden while the place holder is moving.
        if (placeHolder.isMoving()) {
            return;
        }

        // The graphics transform is replaced by the handle's own, so the oval is drawn at 0,0 in
        // the rotated box. The transform and colour are restored at the end. The int casts
        // truncate the size, so 9.0 gives 9.
        BoundingBox bb = boundingBox();

        // Save the color
        Color oldColor = g2d.getColor();

        // Save the old graphics transformation
        AffineTransform graphicsTransform = g2d.getTransform();

        // Position the rectangle in boundingbox
        g2d.setTransform(bb.affineTransform(graphicsTransform));

        if (highlightState == Guide.HighlightState.highlighted) {
            g2d.setColor(Application.COLOR_PHOTO_IN_PRESS_ORANGE_LIGHT);
        }
        else {
            g2d.setColor(Application.COLOR_PHOTO_IN_PRESS_ORANGE_DARK);
        }

        // Draw under the origin
        g2d.fillOval(0, 0, (int) bb.getWidth(), (int) bb.getHeight());

        g2d.setColor(Color.BLACK);
        g2d.setStroke(new BasicStroke(2f));

        // Draw upon the g2d position
        g2d.drawOval(0, 0, (int) bb.getWidth(), (int) bb.getHeight());

        // Restore the old graphics transformation
        g2d.setTransform(graphicsTransform);

        // Restore the old color
        g2d.setColor(oldColor);
    }
}
