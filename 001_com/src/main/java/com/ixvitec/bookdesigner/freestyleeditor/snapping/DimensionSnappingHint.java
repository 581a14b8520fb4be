/*
 * Compares a width and height pair against dimension guides: a horizontal guide is measured
 * against the width and a vertical one against the height. The signed difference is checked
 * against the threshold, and non-dimension guides never snap and get Double.MAX_VALUE.
 */
package com.ixvitec.bookdesigner.freestyleeditor.snapping;

import com.ixvitec.bookdesigner.freestyleeditor.guides.DimensionGuide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.Guide;

public class DimensionSnappingHint implements SnappingHint {
	private DimensionGuide.Dimensions dimensions;

	private double threshold;

	public DimensionSnappingHint(DimensionGuide.Dimensions dimensions, double threshold) {
		this.dimensions = dimensions;
		this.threshold = threshold;
	}

	public boolean wouldSnap(Guide candidateGuide) {
		if (candidateGuide instanceof DimensionGuide) {
			return Math.abs(distance(candidateGuide)) <= threshold;
		}
		return false;
	}

	public double distance(Guide guide) {
		if (guide instanceof DimensionGuide) {
			double dim = ((DimensionGuide) guide).getDimension();
			switch (((DimensionGuide) guide).getOrientation()) {
			case horizontal:
				// A width of 100 against a guide at 97 gives 3, which is within a threshold of 5.
				return dimensions.width - dim;
			case vertical:
				return dimensions.height - dim;
			}
		}
		// Also reached when the orientation matches neither case.
		return Double.MAX_VALUE;
	}
}
