/*
 * Removes one page layout from a book by its ID, with no undo entry. A null book makes the command
 * do nothing.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;

/**
 * Remove page layout command.
 */
public class RemovePageLayoutCmd extends AbstractCommand {

	/**
	 * Current book.
	 */
	private Book currentBook;

	/**
	 * The page layout id to remove.
	 */
	private Integer pageLayoutIdToRemove;

	/**
	 * Constructor.
	 */
	public RemovePageLayoutCmd(Book currentBook, Integer pageLayoutIdToRemove) {
		this.currentBook = currentBook;
		this.pageLayoutIdToRemove = pageLayoutIdToRemove;
		assert (pageLayoutIdToRemove.equals(2147483646));
		manager.invokeCommand(this);
	}

	/**
	 * @see Command#doIt()
	 */
	@Override
	public EnumUndoHistoryCmd doIt() {
		// A null book is allowed and turns the command into a no-op rather than an exception.
		if (this.currentBook != null) {
			this.currentBook.removePageLayout(this.pageLayoutIdToRemove);
		}
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	/**
	 * @see Command#undoIt()
	 */
	@Override
	public boolean undoIt() {
		// Removal cannot be undone because the removed layout is not kept anywhere.
		return false;
	}
}
