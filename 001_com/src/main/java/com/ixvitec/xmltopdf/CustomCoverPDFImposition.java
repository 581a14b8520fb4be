/*
 * Builds print-ready PDF jacket sheets for custom book covers from an imposition XML that lists
 * sections of order entries. Each entry becomes a Book, built either from the order folder's
 * bookprint.xml or from a supplied book XML string. create reads the imposition file and parses it
 * through createImposition, parseImposition and parseSection into Imposition, Section and BookInfo
 * records. createPDF then gives each printable book one wide sheet carrying its back, spine and
 * front pages through createCover, and writes the document once. createPDFPageImageInMemory
 * instead draws a single cover page into an in-memory PDF and rasterises it. The constructor sets
 * static root and font paths that are shared with XmlToPDFImposition, so construct an instance
 * before parsing order folders.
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

public class CustomCoverPDFImposition
{
	private static final int JACKET_INK_SPOT_SAFE = 0;  // in points
	
	/**
	 * Horizontal jacket geometry in points, as used by createCover: the back page is drawn
	 * FRONTWIDTH wide, but the next part starts only FRONTWIDTH_COUPE further right, so the back's
	 * drawn width reaches 8 points past that start.
	 */
	public static final int FRONTWIDTH = 830;
	public static final int FRONTWIDTH_COUPE = 822;
	public static final int FRONTWIDTH_COUPE_BACKGROUND = 894;
	/**
	 * Spine width used when the front cover page is oversized; otherwise createCover narrows it by
	 * 6 to 28.
	 */
	public static final int SPINEWIDTH = 34;
	public static final int JACKET_BLEED_MARGIN = 0; // in points
	public static final int FOLD_MARGIN_X = 72; // in points
	public static final int LEFT_RIGHT_MARGIN = 18; // in points
	/**
	 * The page is 36 points narrower than the sheet, i.e. 1858 - 2 * 18.
	 */
	public static final int JACKET_PAGE_WIDTH = 1822; // in points 
	public static final int JACKET_PAGE_HEIGHT = 639; // in points 
	public static final int JACKET_SHEET_WIDTH = 1858; // in points
	public static final int JACKET_SHEET_HEIGHT = 720; // in points
	public static final int FOLD_MARGIN_Y = 40; // in points

	// scales the page size read from the imposition xml
	private static final float RATIO_PAGE_JACKET = 1.0441177F;
	
	/**
	 * Root folder used when neither constructor nor command line supplies one; order folders are
	 * resolved beneath it by invoice name.
	 */
	private static final String DEFAULT_ROOT_DIR_PATHNAME = "C:\\MesDocuments\\ORDERS\\";

	/**
	 * Book description file expected inside each order folder.
	 */
	private static final String BOOK_XML_FILENAME = "bookprint.xml";
	private static final String DEFAULT_LOGO_PATHNAME = "logo_pinp.jpg";
	
	/**
	 * Only the root node name is checked; section and book children are taken in order whatever
	 * their names.
	 */
	public static final String IMPOSITION_NODE	= "Imposition";
	private static final String SECTION_NODE	= "Section";
	private static final String BOOK_NODE		= "Book";
	
	public static final String NAME_ATTRIBUTE		  = "name";
	public static final String SHEET_WIDTH_ATTRIBUTE  = "sheetw";
	public static final String SHEET_HEIGHT_ATTRIBUTE = "sheeth";
	public static final String PAGE_WIDTH_ATTRIBUTE	  = "pagew";
	public static final String PAGE_HEIGHT_ATTRIBUTE  = "pageh";
	public static final String PAGE_BLEED_ATTRIBUTE	  = "pagebleed";
	public static final String ORIGIN_X_ATTRIBUTE	  = "ox";
	public static final String ORIGIN_Y_ATTRIBUTE	  = "oy";
	public static final String QUARTER_ATTRIBUTE	  = "quarter";
    /**
     * Optional page range on a book entry; when present the entry is partial and only the part
     * starting at page 1 prints a jacket.
     */
    public static final String FROM_ATTRIBUTE         = "from";
    public static final String TO_ATTRIBUTE           = "to";

    private Imposition   impositionData;
    private String       logoAbsPath;

    /**
     * Static, so every instance shares it; the constructor keeps the earlier value when given null
     * or empty.
     */
    public static String     rootPathname;

    public static String     fontAbsPath;
	
	private boolean      printLogoOnEvenPageCount = true;
    private String       batchNameToPrint;
    private SectionPrintingStatus[] sectionPrintingStatus;
	
    private class SectionPrintingStatus
    {
    	int bookIndex;
    	int nextPageToPrint;
    }
    
	private class PageInfo
	{
		Page     page;
		int      pageno;
		String   bookPhotoPath;
		String   sideTextPrefix;
		BookInfo bookinfo;
	}
	
	/**
	 * Per-entry data; invoice is the book node's text and also drives the cover colour code. from
	 * and to stay 0 when the entry has no range.
	 */
	private class BookInfo
	{
		Book    book;
		String  invoice;
		String  bookPhotoPath;
		int     pageCount;
		Color   coverColor;
		boolean nologo;
		int     from;
		int     to;
	}
	
	private class Section
	{
		BookInfo[] bookinfo;
		float ox;
		float oy;
		int   quarter;
	}
	
	/**
	 * The four dimensions parsed from the XML are overwritten with the jacket constants by
	 * createImposition, while pageBleed keeps its parsed value.
	 */
	private class Imposition
	{
		float sheetWidth;
		float sheetHeight;
		float pageWidth;
		float pageHeight;
		float pageBleed;
		
		Section[] sections;
	}

	/**
	 * Prepares the data for imposition PDF generation
	 * @param xmlstring raw xml for 'imposition' document
	 * @return initialized Imposition structure
	 */
	public Imposition createImposition(String xmlstring)
    {
		return createImposition(xmlstring, null);
	}

	/**
	 * Single renderer shared by book creation and every drawPage call; proofing mode is set on it
	 * from main.
	 */
	private XmlToPDF xmlToPDF = new XmlToPDF();

	/**
	 * When bookprintxml is non-null, every book entry is built from that one string instead of its
	 * order folder. Any exception while parsing (missing or non-numeric attribute, wrong root) is
	 * printed and turns into a null result, which callers must check.
	 */
	public Imposition createImposition(String xmlstring, String bookprintxml)
    {
		Imposition data = null;

		try {
			SmallXMLParser XMLParser = new SmallXMLParser(xmlstring);
			Node rootnode = XMLParser.getRootNode();
			if (!rootnode.getName().equals(IMPOSITION_NODE))
				throw new XmlParseException("Invalid book xml string: can't find <Imposition> node at root level");
			data = parseImposition(rootnode, bookprintxml);
            // Replaces the parsed and scaled sizes, so the sheet and page sizes handed to the PDF
            // document are always the fixed jacket sizes.
            data.sheetWidth  = JACKET_SHEET_WIDTH;
            data.sheetHeight = JACKET_SHEET_HEIGHT;
            data.pageWidth   = JACKET_PAGE_WIDTH;
            data.pageHeight  = JACKET_PAGE_HEIGHT;
			XMLParser = null;
		}
		catch (Exception e) {
			System.err.println("Problem parsing imposition XML string:");
			System.err.println(e.toString());
		}
		
		return data;
	}

	private Imposition parseImposition(Node node, String bookprintxml)
	{
		Imposition imposition = new Imposition();
		imposition.sheetWidth  = Float.parseFloat(node.getAttributeValue(SHEET_WIDTH_ATTRIBUTE));
		imposition.sheetHeight = Float.parseFloat(node.getAttributeValue(SHEET_HEIGHT_ATTRIBUTE));
		imposition.pageWidth   = Float.parseFloat(node.getAttributeValue(PAGE_WIDTH_ATTRIBUTE));
		imposition.pageHeight  = Float.parseFloat(node.getAttributeValue(PAGE_HEIGHT_ATTRIBUTE));
		imposition.pageBleed   = Float.parseFloat(node.getAttributeValue(PAGE_BLEED_ATTRIBUTE));
		
		// Scaling happens before the sections are parsed, so parseSection receives the scaled page
		// size.
		imposition.pageWidth  *= RATIO_PAGE_JACKET;
		imposition.pageHeight *= RATIO_PAGE_JACKET;
		
		ArrayList<Node> sectionNodeList = node.getChildNodesList();

		ArrayList<Section> sectionList = new ArrayList<Section>(sectionNodeList.size());
		for (Node sectionNode : sectionNodeList) {
			sectionList.add(parseSection(sectionNode, bookprintxml, imposition.pageWidth, imposition.pageHeight, imposition.pageBleed));				
		}
		imposition.sections = sectionList.toArray(new Section[sectionList.size()]);
		
		return imposition;
	}

	private Section parseSection(Node node, String bookprintxml, 
								    float pageWidth, float pageHeight, 
								    float pageBleed)
	{
		Section section = new Section();
		section.ox      = Float.parseFloat(node.getAttributeValue(ORIGIN_X_ATTRIBUTE));
		section.oy      = Float.parseFloat(node.getAttributeValue(ORIGIN_Y_ATTRIBUTE));
		section.quarter = Integer.parseInt (node.getAttributeValue(QUARTER_ATTRIBUTE));
		
		ArrayList<Node> bookNodeList = node.getChildNodesList();
		
		ArrayList<BookInfo> bookList = new ArrayList<BookInfo>(bookNodeList.size());
		for (Node bookNode : bookNodeList) {
			BookInfo bookinfo = new BookInfo();
			bookinfo.invoice  = bookNode.getText();

            // Integer.parseInt throws on a missing "to" when "from" is present, which aborts the
            // whole imposition parse.
            String fromStr = bookNode.getAttributeValue(FROM_ATTRIBUTE);
            if(fromStr!=null) {
                bookinfo.from = Integer.parseInt(fromStr);
                bookinfo.to = Integer.parseInt(bookNode.getAttributeValue(TO_ATTRIBUTE));
                // An even start only raises a dialog; parsing continues and that entry then prints
                // no jacket in createPDF, since only from == 1 does.
                if(bookinfo.from % 2 ==0 ) {
                    JOptionPane.showMessageDialog(null, "from must be an odd number (from = nombre impair)");
                }
            }

			int width  = (int)pageWidth;
			int height = (int)pageHeight;

			if (bookprintxml != null) {
				// Book source from a raw XML string has no photo folder, so image paths stay null
				// and the entry is marked nologo.
				bookinfo.book = xmlToPDF.createBook(bookprintxml, -1, -1);
				if (bookinfo.book != null) {
					bookinfo.bookPhotoPath = null;
					bookinfo.pageCount     = bookinfo.book.getPageCount();
					bookinfo.coverColor    = getCoverColor(bookinfo.invoice);
					bookinfo.nologo        = true;
					bookList.add(bookinfo);
				} else {
					System.out.println("Error - createBook from raw xml string");
				}
			} else {
				// Resolves rootPathname/invoice/bookprint.xml; with a null rootPathname, File
				// treats the invoice as a relative path.
				File orderFolder = new File(rootPathname, bookinfo.invoice);
				File file = new File(orderFolder, BOOK_XML_FILENAME);
				Project project = createProject(file, width, height);
				bookinfo.book = project != null ? project.getBaseBook() : null;
				if (bookinfo.book != null) {
					// isolate the path from the filename
					String xmlname = file.getName();
					String absolutePath = file.getAbsolutePath();
					// Keeps the folder path including its trailing separator, e.g.
					// ".../ORDERS/X/bookprint.xml" gives ".../ORDERS/X/", so drawPage can append
					// image names.
					bookinfo.bookPhotoPath = absolutePath.substring(0, absolutePath.length()-xmlname.length());

					bookinfo.pageCount  = bookinfo.book.getPageCount();
					bookinfo.coverColor = getCoverColor(bookinfo.invoice);
					bookinfo.nologo     = false;
					bookList.add(bookinfo);
				} else {
					System.out.println("Error - createBook " + "<" + file.getAbsolutePath()+">" + " returns null");
				}
			}
		}
		section.bookinfo = bookList.toArray(new BookInfo[bookList.size()]);
		
		return section;
	}

	private Project createProject(File bookXmlFile, int pageWidth, int pageHeight) {
		System.out.println("creating book <" + bookXmlFile.getName() + ">");
		Project project = BookFactory.createProjectFromFile(bookXmlFile.getAbsolutePath());
		return project;
	}

	/**
	 * Maps the two-digit code from the invoice to a colour; codes n, 10+n and 20+n for n from 1 to
	 * 7 share a colour. Any parse failure (short name, non-digits, empty or null invoice) is
	 * caught, and any unmatched code also falls through, both giving white.
	 */
	private Color getCoverColor(String invoice)
	{
		try {
			switch(getColorCode(invoice)) {
				case 0: return Color.white;
				case 1:
				case 11:
				case 21: return new Color(255,216,74);
				case  2:
				case 12:
				case 22: return new Color(181,0,0);
				case  3:
				case 13:
				case 23: return new Color(85,99,143);
				case 4:
				case 14:
				case 24: return new Color(44,50,72);
				case 5:
				case 15:
				case 25: return new Color(145,81,44);
				case 6:
				case 16:
				case 26: return new Color(217,183,142);
				case 7:
				case 17:
				case 27: return Color.black;
				case 70: return Color.black;
				case 71: return Color.white;
				case 72: return new Color(145,81,44);
			}

		} catch(Exception e) {
			System.out.println("getCoverColor: the folder name do not respect the convention; can't identify cover type");
		}
		System.out.println("*** Cover Color Undefined ***");

		return Color.white;
	}

	/**
	 * Example: an invoice starting with '1' reads the digits at index 23 and 24; one starting with
	 * a letter reads index 27 and 28. substring throws when the name is too short, which
	 * getCoverColor catches.
	 */
	private int getColorCode(String invoice) {
		String prefix = invoice;
		int prefixSkip = 0;
		if(prefix.charAt(0)=='0' || prefix.charAt(0)=='1' || prefix.charAt(0)=='2') {
			// ok
		} else {
			prefixSkip = 4;
		}
		// the two-digit color code follows at a fixed position, shifted by 4 when the name has a prefix
		String colorCodeStr = invoice.substring(23+prefixSkip, 25+prefixSkip);
		int colorCode = Integer.parseInt(colorCodeStr);
		return colorCode;
	}

	/**
	 * Accepts every cover ID, so in createPDF only a null book excludes an entry.
	 */
	private boolean isCustomCover(String coverID) {
		return true;
	}
	
	/**
	 * Returns false without writing when no document was ever created.
	 */
	private boolean writePDF(Document pdfdoc)
	{
		if (pdfdoc != null) {
			pdfdoc.write();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Lays three cover pages side by side on one 1858 x 720 sheet, all starting at y = 40. With
	 * the default constants the back starts at x = 90 with background offset 18. The spine starts
	 * at 912 and is 34 or 28 wide, and the front starts at 946 or 940. coverPages must hold at
	 * least three entries, and index 2 must be a CustomCoverPage, or the cast throws.
	 */
	private void createCover(Document pdfdoc, Page[] coverPages, String bookPhotoPath, double textScaling, String invoiceNumber)
    {
    	if(coverPages!=null) {
    		int y = FOLD_MARGIN_Y;
    		// Each call adds a new sheet, so one book's jacket never shares a sheet with
    		// another's.
    		com.ixvitec.xmltopdf.pdflib.Page pdfpage = PdfFactory.createPage(JACKET_SHEET_WIDTH, JACKET_SHEET_HEIGHT, 0.0, true, false, false);
    		int x = FOLD_MARGIN_X + LEFT_RIGHT_MARGIN;
    		pdfpage.setOrigin(x,
    						     y, 
    						   FRONTWIDTH,
    						   JACKET_PAGE_HEIGHT,
    						   1234, 
    						   x - JACKET_BLEED_MARGIN - FOLD_MARGIN_X,
    						   0F,
    						   FRONTWIDTH_COUPE_BACKGROUND,
    						   JACKET_PAGE_HEIGHT-1);
			// cover page 0: back
			xmlToPDF.drawPage(pdfpage, coverPages[0], bookPhotoPath, 1, 0, null, null, textScaling, null);
			// Advances by the trimmed front width, not by the drawn FRONTWIDTH, so the spine
			// starts 8 points inside the back's drawn area.
			x += FRONTWIDTH_COUPE;

			int spineWidth = SPINEWIDTH;
			// The front page, not the spine page, decides the spine width.
			CustomCoverPage coverPage = (CustomCoverPage)coverPages[2];
			if(coverPage.isOverSized()) {
				pdfpage.setOrigin(x,
							         y,
             					   spineWidth,
             					   JACKET_PAGE_HEIGHT,
             					   1234);
			} else {
				spineWidth = SPINEWIDTH-6;
				pdfpage.setOrigin(x,
    						        y,
    						        spineWidth,
    						        JACKET_PAGE_HEIGHT,
    						        1234);
			}

			// cover page 1: spine
			xmlToPDF.drawPage(pdfpage, coverPages[1], bookPhotoPath, 1, 0, null, null, textScaling, null);
			// The front is placed after whichever spine width was chosen, so oversized fronts
			// shift 6 points right.
			x += spineWidth + JACKET_BLEED_MARGIN;

			pdfpage.setOrigin(x,
        						 y, 
					           FRONTWIDTH,
					           JACKET_PAGE_HEIGHT,
						       1234, 
						       x - JACKET_BLEED_MARGIN,
						       0F,
						       FRONTWIDTH_COUPE_BACKGROUND,
						       JACKET_PAGE_HEIGHT-1);

			// cover page 2: front
			xmlToPDF.drawPage(pdfpage, coverPages[2], bookPhotoPath, 1, 0, null, null, textScaling, null);
			pdfdoc.addPage(pdfpage);
    	} else {
    		System.out.println("No Jacket Pages in " + bookPhotoPath);
    	}
    }

    /**
     * The document is created lazily on the first printable jacket. If nothing qualifies, empty
     * short-circuits the write and true is returned without producing a file. A null
     * impositionData throws here; create catches that and returns false.
     */
    private boolean createPDF(String pdfFilename, Imposition impositionData) throws Exception
    {
    	Document pdfdoc = null;
        double textScaling = 1.0;
    	boolean empty = true;
		for (Section section : impositionData.sections) {
    		for (BookInfo bookinfo : section.bookinfo) {
	    		if (bookinfo.book != null && isCustomCover(bookinfo.book.getCover())) {
                    boolean printJacket = true;
                    boolean isPartialBookEntry = bookinfo.from != 0;
                    if(isPartialBookEntry) {
                        // For a book split into ranges, only the range starting at page 1 gets the
                        // jacket, e.g. from=1,to=40 prints and from=41,to=80 does not.
                        printJacket = bookinfo.from == 1;
                    }
                    if(printJacket) {
                        if (pdfdoc == null) {
                            pdfdoc = PdfFactory.createDocument(pdfFilename, 
                                                               "IxviTec XmlToPDF",
                                                               "IxviTec", 
                                                               "",
                                                               impositionData.sheetWidth,
                                                               impositionData.sheetHeight,
                                                               impositionData.pageWidth,
                                                               impositionData.pageHeight);
                        }
                        
                        createCover(pdfdoc, 
                                    bookinfo.book.getCustomCoverPages(),
                                    bookinfo.bookPhotoPath,
                                    textScaling,
                                    bookinfo.invoice);
                        empty = false;
                    }
	    		}
    		}
    	}

    	return empty || writePDF(pdfdoc);
    }
    
    public CustomCoverPDFImposition() {
		// Delegates to the full constructor with the default root, the default logo name and no
		// font path.
		this(DEFAULT_ROOT_DIR_PATHNAME, DEFAULT_LOGO_PATHNAME, null);
	}
	
    public CustomCoverPDFImposition(String rootPathname, String logoAbsPath, String fontAbsPath)
    {
    	System.out.println("  rootPathname = " + rootPathname);
    	System.out.println("  logoAbsPath  = " + logoAbsPath);
    	System.out.println("  fontAbsPath  = " + fontAbsPath);
    	if (rootPathname != null && !rootPathname.isEmpty()) {
    		CustomCoverPDFImposition.rootPathname = rootPathname;
    		// Also sets XmlToPDFImposition's static paths, so the two classes resolve order
    		// folders and fonts the same way.
    		XmlToPDFImposition.rootPathname = rootPathname;
    	}
    	if (logoAbsPath != null && !logoAbsPath.isEmpty()) {
    		this.logoAbsPath = logoAbsPath;
    	} else {
    		// fall back to the root folder
    		this.logoAbsPath = CustomCoverPDFImposition.rootPathname;
    	}

        // Global switch on the PDF factory; it affects every document created afterwards in the
        // process.
        PdfFactory.library = PdfFactory.PdfLibrary.iText;
    	
    	if (fontAbsPath != null) {
    		CustomCoverPDFImposition.fontAbsPath = fontAbsPath;
    		XmlToPDFImposition.fontAbsPath = fontAbsPath;
    	}
    }

    public boolean create(String xmlFilename)
    {
    	try {
			String xmlstring = BookFactory.getProjectString(xmlFilename);
			impositionData = createImposition(xmlstring);
			// Drops the last four characters before appending ".pdf", e.g. "batch7.xml" becomes
			// "batch7.pdf"; the name is assumed to end with ".xml".
			String pdfFilename = xmlFilename.substring(0, xmlFilename.length()-".xml".length()) + ".pdf";
			batchNameToPrint = new File(xmlFilename).getName();
			batchNameToPrint = batchNameToPrint.substring(0, batchNameToPrint.length()-".xml".length());
        	// The boolean from createPDF is not consulted; only an exception makes this method
        	// return false.
        	createPDF(pdfFilename, impositionData);
        	return true;
    	} catch (Exception e) {
    		Utilities.printStack(e);
    		return false;
    	}
    }

  	/** Returns a buffered image of a custom cover page
	 * 
	 * @param pageNumber 2001 for the back cover, 2003 for the front cover
	 * @param outputImageScale scaling parameter
	 * @return buffered image - could be null
	 * @throws Exception
	 */
	public BufferedImage createPDFPageImageInMemory(String impositionXMLString, String bookprintXML, double outputImageScale, int pageNumber) throws Exception
	{
		// Only the first book of the first section is rendered; a parse failure yields null, and
		// an imposition with no sections throws on the index below.
		Imposition impositionData = createImposition(impositionXMLString, bookprintXML);
		if (impositionData == null) {
			return null;
		}
    	ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024*1024);
		Document pdfdoc = PdfFactory.createDocument(outputStream, "IxviTec XmlToPDF", "IxviTec", "", 
                impositionData.sheetWidth,
                impositionData.sheetHeight,
                impositionData.pageWidth,
                impositionData.pageHeight);
		
		// A first section without books renders nothing.
		if (impositionData.sections[0].bookinfo.length == 0) {
			return null;
		}
		Book book = impositionData.sections[0].bookinfo[0].book;	
	    PDFPage pdfPageToRender;
	    CustomCoverPage customCoverPage;
	    
		if (pageNumber == 2001) {
			customCoverPage = (CustomCoverPage)book.getCustomCoverPage(CustomCover.Part.back);
		} else if (pageNumber == 2003) {
			 customCoverPage = (CustomCoverPage)book.getCustomCoverPage(CustomCover.Part.front);
		 } else {
			 return null;
		 }

		// A single page at jacket page size, unlike createCover, which uses a full sheet per book.
		com.ixvitec.xmltopdf.pdflib.Page pdfpage = PdfFactory.createPage(impositionData.pageWidth,
				impositionData.pageHeight, 0.0, false, true, false);

		double textScaling = 1.0;
		xmlToPDF.drawPage(pdfpage, customCoverPage, "", 1,
				1, "", java.awt.Color.RED, textScaling, null);
		
	    pdfdoc.addPage(pdfpage);
	    writePDF(pdfdoc);
	    outputStream.close();
	    
	    // via pdf-renderer
	    ByteBuffer buffer = ByteBuffer.wrap(outputStream.toByteArray());
	    PDFFile pdffile = new PDFFile(buffer);
	    pdfPageToRender = pdffile.getPage(0);  // since we created the file above, don't worry about exceeding document index bounds
	    if ( pdfPageToRender != null ) {
		    // Output size scales a 3300 x 2550 base, e.g. a scale of 0.5 gives a 1650 x 1275
		    // image.
		    int w = (int)(3300.0*outputImageScale);
		    int h = (int)(2550.0*outputImageScale);
		    BufferedImage pdfImage = (BufferedImage)pdfPageToRender.getImage(w, h, new Rectangle2D.Float(0,0, FRONTWIDTH_COUPE, JACKET_PAGE_HEIGHT), 
	                                      null, true, true);
			return pdfImage;
	    }

	    return null;
	}
	
	/**
	 * Stand-alone entry point
	 * @param args args[0] = imposition xml filename, then optional logo pathname, root folder pathname,
	 *             font path and "proofing"
	 */
    public static void main(String[] args)
    {
        // Configuration and logging are initialised before any parsing or PDF work.
        Config.load(ConfigKeys.class, "/com/ixvitec/bookdesigner/config.properties");
        Config.initLog(null);

    	if (args.length >= 1) {
        	// An empty logo argument makes the constructor fall back to the root folder; the
        	// proofing flag matches case-insensitively.
        	String  logoPathname = args.length >= 2 ? args[1] : "";
        	String  rootPathname = args.length >= 3 ? args[2] : null;
        	String  fontPathname = args.length >= 4 ? args[3] : null;
            boolean proofingMode = args.length >= 5 ? args[4].toLowerCase().equals("proofing") : false;
        	
        	if (rootPathname == null) rootPathname = DEFAULT_ROOT_DIR_PATHNAME;

    		System.out.println("CustomCoverPDFImposition v1.3");
			CustomCoverPDFImposition tool = new CustomCoverPDFImposition(rootPathname, logoPathname, fontPathname);
            tool.setProofingMode(proofingMode);
            tool.create(args[0]);
    	} else {
    		System.out.println("usage: CustomCoverPDFImposition imposition.xml [logo_pathname root_folder_pathname font_abs_path]");
    	}
    }

    private void setProofingMode(boolean proofing)
    {
    	xmlToPDF.setProofingMode(proofing);
    }

    /**
	 * @return scale amount for image bleed over dimensions
	 */
	public static double getBleedScale()
	{
		// Example: 720 / 639 = 1.12676..., and after the extra 0.1% the result is about 1.12789.
		double bleedScale = 1.1267605633802817; // sheet height / page height
		bleedScale *= 1.001;
		return bleedScale;
	}
	
	/**
	 * @param pageNumber -200 for the back cover, -198 for the front cover
	 * @param bleedScale scale amount for image bleed
	 * @return bounding box for full bleed page in top left coords y-down 
	 */
	public static BoundingBox getFullBleedImageBoundingBox(int pageNumber, double bleedScale)
	{
		// Index 0 selects the back and index 2 the front; any other page number fails the
		// assertion when assertions are enabled and otherwise returns null.
		int index = pageNumber - Page.CUSTOM_COVER_PAGE_OFFSET_NUMBER;
		
		// With bleedScale from getBleedScale: height 639 * 1.12789 ≈ 720.72, width 822 * 1.12789 ≈
		// 927.12, and the vertical overhang newY ≈ 40.86, split evenly above and below.
		double newHeight =  JACKET_PAGE_HEIGHT*bleedScale;
		double newWidth  = FRONTWIDTH_COUPE*bleedScale;
		double newY      = (newHeight - (double)JACKET_PAGE_HEIGHT)/2;
		
		if (index == 0) {
			// back
			float offX = (float)(newWidth - (double)FRONTWIDTH_COUPE_BACKGROUND);
			float x = -FOLD_MARGIN_X - offX;
			
			float y = (float)-newY;
			return new BoundingBox(x, y, newWidth, newHeight);
		} else if (index == 2) {
			// front
			float x = 0;
			float y = (float)-newY;
			return new BoundingBox(x, y, newWidth, newHeight);
		}
		assert(false);
		return null;
	}
}
