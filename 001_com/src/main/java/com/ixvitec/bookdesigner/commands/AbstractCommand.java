/*
 * Base for commands that hand themselves to one shared static manager.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;

public abstract class AbstractCommand {
	public final static CommandManager manager = new CommandManager();

	public abstract EnumUndoHistoryCmd doIt();

	public abstract boolean undoIt();
}
