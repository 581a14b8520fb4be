/*
 * Puts one photo on page 1 by dragging it from the tray, then picks "2 Horizontals + 1 Vertical"
 * in the page toolbar's photos-per-page list. The first layout icon then offered must have two
 * landscape and one portrait slots. Pressing that icon must give the page this layout's id, with
 * three photo elements and the original photo still first among them.
 */
package com.ixvitec.bookdesigner.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvitec.bookdesigner.TestProgram;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PageLayoutIcon;
import com.ixvitec.bookdesigner.gui.PageToolbarManager;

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

	/**
	 * JUnit gives each test a fresh folder for the generated JPEG.
	 */
	@TempDir
	File dir;

	@Test
	void aMixedChoiceOfPhotosPerPageGivesItsLayoutAndKeepsThePhoto() throws Exception {
		MainWindow window = Pages.open("Layout book");
		Pages.addToTray(window, TestPhotos.jpeg(dir, "forest.jpg"));
		File forest = window.getPhotoTray().getFile(0);
		Pages.dragFromTray(window, 0, Pages.slot(window, 1, 0));
		TestProgram.waitUntil("the photo on page 1", () -> forest.equals(Pages.photo(window.getCurrentBook(), 1).getFile()));

		PageToolbarManager toolbar = Pages.pageToolbar(window, 1);
		JButton photosPerPage = TestProgram.field(toolbar, "photoPerPageDropListButton");
		JList<?> counts = TestProgram.field(toolbar, "photoPerPageDropList");
		// The drop list is opened and the entry matched by its trimmed text, all in one
		// event-thread task; if no entry matches, the selection stays and the layout assert fails.
		TestProgram.onEdt(() -> {
			photosPerPage.doClick();
			for (int i = 0; i < counts.getModel().getSize(); i++)
				if (counts.getModel().getElementAt(i).toString().trim().equals("2 Horizontals + 1 Vertical"))
					counts.setSelectedIndex(i);
			return null;
		});
		TestProgram.idle();
		JPanel icons = TestProgram.field(toolbar, "iconPanel");
		// Read after idle(), once the icon panel has been filled for the new choice; component 0
		// is the first layout offered.
		PageLayout offered = TestProgram.onEdt(() -> ((PageLayoutIcon) icons.getComponent(0)).getPageLayout());
		assertEquals(List.of(2, 1), List.of(offered.getLandscapePhotoCount(), offered.getPortraitPhotoCount()), offered.getName());
		// A press, not a click, at 5,5 inside the icon is what applies its layout.
		Pages.mouse(TestProgram.onEdt(() -> icons.getComponent(0)), MouseEvent.MOUSE_PRESSED, 5, 5);
		TestProgram.waitUntil("the layout of that choice", () -> window.getCurrentBook().getPage(1).getPageLayoutId() == offered.getId());
		List<File> files = new ArrayList<>();
		for (PageElement e : window.getCurrentBook().getPage(1).getPageElements())
			if (e instanceof Photo)
				files.add(((Photo) e).getFile());
		// Three photo elements, one for each slot of a 2 + 1 layout.
		assertEquals(3, files.size());
		assertEquals(forest, files.get(0), "the photo kept its place");
	}
}
