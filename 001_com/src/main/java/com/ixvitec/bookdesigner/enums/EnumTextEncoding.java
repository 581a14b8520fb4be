/*
 * Five text-encoding families, each identified by a single lowercase word, except
 * TRADITIONAL_CHINESE, whose string starts with a capital T. There is no lookup method, so any
 * case-sensitive comparison against these names has to use that exact spelling.
 */
package com.ixvitec.bookdesigner.enums;

public class EnumTextEncoding {

	public static final EnumTextEncoding EUROPEAN = new EnumTextEncoding("european");
	public static final EnumTextEncoding JAPANESE = new EnumTextEncoding("japanese");
	public static final EnumTextEncoding KOREAN = new EnumTextEncoding("korean");
	public static final EnumTextEncoding SIMPLIFIED_CHINESE = new EnumTextEncoding("simplifiedchinese");
	public static final EnumTextEncoding TRADITIONAL_CHINESE = new EnumTextEncoding("Traditionalchinese");
	
	private final String enum_name;
	
	private EnumTextEncoding(String name) {
		this.enum_name = name;
	}

	@Override
	public String toString() {
		return enum_name;
	}
}
