package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.gui.EditBookView;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.StartDialog;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** J01 start and J02 new project, from BookDesigner.main through the start dialog. */
class StartTest {

	@Test
	void startDialogCreatesAProjectThatOpensInTheEditTab() throws Exception {
		MainWindow window = TestProgram.start();
		StartDialog dialog = TestProgram.waitForWindow(StartDialog.class);
		JTextField name = TestProgram.field(dialog, "projectNameTextField");
		JButton newButton = TestProgram.field(dialog, "newButton");
		TestProgram.later(() -> {
			name.setText("Started book");
			newButton.doClick();
		});
		TestProgram.waitUntil("the new project", () -> "Started book".equals(window.getProjectName()));
		TestProgram.waitUntil("the edit view", () -> TestProgram.find(window.getContentPane(), EditBookView.class) != null);
		JTabbedPane tabs = TestProgram.field(window, "mainTabs");
		assertEquals(0, TestProgram.onEdt(tabs::getSelectedIndex));
		assertTrue(new File(Utilities.getProjectFile("Started book")).exists(), "project.xml written");
		assertTrue(window.getCurrentBook().getPageCount() >= 20, "pages of the empty book");
	}

	@Test
	void newProjectNamesAreChecked() throws Exception {
		MainWindow window = TestProgram.newProject("Checked book");
		TestProgram.clickMenu(window, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("MainWindow_new_open_project"));
		StartDialog dialog = TestProgram.waitForWindow(StartDialog.class);
		JTextField name = TestProgram.field(dialog, "projectNameTextField");
		JButton newButton = TestProgram.field(dialog, "newButton");
		TestProgram.later(() -> {
			name.setText("");
			newButton.doClick();
		});
		assertEquals(Resource.BUNDLE.getString("START_INVALID_PROJECT_NAME"), TestProgram.closeMessage());
		TestProgram.later(() -> {
			name.setText("Checked book");
			newButton.doClick();
		});
		assertEquals(Resource.BUNDLE.getString(Resource.START_INVALID_PROJECT_NAME_EXISTS), TestProgram.closeMessage());
		TestProgram.waitUntil("the start dialog closed", () -> !dialog.isShowing());
		assertEquals("Checked book", window.getProjectName());
	}
}
