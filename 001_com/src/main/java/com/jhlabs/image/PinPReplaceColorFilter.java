/*
 * A per-pixel filter that paints every pixel one fixed color, either keeping each pixel's own
 * alpha or using the alpha of the target color.
 */
package com.jhlabs.image;

import java.awt.Color;

/**
 * A filter which replaces all pixels with a given color
 */
public class PinPReplaceColorFilter extends PointFilter {
	
	int destColorRGB;
	private boolean preserveAlpha;
	
	public PinPReplaceColorFilter( ) {
		this( Color.WHITE, true );
	}
	
	public PinPReplaceColorFilter( Color destColor, boolean preserveAlpha) {
		destColorRGB = destColor.getRGB();
		this.preserveAlpha = preserveAlpha;
		// Allowed because the output never depends on pixel position.
		canFilterIndexColorModel = true;
	}
	
	public int filterRGB(int x, int y, int rgb) {
		// For example, input 0x80123456 with white gives 0x80FFFFFF; without preserveAlpha it
		// gives 0xFFFFFFFF.
		if (preserveAlpha) {
			int a = rgb & 0xff000000;
			return a | (destColorRGB & 0xffffff);
		} else
			return destColorRGB;
			
	}

	public String toString() {
		return "Colors/Replace color...";
	}
}
