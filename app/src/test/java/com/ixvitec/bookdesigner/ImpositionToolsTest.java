package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.CaptionLine;
import com.ixvitec.bookdesigner.book.CoverInfo;
import com.ixvitec.bookdesigner.book.Jacket;
import com.ixvitec.bookdesigner.book.TextAttr;
import com.ixvitec.bookdesigner.covers.ChooseCoverDialog;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.gui.CoverPanel;
import com.ixvitec.bookdesigner.gui.DTPhotoTransferable;
import com.ixvitec.bookdesigner.gui.EditBookView;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.util.InvoiceCodec;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.xmltopdf.CustomCoverEconoPDFImposition;
import com.ixvitec.xmltopdf.CustomCoverPDFImposition;
import com.ixvitec.xmltopdf.JacketPDFImposition;
import com.ixvitec.xmltopdf.XmlToPDFImposition;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * P2: the print shop's imposition tools, each run by its README command in a JVM of its own (they
 * share PdfFactory's one open document with the program's caption rendering), on order folders made
 * from the print files that the order tab's export writes (BookFactory.exportProjectForPrint).
 */
class ImpositionToolsTest {

	/** Invoice folders: characters 23-24 hold the cover code, 21 being one with a jacket; the last three the page count. */
	private static final String JACKET_ORDER = "100611-10646863-CASA-0121-020";
	private static final String COVER_ORDER = "100611-10646864-CASA-0111-020";

	/** The page number of the custom cover's front. */
	private static final int CUSTOM_COVER_FRONT = -198;

	private static File orders;
	private static File logos;

	@BeforeAll
	static void exportTwoBooksIntoOrderFolders() throws Exception {
		File shop = new File(new File(System.getProperty("user.home")).getParentFile(), "print-shop");
		FileUtils.deleteDirectory(shop);
		orders = new File(shop, "ORDERS");
		// a book with a jacket, and one with the stock blank custom cover, set on the closed book as the cover panel does
		MainWindow window = TestProgram.newProject("Jacketed book");
		TestProgram.execute(EnumCommand.GO_TO_PAGE, EnumGoToPage.FORCED_AT, -2);
		TestProgram.execute(EnumCommand.CHANGE_BOOK_COLOR, CoverInfo.getCoverForId("10"));
		TestProgram.execute(EnumCommand.SET_JACKET_STATUS, Jacket.Part.front, null);
		exportInto(window, JACKET_ORDER, "PROMO10");
		window = TestProgram.newProject("Custom cover book");
		TestProgram.execute(EnumCommand.GO_TO_PAGE, EnumGoToPage.FORCED_AT, -2);
		CoverPanel panel = TestProgram.field(TestProgram.field(TestProgram.find(window.getContentPane(), EditBookView.class), "twoPageView"), "coverPanel");
		JButton choose = TestProgram.field(panel, "chooseCoverButton");
		TestProgram.later(choose::doClick);
		ChooseCoverDialog designs = TestProgram.waitForWindow(ChooseCoverDialog.class);
		JList<?> covers = TestProgram.field(designs, "downloadableThumbnailsList");
		TestProgram.later(() -> covers.setSelectedIndex(0)); // the stock blank cover
		Books.answer(JOptionPane.YES_OPTION);
		Book book = window.getCurrentBook();
		TestProgram.waitUntil("the blank cover", book::isCustomCover);
		TestProgram.idle();
		TestProgram.execute(EnumCommand.SET_PHOTO, CUSTOM_COVER_FRONT, 1, trayPhoto(window));
		exportInto(window, COVER_ORDER, "NOLOGO");
		// the next project opens where this one's view stands: back to the open book's start
		TestProgram.execute(EnumCommand.GO_TO_PAGE, EnumGoToPage.FORCED_AT, 0);
		logos = new File(shop, "logos");
		logos.mkdirs();
		ImageIO.write(new BufferedImage(3300, 2550, BufferedImage.TYPE_INT_RGB), "jpg", new File(logos, "logo_pinp.jpg"));
	}

	@Test
	void interiorSheetsHoldEveryPageThenABlankPageAndTheLogoPage() throws Exception {
		File pdf = impose("interior", XmlToPDFImposition.class, JACKET_ORDER);
		assertEquals(20 + 2, pages(pdf));
		assertSize(1584, 612, pdf);
	}

	@Test
	void aNologoOrderEndsOnItsLastPage() throws Exception {
		assertEquals(20, pages(impose("nologo", XmlToPDFImposition.class, COVER_ORDER)));
	}

	@Test
	void coverToolsWriteOneSheetPerBook() throws Exception {
		File jackets = impose("jackets", JacketPDFImposition.class, JACKET_ORDER);
		assertEquals(1, pages(jackets));
		assertSize(2313, 720, jackets);
		File covers = impose("covers", CustomCoverPDFImposition.class, COVER_ORDER);
		assertEquals(1, pages(covers));
		assertSize(1858, 720, covers);
		File econo = impose("econo", CustomCoverEconoPDFImposition.class, COVER_ORDER);
		assertEquals(1, pages(econo));
		assertSize(1362, 560, econo);
	}

	@Test
	void barcodeCodesDecodeBackToTheirInvoice() {
		// count 3001 carries a version in place of the checksum; a US state is kept whole, and
		// Nunavut's letter I before type N (0106) is still one letter
		for (String invoice : new String[] { "101105-30010001-USNY-0101-024", "101105-30010001-CANU-0106-024" })
			assertEquals(invoice, InvoiceCodec.decode(InvoiceCodec.encode(invoice)));
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Exports the open book as the order tab does, with a photo and a caption on page 3, into an
	 * order folder as the server keeps it: the print files, the print XML as bookprint.xml, and
	 * order.txt.
	 */
	private static void exportInto(MainWindow window, String invoice, String coupon) throws Exception {
		TestProgram.execute(EnumCommand.CHANGE_PAGE_LAYOUT, 3, 4);
		TestProgram.execute(EnumCommand.SET_PHOTO, 3, 1, trayPhoto(window));
		BasicCaption caption = (BasicCaption) window.getCurrentBook().getPage(3).getPageElement(2);
		TestProgram.execute(EnumCommand.REPLACE_CAPTION, 3, 2, "Imposed", new TextAttr(caption),
				new CaptionLine[] { new CaptionLine("Imposed", 20f, 14f) }, Collections.emptyMap());
		String name = window.getProjectName();
		BookFactory.exportProjectForPrint(window.getCurrentProject(), null, "buyer@example.com", false, null, "PHOTOBOOK", null);

		File folder = new File(orders, invoice);
		FileUtils.copyDirectory(new File(Utilities.getProjectPrintDir(name)), folder);
		File printXml = new File(folder, new File(Utilities.getProjectPrintBookFile(name)).getName());
		if (!printXml.renameTo(new File(folder, "bookprint.xml")))
			throw new AssertionError("no print XML in " + folder);
		// book count, page count, invoice, e-mail, software, coupon
		Files.writeString(new File(folder, "order.txt").toPath(),
				String.join("\n", "1", "20", invoice, "buyer@example.com", "[IXVITEC]", coupon) + "\n");
	}

	/** The photo of the book's photo tray, added on the first call. */
	private static DTPhotoTransferable trayPhoto(MainWindow window) throws Exception {
		if (window.getCurrentBook().getPhotoTray().getImageFiles(true).length == 0)
			TestProgram.execute(EnumCommand.ADD_TO_PHOTO_TRAY, Books.photo(window.getProjectName() + ".jpg", Color.orange));
		File photo = window.getCurrentBook().getPhotoTray().getImageFiles(true)[0];
		return new DTPhotoTransferable(photo, ImageIO.read(photo), null);
	}

	/**
	 * Writes an imposition file (a letter-landscape page on each half of a sheet; the first
	 * section holds the books, the second its versos' place) and runs the tool on it.
	 */
	private static File impose(String name, Class<?> tool, String... invoices) throws Exception {
		StringBuilder books = new StringBuilder();
		for (String invoice : invoices)
			books.append("<Book>").append(invoice).append("</Book>");
		File xml = new File(orders.getParentFile(), name + ".xml");
		Files.writeString(xml.toPath(), "<Imposition sheetw=\"1584\" sheeth=\"612\" pagew=\"792\" pageh=\"612\" pagebleed=\"0\">\n"
				+ "<Section ox=\"0\" oy=\"0\" quarter=\"1\">" + books + "</Section>\n"
				+ "<Section ox=\"792\" oy=\"0\" quarter=\"2\"></Section>\n"
				+ "</Imposition>\n");
		// its README command, run in the application folder (as the tests are)
		Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", "lib" + File.separator + "*", tool.getName(), xml.getPath(), logos.getPath(), orders.getPath(), "fonts")
				.redirectErrorStream(true)
				.redirectOutput(new File(orders.getParentFile(), name + ".out")).start();
		assertTrue(run.waitFor(60, TimeUnit.SECONDS), name + " still running");
		assertEquals(0, run.exitValue(), name);
		return new File(orders.getParentFile(), name + ".pdf");
	}

	private static int pages(File pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf.getPath());
		try {
			return reader.getNumberOfPages();
		} finally {
			reader.close();
		}
	}

	private static void assertSize(int width, int height, File pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf.getPath());
		try {
			Rectangle size = reader.getPageSize(1);
			assertEquals(width + "x" + height, Math.round(size.getWidth()) + "x" + Math.round(size.getHeight()));
		} finally {
			reader.close();
		}
	}
}
