package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookChangedEvent;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;

import java.util.List;

/**
 * Remove caption command.
 */
public class RemoveCaptionCmd extends AbstractCommand {

	/**
	 * Current book.
	 */
	private Book book;

	/**
	 * The page to remove caption from.
	 */
	private int pageNumber;

	/**
	 * The place holder to remove (id).
	 */
	private int elementId;

	/**
	 * Constructor.
	 */
	public RemoveCaptionCmd(Book book, Integer pageNumber, Integer elementId) {
		this.book = book;
		this.pageNumber = pageNumber.intValue();
		this.elementId = elementId.intValue();
		manager.invokeCommand(this);
	}

	/**
	 * @see Command#doIt()
	 */
	@Override
	public EnumUndoHistoryCmd doIt() {

		Page page = this.book.getPage(pageNumber);
		PageLayout layout = this.book.getPageLayout(page.getPageLayoutId());
		List<Page> pagesUsingLayout = this.book.getProject().pagesUsingLayout(layout.getId());

		// Give the page its own user layout if the layout is shared or not a user layout.
		if (!layout.isUserLayout() || (pagesUsingLayout.size() > 1)) {
			int newPageLayoutID = this.book.nextUserPageLayoutId();
			PageLayout userPageLayout = PageLayout.createScaledCopyWithNewID(this.book
					.getPageLayout(page.getPageLayoutId()), newPageLayoutID, false, !layout.isUserLayout());

			// Add new page layout.
			CommandFactory.execute(EnumCommand.ADD_PAGE_LAYOUT, new Object[] { userPageLayout });

			// Reset page layout.
			CommandFactory.execute(EnumCommand.CHANGE_PAGE_LAYOUT, new Object[] {
					new Integer(pageNumber), new Integer(newPageLayoutID), Boolean.FALSE, Boolean.FALSE,
					Boolean.FALSE });

			// Re-fetches the page after CHANGE_PAGE_LAYOUT, so the layout lookup below uses the
			// page's current layout id.
			page = this.book.getPage(pageNumber);
		}

		// Remove caption place holder from page layout.
		layout = page.getBook().getPageLayout(page.getPageLayoutId());
		// Looked up by the caption's element id; the place holder and the caption share that id.
		PlaceHolder photoPlaceHolder = layout.getPlaceHolder(new Integer(this.elementId));
		layout.removePlaceHolder(photoPlaceHolder);

		// Apply the changed layout to the page.
		CommandFactory.execute(EnumCommand.CHANGE_PAGE_LAYOUT, new Object[] { new Integer(pageNumber),
				new Integer(layout.getId()), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE });

		this.book.bookChanged(new BookChangedEvent.Hint(pageNumber, BookChangedEvent.Kind.CAPTION_CHANGED));

		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	/**
	 * @see Command#undoIt()
	 */
	@Override
	public boolean undoIt() {
		// Caption removal cannot be undone.
		return false;
	}
}
