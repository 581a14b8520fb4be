package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CaptionLine;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.book.TextAttr;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.gui.DTPhotoTransferable;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.StartDialog;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.Plugins;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/** Project files: where they live, open and delete (J03), save, reopen and save as (J04). */
class ProjectFilesTest {

	private static final String GUIFORM = "com/ixvitec/bookdesigner/resources/guiform";
	private static final String FRAME_DECORATOR = "com.ixvitec.bookdesigner.plugins.Misc.Frame.FrameDecorator";

	@Test
	void projectFilesLandUnderTheAppDataFolderWithTheNamesTheLoadersRead() throws Exception {
		MainWindow window = TestProgram.newProject("Paths book");
		File appData = new File(Utilities.getSoftwareAppDataDir());
		assertTrue(appData.toPath().startsWith(new File(System.getProperty("user.home")).toPath()), appData + " under the user's home");
		assertTrue(new File(appData, "pinppl.dat").isFile() && new File(appData, "pinpeb.dat").isFile(), "the loaders' data files");

		String home = Utilities.getProjectHomeDir("Paths book");
		assertEquals(new File(appData, "Paths book").getPath() + File.separator, home);
		assertEquals(home + "project.xml", Utilities.getProjectFile("Paths book"));
		assertTrue(new File(home, "project.xml").isFile(), "project file written");
		assertEquals(Utilities.getProjectFile("Paths book"), Utilities.getExistingProjectFile("Paths book"));
		assertTrue(Arrays.asList(Utilities.getExistingProjectList()).contains("Paths book"), "listed by the start dialog");

		// a photo added to the tray is copied into the project's proxy folder, where the loader looks
		TestProgram.execute(EnumCommand.ADD_TO_PHOTO_TRAY, Books.photo("tray.jpg", Color.green));
		File[] tray = window.getCurrentBook().getPhotoTray().getImageFiles(true);
		assertEquals(1, tray.length);
		assertEquals(new File(Utilities.getProjectProxyDir("Paths book")), tray[0].getParentFile());
		assertEquals(tray[0], Books.saveAndReadBack(window).getPhotoTray().getImageFiles(true)[0]);
	}

	@Test
	void startDialogOpensAProjectAndDeletesAnother() throws Exception {
		MainWindow window = TestProgram.newProject("Opened book");
		TestProgram.execute(EnumCommand.CHANGE_PAGE_COLOR, 4, Color.red);
		TestProgram.newProject("Deleted book");
		TestProgram.newProject("Open at the time");

		StartDialog dialog = showStartDialog(window);
		select(dialog, "Opened book");
		JButton open = TestProgram.field(dialog, "openButton");
		TestProgram.later(open::doClick);
		TestProgram.waitUntil("Opened book open", () -> "Opened book".equals(window.getProjectName()));
		TestProgram.idle();
		assertEquals(Color.red, window.getCurrentBook().getPage(4).getColor(), "saved when the other project was opened");

		dialog = showStartDialog(window);
		JButton delete = TestProgram.field(dialog, "deleteButton");
		select(dialog, "Opened book");
		TestProgram.later(delete::doClick);
		assertEquals(Resource.BUNDLE.getString("START_DIALOG_CANT_DELETE_CURRENT"), TestProgram.closeMessage());
		assertTrue(new File(Utilities.getProjectFile("Opened book")).exists(), "the open project is kept");

		select(dialog, "Deleted book");
		TestProgram.later(delete::doClick);
		assertTrue(Books.answer(JOptionPane.YES_OPTION).contains("Deleted book"));
		assertFalse(new File(Utilities.getProjectHomeDir("Deleted book")).exists(), "project folder deleted");
		assertFalse(listed(TestProgram.field(dialog, "existingProjectsList"), "Deleted book"), "list updated");
		TestProgram.later(dialog::dispose);
	}

	@Test
	void savedOnSwitchingProjectsAndReopenedWithTheSameContent() throws Exception {
		MainWindow window = TestProgram.newProject("Round trip book");
		TestProgram.execute(EnumCommand.ADD_TO_PHOTO_TRAY, Books.photo("beach.jpg", Color.orange));
		File photoFile = window.getCurrentBook().getPhotoTray().getImageFiles(true)[0];
		// page 3: photo and caption layout, the photo with a frame plugin, then its caption with metadata
		TestProgram.execute(EnumCommand.CHANGE_PAGE_LAYOUT, 3, 4);
		TestProgram.execute(EnumCommand.SET_PHOTO, 3, 1, new DTPhotoTransferable(photoFile, ImageIO.read(photoFile), null));
		Book book = window.getCurrentBook();
		PhotoDecorator frame = (PhotoDecorator) Plugins.instance().getLocalPlugin(FRAME_DECORATOR).build(null);
		TestProgram.execute(EnumCommand.SET_PHOTO_DECORATOR, book.getPage(3).getPageElement(1), frame, true);
		BasicCaption caption = (BasicCaption) book.getPage(3).getPageElement(2);
		TestProgram.execute(EnumCommand.REPLACE_CAPTION, 3, 2, "Sunny beach", new TextAttr(caption),
				new CaptionLine[] { new CaptionLine("Sunny beach", 20f, 14f) }, Collections.singletonMap("place", "Nice"));
		TestProgram.execute(EnumCommand.CHANGE_PAGE_COLOR, 5, Color.blue);
		String before = Books.xml(window.getCurrentProject());

		TestProgram.newProject("Round trip other");
		Books.open(window, "Round trip book");

		Project reopened = window.getCurrentProject();
		assertEquals(before, Books.xml(reopened));
		Page page = reopened.getBaseBook().getPage(3);
		Photo photo = (Photo) page.getPageElement(1);
		assertEquals(photoFile, photo.getFile());
		assertEquals(FRAME_DECORATOR, photo.getDecorator().getBuiltBy().getSerializationName());
		BasicCaption reread = (BasicCaption) page.getPageElement(2);
		assertEquals("Sunny beach", reread.getText());
		assertEquals("Nice", reread.getMetadata().get("place"));
		assertEquals(2, page.getPageLayout().getPlaceHolders().size(), "photo and caption holders");
		assertEquals(Color.blue, reopened.getBaseBook().getPage(5).getColor());
	}

	@Test
	void saveAsCopiesTheProjectUnderTheNewName() throws Exception {
		MainWindow window = TestProgram.newProject("Original book");
		TestProgram.execute(EnumCommand.CHANGE_PAGE_COLOR, 2, Color.yellow);
		File printFile = new File(Utilities.getProjectPrintDir("Original book"), "print.xml");
		printFile.getParentFile().mkdirs();
		Files.write(printFile.toPath(), "exported".getBytes(StandardCharsets.UTF_8));

		ResourceBundle guiform = ResourceBundle.getBundle(GUIFORM);
		TestProgram.clickMenu(window, guiform.getString("MainWindow_save_as"));
		Books.answer("Copied book");
		assertTrue(TestProgram.closeMessage().contains("Copied book"), "save as completed");
		assertEquals("Original book", window.getProjectName(), "the copy is not opened");
		assertFalse(new File(Utilities.getProjectPrintDir("Copied book"), "print.xml").exists(), "print folder of the copy emptied");

		String original = Books.xml(window.getCurrentProject());
		Books.open(window, "Copied book");
		Project copy = window.getCurrentProject();
		assertEquals("Copied book", copy.getName());
		assertEquals(Color.yellow, copy.getBaseBook().getPage(2).getColor());
		assertEquals(original.replace("\"Original book\"", "\"Copied book\""), Books.xml(copy));

		// an edit of the copy stays in the copy
		TestProgram.execute(EnumCommand.CHANGE_PAGE_COLOR, 2, Color.green);
		Books.saveAndReadBack(window);
		assertEquals(Color.yellow, Books.read("Original book").getBaseBook().getPage(2).getColor());

		// an existing name is refused
		TestProgram.clickMenu(window, guiform.getString("MainWindow_save_as"));
		Books.answer("Original book");
		assertEquals(Resource.BUNDLE.getString(Resource.PROJECTNAME_ALREADY_EXIST), TestProgram.closeMessage());
		assertEquals(Color.yellow, Books.read("Original book").getBaseBook().getPage(2).getColor());
	}

	@Test
	void loaderReadsSavedFilesWithUnescapedAmpersandsDashedCommentsAndTrailingNuls() throws Exception {
		MainWindow window = TestProgram.newProject("Awkward book");
		TestProgram.newProject("Awkward other");
		File file = new File(Utilities.getProjectFile("Awkward book"));
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		int page2 = xml.indexOf("<Page number=\"2\"");
		int metadata = xml.indexOf("<Metadata>", page2) + "<Metadata>".length();
		xml = xml.substring(0, metadata) + "\n<Key key=\"note\">Tom & Jerry's -- trip</Key>" + xml.substring(metadata);
		int page3 = xml.indexOf("<Page number=\"3\"");
		int metadata3 = xml.indexOf("</Metadata>", page3) + "</Metadata>".length();
		xml = xml.substring(0, metadata3) + "\n<!-- Decorator: \"x\", data: {\"a\":\"--b--\"} -->" + xml.substring(metadata3);
		xml = xml + "\u0000\u0000\u0000";
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));

		Books.open(window, "Awkward book");
		Book book = window.getCurrentBook();
		assertEquals(20, book.getPageCount());
		Map<String, String> read = book.getPage(2).getMetadata();
		assertEquals("Tom & Jerry's -- trip", read.get("note"));
		assertEquals(Integer.valueOf(1), book.getPage(3).getPageLayoutId());
	}

	/** The start dialog the File menu opens (the one shown at start may still be open). */
	private static StartDialog showStartDialog(MainWindow window) throws Exception {
		List<Window> before = Arrays.asList(Window.getWindows());
		TestProgram.clickMenu(window, ResourceBundle.getBundle(GUIFORM).getString("MainWindow_new_open_project"));
		AtomicReference<StartDialog> opened = new AtomicReference<>();
		TestProgram.waitUntil("the start dialog", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof StartDialog && w.isShowing() && !before.contains(w))
					opened.set((StartDialog) w);
			return opened.get() != null;
		});
		return opened.get();
	}

	private static void select(StartDialog dialog, String projectName) throws Exception {
		JList<?> list = TestProgram.field(dialog, "existingProjectsList");
		assertTrue(listed(list, projectName), projectName + " listed");
		TestProgram.onEdt(() -> {
			JList<?> current = TestProgram.field(dialog, "existingProjectsList");
			for (int i = 0; i < current.getModel().getSize(); i++)
				if (projectName.equals(current.getModel().getElementAt(i)))
					current.setSelectedIndex(i);
			return null;
		});
	}

	private static boolean listed(JList<?> list, String projectName) throws Exception {
		return TestProgram.onEdt(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++)
				if (projectName.equals(list.getModel().getElementAt(i)))
					return true;
			return false;
		});
	}
}
