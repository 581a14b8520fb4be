/*
 * Page shadow styles with a string lookup: get maps the exact name of one of the three constants
 * back to that constant.
 */
package com.ixvitec.bookdesigner.enums;

public class EnumPageShadow {

	public static final EnumPageShadow NONE = new EnumPageShadow("none");
	public static final EnumPageShadow BLACK_BOTTOM_RIGHT_BLUR = new EnumPageShadow("black-bottom-right-blur");
    public static final EnumPageShadow BLACK_BOTTOM_RIGHT_BLUR_PHOTOS_ONLY = new EnumPageShadow("black-bottom-right-blur-photos-only");

	private final String enum_name;
	
	private EnumPageShadow(String name) {
		this.enum_name = name;
	}

	public static EnumPageShadow get(String shadowname ) {
		
		EnumPageShadow shadowStyle = null;
		
		// For a null name the comparisons are skipped and get returns null. Any string that
		// matches no constant also gives null, including one in a different case such as "None".
		if ( shadowname != null) {
			// NONE is a real constant named "none", so a null result from get means an unknown
			// name, not the absence of a shadow.
			if (shadowname.equals(EnumPageShadow.NONE.toString()) ) { shadowStyle = EnumPageShadow.NONE; } 
			else if (shadowname.equals(EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR.toString()) ) { shadowStyle = EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR; }
            else if (shadowname.equals(EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR_PHOTOS_ONLY.toString()) ) { shadowStyle = EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR_PHOTOS_ONLY; }
		}
		
		return shadowStyle;
	}
	
	@Override
	public String toString() {
		return enum_name;
	}
}
