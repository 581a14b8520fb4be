/*
 * Drawing surface for one PDF page: origin and clipping setup, background fills, images loaded
 * from a path or held in memory, borders, coloured boxes, text, side text, barcodes, cut-mark
 * variants, document info, fake markings and page numbers. Colours are java.awt.Color values,
 * borders come from EnumBorder, and text placement also takes a BoundingBox. PdfFactory.createPage
 * hands out instances of this type, building an iText_Page when the iText backend is selected.
 */
package com.ixvitec.xmltopdf.pdflib;

import com.lowagie.text.DocumentException;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.enums.EnumBorder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;

public interface Page {

    void setOrigin(double originx, double originy, int quarter);

    /**
     * Adds the page width and height to the three-argument form; the quarter argument stays last.
     */
    void setOrigin(double originx, double originy, double pagewidth, double pageheight, int quarter);

    /**
     * Adds a custom clip rectangle to the five-argument form, given as float origin and size,
     * unlike the double coordinates used elsewhere.
     */
    void setOrigin(double originx, double originy, double pagewidth, double pageheight, int quarter,
                   float customClipOriginX, float customClipOriginY, float customClipWidth, float customClipHeight);

    /**
     * Takes the page number and a book size scaling factor besides the colour, while
     * setBackgroundColorLetterSize below takes the colour alone.
     */
    void setBackgroundColor(Color pageColor, boolean isCustomCover, int pageNumber, double bookSizeScaling);

    public void setBackgroundColorLetterSize(Color pageColor);

    boolean isCustomCoverPage();

    boolean isJacketPage();

    void addFullBleedImage(String imagePathname, double scale, boolean isCustomCover,
                           int pageNumber, boolean horizontalFlip);

    void addImage(String imagePathname, double x, double y, double width, double height,
                  double scale, double anglerad, boolean shadow);

    /**
     * Takes an in-memory BufferedImage instead of a pathname and adds an offsetX/offsetY pair to
     * the placement arguments.
     */
    void addImagePNG(BufferedImage bufimage, double x, double y, double width, double height,
                     double scale, double anglerad, double offsetX, double offsetY);

    /**
     * Same arguments as addImagePNG followed by a second rectangle, given as a layer offset and a
     * layer size.
     */
    void addLayeredImagePNG(BufferedImage bufimage, double x, double y, double width, double height,
                            double scale, double anglerad, double offsetX, double offsetY,
                            double layerOffsetX, double layerOffsetY, double layerWidth, double layerHeight);

    /**
     * Unlike addImage, takes no angle or shadow flag.
     */
    void addImageNoClipping(String imagePathname, double x, double y, double width, double height,
                            double scale);

    void addBorder(EnumBorder border, double x, double y, double width, double height,
                   double classicEconoScale);

    /**
     * Box opacity is a double, and the black outline is a switch, not a colour.
     */
    void addTextBoxBackground(double x, double y, double width, double height, double angle,
                              Color boxColor, double boxOpacity, boolean blackOutline, double scaling);

    void fillRectangle(double x, double y, double width, double height, Color color,
                       double angle);

    void drawRectangle(double x, double y, double width, double height, Color color,
                       double angle);

    /**
     * The only method here that declares checked exceptions, so callers must handle IOException
     * and iText's DocumentException.
     */
    void addText(
            String text, String fontname, double fontsize, BoundingBox captionBoundingBox,
            double x, double y, double width, double height,
            int alignment, Color color, double tabScaling, double angle, boolean shadow,
            boolean forPDF
    ) throws IOException, DocumentException;

    void pageSideText(boolean leftSide, String sideText, Color coverColor);

    void drawBarcode(String invoiceNumber, boolean leftSide);

    // Used for book jacket.
    void drawJacketBarcode(String invoiceNumber);

    double getWidth();

    double getHeight();

    void marqueDeCoupe();

    /**
     * The jacket, custom cover and econo custom cover variants take the same spine width, invoice
     * number and batch name, while the plain marqueDeCoupe takes none.
     */
    void marqueDeCoupeJacket(int spineWidth, String invoiceNumber, String batchNameToPrint);

    void marqueDeCoupeCustomCover(int spineWidth, String invoiceNumber, String batchNameToPrint);

    void marqueDeCoupeEconoCustomCover(int spineWidth, String invoiceNumber, String batchNameToPrint);

    void drawDocInfo(String pdfFilename, String sectionname);

    void drawFakeMarkings();

    void writePageNumber(int pageNumber);

}
