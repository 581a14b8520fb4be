/*
 * Puts a photo on page 2, switches the edit view to the all-pages view through the last entry of
 * its page drop list, and works on the spread cells shown there. Dragging the second cell onto the
 * fourth moves spread 2-3 to pages 4-5 and shifts the spread between up to 2-3. A double press on
 * the third cell opens pages 4-5 in the two-page view. Back in the all-pages view, the first
 * cell's delete button removes page 1, so page 2 becomes page 1.
 */
package com.ixvitec.bookdesigner.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.TestProgram;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.gui.AllPagesView;
import com.ixvitec.bookdesigner.gui.EditBookView;
import com.ixvitec.bookdesigner.gui.MainWindow;

import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J10 the all-pages view. */
class PageViewsTest {

	/**
	 * JUnit gives each test a fresh folder for the generated JPEG.
	 */
	@TempDir
	File dir;

	@Test
	void theAllPagesViewMovesASpreadAndOpensOne() throws Exception {
		MainWindow window = Pages.open("All pages book");
		Pages.addToTray(window, TestPhotos.jpeg(dir, "dunes.jpg"));
		File dunes = window.getPhotoTray().getFile(0);
		// Showing page 2 first lets slot(window, 2, 0) find page 2's pane in the two-page view.
		TestProgram.execute(EnumCommand.GO_TO_PAGE, EnumGoToPage.AT, 2);
		Pages.dragFromTray(window, 0, Pages.slot(window, 2, 0));
		Book book = window.getCurrentBook();
		TestProgram.waitUntil("the photo on page 2", () -> dunes.equals(Pages.photo(book, 2).getFile()));
		// Page 4 heads the spread 4-5, which the drag below must shift to pages 2-3.
		UUID page4 = book.getPage(4).getUUID();

		EditBookView view = Pages.editView(window);
		JComboBox<?> list = TestProgram.field(view, "navPageDropList");
		TestProgram.onEdt(() -> { list.setSelectedIndex(list.getItemCount() - 1); return null; });
		TestProgram.idle();
		AllPagesView all = TestProgram.find(view, AllPagesView.class);
		// More than four cells, so indices 0 to 3 exist: page 1 alone, then spreads 2-3, 4-5 and
		// 6-7.
		TestProgram.waitUntil("the spreads", () -> all.getComponentCount() > 4);
		// drag the spread 2-3 (second cell) before the spread 6-7 (fourth cell)
		Rectangle from = TestProgram.onEdt(() -> all.getComponent(1).getBounds());
		Rectangle to = TestProgram.onEdt(() -> all.getComponent(3).getBounds());
		Pages.mouse(all, MouseEvent.MOUSE_PRESSED, from.x + from.width / 2, from.y + from.height / 2);
		// A small first move of 5 pixels starts the drag before the move onto the target cell.
		Pages.mouse(all, MouseEvent.MOUSE_DRAGGED, from.x + from.width / 2 + 5, from.y + from.height / 2);
		Pages.mouse(all, MouseEvent.MOUSE_DRAGGED, to.x + to.width / 2, to.y + to.height / 2);
		Pages.mouse(all, MouseEvent.MOUSE_RELEASED, to.x + to.width / 2, to.y + to.height / 2);
		assertEquals(dunes, Pages.photo(book, 4).getFile(), "the spread moved to pages 4-5");
		assertEquals(page4, book.getPage(2).getUUID(), "the spread between moved up");

		// a double click opens the spread in the two-page view
		Rectangle open = TestProgram.onEdt(() -> all.getComponent(2).getBounds());
		// A press with a click count of 2 is taken as a double click; after the move, the third
		// cell holds pages 4-5.
		Pages.mouse(all, MouseEvent.MOUSE_PRESSED, open.x + open.width / 2, open.y + open.height / 2, 2);
		assertEquals(4, window.getCurrentPageNo());
		assertEquals(dunes, Pages.slot(window, 4, 0).getFile());

		// the first cell, page 1 alone, deletes its page
		TestProgram.onEdt(() -> { list.setSelectedIndex(list.getItemCount() - 1); return null; });
		TestProgram.idle();
		AllPagesView again = TestProgram.find(view, AllPagesView.class);
		TestProgram.waitUntil("the spreads", () -> again.getComponentCount() > 4);
		// Page 2's UUID must become page 1's once page 1 is deleted.
		UUID page2 = book.getPage(2).getUUID();
		int count = book.getPageCount();
		JButton delete = TestProgram.field(TestProgram.onEdt(() -> again.getComponent(0)), "deleteButton");
		TestProgram.onEdt(() -> { delete.doClick(); return null; });
		assertEquals(count - 1, book.getPageCount());
		assertEquals(page2, book.getPage(1).getUUID());
	}
}
