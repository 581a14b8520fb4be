/*
 * Removes a page and the one after it, then reports that range to the main window; left page 6,
 * for example, removes pages 6 and 7. The command stays out of undo history, and undoIt only
 * returns true.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;

public class DeleteTwoPagesCmd extends AbstractCommand {
	private MainWindow mainWindow;
	private Book book;
	private Integer leftPageNo;

	public DeleteTwoPagesCmd(MainWindow mainWindow,
							 Book book,
							 Integer nopage) {
		this.mainWindow = mainWindow;
		this.book = book;
		leftPageNo = nopage;
		manager.invokeCommand(this);
	}

	@Override
	public EnumUndoHistoryCmd doIt() {
		// leftPageNo is unboxed for the +1, so a null page number fails here.
		book.removePages(leftPageNo, leftPageNo + 1);
		mainWindow.bookStructureChanged(leftPageNo, leftPageNo + 1);
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	@Override
	public boolean undoIt() {
		return true;
	}
}
