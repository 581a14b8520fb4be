/*
 * Applies a new crop position, image size and zoom to one photo on one page, keeping the previous
 * values so undoIt can restore them. updateBook does the work in both directions and, for a photo
 * that spans two pages, copies the result to the partner page through a nested REPLACE_PHOTO
 * command. Whether the page is refreshed and the command enters undo history depends on the
 * updateUI flag.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.DTPhotoTransferable;

public class CropZoomPhotoCmd extends AbstractCommand {
	private Book book;
	private int photoPageNumber;
	private int photoElementId;
	
	private final double zoomFactor;
	private final double relativeX;
	private final double relativeY;
	private final double imageWidth;
	private final double imageHeight;

	/**
	 * Overwritten by every updateBook call with the values present just before it; after undoIt
	 * they hold the values that undo replaced.
	 */
	private double oldRelativeX;
	private double oldRelativeY;
	private double oldImageWidth;
	private double oldImageHeight;
	private double oldZoomFactor;
	
	private boolean updateUI;
	
	private boolean updateBook(double relativeX,
							double relativeY,
							double imageWidth,
							double imageHeight,
							double zoomFactor) {
		Photo photo = (Photo) book.getPage(photoPageNumber).getPageElement(photoElementId);
		
		double aspectRatio = photo.getPlaceHolderAspectRatio();
		oldRelativeX = photo.getRelativeX(aspectRatio);
		oldRelativeY = photo.getRelativeY(aspectRatio);
		oldImageWidth = photo.getImageWidth(aspectRatio);
		oldImageHeight = photo.getImageHeight(aspectRatio);
		oldZoomFactor = photo.getZoomFactor(aspectRatio);
		// Width and height are not compared, so a call that changes only those leaves the photo
		// untouched and returns false.
		if (relativeX == oldRelativeX &&
				relativeY == oldRelativeY &&
				zoomFactor == oldZoomFactor) return false;
		
		photo.setRelativeLocation(aspectRatio,
								  relativeX, relativeY,
								  imageWidth, imageHeight,
								  zoomFactor);
		
		if (photo.isCrosspage()) {
			// An even page pairs with the next page and an odd one with the previous: page 4 maps
			// to 5, and page 5 maps to 4.
			final int increment = ((photoPageNumber % 2) == 0) ? 1 : -1;
			
			CommandFactory.execute(EnumCommand.REPLACE_PHOTO, new Object[]{
					new DTPhotoTransferable(photoPageNumber + increment, photoElementId),
					new DTPhotoTransferable(photo)});
		}
		
		return true;
	}
	
	public CropZoomPhotoCmd (Book book,
			  int photoPageNumber,
			  int photoElementId,
			  double relativeX,
			  double relativeY,
			  double imageWidth,
			  double imageHeight,
			  double zoomFactor,
			  boolean updateUI) {
		this.book = book;
		
		this.photoPageNumber = photoPageNumber;
		this.photoElementId = photoElementId;
		
		// Incoming offsets are stored negated, so 0.2 reaches the photo as -0.2.
		this.relativeX = -relativeX;
		this.relativeY = -relativeY;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.zoomFactor = zoomFactor;
		this.updateUI = updateUI;
		
		manager.invokeCommand(this);
	}

	@Override
	public EnumUndoHistoryCmd doIt() {
		// The changed-or-not result is ignored; the refresh and the history entry depend only on
		// updateUI.
		updateBook(relativeX, relativeY, imageWidth, imageHeight, zoomFactor);
		
		if (this.updateUI) {
			CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{new Integer(photoPageNumber)});
			
			// add to undo history only if updateUI is true
			return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
		}
		
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	@Override
	public boolean undoIt() {
		// Undo always refreshes the page, whatever updateUI was.
		updateBook(oldRelativeX, oldRelativeY, oldImageWidth, oldImageHeight, oldZoomFactor);
		CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{new Integer(photoPageNumber)});
		return true;
	}
}
