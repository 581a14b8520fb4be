package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookChangedEvent;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.util.Utilities;

/**
 * Command to flip a photo or the page background.
 * 
 * For a cross-page photo the paired photo on the facing page is flipped as well, through a
 * re-entering call of this command.
 */
public class FlipPhotoCmd extends AbstractCommand
{

	/**
	 * Instance of book that is loaded into the Application.
	 */
	private Book book;

	/**
	 * The page number of the photo to flip
	 * 
	 */
	private int photoPageNumber;

	/**
	 * The page element ID of the photo to flip
	 * 
	 */
	private int photoElementId;

	/**
	 * If true the page background is flipped instead of a photo
	 */
	private boolean userBackground;

	/**
	 * True if this is a re-entering call to the command. Used to flip the second photo of a
	 * cross-page photo
	 */
	private boolean reenteringCall;

	/**
	 * Flips the photo or the background in the model. undoIt relies on a second flip restoring the
	 * first. A cross-page photo's twin is flipped only on the first, non-re-entering call.
	 */
	private void flipPhoto()
	{
		// Get the details of the page the photo is on.
		Page page = book.getPage(photoPageNumber);

		if (userBackground)
		{
			page.flipBackground();
		}
		else
		{
			// Tell the page to flip the photo.
			Photo photo = (Photo) page.getPageElement(photoElementId);
			photo.flip();

			// Without this flag the paired command would flip this photo's twin back in turn,
			// re-entering endlessly.
			if (photo.isCrosspage() && !reenteringCall)
			{
				int pageno = page.getPageNumber();
				// Even pages pair with the next page and odd pages with the previous one, e.g.
				// page 4 pairs with 5 and page 7 with 6.
				int increment = (pageno % 2 == 0) ? 1 : -1;
				Page pairpage = book.getPage(pageno + increment);

				// If there is no facing page, only this photo is flipped.
				if (pairpage != null)
				{
					// The twin on the facing page carries the same element ID.
					PageElement element = pairpage.getPageElement(photo.getElementId());
					if (element != null && element instanceof Photo)
					{
						Photo pairphoto = (Photo) element;
						if (pairphoto.isCrosspage())
						{
							// Runs as a separate FLIP_PHOTO command with reenteringCall true, so
							// the twin is flipped once and its own page is redrawn.
							CommandFactory.execute(EnumCommand.FLIP_PHOTO, new Object[] {
									pageno + increment, photo.getElementId(), userBackground, true });
						}
						else
						{
							// The paired photo is not marked as cross-page.
							Utilities.print("ERROR - problem flipping a cross page photo");
						}
					}
				}
			}
		}
	}

	/**
	 * Constructor
	 * 
	 * @param book
	 *            Instance of the book that the command is to work on.
	 * @param photoPageNumber
	 *            The page number of the photo to flip
	 * @param photoElementId
	 *            The page element ID of the photo to flip
	 * @param userBackground
	 *            If true the page background is flipped instead of a photo
	 * @param reenteringCall
	 *            True if this is a re-entering call to the command. Used to flip the second photo of
	 *            a cross-page photo
	 */
	public FlipPhotoCmd(Book book, int photoPageNumber, int photoElementId, boolean userBackground, boolean reenteringCall)
	{
		super();

		// Set the book that the command is to work on.
		// ------------------------------------------------------------------------------------------------
		this.book = book;

		this.photoPageNumber = photoPageNumber;
		this.photoElementId = photoElementId;
		this.userBackground = userBackground;
		this.reenteringCall = reenteringCall;

		// Call the command to flip the photo or background.
		// ------------------------------------------------------------------------------------------------
		manager.invokeCommand(this);
	}

	/**
	 * Flip the photo
	 */
	public EnumUndoHistoryCmd doIt()
	{
		// Flip the photo in the book data model.
		// ------------------------------------------------------------------------------------------------
		flipPhoto();

		// Redraw the page on the GUI to show the photo in its flipped state
		// ------------------------------------------------------------------------------------------------
		CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[] { new Integer(photoPageNumber) });

		// Mark the book as changed.
		// ------------------------------------------------------------------------------------------------
		book.bookChanged(new BookChangedEvent.Hint(photoPageNumber, BookChangedEvent.Kind.PHOTO_ADDED_REMOVED_REPLACED));

		// Kept in the undo history; undoIt flips again.
		return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
	}

	/**
	 * Flips the photo back.
	 */
	public boolean undoIt()
	{
		// Flip the photo in the book data model.
		// ------------------------------------------------------------------------------------------------
		flipPhoto();

		// Redraw the page on the GUI to show the photo in its flipped state
		// ------------------------------------------------------------------------------------------------
		CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[] { new Integer(photoPageNumber) });

		return true;
	}

}
