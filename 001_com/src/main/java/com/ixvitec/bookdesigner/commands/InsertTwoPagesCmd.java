package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Command to insert two blank pages into the book after the given page.
 */
public class InsertTwoPagesCmd extends AbstractCommand
{

	/**
	 * Instance of the main window to command
	 */
	private MainWindow mainWindow;

	/**
	 * Instance of book that is loaded into the Application.
	 */
	private Book book;

	/**
	 * Number of the page to the left of the inserted pages
	 */
	private Integer leftPageNo;

	/**
	 * Instance of the page to be inserted
	 */
	private Page insertedPage1;

	/**
	 * Second inserted page; stays null when only one page is added at the end.
	 */
	private Page insertedPage2;

	/**
	 * Constructor
	 * 
	 * @param mw
	 *            Instance of the main window to command
	 */
	public InsertTwoPagesCmd(MainWindow mw, Book book, Integer nopage)
	{
		super();

		// Set the main window that the command is to work on.
		// ------------------------------------------------------------------------------------------------
		this.mainWindow = mw;

		// Set the book that the command is to work on.
		// ------------------------------------------------------------------------------------------------
		this.book = book;

		// Set the number of the page to insert two new pages after.
		// ------------------------------------------------------------------------------------------------
		this.leftPageNo = nopage;

		// Call the command to insert the pages.
		// ------------------------------------------------------------------------------------------------
		manager.invokeCommand(this);
	}

	/**
	 * Insert the pages into the book
	 */
	public EnumUndoHistoryCmd doIt()
	{
		// Retrieve the number of the last page of the document i.e. the page count.
		// ------------------------------------------------------------------------------------------------
		int pageCount = book.getPageCount();

		// Refuse to insert pages once the book has 120 pages, unless in design mode.
		// -------------------------------------------------------------------------------------
		if (pageCount >= 120 && Application.DESIGN_MODE == false)
		{
			// The warning is shown later on the Swing event thread, and doIt returns without
			// inserting anything.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					JOptionPane.showMessageDialog(null, Resource.BUNDLE
							.getString("MAXIMUM_PAGE_COUNT_ABSOLUTE_WARNING"));
				}
			});

			return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
		}

		// leftPageNo must not be null, and a pair is inserted only if the page after it exists.
		// With 10 pages, leftPageNo 8 gives new pages 9 and 10, while leftPageNo 9 adds only page
		// 10.
		if (leftPageNo.intValue() < pageCount && (leftPageNo.intValue() + 1) < pageCount)
		{
			// Insert two blank pages into the book.
			insertedPage1 = book.insertBlankPage(leftPageNo.intValue() + 1);
			// Goes in right after the first new page, which has already shifted the later pages
			// along.
			insertedPage2 = book.insertBlankPage(leftPageNo.intValue() + 2);
			Utilities.print("Pages " + (leftPageNo.intValue() + 1) + "-" + (leftPageNo.intValue() + 2)
					+ " inserted");
		}
		else
		{
			// The given page is at the end of the book, only one new page is added at the end.
			insertedPage1 = book.insertBlankPage(pageCount);
			// Only one page is added here, at index pageCount, the end of the book.
			Utilities.print("Page " + pageCount + " inserted at the end of the book");

		}

		// Tell the main window to redraw itself with the new pages inserted.
		// ------------------------------------------------------------------------------------------------
		mainWindow.bookStructureChanged(leftPageNo.intValue() + 1, leftPageNo.intValue() + 2);

		// Not added to the undo history, even though pages were inserted.
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	/**
	 * No undo action is performed; always returns true (success).
	 * 
	 * @return true
	 */
	public boolean undoIt()
	{
		return true;
	}

}
