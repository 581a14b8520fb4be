/*
 * Holds the factors that scale reference-image pixels to output pixels for one bounding box, and
 * picks one per axis by ratio type. Free ratio scales each axis on its own, fixed ratio uses the
 * smaller factor on both, and fixed size ignores the box and uses only the point scale and dpi.
 */
package com.ixvitec.bookdesigner.plugins.datadriven;

import com.ixvitec.bookdesigner.book.BoundingBox;

import java.awt.Dimension;

public class Ratios {
	private final double ratioX;
	private final double ratioY;
	private final double fixedRatio;
	private final double pixelPerPointScale;

	public enum RatioTypes {
		fixedRatio, freeRatio, fixedSize
	}

	public double getRatioX(RatioTypes ratioType, double dpi) {
		return getRatio(ratioType, true, dpi);
	}

	public double getRatioY(RatioTypes ratioType, double dpi) {
		return getRatio(ratioType, false, dpi);
	}

	/**
	 * Example for fixedSize: 2 pixels per point at 300 dpi gives 2*72/300 = 0.48. A null type
	 * throws NullPointerException at the switch.
	 */
	private double getRatio(RatioTypes ratioType, boolean isXAxis, double dpi) {
		switch (ratioType) {
		case freeRatio:
			return isXAxis ? ratioX : ratioY;
		case fixedRatio:
			return fixedRatio;
		case fixedSize:
			return pixelPerPointScale * 72 / dpi;
		default:
			assert (false);
			return 0;
		}
	}

	Ratios(double ratioX, double ratioY, double fixedRatio, double pixelPerPointScale) {
		this.ratioX = ratioX;
		this.ratioY = ratioY;
		this.fixedRatio = fixedRatio;
		this.pixelPerPointScale = pixelPerPointScale;
	}

	/**
	 * Example: a 200x100 point box at 2 pixels per point is 400x200 pixels; against an 800x800
	 * reference this gives ratioX 0.5, ratioY 0.25 and fixedRatio 0.25.
	 */
	public static Ratios create(double pixelPerPointScale, BoundingBox bb, Dimension referencePhotoDimension) {
		double bbScaledWidth = bb.getWidth() * pixelPerPointScale;
		double bbScaledHeight = bb.getHeight() * pixelPerPointScale;
		
		double ratioX = bbScaledWidth  / referencePhotoDimension.getWidth();
		double ratioY = bbScaledHeight / referencePhotoDimension.getHeight();
		
		double fixedRatio = Math.min(ratioX, ratioY);
		
		return new Ratios(ratioX, ratioY, fixedRatio, pixelPerPointScale);
	}

	public double getRatioX() {
		return ratioX;
	}

	public double getRatioY() {
		return ratioY;
	}

	public double getFixedRatio() {
		return fixedRatio;
	}

	public double getPixelPerPointScale() {
		return pixelPerPointScale;
	}
}
