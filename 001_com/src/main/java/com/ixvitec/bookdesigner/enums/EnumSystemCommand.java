/*
 * These tokens are a separate type from EnumCommand, so a value of one type cannot be passed where
 * the other is expected. Each string equals its field name, and none duplicates a name in
 * EnumCommand, so toString alone also tells the two sets apart.
 */
package com.ixvitec.bookdesigner.enums;

/**
 *
 * Commands that control the UI rather than controlling the book.
 * 
 */
public class EnumSystemCommand {

	// Drag and drop commands
	public static final EnumSystemCommand START_DND_IMAGE = new EnumSystemCommand("START_DND_IMAGE");
	/**
	 * START_DND_IMAGE and START_DND_PHOTO are distinct instances, so a check for one does not
	 * cover the other; STOP_DND and DROP_DND_IMAGE are separate endings.
	 */
	public static final EnumSystemCommand START_DND_PHOTO = new EnumSystemCommand("START_DND_PHOTO");
	public static final EnumSystemCommand STOP_DND = new EnumSystemCommand("STOP_DND");
	public static final EnumSystemCommand DROP_DND_IMAGE = new EnumSystemCommand("DROP_DND_IMAGE");
	public static final EnumSystemCommand START_MOVING_PHOTO = new EnumSystemCommand("START_MOVING_PHOTO");
	
	public static final EnumSystemCommand SELECT_EDITBOOK_TAB = new EnumSystemCommand("SELECT_EDITBOOK_TAB");
	
	public static final EnumSystemCommand EXPORT_PROJECT = new EnumSystemCommand("EXPORT_PROJECT");
	
	public static final EnumSystemCommand MINIMIZED_APPLICATION = new EnumSystemCommand("MINIMIZED_APPLICATION");
	
	/**
	 * Whether to save is set by which of the two quit instances is sent, not by a flag.
	 */
	public static final EnumSystemCommand QUIT = new EnumSystemCommand("QUIT");
	public static final EnumSystemCommand QUIT_WITHOUT_SAVING = new EnumSystemCommand("QUIT_WITHOUT_SAVING");

	public static final EnumSystemCommand EDIT_PAGE_LAYOUT = new EnumSystemCommand("EDIT_PAGE_LAYOUT");
	public static final EnumSystemCommand EDIT_PHOTO_DECORATOR_OPTIONS = new EnumSystemCommand("EDIT_PHOTO_DECORATOR_OPTIONS");
	public static final EnumSystemCommand EDIT_CAPTION_OPTIONS = new EnumSystemCommand("EDIT_CAPTION_OPTIONS");
	
	public static final EnumSystemCommand REMOTE_PLUGINS_MODAL_DOWNLOAD = new EnumSystemCommand("REMOTE_PLUGINS_MODAL_DOWNLOAD");
	
	private final String enum_name;
	
	private EnumSystemCommand(String name) {
		this.enum_name = name;
	}

	@Override
	public String toString() {
		return enum_name;
	}
	
}
