/*
 * Writes the name "Renée" to two files, one in UTF-8 and one in UTF-16.
 */
package com.ixvitec.bookdesigner;

import com.ixvitec.bookdesigner.util.Utilities;

public class UnicodeTest {
	public static void main(String[] args) {
		
		Utilities.writeUTF8("c:\\utf8_j.txt", "Ren\u00e9e");
		Utilities.writeUTF16("c:\\utf16bej.txt", "Ren\u00e9e");
		
	}
}
