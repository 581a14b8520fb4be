/*
 * Checks the preview and help tabs of the running program. The preview test opens a project at its
 * cover, shows the preview once, colours page 1 red with a book command, then opens the preview
 * again and reads a pixel of the image it rendered for page 1. previewOfPage1 and showPreview
 * switch tabs and wait, reaching the views through their private fields by name. Each test goes
 * back to an earlier tab, with idle letting that switch run before the next step.
 */
package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PreviewTabIncrementalView;
import com.ixvitec.bookdesigner.gui.StitchedPageLabel;
import com.ixvitec.bookdesigner.gui.help.SupportTabView;

import java.awt.Color;
import java.awt.Container;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/** J20 the preview tab shows the book; J27 the help tab shows the help page. */
class TabsTest {

	@Test
	void thePreviewTabShowsTheBookAsItIsNow() throws Exception {
		MainWindow window = TestProgram.newProject("Previewed book");
		// the preview opens at the page shown in the edit tab: here the cover
		TestProgram.execute(EnumCommand.GO_TO_PAGE, EnumGoToPage.AT, 0);
		JTabbedPane tabs = TestProgram.field(window, "mainTabs");
		showPreview(tabs, window);
		TestProgram.later(() -> tabs.setSelectedIndex(0));
		// Page 1 turns red; execute runs the command on the Swing thread and then waits for what
		// it queued.
		TestProgram.execute(EnumCommand.CHANGE_PAGE_COLOR, 1, Color.RED);

		BufferedImage page1 = previewOfPage1(window);
		// A pixel 5 px in from the right and top edges; the ranges take any clear red, e.g. (200,
		// 40, 40), but not the page's earlier colour.
		Color corner = new Color(page1.getRGB(page1.getWidth() - 5, 5));
		assertTrue(corner.getRed() > 180 && corner.getGreen() < 90 && corner.getBlue() < 90, "page 1 in its new colour: " + corner);
	}

	/** Page 1 as the preview tab renders it, opened from the cover; then back to the edit tab. */
	static BufferedImage previewOfPage1(MainWindow window) throws Exception {
		JTabbedPane tabs = TestProgram.field(window, "mainTabs");
		PreviewTabIncrementalView preview = showPreview(tabs, window);
		TestProgram.later(((JButton) TestProgram.field(preview, "nextPageButton"))::doClick);
		JPanel pages = TestProgram.field(preview, "previewPanel");
		// The next-page click is only queued, so this waits until a StitchedPageLabel shows in the
		// panel.
		TestProgram.waitUntil("page 1 shown", () -> TestProgram.find(pages, StitchedPageLabel.class) != null);
		BufferedImage page1 = TestProgram.field(TestProgram.find(pages, StitchedPageLabel.class), "image");
		TestProgram.later(() -> tabs.setSelectedIndex(0));
		TestProgram.idle();
		return page1;
	}

	/** Selects the preview tab and waits for the cover. */
	private static PreviewTabIncrementalView showPreview(JTabbedPane tabs, MainWindow window) throws Exception {
		TestProgram.onEdt(() -> {
			// Index 1 is the preview tab.
			tabs.setSelectedIndex(1);
			return null;
		});
		PreviewTabIncrementalView preview = TestProgram.field(window, "bookPreview");
		JPanel pages = TestProgram.field(preview, "previewPanel");
		// The cover is there once the panel's first component is a label with an icon.
		TestProgram.waitUntil("the cover shown", () -> pages.getComponentCount() > 0
				&& pages.getComponent(0) instanceof JLabel && ((JLabel) pages.getComponent(0)).getIcon() != null);
		assertTrue(TestProgram.onEdt(pages::isShowing));
		return preview;
	}

	@Test
	void theHelpTabShowsTheHelpPage() throws Exception {
		MainWindow window = TestProgram.start();
		JTabbedPane tabs = TestProgram.field(window, "mainTabs");
		int before = TestProgram.onEdt(tabs::getSelectedIndex);
		// Index 3 is the support tab.
		TestProgram.later(() -> tabs.setSelectedIndex(3));
		JEditorPane help = TestProgram.onEdt(() -> TestProgram.find((Container) tabs.getSelectedComponent(), JEditorPane.class));
		// The pane must show help_en.html from beside SupportTabView.
		assertEquals(SupportTabView.class.getResource("help_en.html"), help.getPage());
		TestProgram.waitUntil("the help text", () -> help.getDocument().getLength() > 0 && help.isShowing());
		assertTrue(help.getText().contains("Help and support"));
		TestProgram.later(() -> tabs.setSelectedIndex(before));
		TestProgram.idle();
	}
}
