package com.jhlabs.image;

/**
 * A filter which turns an image into a black shadow mask: every pixel becomes black, with its
 * alpha scaled so that a fully opaque pixel gets the given shadow alpha
 */
public class PinPShadowMaskFilter extends PointFilter {
	
	private int shadowAlpha;
	
	public PinPShadowMaskFilter( int shadowAlpha ) {
		this.shadowAlpha = shadowAlpha;
		canFilterIndexColorModel = true;
	}
	
	public int filterRGB(int x, int y, int rgb) {
		// Alpha 255 becomes shadowAlpha, alpha 0 stays 0; the color is dropped.
		int a = rgb >>> 24;
		return ((a * shadowAlpha / 255) << 24);
	}

	public String toString() {
		return "Colors/Shadow mask...";
	}
}
