/*
 * Fills the main window's photo tray with a project's image files and loads each image not yet
 * loaded, using the project's proxy folder, while updating the progress bar. The constructor
 * stores its arguments and hands itself to the inherited command manager.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PhotoTrayViewModel;
import com.ixvitec.bookdesigner.util.ImageManager;
import com.ixvitec.bookdesigner.util.Utilities;

import java.io.File;

public class LoadPhotoTrayCmd extends AbstractCommand {
	private MainWindow mainWindow;
	private File[] files;
	private String projectName;

	public LoadPhotoTrayCmd(MainWindow mainWindow, File[] files, String projectName) {
		this.mainWindow = mainWindow;
		this.files = files;
		this.projectName = projectName;
		manager.invokeCommand(this); // add this cmd to the undo/redo history
	}
	
	@Override
	public EnumUndoHistoryCmd doIt() {
		if(this.mainWindow != null) {
			Utilities.progressUndetermined (false);
			PhotoTrayViewModel phototray = this.mainWindow.getPhotoTray();
			if(phototray != null) {
				phototray.resetAndLoad(files);
			}
			
			File proxyDir = new File(Utilities.getProjectProxyDir(projectName));
			// Progress is reported only for more than 10 files, which keeps the step
			// files.length/10 at 1 or more. Example: 25 files give a step of 2, so updates happen
			// at i = 0, 2, 4, and so on.
			for (int i=0; i<files.length; i++){
				File file = files[i];
				if (!ImageManager.isImageLoaded(file)){
					ImageManager.loadImage(file, proxyDir);
				}
				if (files.length>10) {
                    if (i % (files.length/10) == 0){
                        Utilities.updateProgressBar(i,files.length);
                    }
                }
			}
            
		}
		return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
	}

	@Override
	public boolean undoIt() {
		return false;
	}
}
