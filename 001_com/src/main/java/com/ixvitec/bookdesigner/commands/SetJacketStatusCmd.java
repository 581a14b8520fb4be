/*
 * Sets the book's jacket and custom-cover flags from the parts given, where a null part turns that
 * option off, then passes the resulting cover to the main window for recoloring. The constructor
 * hands the command to the manager only after every field is set, and doIt asks for it to be added
 * to the undo history.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CoverInfo;
import com.ixvitec.bookdesigner.book.CustomCover;
import com.ixvitec.bookdesigner.book.Jacket;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;

public class SetJacketStatusCmd extends AbstractCommand {
	
	private MainWindow mainWindow;
	private Book book;
	private Jacket.Part jacketpart;
	private CustomCover.Part customCoverPart;
	
	public SetJacketStatusCmd(MainWindow mainWindow, Book book, Jacket.Part jacketpart, CustomCover.Part customCoverPart) {
		this.mainWindow = mainWindow;
		this.book = book;
		this.jacketpart = jacketpart;
		this.customCoverPart = customCoverPart;
		manager.invokeCommand(this);
	}
	
	@Override
	public synchronized EnumUndoHistoryCmd doIt() {
		// update the jacket and custom cover flags of the book
		book.setJacket(jacketpart != null);
		book.setCustomCover(customCoverPart != null);

		// The lookup may give null; a null cover skips the diecut swap and is passed on to the
		// window as is.
		CoverInfo cover = CoverInfo.getCoverForId(book.getCover());

		// with a jacket, replace a diecut cover by the plain cover of the same color
		if (jacketpart != null && cover != null && cover.diecut) {
			// For example, a diecut cover chosen with a jacket part becomes the plain cover of the
			// same color, while a custom-cover-only choice keeps the diecut cover.
			cover = CoverInfo.getPlainCoverSameColor(cover);
		}
		mainWindow.setBookColor(cover, jacketpart, customCoverPart);

		return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
	}

	@Override
	public boolean undoIt() {
		return false;
	}

}
