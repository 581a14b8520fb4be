package com.ixvitec.bookdesigner.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.TestProgram;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.gui.EditBookView;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.dialog.AddCustomizationDialog;
import com.ixvitec.bookdesigner.gui.dialog.RenameCustomizationDialog;

import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** J14: book versions from the version combo box of the edit view. */
class VersionsTest {

	private static final String OK = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("dialog_ok_button");

	@Test
	void aVersionIsAddedRenamedAndSwitched() throws Exception {
		MainWindow window = Pages.open("Versions book");
		Project project = window.getCurrentProject();
		EditBookView view = Pages.editView(window);
		JComboBox<?> versions = TestProgram.field(view, "customizationsComboBox");

		// the actions are the last four rows: create, remove, rename, about
		TestProgram.later(() -> versions.setSelectedIndex(versions.getItemCount() - 4));
		fill(TestProgram.waitForWindow(AddCustomizationDialog.class), "For grandma");
		TestProgram.waitUntil("the new version shown", () -> "For grandma".equals(window.getCurrentBook().getCustomizationName()));
		assertEquals(1, project.getBookCustomizations().size());
		assertEquals(window.getCurrentBook().getPageCount(), project.getBaseBook().getPageCount());

		TestProgram.later(() -> versions.setSelectedIndex(versions.getItemCount() - 2));
		fill(TestProgram.waitForWindow(RenameCustomizationDialog.class), "For grandpa");
		TestProgram.waitUntil("the version renamed", () -> "For grandpa".equals(window.getCurrentBook().getCustomizationName()));
		assertEquals("For grandpa", project.getBookCustomizations().get(0).getCustomizationName());

		TestProgram.onEdt(() -> { versions.setSelectedIndex(0); return null; });
		TestProgram.idle();
		assertTrue(window.getCurrentBook().isBaseBook());
	}

	private static void fill(JDialog dialog, String name) throws Exception {
		TestProgram.onEdt(() -> {
			TestProgram.find(dialog.getContentPane(), JTextField.class).setText(name);
			Pages.button(dialog.getContentPane(), OK).doClick();
			return null;
		});
		TestProgram.waitUntil("the dialog closed", () -> !dialog.isShowing());
		TestProgram.idle();
	}
}
