package com.ixvitec.bookdesigner.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvitec.bookdesigner.TestProgram;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PageLayoutIcon;
import com.ixvitec.bookdesigner.gui.PageToolbarManager;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J11: a page's layout is changed from the page toolbar. */
class PageLayoutTest {

	@TempDir
	File dir;

	@Test
	void aLayoutWithMorePhotosKeepsThePhoto() throws Exception {
		MainWindow window = Pages.open("Layout book");
		Pages.addToTray(window, TestPhotos.jpeg(dir, "forest.jpg"));
		File forest = window.getPhotoTray().getFile(0);
		Pages.dragFromTray(window, 0, Pages.slot(window, 1, 0));
		TestProgram.waitUntil("the photo on page 1", () -> forest.equals(Pages.photo(window.getCurrentBook(), 1).getFile()));

		PageToolbarManager toolbar = Pages.pageToolbar(window, 1);
		JButton photosPerPage = TestProgram.field(toolbar, "photoPerPageDropListButton");
		JList<?> counts = TestProgram.field(toolbar, "photoPerPageDropList");
		TestProgram.onEdt(() -> {
			photosPerPage.doClick();
			counts.setSelectedIndex(6); // "2 Horizontals + 0 Vertical"
			return null;
		});
		TestProgram.idle();
		JPanel icons = TestProgram.field(toolbar, "iconPanel");
		Component icon = TestProgram.onEdt(() -> icons.getComponent(0));
		assertEquals("two_photos", ((PageLayoutIcon) icon).getPageLayout().getName());
		Pages.mouse(icon, MouseEvent.MOUSE_PRESSED, 5, 5);
		TestProgram.waitUntil("the layout with two photos", () -> window.getCurrentBook().getPage(1).getPageLayout().getName().equals("two_photos"));
		List<File> files = new ArrayList<>();
		for (PageElement e : window.getCurrentBook().getPage(1).getPageElements())
			if (e instanceof Photo)
				files.add(((Photo) e).getFile());
		assertEquals(2, files.size());
		assertEquals(forest, files.get(0), "the photo kept its place");
	}
}
