package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;

/**
 * Remove book customization command.
 */
public class RemoveBookCustomizationCmd extends AbstractCommand {

	/**
	 * For interrogating.
	 */
	private MainWindow mainWindow;

	/**
	 * Name of the customization to remove.
	 */
	String name;

	/**
	 * The project.
	 */
	private Project project;

	/**
	 * Constructor.
	 */
	public RemoveBookCustomizationCmd(MainWindow mainWindow, Project project,
			String name) {
		this.mainWindow = mainWindow;
		this.project = project;
		this.name = name;
		manager.invokeCommand(this);
	}

	/**
	 * @see Command#doIt()
	 */
	@Override
	public EnumUndoHistoryCmd doIt() {

		project.removeCustomization(name);
		
		// Nice and forcefully...
		mainWindow.bookStructureChanged(1, project.getMaxPageCount());

		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	/**
	 * @see Command#undoIt()
	 */
	@Override
	public boolean undoIt() {
		// Removal cannot be undone.
		return false;
	}
}
