/*
 * Removes one image file from everything that refers to it: the photo tray view model, each page
 * of the book, the book's photo tray and the image manager. The work runs only when the file is
 * found in the view model. Each step has its own try block, so a failure is logged and the
 * remaining steps still run. Photos that used the file keep their place on the page with a null
 * file, and a matching user-image background is cleared.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PhotoTrayViewModel;
import com.ixvitec.bookdesigner.util.ImageManager;
import com.ixvitec.bookdesigner.util.Utilities;

import java.io.File;
import java.security.MessageDigest;

/**
 * Remove from phototray command.
 * 
 * Removes the image from the photo tray, from the current book and from the
 * image manager and from the photo tray model.
 */
public class RemoveFromPhotoTrayCmd extends AbstractCommand {

	/**
	 * For interrogating.
	 */
	private MainWindow mainWindow;

	/**
	 * The book to remove the photo from.
	 */
	private Book book;

	/**
	 * The file to remove.
	 */
	private File file;

	/**
	 * Lazily created MD5 digest.
	 */
	private static MessageDigest md5 = null;

	private static int copyCount = 0;

	/**
	 * Private method to return md5 object.
	 */
	private static MessageDigest getMD5() {
		if (md5 == null) {
			try {
				// Get Message digest.
				md5 = MessageDigest.getInstance("MD5");
			} catch (Exception ex) {
				Utilities.print("md5 creation problem: " + ex.toString());
			}
		}
		return md5;
	}

	/**
	 * Private method to remove image references.
	 */
	private void removePhotoFromBook(Book book, File file) {
		// Absolute paths are compared so that a relative and an absolute form of the same file
		// still match.
		File absfile = file.getAbsoluteFile();
		Page[] pages = book.getPagesIncludingJacketAndCover();
		// The page array includes the jacket and cover, and the number sent with each UI refresh
		// is the array index plus one.
		for (int p = 0; p < pages.length; p++) {
			PageElement[] elements = pages[p].getPageElements();
			for (int e = 0; e < elements.length; e++) {
				if (elements[e] instanceof Photo) {
					Photo photo = (Photo) elements[e];
					File pfile = photo.getFile();
					if (pfile != null && absfile.equals(pfile.getAbsoluteFile())) {
						photo.setFile(null);
						Utilities.print("photo removed from page " + (p + 1));
						CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[] { new Integer(p + 1) });
					}
				}
			}
			// Clear a user image background that uses the file.
			if (pages[p].getBackgroundType() == Page.ImageBackgroundType.USER_IMAGE) {
				// Only backgrounds of the user-image type are checked, and both type and file are
				// cleared on a match.
				if (absfile.equals(pages[p].getBackgroundFile().getAbsoluteFile())) {
					pages[p].setBackground(null, null);
					Utilities.print("background photo removed from page " + (p + 1));
					CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[] { new Integer(p + 1) });
				}
			}

		}
	}

	/**
	 * Constructor.
	 */
	public RemoveFromPhotoTrayCmd(MainWindow mainWindow, Book book, File file) {
		this.mainWindow = mainWindow;
		this.book = book;
		this.file = file;
		// With a null book or file the command is built but never run.
		if (book != null && file != null) {
			manager.invokeCommand(this);
		}
	}

	/**
	 * @see Command#doIt()
	 */
	@Override
	public synchronized EnumUndoHistoryCmd doIt() {

		Utilities.print("Removing a photo from the photo tray: " + file.toString());

		PhotoTrayViewModel photoTrayModel = this.mainWindow.getPhotoTray();
		int index = photoTrayModel.indexOf(file);
		// An index of -1 means the view model does not hold the file; the book, tray and image
		// manager are then left as they are.
		if (index != -1) {
			try {
				photoTrayModel.remove(index);
			} catch (Exception e) {
				Utilities.print("RemoveFromPhotoTrayCmd(1): " + e.toString());
			}
			try {
				removePhotoFromBook(this.book, file);
			} catch (Exception e) {
				Utilities.print("RemoveFromPhotoTrayCmd(2): " + e.toString());
			}
			try {
				this.book.getPhotoTray().remove(this.mainWindow.getProjectName(), file.getName());
			} catch (Exception e) {
				Utilities.print("RemoveFromPhotoTrayCmd(3): " + e.toString());
			}
			try {
				ImageManager.removeImage(file);
				
			} catch (Exception e) {
				Utilities.print("RemoveFromPhotoTrayCmd(4): " + e.toString());
			}
		} else {
			Utilities.print("Can't find file to remove from photo tray model: " + file.toString());
		}

		return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
	}

	/**
	 * @see Command#undoIt()
	 */
	@Override
	public boolean undoIt() {
		return false;
	}
}
