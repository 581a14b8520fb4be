package com.ixvitec.bookdesigner.pages;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.TestProgram;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PreviewTabIncrementalView;
import com.ixvitec.bookdesigner.gui.StitchedPageLabel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J20: the preview tab shows the book's pages as rendered images. */
class PreviewTest {

	@TempDir
	File dir;

	@Test
	void thePreviewShowsTheCoverThenThePagesWithTheirPhotos() throws Exception {
		MainWindow window = Pages.open("Preview book");
		Pages.addToTray(window, TestPhotos.write(dir, "red.jpg", 1024, 768, Color.red, Color.red));
		Pages.dragFromTray(window, 0, Pages.slot(window, 1, 0));
		TestProgram.waitUntil("the photo on page 1", () -> Pages.photo(window.getCurrentBook(), 1).getFile() != null);

		JTabbedPane tabs = TestProgram.field(window, "mainTabs");
		TestProgram.onEdt(() -> { tabs.setSelectedIndex(1); return null; });
		PreviewTabIncrementalView preview = TestProgram.field(window, "bookPreview");
		JPanel pages = TestProgram.field(preview, "previewPanel");
		TestProgram.waitUntil("the cover", () -> pages.getComponentCount() > 0);
		JButton next = TestProgram.field(preview, "nextPageButton");
		TestProgram.waitUntil("the next button", next::isEnabled);
		TestProgram.onEdt(() -> { next.doClick(); return null; });
		TestProgram.waitUntil("page 1", () -> TestProgram.find(pages, StitchedPageLabel.class) != null);
		StitchedPageLabel page1 = TestProgram.find(pages, StitchedPageLabel.class);
		BufferedImage rendered = TestProgram.field(page1, "image");
		// the photo is on the page, in its slot (its middle is a white oval)
		Color middle = new Color(rendered.getRGB(rendered.getWidth() / 5, rendered.getHeight() / 2));
		assertTrue(middle.getRed() > 200 && middle.getGreen() < 60 && middle.getBlue() < 60, "red photo, was " + middle);
		TestProgram.onEdt(() -> { tabs.setSelectedIndex(0); return null; });
	}
}
