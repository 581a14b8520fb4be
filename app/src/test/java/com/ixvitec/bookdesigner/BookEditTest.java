/*
 * Drives a running main window through TestProgram. Edits go in as EnumCommand commands, and undo
 * and redo are clicked in the menu by their localized labels. Each result is checked on the live
 * Book and, where it matters, on the project read back from its saved file through
 * Books.saveAndReadBack. The page counts show that a new project has twenty pages, which the
 * inserts and removals below add to and take from.
 */
package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.gui.EditBookView;
import com.ixvitec.bookdesigner.gui.MainWindow;

import java.awt.Color;
import java.util.ResourceBundle;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Book edits through the commands: undo and redo (J05), pages (J09, J10), versions (J14). */
class BookEditTest {

	/**
	 * Menu labels are looked up in this bundle, so the clicks match whatever language it resolves
	 * to.
	 */
	private static final ResourceBundle GUIFORM = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

	@Test
	void editMenuUndoesThenRedoesAPageColour() throws Exception {
		MainWindow window = TestProgram.newProject("Undo book");
		Book book = window.getCurrentBook();
		Color original = book.getPage(5).getColor();
		TestProgram.execute(EnumCommand.CHANGE_PAGE_COLOR, 5, Color.blue);

		menu(window, "MainWindow_undo");
		assertEquals(original, book.getPage(5).getColor());
		menu(window, "MainWindow_redo");
		assertEquals(Color.blue, book.getPage(5).getColor());
		// Reading the saved file shows that redo changed the model that gets written, not only
		// what is on screen.
		assertEquals(Color.blue, Books.saveAndReadBack(window).getBaseBook().getPage(5).getColor());
	}

	@Test
	void undoSkipsWhatCannotBeUndoneAndNewEditsOrALoadClearTheHistory() throws Exception {
		MainWindow window = TestProgram.newProject("Undo rules book");
		Book book = window.getCurrentBook();
		Color original = book.getPage(5).getColor();
		TestProgram.execute(EnumCommand.CHANGE_PAGE_COLOR, 5, Color.blue);
		TestProgram.execute(EnumCommand.INSERT_TWO_PAGES, 10);

		// the inserted pages stay (not in the history): undo takes back the colour
		menu(window, "MainWindow_undo");
		// Twenty pages plus the two inserted ones: the undo left the insert in place.
		assertEquals(22, book.getPageCount());
		assertEquals(original, book.getPage(5).getColor());

		// a new edit drops what could be redone
		TestProgram.execute(EnumCommand.CHANGE_PAGE_COLOR, 6, Color.red);
		// Redo after the new edit finds nothing to redo, so page 5 keeps its original colour.
		menu(window, "MainWindow_redo");
		assertEquals(original, book.getPage(5).getColor());
		// This undo takes back the page-6 edit, which is the only entry left in the history.
		menu(window, "MainWindow_undo");
		assertEquals(original, book.getPage(6).getColor());

		// opening a project starts with an empty history
		TestProgram.execute(EnumCommand.CHANGE_PAGE_COLOR, 7, Color.green);
		// Books.open waits until the window holds a different project object, so the history
		// checked next belongs to the reloaded project.
		Books.open(window, "Undo rules book");
		menu(window, "MainWindow_undo");
		// The undo after reopening changes nothing, so the green page stays.
		assertEquals(Color.green, window.getCurrentBook().getPage(7).getColor());
	}

	@Test
	void insertedDeletedAndMovedPagesAreSaved() throws Exception {
		MainWindow window = TestProgram.newProject("Pages book");
		Book book = window.getCurrentBook();
		UUID third = book.getPage(3).getUUID();
		UUID fourth = book.getPage(4).getUUID();
		UUID fifth = book.getPage(5).getUUID();
		UUID sixth = book.getPage(6).getUUID();

		// a new spread after the spread 4-5
		TestProgram.execute(EnumCommand.INSERT_TWO_PAGES, 4);
		Book saved = Books.saveAndReadBack(window).getBaseBook();
		assertEquals(22, saved.getPageCount());
		assertEquals(fifth, saved.getPage(5).getUUID());
		// The two new pages take places 6 and 7, so page 5 keeps its place and the old page 6
		// moves to 8.
		assertEquals(sixth, saved.getPage(8).getUUID());

		// Removing the spread at 6 takes the two inserted pages out again, so the old page 6 is
		// back at 6 and the count is 20.
		TestProgram.execute(EnumCommand.REMOVE_TWO_PAGES, 6);
		saved = Books.saveAndReadBack(window).getBaseBook();
		assertEquals(20, saved.getPageCount());
		assertEquals(sixth, saved.getPage(6).getUUID());

		// the spread 3-4 moves before page 9: pages 5-8 move up to 3-6
		TestProgram.execute(EnumCommand.MOVE_PAGES, 3, 9, 2);
		saved = Books.saveAndReadBack(window).getBaseBook();
		assertEquals(20, saved.getPageCount());
		assertEquals(fifth, saved.getPage(3).getUUID());
		// With pages 5 to 8 shifted up by two, the slots just before the old page 9 are 7 and 8,
		// which is where the old pages 3 and 4 land.
		assertEquals(third, saved.getPage(7).getUUID());
		assertEquals(fourth, saved.getPage(8).getUUID());

		// a spread after the spread 18-19 goes before the last page
		UUID last = saved.getPage(20).getUUID();
		TestProgram.execute(EnumCommand.INSERT_TWO_PAGES, 18);
		saved = Books.saveAndReadBack(window).getBaseBook();
		assertEquals(22, saved.getPageCount());
		// The two pages go in before the last one, so the former page 20 ends up at 22.
		assertEquals(last, saved.getPage(22).getUUID());

		// after the last page only one page is added
		TestProgram.execute(EnumCommand.INSERT_TWO_PAGES, 22);
		// Inserting after page 22, the last page, adds a single page, for 23 in all.
		assertEquals(23, Books.saveAndReadBack(window).getBaseBook().getPageCount());
	}

	@Test
	void versionsAddedRenamedAndRemovedAreSaved() throws Exception {
		MainWindow window = TestProgram.newProject("Versions book");
		TestProgram.execute(EnumCommand.ADD_BOOK_CUSTOMIZATION, "Grandma");
		Project saved = Books.saveAndReadBack(window);
		assertEquals(1, saved.getBookCustomizations().size());
		assertEquals("Grandma", saved.getBookCustomizations().get(0).getCustomizationName());
		// A new version starts with as many pages as the base book.
		assertEquals(saved.getBaseBook().getPageCount(), saved.getBookCustomizations().get(0).getPageCount());

		// switched to as the versions list does, then edited on its own
		EditBookView view = TestProgram.find(window.getContentPane(), EditBookView.class);
		// selectBook runs on the event thread; the lambda returns null because onEdt expects a
		// value back.
		TestProgram.onEdt(() -> {
			view.selectBook("Grandma");
			return null;
		});
		assertEquals("Grandma", window.getCurrentBook().getCustomizationName());
		TestProgram.execute(EnumCommand.CHANGE_PAGE_COLOR, 2, Color.pink);
		TestProgram.execute(EnumCommand.RENAME_BOOK_CUSTOMIZATION, "Granny");
		saved = Books.saveAndReadBack(window);
		Book version = saved.getBookCustomizations().get(0);
		assertEquals("Granny", version.getCustomizationName());
		assertEquals(Color.pink, version.getPage(2).getColor());
		// The base book's page 2 kept its colour, so the edit applied to the version only.
		assertNotEquals(Color.pink, saved.getBaseBook().getPage(2).getColor());

		TestProgram.execute(EnumCommand.REMOVE_BOOK_CUSTOMIZATION, "Granny");
		assertTrue(Books.saveAndReadBack(window).getBookCustomizations().isEmpty());
	}

	private static void menu(MainWindow window, String key) throws Exception {
		// Clicks the item by its label, then idle waits for the resulting command before the
		// caller asserts.
		TestProgram.clickMenu(window, GUIFORM.getString(key));
		TestProgram.idle();
	}
}
