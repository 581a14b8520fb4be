/*
 * Main application views, each labelled with a spaced phrase that toString returns, such as "edit
 * book view".
 */
package com.ixvitec.bookdesigner.enums;

public class EnumMainView {
	
	public static final EnumMainView EDIT_BOOK = new EnumMainView("edit book view");
	public static final EnumMainView SELECT_PHOTO = new EnumMainView("select photo view");
	public static final EnumMainView ORDER_TAB = new EnumMainView("order tab view");
	public static final EnumMainView SUPPORT_TAB = new EnumMainView("support tab view");
	public static final EnumMainView PREVIEW_MAPS = new EnumMainView("preview view");
	
	private final String enum_name;
	
	/**
	 * The constructor is protected rather than private, so a subclass or code in this package can
	 * create further instances; the five constants here are not necessarily the whole set.
	 */
	protected EnumMainView(String name) {
		this.enum_name = name;
	}
	
	@Override
	public String toString() {
		return enum_name;
	}

}
