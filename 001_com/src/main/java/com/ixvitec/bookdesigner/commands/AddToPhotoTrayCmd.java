/*
 * Copies an image file into a book's photo tray after a series of checks, then registers it with
 * the book and, when that book is on screen, with the window's tray. The constructor stores the
 * window, book and source file and passes the command to the inherited manager. doIt first works
 * out the output path. It then turns away non-JPEG, invalid, already-present, too small or too
 * large images, queuing a message dialog on the Swing event thread and returning
 * DO_NOT_ADD_TO_UNDO_HISTORY. On success the image is copied with EXIF auto-rotation and loaded
 * once, and the command is recorded in undo history.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.ImageManager;
import com.ixvitec.bookdesigner.util.JPEGManipulationMetadata;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.FileUtilities;

import java.awt.Dimension;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Command that add an element to the PhotoTray of a specified book
 *
 */
public class AddToPhotoTrayCmd extends AbstractCommand {

    private MainWindow mainWindow;
    private Book book;
    private File file;

    public AddToPhotoTrayCmd(MainWindow mainWindow, Book book, File file) {
        this.mainWindow = mainWindow;
        this.book = book;
        this.file = file;
        manager.invokeCommand(this);
    }
    /**
     * Shared by every instance of this command. It counts successful copies across the whole run
     * so that every fifth one triggers a quick garbage collection.
     */
    private static int copyCount = 0;

    @Override
    public synchronized EnumUndoHistoryCmd doIt() {
        File fileout = null;
        boolean copyStarted = false;
        final String projectName = mainWindow.getProjectName();
        try {
           // copy file to photo tray dir
            String filenameOut;
            // In design mode the output keeps the original name unless a tray file already uses
            // it. In that case it becomes base_i.suffix, trying i = 1, 2, … until no tray file
            // matches. For example, with photo.jpg and photo_1.jpg already present, the result is
            // photo_2.jpg. Outside design mode the name comes from the tray's encodeFileName.
            if (Application.DESIGN_MODE) {
                String filenameCandidate = file.getName();
                File[] imageFiles = book.getPhotoTray().getImageFiles(true);
                int i = 1;
                while (true) {
                    boolean nameIsUnique = true;
                    for (File imageFile : imageFiles) {
                        if (imageFile.getName().equals(filenameCandidate)) {
                            nameIsUnique = false;
                            break;
                        }
                    }
                    if (!nameIsUnique) {
                        // The post-increment means the first retry uses suffix 1. The imageFiles
                        // list is read once, before the loop, so only files present at that moment
                        // are compared.
                        filenameCandidate = String.format(
                                "%s_%d.%s", FileUtilities.getBaseName(file), i++, FileUtilities.getSuffix(file));
                    }
                    if (nameIsUnique) {
                        filenameOut = Utilities.getProjectProxyDir(projectName) + "/" + filenameCandidate;
                        break;
                    }
                }
            } else {
                filenameOut = book.getPhotoTray().encodeFileName(projectName, file);
            }
            // The output file is built before the checks because the duplicate test below compares
            // against this path, not the source path.
            fileout = new File(filenameOut);

        // check if file is a jpeg
        if (!Utilities.isJpegImage(file)) {
            // The dialog is posted through two nested invokeLater calls. It is therefore shown
            // only after one more pass of the event queue, and doIt returns without waiting for
            // it.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("NOT_JPEG_FILE"));
                        }
                    });
                }
            });

            return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
        }

        //check if image is valid
        boolean isJpegImageValid = false;
            // Any exception from the full check is treated as an invalid image, so it yields the
            // unsupported-type message rather than reaching the outer catch.
            try {
                isJpegImageValid = Utilities.isValidJpegImageFullCheck(file);
            } catch (Exception e) {
                isJpegImageValid = false;
            }
        if (!isJpegImageValid) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("UNSUPPORTED_IMAGE_TYPE"));
                }
            });
            return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
        }

        // cannot add the same image again!
        if (mainWindow.getPhotoTray().exist(fileout)) {
            // A file whose output path already exists in the window's tray is refused, so the same
            // source cannot be added twice.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("IMAGE_ALREADY_IN_PHOTO_TRAY"));
                        }
                    });
                }
            });
            return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
        }

        // check for min/max resolution
        Dimension dim = Utilities.getImageResolution(file);
        // An image is rejected only when both sides are small. For example, 600x900 passes, while
        // 600x400 is refused.
        if ((dim.width < 640) && (dim.height < 480)) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("NOT_ENOUGH_RESOLUTION"));
                        }
                    });
                }
            });
            return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
        }

        // The limit is on total pixels. For example, 8000x8000 = 64,000,000 is accepted, but
        // 8001x8000 is refused.
        if ((dim.width * dim.height) > 64000000) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("TOO_BIG_RESOLUTION"));
                        }
                    });
                }
            });
            return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
        }

        // The flag is set only here, so the catch deletes the output file only once a copy was
        // attempted. Exceptions raised earlier leave any existing file at that path untouched.
        copyStarted = true;
        JPEGManipulationMetadata.copyAndAutoRotateImageFromExifInfo(file, fileout);

            Utilities.print("<AddToPhotoTrayCmd> copy image " + file.getName() + " to <" + filenameOut.toString() + ">");

            // force creation of slave photo tray images
            ImageManager.loadImage(fileout, fileout.getParentFile());

            copyCount++;
            // Every fifth successful copy (5, 10, 15, …) triggers a quick GC.
            if (copyCount % 5 == 0) {
                Utilities.print("Copy image - Utilities.quickGC()");
                Utilities.quickGC();
            }

        } catch (Exception e) {
            Utilities.print("problem copying file: " + e);
            // A partial copy is removed so that a failed add leaves no stray file in the tray
            // directory. The user then sees the source name with the exception message.
            if (copyStarted && fileout != null && fileout.exists()) {
                fileout.delete();
            }
            final String message = file.getName() + ": " + e.getLocalizedMessage();
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    JOptionPane.showMessageDialog(null, message);
                }
            });
            return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
        }


        // The book records only the project name and output file name. The visible tray and tab
        // change only when this book is the one currently shown.
        book.getPhotoTray().add(projectName, fileout.getName());
        if (mainWindow.getCurrentBook() == book) {
            mainWindow.getPhotoTray().append(fileout);
            mainWindow.goToPhotoTrayLastTab();
        }

        // add the element to the undo history cmd
        return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean undoIt() {
        // Nothing is undone: the copied file and the tray entry stay.
        return false;
    }
    
}
