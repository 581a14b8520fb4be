/*
 * Lays out photo books on large print sheets. An imposition XML gives the sheet and page sizes and
 * a list of sections, each placed at one quarter of the sheet with its own origin and holding a
 * list of book order identifiers. Parsing builds an Imposition tree whose BookInfo entries load
 * each book's layout and read per-order flags from files in the order folder, or in memory mode
 * from one supplied layout string. Rendering walks all sections in lockstep: each PDF page takes
 * the next page of every section's current book and draws it at that section's origin, with even
 * pages moved to the horizontally adjacent quarter. A per-section cursor decides when to insert a
 * blank page and a closing logo page before moving to the next book. Output goes to a PDF named
 * after the XML, to a caller's stream, or to a raster image of a single page.
 */
package com.ixvitec.xmltopdf;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.XmlParseException;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Config;
import com.ixvitec.util.ConfigKeys;
import com.ixvitec.xmltopdf.pdflib.Document;
import com.ixvitec.xmltopdf.pdflib.Page;
import com.ixvitec.xmltopdf.pdflib.PdfFactory;
import com.room4me.xml.Node;
import com.room4me.xml.SmallXMLParser;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Each instance holds its parsed imposition, logo folder and per-section print cursors, while the
 * root and font folders are static and shared by all instances.
 */
public class XmlToPDFImposition
{

    /**
     * Root folder used by the no-argument constructor and by main when no root argument is given.
     */
    private static final String DEFAULT_ROOT_DIR_PATHNAME = "C:\\MesDocuments\\ORDERS\\";
    private static final String BOOK_XML_FILENAME = "bookprint.xml";
    private static final String ORDERTXT_FILENAME = "order.txt";
    /**
     * Used only to size the raster image: points are 1/72 inch, so pixels = points * 300 / 72.
     */
    private static final double DPI = 300;


    /**
     * Sentinel value stored in the page cursor to mean the closing logo page is due, so real book
     * page numbers must stay below it for the cursor to tell them apart.
     */
    private static final int LOGO_PAGE_NUMBER = 1001;
    /**
     * Pixel size of the logo images; multiplied by the 0.24 base scale in addLogoPage this gives
     * 792 x 612 points.
     */
    private static final int LOGO_WIDTH_PIXEL = 3300;
    private static final int LOGO_HEIGHT_PIXEL = 2550;
    /**
     * Logo file names are resolved under logoAbsPath by getLogoPathname; this one is the fallback
     * when no flag or invoice prefix matches.
     */
    private static final String DEFAULT_LOGO_PATHNAME = "logo_pinp.jpg";
    private static final String LOGO_HOCKEY_QUEBEC = "logo_hockeyqc.jpg";
    private static final String LOGO_KAKOO = "logo_kakoo.jpg";

    private static final String CENTRE_JAPONAIS_A_FR = "logo_cjp_eaton_fr.jpg";
    private static final String CENTRE_JAPONAIS_A_EN = "logo_cjp_eaton_en.jpg";
    private static final String READER_DIGEST_FR = "logo_reader_fr.jpg";
    private static final String READER_DIGEST_EN = "logo_reader_en.jpg";



    /**
     * Element and attribute names read by the parser: sizes are floats, quarter is an int, and
     * from/to are optional ints on Book elements.
     */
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
     * Result of the parse done by create; null when parsing failed.
     */
    private Imposition impositionData;
    /**
     * Folder holding the logo images; when null, getNextPageInfo ends each book without emitting a
     * logo entry.
     */
    private String logoAbsPath;
    /**
     * Static, so every constructor call with a non-empty root overwrites it for all instances;
     * parseSection builds each order folder from it.
     */
    public static String rootPathname;
    public static String fontAbsPath;

    /**
     * When true, a book with an even page count gets one blank page so that its logo page falls on
     * an even page.
     */
    private boolean printLogoOnEvenPageCount = true;

    //<editor-fold defaultstate="collapsedState" desc="private class definitions">
    //*************************************************************************************************************
    //*************************************************************************************************************
    //                                          PRIVATE DATA DEFINITION (Section / BookInfo / PageInfo)
    //*************************************************************************************************************
    //*************************************************************************************************************


    private class SectionPrintingStatus
    {

        /**
         * Index into the section's bookinfo array of the book being printed; -1 means the section
         * has nothing left, which makes getNextPageInfo return null.
         */
        int bookIndex; //-1
        /**
         * One-based page number to emit next, or LOGO_PAGE_NUMBER when the closing logo page is
         * due.
         */
        int nextPageToPrint;
    }

    private class PageInfo
    {

        /**
         * Layout page to draw; may be null for numbers beyond the layout, such as a blank page.
         */
        com.ixvitec.bookdesigner.book.Page page;
        /**
         * Page number within the book, or LOGO_PAGE_NUMBER for the logo entry.
         */
        int pageno;
        String bookPhotoPath;
        String sideTextPrefix;
        BookInfo bookinfo;
    }

    private class BookInfo
    {

        Book book;
        /**
         * Text of the Book element; used as the order folder name, side text prefix, barcode
         * value, source of the cover colour code and key for logo selection.
         */
        String invoice;
        /**
         * Order folder path ending with a separator, or null in memory mode.
         */
        String bookPhotoPath;
        /**
         * Set from book.getPageCount(); pages past this number are only blank or logo pages.
         */
        int pageCount; //number of pages counting full logo pages
        Color coverColor;
        /**
         * Flags read from order.txt; in memory mode nologo is forced true and the other two false.
         */
        boolean nologo;
        boolean hockeyquebec;
        boolean kakoo;

        //partial book printing
        int from; //if from = 0, from the begining
        /**
         * from is expected to be odd; to is compared with the page after the one just returned, so
         * from 3 to 6 prints pages 3 to 6.
         */
        int to; //if to = 0 to the end, otherwise to a given page number (>= from)
    }

    private class Section
    {

        BookInfo[] bookinfo;
        /**
         * Origin of this section on the sheet, passed with the quarter to Page.setOrigin.
         */
        float ox;
        float oy;
        /**
         * Quarter 1 to 4 in the layout 1 2 / 4 3 used by setPageOrigin; even pages use the partner
         * quarter.
         */
        int quarter;
    }

    public class Imposition
    {

        /**
         * Sheet sizes only size the PDF document; page sizes size every page and drive text and
         * logo scaling.
         */
        float sheetWidth;
        float sheetHeight;
        float pageWidth;
        float pageHeight;
        float pageBleed;
        /**
         * One entry per child of the root element, in document order; setPageOrigin reads indices
         * 0 to 3 directly.
         */
        Section[] sections;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsedState" desc="xml parsing">
    //*************************************************************************************************************
    //*************************************************************************************************************
    //                                          XML parsing
    //*************************************************************************************************************
    //*************************************************************************************************************
    public Imposition createImposition(String xmlstring)
    {
	// Passing null makes every book load from its order folder under rootPathname.
	return createImposition(xmlstring, null);
    }

    /**
     * Returns null instead of throwing on any failure, such as a wrong root element or an absent
     * or non-numeric attribute, after printing the cause to stderr. When bookprintxml is not null,
     * every Book in every section is laid out from that same string.
     */
    public Imposition createImposition(String xmlstring, String bookprintxml)
    {
	Imposition data = null;

	//parse xml
	try
	{
	    SmallXMLParser XMLParser = new SmallXMLParser(xmlstring);
	    Node rootnode = XMLParser.getRootNode();

	    if (rootnode.getName().equals(IMPOSITION_NODE))
	    {
		data = parseImposition(rootnode, bookprintxml);
	    } else
	    {
		throw new XmlParseException(
				"Invalid book xml string: " + "can't find <" + IMPOSITION_NODE + "> node at root level");
	    }

	    XMLParser = null;


	} catch (Exception e)
	{
	    System.err.println("Problem parsing imposition XML string:");
	    System.err.println(e.toString());
	}


	return data;
    }

    /**
     * Every child of the root is treated as a Section without checking its name; the page size is
     * passed down so each book is laid out at page size.
     */
    private Imposition parseImposition(Node node, String bookprintxml)
    {
	Imposition imposition = null;

        //Sheet Width
	imposition = new Imposition();
	// Float.parseFloat throws on an absent attribute (null) or non-numeric text; the exception
	// reaches createImposition, which returns null.
	imposition.sheetWidth = Float.parseFloat(node.getAttributeValue(SHEET_WIDTH_ATTRIBUTE));

        //Sheet Height
	imposition.sheetHeight = Float.parseFloat(node.getAttributeValue(SHEET_HEIGHT_ATTRIBUTE));

        //Page Width
	imposition.pageWidth = Float.parseFloat(node.getAttributeValue(PAGE_WIDTH_ATTRIBUTE));

        //Page Height
	imposition.pageHeight = Float.parseFloat(node.getAttributeValue(PAGE_HEIGHT_ATTRIBUTE));

        //Page Bleed
	imposition.pageBleed = Float.parseFloat(node.getAttributeValue(PAGE_BLEED_ATTRIBUTE));

        //Section
	ArrayList<Node> sectionNodeList = node.getChildNodesList();
	ArrayList<Section> sectionList = new ArrayList<Section>(sectionNodeList.size());
	for (Node sectionNode : sectionNodeList)
	{
	    sectionList.add(parseSection(sectionNode, bookprintxml, imposition.pageWidth, imposition.pageHeight, imposition.pageBleed));
	}
	imposition.sections = sectionList.toArray(new Section[sectionList.size()]);

	return imposition;
    }

    /**
     * Reads the section origin and quarter, then builds one BookInfo per child element. Books
     * whose layout fails to load are printed and dropped, so the array can be shorter than the
     * child list or empty; an empty section is marked finished by resetPrintingStatus.
     */
    private Section parseSection(Node node, String bookprintxml, float pageWidth, float pageHeight, float pageBleed)
    {
	Section section = new Section();
	section.ox = Float.parseFloat(node.getAttributeValue(ORIGIN_X_ATTRIBUTE));
	section.oy = Float.parseFloat(node.getAttributeValue(ORIGIN_Y_ATTRIBUTE));
	section.quarter = Integer.parseInt(node.getAttributeValue(QUARTER_ATTRIBUTE));

        //BookInfo
	ArrayList<Node> bookNodeList = node.getChildNodesList();
	ArrayList<BookInfo> bookList = new ArrayList<BookInfo>(bookNodeList.size());
	for (Node bookNode : bookNodeList)
	{
	    BookInfo bookinfo = new BookInfo();
	    bookinfo.invoice = bookNode.getText();
	    String fromStr = bookNode.getAttributeValue(FROM_ATTRIBUTE);
	    // to is read only when from is present; a Book with from but no to fails the whole
	    // imposition, since Integer.parseInt rejects null.
	    if (fromStr != null)
	    {
		bookinfo.from = Integer.parseInt(fromStr);
		bookinfo.to = Integer.parseInt(bookNode.getAttributeValue(TO_ATTRIBUTE));
		// An even from opens a modal dialog that blocks until dismissed, but the value is still
		// kept and parsing continues.
		if (bookinfo.from % 2 == 0)
		{
		    JOptionPane.showMessageDialog(null, "from must be an odd number (from = nombre impair)");
		}
	    }
	    // The cast truncates, so a page width of 612.9 lays the book out at 612.
	    int width = (int) pageWidth;
	    int height = (int) pageHeight;

	    // Memory mode: no photo folder and no order.txt, and nologo is forced true so these books
	    // never get a logo page.
	    if (bookprintxml != null)
	    {
		bookinfo.book = xmlToPDF.createBook(bookprintxml, width, height);
		if (bookinfo.book != null)
		{
		    bookinfo.bookPhotoPath = null;
		    bookinfo.pageCount = bookinfo.book.getPageCount();
		    bookinfo.coverColor = getCoverColor(bookinfo.invoice);
		    bookinfo.nologo = true;
		    bookinfo.hockeyquebec = false;
		    bookinfo.kakoo = false;
		    bookList.add(bookinfo);
		} else
		{
		    System.out.println("Error - createBook from raw xml string");
		}
	    } else
	    {
		// Each order lives in <root>/<invoice>/ with its layout in bookprint.xml and its flags in
		// order.txt.
		File orderFolder = new File(rootPathname, bookinfo.invoice);
		File file = new File(orderFolder, "bookprint.xml");
		bookinfo.book = xmlToPDF.createBook(file, width, height);
		if (bookinfo.book != null)
		{
		    String xmlname = file.getName();
		    String absolutePath = file.getAbsolutePath();
		    bookinfo.bookPhotoPath = absolutePath.substring(0, absolutePath.length() - xmlname.length());
		    bookinfo.pageCount = bookinfo.book.getPageCount();
		    bookinfo.coverColor = getCoverColor(bookinfo.invoice);
		    // Each flag check opens and reads order.txt again on its own.
		    bookinfo.nologo = isNoLogoOrder(new File(orderFolder, ORDERTXT_FILENAME));
		    bookinfo.hockeyquebec = isHockeyQuebecOrder(new File(orderFolder, ORDERTXT_FILENAME));
		    bookinfo.kakoo = isKakooOrder(new File(orderFolder, ORDERTXT_FILENAME));
		    bookList.add(bookinfo);
		} else
		{
		    System.out.println("Error - createBook <" + file.getAbsolutePath() + "> returns null");
		}
	    }
	}
	section.bookinfo = bookList.toArray(new BookInfo[bookList.size()]);

	return section;
    }

    /**
     * Reads the sixth line of order.txt and returns true only when it contains, ignoring case, one
     * of the three keywords. No file, fewer than six lines or a read error all give false.
     */
    private boolean isNoLogoOrder(File ordertxtFile)
    {
	if (ordertxtFile != null && ordertxtFile.exists())
	{
	    BufferedReader reader;
	    try
	    {
		reader = new BufferedReader(new FileReader(ordertxtFile));
		// Skips the first five lines so the next read returns line six.
		reader.readLine();
		reader.readLine();
		reader.readLine();
		reader.readLine();
		reader.readLine();
		String couponCode = reader.readLine();
		reader.close();
		if (couponCode == null)
		{
		    return false;
		}
		couponCode = couponCode.toUpperCase();
		if (couponCode.indexOf("NOLOGO") == -1 && couponCode.indexOf("PLATINIUM") == -1 && couponCode.indexOf("PORTFOLIO") == -1)
		{
		    return false;
		}
	    } catch (IOException e)
	    {
		e.printStackTrace();
		return false;
	    }
	} else
	{
	    return false;
	}
	return true;
    }

    /**
     * Same sixth line as isNoLogoOrder, but true only when it starts with the two-letter code,
     * ignoring case.
     */
    private boolean isHockeyQuebecOrder(File ordertxtFile)
    {
	if (ordertxtFile != null && ordertxtFile.exists())
	{
	    BufferedReader reader;
	    try
	    {
		reader = new BufferedReader(new FileReader(ordertxtFile));
		reader.readLine();
		reader.readLine();
		reader.readLine();
		reader.readLine();
		reader.readLine();
		String couponCode = reader.readLine();
		reader.close();
		if (couponCode == null)
		{
		    return false;
		}
		if (!couponCode.toUpperCase().startsWith("HQ"))
		{
		    return false;
		}
	    } catch (IOException e)
	    {
		e.printStackTrace();
		return false;
	    }
	} else
	{
	    return false;
	}
	return true;
    }

    /**
     * Uses the fifth line instead and returns true when it contains the bracketed tag, ignoring
     * case; no file, a short file or a read error give false.
     */
    private boolean isKakooOrder(File ordertxtFile)
    {
	if (ordertxtFile != null && ordertxtFile.exists())
	{
	    BufferedReader reader;
	    try
	    {
		reader = new BufferedReader(new FileReader(ordertxtFile));
		reader.readLine();
		reader.readLine();
		reader.readLine();
		reader.readLine();
		String software = reader.readLine();
		reader.readLine();
		reader.close();
		if (software == null)
		{
		    return false;
		}
		if (!software.toUpperCase().contains("[KAKOO]"))
		{
		    return false;
		}
	    } catch (IOException e)
	    {
		e.printStackTrace();
		return false;
	    }
	} else
	{
	    return false;
	}
	return true;
    }

    /**
     * Takes two digits of the invoice as the cover code. Identifiers starting with 0, 1 or 2 carry
     * no prefix, so the digits sit at index 23-24; others carry a four-character prefix, moving
     * them to 27-28. Codes n, n+10 and n+20 share one colour, and 70 to 72 are mapped on their
     * own. An unknown code, a string too short or non-digit text all end in white with a message.
     */
    private Color getCoverColor(String invoice)
    {
	try
	{
	    //find cvr#
	    int prefixIndex;
	    if (invoice.charAt(0) == '0' || invoice.charAt(0) == '1' || invoice.charAt(0) == '2')
	    {
		//sans code de l'imprimerie (ancien format de dossier)
		prefixIndex = 0;
	    } else
	    {
		prefixIndex = 4;
	    }

	    // substring(23, 25) returns the two characters at 23 and 24; text "05" parses to 5 and
	    // yields (145, 81, 44).
	    String colorCodeStr = invoice.substring(23 + prefixIndex, 25 + prefixIndex);

	    int colorCode = Integer.parseInt(colorCodeStr);
	    switch (colorCode)
	    {
		case 0: //white
		    return Color.white;
		case 1: //AVANCE
		case 11: //ACCENT
		case 21: //FLAIR Jaune
		    return new Color(255, 216, 74);
		case 2: //Velours Réserve
		case 12: //Velours Cerisier,Carmin, rouge
		case 22: //FLAIR - rouge foncé
		    return new Color(181, 0, 0);
		case 3: //Velours Bleu Indigo
		case 13: //Velours MIDNIGHT Bleu foncé
		case 23: //FLAIR - bleu Floral
		    return new Color(85, 99, 143);
		case 4: //Velours Noir
		case 14: //Velours JETFIRE Indigo
		case 24: //FLAIR Indigo
		    return new Color(44, 50, 72);
		case 5: //Velours Bronze
		case 15: //Velours JAVA cyan
		case 25: //FLAIR Chocolat foncé
		    return new Color(145, 81, 44);
		case 6: //Velours Beige
		case 16: //Velours SILVER cream
		case 26: //FLAIR Beige
		    return new Color(217, 183, 142);
		case 7: //Velours Noir Souple
		case 17: //Velours RHYTHM Noir
		case 27: //FLAIR Noir Clou souple
		    return Color.black;
		case 70: //Liseuse2017 - noir
		    return Color.black;
		case 71: //Liseuse2017 - blanc
		    return Color.white;
		case 72: //Liseuse2017
		    Color color = new Color(145, 81, 44);
		    return color;
		// Unmapped codes leave the switch and fall through to the message and white.
		default:
		    break;
	    }
	} catch (Exception e)
	{
	    System.out.println("getCoverColor: the folder name do not respect the convention; can't identify cover type");
	}
	System.out.println("*** Cover Color Undefined ***");
	return Color.white;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsedState" desc="pdf creation">
    //*************************************************************************************************************
    //*************************************************************************************************************
    //                                          PDF CREATION
    //*************************************************************************************************************
    //*************************************************************************************************************
    private void resetPrintingStatus(Imposition data)
    {
	// Rebuilds one cursor per section before each layout run: the cursor starts on the first book
	// at its from page, or page 1, while an empty section gets -1 at once.
	int sectionCount = data.sections.length;
	sectionPrintingStatus = new SectionPrintingStatus[sectionCount];
	for (int i = 0; i < sectionCount; i++)
	{
	    sectionPrintingStatus[i] = new SectionPrintingStatus();
	    sectionPrintingStatus[i].bookIndex = (data.sections[i].bookinfo.length > 0 ? 0 : -1);
	    sectionPrintingStatus[i].nextPageToPrint = 1;
	    if (sectionPrintingStatus[i].bookIndex == 0)
	    {
		int from = data.sections[i].bookinfo[0].from;
		if (from != 0)
		{
		    sectionPrintingStatus[i].nextPageToPrint = from;
		}
	    }
	}
    }

    /**
     * Cursor state shared by resetPrintingStatus, getNextPageInfo and addPages, so one instance
     * can drive only one layout run at a time.
     */
    private SectionPrintingStatus[] sectionPrintingStatus;

    /**
     * Returns what the section prints next and advances its cursor, or null once the section is
     * finished. With a logo folder, pageCount 5 gives 1 to 5 then the logo entry; pageCount 4
     * gives 1 to 4, a blank 5, then the logo entry. A NOLOGO book with pageCount 5 gives 1 to 5
     * and a blank 6; with pageCount 4 it gives 1 to 4 only. After the last entry the cursor moves
     * to the next book.
     */
    private PageInfo getNextPageInfo(Imposition data, int sectionIndex)
    {
	SectionPrintingStatus status = sectionPrintingStatus[sectionIndex];
	int bookIndex = status.bookIndex;
	if (bookIndex == -1)
	{
	    return null;
	}


	Section section = data.sections[sectionIndex];

	boolean goToNextBook = false;

	PageInfo info = new PageInfo();
	info.bookinfo = section.bookinfo[bookIndex];

	if (status.nextPageToPrint != LOGO_PAGE_NUMBER)
	{

	    info.pageno = status.nextPageToPrint;

	    boolean blankPageLogoOnVerso = false;

	    // Incremented before the checks, so every comparison below looks at the page after the one
	    // being returned.
	    status.nextPageToPrint++;

	    // Only the book's last page reaches this branch; the parity of the next number tells
	    // whether that last page was odd or even.
	    if (status.nextPageToPrint > info.bookinfo.pageCount)
	    {
		//book is finished.
		//if book has extra logo pages
		//  if logoOnEvenPageCount is true 
		//	if odd page count, display one blank page with logo on verso
		//  else no vertical quarter page (1001). the section has finished
		//else, the section has finished

		if (info.bookinfo.nologo)
		{
		    //pas de vertical quarter pour les NOLOGO
		    if (status.nextPageToPrint % 2 != 1)
		    {
			// The next number is even, so pageCount is odd: one blank page is emitted so the book
			// ends on an even page.
			Utilities.print("NOLOGO ORDER (blank page on verso)");
			//nologo - page blanche au verso
			blankPageLogoOnVerso = true;
		    } else
		    {
			// pageCount is even: the book ends on its last page with nothing added.
			Utilities.print("NOLOGO ORDER");
			//nologo - ne doit pas avoir de page logo avec vertical quarter (1001)
			goToNextBook = true;
		    }
		} else if (status.nextPageToPrint % 2 == 0)
		{
		    //pas d'effet de pages blanches pour les pages paires
		    //---------------------------------------------------
		    status.nextPageToPrint = LOGO_PAGE_NUMBER;
		    // Reached when pageCount is odd, e.g. 5 gives next 6: the logo entry comes next with
		    // no blank; without a logo folder the book ends here.
		    if (logoAbsPath == null)
		    {
			//pas de photo vertical quarter
			goToNextBook = true;
		    }
		} else if (printLogoOnEvenPageCount)
		{
		    // Reached when pageCount is even, e.g. 4 gives next 5: page 5 is emitted as a blank on
		    // the next call, and the logo entry follows it.
		    if (status.nextPageToPrint % 2 != 0)
		    {
			//place blank page for logo on the verso
			//--------------------------------------
			blankPageLogoOnVerso = true;
		    } else
		    {
			//incremente page count for page with logo
			//----------------------------------------
			status.nextPageToPrint = LOGO_PAGE_NUMBER;
			goToNextBook = true;
		    }
		} else
		{
		    // With printLogoOnEvenPageCount off, an even-count book ends with no blank or logo
		    // page.
		    goToNextBook = true;
		}

	    }


	    // Partial printing ends the book once the next page exceeds to; the blank-page case is let
	    // through so its blank still prints, and the logo entry is exempt.
	    if (status.nextPageToPrint != LOGO_PAGE_NUMBER)
	    {
		if (info.bookinfo.to != 0)
		{
		    if (status.nextPageToPrint > info.bookinfo.to)
		    {
			if (!blankPageLogoOnVerso)
			{
			    //partial book printing
			    goToNextBook = true;
			}
		    }
		}
	    }
	} else
	{
	    // The logo entry is returned once and always ends the book.
	    info.pageno = LOGO_PAGE_NUMBER;

	    //**** go to next bookInfo ****
	    goToNextBook = true;
	}

	info.page = info.bookinfo.book.getPage(info.pageno); //can be null

	info.sideTextPrefix = info.bookinfo.invoice;
	info.bookPhotoPath = info.bookinfo.bookPhotoPath;

	// The cursor advances only after info has captured the current book, so the returned page
	// still belongs to the book just finished; the next book starts at its from page or 1, and
	// running past the last book sets -1.
	if (goToNextBook)
	{
	    //**** go to next bookInfo ****
	    status.bookIndex++;
	    if (status.bookIndex < section.bookinfo.length)
	    {
		BookInfo nextBookInfo = section.bookinfo[status.bookIndex];
		if (nextBookInfo.from != 0)
		{
		    status.nextPageToPrint = nextBookInfo.from;
		} else
		{
		    status.nextPageToPrint = 1;
		}
	    } else
	    {
		status.bookIndex = -1;
	    }
	}

	return info;
    }

    /**
     * Each pass produces one PDF page: every section is asked for its next page, which is drawn at
     * that section's position, so books in different sections advance in parallel. Passes continue
     * until all sections return null, and that last pass still adds its page with no section drawn
     * on it.
     */
    private void addPages(Document pdfdoc, Imposition data)
    {
	int sectionCount = data.sections.length;

	resetPrintingStatus(data);

	// Text is scaled to the page height against a 612-point base: 612 gives 1.0, 792 gives about
	// 1.29.
	double textScaling = (data.pageHeight / 612);

	// The counter starts at 2 and advances only on filled pages outside proofing mode; only even
	// values are written, as value / 2 + 1, so the 1st, 3rd and 5th pages get 2, 3 and 4.
	int pageNumber = 2;
	boolean stillPageToPrint;
	do
	{
            Page pdfpage = PdfFactory.createPage(data.pageWidth, data.pageHeight, data.pageBleed, false, false, false);

	    stillPageToPrint = false;
	    for (int i = 0; i < sectionCount; i++)
	    {
		PageInfo pageInfo = getNextPageInfo(data, i);
		if (pageInfo != null)
		{
		    stillPageToPrint = true;

		    boolean isNotLogoPage = (pageInfo.pageno != LOGO_PAGE_NUMBER);

		    int pageno = -1;
		    if (isNotLogoPage)
		    {
			//pages to print
			pageno = pageInfo.pageno;
		    } else
		    {
			//pages logo
			int pageCount = pageInfo.bookinfo.pageCount;
			// The logo page takes the first even number after the book: pageCount 5 gives 6 and
			// pageCount 4 gives 6, so setPageOrigin places it as an even page.
			boolean oddPageCount = (pageCount % 2) == 1;
			//pour les nombres impairs, on imprime une page de logo au recto et une au verso ( + nb impair)
			//pour le nombre paire, on imprime 2 pages de logo au verso ( + nb pair)
			pageno = oddPageCount ? pageCount + 1 : pageCount + 2;
		    }

		    // The origin must be set before drawing so the content lands in this section's
		    // quarter.
		    setPageOrigin(pdfpage, data, i, pageno);

		    if (isNotLogoPage)
		    {
                        xmlToPDF.drawPage(pdfpage, pageInfo.page, pageInfo.bookPhotoPath, pageInfo.pageno, pageInfo.bookinfo.pageCount,
                                pageInfo.sideTextPrefix,
                                pageInfo.bookinfo.coverColor, textScaling, pageInfo.bookinfo.book.getPagination());
		    } else
		    {
			// The image file depends on the order's flags and invoice prefix.
			String logo = getLogoPathname(pageInfo).getAbsolutePath();
			addLogoPage(pdfpage, logo, data.pageWidth, data.pageHeight, pageInfo.bookinfo.pageCount, pageInfo.sideTextPrefix, pageInfo.bookinfo.coverColor, pageInfo.bookinfo.invoice);
		    }

		    //tag the page for imposition
		    pdfpage.marqueDeCoupe();
		}
	    }
	    if (stillPageToPrint)
	    {
		if (!xmlToPDF.isProofingMode())
		{
		    if (pageNumber % 2 == 0)
		    {
			int numberToPrint = (pageNumber / 2) + 1;
			pdfpage.writePageNumber(numberToPrint);
		    }
		    pageNumber++;
		}
	    }
	    pdfdoc.addPage(pdfpage);
	} while (stillPageToPrint);
    }

    /**
     * Draws the document info once at every section's position as page 1, so every section uses
     * its own quarter, then adds an empty page after it.
     */
    private void writeTopInfoPage(Document pdfdoc, Imposition data, String pdfFilename)
    {

	int sectionCount = data.sections.length;

	float pageWidth = data.pageWidth;
	float pageHeight = data.pageHeight;
	float pageBleed = data.pageBleed;

        Page pdfpage = PdfFactory.createPage(pageWidth, pageHeight, pageBleed, false, false, false);

	for (int section = 0; section < sectionCount; section++)
	{
	    setPageOrigin(pdfpage, data, section, 1);

            xmlToPDF.drawDocInfo(pdfpage, pdfFilename, section);

	    //tag the page for imposition
	    pdfpage.marqueDeCoupe();
	}
	pdfdoc.addPage(pdfpage);


        Page pdfpageVerso = PdfFactory.createPage(pageWidth, pageHeight, pageBleed, false, false, false);
	pdfdoc.addPage(pdfpageVerso);
    }

    /**
     * Flags take precedence over invoice prefixes, and everything is resolved under logoAbsPath; a
     * null pageInfo or empty prefix gives the default logo.
     */
    private File getLogoPathname(PageInfo pageInfo)
    {

	String sideTextPrefix = null;

	boolean hockeyquebec = false;
	boolean kakoo = false;
	if (pageInfo != null)
	{
	    sideTextPrefix = pageInfo.sideTextPrefix;
	    if (pageInfo.bookinfo != null)
	    {
		hockeyquebec = pageInfo.bookinfo.hockeyquebec;
		kakoo = pageInfo.bookinfo.kakoo;
	    }
	}


	if (hockeyquebec)
	{
	    return new File(logoAbsPath, LOGO_HOCKEY_QUEBEC);
	}

	if (kakoo)
	{
	    return new File(logoAbsPath, LOGO_KAKOO);
	}

	// The four-letter invoice prefixes select language-specific logos and are checked only when
	// neither flag is set.
	if (sideTextPrefix != null && !sideTextPrefix.equals(""))
	{
	    if (sideTextPrefix.startsWith("CJAF"))
	    {
		return new File(logoAbsPath, CENTRE_JAPONAIS_A_FR);
	    } else if (sideTextPrefix.startsWith("CJAE"))
	    {
		return new File(logoAbsPath, CENTRE_JAPONAIS_A_EN);
	    } else if (sideTextPrefix.startsWith("RDFR"))
	    {
		return new File(logoAbsPath, READER_DIGEST_FR);
	    } else if (sideTextPrefix.startsWith("RDEN"))
	    {
		return new File(logoAbsPath, READER_DIGEST_EN);
	    }
	}

	return new File(logoAbsPath, DEFAULT_LOGO_PATHNAME);
    }

    /**
     * Odd pages use the section's own quarter and origin. Even pages swap horizontally, 1 with 2
     * and 3 with 4, and take the origin of the section at index 0 to 3, so the sections must be
     * stored in quarter order. Example: section 2 with quarter 3 printing page 4 gets quarter 4
     * and the origin of sections[3]. A quarter outside 1 to 4 keeps its own values.
     */
    private void setPageOrigin(Page pdfpage, Imposition data, int section, int pageno)
    {
	float ox = 0, oy = 0;
	int quarter = 0;
	boolean oddPage = (pageno % 2) == 1;
	if (oddPage)
	{
	    quarter = data.sections[section].quarter;
	    ox = data.sections[section].ox;
	    oy = data.sections[section].oy;
	} else
	{
	    //page paire
	    //on intervertit les sections
	    int swapsection = section;

	    quarter = data.sections[section].quarter;

	    switch (quarter)
	    {

		case 1:
		    //1   2
		    //4   3
		    quarter = 2;
		    swapsection = 1;
		    break;
		case 2:
		    //1   2
		    //4   3
		    quarter = 1;
		    swapsection = 0;
		    break;
		case 3:
		    //1   2
		    //4   3
		    quarter = 4;
		    swapsection = 3;
		    break;
		case 4:
		    //1   2
		    //4   3
		    quarter = 3;
		    swapsection = 2;
		    break;
	    }
	    ox = data.sections[swapsection].ox;
	    oy = data.sections[swapsection].oy;

	}

	//specify quarter
	pdfpage.setOrigin(ox, oy, quarter);
    }

    private void addLogoPage(Page pdfpage, String logo, double pageWidth, double pageHeight, int pageCount, String sideTextPrefix, Color coverColor, String invoiceNumber)
    {
	// 3300 x 2550 pixels at 0.24 gives 792 x 612 points, the base size before scaling to the page
	// width.
	double scale = 0.24; //produit une image de 792 x 612 points
	double ratio = (pageWidth / 792f);
	scale *= ratio;

	double photoWidth = LOGO_WIDTH_PIXEL * scale;
	double photoHeight = LOGO_HEIGHT_PIXEL * scale;


	// Centres the image: pageWidth 396 gives scale 0.12, a 396 x 306 image, x = 0 and y =
	// (pageHeight - 306) / 2.
	double x = (pageWidth - photoWidth) / 2;
	double y = (pageHeight - photoHeight) / 2;
	pdfpage.addImageNoClipping(logo, x, y, photoWidth, photoHeight, scale);



	// Same number that addPages uses for the logo page: 4 gives 6 and 5 gives 6.
	int pageno = (pageCount + ((pageCount % 2 == 0) ? 2 : 1));

        xmlToPDF.drawPageSideText(sideTextPrefix, pageno, pageCount, pdfpage, coverColor);

        xmlToPDF.drawEndPageBarcode(invoiceNumber, pageno, pdfpage);
    }

    /**
     * Wraps PdfFactory.createDocument, passing bookname where the other creators pass an empty
     * string.
     */
    private Document createPDFDocument(String pdfPathname, String bookname, double width, double height, double pageWidth, double pageHeight)
            throws Exception
    {
        return PdfFactory.createDocument(pdfPathname, "IxviTec XmlToPDF", "IxviTec",
                bookname, width, height, pageWidth, pageHeight);
    }

    /**
     * The document is sized to the sheet, while pages use the page size; addPages fills it and the
     * result of writePDF is returned. A null impositionData throws here.
     */
    private boolean createPDF(String pdfFilename, Imposition impositionData) throws Exception
    {
        Document pdfdoc = PdfFactory.createDocument(pdfFilename, "IxviTec XmlToPDF", "IxviTec", "",
                impositionData.sheetWidth, impositionData.sheetHeight, impositionData.pageWidth, impositionData.pageHeight);


	String bookname = new File(pdfFilename).getName();

	if (!xmlToPDF.isProofingMode())
	{
	}

	addPages(pdfdoc, impositionData);

        return xmlToPDF.writePDF(pdfdoc);
    }

    /**
     * Same flow as createPDF but written into out; returns false without touching out when the XML
     * does not parse.
     */
    public boolean createPDFInMemory(ByteArrayOutputStream out, String impositionXMLString, String bookprintXML) throws Exception
    {
        Imposition impositionData = createImposition(impositionXMLString, bookprintXML);
        if (impositionData == null)
        {
            return false;
        }


        Document pdfdoc = PdfFactory.createDocument(out, "IxviTec XmlToPDF", "IxviTec", "",
                impositionData.sheetWidth, impositionData.sheetHeight, impositionData.pageWidth, impositionData.pageHeight);

        addPages(pdfdoc, impositionData);

        return xmlToPDF.writePDF(pdfdoc);
    }

    public BufferedImage createPDFImageInMemory(String impositionXMLString, String bookprintXML, double outputImageScale) throws Exception
    {
	// Renders page 1 of the first book.
	return createPDFPageImageInMemory(impositionXMLString, bookprintXML, outputImageScale, 1);
    }

    /**
     * Renders a single book page, not an imposed sheet: page pageNumber of the first book in
     * section 0 is drawn on a zero-bleed page, written to an in-memory PDF, read back with
     * com.sun.pdfview and rasterized. Returns null when parsing fails, section 0 has no books or
     * the page cannot be read back.
     */
    public BufferedImage createPDFPageImageInMemory(String impositionXMLString, String bookprintXML, double outputImageScale, int pageNumber) throws Exception
    {
	Imposition impositionData = createImposition(impositionXMLString, bookprintXML);
	if (impositionData == null)
	{
	    return null;
	}

	ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024 * 1024); //1Mo preallocated

        Document pdfdoc = PdfFactory.createDocument(outputStream, "IxviTec XmlToPDF", "IxviTec", "",
                impositionData.sheetWidth, impositionData.sheetHeight, impositionData.pageWidth, impositionData.pageHeight);

        Page pdfpage = PdfFactory.createPage(impositionData.pageWidth, impositionData.pageHeight, 0f, false, false, false);

	if (impositionData.sections[0].bookinfo.length == 0)
	{
	    return null;
	}
	Book book = impositionData.sections[0].bookinfo[0].book;
	com.ixvitec.bookdesigner.book.Page page = book.getPage(pageNumber);
	double textScaling = (impositionData.pageHeight / 612);
	// Fixed placeholder values are passed for the photo folder, page numbering, side text and
	// colour.
	xmlToPDF.drawPage(pdfpage, page, "", 1, 1, "", Color.RED, textScaling, null);

        pdfdoc.addPage(pdfpage);

        xmlToPDF.writePDF(pdfdoc);



	outputStream.close();
	ByteBuffer buffer = ByteBuffer.wrap(outputStream.toByteArray());
	PDFFile pdffile = new PDFFile(buffer);
	PDFPage pdfPageToRender = pdffile.getPage(0);
	if (pdfPageToRender != null)
	{
	    // A 612-point page gives 612 * 300 / 72 = 2550 pixels; an outputImageScale of 0.5 makes
	    // that 1275.
	    int w = (int) ((impositionData.pageWidth * (float) DPI / 72f) * outputImageScale);
	    int h = (int) ((impositionData.pageHeight * (float) DPI / 72f) * outputImageScale);

	    // The clip rectangle covers the whole page in points, so the page is scaled to fill w x h.
	    BufferedImage pdfImage = (BufferedImage) pdfPageToRender.getImage(
			    w, h, new Rectangle2D.Float(0, 0, impositionData.pageWidth, impositionData.pageHeight), null, true, true);

	    return pdfImage;
	}
	return null;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsedState" desc="Constructors">
    //*************************************************************************************************************
    //*************************************************************************************************************
    //                                          Constructors
    //*************************************************************************************************************
    //*************************************************************************************************************
    private XmlToPDF xmlToPDF = new XmlToPDF();

    public XmlToPDFImposition()
    {
	// Uses the default root and lets the logo folder fall back to it.
	this(DEFAULT_ROOT_DIR_PATHNAME, null, null);
    }

    /**
     * rootPathname is overwritten only when non-empty; the logo folder then defaults to the
     * current static root, which may still be null. The PdfFactory library choice is static, so it
     * affects every later PdfFactory call in the process.
     */
    public XmlToPDFImposition(String rootPathname, String logoAbsPath, String fontAbsPath)
    {
	if (rootPathname != null && !rootPathname.isEmpty())
	{
	    XmlToPDFImposition.rootPathname = rootPathname;
	}
	if (logoAbsPath != null && !logoAbsPath.isEmpty())
	{
	    this.logoAbsPath = logoAbsPath;
	} else
	{
	    this.logoAbsPath = XmlToPDFImposition.rootPathname;
	}

        PdfFactory.library = PdfFactory.PdfLibrary.iText;
	if (fontAbsPath != null)
	{
	    XmlToPDFImposition.fontAbsPath = fontAbsPath;
	}
    }
    //</editor-fold>

    public boolean create(String xmlFilename)
    {
	try
	{
	    String s = BookFactory.getProjectString(xmlFilename);
	    impositionData = createImposition(s);
	    String pdfFilename = xmlFilename.substring(0, xmlFilename.length() - 4) + ".pdf";
            createPDF(pdfFilename, impositionData);
	    return true;
	} catch (Exception e)
	{
	    Utilities.printStack(e);
	    return false;
	}
    }

    public boolean testTomcatPerformance(String xmlFilename)
    {
	try
	{
	    // Parses only and writes no PDF; returns true even when parsing failed, since
	    // createImposition returns null instead of throwing.
	    String s = BookFactory.getProjectString(xmlFilename);
	    impositionData = createImposition(s);
	    String pdfFilename = xmlFilename.substring(0, xmlFilename.length() - 4) + ".pdf";
	    return true;
	} catch (Exception e)
	{
	    Utilities.printStack(e);
	    return false;
	}
    }

    public static void main(String[] args) throws IOException
    {
	// Configuration and logging are loaded before any layout is created.
	Config.load(ConfigKeys.class, "/com/ixvitec/bookdesigner/config.properties");
	Config.initLog(null);


	for (int i = 0; i < args.length; i++)
	{
	    System.out.println(args[i]);
	}

	if (args.length >= 1)
	{
	    // Arguments are: imposition XML, logo folder, root folder, font folder and an optional
	    // proofing flag; an empty logo argument makes the constructor fall back to the root
	    // folder.
	    String logoPathname = (args.length >= 2 ? args[1] : "");
	    String rootPathname = (args.length >= 3 ? args[2] : null);
	    String fontPathname = (args.length >= 4 ? args[3] : null);
	    // The proofing word is compared without regard to case; proofing mode also stops addPages
	    // from writing page numbers.
	    boolean proofingMode = (args.length >= 5) && args[4].toLowerCase().equals("proofing");

	    if (rootPathname == null)
	    {
		rootPathname = DEFAULT_ROOT_DIR_PATHNAME;
	    }

            //create XmlToPDF
            XmlToPDFImposition tool = new XmlToPDFImposition(rootPathname, logoPathname, fontPathname);
	    tool.setProofingMode(proofingMode);
	    tool.create(args[0]);
	} else
	{
            System.out.println("usage: XmlToPDFImposition imposition.xml");
	}
    }

    private void setProofingMode(boolean proofing)
    {
	// The same XmlToPDF instance does all drawing and writing, so the mode applies to every later
	// output from this object.
	xmlToPDF.setProofingMode(proofing);
    }

}
