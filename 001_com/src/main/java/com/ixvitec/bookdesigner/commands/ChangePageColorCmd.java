/*
 * Changes a page's paper color and redraws it, keeping the previous color so the change can be
 * undone. doIt saves the old color, skips the change when nothing would differ, applies the new
 * color and triggers a page redraw. undoIt puts the saved color back and redraws again.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;

import java.awt.Color;

/**
 * Class defining a command that changes the paper color of a page
 *
 */
public class ChangePageColorCmd extends AbstractCommand {

    private Book book;
    private Integer pageno;
    private Color newPageColor;
    /**
     * This is filled by doIt and read by undoIt, so undo is meaningful only after doIt has run.
     */
    private Color oldPageColor;

    public ChangePageColorCmd(Book book, Integer pageno, Color pageColor) {
        this.book = book;
        this.pageno = pageno;
        this.newPageColor = pageColor;
        manager.invokeCommand(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnumUndoHistoryCmd doIt() {
        Page page = book.getPage(this.pageno);
        if (page == null) {
            return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
        }

        // The old color is saved before the comparison so that undo has a value even when the
        // change goes ahead.
        this.oldPageColor = page.getColor();
        // An identical color is skipped only if the page has no image background. For example,
        // white on a white page with an image background is still applied and recorded.
        if (this.newPageColor.equals(this.oldPageColor) && !page.isImageBackground()) {
            return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
        }

        // set new color
        page.setColor(this.newPageColor);

        // force repainting
        CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{this.pageno});

        return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean undoIt() {
        // The page is looked up again by number. If it no longer exists nothing is repainted, yet
        // undo still reports true.
        Page page = book.getPage(this.pageno);
        if (page != null) {
            page.setColor(this.oldPageColor);

            // force repainting
            CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{this.pageno});
        }
        return true;
    }
    
}
