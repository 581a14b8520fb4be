package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookChangedEvent;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumLayoutText;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.DTPhoto;
import com.ixvitec.bookdesigner.gui.DTPhotoTransferable;
import com.ixvitec.bookdesigner.util.Utilities;

import java.util.List;

/**
 * Replace the photo at the page and element of oldPhoto with newPhoto
 */
public
class ReplacePhotoCmd extends AbstractCommand {
	private Book book;
	private DTPhoto oldPhoto;
	private DTPhoto newPhoto;
	private DTPhoto oldPhotoClone;
	private boolean reenteringCall;
	boolean removePlaceHolderOnNull;
	// The placeholder removed for an empty photo, its position and the page's layout before, for undo
	private PlaceHolder removedPlaceHolder;
	private int removedPlaceHolderIndex;
	private Integer layoutIdBeforeRemoval;

	/**
	 *
	 * @param	dtimage		not null or empty photo to be added
	 */
	private
	void updateBook(DTPhoto dtimage) {
		int pageNumber = oldPhotoClone.getPageNumber();
		Page page = book.getPage(pageNumber);

		// A missing page makes the whole call a no-op, including the cross-page update.
		if(page != null) {
			Photo photo = (Photo) page.getPageElement(oldPhoto.getElementId());
			// The same photo with a file is skipped. An empty photo is reapplied so the
			// placeholder removal below can still run.
			if(photo.equals(dtimage) && dtimage.getFile() != null) {
				return;
			}
			photo.set(dtimage);

			// A placeholder is dropped only by the replacement (not its undo), when the flag is set, the
			// new photo has no file, the photo is not cross-page, and both photos allow a layout change.
			if(removePlaceHolderOnNull && dtimage == newPhoto && dtimage.getFile() == null && !photo.isCrosspage()) {
				if(!newPhoto.isChangeLayoutOnNull() || !oldPhoto.isChangeLayoutOnNull()) {
					// ok we don't want the page layout to change
				} else {
					PageLayout layout = book.getPageLayout(page.getPageLayoutId());
					layoutIdBeforeRemoval = layout.getId();

					List<Page> pagesUsingLayout = book.getProject().pagesUsingLayout(layout.getId());
					// The layout is edited in place only when it is a user layout used by at most
					// one page. Otherwise this page moves to a fresh user copy, so other pages
					// sharing the layout keep their placeholder.
					if(layout.isUserLayout() && pagesUsingLayout.size() <= 1) {
						// ok to edit
					} else {
						// work on a user copy of the layout instead of the shared one

						int newPageLayoutID = book.nextUserPageLayoutId();
						PageLayout userPageLayout = PageLayout.createScaledCopyWithNewID(book.getPageLayout(page.getPageLayoutId()), newPageLayoutID,
							false, !layout.isUserLayout()
							);
						CommandFactory.execute(EnumCommand.ADD_PAGE_LAYOUT, new Object[] { userPageLayout });
						CommandFactory.execute(EnumCommand.CHANGE_PAGE_LAYOUT, new Object[] { pageNumber, newPageLayoutID, false, false, false });

						page = book.getPage(pageNumber);
					}

					// let's remove this placeholder that has no images
					layout = page.getBook().getPageLayout(page.getPageLayoutId());
					PlaceHolder photoPlaceHolder = layout.getPlaceHolder(photo.getElementId());
					removedPlaceHolder = photoPlaceHolder;
					removedPlaceHolderIndex = layout.getPlaceHolders().indexOf(photoPlaceHolder);
					layout.removePlaceHolder(photoPlaceHolder);
					// the update the page with this new layout
					CommandFactory.execute(EnumCommand.CHANGE_PAGE_LAYOUT, new Object[] { pageNumber, layout.getId(), false, true, false });
				}
			}

			// Even pages pair with the next page and odd pages with the previous one, e.g. 4 with
			// 5 and 7 with 6. The command sent to the partner has reenteringCall true, so it does
			// not bounce back.
			if(photo.isCrosspage() && !reenteringCall) {
				// find the other side of it and replace its corresponding photo too
				// get the other page
				int pageno = page.getPageNumber();
				int increment = (pageno % 2 == 0) ? 1 : -1;
				Page pairpage = book.getPage(pageno + increment);
				if(pairpage != null) {
					PageElement element = pairpage.getPageElement(photo.getElementId());
					if(element != null && element instanceof Photo) {
						Photo pairphoto = (Photo) element;
						if(pairphoto.isCrosspage()) {
							CommandFactory.execute(EnumCommand.REPLACE_PHOTO,
								new Object[] { new DTPhotoTransferable(pageno+increment, photo.getElementId().intValue()), dtimage, true }
								);
						} else {
							// A partner element that exists but is not cross-page is only logged
							// and left as it is.
							Utilities.print("ERROR - problem replacing a cross page photo");
						}
					}
				}
			}
		}
	}

	/**
	 * The goal here is to take all the photos of the page, and recreate a layout that exclude the given element id
	 */
	private
	PageLayout getBestFit(
		PageLayout layout,
		int elementIdToRemove,
		int[] allowedLayouts
		)
	{
		// Returns null when the layout has no photos or no candidate layout exists. For a 3-photo
		// layout, candidates hold 2 photos, filled with the first two photo holders whose id is
		// not elementIdToRemove. Unfilled slots stay null.
		int newNumberOfPhotoPerPage = layout.getNumberOfPhotos()-1;
		if(newNumberOfPhotoPerPage >= 0) {

			EnumLayoutText layoutsText = (layout.haveText()) ? EnumLayoutText.WITH_TEXT : EnumLayoutText.WITHOUT_TEXT;
			PageLayout[] pageLayouts = book.createPageLayoutList(newNumberOfPhotoPerPage, layoutsText, PageLayout.Side.NONE, allowedLayouts);

			if(pageLayouts.length == 0)
				return null;

			// let's create a list of photos available from
			// this layout
			int k=0;
			PhotoHolder[] photos = new PhotoHolder[newNumberOfPhotoPerPage];
			List<PlaceHolder> placeHolders = layout.getPlaceHolders();

			for(int i=0; i<placeHolders.size() && k<newNumberOfPhotoPerPage; i++) {
				PlaceHolder placeHolder = placeHolders.get(i);
				if(placeHolder instanceof PhotoHolder && placeHolder.getElementId().intValue() != elementIdToRemove)
					photos[k++] = (PhotoHolder) placeHolder;
			}

			// let's find the best match
			return PageLayout.getBestFit(photos, pageLayouts);
		}
		return null;
	}

	public ReplacePhotoCmd(Book book,
		DTPhoto oldPhoto,
		DTPhoto newPhoto,
		boolean removePlaceHolderOnNull,
		boolean reenteringCall)
	{
		this.book = book;
		this.oldPhoto = oldPhoto;
		this.newPhoto = new DTPhotoTransferable(newPhoto);
		this.reenteringCall = reenteringCall;
		this.removePlaceHolderOnNull = removePlaceHolderOnNull;
		// Undo writes back oldPhotoClone, built from oldPhoto when the command is created. Its page
		// number is the one used, as oldPhoto's own is lost once a layout change rebuilds the page.
		oldPhotoClone = new DTPhotoTransferable(oldPhoto);
		manager.invokeCommand(this);
	}

	public
	EnumUndoHistoryCmd doIt() {
		int oldPhotoPageNumber = oldPhotoClone.getPageNumber();
		updateBook(newPhoto);
		CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[] { new Integer(oldPhotoPageNumber) });

		// Make sure that all pages and their elements have the same page number
		Page[] pages = book.getPagesIncludingJacketAndCover();
		for(int i=0; i<pages.length; i++) {
			Page page = pages[i];
			int pageNumber = page.getPageNumber();

			PageElement[] elements = page.getPageElements();

			for(int e=0; e<elements.length; e++) {
				if(elements[e].getPageNumber().intValue() != pageNumber) {
					throw new NullPointerException("*** ERROR *** problem with replace photo cmd");
				}
			}
		}

		book.bookChanged(new BookChangedEvent.Hint(oldPhotoPageNumber, BookChangedEvent.Kind.PHOTO_ADDED_REMOVED_REPLACED));

		return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
	}


	public
	boolean undoIt() {
		if(removedPlaceHolder != null) {
			// an edited layout gets its placeholder back, then the page goes back to its old layout
			PageLayout layout = book.getPageLayout(layoutIdBeforeRemoval);
			if(layout.getPlaceHolder(removedPlaceHolder.getElementId()) == null) {
				layout.getPlaceHolders().add(removedPlaceHolderIndex, removedPlaceHolder);
				layout.countPhotos();
			}
			CommandFactory.execute(EnumCommand.CHANGE_PAGE_LAYOUT, new Object[] { oldPhotoClone.getPageNumber(), layoutIdBeforeRemoval, false, false, false });
			removedPlaceHolder = null;
		}
		updateBook(oldPhotoClone);
		CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[] { new Integer(oldPhotoClone.getPageNumber()) });
		return true;
	}
}
