/*
 * Drives the edit view of one new project through its navigation controls and checks the current
 * page number after each step. The next and previous buttons and the right and left arrow keys
 * each move by two pages, counted from the page shown at the start. The four- and six-page view
 * buttons, found by their tooltips, bring up AllPagesView with cells 375 and 240 wide, and the
 * two-page button brings back a TwoPageView. On the last spread, the confirmed add-page button
 * grows both the book and the page drop-down.
 */
package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.gui.AllPagesView;
import com.ixvitec.bookdesigner.gui.EditBookView;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.TwoPageView;
import com.ixvitec.bookdesigner.resources.Resource;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/** J09 page navigation in the edit view: toolbar, arrow keys, 2/4/6-page views, pages added at the end. */
class NavigationTest {

	@Test
	void theEditViewTurnsPagesChangesViewsAndAddsPagesAtTheEnd() throws Exception {
		MainWindow window = TestProgram.newProject("Navigated book");
		EditBookView view = TestProgram.find(window.getContentPane(), EditBookView.class);
		// Every later page check is relative to this starting page, so the test does not rely on
		// which spread a new project opens on.
		int first = window.getCurrentPageNo();

		TestProgram.later(((JButton) TestProgram.field(view, "nextPageButton"))::doClick);
		TestProgram.waitUntil("the next spread", () -> window.getCurrentPageNo() == first + 2);
		key(window, KeyEvent.VK_RIGHT);
		TestProgram.waitUntil("the spread after (right arrow)", () -> window.getCurrentPageNo() == first + 4);
		key(window, KeyEvent.VK_LEFT);
		TestProgram.waitUntil("back one spread (left arrow)", () -> window.getCurrentPageNo() == first + 2);
		TestProgram.later(((JButton) TestProgram.field(view, "previousPageButton"))::doClick);
		TestProgram.waitUntil("the first spread again", () -> window.getCurrentPageNo() == first);

		AllPagesView allPages = TestProgram.field(view, "allPagesView");
		viewButton(view, Resource.VIEW_TOOLBAR_FOUR_PAGES_BUTTON);
		// In the four-page view the wait expects the current page number to read -1, and the
		// private cell width to be 375.
		TestProgram.waitUntil("the four-page view", () -> window.getCurrentPageNo() == -1 && cellWidth(allPages) == 375 && allPages.isShowing());
		viewButton(view, Resource.VIEW_TOOLBAR_SIX_PAGES_BUTTON);
		TestProgram.waitUntil("the six-page view", () -> cellWidth(allPages) == 240 && allPages.isShowing());
		viewButton(view, Resource.VIEW_TOOLBAR_TWO_PAGES_BUTTON);
		// Back in the two-page view, the page number must be non-negative again, a TwoPageView
		// must be present and AllPagesView must no longer show.
		TestProgram.waitUntil("the two-page view", () -> window.getCurrentPageNo() >= 0
				&& TestProgram.find(view, TwoPageView.class) != null && !allPages.isShowing());

		int pages = window.getCurrentBook().getPageCount();
		JComboBox<?> pageList = TestProgram.field(view, "navPageDropList");
		// The second-to-last drop-down entry is chosen. The wait then needs the add-page button to
		// be visible and the current page to be no lower than the last page index.
		TestProgram.later(() -> pageList.setSelectedIndex(pageList.getItemCount() - 2));
		JButton add = TestProgram.field(view, "addPageLabel");
		TestProgram.waitUntil("the last spread", () -> add.isVisible() && window.getCurrentPageNo() >= pages - 1);
		TestProgram.later(add::doClick);
		// The click opens a yes/no confirmation whose text must be ADD_PAGE_AT_THE_END_CONFIRM;
		// the page is only added after it is answered yes.
		assertEquals(Resource.BUNDLE.getString("ADD_PAGE_AT_THE_END_CONFIRM"), TestProgram.answerMessage(JOptionPane.YES_OPTION));
		TestProgram.waitUntil("a page added at the end", () -> window.getCurrentBook().getPageCount() > pages);
		// The item count is read on the EDT. For example, a book of 20 pages before the add needs
		// at least 20 / 2 + 3 = 13 entries.
		assertTrue(TestProgram.onEdt(() -> pageList.getItemCount()) >= pages / 2 + 3, "page list follows the book");
	}

	/**
	 * Robot sends real OS key events, which reach only the focused window, so the window is
	 * brought to the front and its focus is awaited first; waitForIdle lets the press and release
	 * be processed before the caller starts waiting.
	 */
	private static void key(MainWindow window, int keyCode) throws Exception {
		TestProgram.onEdt(() -> {
			window.toFront();
			window.requestFocus();
			return null;
		});
		TestProgram.waitUntil("the main window focused", window::isFocused);
		Robot robot = new Robot();
		robot.keyPress(keyCode);
		robot.keyRelease(keyCode);
		robot.waitForIdle();
	}

	private static void viewButton(EditBookView view, String tooltip) throws Exception {
		// The tooltip is resolved from its resource key first; the search and isShowing run on the
		// EDT, the thread that Swing components are meant to be touched from.
		JButton button = TestProgram.onEdt(() -> byTooltip(view, Resource.BUNDLE.getString(tooltip)));
		assertTrue(button != null && TestProgram.onEdt(button::isShowing), "view button shown: " + tooltip);
		TestProgram.later(button::doClick);
	}

	/**
	 * A depth-first walk of the component tree that returns the first JButton whose tooltip equals
	 * the text, or null when no button matches.
	 */
	private static JButton byTooltip(Container root, String tooltip) {
		for (Component c : root.getComponents()) {
			if (c instanceof JButton && tooltip.equals(((JButton) c).getToolTipText()))
				return (JButton) c;
			if (c instanceof Container) {
				JButton inner = byTooltip((Container) c, tooltip);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}

	/**
	 * Reads the private pageCellWidth field and wraps any reflection exception unchecked, so the
	 * method can be used inside waitUntil conditions.
	 */
	private static int cellWidth(AllPagesView allPages) {
		try {
			return TestProgram.field(allPages, "pageCellWidth");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
