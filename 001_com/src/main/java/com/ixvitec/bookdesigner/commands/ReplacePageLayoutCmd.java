/*
 * Replaces a book's page layout with a new one that carries the same id: doIt removes the layout
 * with that id, then adds the given one. It is kept out of the undo history, and undoIt returns
 * false.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;

public
class ReplacePageLayoutCmd extends AbstractCommand {
	private Book currentBook;
	private Integer pageLayoutIdToReplace;
	private PageLayout pageLayout;

	public ReplacePageLayoutCmd(Book
		currentBook,
		Integer pageLayoutIdToReplace,
		PageLayout pageLayout
		)
	{
		this.currentBook = currentBook;
		this.pageLayoutIdToReplace = pageLayoutIdToReplace;
		this.pageLayout = pageLayout;
		// Runs only when assertions are enabled; the replacement must carry the id it replaces.
		assert pageLayoutIdToReplace.equals(pageLayout.getId());
		manager.invokeCommand(this);
	}

	public
	EnumUndoHistoryCmd doIt() {
		currentBook.removePageLayout(pageLayoutIdToReplace);
		currentBook.addPageLayout(pageLayout);
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	public
	boolean undoIt() {
		return false;
	}
}
