/*
 * Measures how far an angle in radians lies from angle guides, and decides whether it is within a
 * tolerance of one. Other guide types never snap and get Double.MAX_VALUE.
 */
package com.ixvitec.bookdesigner.freestyleeditor.snapping;

import com.ixvitec.bookdesigner.freestyleeditor.guides.AngleGuide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.Guide;

public class AngleSnappingHint implements SnappingHint {
	private double angle;

	private double threshold;

	public AngleSnappingHint(double angle, double threshold) {
		this.angle = angle;
		// The tolerance is reduced modulo π and made non-negative: 4 becomes about 0.858, and
		// -0.05 becomes 0.05.
		this.threshold = Math.abs(threshold % Math.PI);
	}

	public boolean wouldSnap(Guide candidateGuide) {
		if (candidateGuide instanceof AngleGuide) {
			return Math.abs(distance(candidateGuide)) <= threshold;
		}
		return false;
	}

	public double distance(Guide guide) {
		if (guide instanceof AngleGuide) {
			double guideAngle = ((AngleGuide) guide).getAngle();
			// Test for absolute angle diff <= threshold
			double absoluteAngleDiff = Math.abs(angle) - Math.abs(guideAngle);
			// When the magnitudes are close, return that difference with the sign of angle: -0.5
			// against -0.48 gives -0.02.
			if (Math.abs(absoluteAngleDiff) <= threshold) {
				double distanceAbs = Math.abs(angle) - Math.abs(guideAngle);
				double sign = angle > 0 ? +1 : -1;
				return sign * distanceAbs;
			} else {
				// Otherwise wrap the plain difference into [-π, π]: angle 6.2 against guide 0.1
				// gives 6.1, and minus 2π that is about -0.18.
				double TWO_PI = 2.0d * Math.PI;
				double distance = (angle - guideAngle) % TWO_PI;
				if (distance > Math.PI) {
					distance -= TWO_PI;
				} else if (distance < -Math.PI) {
					distance += TWO_PI;
				}
				return distance;
			}
		}
		return Double.MAX_VALUE;
	}
}
