/*
 * The seven instances, fixed by the private constructor, are the ordinary page plus six cover
 * variants. toString gives a descriptive label, not the field name.
 */
package com.ixvitec.bookdesigner.enums;

/**
 * 
 * Enum to define the type of Page in the book.
 * 
 */
public class EnumPageType {

	public static final EnumPageType BOOK_PAGE = new EnumPageType("regular photo page");
	
	// Various kind of cover pages
	public static final EnumPageType FRONT_COVER_OPEN_DIECUT 	= new EnumPageType("front cover page open (die-cut)");
	/**
	 * The front cover has three open variants (die-cut, die-cut leather and plain), while the back
	 * cover has only one open and one closed form.
	 */
	public static final EnumPageType FRONT_COVER_OPEN_DIECUT_LEATHER 	= new EnumPageType("front cover page open (die-cut leather)");
	public static final EnumPageType FRONT_COVER_OPEN_PLAIN 	= new EnumPageType("front cover page open (plain cover)");
	public static final EnumPageType FRONT_COVER_CLOSE 		= new EnumPageType("front cover page close");
	
	public static final EnumPageType BACK_COVER_OPEN 		= new EnumPageType("back cover page open");
	public static final EnumPageType BACK_COVER_CLOSE 		= new EnumPageType("back cover page close");
	
	private final String enum_name;
	
	private EnumPageType( String name ) {
		this.enum_name = name;
	}

	@Override
	public String toString() {
		return enum_name;
	}
}
