package com.ixvitec.xmltopdf.pdflib;

import com.lowagie.text.DocumentException;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.enums.EnumBorder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Drawing surface for one page of a PDF, independent of the backend library.
 */
public interface Page {

    /**
     * The setOrigin overloads differ only in how much placement is supplied; rotation is always an
     * int.
     */
    void setOrigin(double x, double y, int rotation);

    void setOrigin(double x, double y, double width, double height, int rotation);

    void setOrigin(double x, double y, double width, double height, int rotation,
                   float top, float bottom, float left, float right);

    void setBackgroundColor(Color color, boolean fullBleed, int chunkWidth, double bleedPts);

    public void setBackgroundColorLetterSize(Color color);

    boolean isCustomCoverPage();

    boolean isJacketPage();

    void addFullBleedImage(String filename, double dpi, boolean optimizeFullPageBleed,
                           int chunkWidth, boolean clip);

    void addImage(String filename, double x, double y, double width, double height,
                  double rotation, double scale, boolean clip);

    void addImagePNG(BufferedImage bufferedImage, double x, double y, double width, double height,
                     double rotation, double scale, double bleedPts, double opac);

    void addLayeredImagePNG(BufferedImage image, double x, double y, double width, double height,
                            double rotation, double scale, double bleedPts, double opacity,
                            double layerOffsetX, double layerOffsetY, double w2, double h2);

    void addImageNoClipping(String filename, double x, double y, double width, double height,
                            double opacity);

    void addBorder(EnumBorder border, double x, double y, double width, double height,
                   double borderWidth);

    void addTextBoxBackground(double x, double y, double width, double height, double mm3,
                              Color color, double opacity, boolean fullPageBleedMode, double bleedPts);

    void fillRectangle(double left, double top, double width, double height, Color color,
                       double border);

    void drawRectangle(double left, double top, double width, double height, Color color,
                       double border);

    /**
     * Declares iText's DocumentException, so callers depend on iText even through this interface.
     */
    void addText(
            String family, String size, double fontSizePts, BoundingBox boundingBox,
            double textPadding, double leading, double angle, double boundaryScale,
            int alignment, Color color, double pageWidth, double pageHeight, boolean fullPageBleedMode,
            boolean allowTextClipping
    ) throws IOException, DocumentException;

    void pageSideText(boolean left, String text, Color color);

    void drawBarcode(String barcode, boolean postnet);

    // Used for book jacket.
    void drawJacketBarcode(String barcode);

    /**
     * Width and height are doubles here, while iText itself works in float points.
     */
    double getWidth();

    double getHeight();

    void marqueDeCoupe();

    void marqueDeCoupeJacket(int pageCount, String titleOfBook, String subtitleOfBook);

    void marqueDeCoupeCustomCover(int pageCount, String titleOfBook, String subtitleOfBook);

    void marqueDeCoupeEconoCustomCover(int pageCount, String titleOfBook, String subtitleOfBook);

    void drawDocInfo(String id, String xmlid);

    void drawFakeMarkings();

    void writePageNumber(int count);

}
