/*
 * Three page-display modes, the only instances of a class with a private constructor; toString
 * returns a label such as "two page view".
 */
package com.ixvitec.bookdesigner.enums;

/**
 * 
 * Control what book pages to show on screen.
 * 
 */
public class EnumPageView {
	
	public static final EnumPageView SINGLE_PAGE = new EnumPageView("single page view");
	public static final EnumPageView TWO_PAGE = new EnumPageView("two page view");
	public static final EnumPageView ALL_PAGES = new EnumPageView("all pages view");
	
	private final String enum_name;
	
	private EnumPageView(String name) {
		this.enum_name = name;
	}
	
	@Override
	public String toString() {
		return enum_name;
	}
}
