package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.enums.EnumMainView;
import com.ixvitec.bookdesigner.gui.MainWindow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * J03, J04 and J28: the program run in a child JVM (QuitChild) edits a new project and quits, since
 * quitting ends the JVM; the project is then reopened in this one. J03's first open after start
 * needs a fresh program too.
 */
class QuitTest {

	@Test
	void closingTheWindowSavesTheProject() throws Exception {
		int[] pages = runProgram("Closed book", "close");
		Book book = reopen("Closed book");
		assertEquals(pages[1], book.getPageCount(), "pages saved on closing");
		assertEquals(QuitChild.COLOR, book.getPage(1).getColor());
	}

	@Test
	void quitSavesAfterMinimizingAndQuitWithoutSavingDoesNot() throws Exception {
		int[] pages = runProgram("Quit book", "quit");
		Book book = reopen("Quit book");
		assertEquals(pages[1], book.getPageCount(), "pages saved on quit");
		assertEquals(QuitChild.COLOR, book.getPage(1).getColor());

		pages = runProgram("Unsaved book", "quit-without-saving");
		book = reopen("Unsaved book");
		assertEquals(pages[0], book.getPageCount(), "the book as created");
		assertNotEquals(QuitChild.COLOR, book.getPage(1).getColor());
	}

	@Test
	void aFreshStartOpensASavedProjectWithPhotosInItsTrayFromTheStartDialog() throws Exception {
		int[] saved = runProgram("Reopened tray book", "close");
		int[] opened = runProgram("Reopened tray book", "open");
		assertEquals(saved[1], opened[0], "pages of the opened project");
		assertEquals(QuitChild.TRAY_PHOTOS, opened[1], "photos in its tray");
	}

	/** Runs QuitChild with this JVM's class path, home and folder; returns the page counts it wrote. */
	private static int[] runProgram(String project, String how) throws Exception {
		// first, as the first start clears the test home
		TestProgram.start();
		File log = new File(System.getProperty("user.home") + "/../quit-" + how + ".log");
		File pages = new File(System.getProperty("user.home") + "/../quit-" + how + ".pages");
		pages.delete();
		Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-exports=java.desktop/com.sun.imageio.plugins.jpeg=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + System.getProperty("user.home"),
				QuitChild.class.getName(), project, how, pages.getPath())
				.redirectErrorStream(true).redirectOutput(log).start();
		assertTrue(child.waitFor(150, TimeUnit.SECONDS), "the program quit");
		assertEquals(0, child.exitValue(), "exit code; see " + log);
		String[] counts = new String(Files.readAllBytes(pages.toPath()), StandardCharsets.UTF_8).split(" ");
		return new int[] { Integer.parseInt(counts[0]), Integer.parseInt(counts[1]) };
	}

	private static Book reopen(String project) throws Exception {
		MainWindow window = TestProgram.start();
		TestProgram.later(() -> window.loadProject(project, EnumMainView.EDIT_BOOK));
		TestProgram.waitUntil(project + " open", () -> project.equals(window.getProjectName()));
		TestProgram.idle();
		return window.getCurrentBook();
	}
}
