/*
 * Unchecked exception carrying only a message, so XML parse failures need no throws clause.
 */
package com.ixvitec.bookdesigner.book;

public class XmlParseException extends RuntimeException {

    public XmlParseException(String msg) {
	super(msg);
    }

}
