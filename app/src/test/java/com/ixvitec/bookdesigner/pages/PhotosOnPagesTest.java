/*
 * One UI test adds three generated JPEGs to the tray and drags them one by one onto page 1: first
 * onto its empty slot, then twice onto the right page pane with the real pointer near that pane's
 * right edge. After each drop it polls the book model until page 1 holds the expected number of
 * photo entries. It then checks that all dropped files are there, in any order. files collects the
 * file of each photo element on a page and skips other element kinds.
 */
package com.ixvitec.bookdesigner.pages;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.TestProgram;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.gui.PhotoUI;

import java.awt.Point;
import java.awt.Robot;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J07: photos go from the tray onto the pages by drag and drop. */
class PhotosOnPagesTest {

	@TempDir
	File dir;

	@Test
	void trayPhotosDroppedOnASlotAndOnThePageAreOnThePage() throws Exception {
		MainWindow window = Pages.open("Drop book");
		Pages.addToTray(window, TestPhotos.jpeg(dir, "harbour.jpg"), TestPhotos.jpeg(dir, "boats.jpg"), TestPhotos.jpeg(dir, "gulls.jpg"));
		// Expected files are read back from the tray by index, so the checks compare with what the
		// tray holds.
		File harbour = window.getPhotoTray().getFile(0);
		File boats = window.getPhotoTray().getFile(1);
		File gulls = window.getPhotoTray().getFile(2);
		Book book = window.getCurrentBook();

		// on the empty slot of page 1
		PhotoUI slot = Pages.slot(window, 1, 0);
		assertTrue(Pages.dragFromTray(window, 0, slot));
		TestProgram.waitUntil("the photo in the slot", () -> harbour.equals(Pages.photo(book, 1).getFile()));

		// on the page beside it, where the pointer is: the page gets a layout with one more photo
		PagePane page = TestProgram.onEdt(() -> Pages.twoPageView(window).rightPagePane);
		// The point is 5 px inside the pane's right edge at half its height, read on the event
		// dispatch thread as Swing state.
		Point onPage = TestProgram.onEdt(() -> {
			Point p = page.getLocationOnScreen();
			return new Point(p.x + page.getWidth() - 5, p.y + page.getHeight() / 2);
		});
		// new Robot() throws AWTException in a headless environment, so this test needs a real
		// display.
		new Robot().mouseMove(onPage.x, onPage.y);
		assertTrue(Pages.dragFromTray(window, 1, page));
		TestProgram.waitUntil("two photos on page 1", () -> files(book, 1).size() == 2);
		// containsAll ignores order; the size wait above keeps extra entries out, and the message
		// lists the files on failure.
		assertTrue(files(book, 1).containsAll(List.of(harbour, boats)), files(book, 1).toString());

		// and a third beside those two
		assertTrue(Pages.dragFromTray(window, 2, page));
		TestProgram.waitUntil("three photos on page 1", () -> files(book, 1).size() == 3);
		assertTrue(files(book, 1).containsAll(List.of(harbour, boats, gulls)), files(book, 1).toString());
	}

	/**
	 * Every photo element adds its getFile value, empty slots included, so the size counts photo
	 * elements rather than only filled ones.
	 */
	private static List<File> files(Book book, int pageNo) {
		List<File> files = new ArrayList<>();
		for (PageElement e : book.getPage(pageNo).getPageElements())
			if (e instanceof Photo)
				files.add(((Photo) e).getFile());
		return files;
	}
}
