/*
 * Adds a named customization to the project and tells the main window that the book structure
 * changed, from page 1 to the project's maximum page count. The constructor passes the command to
 * the shared manager. The command stays out of undo history, and undoIt reports false.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;

public class AddBookCustomizationCmd extends AbstractCommand {
	private MainWindow mainWindow;
	private Project project;
	String name;

	public AddBookCustomizationCmd(MainWindow mainwindow, Project project, String name) {
		this.mainWindow = mainwindow;
		this.project = project;
		this.name = name;
		manager.invokeCommand(this);
	}

	@Override
	public EnumUndoHistoryCmd doIt() {
		project.addCustomization(name);
		mainWindow.bookStructureChanged(1, project.getMaxPageCount());
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	@Override
	public boolean undoIt() {
		return false;
	}

}
