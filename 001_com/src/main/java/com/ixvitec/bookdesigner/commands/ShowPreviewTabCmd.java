/*
 * Switches the main window to its preview tab, which changes only what is on screen. doIt
 * therefore keeps it out of the undo history, and undoIt returns false.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.util.Log;

import org.apache.log4j.Logger;

/**
 * Command for showing the preview tab
 */
public class ShowPreviewTabCmd extends AbstractCommand {
	final private static Logger logger = Log.getLogger();
	private MainWindow mainWindow;
	String name;
	private Project project;

	public ShowPreviewTabCmd(MainWindow mainWindow, Project project) {
		this.mainWindow = mainWindow;
		this.project = project;
		// Invoking last means mainWindow is already assigned when the manager receives the command
		// and doIt may read it.
		manager.invokeCommand(this);
	}

	/**
	 * Switch to the preview tab
	 */
	@Override
	public EnumUndoHistoryCmd doIt() {
		mainWindow.selectPreviewTab();
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	/**
	 * @see com.ixvitec.bookdesigner.commands.AbstractCommand#undoIt()
	 */
	@Override
	public boolean undoIt() {
		return false;
	}
}
