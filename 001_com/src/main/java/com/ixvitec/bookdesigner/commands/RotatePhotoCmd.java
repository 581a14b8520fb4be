/*
 * Rotates a photo-tray image file in place, clockwise or counterclockwise, and regenerates its
 * cached previews. Before rotating, it clears that file from every photo on every page, including
 * cover and jacket, and requests a UI refresh for each page touched. The constructor invokes the
 * command only when both the book and the file are non-null. Nothing is added to the undo history.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PhotoTrayView;
import com.ixvitec.bookdesigner.gui.PhotoTrayViewModel;
import com.ixvitec.bookdesigner.util.ImageManager;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.Utilities;

import java.io.File;

public
class RotatePhotoCmd extends AbstractCommand {
	private MainWindow mainWindow;
	private Book book;
	private File file;
	private Boolean clockwise;

	private void removePhotoFromBook(Book book, File file) {
		// we no longer need that photo in the page
		File absfile = file.getAbsoluteFile();
		Page[] pages = book.getPagesIncludingJacketAndCover();
		for(int i=0; i<pages.length; i++) {
			PageElement[] elements = pages[i].getPageElements();
			for(int e=0; e<elements.length; e++) {
				if(elements[e] instanceof Photo) {
					Photo photo = (Photo) elements[e];
					File pfile = photo.getFile();
					// Paths are compared in absolute form, so relative and absolute references to
					// the same file match. Photos with no file are skipped.
					if(pfile != null && absfile.equals(pfile.getAbsoluteFile())) {
						photo.setFile(null);
						Utilities.print("photo removed from page "+(i+1));
						CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[] { i+1 });
					}
				}
			}
		}
	}


	public RotatePhotoCmd(MainWindow mainWindow, Book book, File file, Boolean clockwise)
	{
		this.mainWindow = mainWindow;
		this.book = book;
		this.file = file;
		this.clockwise = clockwise;

		if(book != null && file != null) {
			manager.invokeCommand(this);
		}
	}

	public
	EnumUndoHistoryCmd doIt() {
		// A failure while clearing pages is logged, and the rotation still goes ahead.
		try {
			removePhotoFromBook(book, file);
		} catch(Exception e) {
			Utilities.print("RemoveFromPhotoTrayCmd(rotating): "+e.toString());
		}

		Utilities.print("Rotating a photo from the photo tray: "+file.toString());
		PhotoTrayViewModel photoTrayModel = mainWindow.getPhotoTray();

		int index = photoTrayModel.indexOf(file);
		// Only a file found in the photo tray is rotated. Otherwise just a message is logged,
		// although the page photos have already been cleared.
		if(index != -1) {
			if(clockwise.booleanValue()) {
				// rotate image
				JPEGManipulation.rotateClockwise(file, file);
			} else {
				JPEGManipulation.rotateCounterClockwise(file, file);
			}

			// refresh its cached small and medium images
			File cacheDirectory = PhotoTrayView.getTrayCacheDirectory();
			// The file was rotated in place, since source and target are the same, so its cached
			// small and medium images are regenerated from the rotated file.
			ImageManager.refreshSmallAndMediumImages(file, cacheDirectory);
		} else {
			Utilities.print("Can't find file to rotate <"+file.toString()+">");
		}

		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	public
	boolean undoIt() {
		return false;
	}
}
