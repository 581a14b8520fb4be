/*
 * Command that hands itself to the inherited manager on construction and carries the Undo marker;
 * calling its doIt or undoIt throws NoSuchMethodError.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;

public class UndoCmd extends AbstractCommand implements Undo
{
    public UndoCmd()
    {
        manager.invokeCommand(this);
    }

    public EnumUndoHistoryCmd doIt()
    {
        throw new NoSuchMethodError();
    }

    public boolean undoIt()
    {
        throw new NoSuchMethodError();
    }
}
