/*
 * Checks that Utilities.createPageProxy draws a page of an open project into an image of the
 * requested size, with the white page and its photo in place. It also checks that the image passed
 * in is handed back when the size matches and replaced when it does not. The project is built
 * through TestProgram commands: a blue photo goes into the tray and is then set on page 1. Every
 * render runs on the Swing thread with a JWindow that is never shown.
 */
package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.gui.DTPhotoTransferable;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PagePrint;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JWindow;

import org.junit.jupiter.api.Test;

/** Page images as the PDF export and the sharing wizards make them. */
class PageProxyTest {

	@Test
	void pageOfAnOpenProjectIsRenderedAtTheRequestedSize() throws Exception {
		MainWindow window = TestProgram.newProject("Proxy book");
		TestProgram.execute(EnumCommand.ADD_TO_PHOTO_TRAY, Books.photo("sky.jpg", Color.blue));
		// The tray holds only the photo just added, so index 0 is that file.
		File photo = window.getCurrentBook().getPhotoTray().getImageFiles(true)[0];
		// The transferable carries both the file and its decoded image, as a drop from the tray
		// would.
		TestProgram.execute(EnumCommand.SET_PHOTO, 1, 1, new DTPhotoTransferable(photo, ImageIO.read(photo), null));
		Page page = window.getCurrentBook().getPage(1);
		JWindow hidden = new JWindow();

		// the page is 792x612 points; its photo box starts at (96,81) and is 600x450
		BufferedImage image = TestProgram.onEdt(() -> Utilities.createPageProxy(null, page, 396, 306, hidden, PagePrint.RenderOption.QUALITY));
		assertEquals(396, image.getWidth());
		assertEquals(306, image.getHeight());
		Color corner = new Color(image.getRGB(5, 5));
		Color sky = new Color(image.getRGB(198, 70));
		// The thresholds leave room for scaling and JPEG colour drift rather than testing exact
		// values.
		assertTrue(corner.getRed() > 240 && corner.getBlue() > 240, "page white: " + corner);
		assertTrue(sky.getBlue() > 200 && sky.getRed() < 60, "photo drawn: " + sky);

		// the export hands the last image back: reused at the same size, replaced at another
		assertSame(image, TestProgram.onEdt(() -> Utilities.createPageProxy(image, page, 396, 306, hidden, PagePrint.RenderOption.QUALITY)));
		// A different size forces a new image even though the old one is passed in; FAST is used
		// here only to cover the other render option.
		BufferedImage small = TestProgram.onEdt(() -> Utilities.createPageProxy(image, page, 198, 153, hidden, PagePrint.RenderOption.FAST));
		assertNotSame(image, small);
		assertEquals(198, small.getWidth());
		assertEquals(153, small.getHeight());
	}
}
