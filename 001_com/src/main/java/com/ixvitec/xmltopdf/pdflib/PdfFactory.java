/*
 * Static factory that builds documents and pages for the PDF backend chosen in library. Only the
 * iText branch builds anything; any other value makes every method return null. Each
 * createDocument call stores its document in shared static state and resets the first-page flag.
 * createPage then binds each new page to that most recent document and clears the flag. A document
 * must therefore be created before its pages, and only one document is current at a time.
 */
package com.ixvitec.xmltopdf.pdflib;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PdfFactory
{
    public enum PdfLibrary {
        DynamicPDF,
        iText
    }

    /**
     * Public and mutable; changing it switches the backend for every later call.
     */
    public static PdfLibrary library = PdfLibrary.iText;

    /**
     * Written by each createDocument call and read by createPage, which attaches new pages to it.
     */
    private static iText_Document iText_document;
    /**
     * True only until the first createPage after each createDocument, so exactly one page per
     * document is built as the first page.
     */
    private static boolean        iTextIsFirstPage = true;

    public static Document createDocument(OutputStream outstream, double width, double height, double pageWidth, double pageHeight) throws Exception
    {
        switch (library) {
            case iText:
                // Reset before building so the new document's first page is flagged even if an
                // earlier document already had pages.
                iTextIsFirstPage = true;
                iText_document = new iText_Document(outstream, width, height, pageWidth, pageHeight);
                return iText_document;
            case DynamicPDF:
            default:
                return null;
        }
    }

    /**
     * Opens the file before asking for a document, and closes the stream when no document comes
     * back or creation throws. Delegates to the stream overload, so the PDF gets iText_Document's
     * default creator, author and title.
     */
    public static Document createDocument(String pdfPathname, double width, double height, double pageWidth, double pageHeight) throws Exception
    {
        FileOutputStream out = new FileOutputStream(pdfPathname);
        try {
            Document doc = createDocument(out, width, height, pageWidth, pageHeight);
            if (doc == null) {
                out.close();
            }
            return doc;
        } catch (Exception e) {
            try { out.close(); } catch (Exception ignored) { }
            throw e;
        }
   }
    public static Document createDocument(String pdfPathname, String creator, String author, String title, double width, double height, double pageWidth, double pageHeight) throws Exception
    {
       switch (library) {
            case iText:
                iTextIsFirstPage = true;
                // The file is only opened in the iText branch, so other backends leave no empty
                // file behind.
                FileOutputStream out = new FileOutputStream(pdfPathname);
                try {
                    iText_document = new iText_Document(out, creator, author, title, width, height, pageWidth, pageHeight);
                } catch (Exception e) {
                    // Closes the just-opened file if the constructor throws; close errors are
                    // swallowed so the original exception is the one rethrown.
                    try { out.close(); } catch (Exception ignored) { }
                    throw e;
                }
                 return iText_document;
            case DynamicPDF:
            default:
                return null;
        }
   }
    /**
     * Same as the pathname overload but writes into an in-memory buffer, so there is no file to
     * open or close.
     */
    public static Document createDocument(ByteArrayOutputStream out, String creator, String author, String title, double width, double height, double pageWidth, double pageHeight) throws Exception
    {
       switch (library) {
            case iText:
                iTextIsFirstPage = true;
                iText_document = new iText_Document(out, creator, author, title, width, height, pageWidth, pageHeight);
                 return iText_document;
            case DynamicPDF:
            default:
                return null;
        }
    }

    public static Page createPage(double width, double height, double marginTop, boolean isJacket, boolean isCustomCoverPage, boolean doNotClipTextSpineHack) {
        switch (library) {
            case iText:
                // Passes the stored document; if no createDocument call has run yet, that
                // reference is null.
                iText_Page page = new iText_Page(iText_document, iTextIsFirstPage, marginTop, isJacket, isCustomCoverPage, doNotClipTextSpineHack);
                iTextIsFirstPage = false;
                return page;
            case DynamicPDF:
            default:
                return null;
        }
    }

}
