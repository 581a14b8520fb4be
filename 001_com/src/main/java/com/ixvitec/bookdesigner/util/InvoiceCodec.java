/*
 * Converts between full 29-character invoice numbers and a compact code, and back. encode checks
 * the number's length and checksum, then shortens each field: the year and month become hex,
 * leading zeros are dropped, and the state and type/color are swapped for letters from two lookup
 * tables. decode parses these variable-width fields back in the same order and rebuilds the
 * checksum with getCRCStr. Both tables are shared static state, filled on first use by either
 * direction. Invoices whose count starts with 3 hold a version in the checksum slot instead of a
 * CRC.
 */
package com.ixvitec.bookdesigner.util;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.CRC32;

public class InvoiceCodec {
	/**
	 * Maps a four-character type/color code to one letter; every letter is distinct, so
	 * getKeyForValue can reverse it.
	 */
	private static HashMap<String, String> typeColorTable = new HashMap<String, String>();
	/**
	 * Maps a four-letter CA state code to one letter from A to N; US and IN codes do not use it.
	 */
	private static HashMap<String, String> stateTable = new HashMap<String, String>();

	/**
	 * Feeds the bytes one at a time into java.util.zip.CRC32 and returns the unsigned 32-bit
	 * value.
	 */
	private static long getCRC32(byte bytes[]) {
		CRC32 crc32 = new CRC32();
		for( int i=0; i<bytes.length; i++) 
			crc32.update(bytes[i]);
		return crc32.getValue();
	}
	
	/**
	 * invoiceNoCRC is the invoice with its four checksum characters removed. When the count starts
	 * with 3, the slot holds a version: the given one, or 0001 by default. Otherwise it is the
	 * first four decimal digits of the CRC32, e.g. a CRC of 3141592653 gives 3141.
	 */
	private static String getCRCStr(String invoiceNoCRC, String version) {
		if(invoiceNoCRC.length() > 8 && invoiceNoCRC.charAt(7) == '3') {
			if(version != null) return version;
			else return "0001";
		}
		long crc = getCRC32(invoiceNoCRC.getBytes());
		return Long.toString(crc).substring(0, 4);
	}
	
	/**
	 * Expected layout is yyMMdd-cccc, four checksum characters, then -state-type-page, 29
	 * characters in all. Count-3 invoices skip the CRC check, and any exception counts as invalid.
	 */
	private static boolean isValideInvoiceNumber(String invoiceWithCRC) {
		try {
			int strLength = invoiceWithCRC.length();
			if(strLength != 29) return false;
			if(invoiceWithCRC.charAt(7) == '3') return true;
			// Removes characters 11 to 14, the checksum, so the CRC covers everything else, dashes
			// included.
			String invoiceNoCRC = new StringBuffer(strLength).append(invoiceWithCRC.substring(0,11)).append(invoiceWithCRC.substring(15,strLength)).toString();
			String crc = invoiceWithCRC.substring(11, 15);
			String crcStr = getCRCStr(invoiceNoCRC, null);
			return crc.equals(crcStr);
		}
		catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Fills both tables in one pass; callers invoke it only while a table is still empty.
	 */
	private static void populateStateTypeTable() {
		typeColorTable.put("0101", "A");typeColorTable.put("0102", "B"); typeColorTable.put("0103", "C");
		typeColorTable.put("0104", "D");typeColorTable.put("0105", "E"); typeColorTable.put("0170", "F");
		typeColorTable.put("0171", "G");typeColorTable.put("0172", "H"); typeColorTable.put("0201", "I");
		typeColorTable.put("0202", "J");typeColorTable.put("0203", "K"); typeColorTable.put("0204", "L");
		typeColorTable.put("0205", "M");typeColorTable.put("0106", "N"); typeColorTable.put("0107", "O");
		typeColorTable.put("0206", "P");typeColorTable.put("0207", "Q"); typeColorTable.put("0121", "R");
		typeColorTable.put("0122", "S");typeColorTable.put("0123", "T"); typeColorTable.put("0124", "U");
		typeColorTable.put("0125", "V");typeColorTable.put("0126", "W"); typeColorTable.put("0127", "X");
		typeColorTable.put("0200", "Y");typeColorTable.put("0100", "Z");
		stateTable.put("CAQU", "A");stateTable.put("CAON", "B"); stateTable.put("CACO", "C");
		stateTable.put("CAIL", "D");stateTable.put("CAMA", "E"); stateTable.put("CANO", "F");
		stateTable.put("CASA", "G");stateTable.put("CATE", "H"); stateTable.put("CANU", "I");
		stateTable.put("CAYU", "J");stateTable.put("CAAL", "K"); stateTable.put("CABR", "L");
		stateTable.put("CANE", "M");stateTable.put("CAPR", "N");
	}
	
	private static String encodeState(String state) {
		if(stateTable.size() == 0) populateStateTypeTable();
		// A US or IN code is returned whole, four characters, which is why decode reads four
		// characters for it; an unknown CA code yields null.
		if(state.startsWith("US") || state.startsWith("IN"))
			return state;
		return stateTable.get(state.toUpperCase());
	}
	
	/*
	 * type includes type and color; types with a third digit other than 0, 2 or 7
	 * are encoded as that digit followed by the code of the matching standard type.
	 */
	private static String encodeTypeColor(String type) {
		if(typeColorTable.size() == 0) populateStateTypeTable();
		// A third digit of 0, 2 or 7 is looked up directly, e.g. 0102 gives B.
		if(type.charAt(2) == '0'  ||  
		   type.charAt(2) == '2'  || 
		   type.charAt(2) == '7') 
			return typeColorTable.get(type);
		
		String encodedTypeColor = "";
		String bookSizeStr = type.substring(0, 2);
		// Sets the third digit to 0, e.g. 0111 becomes 0101 (A), so the result is 1A.
		String standardType = new StringBuffer().append(bookSizeStr).append("0").append(type.substring(3)).toString();
		String colorCode = typeColorTable.get(standardType);
		if(type.charAt(2) == '1')
			encodedTypeColor = "1" + colorCode;
		else if(type.charAt(2) == '2')
			encodedTypeColor = "2" + colorCode;
		else 
			Utilities.print(type + " -- unknown cover type");
		return encodedTypeColor;
	}

	/**
	 * Returns -1 when the string has no letter.
	 */
	private static int indexOfFirstLetter(String str) {
		int index = -1;
		for(int i=0; i<str.length(); i++) {
			if(Character.isLetter(str.charAt(i)))
				return i;
		}
		return index;
	}
	
	/**
	 * Returns -1 when every character is 0.
	 */
	private static int indexOfFirstNonZero(String str) {
		int index = -1;
		for(int i=0; i<str.length(); i++) {
			if(str.charAt(i) != '0')
				return i;
		}
		return index;
	}
	
	/**
	 * Linear reverse lookup; returns null when no key maps to the value.
	 */
	private static String getKeyForValue(HashMap<String, String> table, String value) {
		Set <String>keys = table.keySet();
		for(String key : keys)
			if(table.get(key).equals(value))
				return key;
		return null;
	}	

	/**
	 * Encodes an invoice number into its short form. A leading "PROE" or "PROF"
	 * is encoded as "P" or "Q". Returns null if the invoice number is invalid.
	 */
	public static String encode(String invoice) {
		String encoded = null;
		// Upper-casing lets lower-case prefixes and state codes match the tables.
		invoice = invoice.toUpperCase();
		try {
			String prefix = "";
			if(invoice.startsWith("PROE") || invoice.startsWith("PROF")) {
				if(invoice.startsWith("PROE"))
					prefix = "P";
				else if(invoice.startsWith("PROF"))
					prefix = "Q";
				invoice = invoice.substring(4);
			}
			
			if(isValideInvoiceNumber(invoice)) {
				String date = invoice.substring(0, 6);
				String count = invoice.substring(7, 11);
				String crc = invoice.substring(11, 15);
				String countryState = invoice.substring(16, 20);
				String typeColor = invoice.substring(21, 25);
				String pageCount = invoice.substring(26, 29);
				
				String yy = date.substring(0, 2);
				String mm = date.substring(2, 4);
				String dd = date.substring(4, 6);
				
				// Example: 240315 gives year 24 = 18 hex, month 03 = 3 hex and day 15 unchanged,
				// so 18315; years from 16 up give two hex digits.
				date = Integer.toString(Integer.parseInt(yy),16) + Integer.toString(Integer.parseInt(mm),16) + dd;
				String encodedState = encodeState(countryState);
				String encodedType = encodeTypeColor(typeColor);
				// 0042 becomes 42; decode reads the count as the digits before the first letter.
				count = count.substring(indexOfFirstNonZero(count));

				// A leading zero is dropped, e.g. "024" gives "24"; decode takes the page count
				// from the characters that remain before any version.
				pageCount = pageCount.charAt(0) == '0' ? pageCount.substring(1, 3) : pageCount;
				
				String versionid = "";
				// A versioned invoice appends its four-character version unless it is the default
				// 0001, which decode supplies when none follows.
				if(invoice.charAt(7) == '3' && !crc.equals("0001"))
					versionid = crc;
				// Example: 240315-0042, any valid CRC, -CAON-0102-024 encodes as 1831542BB24.
				encoded = prefix + date + count + encodedState + encodedType + pageCount + versionid;
			}
			else
				Utilities.print(invoice + " -- invalid invoice number");
		} catch (NumberFormatException e) {
			Utilities.print(e.toString());
		}
		return encoded;
	}

	/**
	 * Reverses encode; returns null for null input or when any step throws, after passing the
	 * exception to Utilities.print.
	 */
	public static String decode(String encoded) {		                             			
		String decoded = null;
		if(encoded == null)
			return null;
		
		try {
			// Filling typeColorTable also fills stateTable.
			if(typeColorTable.size() == 0) populateStateTypeTable();
			String prefix = "";
			char firstChar = encoded.charAt(0);
			if(firstChar == 'P')
				prefix = "PROE";
			else if(firstChar == 'Q')
				prefix = "PROF";
			
			if(prefix.length() > 0)
				encoded = encoded.substring(1);
			
			// a two-digit hex year starts with 1 or 2
			char dateFirstChar = encoded.charAt(0);
			int dateLength = (dateFirstChar == '1' || dateFirstChar == '2' ? 5 : 4);
			String date = encoded.substring(0, dateLength);
			// The count runs up to the first letter, the state; in 1831542BB24, after date 18315,
			// it is 42.
			String countStr = encoded.substring(dateLength, dateLength + indexOfFirstLetter(encoded.substring(dateLength)));
			// encodeState keeps a US or IN state whole (four letters); a table state is one letter,
			// and a table "I" is followed by the type letter and then a digit
			int stateIndex = dateLength + countStr.length();
			int stateLength = encoded.startsWith("US", stateIndex) || encoded.startsWith("IN", stateIndex) && Character.isLetter(encoded.charAt(stateIndex + 2)) ? 4 : 1;
			String encodedState = encoded.substring(stateIndex, stateIndex + stateLength);
			
			String encodedType = encoded.substring(stateIndex + stateLength, stateIndex + stateLength + 1);
			int encodedPageCountIndex = stateIndex + stateLength + 1;
			// A cover digit of 1 or 2 is followed by the standard type letter, so the page count
			// starts one character later.
			if(encodedType.equals("1") || encodedType.equals("2"))
				encodedPageCountIndex++;
			
			String encodedPageCount = "20";
			// Page digits starting with 0 come from a count below 100 with its zero dropped, such
			// as 05, and are read as exactly two digits; otherwise the rest is taken, less any
			// trailing four-character version.
			if(!encoded.substring(encodedPageCountIndex, encodedPageCountIndex+1).equals("0")) {
				encodedPageCount = encoded.substring(encodedPageCountIndex); // not necessarily with three digits
				if(encodedPageCount.length() >= 4) {
					// the last four characters are the version
					encodedPageCount = encoded.substring(encodedPageCountIndex, encoded.length() - 4);
				}
			}
			else 
				encodedPageCount = encoded.substring(encodedPageCountIndex, encodedPageCountIndex+2); // with two digits

			
			String version = null;
			// Anything beyond three page characters means a version follows, e.g. 24 then 3005
			// ends six characters past the index.
			if(encoded.length() > encodedPageCountIndex+3)
				version = encoded.substring(encoded.length()-4, encoded.length());
			
			String typeColor;
			if(encodedType.equals("1") || encodedType.equals("2")) {
				String temp = encodedType.substring(0, 1);
				encodedType = encoded.substring(stateIndex + stateLength + 1, stateIndex + stateLength + 2);
				
				// decode from type color table
				typeColor = getKeyForValue(typeColorTable, encodedType);
				// put the cover type digit back into the standard type
				typeColor = new StringBuffer().append(typeColor.substring(0, 2)).append(temp).append(typeColor.substring(3)).toString();
			}
			else {
				// decode from type color table
				typeColor = getKeyForValue(typeColorTable, encodedType);
			}
			
			int count = Integer.parseInt(countStr);
			int year = 0;
			int month = 0;
			String day;
			// A four-character date has a one-digit hex year; both forms end with one hex month
			// digit and the two-digit day.
			if (dateLength == 4) {		      
			  year = Integer.parseInt(date.substring(0, 1), 16);
			  month = Integer.parseInt(date.substring(1, 2), 16);
			  day = date.substring(2,4);
		    } else {
			  year = Integer.parseInt(date.substring(0, 2), 16);
			  month = Integer.parseInt(date.substring(2, 3), 16);
			  day = date.substring(3,5);			
	        }
	
			Formatter dateFormatter = new Formatter();
			// Pads year and month back to two digits, e.g. 24, 3 and 15 give 240315.
			dateFormatter.format("%02d%02d%s", year, month, day);
			date = dateFormatter.toString();
			
			// decode from state table
			String state = stateLength == 4 ? encodedState : getKeyForValue(stateTable, encodedState);
			int pageCount = Integer.parseInt(encodedPageCount);
			String invoiceNoCRC;
			Formatter invoiceNoCRCFormatter = new Formatter();
			// Builds the checksum-free form exactly as isValideInvoiceNumber does, so the CRC
			// matches, e.g. 240315-0042-CAON-0102-024.
			invoiceNoCRCFormatter.format("%s-%04d-%s-%s-%03d", date, count, state, typeColor, pageCount);
			invoiceNoCRC = invoiceNoCRCFormatter.toString();
			// For a count starting with 3, the decoded version, or 0001 without one, fills the
			// slot instead of a CRC.
			String crc = getCRCStr(invoiceNoCRC, version);
			Formatter invoiceCRC = new Formatter();
			// The checksum follows the count with no dash, restoring the 29-character layout, with
			// PROE or PROF restored in front for P or Q.
			invoiceCRC.format("%s%s-%04d%s-%s-%s-%03d", prefix, date, count, crc, state, typeColor, pageCount);
			decoded = invoiceCRC.toString();
		} catch (Exception e) {
			Utilities.print(e.toString());
		}
		return decoded;
	}
	
	/**
	 * Not instantiable; every member is static.
	 */
	private InvoiceCodec() {}
}
