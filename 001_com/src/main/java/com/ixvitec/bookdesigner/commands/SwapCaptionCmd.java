/*
 * Command that swaps the captions of two page elements in a Book and then refreshes the affected
 * pages. The constructor stores both positions and then hands the command to the inherited
 * manager. doIt swaps source into destination and asks to be kept in undo history, while undoIt
 * repeats the swap with the two positions exchanged.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.util.Utilities;

public class SwapCaptionCmd extends AbstractCommand
{
    private Book book;
    private int srcPageNumber, srcElementId;
    private int destPageNumber, destElementId;

    private void updateBook(int srcPageNumber, int srcElementId, int destPageNumber, int destElementId)
    {
        // The success flag is only printed, so doIt and undoIt return the same values whether or
        // not the swap happened.
        boolean success = book.swapCaption(srcPageNumber, srcElementId, destPageNumber, destElementId);
        Utilities.print("swap caption  --  successful = " + success);
    }

    public SwapCaptionCmd(Book book,
            int srcPageNumber, int srcElementId,
            int destPageNumber, int destElementId)
    {
        this.book = book;
        this.srcPageNumber = srcPageNumber;
        this.srcElementId = srcElementId;
        this.destPageNumber = destPageNumber;
        this.destElementId = destElementId;
        manager.invokeCommand(this);
    }

    public EnumUndoHistoryCmd doIt()
    {
        updateBook(srcPageNumber, srcElementId, destPageNumber, destElementId);

        CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT,
                new Object[]
        {
            new Integer(srcPageNumber)
        });
        // A swap within one page refreshes that page once: source and destination both on page 3
        // give a single refresh, while pages 3 and 4 give two.
        if (destPageNumber != srcPageNumber)
            CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT,
                new Object[]
            {
                new Integer(destPageNumber)
            });
        return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
    }

    public boolean undoIt()
    {
        updateBook(destPageNumber, destElementId, srcPageNumber, srcElementId);

        CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT,
                new Object[]
        {
            new Integer(srcPageNumber)
        });
        if (destPageNumber != srcPageNumber)
        {
            CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT,
                    new Object[]
            {
                new Integer(destPageNumber)
            });
        }
        return true;
    }
}
