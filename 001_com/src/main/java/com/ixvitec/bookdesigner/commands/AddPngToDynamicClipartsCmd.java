/*
 * Imports a PNG as a dynamic clipart asset. It can copy the file into the dynamic assets
 * directory, then writes half-size and quarter-size copies beside it with _2 and _4 suffixes. If
 * the copy overwrites an existing asset, it also clears temporary files and image caches,
 * refreshes the decorator drawer and redisplays the current page. IO failures are logged and shown
 * in a dialog. Every path returns DO_NOT_ADD_TO_UNDO_HISTORY.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.events.Event;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.ImageManager;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.util.Log;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.imgscalr.Scalr;

public class AddPngToDynamicClipartsCmd extends AbstractCommand {
	static final private Logger logger = Log.getLogger();
	private MainWindow mainWindow;
	private Book book;
	private File file;
	private boolean copyFromSource;

	public AddPngToDynamicClipartsCmd(MainWindow mainwindow, Book book, File file, Boolean copyFromSource) {
		this.mainWindow = mainwindow;
		this.book = book;
		this.file = file;
		this.copyFromSource = copyFromSource;
		manager.invokeCommand(this);
	}

	@Override
	public synchronized EnumUndoHistoryCmd doIt() {

		File assetsDir = new File(Application.getPluginsDynamicAssetsPath());
		File outFile = new File(assetsDir, file.getName());
		// Such names would clash with the generated copies: importing foo.png writes foo_2.png, so
		// a separate foo_2.png asset would be overwritten.
		if (file.getName().endsWith("_2.png") || file.getName().endsWith("_4.png")) {
			JOptionPane.showConfirmDialog(null, "Image name  cannot end with '_2' or '_4'",
					"", JOptionPane.OK_CANCEL_OPTION);
			return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
		}
		boolean shouldClearImages = false;

		// Only an overwrite of an existing asset asks for confirmation and later clears the
		// caches. Cancel returns before any file is written.
		if (copyFromSource && outFile.exists()) {
			int res = JOptionPane.showConfirmDialog(null,
					Resource.BUNDLE.getString("ASSET_IMAGE_ALREADY_IN_PHOTO_TRAY"), "",
					JOptionPane.OK_CANCEL_OPTION);
			if (res == JOptionPane.CANCEL_OPTION) {
				return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
			}
			shouldClearImages = true;
		}
		try {
			// 1. copy source image to the dynamic assets directory
			if (copyFromSource) {
				FileUtils.copyFile(file, outFile);
			}
			// Decodes the source file rather than outFile, so it works with or without the copy. A
			// null result means no reader could decode it, and it is turned into an IOException so
			// it takes the same error path.
			BufferedImage img = ImageIO.read(file);
			if (img == null) {
				throw new IOException("Cannot decode image " + file);
			}

			// Sizes use integer division before Math.round: a 301x201 image gives 150x100 at half
			// size and 75x50 at quarter size.
			int originalWidth = img.getWidth();
			int originalHeight = img.getHeight();

			// 2. create half size with suffix _2
			BufferedImage img_2 = Scalr.resize(img, Scalr.Method.QUALITY, Math.round(originalWidth / 2),
					Math.round(originalHeight / 2), new BufferedImageOp[]{});

			// 3. create quarter size with suffix _4
			BufferedImage img_4 = Scalr.resize(img, Scalr.Method.QUALITY, Math.round(originalWidth / 4),
					Math.round(originalHeight / 4), new BufferedImageOp[]{});

			// 4. save the scaled files in the dynamic assets directory
			String baseName = FilenameUtils.getBaseName(file.getName());
			// The scaled copies always go into the assets directory, even when copyFromSource is
			// false and only the source file was read.
			ImageIO.write(img_2, "PNG", new File(assetsDir, baseName + "_2.png"));
			ImageIO.write(img_4, "PNG", new File(assetsDir, baseName + "_4.png"));


			// The caches are cleared after the new files are written, so the page redisplay at the
			// end loads the replaced images.
			if (shouldClearImages) {
				Utilities.cleanTemporaryFiles(true);
				EventBusService.instance().publishSynchronously(new Event(Event.EventTypes.refreshDecoratorDrawer, null));
				ImageManager.clearAllImages();
				Decorator.staticImageCache.clearAllImages();
				mainWindow.goToPage(EnumGoToPage.AT, mainWindow.getCurrentPageNo());
			}
			return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
		} catch (IOException e) {
			logger.error("", e);
			JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("COPY_ASSET_FILE_ERROR_MSG"));
			return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
		}
	}

	@Override
	public boolean undoIt() {
		return false;
	}

}
