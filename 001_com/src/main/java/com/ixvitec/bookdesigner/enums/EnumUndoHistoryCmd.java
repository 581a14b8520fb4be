/*
 * Three undo-history choices (add, do not add, clear) as the only instances of a class with a
 * private constructor. toString returns a spaced phrase rather than the field name.
 */
package com.ixvitec.bookdesigner.enums;

public class EnumUndoHistoryCmd {

	public static final EnumUndoHistoryCmd ADD_TO_UNDO_HISTORY = new EnumUndoHistoryCmd("add to undo history");
	public static final EnumUndoHistoryCmd DO_NOT_ADD_TO_UNDO_HISTORY = new EnumUndoHistoryCmd("do not add to undo history");
	public static final EnumUndoHistoryCmd CLEAR_UNDO_HISTORY = new EnumUndoHistoryCmd("clear undo history");
	
	private final String enum_name;
	
	private EnumUndoHistoryCmd(String name) {
		this.enum_name = name;
	}
	
	@Override
	public String toString() {
		return enum_name;
	}

}
