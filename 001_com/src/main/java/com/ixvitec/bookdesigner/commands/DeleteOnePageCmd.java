/*
 * Removes a single page from the book and tells the main window the structure changed at that
 * page. The deletion is not added to undo history, and undoIt restores nothing.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;

public class DeleteOnePageCmd extends AbstractCommand {
	private MainWindow mainWindow;
	private Book book;
	private Integer pageno;

	public DeleteOnePageCmd(MainWindow mainWindow,
							Book book,
							Integer nopage) {
		this.mainWindow = mainWindow;
		this.book = book;
		pageno = nopage;
		manager.invokeCommand(this);
	}

	@Override
	public EnumUndoHistoryCmd doIt() {
		// -1 is passed in place of a second page number, while the window is told about pageno as
		// both bounds.
		book.removePages(pageno, -1);
		mainWindow.bookStructureChanged(pageno, pageno);
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	@Override
	public boolean undoIt() {
		return true;
	}
}
