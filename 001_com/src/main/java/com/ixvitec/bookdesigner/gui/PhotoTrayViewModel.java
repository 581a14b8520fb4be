/*
 * Keeps the photo tray's list of files for a shell list view. append adds a file only if absent
 * and fires an interval event; resetAndLoad replaces the whole list. checkIntegrity drops files
 * missing from disk through the remove-from-tray command.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.util.Utilities;

import java.io.File;
import java.util.ArrayList;

import kiyut.swing.shell.shelllistview.ShellListViewModel;

/**
 * A model for the photo tray contents (a list of photos)
 * 
 */
public class PhotoTrayViewModel extends ShellListViewModel {

	public boolean exist(File file) {
		return data.contains(file);
	}

	public void append(File file) {
		int index;
		// Duplicates are ignored, so adding the same File twice leaves one entry and fires no
		// event.
		if (!data.contains(file)) {
			index = data.size();
			data.add(file);
			fireIntervalAdded(index, index);
		}
	}

	public void resetAndLoad(File[] files) {
		data.clear();
		for (int i = 0; i < files.length; i++)
			data.add(files[i]);
		fireContentsChanged(-1, -1);
	}

	@Override
	public synchronized void refresh() {

	}

	public void checkIntegrity() {
		try {
			ArrayList<File> filesToRemove = new ArrayList<File>(); 
			// Missing files are gathered first and removed afterwards, so the list is not changed
			// while being iterated. Removal goes through the command rather than data directly.
			for (File file : data) {
				if (file != null && !file.exists()) {
					Utilities.print("PhotoTrayModel::checkIntegrity() - file do not exist so remove from tray <"
							+ file.getAbsolutePath() + ">");
					filesToRemove.add(file);
				}
			}
			for (File file : filesToRemove) {
				CommandFactory.execute(EnumCommand.REMOVE_FROM_PHOTO_TRAY, new Object[] { file });
			}
		} catch (Exception e) {
			Utilities.print(e.toString());
		}
	}
}
