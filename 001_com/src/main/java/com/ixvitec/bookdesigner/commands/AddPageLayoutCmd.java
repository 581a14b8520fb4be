/*
 * Registers a page layout with the book. The constructor passes the command to the shared manager,
 * and doIt adds the layout. The command stays out of undo history, and undoIt reports false.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;

public class AddPageLayoutCmd extends AbstractCommand {
	private Book currentBook;
	private PageLayout pageLayout;

	public AddPageLayoutCmd(Book currentBook, PageLayout pageLayout) {
		this.currentBook = currentBook;
		this.pageLayout = pageLayout;
		manager.invokeCommand(this);
	}

	@Override
	public EnumUndoHistoryCmd doIt() {
		currentBook.addPageLayout(pageLayout);
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	@Override
	public boolean undoIt() {
		return false;
	}
}
