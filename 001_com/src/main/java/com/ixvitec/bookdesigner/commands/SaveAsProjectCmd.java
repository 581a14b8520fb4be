/*
 * Copies a saved project under a new name. doIt does nothing for a null target name and refuses a
 * name that already exists with a message. Otherwise it copies the project and empties the copy's
 * print folder. An exception at any step is logged and shown in a dialog; dialogs are queued on
 * the Swing event thread. Nothing is added to the undo history.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.ProjectManager;
import com.ixvitec.bookdesigner.util.Utilities;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Copy a project under a new name
 */

public
class SaveAsProjectCmd extends AbstractCommand {
	private MainWindow mainWindow;
	private final String sourceProjectName;
	private final String targetProjectName;

	public SaveAsProjectCmd(MainWindow mainWindow, String sourceProjectName, String targetProjectName) {
		this.mainWindow = mainWindow;
		this.sourceProjectName = sourceProjectName;
		this.targetProjectName = targetProjectName;
		manager.invokeCommand(this);
	}

	public
	EnumUndoHistoryCmd doIt() {

		if(targetProjectName != null) {
			try {
				// The name check runs before copying, so no copy is attempted onto an existing
				// project name.
				if(ProjectManager.isProjectExist(targetProjectName)) {
					// a project with that name already exists
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("PROJECTNAME_ALREADY_EXIST"));
						}
					});
					return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
				}

				ProjectManager.copyProject(sourceProjectName, targetProjectName);

				// empty the print folder of the copy
				Utilities.deleteFolderContent(new File(Utilities.getProjectPrintDir(targetProjectName)), false);
			} catch(Exception e) {
				// The text is kept in a final local so the anonymous Runnable can use it after
				// doIt has returned.
				final String exceptionStr = e.toString();
				Utilities.print(exceptionStr);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("SAVEAS_EXCEPTION")+exceptionStr);
					}
				});
			}
		}

		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	public
	boolean undoIt() {
		return false;
	}
}
