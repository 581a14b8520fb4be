/*
 * Wraps an iText document and its PdfWriter as a Document implementation. The constructor chain
 * fixes the media size from width and height with zero margins, attaches the writer to the output
 * stream, records metadata and opens the document. write() closes it, which completes the PDF. The
 * separate pageWidth and pageHeight values are only stored and returned by package-private
 * getters, so only classes in this package can read them.
 */
package com.ixvitec.xmltopdf.pdflib;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.ixvitec.bookdesigner.util.Utilities;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class iText_Document  implements Document
{
    private com.lowagie.text.Document   pdfdoc;
    private PdfWriter                    writer;
    private double                       pageWidth;
    private double                       pageHeight;

    /**
     * Guards write(): when pdfdoc is null it prints a notice and returns false instead of
     * throwing.
     */
    private boolean                      isInit()
    {
        if (pdfdoc != null)
            return true;
        Utilities.print("Document not created");
        return false;
    }

    public com.lowagie.text.Document getDocument()
    {
        return pdfdoc;
    }

    /**
     * Package-private, like the two size getters below, so only classes in pdflib reach the
     * writer.
     */
    PdfWriter                   getWriter()
    {
        return writer;
    }
    double                      getPageWidth() { return pageWidth; }
    double                      getPageHeight() { return pageHeight; }

    /**
     * Opens the file itself and fills in the default creator, author and title.
     */
    public iText_Document(String pdfPathname, double width, double height, double pageWidth, double pageHeight)
            throws FileNotFoundException, DocumentException
    {
        this(new FileOutputStream(pdfPathname), "IxviTec XmlToPDF", "IxviTec", "untitled", width, height, pageWidth, pageHeight);
    }

    public iText_Document(OutputStream outstream, double width, double height, double pageWidth, double pageHeight)
            throws FileNotFoundException, DocumentException
    {
        this(outstream, "IxviTec XmlToPDF", "IxviTec", "untitled", width, height, pageWidth, pageHeight);
    }

    public iText_Document(OutputStream outstream, String creator, String author, String title, double width, double height, double pageWidth, double pageHeight)
            throws FileNotFoundException, DocumentException
    {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        // Zero margins on all four sides, so content can be placed right up to the edges.
        pdfdoc = new com.lowagie.text.Document(new Rectangle((float)width, (float)height), 0, 0, 0, 0);
        // The writer is attached before open() so that the opened document writes into outstream.
        writer = PdfWriter.getInstance(pdfdoc, outstream);
        // The creator gets " (using iText)" appended, e.g. "IxviTec XmlToPDF (using iText)".
        pdfdoc.addCreator(creator + " (using iText)");
        pdfdoc.addAuthor(author);
        pdfdoc.addTitle(title);
        pdfdoc.addCreationDate();
        // Metadata is added before this call, as iText expects document info to be set before the
        // document is opened.
        pdfdoc.open();
    }

    @Override
    public void addPage(com.ixvitec.xmltopdf.pdflib.Page page)
    {

    }

    @Override
    public void write()
    {
        // Closing the document completes the PDF output, so no content can be added afterwards.
        if (isInit())
            pdfdoc.close();

    }

}
