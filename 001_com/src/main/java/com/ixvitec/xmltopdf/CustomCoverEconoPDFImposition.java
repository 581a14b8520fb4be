/*
 * Builds a PDF of custom book jackets, each laid out as back, spine and front on one fixed-size
 * sheet, from an imposition XML. create reads the file, and createImposition with parseImposition
 * and parseSection turns the Imposition root, its section children and their book children into
 * nested Imposition, Section and BookInfo objects, loading each book from a per-invoice folder
 * under rootPathname or from a given bookprint string. createPDF then walks every section and book
 * and calls createCover for each jacket in range. createPDFPageImageInMemory instead renders one
 * cover part of the first book to an image. rootPathname and fontAbsPath are static and are also
 * copied into XmlToPDFImposition, so the last constructor call sets them for every instance.
 */
package com.ixvitec.xmltopdf;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.CustomCover;
import com.ixvitec.bookdesigner.book.CustomCoverPage;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.book.XmlParseException;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Config;
import com.ixvitec.util.ConfigKeys;
import com.ixvitec.xmltopdf.pdflib.Document;
import com.ixvitec.xmltopdf.pdflib.PdfFactory;
import com.room4me.xml.Node;
import com.room4me.xml.SmallXMLParser;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class CustomCoverEconoPDFImposition {

	/**
	 * Used as the text scaling passed to drawPage by both createPDF and
	 * createPDFPageImageInMemory.
	 */
	public static final float ECONO_FACTOR = 0.7058824f;

	private static final int JACKET_INK_SPOT_SAFE = 0;

	public static final int FRONTWIDTH = (int) (585);
	/**
	 * Step from the back panel to the spine in createCover, and the width base scaled in
	 * getFullBleedImageBoundingBox.
	 */
	public static final int FRONTWIDTH_COUPE = FRONTWIDTH - 5;
	public static final int FRONTWIDTH_COUPE_BACKGROUND = 631;
	public static final int SPINEWIDTH = 34;

	/**
	 * Zero here, so it adds nothing to the positions in createCover; a non-zero value would shift
	 * all three panels and the bleed boxes.
	 */
	public static final int JACKET_BLEED_MARGIN = JACKET_INK_SPOT_SAFE;
	public static final int FOLD_MARGIN_X = 72;
	public static final int LEFT_RIGHT_MARGIN = 12;

	public static final int JACKET_PAGE_WIDTH = 1338;
	public static final int JACKET_PAGE_HEIGHT = 451;

	/**
	 * 1338 + 2 * 12 = 1362, the sheet width handed to PdfFactory.createPage in createCover.
	 */
	public static final int JACKET_SHEET_WIDTH = JACKET_PAGE_WIDTH + 2 * LEFT_RIGHT_MARGIN;
	public static final int JACKET_SHEET_HEIGHT = 560;

	public static final int FOLD_MARGIN_Y = 54;

	/**
	 * Multiplies the pagew and pageh attributes in parseImposition before any book is built; for
	 * example pagew 1000 becomes 736.9281, and parseSection truncates it to 736.
	 */
	private static final float RATIO_PAGE_JACKET = 0.7369281f;

	private static final String DEFAULT_ROOT_DIR_PATHNAME = "C:\\MesDocuments\\ORDERS\\";
	private static final String BOOK_XML_FILENAME = "bookprint.xml";
	private static final String DEFAULT_LOGO_PATHNAME = "logo_pinp.jpg";

	public static final String IMPOSITION_NODE = "Imposition";
	private static final String SECTION_NODE = "Section";
	private static final String BOOK_NODE = "Book";

	public static final String NAME_ATTRIBUTE = "name";
	public static final String SHEET_WIDTH_ATTRIBUTE = "sheetw";
	public static final String SHEET_HEIGHT_ATTRIBUTE = "sheeth";
	public static final String PAGE_WIDTH_ATTRIBUTE = "pagew";
	public static final String PAGE_HEIGHT_ATTRIBUTE = "pageh";
	public static final String PAGE_BLEED_ATTRIBUTE = "pagebleed";
	public static final String ORIGIN_X_ATTRIBUTE = "ox";
	public static final String ORIGIN_Y_ATTRIBUTE = "oy";
	public static final String QUARTER_ATTRIBUTE = "quarter";
	public static final String FROM_ATTRIBUTE = "from";
	public static final String TO_ATTRIBUTE = "to";

	/**
	 * Set only by create; createPDFPageImageInMemory works on its own local Imposition.
	 */
	private Imposition impositionData;

	private String logoAbsPath;
	/**
	 * Shared by all instances and left null unless a constructor gets a non-empty root;
	 * parseSection resolves each invoice folder against it.
	 */
	public static String rootPathname;
	public static String fontAbsPath;

	private boolean printLogoOnEvenPageCount = true;

	private String batchNameToPrint;

	@SuppressWarnings("unused")
	private class SectionPrintingStatus {
		int bookIndex;
		int nextPageToPrint;
	}

	@SuppressWarnings("unused")
	private class PageInfo {
		Page page;
		int pageno;
		String bookPhotoPath;
		String sideTextPrefix;
		BookInfo bookinfo;
	}

	/**
	 * from and to stay 0 when the book node has no from attribute, which createPDF reads as a
	 * whole-book entry.
	 */
	private class BookInfo {
		Book book;
		String invoice;
		String bookPhotoPath;
		int pageCount;
		Color coverColor;
		boolean nologo;
		int from;
		int to;
	}

	/**
	 * ox, oy and quarter come from the section node's ox, oy and quarter attributes.
	 */
	private class Section {
		BookInfo[] bookinfo;
		float ox;
		float oy;
		int quarter;
	}

	/**
	 * After parsing, pageWidth and pageHeight are already scaled by RATIO_PAGE_JACKET; create then
	 * overwrites all four sizes with the jacket constants.
	 */
	private class Imposition {
		float sheetWidth;
		float sheetHeight;
		float pageWidth;
		float pageHeight;
		float pageBleed;
		Section[] sections;
	}

	@SuppressWarnings("unused")
	private SectionPrintingStatus[] sectionPrintingStatus;

	private XmlToPDF xmlToPDF = new XmlToPDF();

	public Imposition createImposition(String xmlstring) {
		// A null bookprint string makes parseSection load each book from its invoice folder on
		// disk.
		return createImposition(xmlstring, null);
	}

	/**
	 * Any failure while parsing, including a wrong root name or a bad number, is printed to
	 * standard error and gives null instead of an exception.
	 */
	public Imposition createImposition(String xmlstring, String bookprintxml) {

		Imposition data = null;
		try {
			// Create the parser from the XML file string
			SmallXMLParser XMLParser = new SmallXMLParser(xmlstring);

			// get the root node
			Node rootnode = XMLParser.getRootNode();
			// The root element must be named Imposition; anything else is raised as an
			// XmlParseException and ends up as a null result.
			if (!rootnode.getName().equals(IMPOSITION_NODE)) {
				throw new XmlParseException("Invalid book xml string: can't find <" + IMPOSITION_NODE
						+ "> node at root level");
			}

			// parse the book XML and generate the corresponding document
			data = parseImposition(rootnode, bookprintxml);

			XMLParser = null;
		}
		catch (Exception e) {
			System.err.println("Problem parsing imposition XML string:");
			System.err.println(e.toString());
		}

		return data;
	}

	private Imposition parseImposition(Node node, String bookprintxml) {
		// All five sheet and page attributes are required: a missing one passes null to
		// Float.parseFloat, which throws and makes createImposition return null.
		Imposition imposition = new Imposition();

		// Page Size attributes
		imposition.sheetWidth = Float.parseFloat(node.getAttributeValue(SHEET_WIDTH_ATTRIBUTE));
		imposition.sheetHeight = Float.parseFloat(node.getAttributeValue(SHEET_HEIGHT_ATTRIBUTE));
		imposition.pageWidth = Float.parseFloat(node.getAttributeValue(PAGE_WIDTH_ATTRIBUTE));
		imposition.pageHeight = Float.parseFloat(node.getAttributeValue(PAGE_HEIGHT_ATTRIBUTE));
		imposition.pageBleed = Float.parseFloat(node.getAttributeValue(PAGE_BLEED_ATTRIBUTE));

		// scale the page size from page to jacket dimensions
		imposition.pageWidth *= RATIO_PAGE_JACKET;
		// Scaling happens before the sections are parsed so every book is built at jacket size.
		imposition.pageHeight *= RATIO_PAGE_JACKET;

		// parse section
		ArrayList<Node> sectionNodeList = node.getChildNodesList();

		ArrayList<Section> sectionList = new ArrayList<Section>(sectionNodeList.size());

		// Every child is parsed as a section; its element name is not checked.
		for (Node sectionNode : sectionNodeList) {
			sectionList.add(parseSection(sectionNode, bookprintxml, imposition.pageWidth, imposition.pageHeight,
					imposition.pageBleed));
		}

		imposition.sections = sectionList.toArray(new Section[sectionList.size()]);

		return imposition;
	}

	/**
	 * Builds one BookInfo per child node, but drops any book that fails to load, so the resulting
	 * array may be shorter than the child list or empty.
	 */
	private Section parseSection(Node node, String bookprintxml, float pageWidth, float pageHeight, float pageBleed) {

		Section section = new Section();

		section.ox = Float.parseFloat(node.getAttributeValue(ORIGIN_X_ATTRIBUTE));
		section.oy = Float.parseFloat(node.getAttributeValue(ORIGIN_Y_ATTRIBUTE));
		section.quarter = Integer.parseInt(node.getAttributeValue(QUARTER_ATTRIBUTE));

		ArrayList<Node> bookNodeList = node.getChildNodesList();

		ArrayList<BookInfo> bookList = new ArrayList<BookInfo>(bookNodeList.size());
		BookInfo bookinfo;

		for (Node bookNode : bookNodeList) {

			bookinfo = new BookInfo();

			// The node text is the invoice, used both as the order folder name and as the source
			// of the cover color code.
			bookinfo.invoice = bookNode.getText();
			String fromStr = bookNode.getAttributeValue(FROM_ATTRIBUTE);
			// to is read only when from is present; an even from shows a dialog but parsing
			// continues, and createPDF later skips that jacket because from is not 1.
			if (fromStr != null) {
				bookinfo.from = Integer.parseInt(fromStr);
				bookinfo.to = Integer.parseInt(bookNode.getAttributeValue(TO_ATTRIBUTE));

				if (bookinfo.from % 2 == 0) {
					JOptionPane.showMessageDialog(null, "from must be an odd number (from = nombre impair)");
				}
			}

			// get the book
			int width = (int) pageWidth;
			int height = (int) pageHeight;

			// With a bookprint string every book node builds from that same string, gets no photo
			// path and is marked nologo.
			if (bookprintxml != null) {
				// we create the book passing the bookprint.xml
				bookinfo.book = xmlToPDF.createBook(bookprintxml, width, height);
				if (bookinfo.book != null) {
					bookinfo.bookPhotoPath = null;
					bookinfo.pageCount = bookinfo.book.getPageCount();
					bookinfo.coverColor = getCoverColor(bookinfo.invoice);
					bookinfo.nologo = true;
					bookList.add(bookinfo); // skip book if cannot be created
				}
				else {
					System.out.println("Error - createBook from raw xml string");
				}
			}
			else {
				// we get photopath and book xml filename from the book path
				File orderFolder = new File(rootPathname, bookinfo.invoice);
				File file = new File(orderFolder, BOOK_XML_FILENAME);

				Project project = createProject(file, width, height);

				bookinfo.book = project != null ? project.getBaseBook() : null;

				if (bookinfo.book != null) {
					// we separate filename from the path
					String xmlname = file.getName();
					String absolutePath = file.getAbsolutePath();
					// Removes the file name's 13 characters from the end, leaving the folder path
					// with its trailing separator, e.g. /orders/X/bookprint.xml becomes
					// /orders/X/.
					bookinfo.bookPhotoPath = absolutePath.substring(0, absolutePath.length() - xmlname.length());
					bookinfo.pageCount = bookinfo.book.getPageCount();
					bookinfo.coverColor = getCoverColor(bookinfo.invoice);
					bookinfo.nologo = false;
					bookList.add(bookinfo); // skip book if cannot be created
				}
				else {
					System.out.println("Error - createBook <" + file.getAbsolutePath() + "> returns null");
				}
			}
		}

		section.bookinfo = bookList.toArray(new BookInfo[bookList.size()]);

		return section;
	}

	/**
	 * Loads the project from the file and, when that succeeds, wraps it in a new Project with the
	 * fixed size 559 by 432; a null load result is passed back unchanged.
	 */
	private Project createProject(File bookXmlFile, int pageWidth, int pageHeight) {
		System.out.println("creating book <" + bookXmlFile.getName() + ">");

		Project project = BookFactory.createProjectFromFile(bookXmlFile.getAbsolutePath());

		if (project != null) {
			// get image area from jacket images
			project = new Project(project, 559, 432);
		}

		return project;
	}

	/**
	 * Maps the invoice's two-digit code to a color: leather n, fabric 1n and smooth 2n share a
	 * color, 70 to 72 are vinyl, e.g. 12 gives (181, 0, 0). An unlisted code or any exception from
	 * reading the code falls through to white after a message.
	 */
	private Color getCoverColor(String invoice) {
		try {
			int colorcode = getColorCode(invoice);
			switch (colorcode) {
				case 0: // leather0
					return Color.white;
				case 1: // leather1
				case 11: // fabricCoutureSoie
				case 21: // smoothEcru
					return new Color(0xFF, 0xD8, 0x4A);
				case 2: // leather2
				case 12: // fabricRougeTomate
				case 22: // smoothRed
					return new Color(181, 0, 0);
				case 3: // leather3
				case 13: // fabricGrisVientNaissant
				case 23: // smoothStormGrey
					return new Color(85, 99, 143);
				case 4: // leather4
				case 14: // fabricMarineMarbree
				case 24: // smoothNavy
					return new Color(44, 50, 72);
				case 5: // leather5
				case 15: // fabricChaiseCuir
				case 25: // smoothFudgeBrown
					return new Color(145, 81, 44);
				case 6: // leather6
				case 16: // fabricBlancDeuil
				case 26: // smoothWhite
					return new Color(0xD9, 0xB7, 0x8E);
				case 7: // leather7
				case 17: // fabricNoirEclipse
				case 27: // smoothBlack
					return Color.black;
				case 70: // vinylBlack
					return Color.black;
				case 71: // vinylVanilla
					return Color.white;
				case 72: // vinylChocolate
					Color color1 = new Color(0x91, 0x51, 0x2c);
					return color1;
			}
		}
		catch (Exception e) {
			System.out
					.println("getCoverColor: the folder name do not respect the convention; can't identify cover type");
		}

		System.out.println("*** Cover Color Undefined ***");

		return Color.white;
	}

	// return the two-digit color code found at a fixed position in the invoice name
	private int getColorCode(String invoice) {
		// we skip 4 prefix characters unless the name starts with 0, 1 or 2
		int prefixIndex = invoice.charAt(0) == '0' || invoice.charAt(0) == '1'
				|| invoice.charAt(0) == '2' ? 0 : 4;

		String colorCodeStr = invoice.substring(23 + prefixIndex, 25 + prefixIndex);
		int colorCode = Integer.parseInt(colorCodeStr);
		return colorCode;
	}

	/**
	 * Returns true for every cover, so createPDF's filter only checks that the book is not null.
	 */
	private boolean isCustomCover(String coverID) {
		return true; // all covers are custom
	}

	// returns true if the document was written
	private boolean writePDF(Document pdfdoc) {

		if (pdfdoc != null) {

			pdfdoc.write();

			return true;

		}

		return false;
	}

	/**
	 * Draws coverPages[0] as the back panel, [1] as the spine and [2] as the front onto one sheet
	 * added to pdfdoc. The array needs at least three entries and index 2 must be a
	 * CustomCoverPage or the cast throws. Traced: x starts at 12 + 0 + 72 = 84, the spine starts
	 * at 84 + 580 = 664, and the front at 664 + 34 = 698, or 692 with the narrower spine; y is 54
	 * throughout.
	 */
	private void createCover(Document pdfdoc, Page[] coverPages, String bookPhotoPath, double textScaling,
			String invoiceNumber) {

		if (coverPages == null) {
			System.out.println("No Jacket Pages in " + bookPhotoPath);
			return;
		}

		int y = JACKET_BLEED_MARGIN + FOLD_MARGIN_Y;
		int x;

		com.ixvitec.xmltopdf.pdflib.Page pdfpage;

		// create page
		pdfpage = PdfFactory.createPage(JACKET_SHEET_WIDTH, JACKET_SHEET_HEIGHT, 0, true, false, false);

		x = LEFT_RIGHT_MARGIN + JACKET_BLEED_MARGIN + FOLD_MARGIN_X;

		// The sixth argument works out to 84 - 0 - 72 = 12, the left sheet margin.
		pdfpage.setOrigin(x, y, FRONTWIDTH, JACKET_PAGE_HEIGHT, 1234,
				x - JACKET_BLEED_MARGIN - FOLD_MARGIN_X, JACKET_BLEED_MARGIN, 652,
				559);

		xmlToPDF.drawPage(pdfpage, coverPages[0], bookPhotoPath, 1, 0, null, null,
				textScaling, null);

		// FRONTWIDTH_COUPE is 5 less than FRONTWIDTH, so the spine starts 5 units inside the
		// 585-wide back panel.
		x += FRONTWIDTH_COUPE;
		int spineWidth = SPINEWIDTH;

		CustomCoverPage coverPage = (CustomCoverPage) coverPages[2];

		// The front page's oversize flag decides the spine width: 34 when oversized, otherwise 28.
		if (coverPage.isOverSized()) {
			pdfpage.setOrigin(x, y, SPINEWIDTH, JACKET_PAGE_HEIGHT, 1234);
		}
		else {
			spineWidth = spineWidth - 6;
			pdfpage.setOrigin(x, y, spineWidth, JACKET_PAGE_HEIGHT, 1234);
		}

		xmlToPDF.drawPage(pdfpage, coverPages[1], bookPhotoPath,
				1, 0, null, null, textScaling, null);

		// The front panel starts right after the chosen spine width.
		x += spineWidth + JACKET_BLEED_MARGIN;

		pdfpage.setOrigin(x, y, FRONTWIDTH, JACKET_PAGE_HEIGHT, 1234,
				x - JACKET_BLEED_MARGIN, JACKET_BLEED_MARGIN, 652, 559);

		xmlToPDF.drawPage(pdfpage, coverPages[2], bookPhotoPath,
				1, 0, null, null, textScaling, null);

		pdfdoc.addPage(pdfpage);
	}

	// create a pdf file pdfFilename for the given impositionData
	private boolean createPDF(String pdfFilename, Imposition impositionData) throws Exception {

		Document pdfdoc = null;

		double textScaling = ECONO_FACTOR;

		boolean empty = true;

		// go through the job list, sheet after sheet
		for (Section section : impositionData.sections) {

			for (BookInfo bookinfo : section.bookinfo) {

				if (bookinfo.book != null && isCustomCover(bookinfo.book.getCover())) {
					// custom cover
					// 1) foldable case
					// 2) is this page within the range to be printed
					boolean printJacket = true;
					// A partial entry prints the jacket only when it starts at page 1, e.g. from 1
					// to 20 prints it and from 21 to 40 does not.
					boolean isPartialBookEntry = bookinfo.from != 0;
					if (isPartialBookEntry) {
						printJacket = bookinfo.from == 1;
					}
					if (printJacket) {
						if (pdfdoc == null) {
							pdfdoc = PdfFactory.createDocument(pdfFilename, "IxviTec XmlToPDF", "IxviTec",
									"", impositionData.sheetWidth, impositionData.sheetHeight, impositionData.pageWidth,
									impositionData.pageHeight);
						}

						createCover(pdfdoc, bookinfo.book.getCustomCoverPages(), bookinfo.bookPhotoPath, textScaling,
								bookinfo.invoice);

						empty = false;
					}
				}
			}
		}

		// When nothing was printed this returns true without writing; otherwise it returns
		// writePDF's result.
		return empty || writePDF(pdfdoc);
	}

	public CustomCoverEconoPDFImposition() {
		this(DEFAULT_ROOT_DIR_PATHNAME, DEFAULT_LOGO_PATHNAME, null);
	}

	/**
	 * A null or empty root leaves the static rootPathname as it was, and a missing logo path falls
	 * back to that root. The PDF library is switched to iText for the whole process, and a null
	 * font path keeps the previous static value.
	 */
	public CustomCoverEconoPDFImposition(String rootPathname, String logoAbsPath, String fontAbsPath) {

		System.out.println("  rootPathname = " + rootPathname);
		System.out.println("  logoAbsPath  = " + logoAbsPath);
		System.out.println("  fontAbsPath  = " + fontAbsPath);

		if (rootPathname != null && !rootPathname.isEmpty()) {
			CustomCoverEconoPDFImposition.rootPathname = rootPathname;
			XmlToPDFImposition.rootPathname = rootPathname;
		}

		if (logoAbsPath != null && !logoAbsPath.isEmpty()) {
			this.logoAbsPath = logoAbsPath;
		}
		else {
			this.logoAbsPath = CustomCoverEconoPDFImposition.rootPathname;
		}

		PdfFactory.library = PdfFactory.PdfLibrary.iText;

		if (fontAbsPath != null) {
			CustomCoverEconoPDFImposition.fontAbsPath = fontAbsPath;
			XmlToPDFImposition.fontAbsPath = fontAbsPath;
		}

	}

	/**
	 * Returns true whenever no exception is thrown, whatever createPDF returns; any exception is
	 * printed and gives false.
	 */
	public boolean create(String xmlFilename) {

		try {
			// get the xml string
			String xmlstring;

			xmlstring = BookFactory.getProjectString(xmlFilename);

			// parse the imposition xml file to get all needed info from it
			impositionData = createImposition(xmlstring);

			// These sizes replace the parsed ones, so the document and its pages use the jacket
			// sheet size whatever the XML says.
			impositionData.sheetWidth = JACKET_SHEET_WIDTH;
			impositionData.sheetHeight = JACKET_SHEET_HEIGHT;
			impositionData.pageWidth = JACKET_PAGE_WIDTH;
			impositionData.pageHeight = JACKET_PAGE_HEIGHT;

			// Drops the last four characters, assuming a four-character extension, e.g. batch.xml
			// becomes batch.pdf and the batch name batch.
			String pdfFilename = xmlFilename.substring(0, xmlFilename.length() - 4) + ".pdf";

			batchNameToPrint = new File(xmlFilename).getName();
			batchNameToPrint = batchNameToPrint.substring(0, batchNameToPrint.length() - 4);

			createPDF(pdfFilename, impositionData);
			return true;
		}
		catch (Exception e) {
			Utilities.printStack(e);
		}
		return false;
	}

	/**
	 * Builds the imposition from both strings and renders only the first book of the first
	 * section. pageNumber 2001 gives the back cover and 2003 the front; any other number, a failed
	 * parse or an empty first section gives null. Page sizes here stay the scaled XML values.
	 */
	public BufferedImage createPDFPageImageInMemory(String impositionXMLString, String bookprintXML,
			double outputImageScale, int pageNumber) throws Exception {

		Imposition impositionData = createImposition(impositionXMLString, bookprintXML);
		if (impositionData == null) {
			return null;
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024 * 1024);

		Document pdfdoc = PdfFactory.createDocument(outputStream, "IxviTec XmlToPDF", "IxviTec", "",
				impositionData.sheetWidth, impositionData.sheetHeight, impositionData.pageWidth,
				impositionData.pageHeight);

		com.ixvitec.xmltopdf.pdflib.Page pdfpage = PdfFactory.createPage(impositionData.pageWidth,
				impositionData.pageHeight, 0, false, false, false);

		if (impositionData.sections[0].bookinfo.length == 0) {
			return null;
		}
		Book book = impositionData.sections[0].bookinfo[0].book;

		double textScaling = ECONO_FACTOR;

		Page customCoverPage;

		// 2001: back cover, 2003: front cover
		if (pageNumber == 2001) {
			customCoverPage = book.getCustomCoverPage(CustomCover.Part.back);
		}
		else if (pageNumber == 2003) {
			customCoverPage = book.getCustomCoverPage(CustomCover.Part.front);
		}
		else {
			return null;
		}
		xmlToPDF.drawPage(pdfpage, customCoverPage, "", 1, 1, "", Color.RED, textScaling, null);

		pdfdoc.addPage(pdfpage);

		// The document writes into the in-memory stream, whose bytes are then read back as a PDF
		// file for rendering.
		xmlToPDF.writePDF(pdfdoc);
		outputStream.close();

		ByteBuffer buffer = ByteBuffer.wrap(outputStream.toByteArray());

		PDFFile pdffile = new PDFFile(buffer);

		PDFPage pdfPageToRender = pdffile.getPage(0);
		if (pdfPageToRender != null) {
			// Page points are turned into 300 dpi pixels times the scale, e.g. width 736 at scale
			// 1 gives 736 * 300 / 72 = 3066.67, truncated to 3066.
			int w = (int) (impositionData.pageWidth * 300 / 72 * outputImageScale);
			int h = (int) (impositionData.pageHeight * 300 / 72 * outputImageScale);

			BufferedImage pdfImage = (BufferedImage) pdfPageToRender.getImage(w, h, new Rectangle2D.Float(0, 0,
					impositionData.pageWidth, impositionData.pageHeight), null, true, true);

			return pdfImage;

		}
		return null;
	}

	@SuppressWarnings("unused")
	public static void main(String[] args) {

		Config.load(ConfigKeys.class, "/com/ixvitec/bookdesigner/config.properties");
		Config.initLog(null);

		if (args.length >= 1) {

			// An empty logo path counts as missing in the constructor, so the logo path falls back
			// to the root folder.
			String logoPathname = "";
			String rootPathname = null;
			String fontPathname = null;
			boolean proofingMode = false;

			if (args.length >= 2) {
				logoPathname = args[1];
			}

			if (args.length >= 3) {
				rootPathname = args[2];
			}

			if (args.length >= 4) {
				fontPathname = args[3];
			}

			if (args.length >= 5) {
				proofingMode = args[4].toLowerCase().equals("proofing");
			}

			if (rootPathname == null) {
				// we use the default pathname
				rootPathname = DEFAULT_ROOT_DIR_PATHNAME;
			}

			System.out.println("CustomCoverEconoPDFImposition v1.3");

			CustomCoverEconoPDFImposition tool = new CustomCoverEconoPDFImposition(rootPathname, logoPathname,
					fontPathname);

			tool.setProofingMode(proofingMode);

			tool.create(args[0]);
		}
		else {
			System.out
					.println("usage: CustomCoverEconoPDFImposition imposition.xml [logo_pathname root_folder_pathname font_abs_path]");
		}
	}

	private void setProofingMode(boolean proofing) {
		xmlToPDF.setProofingMode(proofing);
	}

	/**
	 * Ratio of sheet height to page height, 560 / 451 = 1.241685, raised by 0.1 percent to about
	 * 1.242927.
	 */
	public static double getBleedScale() {
		double bleedScale = ((double) JACKET_SHEET_HEIGHT) / JACKET_PAGE_HEIGHT;
		bleedScale *= 1.001; // add a bit so # pixel outside page (accounting
								// for clipping)
		return bleedScale;
	}

	/**
	 * index is 0 for the back cover and 2 for the front; any other page gives null. With the
	 * default bleed scale, height is 451 * 1.242927 = 560.56, width is 580 * 1.242927 = 720.90 and
	 * newY is (560.56 - 451) / 2 = 54.78.
	 */
	public static BoundingBox getFullBleedImageBoundingBox(int pageNumber, double bleedScale) {

		// -200 is the back cover page number
		int index = pageNumber - Page.CUSTOM_COVER_PAGE_OFFSET_NUMBER;

		double newHeight = JACKET_PAGE_HEIGHT * bleedScale;
		double newWidth = FRONTWIDTH_COUPE * bleedScale;

		double newY = (newHeight - JACKET_PAGE_HEIGHT) / 2;

		int foldX = (int) (FOLD_MARGIN_X );
		int foldY = (int) (FOLD_MARGIN_Y );

		float x, y;

		if (index == 0) { // back cover upper left corner
			// For the back, x = -0 - 72 - (720.90 - 652) = -140.90, placing the box's right part
			// over the back panel.
			float offX = (float) (newWidth - 652);
			x = (float) (-JACKET_BLEED_MARGIN - FOLD_MARGIN_X - offX);
			y = (float) -newY;

			return new BoundingBox(x, y, newWidth, newHeight);
		}
		else if (index == 2) { // right cover upper left corner
			x = 0.0f;
			y = (float) -newY;

			return new BoundingBox(x, y, newWidth, newHeight);
		}

		// The assert only fires with assertions enabled; otherwise the method returns null.
		assert (false);
		return null;
	}

}
