/*
 * Checks two error paths for photos. The first test puts one JPEG in the tray, then drops files
 * that must each be refused with a given message: text named .jpg, a PNG, a JPEG cut to its first
 * 300 bytes, a 600 by 400 JPEG and the kept JPEG a second time. The second saves a project with a
 * photo on page 1, deletes that photo's file, opens another project and then this one again, which
 * must still open with the application's image-not-found picture in the photo's place.
 */
package com.ixvitec.bookdesigner.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.TestProgram;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.enums.EnumMainView;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.resources.Resource;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The error paths the photo jobs rest on: files the tray refuses, and a photo whose file is gone. */
class PhotoErrorsTest {

	@TempDir
	File dir;

	@Test
	void theTrayRefusesWhatItCannotPrint() throws Exception {
		MainWindow window = Pages.open("Refusing tray book");
		File photo = TestPhotos.jpeg(dir, "kept.jpg");
		Pages.addToTray(window, photo);

		// A .jpg name over text, so the refusal comes from the content and not from the file name.
		File text = new File(dir, "notes.jpg");
		Files.write(text.toPath(), "not a photo".getBytes("UTF-8"));
		assertRefused(window, text, "NOT_JPEG_FILE");
		assertRefused(window, TestPhotos.png(dir, "drawing.png"), "NOT_JPEG_FILE");
		File cut = new File(dir, "cut.jpg");
		// The first 300 bytes of a JPEG written by TestPhotos, so the file starts like a JPEG but
		// its image is cut.
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(photo.toPath()), 300));
		assertRefused(window, cut, "UNSUPPORTED_IMAGE_TYPE");
		assertRefused(window, TestPhotos.write(dir, "small.jpg", 600, 400, Color.gray, Color.black), "NOT_ENOUGH_RESOLUTION");
		assertRefused(window, photo, "IMAGE_ALREADY_IN_PHOTO_TRAY");
	}

	private static void assertRefused(MainWindow window, File file, String message) throws Exception {
		Pages.dropFiles(Pages.tray(window), file);
		// The expected text is the message from Resource.BUNDLE; the file name labels each assert
		// so a failure shows which drop broke.
		assertEquals(Resource.BUNDLE.getString(message), TestProgram.closeMessage(), file.getName());
		// Both the window's tray and the book's tray must still hold only the first photo.
		assertEquals(1, window.getPhotoTray().getSize(), file.getName());
		assertEquals(1, window.getCurrentBook().getPhotoTray().getImageFiles(true).length, file.getName());
	}

	@Test
	void aProjectWhosePhotoFileIsGoneStillOpens() throws Exception {
		MainWindow window = Pages.open("Lost photo book");
		Pages.addToTray(window, TestPhotos.jpeg(dir, "lost.jpg"));
		File lost = window.getPhotoTray().getFile(0);
		Pages.dragFromTray(window, 0, Pages.slot(window, 1, 0));
		TestProgram.waitUntil("the photo on page 1", () -> lost.equals(Pages.photo(window.getCurrentBook(), 1).getFile()));
		// Saved before the file is deleted, so the stored project still points at the deleted
		// photo.
		assertTrue(BookFactory.saveProject(window.getCurrentProject()));
		assertTrue(lost.delete());

		// open another project, then this one again
		Pages.open("Lost photo other book");
		// Another project was opened in between, so this call loads the saved project again.
		TestProgram.later(() -> window.loadProject("Lost photo book", EnumMainView.EDIT_BOOK));
		TestProgram.waitUntil("the project open again", () -> "Lost photo book".equals(window.getProjectName()));
		TestProgram.idle();
		// the application's "image not found" picture stands in for it, under the photo's name
		File shown = Pages.photo(window.getCurrentBook(), 1).getFile();
		assertEquals(lost.getName(), shown.getName());
		// Compared byte for byte with imagenotfound.jpg in the working folder.
		assertTrue(FileUtils.contentEquals(new File("imagenotfound.jpg"), shown));
		assertEquals(1, window.getPhotoTray().getSize());
	}
}
