/*
 * Represents a page-level guide line with no placeholder, built from margins stored in page
 * metadata and drawn in light orange, or red when highlighted. When highlighted it also draws a
 * dashed distance marker labelled with the margin. The marker runs from the line to the nearer
 * clip edge. addGuides parses the metadata into horizontal and vertical instances and adds them to
 * the caller's set.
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
import java.util.Map;
import java.util.Set;

public class PageDesignModeGuide extends LineGuide {
	private double marginInPoints;

	public PageDesignModeGuide(Point2D point1, Point2D point2,
			double marginInPoints, double mirroredWidth) {
		// A null placeholder means equality among these guides depends only on collinearity.
		super(null, point1, point2, mirroredWidth);
		this.marginInPoints = marginInPoints;
	}

	@Override
	protected void setupStroke(Graphics2D g2d, HighlightState highlightState) {
		if (highlightState == HighlightState.highlighted) {
			g2d.setColor(Color.RED);
		} else {
			g2d.setColor(Application.COLOR_PHOTO_IN_PRESS_ORANGE_LIGHT);
		}
	}
	
	public void draw(Graphics2D g2d, HighlightState highlightState) {
		super.draw(g2d, highlightState);
		Rectangle bounds = g2d.getClipBounds();
		double angle;
		double ox, oy;
		double distance;
		// The same edge intersections as LineGuide.draw; whether both exist decides if the guide
		// is treated as horizontal or vertical.
		Point2D left = Geometry.intersection(line, vec, new Line2D.Double(
				bounds.getX(), bounds.getY(), bounds.getX(),
				bounds.getY() + bounds.height), new Point2D.Double(
				0, bounds.height));
		Point2D right = Geometry.intersection(line, vec, new Line2D.Double(
				bounds.getX() + bounds.getWidth(), bounds.getY(), bounds.getX()
				+ bounds.getWidth(), bounds.getY() + bounds.height),
				new Point2D.Double(0, bounds.height));
		// A horizontal guide gets a marker rotated by -90° at the midpoint of the visible line. In
		// the lower half, the distance is measured to the bottom and the origin is the bottom
		// edge: with a height of 800 and a line at 700, the distance is 100 and oy is 800. In the
		// upper half, the origin is the top distance itself.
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
			// A vertical guide gets an unrotated marker at half the clip height. In the right half
			// it starts at the line and runs to the right edge: with a width of 600 and x1 of 550,
			// the distance is 50. In the left half it runs from 0 to x1.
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
		// Two copies are taken: one is kept for restoring, the other is translated and rotated.
		AffineTransform saved = g2d.getTransform();
		AffineTransform tr = g2d.getTransform();
		tr.translate(ox, oy);
		tr.rotate(angle);
		g2d.setTransform(tr);
		
		if (highlightState == HighlightState.highlighted) {
			// The label appears only when highlighted, with the margin formatted as a whole
			// number.
			String str = String.format("%.0f", marginInPoints);
			Drawing.drawDashedDistanceMarker(g2d, str, distance);
		}
		g2d.setTransform(saved);
	}
	
	/**
	 * A null metadata map adds nothing. Each comma-separated entry is trimmed and parsed with
	 * Integer.parseInt, so an empty or non-integer entry throws NumberFormatException. For
	 * example, "36, 72" under page_guides_h yields horizontal guides at y=36 and y=72. The second
	 * point, 100 units away, only fixes the direction.
	 */
	public static void addGuides(Map<String, String> metadata, Set<Guide> guides, double mirroredWidth) {
		if (metadata != null) {
			String page_guide_h = metadata.get("page_guides_h");
			String page_guide_v = metadata.get("page_guides_v");
			if (page_guide_h != null) {
				String[] split = page_guide_h.split(",");
				for (String s: split) {
					int margin = Integer.parseInt(s.trim());
					PageDesignModeGuide guide = new PageDesignModeGuide(
							new Point2D.Double(0, margin),
							new Point2D.Double(100, margin), margin, mirroredWidth);
					guides.add(guide);
				}
			}
			
			if (page_guide_v != null) {
				String[] split = page_guide_v.split(",");
				for (String s: split) {
					int margin = Integer.parseInt(s.trim());
					PageDesignModeGuide guide = new PageDesignModeGuide(
							new Point2D.Double(margin, 0),
							new Point2D.Double(margin, 100), margin, mirroredWidth);
					guides.add(guide);
				}
			}
		}
	}
}
