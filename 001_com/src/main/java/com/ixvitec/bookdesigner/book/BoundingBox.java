package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.util.Geometry;

import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Bounding box, coordinates in points
 */
public class BoundingBox {

    /**
     * Target units for convert. Stored values are always in points.
     */
    public enum Units {
        POINT,
        INCH,
        CENTIMETER,
        MILLIMETER
    }

    /**
     * Present even an empty bounding box ( width=0, height=0), for purposes of representing the
     * potential location of an object to be placed in it.
     */
    private Point2D.Double position;   // top left corner
    /**
     * Unrotated size in points. The rotation is applied on top of it, never baked into width or
     * height.
     */
    private double width;
    private double height;

    /**
     * Rotation angle in radians
     */
    private double angleRadians;

    /**
     * Angle defaults to 0, so the box is axis-aligned.
     */
    public BoundingBox(double upperLeftX, double upperLeftY, double width, double height) {
        this.position = new Point2D.Double(upperLeftX, upperLeftY);
        this.width = width;
        this.height = height;
        this.angleRadians = 0;
    }

    public BoundingBox(double upperLeftX, double upperLeftY, double width, double height, double angleRadians) {
        this(upperLeftX, upperLeftY, width, height);
        this.angleRadians = angleRadians;
    }

    /**
     * Clone the object passed as parameter
     *
     * @param other the object to clone, must not be <code>null</code>
     */
    public BoundingBox(BoundingBox other) {
        this.position = new Point2D.Double(other.position.x, other.position.y);
        this.width = other.width;
        this.height = other.height;
        this.angleRadians = other.angleRadians;
    }

    /**
     * Clone other and then scale all component by the pixel quality
     *
     * @param other        the object to clone
     * @param pixelQuality the scale factor
     */
    public BoundingBox(BoundingBox other, double pixelQuality) {
        // Only lengths are scaled. A uniform scale leaves the rotation angle unchanged.
        this.position = new Point2D.Double(other.position.x * pixelQuality, other.position.y * pixelQuality);
        this.width = other.width * pixelQuality;
        this.height = other.height * pixelQuality;
        this.angleRadians = other.angleRadians;
    }


    /**
     * p0 is where the top-left corner lands once the box is rotated by angle about its center; the
     * stored position is the unrotated top-left.
     */
    public static BoundingBox fromRotatedCoordinates(Point2D p0, double width, double height, double angle) {
        Point2D p0t = getPositionFromGlobalP0(p0, width, height, angle);
        return new BoundingBox(p0t.getX(), p0t.getY(), width, height, angle);
    }

    /**
     * Mirrors horizontally inside a span of mirroredWidth: x' = mirroredWidth - x - width, angle
     * negated. Example: span 600, x 50, width 100 gives x' 450. A negative span returns the same
     * instance, not a copy.
     */
    public static BoundingBox flip(BoundingBox other, double mirroredWidth) {
        if (mirroredWidth >= 0) {
            return new BoundingBox(mirroredWidth - other.getX() - other.getWidth(),
                    other.getY(), other.getWidth(), other.getHeight(), -other.getAngle());
        }
        return other;
    }

    /**
     * Get the Affine transform matrix of the bounding box relatively to its own position
     */
    public AffineTransform affineTransform() {
        return affineTransform(null);
    }

    /**
     * Get the Affine transform matrix of the bounding box relatively to its own position
     * and then relative to the provided transform if it is not null
     *
     * @param parentTransform relative to which the affine transform must be. Can be null
     *                        if the affine transform must be relative to its own position
     */
    public AffineTransform affineTransform(AffineTransform parentTransform) {
        return Geometry.rotationTransform(angleRadians, localCenter(), position, parentTransform);
    }

    /**
     * Get the inverse Affine transform matrix of the bounding box relatively to its own position
     */
    public AffineTransform inverseAffineTransform() {
        return Geometry.inverseRotationTransform(angleRadians, localCenter(), position);
    }

    public Point2D getPositionFromGlobalP0(Point2D globalP0) {
        return getPositionFromGlobalP0(globalP0, this.width, this.height, angleRadians);
    }

    /**
     * The transform chain reduces to p0 + R(angle)·a - a, where a = (width/2, height/2). Example:
     * 100x50 at angle pi gives p0 - (100, 50), because a half turn puts the top-left corner where
     * the bottom-right was.
     */
    private static Point2D getPositionFromGlobalP0(Point2D globalP0, double width, double height, double angle) {
        double anchorX = width / 2;
        double anchorY = height / 2;
        AffineTransform transform = new AffineTransform();
        transform.translate(globalP0.getX(), globalP0.getY());
        transform.translate(-anchorX, -anchorY);
        transform.rotate(angle);
        transform.translate(anchorX, anchorY);
        transform.rotate(-angle);
        transform.translate(-globalP0.getX(), -globalP0.getY());
        return transform.transform(globalP0, null);
    }

    /**
     * Uses 72 pt per inch and 28.35 pt per cm (about 72/2.54). Example: 144 pt is 2 in. POINT or
     * any other value, including null, returns the input unchanged.
     */
    public static double convert(double pointValue, Units units) {
        if (units == Units.INCH) {
            return pointValue / 72.0;
        } else if (units == Units.CENTIMETER) {
            return pointValue / 28.35;
        } else if (units == Units.MILLIMETER) {
            return pointValue / 2.835;
        } else {
            return pointValue;
        }
    }

    public final double getX() {
        return position.x;
    }

    public final double getY() {
        return position.y;
    }

    public double getX(Units units) {
        return convert(position.x, units);
    }

    public double getY(Units units) {
        return convert(position.y, units);
    }

    public final double getWidth() {
        return width;
    }

    public double getWidth(Units units) {
        return convert(width, units);
    }

    public final double getHeight() {
        return height;
    }

    public double getHeight(Units units) {
        return convert(height, units);
    }

    /**
     * Corners run clockwise from top-left in the box's own unrotated frame. When assertions are
     * disabled, an index outside 0..3 returns null instead of failing.
     */
    public Point2D localCoordinate(int cornerIndex) {
        assert (cornerIndex >= 0 && cornerIndex <= 3);
        final Point2D result;
        switch (cornerIndex) {
            case 0: //top-left
                result = new Point2D.Double(0, 0);
                break;
            case 1: // top-right
                result = new Point2D.Double(width, 0);
                break;
            case 2: // bottom-right
                result = new Point2D.Double(width, height);
                break;
            case 3: // bottom-left
                result = new Point2D.Double(0, height);
                break;
            default:
                result = null;
        }
        return result;
    }

    public double getAngle() {
        return angleRadians;
    }

    public Point2D globalCoordinate(int cornerIndex) {
        assert (cornerIndex >= 0 && cornerIndex <= 3);
        Point2D localCoord = localCoordinate(cornerIndex);
        AffineTransform transform = affineTransform();
        Point2D result = transform.transform(localCoord, null);
        return result;
    }

    /**
     * Axis-aligned rectangle enclosing all four rotated corners. It starts as a zero-size
     * rectangle at corner 0 so that each add grows it only as far as the corners require.
     */
    public Rectangle2D globalBoundingBox() {
        AffineTransform transform = affineTransform();
        Point2D p0 = transform.transform(localCoordinate(0), null);
        Point2D p1 = transform.transform(localCoordinate(1), null);
        Point2D p2 = transform.transform(localCoordinate(2), null);
        Point2D p3 = transform.transform(localCoordinate(3), null);
        Rectangle2D bounds = new Rectangle2D.Double(p0.getX(), p0.getY(), 0, 0);
        bounds.add(p1);
        bounds.add(p2);
        bounds.add(p3);
        return bounds;
    }

    public Point2D localCenter() {
        return new Point2D.Double(width / 2, height / 2);
    }

    public Point2D globalCenter() {
        AffineTransform transform = affineTransform();
        Point2D localCenter = localCenter();
        return transform.transform(localCenter, null);
    }

    /**
     * Check if the point is contained inside this rotated BoundingBox
     *
     * @return <code>true</code> if the point is contained and <code>false</code> if not
     */
    public boolean contains(Point2D point) {

        // Maps the point into the box's unrotated local frame, where a plain axis-aligned test is
        // enough. Right and bottom edges are exclusive, so a zero-width or zero-height box
        // contains nothing.
        Point2D rotatedPoint = this.inverseAffineTransform().transform(point, null);
        Rectangle2D.Double rec = new Rectangle2D.Double(0, 0, this.getWidth(), this.getHeight());
        return rec.contains(rotatedPoint);
    }

    /**
     * Check if the provided object is a BoundingBox whose size, position and angle are within THRESHOLD of this one
     *
     * @param obj The object to compare to this
     * @return true if the provided object has a very close equality to this BoundingBox, false otherwise
     */
    public boolean isEqualWithEpsilon(Object obj) {
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof BoundingBox))
            return false;
        BoundingBox other = (BoundingBox) obj;

        // The same tolerance is used for lengths in points and for the angle in radians.
        final double THRESHOLD = 0.01;

        return Geometry.equalsWithEpsilon(width, other.width, THRESHOLD) &&
                Geometry.equalsWithEpsilon(height, other.height, THRESHOLD) &&
                (position == null ? other.position == null :
                        (Geometry.equalsWithEpsilon(position.x, other.position.x, THRESHOLD) &&
                                Geometry.equalsWithEpsilon(position.y, other.position.y, THRESHOLD))) &&
                Geometry.equalsWithEpsilon(angleRadians, other.angleRadians, THRESHOLD);
    }

    /**
     * Check if any part of the rotated bounding box is overlapping with this bounding box
     *
     * @return true if there is an overlap
     */
    public boolean globalOverlaps(BoundingBox bbox) {

        // Corners are taken in index order so that consecutive pairs form the four edges.
        Point2D p0 = this.globalCoordinate(0), p1 = this.globalCoordinate(1),
                p2 = this.globalCoordinate(2), p3 = this.globalCoordinate(3);

        // Create couples of points composing the bounding box lines
        Line2D[] lines = {new Line2D.Double(p0, p1), new Line2D.Double(p1, p2), new Line2D.Double(p2, p3), new Line2D.Double(p3, p0)};

        Point2D op0 = bbox.globalCoordinate(0), op1 = bbox.globalCoordinate(1),
                op2 = bbox.globalCoordinate(2), op3 = bbox.globalCoordinate(3);

        Line2D[] olines = {new Line2D.Double(op0, op1), new Line2D.Double(op1, op2), new Line2D.Double(op2, op3), new Line2D.Double(op3, op0)};

        // Check if any of the bounding box lines intersect
        for (Line2D line : lines) {
            for (Line2D oline : olines) {
                // intersectsLine also reports touching endpoints and collinear overlap, so boxes
                // sharing only an edge count as overlapping.
                if (line.intersectsLine(oline)) {
                    return true;
                }
            }
        }

        // Overlap unless some edge has all corners of the other box on the same side
        boolean allInside = true;
        for (Line2D oline : olines) {
            if (oline.relativeCCW(p0) < 0 && oline.relativeCCW(p1) < 0 && oline.relativeCCW(p2) < 0 && oline.relativeCCW(p3) < 0) {
                allInside = false;
                break;
            }
        }
        if (allInside)
            return true;
        else {
            allInside = true;
            for (Line2D line : lines) {
                if (line.relativeCCW(op0) < 0 && line.relativeCCW(op1) < 0 && line.relativeCCW(op2) < 0 && line.relativeCCW(op3) < 0) {
                    allInside = false;
                    break;
                }
            }
            return allInside;
        }
    }
}
