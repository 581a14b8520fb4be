package com.ixvitec.bookdesigner;

import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.StartDialog;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;

/**
 * The program run by QuitTest in its own JVM, since quitting ends the JVM: starts it, makes a new
 * project from the start dialog, edits it (two pages inserted, page 1 coloured, photos added to its
 * tray), then quits.
 * Arguments: the project name and how to quit: "close" (the window's close box), "quit" (minimized
 * first, then File > Quit) or "quit-without-saving"; and a file where it writes the page counts
 * before and after the edit ("before after"; the program sends System.out to its log). With "open"
 * it opens the named saved project from the start dialog instead, writes its page count and the
 * number of photos in its tray, and quits without saving.
 * Exit code 0 when the program quit itself, 2 on a failure here, 3 when the window did not minimize.
 */
public final class QuitChild {

	static final Color COLOR = new Color(20, 160, 90);
	static final int TRAY_PHOTOS = 3;

	public static void main(String[] args) {
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(120000);
			} catch (InterruptedException e) {
				return;
			}
			System.err.println("QuitChild: the program did not quit");
			System.exit(2);
		});
		watchdog.setDaemon(true);
		watchdog.start();
		try {
			run(args[0], args[1], args[2]);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(2);
		}
	}

	private static void run(String name, String how, String pagesFile) throws Exception {
		ResourceBundle guiform = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");
		BookDesigner.main(new String[0]);
		StartDialog dialog = TestProgram.waitForWindow(StartDialog.class);
		MainWindow window = (MainWindow) dialog.getOwner();
		if (how.equals("open")) {
			JList<String> list = TestProgram.field(dialog, "existingProjectsList");
			JButton openButton = TestProgram.field(dialog, "openButton");
			TestProgram.later(() -> {
				list.setSelectedValue(name, false);
				openButton.doClick();
			});
			TestProgram.waitUntil("the saved project", () -> name.equals(window.getProjectName()));
			TestProgram.idle();
			int trayPhotos = TestProgram.onEdt(() -> window.getPhotoTray().getSize());
			Files.write(Paths.get(pagesFile), (window.getCurrentBook().getPageCount() + " " + trayPhotos).getBytes(StandardCharsets.UTF_8));
			TestProgram.clickMenu(window, guiform.getString("MainWindow_quit_without_saving"));
			Thread.sleep(Long.MAX_VALUE);
		}
		JTextField field = TestProgram.field(dialog, "projectNameTextField");
		JButton newButton = TestProgram.field(dialog, "newButton");
		TestProgram.later(() -> {
			field.setText(name);
			newButton.doClick();
		});
		TestProgram.waitUntil("the new project", () -> name.equals(window.getProjectName()));
		TestProgram.idle();
		int before = window.getCurrentBook().getPageCount();
		TestProgram.execute(EnumCommand.INSERT_TWO_PAGES, 4);
		TestProgram.execute(EnumCommand.CHANGE_PAGE_COLOR, 1, COLOR);
		for (int i = 0; i < TRAY_PHOTOS; i++)
			TestProgram.execute(EnumCommand.ADD_TO_PHOTO_TRAY, Books.photo("tray" + i + ".jpg", COLOR));
		Files.write(Paths.get(pagesFile), (before + " " + window.getCurrentBook().getPageCount()).getBytes(StandardCharsets.UTF_8));

		if (how.equals("close")) {
			TestProgram.later(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		} else if (how.equals("quit")) {
			SystemCommandFactory.execute(EnumSystemCommand.MINIMIZED_APPLICATION);
			TestProgram.idle();
			if (window.getState() != Frame.ICONIFIED)
				System.exit(3);
			TestProgram.clickMenu(window, guiform.getString("MainWindow_quit"));
		} else {
			TestProgram.clickMenu(window, guiform.getString("MainWindow_quit_without_saving"));
		}
		Thread.sleep(Long.MAX_VALUE);
	}
}
