/*
 * Four measurement units as the only instances of a class with a private constructor; toString
 * gives the lowercase unit word, e.g. "inch".
 */
package com.ixvitec.bookdesigner.enums;

public class EnumUnit {

	public static final EnumUnit POINT = new EnumUnit("point");
	public static final EnumUnit INCH = new EnumUnit("inch");
	public static final EnumUnit CENTIMETER = new EnumUnit("centimeter");
	public static final EnumUnit MILLIMETER = new EnumUnit("millimeter");
	
	private final String enum_name;
	
	private EnumUnit(String name) {
		this.enum_name = name;
	}

	@Override
	public String toString() {
		return enum_name;
	}
}
