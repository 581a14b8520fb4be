/*
 * Renders a book model, loaded from XML into Project and Book objects, into PDF pages through the
 * pdflib Document and Page wrappers, and can also turn a single page into an image. The entry
 * points convert and createPDF pass every book page through addUserPages and drawPage. Each page
 * gets its colour, a background image, each photo and caption element, an optional page-number
 * caption and a proofing rectangle. Photo and caption decorations (underlay, mask, overlay, title
 * layers and a blurred shadow) are stacked back to front. Borders and corners are instead burned
 * into the photo JPEG itself, and a .bak entry made beforehand stops a photo from being decorated
 * twice. Loaded corner PNGs sit in a static cache shared by all instances, and photo bytes may
 * come from an in-memory map instead of disk when Application says so.
 */
package com.ixvitec.xmltopdf;

import com.lowagie.text.DocumentException;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.CaptionLine;
import com.ixvitec.bookdesigner.book.Dimension;
import com.ixvitec.bookdesigner.book.JacketPage;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.PaginationCaption;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.enums.EnumBorder;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.enums.EnumVertAlignment;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.util.HueBackground;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.Shadows;
import com.ixvitec.util.Config;
import com.ixvitec.util.ConfigKeys;
import com.ixvitec.util.Log;
import com.ixvitec.util.Stopwatch;
import com.ixvitec.xmltopdf.pdflib.Document;
import com.ixvitec.xmltopdf.pdflib.PdfFactory;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Constructing an instance selects iText as PdfFactory's library for the whole process, since that
 * field is static. The protected drawing methods let a subclass add marks without changing the
 * page pipeline; drawPageSideText in particular has an empty body here.
 */
public class XmlToPDF {

    private static final Logger logger = Log.getLogger();
    final public static boolean TORONTO_MODE = true;
    private static final boolean DEBUG_DISPLAY = false;
    private static final boolean AUTO_CORRECT_RATIO = true;
    protected final static boolean MARQUE_DE_COUPE = false;
    private static final String SIDE_TEXT = "060310-00011878-CAQU-0104-020";
    /**
     * Proofing rectangle as x, y, width and height passed to drawRectangle. drawPage outlines it
     * in red on page 1, and only while isProofingMode is true.
     */
    public static final int PROOFING_WINDOW_RECT_X = 267;
    public static final int PROOFING_WINDOW_RECT_Y = 184;
    public static final int PROOFING_WINDOW_RECT_W = 294;
    public static final int PROOFING_WINDOW_RECT_H = 223;

    /**
     * Keyed by absolute file path and shared by every instance. The code here only adds and reads
     * entries, so each distinct corner PNG stays loaded for the life of the class.
     */
    private static HashMap<String, Image> cornerImageCache = new HashMap<String, Image>();

    private static final double DPI = 300.0;
    /**
     * At the 300 DPI above, 3300 by 2550 pixels is 11 by 8.5 inches. The height constant rescales
     * backgrounds in memory-map mode.
     */
    private static final double LETTER_PAGE_WIDTH_IN_PIXELS = 3300.0;
    private static final double LETTER_PAGE_HEIGHT_IN_PIXELS = 2550.0;

    // scales computed from the letter size jpg for each background type
    private static final double BACKGROUND_PAGE_SCALE = 0.24000000000000002;
    /**
     * The page scale above is 72/300, points per pixel for a 300 DPI image, so a 3300-pixel-wide
     * background spans 792 points. The jacket and custom-cover scales are larger and get a further
     * factor for econo books in the background methods.
     */
    private static final double BACKGROUND_JACKET_SCALE = 0.24909090909090914;
    private static final double BACKGROUND_CUSTOM_COVER_SCALE = 0.24909090909090914;

    /**
     * Defaults to false. Set through setProofingMode or by the fifth argument of
     * testCreatePDFImage, and read by drawPage to decide on the proofing rectangle.
     */
    private boolean isProofingMode;

    public boolean isProofingMode() {
        return isProofingMode;
    }

    public void setProofingMode(boolean proofingMode) {
        isProofingMode = proofingMode;
    }

    /**
     * Returns a fully sized AWT image for a PNG, loading it only once per absolute path.
     * Toolkit.createImage loads in the background and reports a width of -1 until the size is
     * known, so the loop polls every 100 ms until getWidth is non-negative. An interrupt is
     * printed and polling goes on. The finished image is cached for every later corner of the same
     * name.
     */
    private Image readPNGFile(File file) {

        // lookup in cache
        Image image = cornerImageCache.get(file.getAbsolutePath());
        if (image != null) {
            return image;
        }

        image = Toolkit.getDefaultToolkit().createImage(file.getAbsolutePath());
        while (image.getWidth(null) < 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Utilities.print(e.toString());
            }
        }

        cornerImageCache.put(file.getAbsolutePath(), image);
        return image;
    }

    /**
     * Burns up to four corner PNGs into the photo JPEG at imagepath and rewrites that file. The
     * PNG names are cornername followed by (bl), (br), (tl) or (tr), and each is drawn flush into
     * its corner as a square scaled with the photo DPI and the book scale. A missing PNG is
     * skipped, and only a missing top-left one is logged. Any exception is logged at debug level
     * and not rethrown.
     */
    private void drawCorner(String imagepath, String cornername, float photoDPI,
                            float classicEconoScale, Color pageColor) {
        String path;

        String cornersPath = Application.getCornersPath();

        // Without a configured corners folder the PNGs come from the corners folder under
        // XmlToPDFImposition.rootPathname. Otherwise cornersPath is joined by plain string
        // concatenation, so it has to end with a separator.
        if (cornersPath == null) {
            path = new File(XmlToPDFImposition.rootPathname, "/corners/" + cornername).getAbsolutePath();
        } else {
            path = new File(cornersPath + cornername).getAbsolutePath();
        }

        try {

            // Corner size follows the DPI. At 300 DPI and scale 1 the factor is 300*0.5/150 = 1.0,
            // giving corners of 150 by 150 pixels; at 150 DPI the factor is 0.5 and corners are 75
            // pixels.
            float CORNER_SCALE = (photoDPI * 0.5f) / 150f * classicEconoScale;

            int CORNER_WIDTH = Math.round(150f * CORNER_SCALE);
            int CORNER_HEIGHT = Math.round(150f * CORNER_SCALE);
            int OFFSET = Math.round(12f * CORNER_SCALE);

            File file = null, photofile = null;
            Image cornerimage = null;
            BufferedImage photoBufImg = null;
            Graphics2D photoG2D = null;

            photofile = new File(imagepath);

            // * Image read
            if (Application.isSavingFilesToMemoryMap() == false
                    || Application.getInMemoryFiles().getImages().get(
                    photofile.getName()) == null) {
                if (!photofile.exists()) {
                    logger.debug("Can't find photo to draw corner <"
                            + photofile.getAbsolutePath() + ">");
                    return;
                }
            }

            // The ".bak" copy is made before the photo is overwritten with corners. A photo that
            // already has one is left as it is.
            photoBufImg = getBufferedImageForBorderDrawing(photofile);
            if (photoBufImg == null) {
                return;
            }

            // The graphics context draws straight into the decoded photo, so the corners become
            // part of the pixels saved below.
            photoG2D = (Graphics2D) photoBufImg.getGraphics();

            int photoWidthPixel = photoBufImg.getWidth();
            int photoHeightPixel = photoBufImg.getHeight();

            // Bottom corners start at photoHeight - CORNER_HEIGHT and right corners at photoWidth
            // - CORNER_WIDTH. For example, a 3000x2000 photo with 150-pixel corners gets its
            // bottom-right corner at (2850, 1850).
            file = new File(path + "(bl).png");
            if (file.exists()) {
                cornerimage = readPNGFile(file);
                photoG2D.drawImage(cornerimage, 0, photoHeightPixel
                                - CORNER_HEIGHT, CORNER_WIDTH, CORNER_HEIGHT,
                        null);
            }
            file = new File(path + "(br).png");
            if (file.exists()) {
                cornerimage = readPNGFile(file);
                photoG2D.drawImage(cornerimage, photoWidthPixel - CORNER_WIDTH,
                        photoHeightPixel - CORNER_HEIGHT, CORNER_WIDTH,
                        CORNER_HEIGHT, null);
            }
            file = new File(path + "(tl).png");
            if (file.exists()) {
                cornerimage = readPNGFile(file);
                photoG2D.drawImage(cornerimage, 0, 0, CORNER_WIDTH,
                        CORNER_HEIGHT, null);
            } else {
                logger.debug("Can't find corner <" + file.getAbsolutePath() + ">");
            }
            file = new File(path + "(tr).png");
            if (file.exists()) {
                cornerimage = readPNGFile(file);
                photoG2D.drawImage(cornerimage, photoWidthPixel - CORNER_WIDTH,
                        0, CORNER_WIDTH, CORNER_HEIGHT, null);
            }

            // The context is released before the image is encoded and written over the original
            // photo path at full JPEG quality.
            photoG2D.dispose();

            // * Image write
            JPEGManipulation.saveAsJPEG(photofile, photoBufImg, 1.0f);
        } catch (Exception e) {
            logger.debug("drawCorner over photo - " + e.toString());
        }
    }

    /**
     * Returns the decoded photo for a border or corners to be drawn on, or null when the caller
     * must draw nothing. Null means the photo is missing or its .bak marker already exists, in
     * memory or on disk; this is how a photo placed several times gets decorated only once. Before
     * returning an image, the method records the .bak entry: in memory mode the photo bytes are
     * stored again under the .bak name, otherwise the file is copied to the photo path plus .bak.
     */
    private BufferedImage getBufferedImageForBorderDrawing(File photofile) {

        // * Image read -- check if we can find the bak file in the inMem
        // object.

        BufferedImage photoBufImg = null;
        // if image was already modified (e.g. border drawn), image won't be
        // modified
        // again (keep the first one)
        File bakFile = new File(photofile.getAbsolutePath() + ".bak");
        if ( Application.isSavingFilesToMemoryMap()) {
            // If image used more than once, don't modify again
            if ((byte[]) Application.getInMemoryFiles().getImages().get(
                    bakFile.getName()) != null) {
                return null;
            }

            // The .bak key is stored before decoding. So even if decoding fails here, later calls
            // in memory mode treat the photo as already decorated.
            byte[] imageBytes = (byte[]) Application.getInMemoryFiles().getImages().get(
                    photofile.getName());

            if (imageBytes != null) {
                Application.getInMemoryFiles().getImages().put( bakFile.getName(),
                        imageBytes);

                try {
                    photoBufImg = JPEGManipulation.readBufferedImage(imageBytes);
                } catch (IOException e) {
                    // Error loading image from inMem object
                    logger.error("", e);
                }
            }
        }
        // Reached when memory mode is off, the photo is not in the map, or decoding its bytes
        // failed; the disk file then decides the outcome.
        if (photoBufImg == null) { // no memory object
            if (!photofile.exists()) {
                logger.debug("Can't find photo to draw large border <"
                        + photofile.getAbsolutePath() + ">");
                return null;
            }

            // If image used more than once, don't modify again
            if (bakFile.exists()) {
                return null;
            }

            // A failed copy is only printed. The photo is still read and returned, but with no
            // .bak file a later call can decorate it again.
            try {
                Utilities.copyFile(photofile, bakFile);
            } catch (IOException e) {
                Utilities.print("getBufferedImageForBorderDrawing - "
                        + e.toString());
            }

            photoBufImg = JPEGManipulation.readBufferedImage(photofile
                    .getAbsoluteFile());
        }
        // * End of Image read
        return photoBufImg;
    }

    /**
     * Paints a solid frame lineCount pixels thick by drawing nested one-pixel rectangles, each
     * inset one pixel further. The thickness converts bandWidth points to pixels through
     * photoDPI/72 and the book scale, rounded half up. For example, 5 points at 300 DPI and scale
     * 1 gives 5*300/72 = 20.83, so 21 rectangles.
     */
    private void drawBand(Graphics2D photoG2D, BufferedImage photoBufImg, Color bandColor, float bandWidth,
                          float photoDPI, float classicEconoScale) {
        int photoWidthPixel = photoBufImg.getWidth();
        int photoHeightPixel = photoBufImg.getHeight();
        photoG2D.setColor(bandColor);
        int lineCount = (int) ((bandWidth * (photoDPI / 72f) * classicEconoScale) + 0.5F);
        for (int i = 0; i < lineCount; i++) {
            photoG2D.drawRect(i, i, photoWidthPixel - (2 * i), photoHeightPixel
                    - (2 * i));
        }
    }

    /**
     * Draws a single-colour band around the photo's edge through drawBand and saves the result
     * over the file. Nothing happens when getBufferedImageForBorderDrawing returns null, and any
     * exception is only logged.
     */
    private void drawLargeBandBorderOnPhoto(String imagepath, Color bandColor, float bandWidth, float photoDPI,
                                            float classicEconoScale) {
        try {
            File photofile = new File(imagepath);

            BufferedImage photoBufImg = getBufferedImageForBorderDrawing(photofile);
            if (photoBufImg != null) {
                Graphics2D photoG2D = (Graphics2D) photoBufImg.getGraphics();
                drawBand(photoG2D, photoBufImg, bandColor, bandWidth, photoDPI, classicEconoScale);
                photoG2D.dispose();
                JPEGManipulation.saveAsJPEG(photofile, photoBufImg, 1.0f);
            }
        } catch (Exception e) {
            logger.debug("drawLargeBandBorderOnPhoto - " + e.toString());
        }
    }

    /**
     * Works like the single band, but the first half of the nested rectangles use color1 and the
     * rest color2. For bandWidth 2 at 300 DPI and scale 1, lineCount is (int)(8.33 + 0.5) = 8 and
     * the colour switches at i = 4, so the outer four pixels are color1 and the inner four color2.
     */
    private void drawLargeTwoHairlinesBorderOnPhoto(String imagepath, Color color1, Color color2, float bandWidth,
                                                    float photoDPI, float classicEconoScale) {
        try {
            File photofile = new File(imagepath);

            BufferedImage photoBufImg = getBufferedImageForBorderDrawing(photofile);
            if (photoBufImg != null) {
                Graphics2D photoG2D = (Graphics2D) photoBufImg.getGraphics();
                int photoWidthPixel = photoBufImg.getWidth();
                int photoHeightPixel = photoBufImg.getHeight();
                Color bandColor = color1;
                int lineCount = (int) ((bandWidth * (photoDPI / 72f) * classicEconoScale) + 0.5F);
                photoG2D.setColor(bandColor);
                for (int i = 0; i < lineCount; i++) {
                    if (i == (int) ((float) lineCount / 2f)) {
                        photoG2D.setColor(color2);
                    }
                    photoG2D.drawRect(i, i, photoWidthPixel - (2 * i), photoHeightPixel - (2 * i));
                }
                photoG2D.dispose();
                JPEGManipulation.saveAsJPEG(photofile, photoBufImg, 1.0f);
            }
        } catch (Exception e) {
            logger.debug("drawLargeTwoHairlinesBorderOnPhoto - " + e.toString());
        }
    }

    /**
     * Three-colour version, with the colour changing at one third and two thirds of lineCount.
     * With bandWidth 3 at 300 DPI and scale 1, lineCount is (int)(12.5 + 0.5) = 13 and the
     * switches fall at i = 4 and i = 8. That gives 4 outer pixels of color1, 4 of color2 and 5
     * inner pixels of color3.
     */
    private void drawLargeThreeHairlinesBorderOnPhoto(String imagepath, Color color1, Color color2, Color color3,
                                                      float bandWidth, float photoDPI, float classicEconoScale) {
        try {
            File photofile = new File(imagepath);

            BufferedImage photoBufImg = getBufferedImageForBorderDrawing(photofile);
            if (photoBufImg != null) {
                Graphics2D photoG2D = (Graphics2D) photoBufImg.getGraphics();
                int photoWidthPixel = photoBufImg.getWidth();
                int photoHeightPixel = photoBufImg.getHeight();
                Color bandColor = color1;
                int lineCount = (int) ((bandWidth * (photoDPI / 72f) * classicEconoScale) + 0.5F);
                photoG2D.setColor(bandColor);
                for (int i = 0; i < lineCount; i++) {
                    if (i == (int) ((float) lineCount * (1f / 3f))) {
                        photoG2D.setColor(color2);
                    }
                    if (i == (int) ((float) lineCount * (2f / 3f))) {
                        photoG2D.setColor(color3);
                    }
                    photoG2D.drawRect(i, i, photoWidthPixel - (2 * i), photoHeightPixel - (2 * i));
                }
                photoG2D.dispose();
                JPEGManipulation.saveAsJPEG(photofile, photoBufImg, 1.0f);
            }
        } catch (Exception e) {
            logger.debug("drawLargeTwoHairlinesBorderOnPhoto - " + e.toString());
        }
    }

    /**
     * Adds one PDF page per book page, each the size of the book with the given bleed margin and
     * origin, numbered from 1 for drawPage. Pages are appended to pdfdoc in book order after
     * drawing. An exception from drawPage propagates and stops the loop, so pages already drawn
     * stay in the document.
     */
    protected void addUserPages(Document pdfdoc, Book book, String bookPhotoPath, String sideTextPrefix, double originx, double originy, double bleedMargin, Color coverColor) {

        Page[] bookPages = book.getPages();
        Dimension booksize = book.getDimension();

        // TORONTO : keep original height so text size scaling won't be
        // affected by longways pdf / letter size

        double textScaling = booksize.getHeight() / 612d; // letter size pdf (photo pages) : 72 dpi x 8.5"

        // The textScaling above is book height over 612. A 612-point-high book gives 1.0 and a
        // 792-point-high one gives 1.294; the value scales fonts, backgrounds and borders further
        // down.
        int pageCount = bookPages.length;

        for (int i = 0; i < pageCount; i++) {
            // create page
            com.ixvitec.xmltopdf.pdflib.Page pdfpage = PdfFactory.createPage(
                    booksize.getWidth(), booksize.getHeight(),
                    bleedMargin,
                    false, false, false);
            pdfpage.setOrigin(originx, originy, 1234);
            // draw page
            drawPage(pdfpage, bookPages[i], bookPhotoPath, (i + 1),
                    pageCount, sideTextPrefix, coverColor,
                    textScaling, book.getPagination());

            // add page to pdf document
            pdfdoc.addPage(pdfpage);
        }
    }

    /**
     * Public entry that always draws a normal page. hackSpine is false, so the page colour goes
     * through setBackgroundColor.
     */
    public void drawPage(com.ixvitec.xmltopdf.pdflib.Page pdfpage, Page bookpage, String bookPhotoPath, int pageno, int pageCount,
                         String sideTextPrefix, Color coverColor, double textScaling, Book.Pagination pagination) {
        drawPage(pdfpage, bookpage, bookPhotoPath, pageno, pageCount, sideTextPrefix, coverColor, textScaling, false, pagination);
    }

    /**
     * Paints one book page onto pdfpage back to front: page colour, background image, elements,
     * optional page-number caption, side text and proofing rectangle. A null book page draws only
     * side text when pageno is past pageCount, and is otherwise printed and skipped. Any exception
     * is logged and rethrown as a RuntimeException naming the page number and photo folder, so one
     * bad page aborts the whole book.
     */
    protected void drawPage(com.ixvitec.xmltopdf.pdflib.Page pdfpage, Page bookpage, String bookPhotoPath, int pageno, int pageCount,
                            String sideTextPrefix, Color coverColor, double textScaling, boolean hackSpine, Book.Pagination pagination) {
        try {
            if (bookpage == null) {
                if (pageno > pageCount) {
                    drawPageSideText(sideTextPrefix, pageno, pageCount, pdfpage, coverColor);
                    return;
                } else {
                    Utilities.print("page " + pageno + "/" + pageCount + " is null... ");
                    return;
                }
            }

            Color pageColor = bookpage.getColor();
            if (pageColor != null) {
                // With hackSpine the colour fills a letter-size area whatever the page kind.
                // Otherwise setBackgroundColor receives the page's custom-cover flag, page number
                // and scaling.
                if (hackSpine) {
                    pdfpage.setBackgroundColorLetterSize(pageColor);
                } else {
                    pdfpage.setBackgroundColor(pageColor, bookpage.isCustomCoverPage(), bookpage.getPageNumber(), textScaling);
                }
            }

            String pageBackground = bookpage.getBackground();
            if (pageBackground != null) {
                drawPageBackgroundImage(pdfpage, bookPhotoPath, pageBackground, bookpage.getBackgroundType(), textScaling, bookpage.isCustomCoverPage(), bookpage.getPageNumber(), bookpage.isBackgroundFlipped());
            }

            // Mirrored pages have each element's x flipped about the page width inside drawPhoto
            // and drawBasicCaption.
            boolean mirrorLayout = bookpage.isMirrorLayout();

            PageElement[] pageElements = bookpage.getPageElementsSortedByPageLayoutOrder();

            // The sorted array is walked from its end, so the element at index 0 is painted last
            // and lies on top of the others.
            for (int i = pageElements.length - 1; i >= 0; i--) {
                PageElement pageElement = pageElements[i];
                drawPageElement(pdfpage, pageElement, bookPhotoPath, mirrorLayout, textScaling, pageColor, bookpage.getShadow(), pageCount);
            }

            // A page-number caption is built only when pagination exists, and page 1 gets one only
            // if isShownOnFirstPage is true. With that flag off, numbers start on page 2.
            if (pagination != null && (pagination.isShownOnFirstPage() || bookpage.getPageNumber() != 1)) {
                PaginationCaption caption = new PaginationCaption(
                        1000001,
                        bookpage.getPageNumber(),
                        pagination.getFontName(),
                        pagination.getFontSize(),
                        pagination.getColor(),
                        pagination.getAlignment(),
                        pagination.getVerticalAlignment(),
                        textScaling);
                caption.setPage(bookpage);

                // The odd-page flag goes in as the mirror argument. The number's position
                // therefore flips with page parity, not with the page's mirror layout.
                boolean oddPage = bookpage.isOddPage();

                drawPageElement(pdfpage, caption, bookPhotoPath, oddPage, textScaling, pageColor, pagination.getShadowStyle(), pageCount);
            }

            // Side text is skipped on the first page.
            if (pageno != 1) {
                drawPageSideText(sideTextPrefix, pageno, pageCount, pdfpage, coverColor);
            }

            if ( isProofingMode() && (pageno == 1) ) {
                // add proofing window
                pdfpage.drawRectangle(PROOFING_WINDOW_RECT_X, PROOFING_WINDOW_RECT_Y, PROOFING_WINDOW_RECT_W, PROOFING_WINDOW_RECT_H, Color.RED, 0.0);
            }

        } catch (Exception e) {
            final String msg = String.format("***** Problem creating pdf - page %d - %s *****", pageno, bookPhotoPath);
            logger.debug(msg);

            // propagate exception, we want to know if a problem occur when creating the book
            throw new RuntimeException(msg, e);

        }
    }

    /**
     * Chooses the background renderer from the page's type. A null or any other type is printed,
     * and no background is drawn.
     */
    private void drawPageBackgroundImage(com.ixvitec.xmltopdf.pdflib.Page pdfpage, String bookPhotoPath, String pageBackground, Page.ImageBackgroundType type, double bookSizeScaling, boolean isCustomCover, int pageNumber, boolean backgroundFlipped) {

        if (type == Page.ImageBackgroundType.PINP_HUE_THUMBNAIL) {
            drawPageBackgroundImageHue(pdfpage, pageBackground, bookSizeScaling, isCustomCover, pageNumber, backgroundFlipped);
        } else if (type == Page.ImageBackgroundType.USER_IMAGE) {
            drawPageBackgroundImageUser(pdfpage, bookPhotoPath, pageBackground, bookSizeScaling, isCustomCover, pageNumber);
        } else {
            Utilities.print("*** background type == null ***");
        }
    }

    /**
     * Draws a user image from the book folder as a full-bleed background. The scale starts from
     * the points-per-pixel value for the page kind, with the jacket check taking priority over
     * custom cover. It gets the extra 1.048888888888889 factor only when bookSizeScaling exactly
     * equals the econo factor, and is then multiplied by bookSizeScaling. For example, a plain
     * page at scaling 1.0 uses 0.24, so a 3300-pixel-wide image spans 792 points.
     */
    private void drawPageBackgroundImageUser(com.ixvitec.xmltopdf.pdflib.Page pdfpage, String bookPhotoPath, String pageBackground, double bookSizeScaling, boolean isCustomCover, int pageNumber) {
        final String path = new File(bookPhotoPath, pageBackground).getAbsolutePath();

        double dpi = BACKGROUND_PAGE_SCALE;
        if (pdfpage.isJacketPage()) {
            dpi = BACKGROUND_JACKET_SCALE;
            if (bookSizeScaling == CustomCoverEconoPDFImposition.ECONO_FACTOR) {
                dpi *= 1.048888888888889;
            }
        } else if (pdfpage.isCustomCoverPage()) {
            dpi = BACKGROUND_CUSTOM_COVER_SCALE;
            if (bookSizeScaling == CustomCoverEconoPDFImposition.ECONO_FACTOR) {
                dpi *= 1.048888888888889;
            }
        }

        dpi *= bookSizeScaling;

        // In memory-map mode the scale is corrected by 2550 over the real image height. A
        // 1275-pixel-high image gets twice the scale and covers the same area as a full 2550-pixel
        // one.
        if (Application.isSavingFilesToMemoryMap()) {
            java.awt.Dimension imageDim = JPEGManipulation.getImageDim(path);
            dpi *= LETTER_PAGE_HEIGHT_IN_PIXELS / imageDim.getHeight();
        }

        pdfpage.addFullBleedImage(path, dpi, isCustomCover, pageNumber, false);
    }

    /**
     * Draws a hue-filtered stock background. The filtered file named by HueBackground is reused
     * when it already exists in the background folder. Otherwise it is generated from the original
     * image into that folder, and if the original is missing the page gets no background. Scaling
     * then follows the same rules as drawPageBackgroundImageUser, and the flip flag is passed on.
     */
    private void drawPageBackgroundImageHue(com.ixvitec.xmltopdf.pdflib.Page pdfpage, String bgImgFilename, double bookSizeScaling, boolean isCustomCover, int pageNumber, boolean backgroundFlipped) {

        final String backgroundPath = Application.getBackgroundPath();
        File backgroundFolder;

        // Without a configured background path, the folder is background under
        // XmlToPDFImposition.rootPathname.
        if (backgroundPath == null) {
            backgroundFolder = new File(XmlToPDFImposition.rootPathname, "background");
        } else {
            backgroundFolder = new File(backgroundPath);
        }

        // This unfiltered path never reaches addFullBleedImage. Both branches below replace it
        // with the filtered file's path, or return.
        String path = new File(backgroundFolder, bgImgFilename).getAbsolutePath();

        HueBackground hueBackground = HueBackground.createFromFilename(bgImgFilename);

        File filteredImgFile = new File(backgroundFolder, hueBackground.fileName);

        if (filteredImgFile.exists()) {
            path = filteredImgFile.getAbsolutePath();
        } else {
            // filtered image doesn't exist yet, create it from the source image
            File srcImageFile = new File(backgroundFolder, hueBackground.getOriginalImageName());

            if (srcImageFile.exists() == false) {
                logger.debug("Background source image not found: " + srcImageFile.getAbsolutePath());
                return;
            }

            // The path is set to the filtered file without checking that saveFilteredImage created
            // it.
            hueBackground.saveFilteredImage(srcImageFile, backgroundFolder);

            path = filteredImgFile.getAbsolutePath();
        }

        double dpi = BACKGROUND_PAGE_SCALE;
        if (pdfpage.isJacketPage()) {
            dpi = BACKGROUND_JACKET_SCALE;
            if (bookSizeScaling == CustomCoverEconoPDFImposition.ECONO_FACTOR) {
                dpi *= 1.048888888888889;
            }
        } else if (pdfpage.isCustomCoverPage()) {
            dpi = BACKGROUND_CUSTOM_COVER_SCALE;
            if (bookSizeScaling == CustomCoverEconoPDFImposition.ECONO_FACTOR) {
                dpi *= 1.048888888888889;
            }
        }

        dpi *= bookSizeScaling;

        if (Application.isSavingFilesToMemoryMap()) {
            java.awt.Dimension imageDim = JPEGManipulation.getImageDim(path);
            dpi *= LETTER_PAGE_HEIGHT_IN_PIXELS / imageDim.getHeight();
        }

        pdfpage.addFullBleedImage(path, dpi, isCustomCover, pageNumber, backgroundFlipped);
    }

    /**
     * Maps section 0 to 3 onto the letters A to D and passes the letter with the file name to the
     * page. Any other section number falls back to A.
     */
    public void drawDocInfo(com.ixvitec.xmltopdf.pdflib.Page pdfpage, String pdfFilename, int section) {

        String sectionname = "A";
        switch (section) {
            case 0:
                sectionname = "A";
                break;
            case 1:
                sectionname = "B";
                break;
            case 2:
                sectionname = "C";
                break;
            case 3:
                sectionname = "D";
                break;
        }
        pdfpage.drawDocInfo(pdfFilename, sectionname);
    }

    /**
     * Empty here, so no side text is drawn. drawPage calls it for every page except the first, and
     * for null pages past pageCount, so a subclass can override it to add per-page text in the
     * cover colour.
     */
    protected void drawPageSideText(String sideTextPrefix, int pageno,
                                    int pageCount,
                                    com.ixvitec.xmltopdf.pdflib.Page pdfpage,
                                    Color coverColor) {
    }

    /**
     * Odd page numbers put the barcode on the left side. Page 3 gives 3 % 2 == 1, so
     * leftSideOfPage is true; page 4 gives false.
     */
    protected void drawEndPageBarcode(String invoiceNumber, int pageno, com.ixvitec.xmltopdf.pdflib.Page pdfpage) {
        boolean leftSideOfPage = ((pageno % 2) == 1);
        pdfpage.drawBarcode(invoiceNumber, leftSideOfPage);
    }

    /**
     * Dispatches on the element's runtime class. Caption failures are printed and drawing goes on
     * with the next element. Photo failures and unknown element types propagate, and drawPage
     * wraps them.
     */
    protected void drawPageElement(com.ixvitec.xmltopdf.pdflib.Page pdfpage, PageElement pageElement, String bookPhotoPath, boolean mirror, double textScaling, Color pageColor, EnumPageShadow shadowStyle, int pageCount) {

        if (pageElement instanceof Photo) {
            drawPhoto(pdfpage, (Photo) pageElement, bookPhotoPath, mirror, textScaling, pageColor);
        } else if (pageElement instanceof BasicCaption) {
            try {
                drawBasicCaption(pdfpage, (BasicCaption) pageElement, mirror, textScaling, shadowStyle, true, ((BasicCaption) pageElement).getAngle(), pageCount);
            } catch (Exception e) {
                Utilities.printStack(e);
            }
        } else {
            throw new PDFCreationException("Unsupported type of page element: " + pageElement);
        }
    }

    /**
     * Places one photo on the page. Full-bleed photos with no decoration go straight to
     * addFullBleedImage. All others are sized from their real pixel size at the output DPI,
     * possibly rescaled to the holder's aspect ratio, mirrored if needed and given a burned-in
     * border. They are then composed with their layers and shadow by composePhotoWithOverlays. A
     * missing photo is skipped unless it is clipart, and a FileNotFoundException becomes a
     * PDFCreationException.
     */
    protected void drawPhoto(com.ixvitec.xmltopdf.pdflib.Page pdfpage, Photo photo, String bookPhotoPath, boolean mirror, double textScaling, Color pageColor) {

        File photoFile = photo.getFile();
        boolean photoIsMissing;
        // Outside memory-map mode only a null file counts as missing. In memory-map mode the photo
        // must be in the map or on disk.
        if (photoFile == null) {
            photoIsMissing = true;
        } else if (Application.isSavingFilesToMemoryMap()) {
            boolean photoInMap = Application.getInMemoryFiles().getImages().get(photoFile.getName()) != null;
            photoIsMissing = !photoInMap && !photoFile.exists();
        } else {
            photoIsMissing = false;
        }

        if (photoIsMissing && !photo.isClipartMode()) {
            // We only process if photo exists, or for clipart
            return;
        }

        try {

            // Photo paths are bookPhotoPath plus the file name, so bookPhotoPath must end with a
            // separator. In memory-map mode the bare name is used, matching the map's keys.
            String newpathname = null;
            if (photoFile != null) {
                final String name = photoFile.getName();
                newpathname = bookPhotoPath + name;
            }

            if (Application.isSavingFilesToMemoryMap() && photoFile != null) {
                final String name = photoFile.getName();
                newpathname = name;
            }

            // photoHasPhotoDecorated ignores title layers and decides whether borders are drawn.
            // photoIsDecorated includes title layers and decides full-bleed handling and the
            // separate shadow image.
            final boolean photoHasPhotoDecorated = photo.getUnderlayForPrint() != null || photo.getMaskForPrint() != null || photo.getOverlayForPrint() != null;
            final boolean photoIsDecorated = photo.getUnderlayForPrint() != null || photo.getMaskForPrint() != null || photo.getOverlayForPrint() != null || photo.getTitleUnderlayForPrint() != null
                    || photo.getTitleOverlayForPrint() != null;

            if (photo.isFullBleed() && !photoIsDecorated) {
                // 72 over the output DPI gives points per pixel; at 300 DPI each pixel is 0.24
                // points.
                double scale = 72.0d / (double) photo.getOutputDPI();
                pdfpage.addFullBleedImage(newpathname, scale, false, -1, false);

            } else { // regular image

                // check for correct aspect ratio
                double scale = 72.0d / (double) photo.getOutputDPI();

                // Clipart keeps the plain scale. For photos, checkForCorrectRatio returns -1 when
                // no correction applies.
                if (!photo.isClipartMode()) {
                    double newscale = checkForCorrectRatio(photo, newpathname);
                    if (newscale != -1) {
                        scale = newscale;
                    }
                }

                double photoWidth = photo.getWidthForPrint();
                double photoHeight = photo.getHeightForPrint();

                // use actual image dimensions
                java.awt.Dimension imageDim = null;
                // The print size is recomputed from the file's pixel size, rounding half up. At
                // 0.24, a 1500 by 1000 pixel image gives 360 by 240 points, which replaces the
                // holder size whenever the resolution is known.
                if (!photo.isClipartMode()) {
                    imageDim = Utilities.getImageResolution(new File(
                            newpathname));
                    if (imageDim != null) {
                        photoWidth = (int) (((double) imageDim.getWidth()
                                * scale) + 0.5d);
                        photoHeight = (int) (((double) imageDim.getHeight()
                                * scale) + 0.5d);
                    }
                }

                // Mirroring measures x from the right edge. On a 792-point page, a 360-point photo
                // at x 36 moves to 792 - 36 - 360 = 396.
                double x = mirror ? pdfpage.getWidth()
                        - photo.getXForPrint() - photoWidth : photo
                        .getXForPrint();

                // borders are only drawn when the photo has no underlay, mask or overlay
                EnumBorder border = photo.getBorder();
                if (border != null && !photoHasPhotoDecorated) {
                    // Each border variant edits the photo file in place before the photo is
                    // placed, so the PDF embeds the bordered pixels.
                    float photoDPI = (float) photo.getOutputDPI();
                    if (border == EnumBorder.BLACK_CORNER) {
                        drawCorner(newpathname, border.toString(), photoDPI, (float) textScaling, pageColor);
                    }
                    if (border == EnumBorder.BLACK_BAND) {
                        // Band widths are in points: 5 for bands, 1 for single hairlines, 2 and 3
                        // for the multi-colour hairlines. They become pixel counts through the DPI
                        // and textScaling.
                        drawLargeBandBorderOnPhoto(newpathname, Color.black, photoDPI, 5f, (float) textScaling);
                    }
                    if (border == EnumBorder.WHITE_BAND) {
                        drawLargeBandBorderOnPhoto(newpathname, Color.white, photoDPI, 5f, (float) textScaling);
                    }
                    if (border == EnumBorder.BLACK_HAIRLINE) {
                        drawLargeBandBorderOnPhoto(newpathname, Color.black, photoDPI, 1f, (float) textScaling);
                    }
                    if (border == EnumBorder.WHITE_HAIRLINE) {
                        drawLargeBandBorderOnPhoto(newpathname, Color.white, photoDPI, 1f, (float) textScaling);
                    }
                    if (border == EnumBorder.TWO_HAIRLINES) {
                        drawLargeTwoHairlinesBorderOnPhoto(newpathname, Color.black, Color.white, 2f, photoDPI, (float) textScaling);
                    }
                    if (border == EnumBorder.THREE_HAIRLINES) {
                        drawLargeThreeHairlinesBorderOnPhoto(newpathname, Color.black, Color.white, Color.black, 3f, photoDPI, (float) textScaling);
                    }
                }

                EnumPageShadow photoShadowStyle = photo.getShadow();

                // Any style other than NONE turns the shadow on. For clipart, the photos-only
                // style stays on only when decoratorWantsShadow returns true.
                boolean shadowOn = photoShadowStyle != null && photoShadowStyle != EnumPageShadow.NONE;

                if (photo.isClipartMode()) {
                    if (photoShadowStyle == EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR_PHOTOS_ONLY) {
                        if (!photo.decoratorWantsShadow()) {
                            shadowOn = false;
                        }

                    }
                }

                // layersScale converts decoration-layer pixels to points at the layers' own DPI,
                // which can differ from the photo's output DPI.
                double layersScale = 72.0d / (double) photo.getLayersOutputDPIForPrint();
                final double titleLayersScale = 72.0 / (double) photo.getLayersOutputDPIForPrint();

                // info is null when the photo has no layers offset. In that case the photo's own
                // pixel size is used as the layer size.
                Point[] info = dimensionsForShadowImage(photo, null, layersScale,
                        photo.getUnderlayForPrint(), photo.getMaskForPrint(), photo.getOverlayForPrint(),
                        photo.getTitleUnderlayForPrint(), photo.getTitleOverlayForPrint());

                final java.awt.Dimension layersDim;

                if (info != null) {
                    layersDim = new java.awt.Dimension(info[3].x, info[3].y);
                } else {
                    imageDim = Utilities.getImageResolution(new File(
                            newpathname));
                    layersDim = imageDim;
                }

                // When the layer images have exactly the photo's pixel size, they share the
                // photo's scale, including any aspect-ratio correction made above.
                if (!photo.isClipartMode()) { // try to convert photo border coordinates
                    java.awt.Dimension photoDimension = JPEGManipulation.getImageDim(photoFile); // get real size of photo file

                    // if resolution of decorator overlays/shadows == resolution of photo, no point in doing any conversion

                    if (layersDim.width == photoDimension.width && layersDim.height == photoDimension.height) {
                        layersScale = scale;
                    }
                }

                // A decorated photo's shadow is drawn first as a separate blurred PNG of the
                // combined layer outline. The photo is then composed with shadowOn false so it is
                // not shadowed twice.
                if (shadowOn && photoIsDecorated) {

                    Object[] shadowImageInfo = createShadowImageForMaskedPhotoWithOverlays(photo, layersScale);
                    BufferedImage shadow = (BufferedImage) shadowImageInfo[0];
                    Point shadowPhotoOffset = (Point) shadowImageInfo[1]; // offset of the untransformed photo

                    // convert the pixel offset into points
                    int layersOffsetX = (int) Math.round((double) shadowPhotoOffset.x * layersScale);
                    int layersOffsetY = (int) Math.round((double) shadowPhotoOffset.y * layersScale);

                    // create space for shadow : add 8 points of space
                    double radius = 8d / layersScale;
                    // 8 points in layer pixels is 8 / layersScale. At 0.24 that is 33.3 pixels per
                    // side, so a 1500-pixel layer becomes a 1567-pixel buffer, and the blurred
                    // shadow is stretched to fill it.
                    BufferedImage scaledShadow = new BufferedImage(
                            (int) Math.round(((double) layersDim.getWidth() + 2d * radius)),
                            (int) Math.round(((double) layersDim.getHeight() + 2d * radius)),
                            BufferedImage.TYPE_INT_ARGB); // needs alpha

                    Graphics2D scaledShadowG = Drawing.createFullQualityGraphics(scaledShadow);
                    // Clearing with AlphaComposite.Clear makes the buffer fully transparent before
                    // the shadow is drawn over it with SrcOver.
                    scaledShadowG.setComposite(AlphaComposite.Clear);
                    scaledShadowG.fillRect(0, 0, scaledShadow.getWidth(), scaledShadow.getHeight());
                    scaledShadowG.setComposite(AlphaComposite.SrcOver);
                    scaledShadowG.drawImage(shadow, 0, 0, Math.round((float) scaledShadow.getWidth()), Math.round((float) scaledShadow.getHeight()), null);
                    scaledShadowG.dispose();

                    Point shadowOffset = Shadows.getImageShadowDrawingOffsetForPDF();
                    // The shadow sits 8 points up and left of the photo frame and is 16 points
                    // larger, matching the padding in the buffer. It is then shifted by the fixed
                    // drawing offset from Shadows.
                    pdfpage.addLayeredImagePNG(scaledShadow,
                            x - 8d, photo.getYForPrint() - 8d, photoWidth + 16d, photoHeight + 16d,
                            layersScale, photo.getAngleForPrint(), shadowOffset.x, shadowOffset.y, layersOffsetX, layersOffsetY,
                            (double) scaledShadow.getWidth() * layersScale, (double) scaledShadow.getHeight() * layersScale);
                    composePhotoWithOverlays(pdfpage, photo, newpathname, scale, layersScale, photoWidth, photoHeight, x, false);
                } else {
                    composePhotoWithOverlays(pdfpage, photo, newpathname, scale, layersScale, photoWidth, photoHeight, x, shadowOn);
                }
            }
        } catch (FileNotFoundException e) {
            throw new PDFCreationException("Photo - file not found: " + e.toString());
        }
    }

    /**
     * Draws a photo's stack back to front: title underlay, underlay, the photo itself (masked or
     * plain, skipped for clipart), overlay, title overlay. Every layer uses the photo frame at x
     * together with the photo's y, size and angle. A layer file that cannot be read aborts with
     * PDFCreationException.
     */
    private void composePhotoWithOverlays(com.ixvitec.xmltopdf.pdflib.Page pdfpage, Photo photo, String newpathname,
                                          double scale, double layersScale, double photoWidth, double photoHeight, double x, boolean shadowOn)
            throws FileNotFoundException {

        // * layers offset in points
        Point offset = photo.getLayersOffsetForPrint();
        int layersOffsetX = 0, layersOffsetY = 0;
        // Offsets are pixel positions in the layer images. For example, an offset of (50, 25) at
        // layersScale 0.24 becomes (12, 6) points.
        if (offset != null) {
            layersOffsetX = (int) Math.round((double) offset.x * layersScale);
            layersOffsetY = (int) Math.round((double) offset.y * layersScale);
        }

        // * draw title underlay first
        File titleUnderlayFile = photo.getTitleUnderlayForPrint();
        if (titleUnderlayFile != null) {
            BufferedImage image = null;
            try {
                image = JPEGManipulation.readBufferedImageWithException(titleUnderlayFile);
            } catch (IOException e) {
                throw new PDFCreationException("Photo - file not found: " + titleUnderlayFile.toString() + " -- " + e.toString());
            }
            if (image != null) {
                Point titleOffset = photo.getTitleLayersOffsetForPrint();
                int titleLayersOffsetX = 0, titleLayersOffsetY = 0;
                if (titleOffset != null) {
                    titleLayersOffsetX = (int) Math.round((double) titleOffset.x * layersScale);
                    titleLayersOffsetY = (int) Math.round((double) titleOffset.y * layersScale);
                }
                pdfpage.addLayeredImagePNG(image, x, photo.getYForPrint(), photoWidth, photoHeight,
                        layersScale, photo.getAngleForPrint(), 0, 0, titleLayersOffsetX, titleLayersOffsetY,
                        (double) image.getWidth() * layersScale, (double) image.getHeight() * layersScale);
            }
        }
        // * draw regular underlay next
        File underlayFile = photo.getUnderlayForPrint();
        if (underlayFile != null) {
            BufferedImage image = null;
            try {
                image = JPEGManipulation.readBufferedImageWithException(underlayFile);
            } catch (IOException e) {
                throw new PDFCreationException("Photo - file not found: " + underlayFile.toString() + " -- " + e.toString());
            }
            if (image != null) {
                pdfpage.addLayeredImagePNG(image, x, photo.getYForPrint(), photoWidth, photoHeight,
                        layersScale, photo.getAngleForPrint(), 0, 0, layersOffsetX,
                        layersOffsetY, (double) image.getWidth() * layersScale,
                        (double) image.getHeight() * layersScale);
            }
        }

        // In clipart mode only the layers are drawn; the photo file is not placed.
        if (photo.isClipartMode() == false) {

            // * photo, with or without mask
            File maskFile = photo.getMaskForPrint();
            if (maskFile != null) {
                BufferedImage image = null;
                try {
                    image = JPEGManipulation.readBufferedImageWithException(maskFile);
                } catch (IOException e) {
                    throw new PDFCreationException("Photo - file not found: " + maskFile.toString() + " -- " + e.toString());
                }
                if (image != null) {
                    // masked image
                    try {
                        // The masked result is an alpha PNG at the photo's pixel size, so it is
                        // drawn with the photo scale rather than layersScale.
                        BufferedImage maskedImage = composeMaskedImage(photo, newpathname, maskFile);
                        pdfpage.addImagePNG(maskedImage, x, photo.getYForPrint(), photoWidth, photoHeight, scale, photo.getAngleForPrint(), 0, 0);
                    } catch (Exception e) {
                        throw new PDFCreationException(String.format("Photo - error masking photo '%s' with mask file '%s': %s", newpathname, maskFile.getPath(), e.toString()));
                    }
                }

            } else { // no mask, the regular path
                // Only this plain path forwards shadowOn; the masked path has no shadow argument.
                pdfpage.addImage(newpathname, x, photo.getYForPrint(), photoWidth, photoHeight, scale,
                        photo.getAngleForPrint(), shadowOn);
            }

        }

        File overlayFile = photo.getOverlayForPrint();
        if (overlayFile != null) {
            BufferedImage image = null;
            try {
                image = JPEGManipulation.readBufferedImageWithException(overlayFile);
            } catch (IOException e) {
                throw new PDFCreationException("Photo - file not found: " + overlayFile.toString() + " -- " + e.toString());
            }
            if (image != null) {
                pdfpage.addLayeredImagePNG(image, x, photo.getYForPrint(), photoWidth, photoHeight,
                        layersScale, photo.getAngleForPrint(), 0, 0, layersOffsetX,
                        layersOffsetY, (double) image.getWidth() * layersScale,
                        (double) image.getHeight() * layersScale);
            }
        }
        // * draw title overlay
        File titleOverlayFile = photo.getTitleOverlayForPrint();
        if (titleOverlayFile != null) {
            BufferedImage image = null;
            try {
                image = JPEGManipulation.readBufferedImageWithException(titleOverlayFile);
            } catch (IOException e) {
                throw new PDFCreationException("Photo - file not found: " + titleOverlayFile.toString() + " -- " + e.toString());
            }
            if (image != null) {
                Point titleOffset = photo.getTitleLayersOffsetForPrint();
                int titleLayersOffsetX = 0, titleLayersOffsetY = 0;
                if (titleOffset != null) {
                    titleLayersOffsetX = (int) Math.round((double) titleOffset.x * layersScale);
                    titleLayersOffsetY = (int) Math.round((double) titleOffset.y * layersScale);
                }
                pdfpage.addLayeredImagePNG(image, x, photo.getYForPrint(), photoWidth, photoHeight,
                        layersScale, photo.getAngleForPrint(), 0, 0, titleLayersOffsetX,
                        titleLayersOffsetY, (double) image.getWidth() * layersScale,
                        (double) image.getHeight() * layersScale);
            }
        }

    }

    // maskFile shouldn't be null in this case
    private BufferedImage composeMaskedImage(Photo photo, String imagePath, File maskFile)
            throws IOException {
        // Returns the photo cut out by the mask, at the photo's pixel size. The mask is drawn into
        // a photo-sized canvas, shifted by minus the layers offset and scaled by output DPI over
        // layers DPI so it lines up with the photo. If the mask already has the photo's pixel size
        // the scale is 1. Drawing.maskImage then combines the alpha copy of the photo with that
        // canvas and writes into the same canvas, which is returned.
        java.awt.Dimension photoDimension = JPEGManipulation.getImageDim(imagePath);
        final int w = photoDimension.width;
        final int h = photoDimension.height;

        BufferedImage image = JPEGManipulation.readBufferedImage(new File(imagePath));

        // Create photo with alpha (for mask Drawing)
        BufferedImage photoWithAlpha = new BufferedImage(w, h,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D photoWithAlphaG = Drawing.createFullQualityGraphics(photoWithAlpha);
        photoWithAlphaG.drawImage(image, 0, 0, null);
        photoWithAlphaG.dispose();

        // now get mask image
        BufferedImage mask = JPEGManipulation.readBufferedImageWithException(maskFile);

        // The layers offset is used without a null check, so a masked photo needs one.
        Point overlaysOffsetForPrint = photo.getLayersOffsetForPrint();

        java.awt.Dimension maskDimension = JPEGManipulation.getImageDim(mask);
        BufferedImage temp = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D tempG = Drawing.createFullQualityGraphics(temp);

        // Render overlay at given offset and scale
        double relativeScale = (double) photo.getOutputDPI() / (double) photo.getLayersOutputDPIForPrint();
        if (maskDimension.width == photoDimension.width && maskDimension.height == photoDimension.height) {
            relativeScale = 1.0;
        }

        // Example: output 300 DPI, layers 150 DPI and offset (10, 20) give relativeScale 2, so a
        // 1000x800 mask is drawn at (-20, -40) as 2000x1600.
        tempG.drawImage(mask, (int) Math.round(-(double) overlaysOffsetForPrint.x * relativeScale),
                (int) Math.round(-(double) overlaysOffsetForPrint.y * relativeScale),
                (int) Math.round((double) maskDimension.width * relativeScale),
                (int) Math.round((double) maskDimension.height * relativeScale), null);
        tempG.dispose();

        Drawing.maskImage(photoWithAlpha, temp, temp);

        return temp;
    }

    /**
     * Builds the blurred shadow for a decorated photo from an ARGB silhouette of all its layers
     * and the photo area. Returns {shadow image, Point(ox, oy)}, where the point is the photo's
     * pixel position in that silhouette. Canvas size and offsets come from
     * dimensionsForShadowImage, which needs a non-null layers offset. The photo's pixels are not
     * read: its rectangle, or the masked rectangle, is filled with solid colour.
     */
    private Object[] createShadowImageForMaskedPhotoWithOverlays(Photo photo, double layersScale) {

        final boolean photoIsDecorated = photo.getUnderlayForPrint() != null
                || photo.getMaskForPrint() != null || photo.getOverlayForPrint() != null
                || photo.getTitleUnderlayForPrint() != null || photo.getTitleOverlayForPrint() != null;
        assert photoIsDecorated;

        try {
            // * read all necessary files
            File underlayForPrint = photo.getUnderlayForPrint();
            File maskForPrint = photo.getMaskForPrint();
            File overlayForPrint = photo.getOverlayForPrint();
            File titleOverlayForPrint = photo.getTitleOverlayForPrint();
            File titleUnderlayForPrint = photo.getTitleUnderlayForPrint();

            BufferedImage underlayImage = null;
            if (underlayForPrint != null) {
                underlayImage = JPEGManipulation.readBufferedImageWithException(underlayForPrint);
            }
            BufferedImage maskImage = null;
            if (maskForPrint != null) {
                maskImage = JPEGManipulation.readBufferedImageWithException(maskForPrint);
            }
            BufferedImage overlayImage = null;
            if (overlayForPrint != null) {
                overlayImage = JPEGManipulation.readBufferedImageWithException(overlayForPrint);
            }
            BufferedImage titleUnderlayImage = null;
            if (titleUnderlayForPrint != null) {
                titleUnderlayImage = JPEGManipulation.readBufferedImageWithException(titleUnderlayForPrint);
            }
            BufferedImage titleOverlayImage = null;
            if (titleOverlayForPrint != null) {
                titleOverlayImage = JPEGManipulation.readBufferedImageWithException(titleOverlayForPrint);
            }

            // * Calculate image dimensions

            // We will generate a shadow image that envelopes the photo
            // If the underlay and overlay have larger sizes than the photos, we will use these resolution instead

            // Step 1 : Overlaid/Underlying image resolution is the highest resolution (same for mask)
            // Step 2 : If photo resolution is higher, we will use photo resolution
            // Step 3 : If underlay/overlay/mask offset make the shadow image larger in coordinate (x,y),
            //          the shadow image will be extended with an offset

            // * calculate image width/height
            Point[] points = dimensionsForShadowImage(photo, null, layersScale, underlayForPrint, maskForPrint, overlayForPrint,
                    titleUnderlayForPrint, titleOverlayForPrint);

            // * get shadow frame size in pixels
            int ox = points[0].x, oy = points[0].y;

            // * get the delta for offsets of masked image drawn
            Point layersOffsetForPrint = points[1];
            int titleLayersOffsetX = points[2].x, titleLayersOffsetY = points[2].y;

            final int w = points[3].x, h = points[3].y;
            final int photoW = points[4].x, photoH = points[4].y;
            // * prepare image of mask + underlay
            BufferedImage temp = new BufferedImage((int) (w), (int) (h),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D tempG = Drawing.createFullQualityGraphics(temp);
            // Start fully transparent; only pixels covered by a layer or the photo rectangle end
            // up opaque.
            tempG.setComposite(AlphaComposite.Clear);
            tempG.fillRect(0, 0, w, h);
            tempG.setComposite(AlphaComposite.SrcOver);

            // * render image + underlay + overlay
            if (titleUnderlayImage != null) {
                // Each layer is shifted by ox minus its own offset, so a layer whose offset equals
                // the origin starts at 0. For example, ox 50 with a title offset of 50 puts the
                // title layer at x 0.
                tempG.drawImage(titleUnderlayImage, ox - titleLayersOffsetX, oy - titleLayersOffsetY, null);
            }
            if (underlayImage != null) {
                tempG.drawImage(underlayImage, ox - layersOffsetForPrint.x, oy - layersOffsetForPrint.y, null);
            }
            // * mask and draw
            if (maskImage != null) {
                // With a mask, a solid photo-sized rectangle at (ox, oy) is cut by the mask into
                // outputImage, so the silhouette follows the mask's shape rather than the full
                // rectangle.
                BufferedImage outputImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                BufferedImage maskedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D maskedImageG = Drawing.createFullQualityGraphics(maskedImage);
                maskedImageG.setComposite(AlphaComposite.Clear);
                maskedImageG.fillRect(0, 0, maskedImage.getWidth(), maskedImage.getHeight());
                maskedImageG.setComposite(AlphaComposite.SrcOver);
                maskedImageG.setColor(Color.BLUE);
                maskedImageG.fillRect(ox, oy, photoW, photoH); // only fill photo areas, not anything else
                maskedImageG.dispose();
                Drawing.maskImage(maskedImage, maskImage, outputImage);
                tempG.drawImage(outputImage, 0, 0, null);
            } // draw the photo if not a clipart photo
            else if (photo.isClipartMode() == false){ // draw photo
                tempG.setColor(Color.BLUE);
                tempG.fillRect(ox,oy,photoW,photoH);// only fill photo areas, not anything else
            }
            if (overlayImage != null) {
                tempG.drawImage(overlayImage, ox - layersOffsetForPrint.x, oy - layersOffsetForPrint.y, null);
            }
            if (titleOverlayImage != null) {
                tempG.drawImage(titleOverlayImage, ox - titleLayersOffsetX, oy - titleLayersOffsetY, null);
            }
            tempG.dispose();

            // * create shadow from image
            BufferedImage shadow = Shadows.createPhotoShadowImageFromAlphaImage(temp,
                    temp.getWidth() * layersScale, temp.getHeight() * layersScale, Shadows.PHOTO_SHADOW_IMAGE_RESOLUTION_FOR_PDF);
            // The canvas was handed to Shadows with its size in points (pixels times layersScale).
            // The returned point is the photo's pixel offset, which drawPhoto converts to points
            // with layersScale.
            return new Object[]{shadow, new Point(ox, oy)};
        } catch (IOException e) {
            throw new PDFCreationException("Photo - file not found: " + e.toString());
        }
    }

    /*
    * Calculates the size of the shadow frame width in pixels
    * Returns Point[], where result[0] == (ox, oy) -- = offset in pixels to draw shadow image
    * result[1] == (layersOffsetX, layersOffsetY) --= offset in pixels to draw the masked image
    *
    * One of photo or caption must be null
    * */

    private Point[] dimensionsForShadowImage(Photo photo, BasicCaption caption, double layersScale,
                                             File underlayForPrint, File maskForPrint, File overlayForPrint,
                                             File titleUnderlayForPrint, File titleOverlayForPrint
    ) {

        // Sizes the shadow canvas in layer pixels. The photo frame in pixels is its print size
        // divided by layersScale, and underlay, mask, overlay and title images can only enlarge
        // it. Title layers also widen it by the gap between the title and layer offsets, and may
        // move the origin (ox, oy). Returns {origin, layers offset, title offset, canvas size,
        // photo size}, or null when the element has no layers offset.
        assert photo == null || caption == null;

        final Point layersOffsetForPrint = photo != null ? photo.getLayersOffsetForPrint() : caption.getLayersOffsetForPrint();
        if (layersOffsetForPrint == null) {
            return null;
        }
        int titleLayersOffsetX = 0, titleLayersOffsetY = 0;

        Point titleLayersOffsetForPrint = photo != null ? photo.getTitleLayersOffsetForPrint() : null;
        if (titleLayersOffsetForPrint != null) {
            titleLayersOffsetX = titleLayersOffsetForPrint.x;
            titleLayersOffsetY = titleLayersOffsetForPrint.y;
        }

        final double widthForPrint = photo != null ? photo.getWidthForPrint() : caption.getWidthForPrint();
        final double heightForPrint = photo != null ? photo.getHeightForPrint() : caption.getHeightForPrint();
        // Truncates toward zero. A 360-point frame at layersScale 0.24 is 1500 pixels, and 360.1
        // points would still give 1500.
        final int photoW = (int) (widthForPrint / layersScale), photoH = (int) (heightForPrint / layersScale);

        // check underlay resolution
        int w = photoW, h = photoH;
        if (underlayForPrint != null) {
            java.awt.Dimension dim = JPEGManipulation.getImageDim(underlayForPrint.getPath());
            w = Math.max(dim.width, w);
            h = Math.max(dim.height, h);
        }

        // check mask
        if (maskForPrint != null) {
            java.awt.Dimension dim = JPEGManipulation.getImageDim(maskForPrint.getPath());
            w = Math.max(dim.width, w);
            h = Math.max(dim.height, h);
        }

        // check overlay resolution
        if (overlayForPrint != null) {
            java.awt.Dimension dim = JPEGManipulation.getImageDim(overlayForPrint.getPath());
            w = Math.max(dim.width, w);
            h = Math.max(dim.height, h);
        }

        int ox = layersOffsetForPrint.x;
        int oy = layersOffsetForPrint.y;

        // check offsets (title under/overlays only)
        if (titleUnderlayForPrint != null) {
            java.awt.Dimension dim = JPEGManipulation.getImageDim(titleUnderlayForPrint.getPath());
            w = Math.max(dim.width, w);
            h = Math.max(dim.height, h);

            // With a zero layers offset, the title extent is its own offset plus its width;
            // otherwise it is the gap between the two offsets plus the width. For example, layers
            // x 40, title x 10 and a 1600-pixel title give 30 + 1600 = 1630. If that exceeds the
            // current width, ox becomes 30 and the canvas widens to 1630.
            int wt = layersOffsetForPrint.x == 0 ? titleLayersOffsetX + dim.width : layersOffsetForPrint.x - titleLayersOffsetX + dim.width;
            int ht = layersOffsetForPrint.y == 0 ? titleLayersOffsetY + dim.height : layersOffsetForPrint.y - titleLayersOffsetY + dim.height;
            if (wt > w) {
                ox = layersOffsetForPrint.x == 0 ? titleLayersOffsetX : layersOffsetForPrint.x - titleLayersOffsetX;
            }
            if (ht > h) {
                oy = layersOffsetForPrint.y == 0 ? titleLayersOffsetY : layersOffsetForPrint.y - titleLayersOffsetY;
            }

            w = Math.max(wt, w);
            h = Math.max(ht, h);
        }
        // Same extent rule for the title overlay. Because w and h already hold the title
        // underlay's extent, the overlay changes ox or oy only if it reaches further.
        if (titleOverlayForPrint != null) {
            java.awt.Dimension dim = JPEGManipulation.getImageDim(titleOverlayForPrint.getPath());
            w = Math.max(dim.width, w);
            h = Math.max(dim.height, h);

            int wt = layersOffsetForPrint.x == 0 ? titleLayersOffsetX + dim.width : layersOffsetForPrint.x - titleLayersOffsetX + dim.width;
            int ht = layersOffsetForPrint.y == 0 ? titleLayersOffsetY + dim.height : layersOffsetForPrint.y - titleLayersOffsetY + dim.height;
            if (wt > w) {
                ox = layersOffsetForPrint.x == 0 ? titleLayersOffsetX : layersOffsetForPrint.x - titleLayersOffsetX;
            }
            if (ht > h) {
                oy = layersOffsetForPrint.y == 0 ? titleLayersOffsetY : layersOffsetForPrint.y - titleLayersOffsetY;
            }

            w = Math.max(wt, w);
            h = Math.max(ht, h);
        }
        return new Point[]{
                new Point(ox, oy), // points[0]
                layersOffsetForPrint, // points[1]
                new Point(titleLayersOffsetX, titleLayersOffsetY), // points[2]
                new Point(w, h), // points[3]
                new Point(photoW, photoH)}; // points[4]
    }

    /**
     * Caption version of the shadow builder. The canvas is only as large as the bigger of underlay
     * and overlay, both drawn at the top-left corner, and dimensionsForShadowImage supplies only
     * the returned origin (ox, oy). The caption needs a non-null layers offset, and at least one
     * of the two layers must exist or the canvas would have zero size.
     */
    private Object[] createShadowImageForCaptionWithOverlays(BasicCaption caption, double layersScale) {

        final boolean photoIsDecorated = caption.getUnderlayForPrint() != null || caption.getOverlayForPrint() != null;
        assert photoIsDecorated;

        try {
            // * read all necessary files
            File underlayForPrint = caption.getUnderlayForPrint();
            File overlayForPrint = caption.getOverlayForPrint();

            Point[] points = dimensionsForShadowImage(null, caption, layersScale,
                    underlayForPrint, null, overlayForPrint, null, null);

            int ox = points[0].x, oy = points[0].y;

            int w = 0, h = 0;

            BufferedImage underlayImage = null;
            if (underlayForPrint != null) {
                underlayImage = JPEGManipulation.readBufferedImageWithException(underlayForPrint);
                w = Math.max(underlayImage.getWidth(), w);
                h = Math.max(underlayImage.getHeight(), h);
            }

            BufferedImage overlayImage = null;
            if (overlayForPrint != null) {
                overlayImage = JPEGManipulation.readBufferedImageWithException(overlayForPrint);
                w = Math.max(overlayImage.getWidth(), w);
                h = Math.max(overlayImage.getHeight(), h);
            }

            assert w != 0 : w;
            assert h != 0 : h;
            BufferedImage temp = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D tempG = Drawing.createFullQualityGraphics(temp);
            tempG.setComposite(AlphaComposite.Clear);
            tempG.fillRect(0, 0, w, h);
            tempG.setComposite(AlphaComposite.SrcOver);

            // * render image + underlay + overlay
            if (underlayImage != null) {
                tempG.drawImage(underlayImage, 0, 0, null);
            }
            if (overlayImage != null) {
                tempG.drawImage(overlayImage, 0, 0, null);
            }

            tempG.dispose();

            // * create shadow from image
            BufferedImage shadow = Shadows.createPhotoShadowImageFromAlphaImage(temp,
                    temp.getWidth() * layersScale, temp.getHeight() * layersScale, Shadows.PHOTO_SHADOW_IMAGE_RESOLUTION_FOR_PDF);
            return new Object[]{shadow, new Point(ox, oy)};
        } catch (IOException e) {
            throw new PDFCreationException("Photo - file not found: " + e.toString());
        }
    }

    /**
     * Returns a replacement points-per-pixel scale when the photo's pixel aspect ratio differs
     * from its holder's, or -1 to keep the DPI scale. A correction is made only when the holder
     * has no decorator bounding box and imageRatio is below holderRatio as computed by
     * Utilities.getAspectRatio. The scale then maps the image height exactly onto the holder
     * height. For example, an image 2400 pixels high in a 576-point holder gives dpi 2400*72/576 =
     * 300 and a scale of 0.24.
     */
    private double checkForCorrectRatio(Photo photo, String imageFilename) {

        double holderWidth = photo.getWidthForPrint();
        double holderHeight = photo.getHeightForPrint();

        // use actual image dimensions
        java.awt.Dimension imageDim = Utilities.getImageResolution(new File(
                imageFilename));
        double imageRatio = Utilities.getAspectRatio(imageDim.width, imageDim.height);

        double holderRatio = Utilities.getAspectRatio(holderWidth, holderHeight);

        if (photo.getDecoratorConstrainedBoundingBoxForPrint() == null &&
                !Utilities.isSameAspectRatio(imageRatio, holderRatio)) {

            logger.debug(imageFilename + "  --  correcting aspect ratio. imageRatio=" + imageRatio + " ; holderRation=" + holderRatio);

            if (imageRatio < holderRatio) {
                double dpi = imageDim.height * 72d / holderHeight;
                return 72d / dpi;

            }
        }
        return -1;
    }

    /**
     * Draws one caption in layers, starting with an optional blurred shadow for underlay or
     * overlay decorations. Next come the underlay, a box background for undecorated captions,
     * either a prerendered text image or the text lines, and the overlay. When
     * Application.isTomcatMode() is true, a red outline marks text overflow. Fonts are scaled by
     * textScaling, and mirroring flips x about the page width.
     */
    public void drawBasicCaption(com.ixvitec.xmltopdf.pdflib.Page pdfpage, BasicCaption caption, boolean mirror, double textScaling, EnumPageShadow shadowStyle, boolean forPDF, double angle, int pageCount) throws IOException, DocumentException {

        double captionY = caption.getYForPrint();
        double captionWidth = caption.getWidthForPrint();
        double captionHeight = caption.getHeightForPrint();

        // Font size times textScaling; a 12-point font in a 1.294-scaled book becomes 15.5 points.
        double scaledFontSize = (caption.getFontSize() * textScaling);

        double x = mirror ? pdfpage.getWidth()
                - caption.getXForPrint() - captionWidth : caption
                .getXForPrint();

        boolean captionIsDecorated = caption.getUnderlayForPrint() != null || caption.getTextImageForPrint() != null
                || caption.getOverlayForPrint() != null;

        boolean captionIsDecoratedForShadow = caption.getUnderlayForPrint() != null || caption.getOverlayForPrint() != null;


        // Only BLACK_BOTTOM_RIGHT_BLUR enables caption shadows; the photos-only style leaves
        // captions unshadowed.
        boolean shadowOn = shadowStyle != null && shadowStyle == EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR;

        if (shadowOn && captionIsDecoratedForShadow) {

            double layersScale = 72.0d / (double) caption.getLayersOutputDPIForPrint();

            // The shadow buffer takes its size from the first layer found, checking underlay, then
            // text image, then overlay.
            java.awt.Dimension layersDim = null;
            if (caption.getUnderlayForPrint() != null) {
                layersDim = JPEGManipulation.getImageDim(caption.getUnderlayForPrint().getPath());
            } else if (caption.getTextImageForPrint() != null) {
                layersDim = JPEGManipulation.getImageDim(caption.getTextImageForPrint().getPath());
            } else if (caption.getOverlayForPrint() != null) {
                layersDim = JPEGManipulation.getImageDim(caption.getOverlayForPrint().getPath());
            }
            assert layersDim != null;
            double captionWidthForPrint = caption.getWidthForPrint();
            double captionHeightForPrint = caption.getHeightForPrint();

            Object[] shadowResults = createShadowImageForCaptionWithOverlays(caption, layersScale);
            BufferedImage shadow = (BufferedImage) shadowResults[0];
            Point shadowImageOffset = (Point) shadowResults[1];

            int layersOffsetX = (int) Math.round((double) shadowImageOffset.x * layersScale);
            int layersOffsetY = (int) Math.round((double) shadowImageOffset.y * layersScale);

            // create space for shadow : add 8 points of space
            double radius = 8d / layersScale;
            BufferedImage scaledShadow = new BufferedImage(
                    (int) Math.round(((double) layersDim.getWidth() + 2d * radius)),
                    (int) Math.round(((double) layersDim.getHeight() + 2d * radius)),
                    BufferedImage.TYPE_INT_ARGB); // needs alpha

            Graphics2D scaledShadowG = Drawing.createFullQualityGraphics(scaledShadow);
            scaledShadowG.setComposite(AlphaComposite.Clear);
            scaledShadowG.fillRect(0, 0, scaledShadow.getWidth(), scaledShadow.getHeight());
            scaledShadowG.setComposite(AlphaComposite.SrcOver);
            scaledShadowG.drawImage(shadow, 0, 0, Math.round((float) scaledShadow.getWidth()), Math.round((float) scaledShadow.getHeight()), null);
            scaledShadowG.dispose();

            Point shadowOffset = Shadows.getImageShadowDrawingOffsetForPDF();
            // As for photos, the buffer gains 8 points per side. The shadow is drawn 8 points up
            // and left of the caption frame and 16 points larger.
            pdfpage.addLayeredImagePNG(scaledShadow, x - 8d, caption.getYForPrint() - 8d, captionWidthForPrint + 16d,
                    captionHeightForPrint + 16d, layersScale, caption.getAngleForPrint(), shadowOffset.x, shadowOffset.y, layersOffsetX,
                    layersOffsetY, (double) scaledShadow.getWidth() * layersScale, (double) scaledShadow.getHeight() * layersScale);

        }


        // Any decoration, including a text image alone, reaches this underlay call;
        // drawCaptionDecoratorLayer draws nothing for a null file.
        if (captionIsDecorated) {
            File underlayForPrint = caption.getUnderlayForPrint();
            drawCaptionDecoratorLayer(pdfpage, caption, mirror, captionWidth, captionHeight, underlayForPrint);
        }

        // Box backgrounds are drawn only for undecorated captions that have a box colour. Alpha
        // below 255 becomes opacity alpha/256, so 128 gives 0.5, while a fully opaque colour gives
        // exactly 1.0.
        if (caption.getBoxAttr() != null && !captionIsDecorated) {
            BasicCaption.BoxAttr boxattr = caption.getBoxAttr();
            if (boxattr.color != null) {
                BoundingBox bbox = caption.getBoundingBox();

                double opacity = 1.0;
                if (boxattr.color.getAlpha() < 255) {
                    opacity = ((double) boxattr.color.getAlpha()) / 256.0;
                }

                // The box is placed from getX and the bounding box rather than the print
                // coordinates used for the text, and is mirrored about the page width the same
                // way.
                double boxX = mirror ? pdfpage.getWidth()
                        - caption.getX() - bbox.getWidth() : caption
                        .getX();
                pdfpage.addTextBoxBackground(boxX, bbox.getY(),
                        bbox.getWidth(), bbox.getHeight(), angle,
                        boxattr.color, opacity, boxattr.blackOutline, textScaling);
            }
        }


        // A decorated caption with a text image shows that image instead of text lines. An
        // undecorated caption, or a decorated one without a text image, draws its lines.
        if (captionIsDecorated && caption.getTextImageForPrint() != null) {
            File textImageForPrint = caption.getTextImageForPrint();
            drawCaptionDecoratorLayer(pdfpage, caption, mirror, captionWidth, captionHeight, textImageForPrint);
        } else {

            CaptionLine[] lines = caption.getLines();
            if (lines != null && lines.length > 0) {

                int alignment = caption.getAlignment();
                Color color = caption.getColor();

                if (caption.isOnJacketSpine() == false) {

                    double dy = 0;

                    // The default is TOP when isAlignOnTop is true and BOTTOM otherwise; an
                    // explicit vertical alignment overrides both. TOP leaves dy at 0.
                    EnumVertAlignment vertalign = caption
                            .isAlignOnTop() ? EnumVertAlignment.TOP : EnumVertAlignment.BOTTOM;
                    if (caption.getVertAlignment() != null) {
                        vertalign = caption.getVertAlignment();
                    }

                    if (vertalign == EnumVertAlignment.BOTTOM) {
                        // Text height is the last line's y plus its height, scaled. With a
                        // 100-point box and a last line at y 40 with height 20 at scale 1, BOTTOM
                        // gives dy 100 - 60 = 40 and CENTER gives 50 - 30 = 20.
                        double enteredTextHeight = (lines[lines.length - 1].y + lines[lines.length - 1].height)
                                * textScaling;
                        dy = captionHeight - enteredTextHeight;

                    } else if (vertalign == EnumVertAlignment.CENTER) {
                        double enteredTextHeight = (lines[lines.length - 1].y + lines[lines.length - 1].height)
                                * textScaling;
                        dy = (captionHeight / 2) - (enteredTextHeight / 2);

                    }

                    // Reassemble text lines
                    for (int i = 0; i < lines.length; i++) {
                        double y = dy + captionY + (lines[i].y * textScaling);
                        double lineHeight = lines[i].height * textScaling;

                        // A line may pass the box bottom by half its height. With the box at y
                        // 100, height 100 and line height 20, the cutoff is 210; a line starting
                        // at 195 ends at 215, so it and every later line are dropped. Scales below
                        // 0.9 allow one more point.
                        double cutoff = captionY + captionHeight + (lineHeight / 2d);
                        if (textScaling < 0.90d) {
                            cutoff += 1d;
                        }

                        if ((y + lineHeight) > cutoff) {
                            break;
                        }

                        // text shadow only when the caption is not decorated
                        boolean shouldGenerateShadow = shadowOn && !captionIsDecorated;
                        pdfpage.addText(lines[i].text, caption.getFontName(),
                                scaledFontSize, caption.getBoundingBox(), x, y,
                                captionWidth, lineHeight, alignment,
                                color, textScaling, angle, shouldGenerateShadow, forPDF);
                    }
                } else {
                    /*
                     * Assume only one line of text
                     */
                    double lineHeight = lines[0].height * textScaling;
                    // The single spine line is centred vertically in the box, then shifted by a
                    // font- and size-dependent amount subtracted from y.
                    double dy = (captionHeight / 2) - (lineHeight / 2);

                    double y = dy + captionY + (lines[0].y * textScaling);

                    // Offsets start at 0 for small spines and 2 for large ones. Jenny at 14 points
                    // adds 3, 8 and 2, giving 13 small and 15 large; Allegro at 12 points gives 8
                    // small and 12 large.
                    double smallSpineOffsetX = 0;  // Move position of text along small spine
                    double largeSpineOffsetX = 2; // Move position of text along large spine

                    if(caption != null) {

                        String fontName = caption.getFontName();
                        int captionFontSize = caption.getFontSize();

                        if(captionFontSize == 12) {
                            smallSpineOffsetX += 2;
                            largeSpineOffsetX += 2;
                        }

                        if(captionFontSize >= 14) {
                            smallSpineOffsetX += 3;
                            largeSpineOffsetX += 3;
                        }

                        // Fonts are matched by exact name, and fonts other than these four get
                        // only the size-based offsets.
                        if(fontName.equals(FontBook.ALLEGRO.getName())) {
                            smallSpineOffsetX += 6;
                            largeSpineOffsetX += 8;
                        } else if(fontName.equals(FontBook.ASCOT.getName())) {
                            smallSpineOffsetX += 5;
                            largeSpineOffsetX += 5;
                        } else if(fontName.equals(FontBook.JENNY.getName())) {
                            smallSpineOffsetX += 8;
                            largeSpineOffsetX += 8;
                            if(captionFontSize > 12) {
                                smallSpineOffsetX += 2;
                                largeSpineOffsetX += 2;
                            }
                        } else if(fontName.equals(FontBook.COMIC.getName())) {
                            smallSpineOffsetX += 2;
                            largeSpineOffsetX += 3;
                        }

                    }

                    // Spine size follows JacketPage.isOverSizedJacket(pageCount), so the same
                    // caption can shift differently in books with different page counts.
                    boolean largeSpine = JacketPage.isOverSizedJacket(pageCount);
                    if (largeSpine) {
                        pdfpage.addText(lines[0].text, caption.getFontName(),
                                scaledFontSize, caption.getBoundingBox(), x, y
                                        - largeSpineOffsetX, captionWidth, lineHeight,
                                alignment, color, textScaling, angle, shadowOn, forPDF);
                    } else {
                        // On small spines, Jenny at exactly 14 points is drawn with 95 percent of
                        // textScaling, so 1.0 becomes 0.95.
                        boolean isJenny14Pts = isJenny14PtsText(caption);

                        Utilities.print("isJenny14Pts = " + isJenny14Pts);

                        final double smallSpineTextScaling = isJenny14Pts ? textScaling * 0.95 : textScaling; // reduce size of Jenny 14 Pts for small spines
                        pdfpage.addText(lines[0].text, caption.getFontName(),
                                scaledFontSize, caption.getBoundingBox(), x, y
                                        - smallSpineOffsetX, captionWidth, lineHeight,
                                alignment, color, smallSpineTextScaling, angle, shadowOn, forPDF);
                    }
                }
            }
        }


        if (captionIsDecorated) {
            File overlayForPrint = caption.getOverlayForPrint();
            drawCaptionDecoratorLayer(pdfpage, caption, mirror, captionWidth, captionHeight, overlayForPrint);
        }

        // The overflow outline uses getX, getY, getWidth and getHeight rather than the print
        // coordinates, together with the caption's angle.
        if (Application.isTomcatMode() && caption.checkOverflow()) {
            pdfpage.drawRectangle(caption.getX(), caption.getY(),
                    caption.getWidth(), caption.getHeight(), Color.RED,
                    caption.getAngle());
        }
    }

    /**
     * Draws one decoration image over the caption frame, mirrored like the text, with the
     * caption's layer DPI and offset converted to points. A null file draws nothing, and an
     * unreadable file raises PDFCreationException.
     */
    private void drawCaptionDecoratorLayer(com.ixvitec.xmltopdf.pdflib.Page pdfpage, BasicCaption caption, boolean mirror, double captionWidth,
                                           double captionHeight, File layerForPrint) {
        double xForPrint = mirror ? pdfpage.getWidth()
                - caption.getXForPrint() - captionWidth : caption
                .getXForPrint();

        double layersScale = 72.0d / (double) caption.getLayersOutputDPIForPrint();
        Point offset = caption.getLayersOffsetForPrint();
        int layersOffsetX = 0, layersOffsetY = 0;
        if (offset != null) {
            layersOffsetX = (int) Math.round((double) offset.x * layersScale);
            layersOffsetY = (int) Math.round((double) offset.y * layersScale);
        }

        try {

            BufferedImage image = null;
            if (layerForPrint != null) {
                image = JPEGManipulation.readBufferedImageWithException(layerForPrint);
            }

            if (image != null) {
                pdfpage.addLayeredImagePNG(image, xForPrint, caption.getYForPrint(), captionWidth, captionHeight,
                        layersScale, caption.getAngleForPrint(), 0, 0, layersOffsetX, layersOffsetY,
                        (double) image.getWidth() * layersScale, (double) image.getHeight() * layersScale);
            }
        } catch (IOException e) {
            throw new PDFCreationException("Decorator - file not found: " + e.toString());
        }
    }

    /**
     * True only when the font size is exactly 14 and the name equals Jenny's. A null caption or
     * any exception, such as a null font name, gives false.
     */
    private boolean isJenny14PtsText(BasicCaption caption) {
        // 14 Pts Jenny text won't fit on small spines
        try {
            if (caption == null) {
                return false;
            }

            final int fontsize = caption.getFontSize();
            final String fontname = caption.getFontName();

            if (fontsize != 14 || !fontname.equals(FontBook.JENNY.getName())) {
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Creates the output document at pdfPathname with two fixed identification strings and the
     * book name. Both size pairs are passed through unchanged.
     */
    private Document createPDFDocument(String pdfPathname, String bookname,
                                       double width, double height,
                                       double pageWidth, double pageHeight) throws Exception {
        return PdfFactory.createDocument(pdfPathname, "IxviTec XmlToPDF",
                "IxviTec", bookname, width, height, pageWidth, pageHeight);
    }

    /**
     * Writes the document and reports true. A null document writes nothing and gives false; errors
     * from write are not caught here.
     */
    protected boolean writePDF(Document pdfdoc) {
        if (pdfdoc != null) {
            pdfdoc.write();
            return true;
        }
        return false;
    }

    /**
     * PdfFactory.library is static, so creating any instance switches the library for every later
     * PdfFactory call.
     */
    public XmlToPDF() {
        PdfFactory.library = PdfFactory.PdfLibrary.iText;
    }

    /*
     * CREATE PDF
     */

    public boolean convert(String xmlFilename, String pdfFilename, int width, int height, String sideTextPrefix) {

        // Loads the XML project, rescales it to width by height through the Project copy
        // constructor, and creates the PDF. Any exception is printed and reported as false, and a
        // project without a base book also returns false.
        boolean successful = false;

        Project project = BookFactory.createProjectFromFile(xmlFilename);
        Book book = project.getBaseBook();
        if (book != null) {
            Project scaledProject = new Project(project, width, height);
            Book scaledBook = scaledProject.getBaseBook();
            try {
                successful = createPDF(scaledBook, xmlFilename, pdfFilename, sideTextPrefix);
            } catch (Exception e) {
                successful = false;
                Utilities.printStack(e);
            }

            if (successful) {
                logger.debug("Operation successful!");
            }
        }
        return successful;
    }

    public boolean createPDF(Book book, String xmlFilename, String pdfFilename, String sideTextPrefix) throws Exception {

        // The document size and page size both equal the book size, and drawing uses origin (0,
        // 0), no bleed and no cover colour.
        Dimension booksize = book.getDimension();
        Document pdfdoc = createPDFDocument(pdfFilename, book.getCustomizationName(), booksize.getWidth(), booksize.getHeight(),
                booksize.getWidth(), booksize.getHeight());
        return createPDF(pdfdoc, book, xmlFilename, sideTextPrefix, 0, 0, 0, null);
    }

    /**
     * Draws every page with photos resolved relative to the XML file's folder, then writes the
     * document. Returns the result of writePDF, while drawing errors propagate as RuntimeException
     * from drawPage.
     */
    public boolean createPDF(Document pdfdoc, Book book, String xmlFilename, String sideTextPrefix, double originx, double originy, double bleedMargin, Color coverColor) {

        File file = new File(xmlFilename);
        String xmlname = file.getName();
        String absolutePath = file.getAbsolutePath();
        // Cutting the file name off keeps the trailing separator: /books/b1/book.xml gives
        // /books/b1/, which drawPhoto joins directly to photo names.
        String xmlpath = absolutePath.substring(0, absolutePath.length()
                - xmlname.length());

        addUserPages(pdfdoc, book, xmlpath, sideTextPrefix, originx, originy, bleedMargin, coverColor);
        return writePDF(pdfdoc);
    }

    /**
     * Renders the first page of a book XML to an image. The page is laid out into an in-memory PDF
     * at pageWidth by pageHeight points and rasterised with the PDF renderer library at imageWidth
     * by imageHeight pixels. The clip rectangle covers the whole page and rendering blocks until
     * done. Any exception is printed and null returned.
     */
    public BufferedImage createPDFImage(final File bookPrintXmlFile, final float pageWidth, final float pageHeight, final int imageWidth, final int imageHeight) {

        try {
            java.nio.ByteBuffer buffer = createPDFInMemory(bookPrintXmlFile,
                    pageWidth, pageHeight);

            PDFFile pdffile = new PDFFile(buffer);

            // render the first page
            PDFPage pdfPageToRender = pdffile.getPage(0);
            if (pdfPageToRender == null) {
                return null;
            }

            BufferedImage pdfImage = (BufferedImage) pdfPageToRender.getImage(imageWidth, imageHeight, new Rectangle2D.Float(0, 0, pageWidth, pageHeight),
                    // clip rect
                    null, // null for the ImageObserver
                    false, // don't fill background with white
                    true // block until drawing is done
            );

            return pdfImage;
        } catch (Exception e) {
            Utilities.printStack(e);
            return null;
        }
    }

    /**
     * Timing harness. It loads the configuration and log and reads args[1] as the logo, args[2] as
     * the root folder, args[3] as the font folder and args[4] as the proofing switch. It then
     * renders the same page ten times, saves it as PNG and records each elapsed time. After
     * sorting, index 0 holds the minimum and LOOPS / 2, that is index 5, the median. Only the
     * first timing array is filled, so the other two are logged as zeros.
     */
    private void testCreatePDFImage(String[] args) {

        Config.load(ConfigKeys.class, "/com/ixvitec/bookdesigner/config.properties");
        Config.initLog(null);

        final int LOOPS = 10;
        double timeMinSunPDFViewer = Double.MAX_VALUE;
        double timeMinIcePDF = Double.MAX_VALUE;
        double timeMinApachePDFBox = Double.MAX_VALUE;

        double timesSunPDFViewer[] = new double[LOOPS];
        double timesIcePDF[] = new double[LOOPS];
        double timesApachePDFBox[] = new double[LOOPS];

        for (int i = 0; i < args.length; i++) {
            logger.debug(args[i]);
        }

        if (args.length >= 1) {

            String logoPathname = args.length >= 2 ? args[1] : "";
            String rootPathname = args.length >= 3 ? args[2] : null;
            String fontPathname = args.length >= 4 ? args[3] : null;
            // Proofing is turned on only when a fifth argument equals proofing, in any letter
            // case.
            setProofingMode( (args.length >= 5 && args[4].toLowerCase().equals("proofing"))  ); // turn on proofing window

            new XmlToPDFImposition(rootPathname, logoPathname, fontPathname);

            for (int i = 0; i < LOOPS; i++) {

                Stopwatch sw = new Stopwatch();

                BufferedImage image = createPDFImage(new File(rootPathname, "100611-10646863-CASA-0121-020/bookprint.xml"), 11f * 72f, 8.5f * 72f, 792, 612);
                JPEGManipulation.saveAsPNG(image, new File("/Users/someuser/temp/testpdf-SunPDFViewer.png"));

                timesSunPDFViewer[i] = sw.elapsed();
            }

            Arrays.sort(timesSunPDFViewer);
            Arrays.sort(timesIcePDF);
            Arrays.sort(timesApachePDFBox);

            logger.debug(String.format("TIME Sun PDFViewer ; MIN : %.3f ; MEDIAN : %.3f ", timesSunPDFViewer[0], timesSunPDFViewer[LOOPS / 2]));
            logger.debug(String.format("TIME IcePDF ; MIN : %.3f ; MEDIAN : %.3f ", timesIcePDF[0], timesIcePDF[LOOPS / 2]));
            logger.debug(String.format("TIME Apache PDFBox ; MIN : %.3f ; MEDIAN : %.3f ", timesApachePDFBox[0], timesApachePDFBox[LOOPS / 2]));

        } else {
            logger.debug("usage: XmlToPDFImposition imposition.xml");
        }
    }

    /**
     * Lays out page 1 of the book XML on a single PDF page written to a byte array, which is then
     * wrapped in a ByteBuffer. The book is rescaled to the page size truncated to int, and
     * textScaling is pageHeight/612, so 792 by 612 gives 1.0. drawPage gets page 1 of 1 with no
     * pagination, so neither a page number nor side text is drawn. Photos resolve against the XML
     * file's folder plus a slash.
     */
    private ByteBuffer createPDFInMemory(File bookPrintXmlFile, float pageWidth,
                                         float pageHeight) throws Exception {

        // Starts at 1 MB; ByteArrayOutputStream grows past that as needed.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024 * 1024);

        // create pdf object with proper paper size
        Document pdfdoc = null;
        pdfdoc = PdfFactory.createDocument(outputStream, pageWidth, pageHeight, pageWidth, pageHeight);

        double textScaling = pageHeight / 612d; // letter size pdf (photo pages) : 72 dpi x 8.5"

        // create page
        com.ixvitec.xmltopdf.pdflib.Page pdfpage = PdfFactory.createPage(pageWidth, pageHeight, 0, false, false, false);
        pdfpage.setOrigin(0, 0, 1);

        // create book
        Book book = createBook(bookPrintXmlFile, (int) pageWidth, (int) pageHeight);
        Page page = book.getPage(1);

        // draw page
        drawPage(pdfpage, page, bookPrintXmlFile.getParent() + "/", 1, 1, "", Color.RED, textScaling, null);

        // add page to pdf
        pdfdoc.addPage(pdfpage);
        writePDF(pdfdoc);

        outputStream.close();

        return ByteBuffer.wrap(outputStream.toByteArray());
    }

    /**
     * Loads the project from the file and returns its base book, rescaled to pageWidth by
     * pageHeight only when both are positive. With a zero or negative size the book comes back
     * unscaled, and it is null when the project has no base book.
     */
    protected Book createBook(File bookXmlFile, int pageWidth, int pageHeight) {

        logger.debug("creating book <" + bookXmlFile.getName() + ">");

        Project project = BookFactory.createProjectFromFile(bookXmlFile.getAbsolutePath());
        Book book = project.getBaseBook();
        if (book != null && pageWidth > 0 && pageHeight > 0) {
            Project scaledProject = new Project(project, pageWidth, pageHeight);
            return scaledProject.getBaseBook();
        } else {
            return book;
        }
    }

    /**
     * Same as the file version, but parses XML held in a string.
     */
    protected Book createBook(String bookXml, int pageWidth, int pageHeight) {

        logger.debug("creating book from raw XML string");

        Project project = BookFactory.createProjectFromString(bookXml);
        Book book = project.getBaseBook();
        if (book != null && pageWidth > 0 && pageHeight > 0) {
            Project scaledProject = new Project(project, pageWidth, pageHeight);
            return scaledProject.getBaseBook();
        } else {
            return book;
        }
    }
}
