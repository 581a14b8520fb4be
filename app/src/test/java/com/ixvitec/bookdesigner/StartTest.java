/*
 * Drives the running program through its start dialog: checks that the splash opens before the
 * main window and the start dialog after it, and the main window's tab titles; creates a project
 * from the dialog and checks that it opens in the edit tab with its project file written; and
 * checks the messages for an empty and an existing project name. The tests share one program from
 * TestProgram.start, which only starts it on its first call.
 */
package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.gui.EditBookView;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.StartDialog;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.splash.SplashScreen;

import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** J01 start and J02 new project, from BookDesigner.main through the start dialog. */
class StartTest {

	@Test
	void startShowsTheSplashThenTheMainWindowWithItsTabsAndTheStartDialog() throws Exception {
		MainWindow window = TestProgram.start();
		Window splash = TestProgram.field(SplashScreen.instance(), "window");
		List<Window> opened = TestProgram.OPENED;
		int main = opened.indexOf(window);
		// OPENED is filled from WINDOW_OPENED events since the first start, so its order is the
		// order in which the windows opened.
		assertTrue(opened.indexOf(splash) >= 0 && opened.indexOf(splash) < main, "splash before the main window: " + opened);
		// False here means the splash window has been disposed.
		assertFalse(TestProgram.onEdt(splash::isDisplayable), "splash gone");
		assertTrue(opened.stream().skip(main).anyMatch(StartDialog.class::isInstance), "start dialog after the main window");
		JTabbedPane tabs = TestProgram.field(window, "mainTabs");
		// The expected titles come from the bundle the program reads, so this checks which tabs
		// there are and their order (edit, preview, order, support) in any language.
		assertEquals(List.of(Resource.TAB_NAME_EDIT_BOOK, Resource.TAB_NAME_PREVIEW, Resource.TAB_NAME_ORDER_BOOK, Resource.TAB_NAME_SUPPORT)
				.stream().map(Resource.BUNDLE::getString).collect(Collectors.toList()),
				TestProgram.onEdt(() -> IntStream.range(0, tabs.getTabCount()).mapToObj(tabs::getTitleAt).collect(Collectors.toList())));
	}

	@Test
	void startDialogCreatesAProjectThatOpensInTheEditTab() throws Exception {
		MainWindow window = TestProgram.start();
		StartDialog dialog = TestProgram.waitForWindow(StartDialog.class);
		JTextField name = TestProgram.field(dialog, "projectNameTextField");
		JButton newButton = TestProgram.field(dialog, "newButton");
		// Name and click run in one task on the Swing thread, so the click sees the new name; the
		// test then polls, because the task is only queued.
		TestProgram.later(() -> {
			name.setText("Started book");
			newButton.doClick();
		});
		TestProgram.waitUntil("the new project", () -> "Started book".equals(window.getProjectName()));
		TestProgram.waitUntil("the edit view", () -> TestProgram.find(window.getContentPane(), EditBookView.class) != null);
		JTabbedPane tabs = TestProgram.field(window, "mainTabs");
		assertEquals(0, TestProgram.onEdt(tabs::getSelectedIndex));
		assertTrue(new File(Utilities.getProjectFile("Started book")).exists(), "project.xml written");
		// A new empty book already has at least 20 pages.
		assertTrue(window.getCurrentBook().getPageCount() >= 20, "pages of the empty book");
	}

	@Test
	void newProjectNamesAreChecked() throws Exception {
		// A project named "Checked book" is open first, so typing that name below runs into the
		// name-exists check.
		MainWindow window = TestProgram.newProject("Checked book");
		// The menu item is found by the label the guiform bundle gives it, the text the menu
		// shows.
		TestProgram.clickMenu(window, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("MainWindow_new_open_project"));
		StartDialog dialog = TestProgram.waitForWindow(StartDialog.class);
		JTextField name = TestProgram.field(dialog, "projectNameTextField");
		JButton newButton = TestProgram.field(dialog, "newButton");
		TestProgram.later(() -> {
			name.setText("");
			newButton.doClick();
		});
		// closeMessage waits for the message box, disposes it and returns its text.
		assertEquals(Resource.BUNDLE.getString("START_INVALID_PROJECT_NAME"), TestProgram.closeMessage());
		TestProgram.later(() -> {
			name.setText("Checked book");
			newButton.doClick();
		});
		assertEquals(Resource.BUNDLE.getString(Resource.START_INVALID_PROJECT_NAME_EXISTS), TestProgram.closeMessage());
		// After the existing-name message the dialog closes and the open project stays as it was.
		TestProgram.waitUntil("the start dialog closed", () -> !dialog.isShowing());
		assertEquals("Checked book", window.getProjectName());
	}
}
