/*
 * Pairs a guide with the distance a snapping hint measured to it; SnappingStrategy sorts lists of
 * these by absolute distance and uses the first.
 */
package com.ixvitec.bookdesigner.freestyleeditor.snapping;

import com.ixvitec.bookdesigner.freestyleeditor.guides.Guide;

public class SnappingCandidate {
	private Guide guide;

	private double distance;

	public SnappingCandidate(Guide guide, double distance) {
		this.guide = guide;
		this.distance = distance;
	}

	public Guide getGuide() {
		return guide;
	}

	public double getDistance() {
		return distance;
	}

}
