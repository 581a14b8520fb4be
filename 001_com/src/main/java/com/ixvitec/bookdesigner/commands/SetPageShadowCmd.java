/*
 * Sets a shadow style on the page with the given number, keeps it in the static currentShadowStyle
 * shared by all instances, and refreshes that page. Unlike the page corner command, the style is
 * set without comparing it to the old one, and the change is added to the undo history.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;

public class SetPageShadowCmd extends AbstractCommand {
	
	private Book book;
	private int pageNumber;
	private EnumPageShadow shadowStyle;

	/**
	 * Null until an instance runs updateBook; after that it holds the style most recently set on
	 * any page.
	 */
	public static EnumPageShadow currentShadowStyle = null;
	
	private void updateBook(EnumPageShadow shadowStyle) {
		// The page is looked up by number when doIt runs, so it reflects the book's pages at that
		// time.
		Page page = book.getPage(pageNumber);
		
		page.setShadow(shadowStyle);					
		currentShadowStyle = shadowStyle;
	}
	
	public SetPageShadowCmd(Book book, int pageNumber, EnumPageShadow shadowStyle) {
		this.book = book;
		this.pageNumber = pageNumber;
		this.shadowStyle = shadowStyle;
		manager.invokeCommand(this);
	}
	
	@Override
	public EnumUndoHistoryCmd doIt() {
		updateBook(shadowStyle);
		
		CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{pageNumber});
		return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
	}

	@Override
	public boolean undoIt() {
		return false;
	}

}
