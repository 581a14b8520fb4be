/*
 * Moves a run of pages within one book and then redraws every page. Before the move, the
 * constructor sizes an array to the page count and doIt stores each page's current number in it.
 * The command is not added to the undo history.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;

/**
 * Move pages command.
 */
public class MovePagesCmd extends AbstractCommand {

	/**
	 * For interrogating.
	 */
	private MainWindow mainWindow;

	/**
	 * The book to move pages in.
	 */
	private Book book;

	/**
	 * Page number FROM.
	 */
	private Integer pageNoFrom;

	/**
	 * Page number TO.
	 */
	private Integer pageNoTo;

	/**
	 * Page COUNT.
	 */
	private Integer count;

	/**
	 * Array of old page numbers.
	 */
	private int[] oldPageNumbers;

	/**
	 * Constructor.
	 */
	public MovePagesCmd(MainWindow mainWindow, Book book, Integer pageFrom,
			Integer pageTo, Integer count) {
		this.mainWindow = mainWindow;
		this.book = book;
		this.pageNoFrom = pageFrom;
		this.pageNoTo = pageTo;
		this.count = count;
		// A null count throws on unboxing, and a negative one throws because an array cannot have
		// a negative size.
		this.oldPageNumbers = new int[count.intValue()];
		// Counts down from count - 1 to 0, so every slot starts at -10 and keeps it when no page
		// is found at that position.
		for (int i = count; --i >= 0;) {
			oldPageNumbers[i] = -10;
		}
		manager.invokeCommand(this);
	}

	/**
	 * @see Command#doIt()
	 */
	@Override
	public EnumUndoHistoryCmd doIt() {

		// Page numbers are read before the move, while positions from pageNoFrom onward still hold
		// the pages being moved.
		for (int i = 0; i < count.intValue(); i++) {
			Page page = this.book.getPage(pageNoFrom.intValue() + i);
			if (page != null) {
				this.oldPageNumbers[i] = page.getPageNumber();
			}
		}

		this.book.movePage(pageNoFrom, pageNoTo, count);

		// The whole range is redrawn because a move can shift every page between the source and
		// destination.
		mainWindow.bookStructureChanged(0, this.book.getPageCount() - 1);

		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	/**
	 * @see Command#undoIt()
	 */
	@Override
	public boolean undoIt() {
		return true;
	}
}
