/*
 * Unchecked exception carrying a message; throwing it needs no throws clause.
 */
package com.ixvitec.bookdesigner.book;

public class BookNotInitialized extends RuntimeException {
    public BookNotInitialized(String msg) {
        super(msg);
    }
}
