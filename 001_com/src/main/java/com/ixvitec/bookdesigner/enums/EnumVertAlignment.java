/*
 * Vertical alignment choices with a case-insensitive lookup, unlike EnumBorder.get and
 * EnumPageShadow.get, which need an exact match.
 */
package com.ixvitec.bookdesigner.enums;

public class EnumVertAlignment {

	public static final EnumVertAlignment TOP = new EnumVertAlignment("top");
	public static final EnumVertAlignment BOTTOM = new EnumVertAlignment("bottom");
	public static final EnumVertAlignment CENTER = new EnumVertAlignment("center");
	
	private final String enum_name;
	
	private EnumVertAlignment(String name) {
		this.enum_name = name;
	}
	
	@Override
	public String toString() {
		return enum_name;
	}

	public static EnumVertAlignment get(String name) {

		if ( name != null ) {

			// Lower-casing first makes the lookup ignore case, so "Top" or "TOP" returns TOP. This
			// works only because every constant's name is already lowercase.
			name = name.toLowerCase();

			if ( name.equals(TOP.toString()) ) {
				return TOP;
			} else if ( name.equals(BOTTOM.toString()) ) {
				return BOTTOM;
			} else if ( name.equals(CENTER.toString()) ) {
				return CENTER;
			}

		}

		// Reached for null or for any name that matches none of the three, e.g. "middle".
		return null;
	}
}
