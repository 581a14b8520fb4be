/*
 * Command that refreshes one page of the main window, optionally with an animated transition. It
 * hands itself to the inherited manager from its constructor and stays out of undo history, and
 * undoIt only returns true.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;

public class UpdateUIPageContentCmd extends AbstractCommand
{
    private MainWindow mainWindow;
    private Integer nopage;
    private boolean animateTransition;

    public UpdateUIPageContentCmd(MainWindow mainWindow, Integer nopage, boolean animateTransition)
    {
        this.mainWindow = mainWindow;
        this.nopage = nopage;
        this.animateTransition = animateTransition;
        manager.invokeCommand(this);
    }

    public EnumUndoHistoryCmd doIt()
    {
        mainWindow.updatePage(nopage, animateTransition);
        return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
    }

    public boolean undoIt()
    {
        return true;
    }
}
