package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;

import kiyut.ekspos.ImagePane;

/**
 * Command to disable high quality rendering in the page views
 */
public class DisableQualityRenderCmd extends AbstractCommand
{

	/**
	 * Constructor
	 */
	public DisableQualityRenderCmd()
	{
		super();

		// Invoke this command.
		// ------------------------------------------------------------------------------------------------
		manager.invokeCommand(this);
	}

	/**
	 * Turn off high quality rendering
	 */
	public EnumUndoHistoryCmd doIt()
	{
		// Disable high quality rendering of the images.
		// ------------------------------------------------------------------------------------------------
			ImagePane.HIGH_QUALITY_RENDERING_ALLOWED = false;
		// ------------------------------------------------------------------------------------------------


		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	/**
	 * No undo action
	 */
	public boolean undoIt()
	{
		// Returns false as there is nothing to undo; doIt keeps this command out of the undo
		// history. The flag is static, so the change applies to every ImagePane.
		return false;
	}

}
