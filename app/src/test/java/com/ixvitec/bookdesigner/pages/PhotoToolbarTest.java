/*
 * Two UI tests drive a book window through the Pages helpers. The first drops a generated JPEG
 * from the tray into the first slot of page 1. It then checks four things: the hover toolbar is as
 * tall as its tallest button, its global mouse hook turns on under the pointer and off once
 * hidden, crop/zoom with two zoom-ins and a drag raises the zoom and shifts the photo, and flip
 * sets the flipped flag. The second removes an empty slot through the toolbar and checks that undo
 * brings back that exact element by id and redo removes it again. Buttons are pressed by their
 * localized label looked up from the resource bundle.
 */
package com.ixvitec.bookdesigner.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.TestProgram;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PhotoUI;
import com.ixvitec.bookdesigner.gui.RotatedCustomToolbar;
import com.ixvitec.bookdesigner.gui.RotatedImagePane;
import com.ixvitec.bookdesigner.resources.Resource;

import java.awt.event.MouseEvent;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J08: the photo toolbar's crop / zoom and flip. */
class PhotoToolbarTest {

	/**
	 * JUnit gives each test its own temporary folder for the generated photos.
	 */
	@TempDir
	File dir;

	@Test
	void cropZoomAndFlipChangeThePhoto() throws Exception {
		MainWindow window = Pages.open("Toolbar book");
		Pages.addToTray(window, TestPhotos.jpeg(dir, "meadow.jpg"));
		Pages.dragFromTray(window, 0, Pages.slot(window, 1, 0));
		// Assumes the dropped photo is the first element of page 1; the cast fails if the layout
		// puts another element first.
		Photo photo = (Photo) window.getCurrentBook().getPage(1).getPageElements()[0];
		// Polls instead of reading the file right after the drag, since the drop is checked only
		// once the photo has a file.
		TestProgram.waitUntil("the photo on page 1", () -> photo.getFile() != null);
		double aspect = photo.getPlaceHolderAspectRatio();
		// A freshly placed photo starts at zoom 1.0; every zoom and offset read in this test uses
		// the same placeholder aspect.
		assertEquals(1.0, photo.getZoomFactor(aspect), 1e-9);

		PhotoUI slot = Pages.slot(window, 1, 0);
		// The toolbar is looked up after this enter event.
		Pages.mouse(slot, MouseEvent.MOUSE_ENTERED, 10, 10);
		// the toolbar is as tall as its buttons, whatever their number
		RotatedCustomToolbar toolbar = TestProgram.find(slot.getParent(), RotatedCustomToolbar.class);
		// Height is the maximum of marginY plus preferred height; e.g. buttons (margin 2, height
		// 24) and (margin 0, height 30) give max(26, 30) = 30.
		int tallest = 0;
		for (RotatedCustomToolbar.FakeButton button : toolbar.getFakeButtons())
			tallest = Math.max(tallest, button.getMarginY() + button.getPreferredSize().height);
		assertEquals(tallest, toolbar.getPreferredSize().height);
		// the pointer over the toolbar hooks the application's mouse events, until it is hidden
		Pages.mouse(toolbar, MouseEvent.MOUSE_MOVED, 5, 5);
		// The hook state is read from the toolbar's own field, as no getter is used for it.
		assertTrue((Boolean) TestProgram.field(toolbar, "globalHookEnabled"));
		showing(toolbar, false);
		// This move over the slot, with the toolbar hidden, is the event after which the hook must
		// be off.
		Pages.mouse(slot, MouseEvent.MOUSE_MOVED, 10, 10);
		assertFalse((Boolean) TestProgram.field(toolbar, "globalHookEnabled"));
		// Shown again so the following presses find the toolbar's buttons.
		showing(toolbar, true);
		Pages.press(slot.getParent(), Resource.BUNDLE.getString("PHOTO_TOOLBAR_CROP_ZOOM_BUTTON"));
		Pages.press(slot.getParent(), Resource.BUNDLE.getString("PHOTO_TOOLBAR_ZOOMIN_BUTTON"));
		Pages.press(slot.getParent(), Resource.BUNDLE.getString("PHOTO_TOOLBAR_ZOOMIN_BUTTON"));
		RotatedImagePane crop = TestProgram.find(slot.getParent(), RotatedImagePane.class);
		// Dragging from (100,100) to (60,70) moves the image by (-40,-30), which must leave the
		// relative X offset non-zero after accept.
		Pages.mouse(crop, MouseEvent.MOUSE_PRESSED, 100, 100);
		Pages.mouse(crop, MouseEvent.MOUSE_DRAGGED, 60, 70);
		Pages.mouse(crop, MouseEvent.MOUSE_RELEASED, 60, 70);
		Pages.press(slot.getParent(), Resource.BUNDLE.getString("CROP_TOOLBAR_ACCEPT_BUTTON"));
		assertTrue(photo.getZoomFactor(aspect) > 1.0, "zoomed in");
		assertNotEquals(0.0, photo.getRelativeX(aspect), "moved inside its frame");

		// The slot is fetched again and re-entered so the toolbar is shown for it before flipping.
		slot = Pages.slot(window, 1, 0);
		Pages.mouse(slot, MouseEvent.MOUSE_ENTERED, 10, 10);
		Pages.press(slot.getParent(), Resource.BUNDLE.getString("PHOTO_TOOLBAR_FLIP_BUTTON"));
		assertTrue(photo.isFlipped());
	}

	@Test
	void removingAnEmptySlotIsUndone() throws Exception {
		MainWindow window = Pages.open("Remove slot book");
		Book book = window.getCurrentBook();
		// The element count and the empty photo's id are taken first, so undo can be checked by
		// identity, not only by count.
		int elements = book.getPage(1).getPageElements().length;
		Integer emptyId = Pages.photo(book, 1).getElementId();
		PhotoUI slot = Pages.slot(window, 1, 0);
		Pages.mouse(slot, MouseEvent.MOUSE_ENTERED, 10, 10);
		Pages.press(slot.getParent(), Resource.BUNDLE.getString("PHOTO_TOOLBAR_REMOVE_EMPTY_PHOTO_BUTTON"));
		assertEquals(elements - 1, book.getPage(1).getPageElements().length);

		// Undo and redo go through the application command, not through the toolbar.
		TestProgram.execute(EnumCommand.UNDO);
		assertEquals(elements, book.getPage(1).getPageElements().length);
		assertTrue(book.getPage(1).getPageElement(emptyId) instanceof Photo, "the slot is back");
		TestProgram.execute(EnumCommand.REDO);
		assertEquals(elements - 1, book.getPage(1).getPageElements().length);
	}

	/**
	 * Sets visibility on the event dispatch thread; the lambda returns null only because onEdt
	 * takes a value-returning call.
	 */
	private static void showing(RotatedCustomToolbar toolbar, boolean visible) throws Exception {
		TestProgram.onEdt(() -> {
			toolbar.setVisible(visible);
			return null;
		});
	}
}
