/*
 * Tests whether a point lies within a threshold distance of line guides, comparing squared
 * distances so that wouldSnap needs no square root. The distance method takes the root only when
 * asked, and other guide types never snap.
 */
package com.ixvitec.bookdesigner.freestyleeditor.snapping;

import com.ixvitec.bookdesigner.freestyleeditor.guides.Guide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.LineGuide;

import java.awt.geom.Point2D;

public class PointSnappingHint implements SnappingHint {
	private Point2D point;

	private double thresholdSquared;

	public PointSnappingHint(Point2D point, double threshold) {
		// Copying keeps later changes to the caller's point from affecting this hint.
		this.point = new Point2D.Double(point.getX(), point.getY());
		// Squaring makes the sign of threshold irrelevant: -5 and 5 both give 25.
		this.thresholdSquared = threshold * threshold;
	}

	public boolean wouldSnap(Guide candidateGuide) {
		if (candidateGuide instanceof LineGuide) {
			return distanceSquared((LineGuide) candidateGuide) <= thresholdSquared;
		}
		return false;
	}

	public double distance(Guide guide) {
		if (guide instanceof LineGuide) {
			return Math.sqrt(distanceSquared((LineGuide) guide));
		}
		return Double.MAX_VALUE;
	}

	private double distanceSquared(LineGuide lineGuide) {
		return lineGuide.distanceSquared(point);
	}
}
