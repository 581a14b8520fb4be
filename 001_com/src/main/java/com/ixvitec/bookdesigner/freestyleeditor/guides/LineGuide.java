/*
 * Represents an infinite guide line through two points, optionally tied to a placeholder. It
 * supports drawing, snapping, distance queries, parallel and collinear tests, and intersection.
 * The direction vector vec is fixed at construction, after any mirroring, and draw, isParallelTo,
 * isCollinearWith and intersection all rely on it. Equality means the same placeholder instance
 * and collinear lines. hashCode hashes only the placeholder, so collinear duplicates fall in the
 * same Set bucket and collapse. Subclasses change only the colour through setupStroke and add
 * markers on top of draw.
 */
package com.ixvitec.bookdesigner.freestyleeditor.guides;

import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.util.Geometry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class LineGuide implements Guide {

	protected Line2D.Double line;

	protected PlaceHolder placeHolder;

	protected Point2D vec;

	public LineGuide(PlaceHolder placeHolder, Point2D point1, Point2D point2,
			double mirroredWidth) {
		super();
		
		// Identical points are rejected because vec would be a zero vector with no direction.
		if (point1.getX() == point2.getX() && point1.getY() == point2.getY())
			throw new IllegalArgumentException("point1 and point2 cannot be the same point");
		
		this.placeHolder = placeHolder;
		if (mirroredWidth >= 0) {
			// Mirroring reflects x about mirroredWidth and keeps y. With mirroredWidth 600, x=50
			// becomes 550.
			this.line = new Line2D.Double(new Point2D.Double(mirroredWidth - point1.getX(), point1.getY()), new Point2D.Double(mirroredWidth - point2.getX(), point2.getY()));
		} else {
			this.line = new Line2D.Double(point1, point2);
		}
		// Points from P1 to P2 and is computed after mirroring, so it matches the stored line.
		this.vec = new Point2D.Double(line.x2 - line.x1, line.y2 - line.y1);
	}
	
	public LineGuide(PlaceHolder placeHolder, Point2D point1, Point2D point2) {
		this(placeHolder, point1, point2, -1);
	}
	
	@Override
	public PlaceHolder getAssociatedPlaceHolder() {
		return placeHolder;
	}

	@Override
	public void draw(Graphics2D g2d, HighlightState highlightState) {
		// The line is clipped against the left and right edges of the clip bounds, each treated as
		// a vertical line with direction (0, clip height). If either intersection is null, a
		// vertical line at x1 spanning the clip height is drawn instead.
		Rectangle bounds = g2d.getClipBounds();
		// The colour must be chosen before drawing; the base version changes it only when
		// highlighted, otherwise the Graphics2D's current colour is kept.
		setupStroke(g2d, highlightState);
		Point2D left = Geometry.intersection(line, vec, new Line2D.Double(
				bounds.getX(), bounds.getY(), bounds.getX(),
				bounds.getY() + bounds.height), new Point2D.Double(
				0, bounds.height));
		Point2D right = Geometry.intersection(line, vec, new Line2D.Double(
				bounds.getX() + bounds.getWidth(), bounds.getY(), bounds.getX()
				+ bounds.getWidth(), bounds.getY() + bounds.height),
				new Point2D.Double(0, bounds.height));
		if (left != null && right != null) {
			g2d.drawLine((int) left.getX(), (int) left.getY(),
					(int) right.getX(), (int) right.getY());
		} else {
			g2d.drawLine((int) line.getX1(), (int) (bounds.getY()),
					(int) line.getX1(),
					(int) (bounds.getY() + bounds.getHeight()));
		}
	}

	protected void setupStroke(Graphics2D g2d, HighlightState highlightState) {
		if (highlightState == HighlightState.highlighted) {
			g2d.setColor(Color.GREEN);
		}
	}

	/**
	 * ptLineDistSq measures to the infinite line, not the segment between the two points.
	 */
	public double distanceSquared(Point2D point) {
		return line.ptLineDistSq(point);
	}

	public boolean isParallelTo(LineGuide other) {
		return Geometry.isParallelTo(vec, other.vec);
	}

	/**
	 * Collinear means parallel and with the other line's first point within a squared distance of
	 * EPSILON, that is, a distance of about 0.01.
	 */
	public boolean isCollinearWith(LineGuide other) {
		double distance = line.ptLineDistSq(other.line.getP1());
		return Geometry.isParallelTo(vec, other.vec) && distance <= EPSILON;
	}

	public boolean isLeftOf(LineGuide other) {
		// Only the other line's first point is tested; a positive relativeCCW decides the result.
		return line.relativeCCW(other.line.getP1()) > 0;
	}

	public Point2D intersection(LineGuide other) {
		Line2D otherLine = other.line;
		// Rebuilt from the other line's endpoints, which gives the same vector as other.vec.
		Point2D otherVec = new Point2D.Double(otherLine.getX2()
				- otherLine.getX1(), otherLine.getY2() - otherLine.getY1());
		return Geometry.intersection(line, vec, otherLine, otherVec);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof LineGuide))
			return false;
		LineGuide other = (LineGuide) obj;
		// The tolerant test lets near-identical guides for one placeholder count as equal, so a
		// Set keeps one of them.
		return placeHolder == other.placeHolder && isCollinearWith(other);
	}

	private volatile int hashCode;

	/**
	 * Only the placeholder is hashed; a null placeholder contributes 0. This keeps the hash
	 * consistent with equals, which compares lines only up to tolerance.
	 */
	public int hashCode() {
		int result = hashCode;
		if (result == 0) {
			result = 17;
			result = 31 * result
					+ (placeHolder == null ? 0 : placeHolder.hashCode());
			hashCode = result;
		}
		return result;
	}

	/**
	 * Projects the point onto the infinite line.
	 */
	public Point2D snap(Point2D point) {
		return Geometry.closestPointOnLine(line, point);
	}
}
