package com.ixvitec.bookdesigner.commands;

/**
 * Redo.
 */
public interface Redo {
}
