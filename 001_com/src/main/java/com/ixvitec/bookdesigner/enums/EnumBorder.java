/*
 * Type-safe set of photo border styles, built as a class with a private constructor so the nine
 * public constants are the only instances and can be compared with ==. Each instance carries a
 * hyphenated name that toString returns, and get maps such a name back to its constant, so a
 * border can be stored as text and read back.
 */
package com.ixvitec.bookdesigner.enums;

public class EnumBorder {

	public static final EnumBorder BLACK_HAIRLINE = new EnumBorder("black-hairline");
	public static final EnumBorder BLACK_BAND = new EnumBorder("black-band");
	public static final EnumBorder WHITE_HAIRLINE = new EnumBorder("white-hairline");
	public static final EnumBorder WHITE_BAND = new EnumBorder("white-band");
	public static final EnumBorder TWO_HAIRLINES = new EnumBorder("two-hairlines");
	public static final EnumBorder THREE_HAIRLINES = new EnumBorder("three-hairlines");
	public static final EnumBorder BLACK_CORNER = new EnumBorder("black-corner");
	public static final EnumBorder SOFT_SHADOW = new EnumBorder("soft-shadow");
	public static final EnumBorder NONE = new EnumBorder("none");
	
	/**
	 * Set once by the constructor; it is both the text toString shows and the key get matches
	 * against.
	 */
	private final String enum_name;
	
	private EnumBorder(String name) {
		this.enum_name = name;
	}

	/**
	 * @param bordername name of one of
	 *          EnumBorder.BLACK_HAIRLINE,
     *          EnumBorder.BLACK_BAND,
     *          EnumBorder.WHITE_HAIRLINE,
     *          EnumBorder.WHITE_BAND,
     *          EnumBorder.TWO_HAIRLINES, 
     *          EnumBorder.THREE_HAIRLINES,
     *          EnumBorder.BLACK_CORNER,
     *          EnumBorder.SOFT_SHADOW,
     *          EnumBorder.NONE 
	 * @return the matching border, or null if none matches
	 */
	public static EnumBorder get(String bordername ) {
		
		EnumBorder border = null;
		
		// A null name skips every comparison and falls through to return null, the same result as
		// a name that matches nothing.
		if ( bordername != null ) {
			
			// Matching uses equals, so it is exact and case-sensitive: "black-band" gives
			// BLACK_BAND, while "Black-Band" gives null. A constant added above needs its own
			// branch in this chain, or get will never return it.
			if ( bordername.equals(EnumBorder.BLACK_HAIRLINE.toString()) ) border = EnumBorder.BLACK_HAIRLINE; 
			else if ( bordername.equals(EnumBorder.BLACK_BAND.toString()) ) border = EnumBorder.BLACK_BAND;
			else if ( bordername.equals(EnumBorder.WHITE_HAIRLINE.toString()) ) border = EnumBorder.WHITE_HAIRLINE;
			else if ( bordername.equals(EnumBorder.WHITE_BAND.toString()) ) border = EnumBorder.WHITE_BAND;
			else if ( bordername.equals(EnumBorder.TWO_HAIRLINES.toString()) ) border = EnumBorder.TWO_HAIRLINES;
			else if ( bordername.equals(EnumBorder.THREE_HAIRLINES.toString()) ) border = EnumBorder.THREE_HAIRLINES; 
			else if ( bordername.equals(EnumBorder.BLACK_CORNER.toString()) ) border = EnumBorder.BLACK_CORNER;
			else if ( bordername.equals(EnumBorder.SOFT_SHADOW.toString()) ) border = EnumBorder.SOFT_SHADOW;
			else if ( bordername.equals(EnumBorder.NONE.toString()) ) border = EnumBorder.NONE;

		}
		
		return border;
	}

	@Override
	public String toString() {
		return enum_name;
	}
}
