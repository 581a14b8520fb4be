/*
 * Contract for a PDF document that accepts pages and writes itself out.
 */
package com.ixvitec.xmltopdf.pdflib;

public interface Document {
    public void addPage(com.ixvitec.xmltopdf.pdflib.Page page);
    public void write();
}
