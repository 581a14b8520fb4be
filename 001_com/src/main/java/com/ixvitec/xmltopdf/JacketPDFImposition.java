package com.ixvitec.xmltopdf;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.JacketPage;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.book.XmlParseException;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Config;
import com.ixvitec.util.ConfigKeys;
import com.ixvitec.xmltopdf.pdflib.Document;
import com.ixvitec.xmltopdf.pdflib.Page;
import com.ixvitec.xmltopdf.pdflib.PdfFactory;
import com.room4me.xml.Node;
import com.room4me.xml.SmallXMLParser;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/*
 * JacketPDFImposition is a main class used to print a jacket sheet for each book
 * listed in the imposition file in input
 */
public class JacketPDFImposition {

	// Finishing parameters
	private static final int JACKET_INK_SPOT_SAFE = 0;

	public static final  int FRONTWIDTH = 830;
	public static final int FRONTWIDTH_COUPE = 822;

	public static final  int FLAPWIDTH = 274;
	public static final  int SPINEWIDTH = 34;

	public static final  int JACKET_PAGE_WIDTH = 2241;
	public static final  int JACKET_PAGE_HEIGHT = 647;

	public static final  int JACKET_SHEET_WIDTH = 2313;
	public static final  int JACKET_SHEET_HEIGHT = 720;

	// RATIO_PAGE_JACKET
	//
	// scales the imposition page size to the jacket page size
	private static final float RATIO_PAGE_JACKET = 1.0571896F;

	// Finishing parameters
	private static final int JACKET_BLEED_MARGIN = 0;

	private static final String DEFAULT_ROOT_DIR_PATHNAME = "C:\\MesDocuments\\ORDERS\\";

	private static final String BOOK_XML_FILENAME = "bookprint.xml";
	private static final String ORDERTXT_FILENAME = "order.txt";

	private static final int LOGO_PAGE_NUMBER = 1001;
	private static final int LOGO_WIDTH_PIXEL = 3300;
	private static final int LOGO_HEIGHT_PIXEL = 2550;
	private static final String DEFAULT_LOGO_PATHNAME = "logo_pinp.jpg";
	private static final String CENTRE_JAPONAIS_A_FR = "logo_cjp_eaton_fr.jpg";
	private static final String CENTRE_JAPONAIS_A_EN = "logo_cjp_eaton_en.jpg";
	private static final String READER_DIGEST_FR = "logo_reader_fr.jpg";
	private static final String READER_DIGEST_EN = "logo_reader_en.jpg";


	/****************************************************************************
	 * 
	 * XML tags and attributes definition
	 * 
	 ***************************************************************************/
	public static final String IMPOSITION_NODE = "Imposition";
	private static final String SECTION_NODE = "Section";
	private static final String BOOK_NODE = "Book";

	// Attributes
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

	private Imposition impositionData;
	private String logoAbsPath;

	public static String rootPathname;
	public static String fontAbsPath;

	private boolean printLogoOnEvenPageCount = true;
	private SectionPrintingStatus[] sectionPrintingStatus;

	/****************************************************************************
	 * Internal storage of imposition data
	 * 
	 ***************************************************************************/
	private class Imposition {
		float sheetWidth;
		float sheetHeight;
		float pageWidth;
		float pageHeight;
		float pageBleed;
		Section[] sections;
	}

	private class Section {
		BookInfo[] bookinfo;
		float ox;
		float oy;
		int quarter;
	}

	private class PageInfo {
		com.ixvitec.bookdesigner.book.Page page;
		int pageno;
		String bookPhotoPath;
		String sideTextPrefix;
		BookInfo bookinfo;
	}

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

	private class SectionPrintingStatus {
		int bookIndex;
		int nextPageToPrint;
	}

	/****************************************************************************
	 * createImposition - start point to create the imposition object
	 * 
	 * @param the
	 *            imposition XML string
	 * @return the Imposition object, null if error
	 * 
	 ***************************************************************************/
	public Imposition createImposition(String xmlstring) {
		Imposition data = null;
		SmallXMLParser XMLParser;
		try {
			XMLParser = new SmallXMLParser(xmlstring);
			Node rootnode = XMLParser.getRootNode();
			// First node must be a Imposition node
			if (!rootnode.getName().equals(IMPOSITION_NODE)) {
				throw new XmlParseException("Invalid book xml string: can't find <" + IMPOSITION_NODE + "> node at root level");
			}
			data = parseImposition(rootnode);
			// Free XML parser memory
			XMLParser = null;
		} catch (Exception e) {
			System.err.println("Problem parsing imposition XML string:");
			System.err.println(e.toString());
		}
		return data;
	}

	/****************************************************************************
	 * parseImposition
	 * 
	 * @param An
	 *            XML node
	 * @return The Imposition object built from the node.
	 * 
	 ***************************************************************************/
	private Imposition parseImposition(Node node) {
		Imposition imposition = new Imposition();
		imposition.sheetWidth = Float.parseFloat(node.getAttributeValue(SHEET_WIDTH_ATTRIBUTE));
		imposition.sheetHeight = Float.parseFloat(node.getAttributeValue(SHEET_HEIGHT_ATTRIBUTE));
		imposition.pageWidth = Float.parseFloat(node.getAttributeValue(PAGE_WIDTH_ATTRIBUTE));
		imposition.pageHeight = Float.parseFloat(node.getAttributeValue(PAGE_HEIGHT_ATTRIBUTE));
		imposition.pageBleed = Float.parseFloat(node.getAttributeValue(PAGE_BLEED_ATTRIBUTE));

		// Scaling happens before sections are parsed, so every book Project is built at the scaled
		// size. For example, a pagew of 612 becomes about 647.0. The jacket constants set later in
		// create() do not reach these books.
		imposition.pageWidth = imposition.pageWidth * RATIO_PAGE_JACKET;
		imposition.pageHeight = imposition.pageHeight * RATIO_PAGE_JACKET;

		ArrayList<Node> sectionNodeList = node.getChildNodesList();
		ArrayList<Section> sectionList = new ArrayList<Section>(sectionNodeList.size());
		for (Node sectionNode : sectionNodeList) {
			sectionList.add(parseSection(sectionNode, imposition.pageWidth, imposition.pageHeight, imposition.pageBleed));
		}
		imposition.sections = sectionList.toArray(new Section[sectionList.size()]);
		return imposition;
	}

	/****************************************************************************
	 * parseSection
	 * 
	 * @param An
	 *            XML node
	 * @return The Section found in the XML node, with its books.
	 * 
	 ***************************************************************************/
	private Section parseSection(Node node, float pageWidth, float pageHeight, float pageBleed) {
		Section section = new Section();
		section.ox = Float.parseFloat(node.getAttributeValue(ORIGIN_X_ATTRIBUTE));
		section.oy = Float.parseFloat(node.getAttributeValue(ORIGIN_Y_ATTRIBUTE));
		section.quarter = Integer.parseInt(node.getAttributeValue(QUARTER_ATTRIBUTE));

		ArrayList<Node> bookNodeList = node.getChildNodesList();
		ArrayList<BookInfo> bookList = new ArrayList<BookInfo>(bookNodeList.size());
		for (Node bookNode : bookNodeList) {
			// Create book from file
			BookInfo bookinfo = new BookInfo();
			bookinfo.invoice = bookNode.getText();
			String fromStr = bookNode.getAttributeValue(FROM_ATTRIBUTE);
			if (fromStr != null) {
				bookinfo.from = Integer.parseInt(fromStr);
				// "to" is read only when "from" is present. A missing or non-numeric value throws,
				// and createImposition then returns null for the whole file.
				bookinfo.to = Integer.parseInt(bookNode.getAttributeValue(TO_ATTRIBUTE));
				// The dialog only warns. The entry is still parsed and kept with its even "from".
				if ((bookinfo.from % 2) == 0) {
					// an even "from" is not allowed
					JOptionPane.showMessageDialog(null, "from must be an odd number (from = nombre impair)");
				}
			}
			// Truncates toward zero: 647.0 gives 647, and 646.99 gives 646.
			int width = (int) pageWidth;
			int height = (int) pageHeight;
			// rootPathname is static and set by the constructor. If it was never set, the invoice
			// folder is resolved on its own.
			File orderFolder = new File(rootPathname, bookinfo.invoice);
			File file = new File(orderFolder, BOOK_XML_FILENAME);
			Project project = createProject(file, width, height);
			bookinfo.book = project != null ? project.getBaseBook() : null;
			// Check for errors and add Book to list
			if (bookinfo.book != null) {
				// extract path from xml file
				String xmlname = file.getName();
				String absolutePath = file.getAbsolutePath();
				// Keeps the folder path with its trailing separator, e.g.
				// ".../ORDERS/X/bookprint.xml" gives ".../ORDERS/X/".
				bookinfo.bookPhotoPath = absolutePath.substring(0, absolutePath.length() - xmlname.length());
				// info on book type
				bookinfo.pageCount = bookinfo.book.getPageCount();
				bookinfo.coverColor = getCoverColor(bookinfo.invoice);
				bookinfo.nologo = false;
				bookList.add(bookinfo);
			} else {
				// Failed books are dropped, so section.bookinfo can be shorter than the list of
				// Book nodes.
				System.out.println("Error - createBook <" + file.getAbsolutePath() + "> returns null");
			}
		}
		section.bookinfo = bookList.toArray(new BookInfo[bookList.size()]);
		return section;
		}

	/****************************************************************************
	 * createProject
	 * 
	 * @param The
	 *            photo book xml file, the page width and height
	 * @return a Project object, null if it can't be created.
	 * 
	 ***************************************************************************/
	private Project createProject(File bookXmlFile, int pageWidth, int pageHeight) {
		System.out.println("creating book <" + bookXmlFile.getName() + ">");
		Project project = BookFactory.createProjectFromFile(bookXmlFile.getAbsolutePath());
		if (project != null) {
			return new Project(project, pageWidth, pageHeight);
		} else {
			return null;
		}
	}

	/****************************************************************************
	 * getCoverColor
	 * 
	 * @param The
	 *            photo book's folder name
	 * @return a Color object.
	 * 
	 ***************************************************************************/
	private Color getCoverColor(String invoice) {

		int color = 0;

		try {
			// the color code is at the 23th -> 24th position
			int prefix = 0;
			// Invoices starting with 0, 1 or 2 hold the code at indexes 23-24; any other first
			// character moves it to 27-28.
			if ((invoice.charAt(0) == '0') || (invoice.charAt(0) == '1') || (invoice.charAt(0) == '2')) {
				prefix = 0;
			} else {
				// the color code is shifted by 4 characters
				prefix = 4;
			}
			String colorStr = invoice.substring(23 + prefix, 25 + prefix);
			color = Integer.parseInt(colorStr);

			// Codes 1-7, 11-17 and 21-27 share one colour per last digit. Any code not listed
			// falls through to white.
			switch (color) {
			case 0:
				// print white jacket
				return Color.white;
			case 1:
			case 11:
			case 21: {
				return new Color(0xFF, 0xD8, 0x4A);
			}
			case 2:
			case 12:
			case 22: {
				return new Color(0xB5, 0x00, 0x00);
			}
			case 3:
			case 13:
			case 23: {
				return new Color(0x55, 0x63, 0x8F);
			}
			case 4:
			case 14:
			case 24: {
				return new Color(0x2C, 0x32, 0x48);
			}
			case 5:
			case 15:
			case 25: {
				return new Color(0x91, 0x51, 0x2C);
			}
			case 6:
			case 16:
			case 26: {
				return new Color(0xD9, 0xB7, 0x8E);
			}
			case 7:
			case 17:
			case 27: {
				return Color.black;
			}
			case 70: {
				return Color.black;
			}
			case 71: {
				return Color.white;
			}
			case 72: {
				Color color2 = new Color(0x91, 0x51, 0x2C);
				return color2;
			}
			}
		} catch (Exception e) {
			// A short or non-numeric invoice lands here and also yields white.
			System.out.println("getCoverColor: the folder name do not respect the convention; can't identify cover type");
		}
		System.out.println("*** Cover Color Undefined ***");
		return Color.white;
	}

	private int getColorCode(String invoice) {
		// get color code from invoice number
		int prefix = 0;
		if ((invoice.charAt(0) == '0') || (invoice.charAt(0) == '1') || (invoice.charAt(0) == '2')) {
			prefix = 0;
		} else {
			// the color code is shifted by 4 characters
			prefix = 4;
		}
		String colorStr = invoice.substring(23 + prefix, 25 + prefix);
		int colorCode = Integer.parseInt(colorStr);
		return colorCode;
	}


	/****************************************************************************
	 * isJacket
	 * 
	 * @param InvoiceNumber
	 * @return True of False depending if jacket is printed or not.
	 * 
	 ***************************************************************************/
	private boolean isJacket(String invoice) {
		// color codes 20 to 29 have a jacket
		int libraryId = getColorCode(invoice);
		// Unlike getCoverColor, getColorCode catches nothing, so a short invoice throws out of
		// createPDF and create() returns false.
		return (libraryId >= 20) && (libraryId <= 29);
	}

	/****************************************************************************
	 * setPageOrigin
	 * 
	 * @param The
	 *            PdfPage object, the Imposition object, the section number, the
	 *            page number
	 * 
	 ***************************************************************************/
	private void setPageOrigin(Page pdfpage, Imposition data, int section, int pageno) {
		float ox = 0.0f, oy = 0.0f;
		int quarter = 0;
		// Odd page numbers use their own section. Even pages use the mirrored quarter (1 and 2
		// swap, 3 and 4 swap) and the origin of section index 1, 0, 3 or 2. This needs four
		// sections ordered by quarter.
		boolean leftSideOfPage = (pageno % 2) == 1;
		if (leftSideOfPage) {
			quarter = data.sections[section].quarter;
			ox = data.sections[section].ox;
			oy = data.sections[section].oy;
		} else {
			int swapsection = section;
			// swap Quarter and Origin parameters - at this time quarter contain section info
			quarter = data.sections[section].quarter;
			// A quarter outside 1-4 keeps its own section and quarter.
			switch (quarter) {
			case 1:
				quarter = 2;
				swapsection = 1;
				break;
			case 2:
				quarter = 1;
				swapsection = 0;
				break;
			case 3:
				quarter = 4;
				swapsection = 3;
				break;
			case 4:
				quarter = 3;
				swapsection = 2;
				break;
			}
			ox = data.sections[swapsection].ox;
			oy = data.sections[swapsection].oy;
		}
		pdfpage.setOrigin(ox, oy, quarter);
	}

	/****************************************************************************
	 * createPDFDocument - create a PdfDocument object
	 * 
	 * @param The
	 *            pdf absolute pathname, the book name, the sheet and page sizes
	 * @return A pdf Document object
	 * 
	 ***************************************************************************/
	private Document createPDFDocument(String pdfPathname, String bookname, double width, double height, double pageWidth, double pageHeight)
			throws Exception {
		return PdfFactory.createDocument(pdfPathname, "IxviTec XmlToPDF", "IxviTec", bookname, width, height, pageWidth, pageHeight);
	}

	/****************************************************************************
	 * writePDF - commit to write on disk a pdf file
	 * 
	 * @return true if success, false in case error
	 * 
	 ***************************************************************************/
	private boolean writePDF(Document pdfdoc) {
		// A null document means nothing was created, and nothing is written.
		if (pdfdoc != null) {
			pdfdoc.write();
			return true;
		}
		return false;
	}

	private int getPageCount(String invoiceNumber) {
		// A null invoice gives 100 and a non-numeric tail gives 99. An invoice shorter than 3
		// characters throws. For example, "...048" gives 48.
		int pageCount = 100;
		if (invoiceNumber != null) {
			// the page count is in the last 3 characters
			int length = invoiceNumber.length();
			String pageCountStr = invoiceNumber.substring(length - 3);
			try {
				pageCount = Integer.parseInt(pageCountStr);
			} catch (NumberFormatException e) {
				pageCount = 99;
			}
		}
		return pageCount;
	}


	/****************************************************************************
	 * createJacket - create a jacket sheet with five pages on one page
	 * 
	 ***************************************************************************/
	private void createJacket(Document pdfdoc, com.ixvitec.bookdesigner.book.Page[] jacketPages, String bookPhotoPath, double textScaling, String invoiceNumber) {
		if (jacketPages == null) {
			System.out.println("No Jacket Pages in " + bookPhotoPath);
		} else {
			// create a page of 2313 x 720
			int margin = JACKET_BLEED_MARGIN; // default Bleed margin
			// offset of the jacket on the sheet
			int y = 36;

			final Page pdfpage = PdfFactory.createPage(JACKET_SHEET_WIDTH, JACKET_SHEET_HEIGHT, 0, true, false, false);
			// Set origin for each page
			int x = 36;
			// set origin of Front flap
			pdfpage.setOrigin(x, y, FLAPWIDTH, JACKET_PAGE_HEIGHT, 1234);

			xmlToPDF.drawPage(pdfpage, jacketPages[0], bookPhotoPath, 1, 0, null, null, textScaling, null);
			// The barcode is drawn while the front flap origin is the current origin.
			pdfpage.drawJacketBarcode(invoiceNumber);

			x += FLAPWIDTH;
			// The panel is 830 wide but x advances by FRONTWIDTH_COUPE (822), so the next panel
			// starts 8 units before this one's area ends.
			pdfpage.setOrigin(x, y, FRONTWIDTH, JACKET_PAGE_HEIGHT, 1234, x - 0, y, FRONTWIDTH_COUPE, -1);

			xmlToPDF.drawPage(pdfpage, jacketPages[1], bookPhotoPath, 1, 0, null, null, textScaling, null);
			x += FRONTWIDTH_COUPE;
			// set origin of spine cover
			// if book is smaller, spine is smaller
			int widthSpine = SPINEWIDTH;
			// jacketPages must hold at least five pages, and index 2 must be a JacketPage or this
			// cast throws.
			JacketPage jacketPage = (JacketPage) jacketPages[2];
			if (jacketPage.isOverSizedJacket()) {
				// On the sheet, x runs 36 (front flap), 310 (front), 1132 (spine), then 1166 or
				// 1160 (back) and 1988 or 1982 (back flap). With the 34 spine the last panel ends
				// at 2262 on the 2313-wide sheet.
				pdfpage.setOrigin(x, y, widthSpine, JACKET_PAGE_HEIGHT, 1234);
			} else {
				widthSpine = 28;
				pdfpage.setOrigin(x, y, widthSpine, JACKET_PAGE_HEIGHT, 1234);
			}
			xmlToPDF.drawPage(pdfpage, jacketPages[2], bookPhotoPath, 1, 0, null, null, textScaling, null);

			x += widthSpine + (margin);
			// set origin of Back cover
			pdfpage.setOrigin(x, y, FRONTWIDTH, JACKET_PAGE_HEIGHT, 1234, x - 0, y, FRONTWIDTH_COUPE, -1);

			xmlToPDF.drawPage(pdfpage, jacketPages[3], bookPhotoPath, 1, 0, null, null, textScaling, null);
			x += FRONTWIDTH_COUPE;
			// set origin of Back flap cover
			pdfpage.setOrigin(x, y, FLAPWIDTH, JACKET_PAGE_HEIGHT, 1234);

			xmlToPDF.drawPage(pdfpage, jacketPages[4], bookPhotoPath, 1, 0, null, null, textScaling, null);

			// draw marque de coupe
			pdfpage.marqueDeCoupeJacket(widthSpine, invoiceNumber, batchNameToPrint);

			// add page to the pdf file
			pdfdoc.addPage(pdfpage);
		}
	}

	/****************************************************************************
	 * createPDF - the Start point to send pdf to a printer
	 * 
	 * @param The
	 *            pdf absolute pathname, the Imposition object
	 * @return true if success, false in case error
	 * 
	 ***************************************************************************/
	private boolean createPDF(String pdfFilename, Imposition impositionData) throws Exception {
		Document pdfdoc = null;

		// text font scaling
		double textScaling = 1.0375816993464053;
		boolean emptyFile = true;
		for (Section section : impositionData.sections) {
			// for all books in the section
			for (BookInfo bookinfo : section.bookinfo) {
				if (bookinfo.book != null) {
					// print jacket for each book that has one
					if (isJacket(bookinfo.invoice)) {
						boolean printJacket = true;
						// An entry without a "from" attribute has from == 0 and counts as a whole
						// book. For a book split over several entries, only the entry starting at
						// page 1 prints the jacket, so each book gets one jacket.
						boolean isPartialBookEntry = bookinfo.from != 0;
						if (isPartialBookEntry) {
							printJacket = bookinfo.from == 1;
						}
						if (printJacket) {
							// The document is created on the first printed jacket, so an
							// imposition with no jacket books never opens a PDF file.
							if (pdfdoc == null) {
								// Need to create a document for our book
								pdfdoc = PdfFactory.createDocument(pdfFilename, "IxviTec XmlToPDF", "IxviTec", "", impositionData.sheetWidth,
										impositionData.sheetHeight, impositionData.pageWidth, impositionData.pageHeight);
							}
							createJacket(pdfdoc, bookinfo.book.getJacketPages(), bookinfo.bookPhotoPath, textScaling, bookinfo.invoice);

							emptyFile = false;
						}
					}

				}
			}
		}
		// When nothing was printed, the short-circuit skips writePDF, no file is written, and the
		// result is still true.
		return emptyFile || writePDF(pdfdoc);
		}

	private String batchNameToPrint;
	private XmlToPDF xmlToPDF = new XmlToPDF();

	/****************************************************************************
	 * JacketPDFImposition
	 * 
	 * @param The
	 *            root folder, the logo and the font paths
	 * 
	 ***************************************************************************/
	public JacketPDFImposition() {
		this(DEFAULT_ROOT_DIR_PATHNAME, DEFAULT_LOGO_PATHNAME, null);
	}

	public JacketPDFImposition(String rootPathname, String logoAbsPathname, String fontAbsPathname) {
		System.out.println("  rootPathname = " + rootPathname);
		System.out.println("  logoAbsPath  = " + logoAbsPathname);
		System.out.println("  fontAbsPath  = " + fontAbsPathname);
		// Override parameters from arguments
		if ((rootPathname != null) && !rootPathname.isEmpty()) {
			JacketPDFImposition.rootPathname = rootPathname;
			XmlToPDFImposition.rootPathname = rootPathname;
		}
		if ((logoAbsPathname != null) && !logoAbsPathname.isEmpty()) {
			this.logoAbsPath = logoAbsPathname;
		}
		else {
			// With no logo given, the root folder path is used in its place, and it may still be
			// null.
			this.logoAbsPath = JacketPDFImposition.rootPathname;
		}

		// Selects iText for every PdfFactory call in this process.
		PdfFactory.library = PdfFactory.PdfLibrary.iText;
		// Unlike the root path, an empty font path is still applied; only null is ignored.
		if (fontAbsPathname != null) {
			JacketPDFImposition.fontAbsPath = fontAbsPathname;
			XmlToPDFImposition.fontAbsPath = fontAbsPathname;
		}
	}

	/****************************************************************************
	 * create
	 * 
	 * @return true if successful, false otherwise
	 * 
	 ***************************************************************************/
	public boolean create(String xmlFilename) {
		try {
			String xmlstring = BookFactory.getProjectString(xmlFilename);
			impositionData = createImposition(xmlstring);
			if (impositionData == null) {
				return false;
			}
			// jacket sheet and page sizes override the imposition file
			impositionData.sheetWidth = JACKET_SHEET_WIDTH;
			impositionData.sheetHeight = JACKET_SHEET_HEIGHT;
			impositionData.pageWidth = JACKET_PAGE_WIDTH;
			impositionData.pageHeight = JACKET_PAGE_HEIGHT;

			// Change extension .xml to .pdf
			String pdfFilename = xmlFilename.substring(0, xmlFilename.length() - 4) + ".pdf";
			// Extract the book name from the xml filename
			batchNameToPrint = new File(xmlFilename).getName();
			batchNameToPrint = batchNameToPrint.substring(0, batchNameToPrint.length() - 4);
			// batchNameToPrint must be set before this call because createJacket prints it with
			// the cut marks. The boolean from createPDF is not used; only an exception makes
			// create() return false.
			createPDF(pdfFilename, impositionData);

			return true;

		} catch (Exception e) {
			Utilities.printStack(e);
			return false;
		}
	}

	public static void main(String[] args)

	{

		Config.load(ConfigKeys.class, "/com/ixvitec/bookdesigner/config.properties");
		Config.initLog(null);
		if (args.length >= 1) {

			// Defaults to "", so the constructor falls back to the root folder for the logo.
			String logoAbsPathname = "";
			String rootPathname = null;
			String fontAbsPathname = null;
			boolean proofingMode = false;

			if (args.length >= 2) {
				logoAbsPathname = args[1];
			}
			if (args.length >= 3) {
				rootPathname = args[2];
			}
			if (args.length >= 4) {
				fontAbsPathname = args[3];
			}
			if (args.length >= 5) {
				// Any letter case of "proofing" turns proofing mode on, and any other value turns
				// it off.
				proofingMode = args[4].toLowerCase().equals("proofing");
			}

			if (rootPathname == null) {
				rootPathname = "C:\\MesDocuments\\ORDERS\\";
			}
			System.out.println("JacketPDFImposition v1.3");
			JacketPDFImposition tool = new JacketPDFImposition(rootPathname, logoAbsPathname, fontAbsPathname);
			tool.setProofingMode(proofingMode);
			tool.create(args[0]);
		} else {
			System.out.println("usage: JacketPDFImposition imposition.xml [logo_pathname root_folder_pathname font_abs_path]");
		}
	}

	/**
	 * set the proofing mode to display internal additional information. should be set to false to produce files for the manufacturers, and to true
	 * to do color proof
	 * 
	 * @param proofingMode
	 */
	private void setProofingMode(boolean proofingMode) {
		xmlToPDF.setProofingMode(proofingMode);
	}


}
