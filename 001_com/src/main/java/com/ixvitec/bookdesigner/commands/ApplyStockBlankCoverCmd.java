/*
 * Applies the blank cover project zip that sits in the application directory. The work is done
 * synchronously through the main window, and nothing is recorded in undo history.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Log;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * apply the blank cover project zip file shipped with the application
 *
 */
public class ApplyStockBlankCoverCmd extends AbstractCommand {

    private static final Logger logger = Log.getLogger();
    private MainWindow mainWindow;
    String name;
    private Project project;


    public ApplyStockBlankCoverCmd(MainWindow mainWindow, Project project) {
        this.mainWindow = mainWindow;
        this.project = project;
        manager.invokeCommand(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnumUndoHistoryCmd doIt() {
        // The zip is resolved against the application's absolute path, not the working directory.
        File zipFile = new File(Utilities.getApplicationAbsolutePath(), "blank_cover.zip");
        // This passes true, whereas the remote-cover command passes false for the same call.
        mainWindow.applyCoverFromProjectZip(zipFile, true);
        return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean undoIt() {
        return false;
    }
    
}
