/*
 * Appends copies of chosen pages from one book to the end of another, bringing their images and
 * user layouts along. The first pass collects every photo file and user-image background file from
 * the pages, unless images are not imported or a file is listed for exclusion. Each collected file
 * is copied into the target photo tray unless an entry with the same encoded name is already
 * there, and a map records the tray ID for each source file. The second pass rebuilds each page
 * against the target book, pointing photos and backgrounds at the tray copies through that map.
 * The progress bar runs from 0 to 80 for images and from 80 to 100 for pages, and the merge is
 * never placed in the undo history.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CustomCoverPage;
import com.ixvitec.bookdesigner.book.JacketPage;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.book.PhotoTray;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.HueBackground;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.ProgressBarMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Merge projects command.
 * 
 * Pages are appended to the end of the target book.
 */
public class MergePagesFromExternalBookCmd extends AbstractCommand {

	/**
	 * The book to merge pages from.
	 */
	private Book fromBook;

	/**
	 * The pages to merge.
	 */
	private Collection<Page> pages;

	/**
	 * The book that receives the copied pages, layouts and images; its page layouts are read again
	 * when placeholders are filled.
	 */
	private Book toBook;
	
	/**
	 * The progress bar to control.
	 */
	private ProgressBarMonitor progressMonitor;

	/**
	 * For interrogating.
	 */
	private MainWindow mainWindow;

	/**
	 * Reference to list of Photos or null to import all.
	 */
	private Collection<File> photoFilesToRemove;

	/**
	 * Do we decide to import photos?
	 */
	private boolean importPhotos;

	/**
	 * Reference to list of IDs of BasicCaptions to remove.
	 */
	private Collection<Integer> captionIDsToRemove;

	/**
	 * Constructor.
	 * 
	 * @param mainWindow
	 *            the main window.
	 * @param fromBook
	 *            the book to merge pages from.
	 * @param toBook
	 *            the book to merge pages to.
	 * @param pages
	 *            the pages to merge.
	 */
	public MergePagesFromExternalBookCmd(MainWindow mainWindow, Book toBook,
			Book fromBook, Collection<Page> pages,
			Collection<File> photoFilesToRemove, boolean importPhotos,
			Collection<Integer> captionIDsToRemove,
			ProgressBarMonitor progressMonitor) {
		this.mainWindow = mainWindow;
		this.toBook = toBook;
		this.fromBook = fromBook;
		this.pages = pages;
		this.photoFilesToRemove = photoFilesToRemove;
		this.importPhotos = importPhotos;
		this.captionIDsToRemove = captionIDsToRemove;
		this.progressMonitor = progressMonitor;
		// The command runs as soon as it is constructed, so every field is assigned before the
		// manager is handed this object.
		manager.invokeCommand(this);
	}

	/**
	 * @see Command#doIt()
	 */
	@Override
	public EnumUndoHistoryCmd doIt() {
		if (progressMonitor != null) {
			progressMonitor.start(""); //$NON-NLS-1$
		}

		// Kept in a local because both passes read and write the same target tray.
		PhotoTray toPhotoTray = toBook.getPhotoTray();

		// Add photos from all pages.
		List<File> allImageFiles = new ArrayList<File>();
		// Files are not de-duplicated here, so a file used on several pages is handled once for
		// each use, and the exclusion list only keeps a file out of this list.
		for (Page page : pages) {
			if (importPhotos) {
				for (PageElement pageElement : page.getPageElements()) {
					if (pageElement instanceof Photo) {
						File file = ((Photo) pageElement).getFile();
						if (photoFilesToRemove == null
								|| !photoFilesToRemove.contains(file)) {
							allImageFiles.add(file);
						}
					}
				}
			}
			if (importPhotos
					&& page.getBackgroundType() == Page.ImageBackgroundType.USER_IMAGE) {
				File file = page.getBackgroundFile();
				if (photoFilesToRemove == null
						|| !photoFilesToRemove.contains(file)) {
					allImageFiles.add(file);
				}
			}
		}

		// Add photos to the photo tray.
		Map<File, Integer> oldVsNewImageIDs = new HashMap<File, Integer>();
		int progressCount = 0;
		for (File imageFile : allImageFiles) {
			// Null entries, such as a background without a file, are skipped but still counted, so
			// the bar stays proportional to the list size.
			if (imageFile != null) {
				if (progressMonitor != null) {
					// With 3 of 10 images done, this gives (3 / 10) * 80 = 24 percent.
					int progress = (int) (((double) progressCount / (double) allImageFiles
							.size()) * 80.0);
					progressMonitor
							.setCurrent(
									String
											.format(
													Resource.BUNDLE
															.getString("MERGE_PROJECTS_COMMAND_COPYING_IMAGE"),
													(progressCount + 1),
													allImageFiles.size()),
									progress);
				}

				// The encoded name is what the tray is looked up by; a lookup result of -1 means
				// no entry of that name exists yet.
				String encodedFileName = toBook.getPhotoTray().encodeFileName(
						toBook.getProject().getName(), imageFile);

				// Add image to phototray from old book to this book?
				boolean exists = toBook.getPhotoTray().getImageFileId(
						new File(encodedFileName)).intValue() != -1;
				if (!exists) {
					// Get unique id for project.
					int newImageID = toPhotoTray.getNextUniqueId();
					CommandFactory.execute(
							EnumCommand.ADD_TO_BOOK_PHOTO_TRAY, new Object[] {
									this.toBook, imageFile });
					oldVsNewImageIDs.put(imageFile, newImageID);
				} else {
					// An image already in the tray is not copied again; the map points at the
					// existing entry instead.
					Integer newImageID = toPhotoTray.getImageFileId(new File(
							encodedFileName));
					oldVsNewImageIDs.put(imageFile, newImageID);
				}
			}
			progressCount++;
		}

		int gotoPageNumber = -1;
		progressCount = 0;
		for (Page fromPage : pages) {
			if (progressMonitor != null) {
				// This pass fills the last fifth of the bar: with the second of four pages, (1 /
				// 4) * 20 + 80 = 85 percent.
				int progress = (int) (((double) progressCount / (double) pages
						.size()) * 20.0)
						+ 80;
				progressMonitor.setCurrent(String.format(
						Resource.BUNDLE
								.getString("MERGE_PROJECTS_COMMAND_ADDING_PAGE"),
						(progressCount + 1), pages.size()), progress);
				progressCount++;
			}

			// Handle cloning of user layouts.
			Integer pageLayoutID = fromPage.getPageLayoutId();
			PageLayout fromPageLayout = fromBook.getPageLayout(pageLayoutID);
			// Only user layouts are cloned, under a fresh ID from the target book; other layouts
			// keep their ID and are looked up in the target book when placeholders are filled.
			if (fromPageLayout.isUserLayout()) {
				pageLayoutID = toBook.nextUserPageLayoutId();
				PageLayout newLayout = PageLayout.createScaledCopyWithNewID(
						fromPageLayout, pageLayoutID, false, false);
				CommandFactory.execute(EnumCommand.ADD_PAGE_LAYOUT_TO_BOOK,
						new Object[] { this.toBook, newLayout });
			}

			List<PageElement> newPageElements = new ArrayList<PageElement>(
					fromPage.getPageElementCount());
			for (PageElement pageElement : fromPage.getPageElements()) {
				if (pageElement instanceof Photo) {
					Photo fromPhoto = (Photo) pageElement;
					File file = null;
					Integer fileID = oldVsNewImageIDs.get(fromPhoto.getFile());
					// A photo whose file was excluded, or when images are not imported, has no map
					// entry and ends up with a null file.
					if (fileID != null) {
						file = toPhotoTray.getImageFile(fileID);
					}
					Photo newPhoto = new Photo(fromPhoto, 1.0);
					newPhoto.setFile(file);
					newPageElements.add(newPhoto);
				} else if (captionIDsToRemove != null
						&& (pageElement instanceof BasicCaption)) {
					Integer id = pageElement.getElementId();
					if (!captionIDsToRemove.contains(id)) {
						newPageElements.add(pageElement.getScaledCopy(1.0));
					}
				} else {
					newPageElements.add(pageElement.getScaledCopy(1.0));
				}
			}

			Page newPage;
			// Jacket and custom cover pages are rebuilt as their own types so that their part is
			// kept; every kind copies the source page's UUID and metadata as they are.
			if (fromPage.isJacketPage()) {
				newPage = new JacketPage(pageLayoutID, newPageElements,
						fromPage.getWidth(), fromPage.getHeight(),
						fromPage.getColor(), fromPage.getAllowedLayouts(),
						fromPage.getBackground(), fromPage
								.getBackgroundType(), fromPage
								.getPhotosBorder(),
						fromPage.getPhotosDecorator(), fromPage
								.getShadow(),
						((JacketPage) fromPage).getPart(), fromPage
								.getUUID(),
						fromPage.getMetadata(), fromPage
								.isLayoutChangesAllowed());
			} else if (fromPage.isCustomCoverPage()) {
				newPage = new CustomCoverPage(pageLayoutID,
						newPageElements, fromPage.getWidth(),
						fromPage.getHeight(), fromPage.getColor(),
						fromPage.getAllowedLayouts(), fromPage
								.getBackground(), fromPage
								.getBackgroundType(), fromPage
								.getPhotosBorder(),
						fromPage.getPhotosDecorator(), fromPage
								.getShadow(), ((CustomCoverPage) fromPage)
								.getPart(), fromPage.getUUID(),
						fromPage.getMetadata(), fromPage
								.isLayoutChangesAllowed());
			} else {
				newPage = new Page(pageLayoutID.intValue(), newPageElements,
						fromPage.getWidth(), fromPage.getHeight(), fromPage
								.getColor(), fromPage
								.getAllowedLayouts(), fromPage
								.getBackground(), fromPage
								.getBackgroundType(), fromPage
								.getPhotosBorder(), fromPage
								.getPhotosDecorator(), fromPage
								.getShadow(), fromPage.getUUID(),
						fromPage.getMetadata(), fromPage
								.isLayoutChangesAllowed());
			}
			newPage.setBackgroundFlipped(fromPage.isBackgroundFlipped());

			// The book is set before placeholders are filled, which works against the layouts of
			// the target book.
			newPage.setBook(toBook);

			// Fill place holders.
			PageLayout pageLayout = toBook.getPageLayout(pageLayoutID);
			newPage.assignPlaceHoldersToPageElements(pageLayout);

			// See if we need to set background image and if we do,
			// do not use the file that was specified here but
			// get the photoID to get the image in the new library.
			if (fromPage.isImageBackground()) {
				// The background copied above keeps the source value unless the file was imported;
				// then it is replaced by the name of the copy in the target tray.
				Integer fileID = oldVsNewImageIDs.get(fromPage
						.getBackgroundFile());
				if (fileID != null) {
					File file = toPhotoTray.getImageFile(fileID);
					newPage.setBackground(file.getName(),
							Page.ImageBackgroundType.USER_IMAGE);
				}
			}

			// A jacket or custom cover page replaces the book's existing one instead of being
			// appended; only the first such page, and only when no regular page came first, sets
			// the jacket status and marks the goto target as -2.
			if (newPage instanceof JacketPage) {
				JacketPage newJacketPage = (JacketPage) newPage;
				toBook.setJacketPage(newJacketPage);
				if (gotoPageNumber == -1) {
					gotoPageNumber = -2;
					CommandFactory.execute(
							EnumCommand.SET_JACKET_STATUS_TO_BOOK, new Object[] {this.toBook, newJacketPage.getPart(), null });
				}
			} else if (newPage instanceof CustomCoverPage) {
				CustomCoverPage newCustomCoverPage = (CustomCoverPage) newPage;
				toBook.setCustomCoverPage(newCustomCoverPage);
				if (gotoPageNumber == -1) {
					gotoPageNumber = -2;
					CommandFactory.execute(
							EnumCommand.SET_JACKET_STATUS_TO_BOOK, new Object[] {this.toBook, null, newCustomCoverPage.getPart() });
				}
			} 
			else {
				// Appending at count + 1 puts the page after the last one; the number of the first
				// appended page becomes the page to show later.
				int pageCount = toBook.getPageCount();
				toBook.insertPage(pageCount + 1, newPage);
				if (gotoPageNumber == -1) {
					gotoPageNumber = pageCount + 1;
				}
			}
			
			// If the book being merged to is on the screen, then do
			// any things to it that need to be done before we show it?
			if (mainWindow != null) {
				if (mainWindow.getCurrentBook() == toBook) {
					try {
						// Hue backgrounds are checked after each page while the target book is on
						// screen; any failure is logged and a dialog is queued on the Swing event
						// thread instead of stopping the merge.
						List<String> hueBackgroundList = toBook.getHueBackgroundList();
						if (hueBackgroundList.size() > 0) {
							for (String filteredName : hueBackgroundList) {
								HueBackground.makeSureHueImageExists(
										mainWindow.getProjectName(), filteredName);
							}
						}
					}
					catch (Exception e) {
						Utilities.print("Importing pages : makeSureHueImageExists: " + e.toString());
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(null,
										Resource.BUNDLE.getString("PROBLEM_OPENING_PROJECT"));
							}
						});
					}
				}
			}
		}

		// Show the book?
		if (mainWindow != null) {
			if (mainWindow.getCurrentBook() == toBook) {
				// Redraws every page from 0 to the new last index, since pages and possibly the
				// jacket or cover have changed.
				mainWindow.bookStructureChanged(0, toBook.getPageCount() - 1);
			}
		}

		// Go to first new page.
		if (mainWindow != null) {
			if (mainWindow.getCurrentBook() == toBook) {
				if (gotoPageNumber != -1) {
					// Rounds down to an even number so the view opens on the spread that holds the
					// page: 7 becomes 6, 8 stays 8, and -2 stays -2 because -2 % 2 is 0.
					gotoPageNumber -= (gotoPageNumber % 2);

					CommandFactory.execute(EnumCommand.GO_TO_PAGE,
							new Object[] { EnumGoToPage.FORCED_AT,
									gotoPageNumber });
				}
			}
		}

		// Stop the progress monitor.
		if (progressMonitor != null) {
			progressMonitor.stop(Resource.BUNDLE
					.getString("MERGE_PROJECTS_COMMAND_MERGE_COMPLETE"));
		}

		// Not recorded for undo, which matches undoIt returning false.
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	/**
	 * @see Command#undoIt()
	 */
	@Override
	public boolean undoIt() {
		return false;
	}

}
