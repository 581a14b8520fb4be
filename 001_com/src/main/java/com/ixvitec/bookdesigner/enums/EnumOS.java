/*
 * Operating-system identifiers, each labelled with the product name that toString returns, such as
 * "Windows XP".
 */
package com.ixvitec.bookdesigner.enums;

public class EnumOS {
	public static final EnumOS UNKNOWN 		= new EnumOS("unknown");
	
	public static final EnumOS WINDOWS_95 = new EnumOS("Windows 95");
	public static final EnumOS WINDOWS_98 = new EnumOS("Windows 98");
	public static final EnumOS WINDOWS_ME = new EnumOS("Windows Me");
	public static final EnumOS WINDOWS_NT = new EnumOS("Windows NT");
	public static final EnumOS WINDOWS_2000 = new EnumOS("Windows 2000");
	public static final EnumOS WINDOWS_XP = new EnumOS("Windows XP");
	public static final EnumOS WINDOWS_VISTA = new EnumOS("Windows Vista");
	public static final EnumOS WINDOWS_7 = new EnumOS("Windows 7");
	
	public static final EnumOS MAC_OS_X = new EnumOS("Mac OS X");
	
	/**
	 * OS_LIST holds every constant except UNKNOWN, in declaration order. A scan of this list for a
	 * match therefore never yields UNKNOWN, and a scan that finds nothing ends without a result.
	 */
	public static final EnumOS OS_LIST[] = new EnumOS[]{
		WINDOWS_95,
		WINDOWS_98,
		WINDOWS_ME,
		WINDOWS_NT,
		WINDOWS_2000,
		WINDOWS_XP,
		WINDOWS_VISTA,
		WINDOWS_7,
		MAC_OS_X
	};

	private final String enum_name;
	
	private EnumOS(String name) {
		this.enum_name=name;
	}

	@Override
	public String toString() {
		return enum_name;
	}
}
