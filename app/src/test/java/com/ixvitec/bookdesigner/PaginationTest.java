/*
 * Drives the pagination settings dialog, which is opened from the main window's menu. Picking
 * items from its menu bar and pressing OK stores a Book.Pagination on the book. The page numbers
 * then show up as red pixels when a page is rendered, and as PaginationCaptionUI children of the
 * edit view's page panes. Further checks cover saving and reloading, reopening the dialog with the
 * stored settings, and Remove clearing them. The helpers click on the Swing thread and wait for
 * the dialog to close before reading the book.
 */
package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.enums.EnumVertAlignment;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.MenuFactory;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.gui.PagePrint;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.gui.texteditor.FontColor;
import com.ixvitec.bookdesigner.gui.texteditor.PaginationCaptionUI;
import com.ixvitec.bookdesigner.gui.texteditor.PaginationSettings;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JWindow;

import org.junit.jupiter.api.Test;

/** J15: page numbers set in the pagination settings (Book menu) are drawn on the pages. */
class PaginationTest {

	/**
	 * The colour behind the "ROUGE" menu item; redInk's thresholds are set so this ink stands out
	 * from white page and photo.
	 */
	private static final Color RED = FontColor.ROUGE.getColor();

	@Test
	void paginationSettingsPutPageNumbersOnThePages() throws Exception {
		MainWindow window = CaptionEditorTest.openAtFirstPages("Paginated book");
		Book book = window.getCurrentBook();
		// redInk returns null when no pixel passes its red test.
		assertNull(redInk(book.getPage(2)), "no page number before");

		PaginationSettings dialog = openSettings(window);
		// Each key names a menu item in the dialog's menu bar, looked up by click through
		// MenuFactory.getMenuItem.
		for (String key : new String[] { "LiberationSerif", "FontSize18", "ROUGE", "Top", "ShadowState" })
			click(dialog, key);
		press(dialog, "buttonOK");

		Book.Pagination pagination = book.getPagination();
		assertNotNull(pagination);
		assertEquals(FontBook.LIBERATION_SERIF.getName(), pagination.getFontName());
		assertEquals(18, pagination.getFontSize());
		assertEquals(RED, pagination.getColor());
		assertEquals(EnumVertAlignment.TOP, pagination.getVerticalAlignment());
		assertEquals(EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR_PHOTOS_ONLY, pagination.getShadowStyle());
		// The first-page checkbox was not clicked, so numbering starts after page 1.
		assertFalse(pagination.isShownOnFirstPage());

		// Outer: even pages carry their number at the top left, odd pages at the top right.
		Rectangle even = redInk(book.getPage(2));
		// Pages are rendered at their size in points, so the bounds below are in points; the
		// limits 200 and 592 sit the same distance from x=0 and x=792.
		Rectangle odd = redInk(book.getPage(3));
		assertNotNull(even, "page 2 numbered");
		assertNotNull(odd, "page 3 numbered");
		assertTrue(even.getMaxX() < 200 && even.getMaxY() < 150, "page 2's number at the top left: " + even);
		assertTrue(odd.x > 592 && odd.getMaxY() < 150, "page 3's number at the top right: " + odd);
		// The edit view draws them too, except on the first page.
		assertEquals(List.of(), numbersShown(window, 1));

		// saveProject returns whether the write succeeded. The reload reads the file into a fresh
		// Book, so the checks test what was written, not the live object.
		assertTrue(BookFactory.saveProject(window.getCurrentProject()));
		Book saved = BookFactory.createProjectFromFile(Utilities.getProjectFile("Paginated book")).getBaseBook();
		assertEquals(RED, saved.getPagination().getColor());
		assertEquals(EnumVertAlignment.TOP, saved.getPagination().getVerticalAlignment());
	}

	@Test
	void settingsReopenWithTheBooksPaginationAndRemoveTakesTheNumbersAway() throws Exception {
		MainWindow window = CaptionEditorTest.openAtFirstPages("Renumbered book");
		Book book = window.getCurrentBook();
		PaginationSettings dialog = openSettings(window);
		click(dialog, "Center");
		click(dialog, "ROUGE");
		// The first-page option is a checkbox field, not a menu item, so it is reached by
		// reflection rather than through click.
		TestProgram.onEdt(() -> {
			((JCheckBox) TestProgram.field(dialog, "checkBoxShowOnFirstPage")).doClick();
			return null;
		});
		press(dialog, "buttonOK");
		assertTrue(book.getPagination().isShownOnFirstPage());
		assertEquals(List.of("1"), numbersShown(window, 1));
		Rectangle centred = redInk(book.getPage(2));
		// The window 300..492 is symmetric about x=396, which is the middle for a 792-wide page.
		assertTrue(centred.x > 300 && centred.getMaxX() < 492, "centred number: " + centred);

		// Reopened, the dialog starts from the book's settings: OK keeps them.
		PaginationSettings again = openSettings(window);
		assertTrue(((JCheckBox) TestProgram.field(again, "checkBoxShowOnFirstPage")).isSelected());
		assertTrue(((JMenuItem) MenuFactory.getMenuItem(again.getJMenuBar(), "Center")).isSelected());
		press(again, "buttonOK");
		// With Center chosen, the stored alignment reads 1.
		assertEquals(1, book.getPagination().getAlignment());

		// Remove also closes the dialog, so press's wait for it to hide still holds.
		press(openSettings(window), "buttonRemove");
		assertNull(book.getPagination());
		assertEquals(List.of(), numbersShown(window, 1));
	}

	/**
	 * The menu item is found by its localized title from the guiform bundle, so this follows the
	 * text the user sees. The dialog is then awaited as a new window.
	 */
	static PaginationSettings openSettings(MainWindow window) throws Exception {
		TestProgram.clickMenu(window, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("pagination_settings_title"));
		return TestProgram.waitForWindow(PaginationSettings.class);
	}

	/**
	 * A missing key fails here with the key in the message, instead of a NullPointerException
	 * inside the Swing task.
	 */
	static void click(PaginationSettings dialog, String key) throws Exception {
		JMenuItem item = MenuFactory.getMenuItem(dialog.getJMenuBar(), key);
		assertNotNull(item, "menu item " + key);
		TestProgram.onEdt(() -> {
			item.doClick();
			return null;
		});
	}

	/**
	 * The button is read from a private field. After the click, the helper waits for the dialog to
	 * hide and for events to go idle, so the book and the page views have taken the change before
	 * the test reads them.
	 */
	static void press(PaginationSettings dialog, String button) throws Exception {
		JButton b = TestProgram.field(dialog, button);
		TestProgram.onEdt(() -> {
			b.doClick();
			return null;
		});
		TestProgram.waitUntil("the pagination settings closed", () -> !dialog.isShowing());
		TestProgram.idle();
	}

	/** The page numbers drawn on the page as shown in the edit view. */
	static List<String> numbersShown(MainWindow window, int pageNumber) throws Exception {
		// Both panes of the two-page view are searched. A page number appearing in neither pane
		// yields an empty list, the same as a page showing no number.
		return TestProgram.onEdt(() -> {
			List<String> numbers = new ArrayList<>();
			for (PagePane pane : panes(window.getContentPane(), new ArrayList<>()))
				if (pane.getPage() != null && pane.getPage().getPageNumber() == pageNumber)
					for (Component c : pane.getComponents())
						if (c instanceof PaginationCaptionUI)
							numbers.add(((PaginationCaptionUI) c).getCaption().getText());
			return numbers;
		});
	}

	/**
	 * Depth-first over the component tree. It does not descend into a PagePane, only records it,
	 * and it returns the same list it was given.
	 */
	static List<PagePane> panes(java.awt.Container root, List<PagePane> found) {
		for (Component c : root.getComponents()) {
			if (c instanceof PagePane)
				found.add((PagePane) c);
			else if (c instanceof java.awt.Container)
				panes((java.awt.Container) c, found);
		}
		return found;
	}

	/** Where the page, rendered at its size in points, has pixels of the red the numbers are in, or null. */
	static Rectangle redInk(Page page) throws Exception {
		// Rendering at the page's own width and height gives one pixel per point. A fresh JWindow
		// is passed because createPageProxy takes a component to render with.
		BufferedImage image = TestProgram.onEdt(() -> Utilities.createPageProxy(null, page, page.getWidth(), page.getHeight(), new JWindow(), PagePrint.RenderOption.QUALITY));
		Rectangle found = null;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				Color c = new Color(image.getRGB(x, y));
				// Red above 150 with green and blue under 90 counts as the number's ink; white,
				// grey and the anti-aliased edges of other colours do not.
				if (c.getRed() > 150 && c.getGreen() < 90 && c.getBlue() < 90)
					found = found == null ? new Rectangle(x, y, 1, 1) : found.union(new Rectangle(x, y, 1, 1));
			}
		return found;
	}
}
