package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;

/**
 * Clear The undo/redo command history for the current book
 *
 */
public class ClearUndoCmd extends AbstractCommand {

    public ClearUndoCmd() {
        manager.invokeCommand(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnumUndoHistoryCmd doIt() {
        // Changes nothing itself. The returned value makes the manager clear the history.
        return EnumUndoHistoryCmd.CLEAR_UNDO_HISTORY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean undoIt() {
        return false;
    }
    
}
