/*
 * Command that refreshes the whole main window when run and keeps itself out of undo history, so
 * undoIt simply reports true without reverting anything.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;

public class UpdateUICmd extends AbstractCommand
{
    private MainWindow mainWindow;

    public UpdateUICmd(MainWindow mainWindow)
    {
        this.mainWindow = mainWindow;
        manager.invokeCommand(this);
    }

    public EnumUndoHistoryCmd doIt()
    {
        mainWindow.updateUI();
        return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
    }

    public boolean undoIt()
    {
        return true;
    }
}
