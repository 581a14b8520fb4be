/*
 * Sets the photo border of the page with the given number, refreshes that page's display, and asks
 * for the change to be added to the undo history. The static currentBorder is shared by all
 * instances and holds the border most recently requested.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.enums.EnumBorder;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;

public class SetPageCornerCmd extends AbstractCommand {
	
	private Book book;
	private int pageNumber;
	private EnumBorder border;
	private EnumBorder oldborder;

	/**
	 * Stays null until some instance runs updateBook, after which it holds the last requested
	 * border, including null.
	 */
	public static EnumBorder currentBorder = null;
	
	private void updateBook(EnumBorder border) {
		Page page = book.getPage(pageNumber);
		
		// Overwritten on every call, so it always holds the page's border as it was just before
		// this call.
		oldborder = page.getPhotosBorder();
		
		// apply the border ONLY if it differs from the current one
		if (oldborder == null || !oldborder.equals(border)) {
			// The page's setter is called only when the border changes or no border was set, yet
			// currentBorder is updated in both cases.
			page.setPhotosBorder(border);
		}
		
		// remember the last applied border
		currentBorder = border;
	}
	
	public SetPageCornerCmd(Book book, int pageNumber, EnumBorder border) {
		this.book = book;
		this.pageNumber = pageNumber;
		this.border = border;
		manager.invokeCommand(this);
	}
	
	@Override
	public EnumUndoHistoryCmd doIt() {
		updateBook(border);
		
		CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{pageNumber});
		return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
	}

	@Override
	public boolean undoIt() {
		return false;
	}

}
