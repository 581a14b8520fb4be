/*
 * Fixed set of four rectangle corners: the private constructor allows only the four constants to
 * exist, so they can be compared by identity, and toString returns each constant's name.
 */
package com.ixvitec.bookdesigner.util;

public class ComparisonCorner {

	public static final ComparisonCorner TOP_LEFT = new ComparisonCorner("TOP_LEFT");
	public static final ComparisonCorner TOP_RIGHT = new ComparisonCorner("TOP_RIGHT");
	public static final ComparisonCorner BOTTOM_LEFT = new ComparisonCorner("BOTTOM_LEFT");
	public static final ComparisonCorner BOTTOM_RIGHT = new ComparisonCorner("BOTTOM_RIGHT");

	private final String enum_name;
	
	private ComparisonCorner(String name) {
		this.enum_name = name;
	}
	
	public String toString() {
		return enum_name;
	}
	
}
