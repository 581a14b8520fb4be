package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.enums.EnumMainView;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.tocbook.EditTOCBookView;
import com.ixvitec.bookdesigner.gui.tocbook.TOCPageView;
import com.ixvitec.bookdesigner.gui.tocbook.TOCPanel;
import com.ixvitec.bookdesigner.tocbook.TOCProject;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * J31: a table-of-contents project (project.xml of type toc, its toc.json and section icons) opens
 * in the TOC view; a page is picked in the sections and edited. TOC projects are not created in this
 * version (Application.TOC_PROJECTS_MODE_ENABLED is false), so the test writes one.
 */
class TocProjectTest {

	private static final ResourceBundle GUIFORM = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

	@Test
	void tocProjectOpensAndAPageChosenInItsSectionsIsEdited() throws Exception {
		MainWindow window = TestProgram.start();
		String name = "Travel journal";
		writeTocProject(name);
		TestProgram.later(() -> window.loadProject(name, EnumMainView.EDIT_BOOK));
		TestProgram.waitUntil("the TOC view", () -> TestProgram.find(window.getContentPane(), TOCPanel.class) != null);
		EditTOCBookView view = TestProgram.field(window, "editTOCBookView");
		TOCPanel panel = TestProgram.find(view, TOCPanel.class);
		JTree tree = TestProgram.field(panel, "tree");
		JLabel pageCount = TestProgram.field(panel, "pageCountIndicatorLabel");
		// the covers are in every book, but not counted
		assertTrue(window.getCurrentProject().getTocProject().getMy_pages().keySet().containsAll(Arrays.asList(2001, 2003)));
		assertEquals(GUIFORM.getString("toc_panel_page_count_label_empty"), TestProgram.onEdt(pageCount::getText));
		assertEquals(2, TestProgram.onEdt(tree::getRowCount), "the two sections, closed");
		// the view shows the front cover again a second after loading; then the user picks
		Thread.sleep(1500);

		// a click on the section "Our trip" opens it, the page "Arrival" is selected: the view shows page 2
		TestProgram.onEdt(() -> {
			click(tree, 1, 200);
			return null;
		});
		assertEquals(5, TestProgram.onEdt(tree::getRowCount), "the section's three pages shown");
		TestProgram.onEdt(() -> {
			tree.setSelectionRow(3);
			return null;
		});
		TOCPageView pageView = TestProgram.field(view, "tocPageView");
		assertEquals(2, pageView.getCurrentPageNo());
		assertEquals(2, pageView.pagePane.getPage().getPageNumber());
		TOCProject.Page arrival = window.getCurrentProject().getTocProject().getMy_pages().get(2);
		assertTrue(arrival.getUnselected(), "looked at, not yet in the book");

		// a click on its check icon puts it in the book
		TestProgram.onEdt(() -> {
			click(tree, 3, 5);
			return null;
		});
		assertFalse(arrival.getUnselected());
		assertEquals(GUIFORM.getString("toc_panel_page_count_label_1"), TestProgram.onEdt(pageCount::getText));

		// the page is edited: a photo on its empty photo
		File photo = CalendarTest.addToPhotoTray(window, CalendarTest.photo("arrival.jpg", Color.CYAN));
		CalendarTest.dropPhoto(window, photo, 2);
		assertNotNull(firstPhoto(window).getFile(), "the photo on page 2");

		// opening it again saves it: the choice and the photo are kept
		TOCProject before = window.getCurrentProject().getTocProject();
		TestProgram.later(() -> window.loadProject(name, EnumMainView.EDIT_BOOK));
		TestProgram.waitUntil("the TOC project again", () -> window.getCurrentProject().getTocProject() != before);
		TOCProject reopened = window.getCurrentProject().getTocProject();
		assertFalse(reopened.getMy_pages().get(2).getUnselected());
		assertEquals(photo.getName(), firstPhoto(window).getFile().getName());
	}

	private static Photo firstPhoto(MainWindow window) {
		return (Photo) Arrays.stream(window.getCurrentBook().getPage(2).getPageElements()).filter(e -> e instanceof Photo).findFirst().orElseThrow();
	}

	/** A mouse click at x in the row of the tree, as the user makes it. */
	private static void click(JTree tree, int row, int x) {
		Rectangle bounds = tree.getRowBounds(row);
		MouseEvent click = new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, bounds.x + x,
				bounds.y + bounds.height / 2, 1, false, MouseEvent.BUTTON1);
		for (MouseListener l : tree.getMouseListeners())
			l.mouseClicked(click);
	}

	/**
	 * The empty book of the application's template as a TOC project of the template "travel", its
	 * toc.json (two sections: the covers, and three pages of a trip) and the section icons.
	 */
	static void writeTocProject(String name) throws Exception {
		File home = new File(Utilities.getProjectHomeDir(name));
		String xml;
		try (ZipFile template = new ZipFile(new File(Utilities.getSoftwareAppDataDir(), "pinpeb.dat"))) {
			xml = IOUtils.toString(template.getInputStream(template.entries().nextElement()), StandardCharsets.UTF_8);
		}
		xml = xml.replace("<Project name=\"empty_book\"", "<Project name=\"" + name + "\"")
				.replace("<Type name=\"photobook\" />", "<Type name=\"toc\">\n<ProjectTemplate>travel</ProjectTemplate>\n</Type>");
		FileUtils.writeStringToFile(new File(Utilities.getProjectFile(name)), xml, StandardCharsets.UTF_8);
		String layout = "\"icon\": {\"left\": 6, \"width\": 24, \"height\": 24}, \"title\": {\"left\": 40, \"font_size\": %d, \"color\": \"white\"},"
				+ " \"height\": 32, \"left_margin\": 6, \"right_margin\": 6, \"top_margin\": 2, \"bottom_margin\": 2, \"background_color\": \"%s\"";
		String json = "{\n"
				+ "  \"section_list\": [{\"title\": \"Covers\", \"icon\": \"icons/covers.png\"}, {\"title\": \"Our trip\", \"icon\": \"icons/trip.png\"}],\n"
				+ "  \"templates\": {\n"
				+ "    \"2003\": {\"id\": \"2003\", \"title\": \"Front cover\", \"section\": \"Covers\", \"is_cover_front\": true},\n"
				+ "    \"2001\": {\"id\": \"2001\", \"title\": \"Back cover\", \"section\": \"Covers\", \"is_cover_back\": true},\n"
				+ "    \"1\": {\"id\": \"1\", \"title\": \"Departure\", \"section\": \"Our trip\", \"elements\": [{\"bookdesigner_id\": 1, \"type\": \"photo\"}]},\n"
				+ "    \"2\": {\"id\": \"2\", \"title\": \"Arrival\", \"section\": \"Our trip\", \"elements\": [{\"bookdesigner_id\": 1, \"type\": \"photo\"}]},\n"
				+ "    \"3\": {\"id\": \"3\", \"title\": \"Souvenirs\", \"section\": \"Our trip\", \"elements\": [{\"bookdesigner_id\": 1, \"type\": \"photo\"}]}\n"
				+ "  },\n"
				+ "  \"my_pages\": {},\n"
				+ "  \"sections\": {\n"
				+ "    \"page_item_layout\": {" + String.format(layout, 14, "#8c8275") + "},\n"
				+ "    \"category_item_layout\": {" + String.format(layout, 18, "#5e5549") + "}\n"
				+ "  }\n"
				+ "}\n";
		FileUtils.writeStringToFile(new File(Utilities.getTOCProjectFile(name)), json, StandardCharsets.UTF_8);
		File icons = new File(Utilities.getProjectTocResources(name));
		icons.mkdirs();
		for (String icon : new String[] { "covers.png", "trip.png" }) {
			BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
			image.getGraphics().fillOval(4, 4, 40, 40);
			ImageIO.write(image, "png", new File(icons, icon));
		}
	}
}
