/*
 * A per-pixel filter that converts each pixel to HSB, replaces its hue with a fixed value and
 * converts back, keeping saturation, brightness and the original alpha.
 */
package com.jhlabs.image;

import java.awt.Color;

/**
 * A filter which sets the hue of all pixels to a given value
 */
public class PinPHueFilter extends PointFilter {
	
	public float hue;
	
	/**
	 * Scratch buffer reused on every call instead of allocating.
	 */
	private float[] hsb = new float[3];

	public PinPHueFilter() {
		this(0f);
	}
	
	public PinPHueFilter( float hue) {
		this.hue = hue;
		// Allowed because the result depends only on the color, never on x or y.
		canFilterIndexColorModel = true;
	}
	
	public float getHue() {
		return hue;
	}

	public void setHue(float hue) {
		this.hue = hue;
	}

	public int filterRGB(int x, int y, int rgb) {
		int a = rgb & 0xff000000;
		int r = ( rgb >> 16 ) & 0xff ;
		int g = ( rgb >> 8 ) & 0xff ;
		int b = rgb & 0xff ;
		
	    Color.RGBtoHSB(r, g, b, hsb);
	    
		// Gray pixels have saturation 0, so they stay gray whatever the hue.
		hsb[0] = hue;
	    rgb = Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
	    
		// Alpha is taken from the input, since HSBtoRGB always returns an opaque value.
		return a | (rgb & 0xffffff);
	}

	public String toString() {
		return "Colors/Set Hue...";
	}
}
