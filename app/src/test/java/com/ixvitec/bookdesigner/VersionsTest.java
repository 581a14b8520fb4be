/*
 * Drives the edit view's version combo box the way a user does, whose last rows are actions that
 * open the add, remove and rename dialogs, while the other rows pick a version or the base book. A
 * single test runs the steps in order, since each one works on the version the one before made
 * current: it adds a version, renames it, switches to the base book and back, then removes it. At
 * the end it checks that the book shown is the base book again and that the list shows index 0.
 */
package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.gui.EditBookView;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.dialog.AddCustomizationDialog;
import com.ixvitec.bookdesigner.gui.dialog.RemoveCustomizationDialog;
import com.ixvitec.bookdesigner.gui.dialog.RenameCustomizationDialog;

import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** J14 book versions (customizations) from the edit view's version list: add, rename, switch, remove. */
class VersionsTest {

	private static final ResourceBundle GUIFORM = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

	@Test
	void theVersionListAddsRenamesSwitchesAndRemovesVersions() throws Exception {
		MainWindow window = TestProgram.newProject("Versioned book");
		EditBookView view = TestProgram.find(window.getContentPane(), EditBookView.class);
		JComboBox<String> versions = TestProgram.field(view, "customizationsComboBox");

		// With fromEnd 4 this is the add row; the dialog it opens is filled in and confirmed by
		// type().
		action(versions, 4);
		type(TestProgram.waitForWindow(AddCustomizationDialog.class), "Gift copy");
		TestProgram.waitUntil("the new version shown", () -> "Gift copy".equals(window.getCurrentBook().getCustomizationName()));
		// One customization after one add, so the base book is not counted in
		// getBookCustomizations.
		assertEquals(1, window.getCurrentProject().getBookCustomizations().size());

		// Rename acts on the version shown, so it has to come after the add made "Gift copy"
		// current.
		action(versions, 2);
		type(TestProgram.waitForWindow(RenameCustomizationDialog.class), "Gift for Anna");
		TestProgram.waitUntil("the version renamed", () -> "Gift for Anna".equals(window.getCurrentBook().getCustomizationName()));

		// Index 0 is the base book, as the wait on isBaseBook bears out; later() queues the change
		// and the wait polls for its effect.
		TestProgram.later(() -> versions.setSelectedIndex(0));
		TestProgram.waitUntil("the base book", () -> window.getCurrentBook().isBaseBook());
		// Selecting by text works because the renamed version's name is itself an entry of the
		// list.
		TestProgram.later(() -> versions.setSelectedItem("Gift for Anna"));
		TestProgram.waitUntil("the version again", () -> "Gift for Anna".equals(window.getCurrentBook().getCustomizationName()));

		action(versions, 3);
		RemoveCustomizationDialog remove = TestProgram.waitForWindow(RemoveCustomizationDialog.class);
		// The remove dialog is confirmed by its own remove button, not by the OK button that
		// type() presses.
		TestProgram.clickButton(remove, GUIFORM.getString("customization_remove_button"));
		TestProgram.waitUntil("the version removed", () -> window.getCurrentProject().getBookCustomizations().isEmpty());
		Book shown = window.getCurrentBook();
		assertTrue(shown.isBaseBook(), "back to the base book");
		// Lets pending events run before the selected index is read, so the list is read after the
		// removal has settled.
		TestProgram.idle();
		assertEquals(0, (int) TestProgram.onEdt(versions::getSelectedIndex));
	}

	/** Picks an action row, counted from the end of the list (4 add, 3 remove, 2 rename). */
	private static void action(JComboBox<String> versions, int fromEnd) {
		// For a list of 6 items, fromEnd 4 gives index 2, fromEnd 2 gives index 4.
		TestProgram.later(() -> versions.setSelectedIndex(versions.getItemCount() - fromEnd));
	}

	private static void type(Window dialog, String name) throws Exception {
		JTextField field = TestProgram.find((java.awt.Container) dialog, JTextField.class);
		// The name is set on the event thread before the OK click, so the dialog reads the new
		// text.
		TestProgram.onEdt(() -> {
			field.setText(name);
			return null;
		});
		TestProgram.clickButton(dialog, GUIFORM.getString("dialog_ok_button"));
	}
}
