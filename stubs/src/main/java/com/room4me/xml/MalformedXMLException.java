/*
 * Small working replacement for the room4me XML library (com.room4me.xml), written from this
 * project's callers: only the members they use.
 */
package com.room4me.xml;

/**
 * Thrown by SmallXMLParser when the text holds no complete root element.
 */
public class MalformedXMLException extends Exception {

    private static final long serialVersionUID = 1L;

    public MalformedXMLException(String message) {
        super(message);
    }
}
