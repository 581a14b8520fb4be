/*
 * Resets ImagePane's static high-quality-rendering flag to the value stored in the settings.
 * Because the flag is static, the change reaches every ImagePane; the command is kept out of the
 * undo history and cannot be undone.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;

import kiyut.ekspos.ImagePane;

public
class RestoreQualityRenderCmd extends AbstractCommand {
	private MainWindow mainWindow;

	public RestoreQualityRenderCmd(MainWindow mainWindow) {
		this.mainWindow = mainWindow;
		manager.invokeCommand(this);
	}

	public
	EnumUndoHistoryCmd doIt() {
		ImagePane.HIGH_QUALITY_RENDERING_ALLOWED = Settings.instance().isHighQualityRendering();
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	public
	boolean undoIt() {
		return false;
	}
}
