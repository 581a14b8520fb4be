/*
 * Loads each named project from its existing project file and exports it for print, as a command
 * kept out of the undo history. The constructor stores the names and hands itself to the command
 * manager; doIt then works through the names in order.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;

import javax.swing.SwingUtilities;

/**
 * Exports each selected book for print
 */
public class ExportBooksForPrintCmd extends AbstractCommand
{
   private MainWindow mainWindow;
   String[] projectNames;

   public ExportBooksForPrintCmd(MainWindow mainWindow, String[] projectNames)
   {
      this.mainWindow = mainWindow;
      this.projectNames = projectNames;
      // Handed to the manager only after both fields are set, so the command it receives is
      // complete.
      manager.invokeCommand(this);
   }

   /**
    * progress bar label update; currently does nothing
    */
   private void setProgressbarLabelText(final String text)
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
         }
      });
   }

   public EnumUndoHistoryCmd doIt()
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            setProgressbarLabelText(Resource.BUNDLE.getString("ORDER_UPLOAD_PREPARE_FILES"));
         }
      });
      // One try wraps the whole loop, so the first project that fails ends the export and later
      // names are skipped; a null names array also ends up in the generic catch below.
      try
      {
         for (String projectName : projectNames)
         {
            String bookFilenameToLoad = Utilities.getExistingProjectFile(projectName);
            Project project = BookFactory.createProjectFromFile(bookFilenameToLoad);
            BookFactory.exportProjectForPrint(project, null, null, false, null, "PHOTOBOOK", null);
         }
      }
      catch (InterruptedException e)
      {
         setProgressbarLabelText("*** User Interruption ***");
      }
      catch (Exception e)
      {
         String msg = Resource.BUNDLE.getString("ORDER_UPLOAD_PREPARE_ERROR") + e.toString();
         Utilities.print(msg);
      }
      // An export cannot be reversed, so it stays out of the undo history and undoIt reports
      // false.
      return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
   }

   public boolean undoIt()
   {
      return false;
   }
}
