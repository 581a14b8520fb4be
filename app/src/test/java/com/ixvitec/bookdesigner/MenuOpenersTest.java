/*
 * Opens one project, then clicks each menu item by its localized label and waits for the window
 * class that item should bring up, disposing it before the next click so every screen is checked
 * on its own. After the menus it switches the main tabs by index, from the preview (1) to the
 * order tab (2) and back to the edit tab (0). Last, it checks that the calendar-events import item
 * is hidden in a project that is not a calendar.
 */
package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixvitec.bookdesigner.gui.ExportProjectDialog;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PreviewTabIncrementalView;
import com.ixvitec.bookdesigner.gui.PrintAtHomeDialog;
import com.ixvitec.bookdesigner.gui.dialog.CreatePDFDialog;
import com.ixvitec.bookdesigner.gui.dialog.importpageswizard.ImportPagesWizard;
import com.ixvitec.bookdesigner.gui.dialog.importpageswizard.Resources;
import com.ixvitec.bookdesigner.gui.dialog.sharepagesonfacebookwizard.SharePagesOnFacebookWizard;
import com.ixvitec.bookdesigner.gui.dialog.textproofreadingexportwizard.TextProofreadingExportWizard;
import com.ixvitec.bookdesigner.gui.dialog.textproofreadingimportwizard.TextProofreadingImportWizard;
import com.ixvitec.bookdesigner.gui.ordering.OrderingTabView;
import com.ixvitec.bookdesigner.gui.texteditor.PaginationSettings;

import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/** The openers of J15, J21-J26 and J30: each menu item (or tab) reaches its screen. */
class MenuOpenersTest {

	/**
	 * The labels come from the same bundle as the menu text, so each click finds its item under
	 * whatever locale the bundle resolves to.
	 */
	private static final ResourceBundle GUIFORM = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

	@Test
	void eachMenuItemOpensItsScreen() throws Exception {
		MainWindow window = TestProgram.newProject("Menu book");
		open(window, GUIFORM.getString("pagination_settings_title"), PaginationSettings.class);
		open(window, GUIFORM.getString("MainWindow_export_project"), ExportProjectDialog.class);
		// This wizard and the sharing wizard below take their titles from their own Resources
		// bundles rather than from guiform; the sharing one is written fully qualified because
		// both bundle classes are named Resources.
		open(window, Resources.ImportPagesWizardBundle.getString("Title"), ImportPagesWizard.class);
		open(window, com.ixvitec.bookdesigner.gui.dialog.sharepagesonfacebookwizard.Resources.SharePagesOnFacebookWizardBundle.getString("Title"),
				SharePagesOnFacebookWizard.class);
		open(window, GUIFORM.getString("MainWindow_text_proofreading_export"), TextProofreadingExportWizard.class);
		open(window, GUIFORM.getString("MainWindow_text_proofreading_import"), TextProofreadingImportWizard.class);
		open(window, GUIFORM.getString("MainWindow_print_at_home"), PrintAtHomeDialog.class);
		open(window, GUIFORM.getString("MainWindow_save_pages_as_pdf"), CreatePDFDialog.class);
		// Once the PDF dialog is disposed, a message follows, and its text must be the
		// cancelled-export string; closeMessage reads it so later clicks are not blocked behind
		// it.
		assertEquals(GUIFORM.getString("export_book_pages_cancelled"), TestProgram.closeMessage());

		// J21: the order tab, once the preview was seen (a die-cut cover asks for it first)
		JTabbedPane tabs = TestProgram.field(window, "mainTabs");
		// The order tab is only selected after PreviewTabIncrementalView reports that it has been
		// shown.
		TestProgram.later(() -> tabs.setSelectedIndex(1));
		TestProgram.waitUntil("the preview seen", PreviewTabIncrementalView::hasBeenShown);
		TestProgram.later(() -> tabs.setSelectedIndex(2));
		// Selecting index 2 is not enough for the wait: the selected component must be the
		// OrderingTabView and it must be on screen.
		TestProgram.waitUntil("the order tab", () -> tabs.getSelectedComponent() instanceof OrderingTabView && tabs.getSelectedComponent().isShowing());
		TestProgram.later(() -> tabs.setSelectedIndex(0));
		TestProgram.waitUntil("back to the edit tab", () -> tabs.getSelectedIndex() == 0);

		// J30: only calendar projects import calendar events
		JMenuItem importEvents = TestProgram.field(window, "importCalendarEventsItem");
		assertFalse(importEvents.isVisible());
	}

	/**
	 * Each screen is disposed and awaited until it stops showing, then idle lets pending events
	 * finish, so the next menu click does not land while the previous window is still closing.
	 */
	private static void open(MainWindow window, String label, Class<? extends Window> screen) throws Exception {
		TestProgram.clickMenu(window, label);
		Window shown = TestProgram.waitForWindow(screen);
		TestProgram.later(shown::dispose);
		TestProgram.waitUntil(label + " closed", () -> !shown.isShowing());
		TestProgram.idle();
	}
}
