/*
 * Each test opens a project through TestProgram, fills pages with the program's own commands
 * (addPhoto puts a generated JPEG on a page, setCaption writes a caption), and then drives one
 * menu item's dialog or wizard. It reaches components through TestProgram.field by their field
 * names and checks the files written or the book's new state. The helpers choose and answer poll
 * Window.getWindows for a showing dialog and act on it through invokeLater, so a modal window
 * never holds the test thread. Output folders under user.home are deleted and made again on each
 * use, and the print test empties the app's temp folder, so only the files of the current run are
 * counted. Menu labels and messages come from the program's resource bundles, so the checks follow
 * the running locale.
 */
package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CaptionLine;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.book.TextAttr;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.gui.DTPhotoTransferable;
import com.ixvitec.bookdesigner.gui.ExportProjectDialog;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PrintAtHomeDialog;
import com.ixvitec.bookdesigner.gui.dialog.CreatePDFDialog;
import com.ixvitec.bookdesigner.gui.dialog.importpageswizard.ImportPagesWizard;
import com.ixvitec.bookdesigner.gui.dialog.textproofreadingexportwizard.TextProofreadingExportWizard;
import com.ixvitec.bookdesigner.gui.dialog.textproofreadingimportwizard.TextProofreadingImportWizard;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.gui.wizard.Wizard;
import com.ixvitec.util.Config;

import com.lowagie.text.pdf.PdfReader;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * J22 export a project to a .dat file, J23 import pages of another project, J25 text proofreading
 * through the clipboard, J26 print at home and save pages as PDF: each from its menu item.
 */
class ExportImportTest {

	/**
	 * The program's own bundles give the menu labels and the expected messages, so the tests do
	 * not hard-code those texts in one language.
	 */
	private static final ResourceBundle GUIFORM = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");
	private static final ResourceBundle IMPORT_PAGES = com.ixvitec.bookdesigner.gui.dialog.importpageswizard.Resources.ImportPagesWizardBundle;
	private static final ResourceBundle PROOFREADING = com.ixvitec.bookdesigner.gui.dialog.textproofreadingimportwizard.Resources.Bundle;

	@Test
	void exportProjectWritesADatFileWithTheProjectAndItsPhotos() throws Exception {
		// The source project is made first and another project is opened after it, so the export
		// must switch to the chosen project; this is checked below.
		TestProgram.newProject("Exported book");
		addPhoto(2, "exported-photo.jpg");
		MainWindow window = TestProgram.newProject("Open while exporting");
		TestProgram.clickMenu(window, GUIFORM.getString("MainWindow_export_project"));
		ExportProjectDialog dialog = TestProgram.waitForWindow(ExportProjectDialog.class);
		JComboBox<?> projects = TestProgram.field(dialog, "sourceProjectCombo");
		// The field name is written as the dialog declares it.
		JButton continueButton = TestProgram.field(dialog, "continuButton");
		TestProgram.later(() -> {
			projects.setSelectedItem("Exported book");
			continueButton.doClick();
		});
		File dat = new File(outputFolder("export"), "Exported book.dat");
		choose(dat);
		// The box that reports the export is closed with Cancel, and its message must name both
		// the written file and the configured ping server URL.
		String message = answer(JOptionPane.CANCEL_OPTION);
		assertTrue(message.contains(dat.getAbsolutePath()), message);
		assertTrue(message.contains(Config.get("external.ping.server.url")), message);
		assertEquals("Exported book", window.getProjectName(), "the chosen project is opened to be exported");

		List<String> entries = new ArrayList<>();
		try (ZipFile zip = new ZipFile(dat)) {
			for (ZipEntry entry : Collections.list(zip.entries()))
				entries.add(entry.getName());
		}
		// The .dat is read as a zip, and it must hold at least one .xml entry for the project and
		// one .jpg entry for the photo.
		assertTrue(entries.stream().anyMatch(n -> n.endsWith(".xml")), "project " + entries);
		assertTrue(entries.stream().anyMatch(n -> n.endsWith(".jpg")), "photo " + entries);
	}

	@Test
	void importPagesWizardAppendsTheChosenPagesOfAnotherProject() throws Exception {
		TestProgram.newProject("Import source");
		// The photo goes on source page 2 and the caption on source page 3. Imported pages are
		// appended after the target's pages: with a 20-page target they become pages 21 and 22,
		// which is why the checks read pageCount + 1 and pageCount + 2.
		addPhoto(2, "imported-photo.jpg");
		setCaption(3, "Imported caption");
		MainWindow window = TestProgram.newProject("Import target");
		Book book = window.getCurrentBook();
		int pageCount = book.getPageCount();

		ImportPagesWizard wizard = openImportWizard(window, "Import source");
		choosePages(wizard, "Page 2", "Page 3");
		// The Next button names how many pages were picked, here 2.
		assertEquals(String.format("Import the %d pages you selected", 2), text(wizard, "buttonNext"));
		TestProgram.later(wizard::onNext);
		JButton finish = TestProgram.field(wizard, "buttonFinish");
		// Finish is enabled only once the import step is done, so waiting on it shows the pages
		// are in the book.
		TestProgram.waitUntil("the pages imported", () -> finish.isEnabled());
		TestProgram.later(finish::doClick);
		TestProgram.waitUntil("the wizard closed", () -> !wizard.isShowing());

		assertEquals(pageCount + 2, book.getPageCount());
		File photo = null;
		for (PageElement element : book.getPage(pageCount + 1).getPageElements())
			if (element instanceof Photo && ((Photo) element).getFile() != null)
				photo = ((Photo) element).getFile();
		assertNotNull(photo, "photo of page 2 imported");
		// The imported photo must be a file inside the target project's home folder, not the
		// source's, which shows it was copied.
		assertTrue(photo.isFile() && photo.getAbsolutePath().startsWith(new File(Utilities.getProjectHomeDir("Import target")).getAbsolutePath()),
				"photo copied into the project: " + photo);
		assertEquals("Imported caption", first(book.getPage(pageCount + 2), BasicCaption.class).getText());
	}

	@Test
	void importPagesWizardRefusesNoPageAndTooManyPages() throws Exception {
		TestProgram.newProject("Big source");
		MainWindow window = TestProgram.newProject("Big target");
		Book book = window.getCurrentBook();
		int pageCount = book.getPageCount();

		ImportPagesWizard wizard = openImportWizard(window, "Big source");
		// With no page picked, going on reaches step 3. Step 3 shows the no-page message and keeps
		// Finish disabled, and the book keeps its page count.
		TestProgram.onEdt(() -> {
			wizard.onNext();
			return null;
		});
		JLabel message = TestProgram.field(TestProgram.field(wizard, "step3"), "labelMessage");
		assertEquals(IMPORT_PAGES.getString("Importing_NoPageSelected"), TestProgram.onEdt(message::getText));
		JButton finish = TestProgram.field(wizard, "buttonFinish");
		assertFalse(finish.isEnabled());
		assertEquals(pageCount, book.getPageCount());

		// back to the pages; with this book's pages the source's all would pass 120 pages
		TestProgram.onEdt(() -> {
			wizard.onBack();
			return null;
		});
		// Two pages are inserted at a time until the book plus every source page passes 120. For
		// example, 100 book pages and 20 source pages total 120, so one insert runs and the total
		// becomes 122.
		while (book.getPageCount() + pagesOf(wizard) <= 120)
			TestProgram.execute(EnumCommand.INSERT_TWO_PAGES, 2);
		JList<?> pages = TestProgram.field(TestProgram.field(wizard, "step2"), "pagesList");
		JTextPane validation = TestProgram.field(TestProgram.field(wizard, "step2"), "labelValidationMessage");
		TestProgram.onEdt(() -> {
			// Selecting every source page must show the validation text and disable Next.
			pages.setSelectionInterval(0, pages.getModel().getSize() - 1);
			return null;
		});
		assertTrue(validation.isVisible());
		assertTrue(validation.getText().contains("more than 120 pages"), validation.getText());
		assertFalse(((JButton) TestProgram.field(wizard, "buttonNext")).isEnabled());
		// Cancel goes through later so a dialog it may open does not hold the test thread.
		TestProgram.later(wizard::onCancel);
	}

	@Test
	void proofreadCaptionsGoToTheClipboardAndComeBackCorrected() throws Exception {
		MainWindow window = TestProgram.newProject("Proofread book");
		setCaption(3, "Teh beach at dawn");
		TestProgram.clickMenu(window, GUIFORM.getString("MainWindow_text_proofreading_export"));
		TextProofreadingExportWizard export = TestProgram.waitForWindow(TextProofreadingExportWizard.class);
		// Running both steps on the event thread puts the exported blocks on the system clipboard
		// before the clipboard is read.
		TestProgram.onEdt(() -> {
			export.onNext();
			export.onFinishInternal();
			return null;
		});
		String exported = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		// Each caption is exported as a header line naming the page and element id, then its text,
		// then a dashed closing line.
		String block = "---- page 3, element " + first(window.getCurrentBook().getPage(3), BasicCaption.class).getElementId() + " ----\n";
		assertTrue(exported.contains(block + "Teh beach at dawn\n--------\n"), exported);
		// The corrected text is put back on the system clipboard, which the import wizard's paste
		// button reads.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(exported.replace("Teh beach", "The beach")), null);

		TextProofreadingImportWizard wizard = openProofreadingImport(window);
		JLabel found = TestProgram.field(TestProgram.field(wizard, "step1"), "errorLabel");
		// The step 1 label must report exactly one text element found; the expected text is built
		// from the bundle format with 1 and an empty string.
		assertEquals(String.format(PROOFREADING.getString("Step1_TextElementsFound"), 1, ""), TestProgram.onEdt(found::getText));
		TestProgram.onEdt(() -> {
			wizard.onNext();
			return null;
		});
		JTextArea summary = TestProgram.field(TestProgram.field(wizard, "step2"), "summaryTextArea");
		assertTrue(summary.getText().startsWith(String.format(PROOFREADING.getString("Step2_TextElementsChanged"), 1, "")), summary.getText());
		TestProgram.onEdt(() -> {
			wizard.onFinishInternal();
			return null;
		});
		// idle lets the replacement settle before the caption is read back.
		TestProgram.idle();
		assertEquals("The beach at dawn", first(window.getCurrentBook().getPage(3), BasicCaption.class).getText());
	}

	@Test
	void proofreadTextThatMatchesNoCaptionIsRefused() throws Exception {
		MainWindow window = TestProgram.newProject("Unmatched proofreading");
		setCaption(3, "Kept text");
		TestProgram.clickMenu(window, GUIFORM.getString("MainWindow_text_proofreading_import"));
		TextProofreadingImportWizard wizard = TestProgram.waitForWindow(TextProofreadingImportWizard.class);
		JTextArea area = TestProgram.field(TestProgram.field(wizard, "step1"), "textArea");
		JLabel found = TestProgram.field(TestProgram.field(wizard, "step1"), "errorLabel");
		TestProgram.onEdt(() -> {
			// Text with no block header and footer matches nothing, so the label says no element
			// was found and Next stays disabled.
			area.setText("Kept text, but no block around it\n");
			return null;
		});
		assertEquals(PROOFREADING.getString("Step1_TextElementsNotFound"), TestProgram.onEdt(found::getText));
		assertFalse(((JButton) TestProgram.field(wizard, "buttonNext")).isEnabled());

		// a block of a page element that is no caption is listed apart and changes nothing
		int element = first(window.getCurrentBook().getPage(3), BasicCaption.class).getElementId();
		TestProgram.onEdt(() -> {
			// The first block repeats the caption unchanged and the second names element 99. The
			// summary must report no change and list the stray block apart.
			area.setText("---- page 3, element " + element + " ----\nKept text\n--------\n\n---- page 3, element 99 ----\nStray text\n--------\n");
			wizard.onNext();
			return null;
		});
		JTextArea summary = TestProgram.field(TestProgram.field(wizard, "step2"), "summaryTextArea");
		assertTrue(summary.getText().startsWith(PROOFREADING.getString("Step2_NoTextElementChanged")), summary.getText());
		assertTrue(summary.getText().contains("---- page 3, element 99 ----\nStray text\n"), summary.getText());
		TestProgram.onEdt(() -> {
			wizard.onFinishInternal();
			return null;
		});
		// The caption keeps its text because the matching block changed nothing.
		assertEquals("Kept text", first(window.getCurrentBook().getPage(3), BasicCaption.class).getText());
	}

	@Test
	void savePagesAsPdfWritesOnePdfPagePerBookPage() throws Exception {
		MainWindow window = TestProgram.newProject("PDF book");
		addPhoto(2, "pdf-photo.jpg");
		TestProgram.clickMenu(window, GUIFORM.getString("MainWindow_save_pages_as_pdf"));
		CreatePDFDialog dialog = TestProgram.waitForWindow(CreatePDFDialog.class);
		// The dialog's default button is clicked through later because it opens a file chooser,
		// which choose then answers.
		TestProgram.later(TestProgram.find(dialog, JButton.class).getRootPane().getDefaultButton()::doClick);
		File folder = outputFolder("pdf");
		choose(folder);
		assertEquals(String.format(Resource.BUNDLE.getString("SAVE_EMAILED_IMAGE_MESSAGE"), folder.getAbsolutePath()), TestProgram.closeMessage());

		// The PDF is named after the project and written into the chosen folder. It must have one
		// page per book page, and the first page must measure 994 by 768.
		PdfReader pdf = new PdfReader(new File(folder, "PDF book.pdf").getAbsolutePath());
		try {
			assertEquals(window.getCurrentBook().getPageCount(), pdf.getNumberOfPages());
			assertEquals(994f, pdf.getPageSize(1).getWidth());
			assertEquals(768f, pdf.getPageSize(1).getHeight());
		} finally {
			pdf.close();
		}
	}

	@Test
	void printAtHomeRendersTheCheckedPagesForThePrinterJob() throws Exception {
		MainWindow window = TestProgram.newProject("Printed book");
		addPhoto(2, "printed-photo.jpg");
		addPhoto(4, "printed-photo-2.jpg");
		File temp = new File(Utilities.getSoftwareAppTempDir());
		// The temp folder is emptied so the count below sees only the images this print writes.
		FileUtils.cleanDirectory(temp);
		TestProgram.clickMenu(window, GUIFORM.getString("MainWindow_print_at_home"));
		PrintAtHomeDialog dialog = TestProgram.waitForWindow(PrintAtHomeDialog.class);
		List<?> checkers = TestProgram.field(dialog, "pageCheckerList");
		// The dialog lists only the two pages that hold photos, pages 2 and 4.
		assertEquals(2, checkers.size(), "only the pages that are not empty");
		JButton print = TestProgram.field(dialog, "printButton");
		TestProgram.later(() -> {
			((JCheckBox) checkers.get(1)).setSelected(true);
			print.doClick();
		});
		// no printer here: the printer job says so once it holds the rendered pages
		TestProgram.closeMessage();
		// With the second box checked, exactly one image named after the project must be in the
		// temp folder, at the asserted 3300 by 2550 size.
		File[] images = temp.listFiles((dir, name) -> name.startsWith("Printed book-"));
		assertEquals(1, images.length);
		BufferedImage image = ImageIO.read(images[0]);
		assertEquals(3300, image.getWidth());
		assertEquals(2550, image.getHeight());
	}

	// ---------------------------------------------------------------------------------------

	private static void addPhoto(int pageNumber, String name) throws Exception {
		// A 1200 by 800 gradient image saved as a JPEG in the JVM temp folder gives each test a
		// photo file with real content.
		BufferedImage image = new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.ORANGE, 1200, 800, Color.BLUE));
		g.fillRect(0, 0, 1200, 800);
		g.dispose();
		File photo = new File(System.getProperty("java.io.tmpdir"), name);
		ImageIO.write(image, "jpg", photo);
		TestProgram.execute(EnumCommand.ADD_TO_PHOTO_TRAY, photo);
		// The last file of the tray is taken as the photo just added and placed on the page
		// together with its image.
		File[] tray = CommandFactory.getBook().getPhotoTray().getImageFiles(true);
		TestProgram.execute(EnumCommand.ADD_PHOTO_TO_PAGE, new DTPhotoTransferable(tray[tray.length - 1], image, image), pageNumber);
	}

	private static void setCaption(int pageNumber, String text) throws Exception {
		// The caption is added at 0.1, 0.1 with -1 for the last two arguments, and then its text
		// is replaced with one caption line of the given text.
		TestProgram.execute(EnumCommand.ADD_CAPTION_TO_PAGE, pageNumber, 0.1, 0.1, -1, -1);
		BasicCaption caption = first(CommandFactory.getBook().getPage(pageNumber), BasicCaption.class);
		TestProgram.execute(EnumCommand.REPLACE_CAPTION, pageNumber, caption.getElementId(), text, new TextAttr(caption),
				new CaptionLine[] { new CaptionLine(text, 20f, 14f) });
	}

	/**
	 * Returns the first element of that type in page order, or null.
	 */
	private static <T extends PageElement> T first(Page page, Class<T> type) {
		for (PageElement element : page.getPageElements())
			if (type.isInstance(element))
				return type.cast(element);
		return null;
	}

	private static ImportPagesWizard openImportWizard(MainWindow window, String source) throws Exception {
		TestProgram.clickMenu(window, IMPORT_PAGES.getString("Title"));
		ImportPagesWizard wizard = TestProgram.waitForWindow(ImportPagesWizard.class);
		JList<?> projects = TestProgram.field(TestProgram.field(wizard, "step1"), "existingProjectsList");
		TestProgram.onEdt(() -> {
			// Selecting the source by its name and going on leads to the page list of step 2.
			projects.setSelectedValue(source, false);
			wizard.onNext();
			return null;
		});
		return wizard;
	}

	private static void choosePages(ImportPagesWizard wizard, String... names) throws Exception {
		JList<?> pages = TestProgram.field(TestProgram.field(wizard, "step2"), "pagesList");
		TestProgram.onEdt(() -> {
			List<Integer> chosen = new ArrayList<>();
			// Pages are matched by the end of their list text, so "Page 2" does not match "Page
			// 12". The assertion checks that every name matched exactly one entry.
			for (int i = 0; i < pages.getModel().getSize(); i++)
				for (String name : names)
					if (pages.getModel().getElementAt(i).toString().endsWith(name))
						chosen.add(i);
			assertEquals(names.length, chosen.size());
			pages.setSelectedIndices(chosen.stream().mapToInt(Integer::intValue).toArray());
			return null;
		});
	}

	private static int pagesOf(ImportPagesWizard wizard) throws Exception {
		JList<?> pages = TestProgram.field(TestProgram.field(wizard, "step2"), "pagesList");
		// The size of the page list is how many pages the source project offers.
		return pages.getModel().getSize();
	}

	private static TextProofreadingImportWizard openProofreadingImport(MainWindow window) throws Exception {
		TestProgram.clickMenu(window, GUIFORM.getString("MainWindow_text_proofreading_import"));
		TextProofreadingImportWizard wizard = TestProgram.waitForWindow(TextProofreadingImportWizard.class);
		JButton paste = TestProgram.field(TestProgram.field(wizard, "step1"), "pasteButton");
		TestProgram.onEdt(() -> {
			// Clicking paste on the event thread loads the clipboard into step 1 before the wizard
			// is returned.
			paste.doClick();
			return null;
		});
		return wizard;
	}

	private static String text(Wizard wizard, String button) throws Exception {
		JButton b = TestProgram.field(wizard, button);
		return TestProgram.onEdt(b::getText);
	}

	private static File outputFolder(String name) throws Exception {
		// The folder lives in user.home as out- plus the name. It is deleted and made again, so
		// files from an earlier run cannot satisfy the checks.
		File folder = new File(new File(System.getProperty("user.home")), "out-" + name);
		FileUtils.deleteDirectory(folder);
		folder.mkdirs();
		return folder;
	}

	/** Waits for the file chooser the program shows, chooses this file or folder and approves it. */
	private static void choose(File file) throws Exception {
		AtomicReference<JFileChooser> found = new AtomicReference<>();
		// Polls every window for a showing dialog that holds a file chooser, and stops at the
		// first one found.
		TestProgram.waitUntil("a file chooser", () -> {
			for (Window w : Window.getWindows()) {
				JFileChooser chooser = w instanceof JDialog && w.isShowing() ? TestProgram.find((JDialog) w, JFileChooser.class) : null;
				if (chooser != null) {
					found.set(chooser);
					return true;
				}
			}
			return false;
		});
		// Choosing and approving are queued on the event thread, so the test goes on while the
		// modal chooser closes.
		SwingUtilities.invokeLater(() -> {
			found.get().setSelectedFile(file);
			found.get().approveSelection();
		});
	}

	/** Waits for a question box (JOptionPane), answers it with this value and returns its message. */
	private static String answer(int value) throws Exception {
		AtomicReference<JOptionPane> found = new AtomicReference<>();
		TestProgram.waitUntil("a question", () -> {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w instanceof JDialog && w.isShowing() ? TestProgram.find((JDialog) w, JOptionPane.class) : null;
				if (pane != null) {
					found.set(pane);
					return true;
				}
			}
			return false;
		});
		// The value is set through invokeLater, and idle lets the box close before its message is
		// read and returned as text.
		SwingUtilities.invokeLater(() -> found.get().setValue(Integer.valueOf(value)));
		TestProgram.idle();
		return String.valueOf(found.get().getMessage());
	}
}
