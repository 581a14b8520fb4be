package com.ixvitec.bookdesigner.enums;

/**
 *
 * Used to determine if a page layout is LANDSCAPE (width > height ) or PORTRAIT ( width < height )
 * 
 */
public class EnumOrientation {

	/**
	 * A layout whose width equals its height fits neither description above, and there is no value
	 * for it.
	 */
	public static final EnumOrientation PORTRAIT =new EnumOrientation("portrait");
	public static final EnumOrientation LANDSCAPE =new EnumOrientation("landscape");
	
	private final String enum_name;
	
	private EnumOrientation(String name) {
		this.enum_name = name;
	}
	@Override
	public String toString() {
		return enum_name;
	}
}
