/*
 * Drag-source support for dynamic clipart, offering only copy. When a drag starts,
 * createTransferable picks the development "cl_dynamicclipart" plugin or else the installed one.
 * It builds a JSON init string from the PNG file's name, gets a thumbnail and sends it with
 * START_DND_IMAGE, then returns a ClipartDecoratorTransferable. exportDone sends STOP_DND when the
 * drag ends.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.util.Log;

import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

public class DynamicClipartPluginTransferHandler extends TransferHandler {
	private static final Logger logger = Log.getLogger();

	private final File pngFile;
	private File thumbnailFile;

	public DynamicClipartPluginTransferHandler(File pngFileName, File thumbnailFileName) {
		super();
		this.pngFile = pngFileName;
		this.thumbnailFile = thumbnailFileName;
	}

	@Override
	public int getSourceActions(JComponent c) {
		return TransferHandler.COPY;
	}

	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
		// STOP_DND pairs with the START_DND_IMAGE sent in createTransferable and is sent before
		// the parent finishes the export.
		SystemCommandFactory.execute(EnumSystemCommand.STOP_DND,null);
		super.exportDone(source, data, action);
	}
	
	@Override
	protected Transferable createTransferable(JComponent c) {
		try {
			BuilderPlugin builderPlugin = Plugins.instance().getDevPlugin("cl_dynamicclipart");
			if(builderPlugin == null) {
				// no development plugin available, use the installed one
				builderPlugin = (BuilderPlugin) Plugins.instance().getPlugin("cl_dynamicclipart", false).get();
			}
			// The same string both builds the preview and travels in the transferable, so the drop
			// side can rebuild the same clipart; for "star.png" it is {"pngFileName":"star.png"}.
			String initData = String.format("{\"pngFileName\":\"%s\"}", pngFile.getName());
			BufferedImage thumbnail = null;
			// A stored thumbnail skips building the plugin. If there is none and the build is not
			// a Decorator, thumbnail stays null and START_DND_IMAGE gets null.
			if (thumbnailFile != null && thumbnailFile.exists()) {
				thumbnail = JPEGManipulation.readBufferedImage(thumbnailFile);
			} else {
				Buildable buildable = builderPlugin.build(initData);
				if (buildable instanceof Decorator) {
					Decorator decorator = (Decorator) buildable;
					BoundingBox bb = new BoundingBox(0, 0, 64, 64);
					BoundingBox dim = decorator.getLayersDimensionInPixels(bb, 1);
					// Math.max keeps each side at least 1 pixel, so a layer width of 0.4 gives a
					// 1-pixel-wide image instead of a zero-size one.
					thumbnail = GraphicsUtil.createCompatibleImage((int) Math.max(1, dim.getWidth()), (int) Math.max(1, dim.getHeight()), Transparency.TRANSLUCENT);
					BufferedImage overlay = decorator.getOverlay(bb, 1, false);
					BufferedImage underlay = decorator.getUnderlay(bb, 1, false);
					Graphics2D g = Drawing.createFullQualityGraphics(thumbnail);
					// The underlay is drawn first so the overlay paints on top of it; both start
					// at the origin.
					g.drawImage(underlay, 0, 0, null);
					g.drawImage(overlay, 0, 0, null);
					g.dispose();
				}
			}
			SystemCommandFactory.execute(EnumSystemCommand.START_DND_IMAGE, new Object[]{thumbnail});
			return new ClipartDecoratorTransferable("cl_dynamicclipart", initData, pngFile.getName());
		} catch (Exception e) {
			logger.error("", e);
			return null;
		}
	}


}
