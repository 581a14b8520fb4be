/*
 * Sets a page's background image and type, then asks for that page's content to be redrawn. An
 * unknown page number is ignored and not recorded.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.util.Log;

import org.apache.log4j.Logger;

/**
 * Class defining a command that change the page background image
 *
 */
public class ChangePageBackgroundImageCmd extends AbstractCommand {

    private static final Logger logger = Log.getLogger();
    private Book book;
    private Integer pageno;
    private String imageFilename;
    private Page.ImageBackgroundType pageBackgroundType;

    public ChangePageBackgroundImageCmd(Book book, Integer pageno, String imageFilename, Page.ImageBackgroundType pageBackgroundType) {
        this.book = book;
        this.pageno = pageno;
        this.imageFilename = imageFilename;
        this.pageBackgroundType = pageBackgroundType;
        manager.invokeCommand(this);
    }

    @Override
    public EnumUndoHistoryCmd doIt() {
        // When the book has no page with this number, nothing changes and the command stays out of
        // undo history.
        Page page = book.getPage(this.pageno);
        if (page == null) {
            return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
        }
        // The filename and background type are passed as given; no earlier background is saved.
        page.setBackground(this.imageFilename, this.pageBackgroundType);
        // The redraw is triggered through the command factory with only the page number as
        // argument.
        CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{this.pageno});
        return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean undoIt() {
        // Undo is not supported; the new background stays.
        return false;
    }
    
}
