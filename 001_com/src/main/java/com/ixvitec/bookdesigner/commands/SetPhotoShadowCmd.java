/*
 * Takes a photo and a shadow style; doIt only asks for the page holding the photo to be
 * redisplayed. The command is kept out of the undo history, and undoIt returns false.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;

public class SetPhotoShadowCmd extends AbstractCommand {
	
	private Photo photo;
	private EnumPageShadow shadowStyle;

	public SetPhotoShadowCmd(Photo photo, EnumPageShadow shadowStyle) {
		this.photo = photo;
		this.shadowStyle = shadowStyle;
		manager.invokeCommand(this);
	}
	
	@Override
	public EnumUndoHistoryCmd doIt() {
		// The page number is read from the photo when doIt runs, not when the command is built.
		CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{photo.getPageNumber()});
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	@Override
	public boolean undoIt() {
		return false;
	}

}
