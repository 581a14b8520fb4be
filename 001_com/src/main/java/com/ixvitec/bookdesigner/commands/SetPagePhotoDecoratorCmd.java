/*
 * Stores one decorator for the photos of a whole page, keeps it in the static
 * currentPhotoDecorator shared by all instances, and redraws that page. No null check is made, so
 * a null decorator is stored in both places as given. The change is kept out of the undo history.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;

public class SetPagePhotoDecoratorCmd extends AbstractCommand {
	
	private Book book;
	private Page page;
	private PhotoDecorator photoDecorator;
	
	public static PhotoDecorator currentPhotoDecorator = null; // last applied decorator
	
	public SetPagePhotoDecoratorCmd(Book book, Page page, PhotoDecorator photoDecorator) {
		this.book = book;
		this.page = page;
		this.photoDecorator = photoDecorator;
		manager.invokeCommand(this);
	}
	
	@Override
	public EnumUndoHistoryCmd doIt() {
		page.setPhotosDecorator(photoDecorator);
		currentPhotoDecorator = photoDecorator;
		// The page number is read from the page object when doIt runs, not when the command is
		// built.
		CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{page.getPageNumber()});
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	@Override
	public boolean undoIt() {
		return false;
	}

}
