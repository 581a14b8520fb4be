/*
 * Opens a new project, goes to the cover and picks the first downloadable cover in
 * ChooseCoverDialog, then answers yes to the question that follows. It checks that the book now
 * has custom cover pages whose UUIDs are the three ids of the template's back, spine and front, in
 * that order, and that every one of those pages is white. The ids from before the choice only go
 * into the failure message.
 */
package com.ixvitec.bookdesigner.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixvitec.bookdesigner.TestProgram;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.covers.ChooseCoverDialog;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.gui.CoverPanel;
import com.ixvitec.bookdesigner.gui.MainWindow;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/** J13: the stock blank cover chosen in the cover panel. */
class CoverTest {

	@Test
	void theStockBlankCoverReplacesTheCoverPages() throws Exception {
		MainWindow window = Pages.open("Cover book");
		Book book = window.getCurrentBook();
		assertFalse(book.isCustomCover());
		List<String> before = uuids(book);

		// FORCED_AT -2 goes to the cover before the cover panel's button is used.
		TestProgram.execute(EnumCommand.GO_TO_PAGE, EnumGoToPage.FORCED_AT, -2);
		CoverPanel panel = TestProgram.field(Pages.twoPageView(window), "coverPanel");
		JButton choose = TestProgram.field(panel, "chooseCoverButton");
		TestProgram.later(choose::doClick);
		ChooseCoverDialog dialog = TestProgram.waitForWindow(ChooseCoverDialog.class);
		JList<?> covers = TestProgram.field(dialog, "downloadableThumbnailsList");
		TestProgram.later(() -> covers.setSelectedIndex(0)); // the blank cover comes first
		Pages.answer(JOptionPane.YES_OPTION);
		// isCustomCover starts false, as asserted above, so this wait ends only once the chosen
		// cover is on the book.
		TestProgram.waitUntil("the blank cover", book::isCustomCover);
		TestProgram.idle();
		List<String> after = uuids(book);
		assertEquals(List.of("6a1f0c52-2b7e-4c0e-9d63-0b1a5e2f7c01", "6a1f0c52-2b7e-4c0e-9d63-0b1a5e2f7c02", "6a1f0c52-2b7e-4c0e-9d63-0b1a5e2f7c03"), after,
				"the template's back, spine and front (were " + before + ")");
		for (Page page : book.getCustomCoverPages())
			assertEquals(Color.white, page.getColor());
	}

	private static List<String> uuids(Book book) {
		List<String> ids = new ArrayList<>();
		// A book with no custom cover pages gives an empty list instead of failing, which is the
		// usual state before the choice.
		for (Page page : book.getCustomCoverPages() != null ? book.getCustomCoverPages() : new Page[0])
			ids.add(page.getUUID().toString());
		return ids;
	}
}
