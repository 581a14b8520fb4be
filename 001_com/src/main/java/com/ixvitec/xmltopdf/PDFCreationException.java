package com.ixvitec.xmltopdf;

/**
 * Unchecked, so PDF-building code can throw it without declaring it.
 */
public class PDFCreationException extends RuntimeException {

    /**
     * Construct an exception with an error message.
     *
     * @param msg the error message
     */
    public PDFCreationException(String msg) {
        super(msg);
    }

}
