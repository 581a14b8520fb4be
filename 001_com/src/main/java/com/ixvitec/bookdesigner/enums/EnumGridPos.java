/*
 * Nine anchor positions on a three-by-three grid: the rows top, center and bottom crossed with the
 * columns left, center and right. The middle cell is named plain CENTER, not CENTER_CENTER.
 */
package com.ixvitec.bookdesigner.enums;

public class EnumGridPos {

	public static final EnumGridPos TOP_LEFT =new EnumGridPos("TOP_LEFT");
	public static final EnumGridPos TOP_CENTER =new EnumGridPos("TOP_CENTER");
	public static final EnumGridPos TOP_RIGHT =new EnumGridPos("TOP_RIGHT");
	
	public static final EnumGridPos CENTER_LEFT =new EnumGridPos("CENTER_LEFT");
	public static final EnumGridPos CENTER =new EnumGridPos("CENTER");
	public static final EnumGridPos CENTER_RIGHT =new EnumGridPos("CENTER_RIGHT");
	
	public static final EnumGridPos BOTTOM_LEFT =new EnumGridPos("BOTTOM_LEFT");
	public static final EnumGridPos BOTTOM_CENTER =new EnumGridPos("BOTTOM_CENTER");
	public static final EnumGridPos BOTTOM_RIGHT =new EnumGridPos("BOTTOM_RIGHT");
	
	/**
	 * Each constant's string equals its field name, and with the private constructor these nine
	 * constants are the only instances.
	 */
	private final String enum_name;
	
	private EnumGridPos(String name) {
		this.enum_name = name;
	}
	
	@Override
	public String toString() {
		return enum_name;
	}
}
