/*
 * Fixed set of command tokens for book actions, built as a class with a private constructor so the
 * public static constants are the only instances and callers can compare them by identity. Each
 * constant's string is exactly its field name, so LOAD_BOOK.toString() gives "LOAD_BOOK". This
 * class has no lookup from a string back to a constant, so code that receives a command has to
 * hold one of these references, not just a name.
 */
package com.ixvitec.bookdesigner.enums;

/**
 * 
 *
 * For every menu item ( undo, redo, etc )
 * 
 */
public class EnumCommand {
	
	// Book more commands
	public static final EnumCommand UNDO 		= new EnumCommand("UNDO");
	/**
	 * UNDO, REDO and CLEAR_UNDO_HISTORY are separate instances. This CLEAR_UNDO_HISTORY is not
	 * EnumUndoHistoryCmd.CLEAR_UNDO_HISTORY: that one is another type with the string "clear undo
	 * history", so the two never compare equal.
	 */
	public static final EnumCommand REDO 		= new EnumCommand("REDO");
	public static final EnumCommand CLEAR_UNDO_HISTORY = new EnumCommand("CLEAR_UNDO_HISTORY");
	
	public static final EnumCommand LOAD_BOOK = new EnumCommand("LOAD_BOOK");
	public static final EnumCommand SAVEAS_PROJECT = new EnumCommand("SAVEAS_PROJECT");
	
	public static final EnumCommand GO_TO_PAGE = new EnumCommand("GO_TO_PAGE");
	
	/**
	 * The number of pages removed is fixed by which of these two instances is used, not carried as
	 * a value.
	 */
	public static final EnumCommand REMOVE_ONE_PAGE = new EnumCommand("REMOVE_ONE_PAGE");
	public static final EnumCommand REMOVE_TWO_PAGES = new EnumCommand("REMOVE_TWO_PAGES");
	
	/**
	 * This set has a two-page insert token but no single-page counterpart to REMOVE_ONE_PAGE.
	 */
	public static final EnumCommand INSERT_TWO_PAGES = new EnumCommand("INSERT_TWO_PAGES");
	
	public static final EnumCommand MOVE_PAGES = new EnumCommand("MOVE_PAGES");
	
	/**
	 * A constant holds only its name, so any photo, caption or setting an action works on cannot
	 * come from the token itself.
	 */
	public static final EnumCommand CROP_ZOOM_PHOTO = new EnumCommand("CROP_ZOOM_PHOTO");
	public static final EnumCommand SET_PHOTO = new EnumCommand("SET_PHOTO");
	
	public static final EnumCommand FLIP_PHOTO = new EnumCommand("FLIP_PHOTO");
	public static final EnumCommand ROTATE_PHOTO = new EnumCommand("ROTATE_PHOTO");
	public static final EnumCommand REPLACE_PHOTO = new EnumCommand("REPLACE_PHOTO");
	
	public static final EnumCommand REPLACE_CAPTION = new EnumCommand("REPLACE_CAPTION");
	
	public static final EnumCommand REMOVE_CAPTION = new EnumCommand("REMOVE_CAPTION");
	
	public static final EnumCommand SWAP_CAPTION = new EnumCommand("SWAP_CAPTION");
	
	public static final EnumCommand SET_PAGE_PHOTO_CORNERS = new EnumCommand("SET_PAGE_PHOTO_CORNERS");
	
	public static final EnumCommand SET_PAGE_PHOTO_DECORATOR = new EnumCommand("SET_PAGE_PHOTO_DECORATOR");
	
	public static final EnumCommand SET_PHOTO_DECORATOR = new EnumCommand("SET_PHOTO_DECORATOR");
	
	public static final EnumCommand SET_PHOTO_TITLE_DECORATOR = new EnumCommand("SET_PHOTO_TITLE_DECORATOR");
	
	public static final EnumCommand SET_CAPTION_DECORATOR = new EnumCommand("SET_CAPTION_DECORATOR");
	
	public static final EnumCommand SET_PAGE_SHADOW = new EnumCommand("SET_PAGE_SHADOW");
	
	public static final EnumCommand SET_PHOTO_SHADOW = new EnumCommand("SET_PHOTO_SHADOW");

	/**
	 * UPDATE_UI and UPDATE_UI_PAGE_CONTENT are distinct instances with distinct names, so matching
	 * one never matches the other.
	 */
	public static final EnumCommand UPDATE_UI = new EnumCommand("UPDATE_UI");
	
	public static final EnumCommand UPDATE_UI_PAGE_CONTENT = new EnumCommand("UPDATE_UI_PAGE_CONTENT");
	
	public static final EnumCommand ADD_PHOTO_TO_PAGE = new EnumCommand("ADD_PHOTO_TO_PAGE");
	public static final EnumCommand ADD_CAPTION_TO_PAGE = new EnumCommand("ADD_CAPTION_TO_PAGE");

	public static final EnumCommand ADD_TO_PHOTO_TRAY = new EnumCommand("ADD_TO_PHOTO_TRAY");
	
	public static final EnumCommand ADD_PNG_TO_DYNAMIC_CLIPARTS = new EnumCommand("ADD_PNG_TO_DYNAMIC_CLIPARTS");
	
	public static final EnumCommand ADD_TO_BOOK_PHOTO_TRAY = new EnumCommand("ADD_TO_BOOK_PHOTO_TRAY");
	
	public static final EnumCommand REMOVE_FROM_PHOTO_TRAY = new EnumCommand("REMOVE_FROM_PHOTO_TRAY");
	
	public static final EnumCommand LOAD_PHOTO_TRAY = new EnumCommand("LOAD_PHOTO_TRAY");
	
	public static final EnumCommand DISABLE_QUALITY_RENDER = new EnumCommand("DISABLE_QUALITY_RENDER");
	public static final EnumCommand RESTORE_QUALITY_RENDER = new EnumCommand("RESTORE_QUALITY_RENDER");
	
	public static final EnumCommand CHANGE_PAGE_LAYOUT = new EnumCommand("CHANGE_PAGE_LAYOUT");
	
	public static final EnumCommand CHANGE_PAGE_COLOR = new EnumCommand("CHANGE_PAGE_COLOR");
	
	public static final EnumCommand CHANGE_PAGE_BACKGROUND_IMAGE = new EnumCommand("CHANGE_PAGE_BACKGROUND_IMAGE");
	
	public static final EnumCommand CHANGE_BOOK_COLOR = new EnumCommand("CHANGE_BOOK_COLOR");

	public static final EnumCommand SET_JACKET_STATUS = new EnumCommand("SET_JACKET_STATUS");
	
	/**
	 * This name, like ADD_PAGE_LAYOUT_TO_BOOK below, extends another constant's name, so a
	 * startsWith test on toString would match both members of the pair; identity comparison keeps
	 * them apart.
	 */
	public static final EnumCommand SET_JACKET_STATUS_TO_BOOK = new EnumCommand("SET_JACKET_STATUS_TO_BOOK");
	
	public static final EnumCommand ADD_PAGE_LAYOUT = new EnumCommand("ADD_PAGE_LAYOUT");
	
	public static final EnumCommand ADD_PAGE_LAYOUT_TO_BOOK = new EnumCommand("ADD_PAGE_LAYOUT_TO_BOOK");
	
	public static final EnumCommand REMOVE_PAGE_LAYOUT = new EnumCommand("REMOVE_PAGE_LAYOUT");
	
	public static final EnumCommand REPLACE_PAGE_LAYOUT = new EnumCommand("REPLACE_PAGE_LAYOUT");
	
	/**
	 * The two merge tokens differ only in FROM versus TO.
	 */
	public static final EnumCommand MERGE_PAGES_FROM_EXTERNAL_BOOK = new EnumCommand("MERGE_PAGES_FROM_EXTERNAL_BOOK");
	
	public static final EnumCommand MERGE_PAGES_TO_EXTERNAL_BOOK = new EnumCommand("MERGE_PAGES_TO_EXTERNAL_BOOK");
	
	public static final EnumCommand SET_BOOK_PAGINATION = new EnumCommand("SET_BOOK_PAGINATION");

	public static final EnumCommand ADD_BOOK_CUSTOMIZATION = new EnumCommand("ADD_BOOK_CUSTOMIZATION");
	
	public static final EnumCommand REMOVE_BOOK_CUSTOMIZATION = new EnumCommand("REMOVE_BOOK_CUSTOMIZATION");
	
	public static final EnumCommand RENAME_BOOK_CUSTOMIZATION = new EnumCommand("RENAME_BOOK_CUSTOMIZATION");
	
	public static final EnumCommand APPLY_REMOTE_COVER = new EnumCommand("APPLY_REMOTE_COVER");
	
	public static final EnumCommand APPLY_STOCK_BLANK_COVER = new EnumCommand("APPLY_STOCK_BLANK_COVER");
	
	public static final EnumCommand SHOW_PREVIEW_TAB = new EnumCommand("SHOW_PREVIEW_TAB");
	
	// Calendar
	public static final EnumCommand SHOW_IMPORT_CALENDAR_EVENTS_WIZARD = new EnumCommand("SHOW_IMPORT_CALENDAR_EVENTS_WIZARD");
    /**
     * As with every other constant here, the string passed in equals the field name.
     */
    public static final EnumCommand IMPORT_CALENDAR_EVENTS = new EnumCommand("IMPORT_CALENDAR_EVENTS");
		
	/**
	 * Assigned once in the private constructor and never changed, so each constant's name stays
	 * fixed.
	 */
	private final String enum_name;
	
	private EnumCommand(String name) {
		this.enum_name = name;
	}

	@Override
	public String toString() {
		return enum_name;
	}
	
}
