/*
 * Represents a guide line tied to a placeholder. On top of the base line, it draws an unlabelled
 * dashed marker spanning the gap between the line and the box's nearest corner. The marker starts
 * where the box centre projects onto the line and runs along the line's normal. If that normal
 * points away from the box, the marker is shifted to the opposite side.
 */
package com.ixvitec.bookdesigner.freestyleeditor.guides;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.bookdesigner.util.graphics.Drawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class PlaceHolderMarginLineGuide extends LineGuide {
	private static final boolean DEBUG_DISPLAY = false;
	private double marginInPoints;
	
	public PlaceHolderMarginLineGuide(PlaceHolder placeHolder, 
			Point2D point1, Point2D point2, double marginInPoints, double mirroredWidth) {
		super(placeHolder, point1, point2, mirroredWidth);
		this.marginInPoints = marginInPoints;
	}
	
	@Override
	protected void setupStroke(Graphics2D g2d, HighlightState highlightState) {
		if (highlightState == HighlightState.highlighted) {
			g2d.setColor(Color.BLUE);
		}
	}
	
	public void draw(Graphics2D g2d, HighlightState highlightState) {
		super.draw(g2d, highlightState);
		PlaceHolder placeHolder = getAssociatedPlaceHolder();
		// The box centre is computed from its x, y, width and height, then projected onto the line
		// to give the marker origin.
		BoundingBox bb = placeHolder.getBoundingBox();
		Point2D bbCenter = new Point2D.Double(bb.getX() + bb.getWidth() / 2, 
						bb.getY() + bb.getHeight() / 2);
		
		Point2D origin = Geometry.closestPointOnLine(line, bbCenter);

		// Takes the minimum squared distance over the four corners from globalCoordinate(0..3),
		// then its square root. Squared distances of 400 and 900 give 20.
		double distance = Double.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			double dist = line.ptLineDistSq(bb.globalCoordinate(i));
			distance = Math.min(distance, dist);
		}
		distance = Math.sqrt(distance);
		
		Point2D v1 = new Point2D.Double(1, 0);
		// vec rotated by 90° gives the line's normal; angleBetween measures it from the x axis,
		// and an angle below -π/2 is shifted by π.
		Point2D v2 = new Point2D.Double(vec.getY(), -vec.getX());
		double angle = Geometry.angleBetween(v1, v2);

		if (angle < -Math.PI/2) {
			angle += Math.PI;
		}
		
		double ox = origin.getX();
		double oy = origin.getY();
		double offsetX = 0;
		AffineTransform tr = new AffineTransform();
		tr.rotate(angle);
		// A test endpoint lies `distance` along the normal from the origin. If the box centre and
		// this endpoint have opposite relativeCCW signs, offsetX of -distance moves the marker to
		// span from -distance to 0.
		Point2D endPointTr = tr.transform(new Point2D.Double(distance, 0), null);
		endPointTr.setLocation(endPointTr.getX() + origin.getX(), endPointTr.getY() + origin.getY());
		// marker would point away from the place holder, so draw it on the other side
		if (line.relativeCCW(bbCenter) * line.relativeCCW(endPointTr) < 0) {
			offsetX = -distance;
		}
		
		// Translate to the origin, rotate onto the normal, then apply the side offset; the
		// caller's transform is restored after drawing.
		AffineTransform oldTr = g2d.getTransform();
		tr = g2d.getTransform();
		tr.translate(ox, oy);
		tr.rotate(angle);
		tr.translate(offsetX, 0);
		g2d.setTransform(tr);

		Drawing.drawDashedDistanceMarker(g2d, null, distance);
		
		g2d.setTransform(oldTr);
	}
}
