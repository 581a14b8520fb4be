/*
 * Sets the book's pagination, then tells the main window that the structure changed for pages 1
 * through the current page count. It is kept out of the undo history and cannot be undone.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;

/**
 *  Update the pagination of this book
 */
public
class SetBookPaginationCmd extends AbstractCommand {
	private MainWindow mainWindow;
	private Book book;
	private Book.Pagination newPagination;

	public SetBookPaginationCmd(MainWindow mainWindow,
		Book book,
		Book.Pagination newPagination
		)
	{
		this.mainWindow = mainWindow;
		this.book = book;
		this.newPagination = newPagination;
		manager.invokeCommand(this);
	}

	public
	EnumUndoHistoryCmd doIt() {
		book.setBookPagination(newPagination);
		// The page count is read after the change, so the range covers the book as it is now
		// paginated.
		mainWindow.bookStructureChanged(1, book.getPageCount());
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	public
	boolean undoIt() {
		return false;
	}
}
