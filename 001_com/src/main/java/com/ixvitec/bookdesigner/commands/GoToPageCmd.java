package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.util.ImageCacheManager;

/**
 * Command to go to another page of the document
 */
public class GoToPageCmd extends AbstractCommand
{

	/**
	 * Instance of the main window to command
	 */
	private MainWindow mainWindow;

	/**
	 * Which move to make: NEXT, PREVIOUS, AT or FORCED_AT.
	 */
	private EnumGoToPage gotocmd;

	/**
	 * Target page for AT and FORCED_AT; may be null, and doIt then compares against -1.
	 */
	private Integer nopage;

	/**
	 * Constructor
	 * 
	 * @param mw
	 *            Instance of the main window to command
	 * @param gotocmd
	 *            Indicates which page to go to, e.g. the next page, the previous page or a given page
	 * @param nopage
	 *            The number of the page to go to, may be null
	 */
	public GoToPageCmd(MainWindow mw, EnumGoToPage gotocmd, Integer nopage)
	{
		super();

		// Set the main window that the command is to work on.
		// ------------------------------------------------------------------------------------------------
		this.mainWindow = mw;

		// Set the the command i.e. next, previous or a given page.
		// ------------------------------------------------------------------------------------------------
		this.gotocmd = gotocmd;

		// Set the number of the page to go to. This is only applicable for a go to AT command.
		// ------------------------------------------------------------------------------------------------
		this.nopage = nopage;

		// Invoke this command.
		// ------------------------------------------------------------------------------------------------
		manager.invokeCommand(this);
	}

	/**
	 * Tell the main window to go to the requested page of the document
	 */
	public EnumUndoHistoryCmd doIt()
	{
		// Check if the main window exists
		if (mainWindow != null)
		{
			// Get the current displayed page number BEFORE we change the page.
			// ------------------------------------------------------------------------------------------------
			int currentDisplayPage = mainWindow.getCurrentPageNo();

			// Default to -1 for the page to go to
			int page = -1;
			// If the number of the page to go to is given then get it.
			if (nopage != null)
			{
				// A null nopage leaves -1, which differs from any non-negative current page
				// number, so the move goes ahead. FORCED_AT moves even onto the page already
				// shown.
				page = nopage.intValue();
			}

			// If the page to go to is not the current page being displayed then we can go to the new page.
			// or the command is a forced goto AT command.
			if (page != currentDisplayPage || gotocmd == EnumGoToPage.FORCED_AT)
			{
				// Go to the correct page.
				mainWindow.goToPage(gotocmd, nopage);
				

				// Enable the pre-fetching of the image book pages for this page view so they are 
				// in the cache once they are required.
				// --------------------------------------------------------------------------------------------
				if (EnumGoToPage.NEXT == gotocmd)
				{
					// Prefetching for NEXT and PREVIOUS is keyed on the page shown before the
					// move, which is why it was read before goToPage.
					ImageCacheManager.doPreFetchingAfterGotoNext(currentDisplayPage);
				}
				else if (EnumGoToPage.PREVIOUS == gotocmd)
				{
					ImageCacheManager.doPreFetchingAfterGotoPrevious(currentDisplayPage);
				}
				else if (EnumGoToPage.AT == gotocmd || EnumGoToPage.FORCED_AT == gotocmd)
				{
					// AT and FORCED_AT prefetch around the target page instead; page is -1 here
					// when nopage is null.
					ImageCacheManager.doPreFetchingAfterGotoAt(page);
				}

				
			}
		}

		// Returned even when the page did not change or there is no main window.
		return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
	}

	/**
	 * Undo the page change. No action is performed; always succeeds.
	 */
	public boolean undoIt()
	{
		return true;
	}

}
