/*
 * A stateless command that hands itself to the command manager as soon as it is built and
 * implements the empty Redo interface; calling its doIt or undoIt directly throws
 * NoSuchMethodError.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;

/**
 * Redo.
 */
public class RedoCmd extends AbstractCommand implements Redo {

	/**
	 * Constructor.
	 */
	public RedoCmd() {
		manager.invokeCommand(this);
	}

	/**
	 * @see Command#doIt()
	 */
	@Override
	public EnumUndoHistoryCmd doIt() {
		throw new NoSuchMethodError();
	}

	/**
	 * @see Command#undoIt()
	 */
	@Override
	public boolean undoIt() {
		throw new NoSuchMethodError();
	}
}
