package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.CaptionHolder;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.plugins.CaptionDecorator;
import com.ixvitec.bookdesigner.plugins.Decorator;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Command that gives a caption a new decorator. It first moves the caption's page onto a layout
 * used by that page alone, so the change does not reach other pages.
 */
public class SetCaptionDecoratorCmd extends AbstractCommand {
	
	private Book book;
	private BasicCaption caption;
	private CaptionDecorator captionDecorator;
	
	public SetCaptionDecoratorCmd(Book book, BasicCaption caption, CaptionDecorator captionDecorator) {
		this.book = book;
		this.caption = caption;
		this.captionDecorator = captionDecorator;
		// Building the command runs it at once, so every field must be assigned before this call.
		manager.invokeCommand(this);
	}
	
	@Override
	public EnumUndoHistoryCmd doIt() {
		Page page = caption.getPage();
		Integer elementID = caption.getElementId();
		
		PageLayout pageLayout = book.getPageLayout(page.getPageLayoutId());
		if (pageLayout != null) {
			// check if another page is using the current layout
			boolean shouldAddLayout = false;
			// A layout that is not a user layout is always copied. A user layout is copied only
			// when more than one page uses it.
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

				// get the caption instance for the new page
				Page newPage = book.getPage(pageNumber);
				// After the layout change the page holds new element instances, so the caption is
				// looked up again by element ID and the decorator goes onto the current one.
				caption = (BasicCaption) newPage.getPageElement(elementID);
			}
		}
		
		// if the new decorator has interactive points, try to copy over the old ones
		if (captionDecorator != null) {
			Decorator oldDecorator = ((CaptionHolder) caption.getPlaceHolder()).getDecorator();
			// Only the first min(old, new) points are copied. For example, 3 old points and 2 new
			// ones copy points 0 and 1.
			if (oldDecorator != null && oldDecorator.wantMovablePoints() > 0 && captionDecorator.wantMovablePoints() > 0) {
				int oldNbPoints = oldDecorator.wantMovablePoints();
				int newNbPoints = captionDecorator.wantMovablePoints();
				for (int i = 0; i < oldNbPoints; i++) {
					if (i < newNbPoints) {
						captionDecorator.setMovablePoint(i, oldDecorator.getMovablePoint(i, caption.getPlaceHolderBoundingBox()));
					} else {
						// there are no more new points to move
						break;
					}
				}
			}
		}
		
		//apply the new decorator
		if (captionDecorator != null) {
			captionDecorator.setDecorationTarget(caption);
		}
		((CaptionHolder) caption.getPlaceHolder()).setDecorator(captionDecorator);
		
		// The clamping below reads the placeholder bounding box after this refresh.
		CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{caption.getPageNumber(), false});
		
		// adjust the interactive points to keep them inside the page bounds
		if (captionDecorator != null) {
			int nMovablePoints = captionDecorator.wantMovablePoints();
			for (int i = 0; i < nMovablePoints; i++) {
				BoundingBox bb = caption.getPlaceHolderBoundingBox();
				Point2D mp = captionDecorator.getMovablePoint(i, bb);
				double bbX = bb.getX();
				// Movable points are offsets from the box origin, so the page position is the
				// origin plus the offset.
				double x = bbX + mp.getX();
				double bbY = bb.getY();
				double y = bbY + mp.getY();

				boolean change = false;
				// A point past an edge is pulled 10 units inside it. With width 600, x 650 becomes
				// 590, and a negative x becomes 10.
				if (x < 0) {
					x = 10;
					change = true;
				} else if (pageLayout != null) {
					int pageWidth = pageLayout.getWidth();
					if (x > pageWidth) {
						x = pageWidth - 10;
						change = true;
					}
				}
				
				if (y < 0) {
					y = 10;
					change = true;
				} else if (pageLayout != null) {
					int pageHeight = pageLayout.getHeight();
					if (y > pageHeight) {
						y = pageHeight - 10;
						change = true;
					}
				}
				
				if (change) {
					// The point is stored back as an offset from the box origin, and only when a
					// coordinate moved.
					captionDecorator.setMovablePoint(i, new Point2D.Double(x - bbX, y - bbY));
				}
				
			}
		}
		
		// This result stays out of the undo history, and undoIt does nothing.
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	@Override
	public boolean undoIt() {
		return false;
	}

}
