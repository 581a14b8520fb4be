/*
 * Provides the circular rotation handle drawn above a placeholder and turns mouse drags into a new
 * placeholder angle. The handle's box is derived from the placeholder's rotated box, so it follows
 * the placeholder as it turns. While dragging, moveTo measures the angle swept around the
 * placeholder's centre as it was when the drag began, adds it to the starting angle, wraps the sum
 * into [-π, π], snaps it against the collected guides and moves the placeholder with unchanged
 * position and size. applyMove then notifies the controller when one is set.
 */
package com.ixvitec.bookdesigner.freestyleeditor.manipulators;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.freestyleeditor.FreeStyleController;
import com.ixvitec.bookdesigner.freestyleeditor.guides.AngleGuide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.Guide;
import com.ixvitec.bookdesigner.freestyleeditor.snapping.SnappingStrategy;
import com.ixvitec.bookdesigner.util.Geometry;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Set;

public class RotationManipulator extends Manipulator {
    /**
     * When true, moveTo prints its angles and draw traces lines from the initial centre to the
     * initial and current mouse positions.
     */
    private static boolean DEBUG_DISPLAY = false;

    public RotationManipulator(FreeStyleController controller, PlaceHolder placeHolder, boolean isMirror) {
        super(controller, placeHolder, isMirror);
    }

    /**
     * Handle size in the placeholder's local units; draw uses WIDTH as the circle's diameter and
     * the remaining HEIGHT - WIDTH (6.25) for the stem below it.
     */
    private static double WIDTH = 25;
    private static double HEIGHT = 31.25;

    @Override
    public BoundingBox boundingBoxInternal() {
        return createBoundingBox(getPlaceHolderBoundingBox());
    }

    public static BoundingBox createBoundingBox(BoundingBox placeHolderBB) {
        AffineTransform transform = placeHolderBB.affineTransform();
        // Centres the handle horizontally and lifts it HEIGHT above the top edge; a 100-wide
        // placeholder gives (37.5, -31.25), so the handle's bottom meets the top edge at its
        // midpoint.
        Point2D handlePoint = new Point2D.Double((placeHolderBB.getWidth() - WIDTH) / 2, -HEIGHT);
        Point2D handlePointGlobal = transform.transform(handlePoint, null);
        // The handle box takes the placeholder's angle so it turns together with the placeholder.
        return BoundingBox.fromRotatedCoordinates(handlePointGlobal, WIDTH, HEIGHT, placeHolderBB.getAngle());
    }

    @Override
    public void buildGuides(PlaceHolder placeHolder, Set<Guide> guides) {
        addAngleGuides(placeHolder, guides);

        // Snap guides are built only for the placeholder this handle manipulates: every 30° from
        // 0° to 180°, then 45°, 90° and 135°, then 15°.
        if (isAssociatedPlaceHolder(placeHolder)) {
            for (int angleOffset = 0; angleOffset <= 180; angleOffset += 30) {
                guides.add(new AngleGuide(placeHolder, degToRad(angleOffset), getMirroredWidth()));
            }
            for (int angleOffset = 45; angleOffset < 180; angleOffset += 45) {
                guides.add(new AngleGuide(placeHolder, degToRad(angleOffset), getMirroredWidth()));
            }
            // Additional guide at 15 degrees
            guides.add(new AngleGuide(placeHolder, degToRad(15), getMirroredWidth())); 
        }
    }

    private static double degToRad(double deg) {
        return deg * Math.PI / 180.0;
    }

    /**
     * Last mouse position seen by moveTo, read only by the debug drawing.
     */
    private Point2D debugMoveCurrentMousePosition;

    @Override
    public Set<Guide> moveTo(Point2D newMousePosition) {
        // Both vectors start at the centre of the box captured when the drag began, so the delta
        // is always measured from the drag's start rather than summed per event.
        Point2D initialVector = new Point2D.Double(moveState.initialMousePosition.getX() - moveState.initialPlaceHolderBoundingBox.globalCenter().getX(), moveState.initialMousePosition.getY() - moveState.initialPlaceHolderBoundingBox.globalCenter().getY());
        Point2D currentVector = new Point2D.Double(newMousePosition.getX() - moveState.initialPlaceHolderBoundingBox.globalCenter().getX(), newMousePosition.getY() - moveState.initialPlaceHolderBoundingBox.globalCenter().getY());
        debugMoveCurrentMousePosition = newMousePosition;

        double angleDelta = Geometry.angleBetween(initialVector, currentVector);
        double newAngle = moveState.initialPlaceHolderBoundingBox.getAngle() + angleDelta;

        // Wraps into [-π, π]; a start of 170° plus a delta of 30° gives 200°, which becomes -160°.
        while (newAngle < -Math.PI) {
            newAngle += Math.PI * 2;
        }
        while (newAngle > Math.PI) {
            newAngle -= Math.PI * 2;
        }

        if (DEBUG_DISPLAY) {
            System.out.println("angleDelta = " + angleDelta);
            System.out.println("moveState.initialPlaceHolderBoundingBox.getAngle() = " + moveState.initialPlaceHolderBoundingBox.getAngle());
            System.out.println("newAngle = " + newAngle);
        }

        // Snapping runs after wrapping, so guides are compared against the normalized angle.
        newAngle = SnappingStrategy.snap(controller, moveState.guides, newAngle);

        BoundingBox placeHolderBB = getPlaceHolderBoundingBox();
        // Only the angle changes; x, y, width and height are passed back as they are.
        movePlaceHolder(placeHolderBB.getX(), placeHolderBB.getY(), placeHolderBB.getWidth(), placeHolderBB.getHeight(), newAngle);

        return snappedGuides();
    }

    protected Set<Guide> snappedGuides() {
        // Matches guides against the angle the placeholder now has, that is, after the snap in
        // moveTo.
        return SnappingStrategy.snappedGuides(controller, moveState.guides, getPlaceHolderBoundingBox().getAngle());
    }

    @Override
    public void draw(Graphics2D g2d, Guide.HighlightState highlightState) {
        // The handle is not drawn while the placeholder is moving.
        if (placeHolder.isMoving()) {
            return;
        }

        // Save old state
        Color oldColor = g2d.getColor();
        AffineTransform graphicsTransform = g2d.getTransform();
        Composite oldComposite = g2d.getComposite();

        // Draw handle
        BoundingBox bb = boundingBox();
        // Composing the handle's transform onto the current one makes (0,0) the handle's top-left
        // corner, so everything below is drawn rotated with it.
        g2d.setTransform(bb.affineTransform(graphicsTransform));
        if (highlightState == Guide.HighlightState.highlighted) {
            g2d.setColor(Application.COLOR_PHOTO_IN_PRESS_ORANGE_LIGHT);
        } else {
            g2d.setColor(Application.COLOR_PHOTO_IN_PRESS_ORANGE_DARK);
        }
        // The circle fills the top WIDTH units of the box, leaving the stem area underneath.
        g2d.fillOval(0, 0, (int) bb.getWidth(), (int) bb.getWidth());

        g2d.setColor(Color.GRAY);
        AngleGuide.drawAngleString(g2d, bb, Color.BLACK);

        g2d.setColor(Color.BLACK);
        g2d.setStroke(new BasicStroke(2));
        g2d.drawOval(0, 0, (int) bb.getWidth(), (int) bb.getWidth());
        Point2D bottomOfHandle = new Point2D.Double(bb.getWidth() / 2, bb.getWidth());
        // The stem runs from the circle's bottom (y = width) to the box bottom (y = height), where
        // it touches the placeholder's top edge.
        g2d.drawLine((int) (bb.getWidth() / 2), (int) (bb.getHeight()), (int) (bottomOfHandle.getX()), (int) (bottomOfHandle.getY()));

        // Restored before the debug lines, which use global coordinates.
        g2d.setTransform(graphicsTransform);

        // Restore old state
        g2d.setColor(oldColor);
        g2d.setComposite(oldComposite);

        if (DEBUG_DISPLAY && debugMoveCurrentMousePosition != null && moveState.initialPlaceHolderBoundingBox != null && moveState.initialMousePosition != null) {
            g2d.setColor(Color.GREEN);
            g2d.drawLine((int) moveState.initialPlaceHolderBoundingBox.globalCenter().getX(), (int) moveState.initialPlaceHolderBoundingBox.globalCenter().getY(), (int) moveState.initialMousePosition.getX(), (int) moveState.initialMousePosition.getY());
            g2d.setColor(Color.RED);
            g2d.drawLine((int) moveState.initialPlaceHolderBoundingBox.globalCenter().getX(), (int) moveState.initialPlaceHolderBoundingBox.globalCenter().getY(), (int) debugMoveCurrentMousePosition.getX(), (int) debugMoveCurrentMousePosition.getY());
        }
    }

    @Override
    public void applyMove() {
        super.applyMove();

        // The model-changed event is only fired when a controller is present.
        if (controller != null) {
            controller.fireModelChangedEvent(false);
        }
    }
}
