/*
 * Represents a page margin line with no placeholder, always drawn in blue with a dashed distance
 * marker between the line and the nearer clip edge. It places the marker the same way as
 * PageDesignModeGuide: rotated -90° at the midpoint of a horizontal line, or at half the clip
 * height for a vertical one. The numeric margin label appears only when Application.DESIGN_MODE is
 * set.
 */
package com.ixvitec.bookdesigner.freestyleeditor.guides;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.bookdesigner.util.graphics.Drawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class PageMarginLineGuide extends LineGuide {
	private double marginInPoints;
	
	public PageMarginLineGuide(Point2D point1, Point2D point2,
			double marginInPoints, double mirroredWidth) {
		// There is no placeholder, so equality reduces to collinearity with other placeholder-less
		// line guides.
		super(null, point1, point2, mirroredWidth);
		this.marginInPoints = marginInPoints;
	}
	
	@Override
	protected void setupStroke(Graphics2D g2d, HighlightState highlightState) {
		// The colour is blue in both highlight states.
		g2d.setColor(Color.BLUE);
	}
	
	public void draw(Graphics2D g2d, HighlightState highlightState) {
		super.draw(g2d, highlightState);
		Rectangle bounds = g2d.getClipBounds();
		double angle;
		double ox, oy;
		double distance;
		Point2D left = Geometry.intersection(line, vec, new Line2D.Double(
				bounds.getX(), bounds.getY(), bounds.getX(),
				bounds.getY() + bounds.height), new Point2D.Double(
				0, bounds.height));
		Point2D right = Geometry.intersection(line, vec, new Line2D.Double(
				bounds.getX() + bounds.getWidth(), bounds.getY(), bounds.getX()
				+ bounds.getWidth(), bounds.getY() + bounds.height),
				new Point2D.Double(0, bounds.height));
		// Same placement rule as PageDesignModeGuide: the origin and the distance come from
		// whichever half of the clip the line falls in.
		if (left != null && right != null) {
			angle = -Math.PI/2;
			Point2D center = new Point2D.Double((left.getX() + right.getX()) /2, 
					(left.getY() + right.getY()) / 2);
			ox = center.getX();
			if ((int)center.getY() > bounds.getHeight() / 2) {
				distance = (bounds.getHeight() - center.getY());
				oy = center.getY() + distance;
			} else {
				distance = center.getY();
				oy = distance;
			}
		} else {
			angle = 0;
			oy = bounds.getHeight() / 2;
			if ((int)line.getX1() > bounds.getWidth() / 2) {
				ox = line.getX1();
				distance = bounds.getWidth() - ox;
			} else {
				ox = 0;
				distance = line.getX1();
			}
		}
		AffineTransform oldTr = g2d.getTransform();
		AffineTransform tr = g2d.getTransform();
		tr.translate(ox, oy);
		tr.rotate(angle);
		g2d.setTransform(tr);
		
		// A null label is passed outside design mode; the marker line itself is still drawn.
		String str = null;
		if (Application.DESIGN_MODE) {
			str = String.format("%.0f", marginInPoints);
		}
		Drawing.drawDashedDistanceMarker(g2d, str, distance);
		g2d.setTransform(oldTr);
	}
}
