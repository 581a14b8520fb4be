/*
 * Swing drag and drop for photo components: a drag starts from a PhotoUI, hides that component's
 * image and wraps it in a DTPhotoTransferable. A drop onto a PhotoUI is routed by its first
 * flavor, either to decorator import or to a photo drop or move. The handler keeps state across
 * one drag: photoSource is set when the drag starts, and photoDest and shouldRemove are set during
 * the drop. importData reads photoSource to detect a drop back onto the same component, and
 * exportDone reads it to end the drag with STOP_DND. The static importPhoto moves a photo to
 * another page, placing it at the mouse position.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.plugins.CaptionDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.ClipartDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.DecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.PhotoDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.RemotePluginInfoTransferHandler;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class PhotoUITransferHandler extends TransferHandler {
	/**
	 * Component the current drag started from; importData compares it with photoDest to detect a
	 * drop onto itself.
	 */
	private PhotoUI photoSource;
	/**
	 * Drop target of the current drag; cleared when a drag starts, then set in importData. The
	 * private importPhoto reads its parent pane and page.
	 */
	private PhotoUI photoDest;
	/**
	 * Gates removal of the source in exportDone; cleared at every drag start and on a drop onto
	 * the source.
	 */
	private boolean shouldRemove;

	/**
	 * Records the source, clears drop state, announces START_DND_PHOTO and hides the source image
	 * for the length of the drag.
	 */
	protected Transferable createTransferable(javax.swing.JComponent comp) {
		photoSource = (PhotoUI) comp;
		photoDest = null;
		shouldRemove = false;
		SystemCommandFactory.execute(EnumSystemCommand.START_DND_PHOTO, photoSource);
		photoSource.hideImage(true);
		return new DTPhotoTransferable(photoSource);
	}

	/**
	 * A 1x1 ARGB image whose pixel starts fully transparent, so nothing visible follows the
	 * pointer.
	 */
	public java.awt.Image getDragImage() {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(
				1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB);

		return (img);
	}

	/**
	 * Replaces the source only when shouldRemove is set, the action is MOVE and the source has a
	 * page (-1 means none). STOP_DND is issued in every case.
	 */
	protected void exportDone(JComponent source, Transferable data, int action) {
		if (shouldRemove && action == TransferHandler.MOVE) {
			final DTPhoto srcPhoto = (DTPhoto) source;
			int pageNumber = srcPhoto.getPageNumber();

			if (pageNumber != -1) {
				DTPhoto dropin = new DTPhotoTransferable(pageNumber, srcPhoto.getElementId());
				CommandFactory.execute(EnumCommand.REPLACE_PHOTO, photoSource, dropin);
			}
		}
		SystemCommandFactory.execute(EnumSystemCommand.STOP_DND, photoSource);
	}


	/**
	 * Only the first flavor picks the branch: photo decorators go to the destination photo,
	 * clipart decorators go to the photo in clipart mode or else to the page, and captions go to
	 * the page. Every exception is logged and returns false.
	 */
	public boolean importData(JComponent comp, Transferable t) {
		DataFlavor[] dataFlavors = t.getTransferDataFlavors();
		if (canImport(comp, dataFlavors)) {

			photoDest = (PhotoUI) comp;

			if (dataFlavors != null && dataFlavors.length > 0
					&& dataFlavors[0].equals(PhotoDecoratorTransferable.pinpPhotoDecoratorFlavor)) {
				try {
					DecoratorTransferable transferData = (DecoratorTransferable) t.getTransferData(
							PhotoDecoratorTransferable.pinpPhotoDecoratorFlavor);
					if (!RemotePluginInfoTransferHandler.importDecorator(transferData, null, null, photoDest.getPhoto(), null)) {
						return false;
					}
					return true;
				} catch (UnsupportedFlavorException ufe) {
					Utilities.print("importData: unsupported data flavor - " + ufe.toString());
					return false;
				} catch (Exception e) {
					Utilities.printStack(e, "importData: exception");
					return false;
				}
			} else if (dataFlavors != null && dataFlavors.length > 0
					&& dataFlavors[0].equals(ClipartDecoratorTransferable.pinpClipartDecoratorFlavor)) {
				try {
					DecoratorTransferable transfertData = (DecoratorTransferable) t.getTransferData(
							ClipartDecoratorTransferable.pinpClipartDecoratorFlavor);

					if (photoDest.pageElement.isClipartMode()) {
						if (RemotePluginInfoTransferHandler.importDecorator(transfertData, null, null, photoDest.getPhoto(), null)) {
							return true;
						}
					} else {
						if (RemotePluginInfoTransferHandler.importDecorator(transfertData,
								(PagePane) photoDest.getParent(), photoDest.getPhoto().getPage(), null, null)) {
							return true;
						}
					}


					return false;
				} catch (UnsupportedFlavorException ufe) {
					Utilities.print("importData: unsupported data flavor - " + ufe.toString());
					return false;
				} catch (Exception e) {
					Utilities.printStack(e, "importData: exception");
					return false;
				}
			} else if (dataFlavors != null && dataFlavors.length > 0
					&& dataFlavors[0].equals(CaptionDecoratorTransferable.pinpCaptionDecoratorFlavor)) {
				try {
					DecoratorTransferable transferData = (DecoratorTransferable) t.getTransferData(
							CaptionDecoratorTransferable.pinpCaptionDecoratorFlavor);

					if (!RemotePluginInfoTransferHandler.importDecorator(transferData, (PagePane) photoDest.getParent(), photoDest.getPhoto().getPage(), null, null)) {
						return false;
					}
					return true;
				} catch (UnsupportedFlavorException ufe) {
					Utilities.print("importData: unsupported data flavor - " + ufe.toString());
					return false;
				} catch (Exception e) {
					Utilities.printStack(e, "importData: exception");
					return false;
				}
			} else if (photoSource == photoDest) {   // just to reset the flags
				photoSource.hideImage(false);
				shouldRemove = false;
				return true;
			}

			// For a clipart-mode destination, the image data may be a DTPhoto or a
			// DTPhotoTransferable wrapping one. Either is unwrapped and added to the page through
			// importPhoto; anything else returns false.
			try {
				if (photoDest.getPhoto().isClipartMode()
						&& dataFlavors != null && dataFlavors.length > 0
						&& dataFlavors[0].equals(DTPhotoTransferable.pinpImageFlavor)) {

					Object data = t.getTransferData(DTPhotoTransferable.pinpImageFlavor);
					if (data != null && data instanceof DTPhoto) {
						return importPhoto((DTPhoto) data);
					} else if (data != null && data instanceof DTPhotoTransferable) {

						Object transferData = ((DTPhotoTransferable) data).getTransferData(DTPhotoTransferable.pinpImageFlavor);
						if (transferData != null && transferData instanceof DTPhoto) {
							return importPhoto((DTPhoto) transferData);
						}
					}
					return false;
				}

				// Normal photo drop: both sides stop changing layout on null, then DROP_DND_IMAGE,
				// hiding the destination and START_MOVING_PHOTO run in that order.
				DTPhoto dtimage = (DTPhoto) t.getTransferData(DTPhotoTransferable.pinpImageFlavor);

				dtimage.setChangeLayoutOnNull(false);
				photoDest.setChangeLayoutOnNull(false);
				SystemCommandFactory.execute(EnumSystemCommand.DROP_DND_IMAGE, photoDest, dtimage);
				photoDest.hideImage(true);
				SystemCommandFactory.execute(EnumSystemCommand.START_MOVING_PHOTO, photoDest, dtimage);
				return true;

			} catch (UnsupportedFlavorException ufe) {
				Utilities.print("importData: unsupported data flavor - " + ufe.toString());
			} catch (Exception e) {
				Utilities.printStack(e, "importData: exception");
			}
		}
		return false;
	}

	/**
	 * Uses the dragged photo's own page number as its origin, and the destination's parent
	 * PagePane and page as the target.
	 */
	private boolean importPhoto(DTPhoto dndOrigin) {
		return importPhoto(dndOrigin, dndOrigin.getPageNumber(), (PagePane) photoDest.getParent(),
				photoDest.getPhoto().getPage());
	}

	/**
	 * Only copy is offered as a source action.
	 */
	public int getSourceActions(JComponent c) {
		return COPY;
	}

	/**
	 * A PhotoUI in clipart mode accepts only clipart and image drops, which importData handles
	 * for it. Image drops are accepted as soon as their
	 * flavor is seen. Decorator drops are refused on TOC projects and on pages that do not allow
	 * layout changes. The first matching flavor decides.
	 */
	public boolean canImport(JComponent comp, DataFlavor[] flavors) {
		 // Stays null when comp is not a PhotoUI, so the TOC and layout checks below are skipped.
		 Photo photo = null;
		if (comp instanceof PhotoUI) {
			PhotoUI photoUi = (PhotoUI) comp;
			photo = photoUi.getPhoto();
			// Only flavors[0] is tested: a clipart-mode photo offered [caption, image] is refused,
			// as is one offered an empty array.
			if (photo.isClipartMode() && !(flavors.length > 0
					&& (ClipartDecoratorTransferable.pinpClipartDecoratorFlavor.equals(flavors[0])
							|| DTPhotoTransferable.pinpImageFlavor.equals(flavors[0])))) {
				return false;
			}
		}

		// For example, flavors [photo decorator, image] reach the decorator first, so the TOC and
		// layout rules apply even though an image flavor follows.
		for (int i = 0; i < flavors.length; i++) {
			if (DTPhotoTransferable.pinpImageFlavor.equals(flavors[i])) {
				return true;
			} else if (CaptionDecoratorTransferable.pinpCaptionDecoratorFlavor.equals(flavors[i])
					|| ClipartDecoratorTransferable.pinpClipartDecoratorFlavor.equals(flavors[i])
					|| PhotoDecoratorTransferable.pinpPhotoDecoratorFlavor.equals(flavors[i])) {
				if (photo != null && photo.isTOCProjectType()) {
					return false;
				}
				if (photo != null && photo.getPage() != null && !photo.getPage().isLayoutChangesAllowed()) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds dndOrigin to the target page at the pointer and replaces its slot on the origin page.
	 * Returns false when origin and target are the same page, with only a page content refresh.
	 */
	public static boolean importPhoto(DTPhoto dndOrigin, int droppedPhotoFromPageNo, PagePane pagePane, Page page) {

		int pageno = page.getPageNumber();
		Book book = page.getBook();

		if (droppedPhotoFromPageNo == pageno) {
			// undo any PhotoUI buffering the move temporarily
			CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, pageno);
			Utilities.print("TextUI - Photo drop on its own page.. do nothing");
			return false;
		}

		// The pointer is converted to pane coordinates and divided by the pane size. For example,
		// a pointer at (500,300) over a 200x400 pane at (400,200) gives (100,100) and ratios 0.5
		// and 0.25.
		java.awt.Point mouseLocationOnScreen = java.awt.MouseInfo.getPointerInfo().getLocation();

		java.awt.Point locationOnScreen = pagePane.getLocationOnScreen();

		java.awt.Point mouseLocation = new java.awt.Point((int) (mouseLocationOnScreen.getX() - locationOnScreen.getX()),
				(int) (mouseLocationOnScreen.getY() - locationOnScreen.getY()));

		double mouseRatioRelativeToPageX = mouseLocation.getX() / pagePane.getWidth();
		double mouseRatioRelativeToPageY = mouseLocation.getY() / pagePane.getHeight();

		CommandFactory.execute(EnumCommand.ADD_PHOTO_TO_PAGE, dndOrigin, pageno, mouseRatioRelativeToPageX,
				mouseRatioRelativeToPageY);

		if (droppedPhotoFromPageNo != pageno) {		// original photoOnDrag page - delete it

			// no refresh to avoid double drawing
			DTPhoto dropin = new DTPhotoTransferable(droppedPhotoFromPageNo, dndOrigin.getElementId());
			CommandFactory.execute(EnumCommand.REPLACE_PHOTO, dndOrigin, dropin, false, false);

		}

		// A visible user layout on the target page is re-applied through EDIT_PAGE_LAYOUT, using
		// the page fetched again from the book.
		PageLayout pageLayout = page.getPageLayout();

		// auto user layout if current page has a user layout
        if (pageLayout != null && pageLayout.isUserLayout() && !pageLayout.isHidden() &&
                pagePane instanceof PagePane) {
	        Page thePage = book.getPage(pageno);
		    SystemCommandFactory.execute(EnumSystemCommand.EDIT_PAGE_LAYOUT, book, thePage, pagePane,Boolean.FALSE, Boolean.FALSE);
        }
		return true;
	}

}
