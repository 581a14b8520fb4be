package com.ixvitec.bookdesigner.util;

import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class Geometry {

    /** Use to compare 2 doubles. */
    public static final double DOT_EPSILON = 0.001;

    /**
     * @param angleRadians
     *            Angle of rotation.
     * @return An @link{AffineTransform} performing a rotation transform of the
     *         given angle around the origin.
     */
    public static AffineTransform rotationTransform(double angleRadians) {
        return AffineTransform.getRotateInstance(angleRadians);
    }

    /**
     * @param angleRadians
     *            Angle of rotation.
     * @param rotationCenter
     *            Point around which to rotate. In "document" 0,0 coordinates.
     * @param translation
     *            The translation needed to be performed.
     * @return An @link{AffineTransform} performing a rotation transform of the
     *         given angle around the given point.
     */
    public static AffineTransform rotationTransform(double angleRadians,
            Point2D rotationCenter, Point2D translation) {
        // Same as the four-argument form with no parent transform.
        return rotationTransform(angleRadians, rotationCenter, translation,
                null);
    }

    /**
     * Creates a new AffineTransform where a given rotation is modeled as a
     * series of 3 @link{AffineTransform}.
     * 
     * @param angleRadians
     *            Angle of rotation.
     * @param rotationCenter
     *            Point around which to rotate. In "document" 0,0 coordinates.
     * @param translation
     *            The translation needed to be performed. In "document"
     *            coordinates.
     * @param parentTransform
     *            If a parent transform exists, it will be concatenate with this
     *            rotation.
     * @return An @link{AffineTransform} performing a rotation transform of the
     *         given angle around the given point.
     */
    public static AffineTransform rotationTransform(double angleRadians,
            Point2D rotationCenter, Point2D translation,
            AffineTransform parentTransform) {
        // Each AffineTransform call here applies before the earlier ones when mapping a point. The
        // result is parent(translation + center + R(p - center)). For example, with an angle of
        // pi/2, center (10,0) and no translation, the point (11,0) maps to (10,1).
        double rotationCenterX = rotationCenter.getX();
        double rotationCenterY = rotationCenter.getY();
        AffineTransform transform = new AffineTransform();
        if (parentTransform != null) {
            transform.concatenate(parentTransform);
        }
        transform.translate(translation.getX(), translation.getY());
        transform.translate(rotationCenterX, rotationCenterY);
        transform.rotate(angleRadians);
        transform.translate(-rotationCenterX, -rotationCenterY);

        return transform;
    }

    /**
     * Creates an inverse AffineTransform for the given rotation transform.
     * 
     * @param angleRadians
     *            Angle of rotation.
     * @param rotationCenter
     *            Point around which to rotate. In "document" 0,0 coordinates.
     * @param position
     *            The current position of the object. In "document"
     *            coordinates.
     * @param parentTransform
     *            If a parent transform exists, it will be concatenate with this
     *            rotation.
     * @return An @link{AffineTransform} performing an inverse-rotation transform
     *         of the given angle around the given point.
     */
    public static AffineTransform inverseRotationTransform(
            double angleRadians, Point2D rotationCenter, Point2D position,
            AffineTransform parentTransform) {
        // Translation and rotation alone are always invertible. Only a singular parent leads to
        // the assert, and with assertions off it returns null.
        try {
            return rotationTransform(angleRadians, rotationCenter, position,
                    parentTransform).createInverse();
        } catch (NoninvertibleTransformException e) {
            assert (false);
        }
        return null;

    }

    /**
     * Creates an inverse AffineTransform for the given rotation transform.
     * 
     * @param angleRadians
     *            Angle of rotation.
     * @param rotationCenter
     *            Point around which to rotate. In "document" 0,0 coordinates.
     * @param position
     *            The current position of the object. In "document"
     *            coordinates.
     * @return An @link{AffineTransform} performing an inverse-rotation transform
     *         of the given angle around the given point.
     */
    public static AffineTransform inverseRotationTransform(
            double angleRadians, Point2D rotationCenter, Point2D position) {
        return inverseRotationTransform(angleRadians, rotationCenter,
                position, null);
    }

    /**
     * @param a
     *            A double. Must be scalar (i.e. not infinite or NaN).
     * @param b
     *            A double. Must be scalar (i.e. not infinite or NaN).
     * @return true if the 2 given given numbers differ by less than epsilon,
     *         false otherwise.
     */
    public static boolean equalsWithEpsilon(double a, double b, double epsilon) {
        // The test is strict, so a difference of exactly epsilon counts as unequal.
        return (Math.abs(a - b) < epsilon);
    }

    /**
     * Dots otherVec with thisVec turned by 90 degrees, which is their cross product. It is not
     * normalized, so the tolerance scales with the vector lengths. (1,0) and (2,0.0004) give
     * 0.0004 and count as parallel, and a zero vector is parallel to everything.
     */
    public static boolean isParallelTo(Point2D thisVec, Point2D otherVec) {
        Point2D perpendicularVec = new Point2D.Double(thisVec.getY(),
                -thisVec.getX());

        double dot = perpendicularVec.getX() * otherVec.getX()
                + perpendicularVec.getY() * otherVec.getY();

        return (Math.abs(dot) <= DOT_EPSILON);

    }

    /**
     * @return null if lines are parallels, the intersection point otherwise.
     */
    public static Point2D intersection(Line2D thisLine, Point2D thisVec,
            Line2D otherLine, Point2D otherVec) {
        // Lines are treated as infinite, defined by their first point and the given direction. X2
        // and Y2 are never read.
        if (isParallelTo(thisVec, otherVec)) {
            return null;
        }

        double v1_x1 = thisLine.getX1();
        double v1_y1 = thisLine.getY1();

        double v2_x1 = otherLine.getX1();
        double v2_y1 = otherLine.getY1();

        double v3_x = v2_x1 - v1_x1;
        double v3_y = v2_y1 - v1_y1;

        double perProductP1 = (v3_x * otherVec.getY()) - (v3_y * otherVec.getX());

        double perProductP2 = (thisVec.getX() * otherVec.getY())
                - (thisVec.getY() * otherVec.getX());

        // This solves p1 + t*v1 = p2 + s*v2 with t = cross(p2-p1, v2) / cross(v1, v2). The divisor
        // is the negated value isParallelTo() tested, so its magnitude exceeds DOT_EPSILON here.
        // For example, p1 (0,0) with v1 (1,0) and p2 (5,-3) with v2 (0,1) give t = 5, so the
        // result is (5,0).
        double ratio = perProductP1 / perProductP2;

        double crossingX = v1_x1 + (thisVec.getX() * ratio);
        double crossingY = v1_y1 + (thisVec.getY() * ratio);

        return new Point2D.Double(crossingX, crossingY);
    }

    /**
     * @return The point on the line that is closest to the given point and
     *         that hits the line at a 90 degree angle
     */
    public static Point2D closestPointOnLine(Line2D.Double line, Point2D point) {

        double xDelta = line.x2 - line.x1;
        double yDelta = line.y2 - line.y1;

        if ((xDelta == 0) && (yDelta == 0)) {
            throw new IllegalArgumentException(
                    "p1 and p2 cannot be the same point");
        }

        // u is not clamped, so the result can lie beyond either end point. For example, the line
        // (0,0)-(10,0) and the point (15,3) give u = 1.5, so the result is (15,0).
        double u = (((point.getX() - line.x1) * xDelta) + ((point.getY() - line.y1) * yDelta))
                / ((xDelta * xDelta) + (yDelta * yDelta));

        final Point2D closestPoint = new Point2D.Double(line.x1 + (u * xDelta),
                line.y1 + (u * yDelta));

        return closestPoint;
    }

    public static Point2D normalize(Point2D v) {
        // A NaN component returns (1,1), whose length is the square root of 2, not 1. A zero
        // vector goes on to divide 0 by 0 and gives NaN components.
        if (Double.isNaN(v.getX()) || Double.isNaN(v.getY())) {
            double norm = Math.sqrt(1.0);
            return new Point2D.Double((1.0 / norm), (1.0 / norm));
        }

        double norm = Math.sqrt((v.getX() * v.getX()) + (v.getY() * v.getY()));
        return new Point2D.Double((v.getX() / norm), (v.getY() / norm));
    }

    /**
     * @param v1
     * @param v2
     * @return Angle 2D between 2 vectors, in clockwise for v1.
     */
    public static double angleBetween(Point2D v1, Point2D v2) {
        Point2D v1Norm = normalize(v1);
        Point2D v2Norm = normalize(v2);

        // The sign comes from the cross product. Zero cross products, for equal or opposite
        // vectors, take the negative sign.
        double sign = (((v1Norm.getX() * v2Norm.getY()) - (v1Norm.getY() * v2Norm
                .getX())) > 0) ? 1.0 : -1.0;

        // The cap keeps the magnitude at least acos(0.9999), about 0.0141 rad. Equal vectors
        // therefore give about -0.0141 rather than 0.
        double dotProduct = Math.min(0.9999, (v1Norm.getX() * v2Norm.getX())
                + (v1Norm.getY() * v2Norm.getY()));

        final double angle = Math.acos(dotProduct) * sign;

        return angle;
    }

    /**
     * @param angleRad
     *            Angle in Rad
     * @return This angle in Degrees
     */
    public static double radToDeg(double angleRad) {
        // For example, pi gives 180.
        return (angleRad * 360) / (2 * Math.PI);
    }

    /**
     * @param angleDeg
     *            Angle in Deg
     * @return This angle in Radians
     */
    public static double degToRad(double angleDeg) {
        return (angleDeg * 2 * Math.PI) / 360;
    }

    /**
     * Returns a rectangle for the image to fit inside the target rectangle
     * WITHOUT stretching it (i.e. keeping ratios), centered in the target.
     * 
     * The rectangle returned here matches the target rectangle in width or
     * height and leaves empty space on the other side.
     */
    public static Rectangle2D fitRectangleKeepRatio(
            Rectangle2D origDimension, Rectangle2D targetDimension) {

        double newWidth;
        double newHeight;
        double newX;
        double newY;

        // Double.
        double origRatio = origDimension.getWidth() / origDimension.getHeight();
        double targetRatio = targetDimension.getWidth()
                / targetDimension.getHeight();

        // Every result is rounded to whole units. For example, a 400x200 image in the target
        // (0,0,300,300) gives a 300x150 rectangle at y = 75.
        if (origRatio >= targetRatio) {
            // Image is wider or equal, compared to target rectangle
            // ratio: fill the width, centered vertically.

            newWidth = Math.round(targetDimension.getWidth());
            newHeight = Math.round(newWidth * origDimension.getHeight()
                    / origDimension.getWidth());

            newX = Math.round(targetDimension.getX());
            newY = Math.round(targetDimension.getY()
                    + ((targetDimension.getHeight() - newHeight) / 2.0));

        } else {
            // Image is taller compared to target rectangle ratio:
            // fill the height, centered horizontally.

            newHeight = Math.round(targetDimension.getHeight());
            newWidth = Math.round(newHeight * origDimension.getWidth()
                    / origDimension.getHeight());

            newY = Math.round(targetDimension.getY());
            newX = Math.round(targetDimension.getX()
                    + ((targetDimension.getWidth() - newWidth) / 2.0));
        }
        return new Rectangle2D.Double(newX, newY, newWidth, newHeight);

    }

    /**
     * Returns a rectangle for the image to cover the whole target rectangle,
     * WITHOUT stretching it vertically OR horizontally (i.e. keeping ratios),
     * centered in the target.
     * 
     * The rectangle returned here matches the target rectangle in width or
     * height and exceeds it on the other side.
     */
    public static Rectangle2D stretchRectangleKeepRatio(
            Rectangle2D origDimension, Rectangle2D targetDimension) {

        double newHeight;
        double newWidth;
        double newX;
        double newY;

        // Double.
        double origRatio = origDimension.getWidth() / origDimension.getHeight();
        double targetRatio = targetDimension.getWidth()
                / targetDimension.getHeight();

        // The same 400x200 image in the target (0,0,300,300) gives a 600x300 rectangle at x =
        // -150, overflowing both sides equally.
        if (origRatio >= targetRatio) {
            // Image is wider compared to target rectangle:
            // fill the height, exceed the width.

            newHeight = Math.round(targetDimension.getHeight());
            newWidth = Math.round(newHeight * origDimension.getWidth()
                    / origDimension.getHeight());

            newY = Math.round(targetDimension.getY());
            newX = Math.round(targetDimension.getX()
                    + ((targetDimension.getWidth() - newWidth) / 2.0));

        } else {
            // Image is taller compared to target rectangle:
            // fill the width, exceed the height.

            newWidth = Math.round(targetDimension.getWidth());
            newHeight = Math.round(newWidth * origDimension.getHeight()
                    / origDimension.getWidth());

            newX = Math.round(targetDimension.getX());
            newY = Math.round(targetDimension.getY()
                    + ((targetDimension.getHeight() - newHeight) / 2.0));

        }

        return new Rectangle2D.Double(newX, newY, newWidth, newHeight);

    }

}
