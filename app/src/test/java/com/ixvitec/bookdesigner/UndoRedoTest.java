package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.gui.MainWindow;

import java.awt.Color;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/** J05 undo and redo of a book edit from the Edit menu. */
class UndoRedoTest {

	private static final ResourceBundle GUIFORM = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

	@Test
	void undoAndRedoFromTheEditMenuReverseAndReplayAnEdit() throws Exception {
		MainWindow window = TestProgram.newProject("Undone book");
		Page page = window.getCurrentBook().getPage(2);
		Color before = page.getColor();
		Color after = new Color(200, 30, 40);
		TestProgram.execute(EnumCommand.CHANGE_PAGE_COLOR, 2, after);
		assertEquals(after, page.getColor());

		TestProgram.clickMenu(window, GUIFORM.getString("MainWindow_undo"));
		TestProgram.waitUntil("the edit undone", () -> before.equals(page.getColor()));
		TestProgram.clickMenu(window, GUIFORM.getString("MainWindow_redo"));
		TestProgram.waitUntil("the edit redone", () -> after.equals(page.getColor()));
		// nothing left to redo
		TestProgram.clickMenu(window, GUIFORM.getString("MainWindow_redo"));
		TestProgram.idle();
		assertEquals(after, page.getColor());
	}
}
