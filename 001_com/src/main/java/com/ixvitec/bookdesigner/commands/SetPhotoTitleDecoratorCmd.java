package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.IDecoratorTextHistory;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;

import java.util.List;

/**
 * Command that sets a photo's title decorator. It first moves the page onto its own user layout,
 * then may carry over the old title decorator's text history and movable points.
 */
public class SetPhotoTitleDecoratorCmd extends AbstractCommand {
	
	private Book book;
	private Photo photo;
	private PhotoTitleDecorator photoTitleDecorator;
	private final boolean keepTextHistory;
	
	public SetPhotoTitleDecoratorCmd(Book book, Photo photo, PhotoTitleDecorator photoTitleDecorator, 
			boolean keepTextHistory) {
		this.book = book;
		this.photo = photo;
		this.photoTitleDecorator = photoTitleDecorator;
		this.keepTextHistory = keepTextHistory;
		manager.invokeCommand(this);
	}
	
	@Override
	public EnumUndoHistoryCmd doIt() {
		Page page = photo.getPage();
		Integer photoElementID = photo.getElementId();
		
		// if this photo is using a default or shared layout, switch to a user layout
		PageLayout pageLayout = book.getPageLayout(page.getPageLayoutId());
		if (pageLayout != null) {
			// check if another page is using the current layout
			boolean shouldAddLayout = false;
			// A layout that is not a user layout is always copied. A user layout is copied only
			// when another page also uses it.
			if (! pageLayout.isUserLayout()) {
				shouldAddLayout = true;
			} else {
				List<Page> pagesUsingLayout = book.getProject().pagesUsingLayout(pageLayout.getId());
				shouldAddLayout = pagesUsingLayout.size() > 1;
			}

			// create a new User Layout if the current layout is not a user layout or is shared by several pages
			if (shouldAddLayout) { 
				// create a User Layout from the current layout
				int newPageLayoutID = book.nextUserPageLayoutId();
				PageLayout userPageLayout = PageLayout.createScaledCopyWithNewID(pageLayout,
						newPageLayoutID, false, true);

				// add the new layout to the book layouts list
				CommandFactory.execute(EnumCommand.ADD_PAGE_LAYOUT, new Object[]{userPageLayout});

				// change the current page layout
				int pageNumber = page.getPageNumber();
				CommandFactory.execute(EnumCommand.CHANGE_PAGE_LAYOUT, 
						new Object[]{pageNumber, newPageLayoutID, false, false, false});

				// get the photo instance for the new page
				Page newPage = book.getPage(pageNumber);
				// After the layout change the page holds new element instances, so the photo is
				// looked up again by element ID.
				photo = (Photo) newPage.getPageElement(photoElementID);
			}
		}
		
		// if requested, copy the text history of the old title decorator to the new one
		if (keepTextHistory && photoTitleDecorator != null) {
			// The history comes from the title decorator, not the photo decorator, and is read
			// before that title decorator is replaced.
			IDecoratorTextHistory textHistory = ((PhotoHolder) photo.getPlaceHolder()).getTitleDecorator();
			if (textHistory != null) {
				String [] oldTexts = textHistory.getTextsHistory();
				photoTitleDecorator.setTextsHistory(oldTexts);
			}
		}
		
		// if the new decorator has interactive points, try to copy over the old ones
		if (photoTitleDecorator != null) {
			Decorator oldDecorator = ((PhotoHolder) photo.getPlaceHolder()).getTitleDecorator();
			// Only the first min(old, new) points are copied. For example, 2 old points and 5 new
			// ones copy points 0 and 1.
			if (oldDecorator != null && oldDecorator.wantMovablePoints() > 0 && photoTitleDecorator.wantMovablePoints() > 0) {
				int oldNbPoints = oldDecorator.wantMovablePoints();
				int newNbPoints = photoTitleDecorator.wantMovablePoints();
				for (int i = 0; i < oldNbPoints; i++) {
					if (i < newNbPoints) {
						photoTitleDecorator.setMovablePoint(i, oldDecorator.getMovablePoint(i, photo.getPlaceHolderBoundingBox()));
					} else {
						// there are no more new points to move
						break;
					}
				}
			}
		}
		
		//apply the new decorator - if needed
		if (photoTitleDecorator != null) {
			photoTitleDecorator.setDecorationTarget(photo);
		}
		((PhotoHolder) photo.getPlaceHolder()).setTitleDecorator(photoTitleDecorator);
		
		// Set the isFullBleed attribute to false
		((PhotoHolder) photo.getPlaceHolder()).setFullBleed(false);
		
		// re-count the photos of the layout
		if (pageLayout != null) {
			// pageLayout still refers to the layout read at the start, not the copy made above.
			pageLayout.countPhotos();
		}
			
		CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{photo.getPageNumber(), false});
		
		// This result stays out of the undo history, and undoIt does nothing.
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	@Override
	public boolean undoIt() {
		return false;
	}

}
