package com.ixvitec.bookdesigner;

import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** What the book tests share: photos to add, the saved project file read back, answers to questions. */
final class Books {

	private Books() {
	}

	/** A JPEG big enough for the photo tray (640x480 at least), its top half in the given colour. */
	static File photo(String name, Color top) throws Exception {
		File file = new File(Files.createTempDirectory("photos").toFile(), name);
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 800, 600);
		g.setColor(top);
		g.fillRect(0, 0, 800, 300);
		g.dispose();
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/** Saves the open project as the program does before it switches projects, and reads the file back. */
	static Project saveAndReadBack(MainWindow window) throws Exception {
		Project project = window.getCurrentProject();
		if (!TestProgram.onEdt(() -> BookFactory.saveProject(project)))
			throw new AssertionError("project " + project.getName() + " not saved");
		return read(project.getName());
	}

	/** The project as the loader reads it from its project file. */
	static Project read(String projectName) {
		Project project = BookFactory.createProjectFromFile(Utilities.getProjectFile(projectName));
		if (project == null)
			throw new AssertionError("project file of " + projectName + " not readable");
		return project;
	}

	/**
	 * The XML the program writes for a project, its page layouts sorted (they are written in the
	 * order of a hash map): equal texts mean equal content.
	 */
	static String xml(Project project) throws Exception {
		String xml = BookFactory.appendProjectXmlTag(new StringBuffer(), project, null).toString();
		int start = xml.indexOf("<PageLayouts>") + "<PageLayouts>".length();
		int end = xml.indexOf("</PageLayouts>");
		List<String> layouts = new ArrayList<>(Arrays.asList(xml.substring(start, end).split("(?=<PL )")));
		Collections.sort(layouts);
		return xml.substring(0, start) + String.join("", layouts) + xml.substring(end);
	}

	/** Opens a project as the start dialog does and waits until it shows. */
	static void open(MainWindow window, String projectName) throws Exception {
		Project before = window.getCurrentProject();
		TestProgram.later(() -> window.loadProject(projectName, null));
		TestProgram.waitUntil("project " + projectName + " open", () -> window.getCurrentProject() != before);
		TestProgram.idle();
		if (!projectName.equals(window.getProjectName()))
			throw new AssertionError("opened " + projectName + " as " + window.getProjectName());
	}

	/** Waits for a question (JOptionPane), answers it with the given value and returns its message. */
	static String answer(Object value) throws Exception {
		AtomicReference<String> message = new AtomicReference<>();
		AtomicReference<Window> dialog = new AtomicReference<>();
		TestProgram.waitUntil("a question", () -> {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w instanceof JDialog && w.isShowing() ? TestProgram.find((JDialog) w, JOptionPane.class) : null;
				if (pane != null) {
					message.set(String.valueOf(pane.getMessage()));
					dialog.set(w);
					TestProgram.later(() -> {
						if (pane.getWantsInput())
							pane.setInputValue(value);
						pane.setValue(pane.getWantsInput() ? Integer.valueOf(JOptionPane.OK_OPTION) : value);
					});
					return true;
				}
			}
			return false;
		});
		TestProgram.waitUntil("the question closed", () -> !dialog.get().isShowing());
		TestProgram.idle();
		return message.get();
	}
}
