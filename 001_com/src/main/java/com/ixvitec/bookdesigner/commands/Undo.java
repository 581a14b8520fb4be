package com.ixvitec.bookdesigner.commands;

/**
 * A marker interface to flag a command which is part of the undo mechanism.
 */
public interface Undo
{
}
