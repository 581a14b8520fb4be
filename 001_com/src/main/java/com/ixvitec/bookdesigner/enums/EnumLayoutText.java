package com.ixvitec.bookdesigner.enums;

/**
 *
 * Define if a certain page layout design will have at least one caption box or not.
 * 
 */
public class EnumLayoutText {

	public static final EnumLayoutText WITH_TEXT =new EnumLayoutText("layouts with text");
	public static final EnumLayoutText WITHOUT_TEXT =new EnumLayoutText("layouts without text");
	/**
	 * DONT_CARE is a third state, so a test against WITH_TEXT alone cannot treat every other value
	 * as WITHOUT_TEXT.
	 */
	public static final EnumLayoutText DONT_CARE =new EnumLayoutText("layouts text don't care");
	
	private final String enum_name;
	
	private EnumLayoutText(String name) {
		this.enum_name = name;
	}
	
	@Override
	public String toString() {
		return enum_name;
	}
}
