package com.ixvitec.bookdesigner.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.TestProgram;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PhotoTrayView;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J06: the photo tray. */
class PhotoTrayTest {

	@TempDir
	File dir;

	@Test
	void photosDroppedOnTheTrayAreInTheTray() throws Exception {
		MainWindow window = Pages.open("Tray book");
		PhotoTrayView tray = Pages.tray(window);
		File beach = TestPhotos.jpeg(dir, "beach.jpg");
		File lake = TestPhotos.jpeg(dir, "lake.jpg");
		assertTrue(Pages.dropFiles(tray, beach, lake));
		TestProgram.waitUntil("two photos in the tray", () -> window.getPhotoTray().getSize() == 2);
		assertEquals(2, window.getCurrentBook().getPhotoTray().getImageFiles(true).length);
		// hover shows the zoom and the cell's icons; the icons act on a click
		File first = window.getPhotoTray().getFile(0);
		Rectangle photo = hover(tray, 0);
		// the icons are toolkit images: ImageIcon waits until they are loaded, as painting them does
		int icon = new ImageIcon(Application.ROTATION_ICON_IMAGE).getIconWidth();
		Pages.mouse(tray, MouseEvent.MOUSE_CLICKED, photo.x + photo.width - icon / 2 - 2, photo.y + photo.height - icon / 2 - 2);
		BufferedImage rotated = ImageIO.read(first);
		assertEquals(768, rotated.getWidth(), "rotated clockwise");
		assertEquals(1024, rotated.getHeight());
		photo = hover(tray, 0);
		int trash = new ImageIcon(Application.TRASHCAN_ICON_IMAGE).getIconHeight();
		Pages.mouse(tray, MouseEvent.MOUSE_CLICKED, photo.x + 4, photo.y + photo.height - 2 - trash / 2);
		assertEquals(1, window.getPhotoTray().getSize(), "removed by its trash icon");
		assertTrue(window.getPhotoTray().indexOf(first) < 0);
	}

	/** Moves the mouse onto a tray cell; returns the photo's bounds (with its white border) in the tray. */
	private static Rectangle hover(PhotoTrayView tray, int index) throws Exception {
		Component cell = TestProgram.onEdt(() -> tray.getComponent(index));
		Rectangle c = cell.getBounds();
		Pages.mouse(tray, MouseEvent.MOUSE_MOVED, 1, 1);
		Pages.mouse(tray, MouseEvent.MOUSE_MOVED, c.x + c.width / 2, c.y + c.height / 2);
		// the cell knows where its photo is once its thumbnail is loaded and painted
		TestProgram.waitUntil("the thumbnail", () -> {
			try {
				return TestProgram.onEdt(() -> {
					cell.paint(new BufferedImage(c.width, c.height, BufferedImage.TYPE_INT_RGB).getGraphics());
					return TestProgram.field(cell, "photoBounds") != null;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Rectangle photo = new Rectangle((Rectangle) TestProgram.field(cell, "photoBounds"));
		photo.translate(c.x, c.y);
		return photo;
	}
}
