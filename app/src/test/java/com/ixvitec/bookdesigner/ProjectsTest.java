package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.StartDialog;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.ProjectManager;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/** J03 open an existing project and delete one, from the start dialog; J04 a project saved when another opens. */
class ProjectsTest {

	private static final ResourceBundle GUIFORM = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

	@Test
	void theStartDialogOpensASavedProjectAndDeletesAnother() throws Exception {
		MainWindow window = TestProgram.newProject("Opened book");
		Color color = new Color(10, 120, 200);
		TestProgram.execute(EnumCommand.CHANGE_PAGE_COLOR, 1, color);
		int pages = window.getCurrentBook().getPageCount();
		TestProgram.newProject("Deleted book");

		StartDialog dialog = startDialog(window);
		select(dialog, "Opened book");
		TestProgram.later(((JButton) field(dialog, "openButton"))::doClick);
		TestProgram.waitUntil("the project reopened", () -> "Opened book".equals(window.getProjectName()));
		assertEquals(color, window.getCurrentBook().getPage(1).getColor(), "saved when the other project opened");
		assertEquals(pages, window.getCurrentBook().getPageCount());

		dialog = startDialog(window);
		select(dialog, "Opened book");
		TestProgram.later(((JButton) field(dialog, "deleteButton"))::doClick);
		assertEquals(Resource.BUNDLE.getString("START_DIALOG_CANT_DELETE_CURRENT"), TestProgram.closeMessage());
		select(dialog, "Deleted book");
		TestProgram.later(((JButton) field(dialog, "deleteButton"))::doClick);
		assertTrue(TestProgram.answerMessage(JOptionPane.YES_OPTION).contains("Deleted book"));
		assertFalse(ProjectManager.isProjectExist("Deleted book"));
		JList<String> list = field(dialog, "existingProjectsList");
		assertTrue(TestProgram.onEdt(() -> indexOf(list, "Opened book") >= 0 && indexOf(list, "Deleted book") < 0), "list updated");
		TestProgram.later(dialog::dispose);
		TestProgram.idle();
		assertEquals("Opened book", window.getProjectName());
	}

	private static StartDialog startDialog(MainWindow window) throws Exception {
		TestProgram.clickMenu(window, GUIFORM.getString("MainWindow_new_open_project"));
		return TestProgram.waitForWindow(StartDialog.class);
	}

	private static void select(StartDialog dialog, String project) throws Exception {
		JList<String> list = field(dialog, "existingProjectsList");
		TestProgram.onEdt(() -> {
			list.setSelectedValue(project, true);
			return null;
		});
	}

	private static int indexOf(JList<String> list, String name) {
		for (int i = 0; i < list.getModel().getSize(); i++)
			if (name.equals(list.getModel().getElementAt(i)))
				return i;
		return -1;
	}

	private static <T> T field(Object owner, String name) throws Exception {
		return TestProgram.field(owner, name);
	}
}
