/*
 * Renames the customization of the project's current book, logging the old and new names, then
 * redraws pages 1 through the project's largest page count. It is not added to the undo history
 * and cannot be undone.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.util.Log;

import org.apache.log4j.Logger;

/**
 * Rename book customization command.
 */
public class RenameBookCustomizationCmd extends AbstractCommand {

	/**
	 * Initialize log.
	 */
	private static final Logger logger = Log.getLogger();

	/**
	 * For interrogating.
	 */
	private MainWindow mainWindow;

	/**
	 * The new customization name.
	 */
	String name;

	/**
	 * The project.
	 */
	private Project project;

	/**
	 * Constructor.
	 */
	public RenameBookCustomizationCmd(MainWindow mainWindow, Project project,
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

		// Logged before the change, which is what allows the old name to be read.
		logger.info("Renaming customization from '"
				+ project.getCurrentBook().getCustomizationName() + "' to '"
				+ name + "'");

		// Only the current book is renamed; other books in the project keep their customization
		// names.
		project.getCurrentBook().setCustomizationName(name);

		// Nice and forcefully...
		mainWindow.bookStructureChanged(1, project.getMaxPageCount());

		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	/**
	 * @see Command#undoIt()
	 */
	@Override
	public boolean undoIt() {
		return false;
	}
}
