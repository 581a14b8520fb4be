/*
 * Four page-navigation modes, the only instances of a class with a private constructor; toString
 * gives a spaced phrase such as "go at" rather than the field name.
 */
package com.ixvitec.bookdesigner.enums;

public class EnumGoToPage {

	public static final EnumGoToPage NEXT =new EnumGoToPage("go to next");
	public static final EnumGoToPage PREVIOUS =new EnumGoToPage("go to previous");
	public static final EnumGoToPage AT =new EnumGoToPage("go at");
	public static final EnumGoToPage FORCED_AT =new EnumGoToPage("forced go at");
	
	private final String enum_name;
	
	private EnumGoToPage(String name) {
		this.enum_name = name;
	}
	
	@Override
	public String toString() {
		return enum_name;
	}
}
