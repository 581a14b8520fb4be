/*
 * Switches a book to the cover described by a CoverInfo. It sets the book's custom-cover flag to
 * match, always clears the jacket flag, stores the cover id, and updates the main window's color.
 * In design mode only the log line is written, and nothing changes.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CoverInfo;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.util.Utilities;

/**
 * Class representing a command that change the color palette of a book
 *
 */
public class ChangeBookColorCmd extends AbstractCommand {

    private MainWindow mainWindow;
    private Book book;
    private CoverInfo coverInfo;

    public ChangeBookColorCmd(MainWindow mainWindow, Book book, CoverInfo coverInfo) {
        this.mainWindow = mainWindow;
        this.book = book;
        this.coverInfo = coverInfo;
        manager.invokeCommand(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized EnumUndoHistoryCmd doIt() {
        Utilities.print("Change book color: " + this.coverInfo.name.toString());
        // In design mode the command leaves the book untouched and skips undo history.
        if (Application.DESIGN_MODE){
            return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
        }
        // Both branches turn the jacket off; only the custom-cover flag depends on the chosen
        // cover.
        if (this.coverInfo.isCustomCover()) {
            book.setCustomCover(true);
            book.setJacket(false);
        } else {
            book.setCustomCover(false);
            book.setJacket(false);
        }

        book.setCover(this.coverInfo.getId());

        // update frame
        mainWindow.setBookColor(this.coverInfo, null, null);
        // The change is recorded in undo history, although undoIt restores nothing.
        return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean undoIt() {
        // No previous cover is stored, so undo has nothing to restore.
        return false;
    }
    
}
