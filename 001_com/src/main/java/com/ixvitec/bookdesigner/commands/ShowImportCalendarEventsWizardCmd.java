/*
 * Opens the import calendar events wizard through the main window. The command changes no book
 * data, so doIt keeps it out of the undo history and undoIt returns false. The constructor passes
 * it to the manager only after the window and project fields are set.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.util.Log;

import org.apache.log4j.Logger;

/**
 * Command for showing the import calendar events wizard
 *
 */
public class ShowImportCalendarEventsWizardCmd extends AbstractCommand {
	final private static Logger logger = Log.getLogger();
	private MainWindow mainWindow;
	String name;
	private Project project;

	public ShowImportCalendarEventsWizardCmd(MainWindow mainWindow, Project project) {
		this.mainWindow = mainWindow;
		this.project = project;
		// Invoking last means mainWindow is already assigned when the manager receives the
		// command.
		manager.invokeCommand(this);
	}

	/**
	 * @see com.ixvitec.bookdesigner.commands.AbstractCommand#doIt()
	 */
	@Override
	public EnumUndoHistoryCmd doIt() {
		mainWindow.showImportCalendarEventsWizard();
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
