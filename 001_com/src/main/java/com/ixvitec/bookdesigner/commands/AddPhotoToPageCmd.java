package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookChangedEvent;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumLayoutText;
import com.ixvitec.bookdesigner.enums.EnumOrientation;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.DTPhoto;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.JPEGManipulation;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class AddPhotoToPageCmd extends AbstractCommand {
	private Book book;
	private DTPhoto photo;
	private int pageno;
	private EnumOrientation photoOrientation;
	private Integer oldLayoutId;
	private double mouseRatioRelativeToPageX;
	private double mouseRatioRelativeToPageY;
	private final Double decoWidth;
	private final Double decoHeight;

	/**
	 * For a non-null layout, this branch is taken either when the layout already holds
	 * photos or when allowedLayouts is non-null. It asks for layouts with one more photo and keeps
	 * the text or no-text kind. Otherwise a default layout for the photo's orientation is
	 * returned.
	 */
	private PageLayout getBestFit(PageLayout layout, DTPhoto photo, int allowedLayouts[]) {

		if (layout != null && (layout.getId() != -1 && layout.getNumberOfPhotos() != 0 || allowedLayouts != null)) {
			int newNumberOfPhotoPerPage = layout.getNumberOfPhotos() + 1;
			EnumLayoutText layoutsText = layout.haveText() ? EnumLayoutText.WITH_TEXT : EnumLayoutText.WITHOUT_TEXT;
			PageLayout[] pageLayouts = book.createPageLayoutList(newNumberOfPhotoPerPage, layoutsText,
					PageLayout.Side.NONE, allowedLayouts);
			// Returns null when there is no candidate layout or no image; the caller then shows a
			// message.
			if (pageLayouts.length != 0 && photo.getImage() != null) {

				PhotoHolder photos[];
				photos = new PhotoHolder[newNumberOfPhotoPerPage];

				int k = 0;
				List<PlaceHolder> placeHolders = layout.getPlaceHolders();

				for (int i = 0; i < placeHolders.size() && (k < newNumberOfPhotoPerPage); i++) {
					PlaceHolder placeHolder = placeHolders.get(i);
					if (placeHolder instanceof PhotoHolder) {
						photos[k++] = (PhotoHolder) placeHolder;
					}
				}
				// The last slot always gets a new 4x3 holder with the added photo's orientation.
				// It overwrites any holder the loop put there.
				photos[newNumberOfPhotoPerPage - 1] = new PhotoHolder(-1, new BoundingBox(0, 0, 4, 3),
						photoOrientation, false, false, null, null);
				// we get the best PageLayout for the new number of photo
				return PageLayout.getBestFit(photos, pageLayouts);
			}
			return null;
		}
		if (photoOrientation == EnumOrientation.LANDSCAPE)
			return Book.defaultLandscape;
		else
			return Book.defaultPortrait;
	}

	/**
	 * Scans from the last element to the first and returns the first empty photo whose orientation
	 * matches. If none matches, it returns the lowest-index empty photo seen, or null when there
	 * is none.
	 */
	public Integer getEmptyPhotoId(Page page, EnumOrientation orientation) {
		Integer id = null;
		PageElement[] elements = page.getPageElements();
		for (int i = elements.length; --i >= 0;) {
			if (elements[i] instanceof Photo) {
				Photo photo = (Photo) elements[i];

				if (photo.getFile() == null) {
					id = photo.getElementId();
					if (photo.getPlaceHolderOrientation() == orientation) {
						return id;
					}
				}
			}
		}
		return id;
	}

	/**
	 * Add photo to page
	 *
	 * @param book the current book
	 * @param photo the photo to add
	 * @param pageno page number
	 * @param mouseRatioRelativeToPageX mouse X ratio relative to page width
	 *                                  (not yet zoomed)
	 * @param mouseRatioRelativeToPageY mouse Y ratio relative to page height
	 *                                  (not yet zoomed)
	 * @param decoWidth width of the decoration to add, or null
	 * @param decoHeight height of the decoration to add, or null
	 */
	public AddPhotoToPageCmd(Book book, DTPhoto photo, Integer pageno, Double mouseRatioRelativeToPageX,
			Double mouseRatioRelativeToPageY, Double decoWidth, Double decoHeight) {
		this.book = book;
		this.photo = photo;
		this.pageno = pageno;
		this.mouseRatioRelativeToPageX = mouseRatioRelativeToPageX;
		this.mouseRatioRelativeToPageY = mouseRatioRelativeToPageY;
		this.decoWidth = decoWidth;
		this.decoHeight = decoHeight;

		if (photo != null) {
			// the photos landscape of portrait orientation
			photoOrientation = (photo.getImage().getWidth() >= photo.getImage().getHeight()) ? EnumOrientation.LANDSCAPE
					: EnumOrientation.PORTRAIT;
		}
		else if (decoWidth != null && decoHeight != null) {
			// Decorations with equal width and height also count as landscape.
			photoOrientation = (decoWidth >= decoHeight) ? EnumOrientation.LANDSCAPE
					: EnumOrientation.PORTRAIT;
		}
		else {
			photoOrientation = EnumOrientation.LANDSCAPE;
					
		}
		
		// This call must stay last, after all fields and the orientation are set.
		manager.invokeCommand(this);
	}

	/**
	 * Return the dimension in points that should be assigned to the place holder
	 *
	 * @param imageDim the width and height of the source image in pixels
	 * @return the width and height to assign to place holder in points
	 */
	public static Dimension getAddedPhotoDimension(Dimension imageDim) {
		// The longer side becomes 216 points and the other keeps the aspect ratio, truncated to
		// int. For example, 75x50 gives ratio 1.5 and 216x144. A square takes the else branch and
		// gives 216x216.
		double imageRatio = imageDim.getWidth() / imageDim.getHeight();
		double photoWidth, photoHeight;
		if (imageRatio > 1) {
			photoWidth = Application.DEFAULT_ADDED_PHOTO_BIG_SIDE_SIZE;
			photoHeight = photoWidth / imageRatio;
		} else {
			photoHeight = Application.DEFAULT_ADDED_PHOTO_BIG_SIDE_SIZE;
			photoWidth = photoHeight * imageRatio;
		}

		return new Dimension((int) photoWidth, (int) photoHeight);
	}

	@Override
	public EnumUndoHistoryCmd doIt() {

		PageLayout pageLayout;
		Page page = book.getPage(pageno);
		pageLayout = page.getPageLayout();

		// A photo dropped on a non-user or hidden layout switches the page to a best-fit layout. A
		// decoration, or a photo on an editable user layout, goes to the second branch and is placed
		// at the mouse position, if the page has a layout.
		if (photo != null && (pageLayout == null || !pageLayout.isUserLayout() || pageLayout.isHidden())) {
			// search for the best page layout to accept this photo
			PageLayout bestFitLayout = getBestFit(pageLayout, photo, page.getAllowedLayouts());

			if (bestFitLayout != null) {
				// change the page layout
				oldLayoutId = page.getPageLayoutId();
				// changeLayout returns the page to use from here on; the old page reference no
				// longer reflects the new layout.
				Page newPage = book.changeLayout(pageno, bestFitLayout.getId(), true);

				// add the photo in an empty photo zone
				Integer elementId = getEmptyPhotoId(newPage, photoOrientation);
				// With no empty photo zone the layout still changes, but the photo is not placed.
				if (elementId != null) {
					Photo emptyPhoto = (Photo) newPage.getPageElement(elementId);
					emptyPhoto.set(photo);
				}

				// Only a page that had no photos picks up the current border, or failing that the
				// current decorator. The shadow is always set in this case.
				if (pageLayout == null || pageLayout.getId() == -1 || pageLayout.getNumberOfPhotos() == 0) { // it was an empty layout
					if (SetPageCornerCmd.currentBorder != null) {
						newPage.setPhotosBorder(SetPageCornerCmd.currentBorder);
					} else if (SetPagePhotoDecoratorCmd.currentPhotoDecorator != null) {
						newPage.setPhotosDecorator(SetPagePhotoDecoratorCmd.currentPhotoDecorator);
					}
					newPage.setShadow(SetPageShadowCmd.currentShadowStyle);
				}

				// Refresh the UI
				CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[] {pageno});
			}
			else {
				// a problem occurred when trying to find the page layout
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("NO_PAGE_LAYOUT_FOR_X_PHOTO_PER_PAGE"));
					}
				});
			}
		} else if (pageLayout != null) {
			// add the photo to the current layout; a page without one has nowhere to place it

			//
			// create a user page layout if necessary
			//
			if (photo == null && pageLayout != null) {
				// Decorations need an editable layout, so a user copy is made as in the caption
				// command. Afterwards pageLayout refers to the copy.
				if (!pageLayout.isUserLayout() || pageLayout.isHidden()) {
					int newPageLayoutID = book.nextUserPageLayoutId();

					pageLayout = PageLayout.createScaledCopyWithNewID(pageLayout, newPageLayoutID, false, false);
					CommandFactory.execute(EnumCommand.ADD_PAGE_LAYOUT, new Object[] { pageLayout });

					int pageNumber = page.getPageNumber();
					CommandFactory.execute(EnumCommand.CHANGE_PAGE_LAYOUT, new Object[] {pageNumber, newPageLayoutID, false, false, false});
					page = book.getPage(pageNumber);
				}
			}

			double width, height;
			// The size comes from the image file first, then from the decoration size. Otherwise
			// the 75x50 default gives 216x144 points.
			if (photo != null && photo.getFile() != null) {
				Dimension imageDim = JPEGManipulation.getImageDim(photo.getFile().getAbsolutePath());
				Dimension dimension = getAddedPhotoDimension(imageDim);
				width = dimension.getWidth();
				height = dimension.getHeight();
			}
			else if (decoWidth != null & decoHeight != null) {
					width = decoWidth;
					height = decoHeight;
			}
			else {
				Dimension imageDim = new Dimension(75, 50);
				Dimension dimension = getAddedPhotoDimension(imageDim);
				width = dimension.getWidth();
				height = dimension.getHeight();
			}

			double x = mouseRatioRelativeToPageX * pageLayout.getWidth();
			// Shifts left so the right edge stays inside the layout. Unlike captions, y below
			// keeps only one height of room.
			x -= Math.max(0, x + width - pageLayout.getWidth());
			if (page.isMirrorLayout()) {
				x = page.getWidth() - x - width;
			}

			double y = mouseRatioRelativeToPageY * pageLayout.getHeight();
			y -= Math.max(0, y + height - pageLayout.getHeight());

			BoundingBox bb = new BoundingBox(x, y, width, height);

			// create a new photo holder at this position of the current page
			PhotoHolder newPhotoHolder = pageLayout.addPhotoPlaceHolder(bb);
			// The ID is taken before the layout change because it is used afterwards to find the
			// element created from this holder.
			Integer newPhotoElementID = newPhotoHolder.getElementId();

            // If a photo has been selected and it's on the current page, then remove its placeholder from the
            // layout. We are moving the source photo element to another location on the page.
            if (photo != null && photo.getPageNumber() == pageno) {
                PlaceHolder photoPlaceHolder = pageLayout.getPlaceHolder(photo.getElementId());
                pageLayout.removePlaceHolder(photoPlaceHolder);
            }

			CommandFactory.execute(EnumCommand.CHANGE_PAGE_LAYOUT, new Object[] {page.getPageNumber(), pageLayout.getId(), false, false, false});

			// copy the source photo into the new photo element
			if (photo != null) {
				// The page is fetched again after the layout change to get the element built for
				// the new holder.
				Page newPage = book.getPage(pageno);
				Photo newPhoto = (Photo) newPage.getPageElement(newPhotoElementID);
				newPhoto.set(photo);
			}
		}
		// Sent for both branches, including when no layout fit.
		book.bookChanged(new BookChangedEvent.Hint(pageno, BookChangedEvent.Kind.PHOTO_ADDED_REMOVED_REPLACED));
        return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
    }

    @Override
    public boolean undoIt() {
        return false;
    }
}
