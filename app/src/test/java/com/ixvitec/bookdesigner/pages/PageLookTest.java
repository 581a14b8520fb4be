/*
 * Uses page 1's toolbar to set the page colour and a shadow, checking each on the Page object,
 * then opens the background dialog. There it presses the first stock background thumbnail, gives
 * it four stars through the thumbnail's star toolbar, sets the hue slider to a quarter and
 * applies. The hue is read back by parsing the page's background name with HueBackground, and the
 * rating is looked up in the backgrounds_ratings table. The wait for at least two rating rows is
 * placed before the dialog opens.
 */
package com.ixvitec.bookdesigner.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.TestProgram;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.db.BackgroundsRatings;
import com.ixvitec.bookdesigner.gui.BackgroundDialog;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PageToolbarManager;
import com.ixvitec.bookdesigner.gui.RotatedCustomToolbar;
import com.ixvitec.bookdesigner.util.HueBackground;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.sql.RowSet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;

import org.junit.jupiter.api.Test;

/** J12: page colour, page shadow and the background dialog with its ratings. */
class PageLookTest {

	@Test
	void colourShadowAndBackgroundAreStoredOnThePage() throws Exception {
		MainWindow window = Pages.open("Look book");
		Page page = window.getCurrentBook().getPage(1);
		PageToolbarManager toolbar = Pages.pageToolbar(window, 1);

		JComboBox<?> colours = TestProgram.field(toolbar, "pageColorDropList");
		// The assert relies on the drop list and pageColorList having the same order.
		TestProgram.onEdt(() -> { colours.setSelectedIndex(2); return null; });
		assertEquals(PageToolbarManager.pageColorList[2], page.getColor());

		JButton shadow = TestProgram.field(toolbar, "shadowButton");
		// A new page starts with no shadow, and one click of the button sets one.
		assertNull(page.getShadow());
		TestProgram.onEdt(() -> { shadow.doClick(); return null; });
		assertNotNull(page.getShadow());

		// the stock backgrounds are in the dialog, each with its rating stars
		TestProgram.waitUntil("the backgrounds' ratings", () -> rows() >= 2);
		JButton background = TestProgram.field(toolbar, "backgroundButton");
		TestProgram.later(background::doClick);
		BackgroundDialog dialog = TestProgram.waitForWindow(BackgroundDialog.class);
		JScrollPane scroll = TestProgram.field(dialog, "backgroundScrollPane");
		JPanel icons = (JPanel) scroll.getViewport().getView();
		TestProgram.waitUntil("the background thumbnails", () -> icons.getComponentCount() >= 2);
		Component first = icons.getComponent(0);
		// The background is on the page right after this press, before Apply is pressed.
		Pages.mouse(first, MouseEvent.MOUSE_PRESSED, 5, 5);
		assertTrue(page.isHueBackground(), "a stock background is on the page");
		RotatedCustomToolbar stars = TestProgram.find((JPanel) first, RotatedCustomToolbar.class);
		// The star buttons are taken in order, so index 3 is the fourth star; a press then a
		// release is one click on it.
		RotatedCustomToolbar.FakeButton fourth = stars.getFakeButtons().toArray(new RotatedCustomToolbar.FakeButton[0])[3];
		TestProgram.onEdt(() -> {
			fourth.mousePressed(new Point(1, 1));
			fourth.mouseReleased(new Point(1, 1), true, 0);
			return null;
		});
		// a tint picked on the slider is read back from the page's background name, as printing reads it
		JSlider tint = TestProgram.field(dialog, "hueSlider");
		// A quarter of the slider's steps: with 100 steps the value is 25, which the assert below
		// expects to read back as hue 0.25.
		TestProgram.onEdt(() -> { tint.setValue(BackgroundDialog.NUMBER_OF_HUE_IN_SLIDER / 4); return null; });
		JButton apply = TestProgram.field(dialog, "buttonApply");
		TestProgram.onEdt(() -> { apply.doClick(); return null; });
		TestProgram.idle();
		assertEquals(0.25f, HueBackground.createFromFilename(window.getCurrentBook().getPage(1).getBackground()).hue);
		// Looks for a row rated 4, the fourth star pressed above.
		RowSet rated = BackgroundsRatings.getRowSet("SELECT rating_perso FROM backgrounds_ratings WHERE rating_perso = ?", 4);
		assertTrue(rated.next(), "the rating is stored");
	}

	/**
	 * Counts the rows of backgrounds_ratings; any exception counts as 0, so waitUntil keeps
	 * polling instead of failing.
	 */
	private static int rows() {
		try {
			RowSet rows = BackgroundsRatings.getRowSet("SELECT filename FROM backgrounds_ratings");
			int n = 0;
			while (rows.next())
				n++;
			return n;
		} catch (Exception e) {
			return 0;
		}
	}
}
