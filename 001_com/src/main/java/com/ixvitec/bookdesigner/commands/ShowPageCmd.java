/*
 * Switches the main window to a given book, view type and page as an undoable command, keeping the
 * view shown before so undo can return to it.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.enums.EnumPageView;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PageViewInfo;

public class ShowPageCmd extends AbstractCommand
{
   private MainWindow mainWindow;
   private Book book;
   private EnumPageView pageview;
   private Integer nopage;

   PageViewInfo oldPageViewInfo;


   public ShowPageCmd(MainWindow mainWindow, Book book, EnumPageView pageview, Integer nopage)
   {
      this.mainWindow = mainWindow;
      this.book = book;
      this.pageview = pageview;
      this.nopage = nopage;
      manager.invokeCommand(this);
   }

   public EnumUndoHistoryCmd doIt()
   {
      // Must be read before showPage, or it would hold the new page and undo would not go back.
      oldPageViewInfo = mainWindow.getPageViewInfo();
      mainWindow.showPage(book, pageview, nopage);
      return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
   }

   public boolean undoIt()
   {
      // Relies on doIt having run first, and restores its saved view type and page on the same
      // book.
      mainWindow.showPage(book, oldPageViewInfo.pageViewType, new Integer(oldPageViewInfo.pageno));
      return true;
   }
}
