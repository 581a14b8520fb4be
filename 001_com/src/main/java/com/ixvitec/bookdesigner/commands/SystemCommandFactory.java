/*
 * Static dispatcher that turns EnumSystemCommand values into main-window actions: drag-and-drop
 * image timers, tab selection, minimizing, export, quitting and opening glass-pane editors.
 * Parameters arrive as untyped Object varargs, and each branch casts them by position, so callers
 * must pass exactly the order and types that branch reads. The constructor stores the MainWindow
 * in a static field, which execute relies on; the edit-book view is optional and checked for null.
 * Any exception inside execute is logged and swallowed, and a command with no matching branch does
 * nothing.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.freestyleeditor.FreeStyleGlassPane;
import com.ixvitec.bookdesigner.gui.DTPhoto;
import com.ixvitec.bookdesigner.gui.EditBookViewBase;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PageElementUI;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.gui.PhotoUI;
import com.ixvitec.bookdesigner.gui.texteditor.TextEditorGlassPane;
import com.ixvitec.bookdesigner.gui.texteditor.TextUI;
import com.ixvitec.bookdesigner.plugins.DecoratorOptionsGlassPane;
import com.ixvitec.bookdesigner.plugins.RemotePluginModalDownloadGlassPane;
import com.ixvitec.util.Log;

import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class SystemCommandFactory
{
    private final static Logger logger = Log.getLogger();
    private static MainWindow mainWindow;
    /**
     * May stay null; every use below checks it first, so drag commands still reach the main window
     * without a view.
     */
    private static EditBookViewBase editBookView;

    public static void setEditBookView(EditBookViewBase bookView)
    {
        editBookView = bookView;
    }

    /**
     * Resolves a dragged photo to its on-screen PhotoUI through the view. It returns null when no
     * view is set, when the page number or element id is -1, or when the element found is not a
     * PhotoUI.
     */
    private static PhotoUI getPhotoUI(DTPhoto dtPhoto)
    {
        if (editBookView != null)
        {
            int pageNumber = dtPhoto.getPageNumber();
            int elementId = dtPhoto.getElementId();
            if (pageNumber != -1 && elementId != -1)
            {
                PageElementUI element = editBookView.getPageElementUI(pageNumber, elementId);
                if (element != null && element instanceof PhotoUI)
                    return (PhotoUI)element;
            }
        }
        return null;
    }

    private static void onDragPhotoStart()
    {
        if (editBookView != null)
            editBookView.onDragPhotoStart();
    }

    private static void onDragPhotoEnd()
    {
        if (editBookView != null)
            editBookView.onDragPhotoEnd();
    }

    public SystemCommandFactory(MainWindow mainWindow)
    {
        // Construction only sets the static field that every branch of execute reads, so it must
        // happen before any command runs; otherwise the resulting NullPointerException is logged
        // by the generic catch.
        SystemCommandFactory.mainWindow = mainWindow;
    }

    public static void execute(EnumSystemCommand commandname, Object... cmdparams)
    {
        try
        {
            if (commandname == EnumSystemCommand.START_DND_PHOTO)
            {
                PhotoUI photo = (PhotoUI) cmdparams[0];
                mainWindow.startDnDImageTimer(photo);
                onDragPhotoStart();
            }
            else if (commandname == EnumSystemCommand.START_DND_IMAGE)
            {
                BufferedImage image = (BufferedImage) cmdparams[0];
                mainWindow.startDnDImageTimer(image);
                onDragPhotoStart();
            }
            else if (commandname == EnumSystemCommand.STOP_DND)
            {
                PhotoUI dndSource = null;
                // The drag source is optional: with zero parameters, or with more than one, null
                // is passed to stopDnDImageTimer.
                if (cmdparams != null && cmdparams.length == 1)
                    dndSource = (PhotoUI) cmdparams[0];
                mainWindow.stopDnDImageTimer(dndSource);
                onDragPhotoEnd();
            }
            else if (commandname == EnumSystemCommand.DROP_DND_IMAGE)
            {
                PhotoUI photoDest = (PhotoUI) cmdparams[0];
                DTPhoto droppedPhoto = (DTPhoto) cmdparams[1];
                mainWindow.dropDnDImageTimer(photoDest, droppedPhoto);
                onDragPhotoEnd();
            }
            else if (commandname == EnumSystemCommand.START_MOVING_PHOTO)
            {
                DTPhoto from = (DTPhoto)cmdparams[0];
                DTPhoto to = (DTPhoto)cmdparams[1];
                PhotoUI fromUI = getPhotoUI(from);
                PhotoUI toUI = getPhotoUI(to);
                // Both images are hidden before the move timer starts. A side whose PhotoUI cannot
                // be found is skipped, yet the timer still receives both DTPhoto values.
                if (fromUI != null)
                    fromUI.hideImage(true);
                if (toUI != null)
                    toUI.hideImage(true);
                
                mainWindow.startMovingPhotoTimer(from, to);
            }
            else if (commandname == EnumSystemCommand.SELECT_EDITBOOK_TAB)
            {
                mainWindow.selectEditBookTab();
            }
            else if (commandname == EnumSystemCommand.MINIMIZED_APPLICATION)
            {
                mainWindow.minimizedApplication();
            }
            else if (commandname == EnumSystemCommand.EXPORT_PROJECT)
            {
                String email = (String) cmdparams[0];
                // Generic types are erased at runtime, so this cast checks only that the object is
                // a List; a wrong element type would fail later inside the export, not here.
                List<Book> selectedBooks = (List<Book>) cmdparams[1];
                ActionListener completed = (ActionListener) cmdparams[2];
                mainWindow.exportToDatFile(email, selectedBooks, completed);
            }
            else if (commandname == EnumSystemCommand.QUIT)
            {
                mainWindow.exit();
            }
            else if (commandname == EnumSystemCommand.QUIT_WITHOUT_SAVING)
            {
                mainWindow.exit(false);
            }
            else if (commandname == EnumSystemCommand.EDIT_PAGE_LAYOUT)
            {
                // Each editor branch builds its glass pane and opens it at once, keeping no
                // reference to it. This one reads five parameters: Book, Page, PagePane and two
                // Booleans.
                FreeStyleGlassPane glassPane = new FreeStyleGlassPane(
                        mainWindow,
                        (Book)cmdparams[0],
                        (Page)cmdparams[1],
                        (PagePane)cmdparams[2],
                        (Boolean) cmdparams[3],
                        (Boolean) cmdparams[4]);
                glassPane.open();
            }
            else if (commandname == EnumSystemCommand.EDIT_PHOTO_DECORATOR_OPTIONS)
            {
                DecoratorOptionsGlassPane glassPane = new DecoratorOptionsGlassPane(
                        mainWindow,
                        (PagePane)cmdparams[0],
                        (Photo)cmdparams[1]);
                glassPane.open();
            }
            else if (commandname == EnumSystemCommand.EDIT_CAPTION_OPTIONS)
            {
                TextEditorGlassPane glassPane = new TextEditorGlassPane(
                        mainWindow,
                        (PagePane)cmdparams[0],
                        (TextUI)cmdparams[1],
                        (Boolean) cmdparams[2]);
                glassPane.open();
            }
            else if (commandname == EnumSystemCommand.REMOTE_PLUGINS_MODAL_DOWNLOAD)
            {
                // Reads six parameters in this order: PagePane, Page, Photo, BasicCaption, Future,
                // String.
                RemotePluginModalDownloadGlassPane glassPane = new RemotePluginModalDownloadGlassPane(
                        mainWindow, 
                        (PagePane) cmdparams[0], 
                        (Page) cmdparams[1], 
                        (Photo) cmdparams[2], 
                        (BasicCaption) cmdparams[3],
                        (Future) cmdparams[4],
                        (String) cmdparams[5]);
                glassPane.open();
            }
        }
        catch (ArrayIndexOutOfBoundsException oute)
        {
            // Too few parameters land here and wrong types in the next catch; both log only the
            // message, while the generic catch also logs the stack trace. Java requires these
            // narrower catches to come before the Exception catch.
            logger.error("[SystemCommandFactory] bad params for command <" + commandname.toString() + "> : " + oute.toString());
        }
        catch (ClassCastException caste)
        {
            logger.error("[SystemCommandFactory] bad params for command <" + commandname.toString() + "> : " + caste.toString());
        }
        catch (Exception e)
        {
            logger.error("[SystemCommandFactory] problem creating command <" + commandname.toString() + "> : " + e.toString(), e);
        }

    }
}
