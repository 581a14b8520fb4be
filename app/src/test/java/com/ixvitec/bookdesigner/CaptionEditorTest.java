/*
 * Drives the running application through its caption workflow: each test opens a new project at
 * its first pages, adds a caption with the ADD_CAPTION_TO_PAGE command, and then works on it
 * through Swing components that TestProgram reaches by field name. The helpers find the caption's
 * TextUI in the edit view, open the editor by sending a mouse click to it, type into the editor's
 * text pane, and read spelling underlines back from the pane's highlighter. Component access runs
 * on the event dispatch thread through TestProgram.onEdt. TestProgram.idle or waitUntil follows
 * each action whose effect arrives later, such as a repaint or a background spell check.
 */
package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.CaptionLine;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.book.TextAttr;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.enums.EnumVertAlignment;
import com.ixvitec.bookdesigner.gui.DTTextUITransferable;
import com.ixvitec.bookdesigner.gui.EditBookView;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.MenuFactory;
import com.ixvitec.bookdesigner.gui.SpellBackgroundChecker;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.gui.texteditor.FontColor;
import com.ixvitec.bookdesigner.gui.texteditor.TextEditorBackgroundColorChooser;
import com.ixvitec.bookdesigner.gui.texteditor.TextEditorForm;
import com.ixvitec.bookdesigner.gui.texteditor.TextEditorGlassPane;
import com.ixvitec.bookdesigner.gui.texteditor.TextUI;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.text.Highlighter;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;

/** J16: captions added to a page, edited in the caption editor, saved, removed and swapped. */
class CaptionEditorTest {

	/**
	 * Button labels are looked up in this bundle, so the Cancel clicks match whatever text the
	 * bundle gives that button.
	 */
	private static final ResourceBundle GUIFORM = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

	@Test
	void captionEditedInTheEditorIsOnThePageAndInTheSavedProject() throws Exception {
		MainWindow window = openAtFirstPages("Caption book");
		BasicCaption added = addCaption(window, 1, 0.1);

		TextEditorForm form = openEditor(window, added);
		JTextPane text = TestProgram.field(form, "textPane");
		JMenuBar menuBar = TestProgram.field(form, "menuBar");
		type(text, "Hello");
		type(text, " wrold");
		// The spell check runs in the background, so the test polls; only "wrold" may be
		// underlined, not "Hello".
		TestProgram.waitUntil("the misspelt word underlined", () -> underlined(text).equals(List.of("wrold")));

		// Right click on the underlined word, then take the first suggestion.
		JPopupMenu popup = rightClick(text, 8);
		// In "Hello wrold", offset 8 is the 'o' at index 8, inside "wrold" (indices 6 to 10).
		assertNotNull(popup, "suggestions shown on a right click");
		JMenuItem first = (JMenuItem) popup.getComponent(0);
		assertEquals("world", first.getText());
		// The chosen suggestion replaces the underlined word, which gives "Hello world".
		TestProgram.onEdt(() -> {
			popup.setVisible(false);
			first.doClick();
			return null;
		});
		assertEquals("Hello world", TestProgram.onEdt(text::getText));
		TestProgram.waitUntil("the underline gone", () -> underlined(text).isEmpty());

		// Undo takes back the last typing only.
		type(text, "!!");
		// Each type call is one undoable edit, so a single Undo removes just "!!".
		click(menuBar, "Undo");
		assertEquals("Hello world", TestProgram.onEdt(text::getText));

		// Each menu key sets one attribute that assertStyled checks after the save: font Jenny,
		// size 24, colour ROUGE, centre alignment, bottom vertical alignment.
		click(menuBar, "Jenny");
		click(menuBar, "FontSize24");
		click(menuBar, "ROUGE");
		click(menuBar, "Center");
		click(menuBar, "Bottom");
		JMenuItem background = MenuFactory.getMenuItem(menuBar, "Background");
		// The click is queued rather than run here, so this thread stays free to wait for the
		// chooser window to appear.
		TestProgram.later(background::doClick);
		TextEditorBackgroundColorChooser chooser = TestProgram.waitForWindow(TextEditorBackgroundColorChooser.class);
		// The CREME swatch is found by component name, and the chooser's checkbox sets the black
		// outline that assertStyled expects.
		TestProgram.onEdt(() -> {
			((JButton) named(chooser, FontColor.CREME.toString())).doClick();
			TestProgram.find(chooser, JCheckBox.class).doClick();
			return null;
		});
		TestProgram.clickButton(chooser, "OK");
		TestProgram.waitUntil("the background dialog closed", () -> !chooser.isShowing());

		// The okButton applies the edits to the caption and closes the editor; the check below
		// takes a missing glass pane as a closed editor.
		JButton apply = TestProgram.field(form, "okButton");
		TestProgram.onEdt(() -> {
			apply.doClick();
			return null;
		});
		TestProgram.idle();
		assertNull(TestProgram.find(MainWindow.dndLayeredPane, TextEditorGlassPane.class), "editor closed");

		BasicCaption caption = captionOf(window.getCurrentBook().getPage(1), added.getElementId());
		assertStyled(caption);
		assertEquals("Hello world", textUI(window, 1, added.getElementId()).getCaption().getText());
		// undoing a later replacement gives back the text with its own lines (before a repaint wraps it again)
		CaptionLine[][] lines = TestProgram.onEdt(() -> {
			// before is the line array the caption held before the replacement; assertSame then
			// requires the undo to restore that very array, not a rewrapped copy.
			CaptionLine[] before = caption.getLines(true);
			CommandFactory.execute(EnumCommand.REPLACE_CAPTION, 1, added.getElementId(), "Bye", new TextAttr(caption), new CaptionLine[] { new CaptionLine("Bye", 10, 20) });
			CommandFactory.execute(EnumCommand.UNDO);
			return new CaptionLine[][] { before, caption.getLines(true) };
		});
		assertEquals("Hello world", caption.getText());
		assertSame(lines[0], lines[1]);

		// The project is saved, then read back from its file, to show that the styling survives a
		// round trip.
		assertTrue(BookFactory.saveProject(window.getCurrentProject()));
		Project saved = BookFactory.createProjectFromFile(Utilities.getProjectFile("Caption book"));
		assertStyled(captionOf(saved.getBaseBook().getPage(1), added.getElementId()));
		// the page with the caption renders: its cream box stands out from the white page
		BufferedImage page1 = TabsTest.previewOfPage1(window);
		assertTrue(hasColour(page1, FontColor.CREME.getColor()), "the caption's box on the previewed page");
	}

	@Test
	void captionDroppedOnAnotherSwapsWithItAndRemovedCaptionLeavesThePage() throws Exception {
		MainWindow window = openAtFirstPages("Caption swap book");
		BasicCaption first = addCaption(window, 1, 0.1);
		BasicCaption second = addCaption(window, 1, 0.6);
		// The two captions get different texts so that a swap can be seen.
		TestProgram.execute(EnumCommand.REPLACE_CAPTION, 1, first.getElementId(), "First", new TextAttr(first));
		TestProgram.execute(EnumCommand.REPLACE_CAPTION, 1, second.getElementId(), "Second", new TextAttr(second));
		Page page = window.getCurrentBook().getPage(1);

		// Drag the first caption onto the second: the texts change places (SWAP_CAPTION), undoably.
		TextUI source = textUI(window, 1, first.getElementId());
		TextUI destination = textUI(window, 1, second.getElementId());
		// Calling importData with a transferable that wraps the source has the same effect as a
		// drop, without a real drag gesture.
		assertTrue(TestProgram.onEdt(() -> destination.getTransferHandler().importData(destination, new DTTextUITransferable(source))));
		TestProgram.idle();
		assertEquals("Second", captionOf(page, first.getElementId()).getText());
		assertEquals("First", captionOf(page, second.getElementId()).getText());
		// The drawn caption must follow the model as well as the page element.
		assertEquals("Second", textUI(window, 1, first.getElementId()).getCaption().getText());
		// A single undo puts both texts back in place.
		TestProgram.execute(EnumCommand.UNDO);
		assertEquals("First", captionOf(window.getCurrentBook().getPage(1), first.getElementId()).getText());

		// Removal is checked in three places: the page's elements, the layout's placeholders and
		// the edit view.
		TestProgram.execute(EnumCommand.REMOVE_CAPTION, 1, first.getElementId());
		page = window.getCurrentBook().getPage(1);
		assertNull(page.getPageElement(first.getElementId()));
		assertNull(page.getPageLayout().getPlaceHolder(first.getElementId()));
		assertEquals("Second", captionOf(page, second.getElementId()).getText());
		assertNull(TestProgram.onEdt(() -> TestProgram.find(window.getContentPane(), EditBookView.class).getPageElementUI(1, first.getElementId())));
	}

	@Test
	void cancelKeepsTheCaptionAndMarkupCharactersAreReplaced() throws Exception {
		MainWindow window = openAtFirstPages("Caption rules book");
		BasicCaption added = addCaption(window, 1, 0.1);
		TextEditorForm form = openEditor(window, added);
		type(TestProgram.field(form, "textPane"), "Lost words");
		click(TestProgram.field(form, "menuBar"), "FontSize72");
		TestProgram.clickButton(form, GUIFORM.getString("texteditorpanel_cancel"));
		TestProgram.idle();
		assertNull(TestProgram.find(MainWindow.dndLayeredPane, TextEditorGlassPane.class), "editor closed");
		BasicCaption kept = captionOf(window.getCurrentBook().getPage(1), added.getElementId());
		// A new caption has no text, so after Cancel its text may be null or empty, but never
		// "Lost words".
		assertTrue(kept.getText() == null || kept.getText().isEmpty(), "text kept: " + kept.getText());
		// The size 72 chosen before Cancel is discarded, so the size is still the one the caption
		// was added with.
		assertEquals(added.getFontSize(), kept.getFontSize());

		TextEditorForm again = openEditor(window, added);
		type(TestProgram.field(again, "textPane"), "Tom & Jerry <3");
		JButton apply = TestProgram.field(again, "okButton");
		TestProgram.onEdt(() -> {
			apply.doClick();
			return null;
		});
		// As asserted, '&' becomes a space and '<' becomes '[': "Tom & Jerry <3" gives "Tom
		// Jerry [3", with three spaces from space, replaced '&' and space.
		assertEquals("Tom   Jerry [3", captionOf(window.getCurrentBook().getPage(1), added.getElementId()).getText());
	}

	@Test
	void spellCheckerLeavesEmptyTextAloneAndIgnoresAWordWithoutSuggestionsOnRequest() throws Exception {
		MainWindow window = openAtFirstPages("Spelling book");
		TextEditorForm form = openEditor(window, addCaption(window, 1, 0.1));
		JTextPane text = TestProgram.field(form, "textPane");
		SpellBackgroundChecker checker = TestProgram.field(form, "spellBackgroundChecker");
		TestProgram.onEdt(() -> {
			// A full recheck of an empty document must leave no highlight.
			checker.recheckAll();
			return null;
		});
		assertEquals(List.of(), underlined(text));
		// With no text there is no word under offset 0, so no popup opens.
		assertNull(rightClick(text, 0), "no menu over empty text");

		// Numbers, single letters and listed elisions are not underlined; a word far from every listed
		// one has no suggestion.
		type(text, "Qzxvbq don't stop at 42 x");
		// "don't", "stop", "at", "42" and "x" stay plain; only "Qzxvbq" is underlined.
		TestProgram.waitUntil("the misspelt word underlined", () -> underlined(text).equals(List.of("Qzxvbq")));
		// Offset 2 falls inside "Qzxvbq", which starts at 0.
		JPopupMenu popup = rightClick(text, 2);
		assertNotNull(popup);
		JMenuItem none = (JMenuItem) popup.getComponent(0);
		assertEquals("(No suggestions)", none.getText());
		assertFalse(none.isEnabled());
		TestProgram.onEdt(() -> {
			popup.setVisible(false);
			return null;
		});
		// The popup's "Ignore All" entry is still reached through the popup after it was hidden.
		TestProgram.clickButton(popup, "Ignore All");
		TestProgram.idle();
		assertEquals(List.of(), underlined(text));
		TestProgram.clickButton(form, GUIFORM.getString("texteditorpanel_cancel"));
	}

	/**
	 * Checks every attribute the first test chose, so the same check serves the live caption and
	 * the one reloaded from file.
	 */
	private static void assertStyled(BasicCaption caption) {
		assertEquals("Hello world", caption.getText());
		assertEquals(FontBook.JENNY.getName(), caption.getFontName());
		assertEquals(24, caption.getFontSize());
		assertEquals(FontColor.ROUGE.getColor(), caption.getColor());
		assertEquals(StyleConstants.ALIGN_CENTER, caption.getAlignment());
		assertEquals(EnumVertAlignment.BOTTOM, caption.getVertAlignment());
		assertEquals(FontColor.CREME.getColor().getRGB(), caption.getBoxAttr().color.getRGB());
		assertTrue(caption.getBoxAttr().blackOutline);
	}

	/** A new project, its first pages shown in the edit view. */
	static MainWindow openAtFirstPages(String name) throws Exception {
		MainWindow window = TestProgram.newProject(name);
		// FORCED_AT with 0 shows the book's first pages in the edit view.
		TestProgram.execute(EnumCommand.GO_TO_PAGE, EnumGoToPage.FORCED_AT, 0);
		return window;
	}

	/** ADD_CAPTION_TO_PAGE at the left of the page, y down its height, as a caption decorator dropped there does. */
	static BasicCaption addCaption(MainWindow window, int pageNumber, double y) throws Exception {
		// The ids present before the command are recorded so that the caption it adds can be told
		// apart from existing elements.
		Page before = window.getCurrentBook().getPage(pageNumber);
		List<Integer> ids = new ArrayList<>();
		for (PageElement e : before.getPageElements())
			ids.add(e.getElementId());
		// x is fixed at 0.1 and y is a fraction of the page height: addCaption(window, 1, 0.6)
		// places the caption 0.6 of the way down page 1; the two -1 arguments are passed as they
		// stand.
		TestProgram.execute(EnumCommand.ADD_CAPTION_TO_PAGE, pageNumber, 0.1, y, -1, -1);
		for (PageElement e : window.getCurrentBook().getPage(pageNumber).getPageElements())
			if (e instanceof BasicCaption && !ids.contains(e.getElementId()))
				return (BasicCaption) e;
		// The command added no new caption to that page.
		throw new AssertionError("no caption added to page " + pageNumber);
	}

	/** Clicks the caption on page 1, which opens the caption editor over the main window. */
	static TextEditorForm openEditor(MainWindow window, BasicCaption caption) throws Exception {
		TextUI textUI = textUI(window, 1, caption.getElementId());
		TestProgram.onEdt(() -> {
			// Press, release and click with button 1 at (5, 5) inside the caption make a full
			// click, as a user's would.
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				textUI.dispatchEvent(new MouseEvent(textUI, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		// The editor opens as a TextEditorGlassPane on the drag-and-drop layered pane; its form is
		// then read from that pane's field.
		TestProgram.waitUntil("the caption editor", () -> TestProgram.find(MainWindow.dndLayeredPane, TextEditorGlassPane.class) != null);
		TextEditorGlassPane glassPane = TestProgram.find(MainWindow.dndLayeredPane, TextEditorGlassPane.class);
		return TestProgram.field(glassPane, "textEditorForm");
	}

	/** Right-clicks the text pane over the character at this offset; the menu it opens, or null. */
	static JPopupMenu rightClick(JTextPane text, int offset) throws Exception {
		return TestProgram.onEdt(() -> {
			// modelToView2D gives the character's box; the click lands 1 pixel right of its left
			// edge, halfway down.
			Rectangle at = text.modelToView2D(offset).getBounds();
			// The event is marked as a popup trigger with button 3, so the pane handles it as a
			// request for the context menu.
			text.dispatchEvent(new MouseEvent(text, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
					at.x + 1, at.y + at.height / 2, 1, true, MouseEvent.BUTTON3));
			// The opened menu is read from the menu selection path; an empty path, or one not
			// starting with a popup, gives null.
			MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
			return path.length > 0 && path[0] instanceof JPopupMenu ? (JPopupMenu) path[0] : null;
		});
	}

	/** The caption as drawn on its page in the edit view. */
	static TextUI textUI(MainWindow window, int pageNumber, int elementId) throws Exception {
		EditBookView view = TestProgram.find(window.getContentPane(), EditBookView.class);
		AtomicReference<TextUI> textUI = new AtomicReference<>();
		// The caption's TextUI may appear only after a later repaint, so the lookup is retried; a
		// checked exception from onEdt is rethrown as an AssertionError because the condition
		// cannot throw it.
		TestProgram.waitUntil("the caption shown on its page", () -> {
			try {
				textUI.set((TextUI) TestProgram.onEdt(() -> view.getPageElementUI(pageNumber, elementId)));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return textUI.get() != null;
		});
		return textUI.get();
	}

	/** Types at the caret as the keyboard does (each call is one undoable edit). */
	static void type(JTextPane text, String s) throws Exception {
		TestProgram.onEdt(() -> {
			// Moving the caret to the end makes each call append rather than overwrite.
			text.setCaretPosition(text.getDocument().getLength());
			text.replaceSelection(s);
			return null;
		});
		// the editor takes the typed text into its caption when it repaints
		TestProgram.idle();
	}

	/**
	 * A key that matches no item fails here with the key in the message, rather than with a
	 * NullPointerException.
	 */
	static void click(JMenuBar menuBar, String key) throws Exception {
		JMenuItem item = MenuFactory.getMenuItem(menuBar, key);
		assertNotNull(item, "menu item " + key);
		TestProgram.onEdt(() -> {
			item.doClick();
			return null;
		});
	}

	/**
	 * Returns the text under every highlight the pane holds, in the order the highlighter gives
	 * them; with no highlights the list is empty.
	 */
	static List<String> underlined(JTextPane text) {
		List<String> words = new ArrayList<>();
		try {
			TestProgram.onEdt(() -> {
				for (Highlighter.Highlight h : text.getHighlighter().getHighlights())
					words.add(text.getText(h.getStartOffset(), h.getEndOffset() - h.getStartOffset()));
				return null;
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return words;
	}

	/** True when some pixel of the image is within a few steps of the colour in each channel. */
	static boolean hasColour(BufferedImage image, Color colour) {
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				Color c = new Color(image.getRGB(x, y));
				// The tolerance is under 8 per channel: a pixel (250, 240, 200) matches a colour
				// (245, 245, 205), since each difference is 5.
				if (Math.abs(c.getRed() - colour.getRed()) < 8 && Math.abs(c.getGreen() - colour.getGreen()) < 8
						&& Math.abs(c.getBlue() - colour.getBlue()) < 8)
					return true;
			}
		return false;
	}

	/**
	 * Null when the page has no element with this id, or when that element is not a caption.
	 */
	static BasicCaption captionOf(Page page, int elementId) {
		PageElement e = page.getPageElement(elementId);
		return e instanceof BasicCaption ? (BasicCaption) e : null;
	}

	/**
	 * Depth-first search that returns the first component, at any depth, whose name equals the
	 * given one; null when none matches.
	 */
	static Component named(Container root, String name) {
		for (Component c : root.getComponents()) {
			if (name.equals(c.getName()))
				return c;
			if (c instanceof Container) {
				Component inner = named((Container) c, name);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}}
