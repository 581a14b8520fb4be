/*
 * Renders one remote plugin in a drawer list. The superclass receives the thumbnail URL and local
 * cache file computed by RemotePluginInfo. This class adds a background picture shared by all
 * instances, swaps the image for the plugin's name while Shift is held, and supplies the transfer
 * handler, chosen by whether the entry is a dynamic png asset.
 */
package com.ixvitec.bookdesigner.plugins.remoteplugindrawerpanel;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.gui.thumbnails.DownloadableThumbnail;
import com.ixvitec.bookdesigner.gui.thumbnails.DraggableThumbnail;
import com.ixvitec.bookdesigner.plugins.DynamicClipartPluginTransferHandler;
import com.ixvitec.bookdesigner.plugins.RemotePluginInfoTransferHandler;
import com.ixvitec.bookdesigner.plugins.RemotePluginsList;
import com.ixvitec.bookdesigner.util.ModifierKeysWatcher;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.File;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.TransferHandler;

import org.apache.commons.io.FilenameUtils;

public class RemotePluginsDownloadableThumbnail extends DownloadableThumbnail implements DraggableThumbnail {
	
	private final RemotePluginsList.RemotePluginInfo info;

	public RemotePluginsDownloadableThumbnail(
			RemotePluginsList.RemotePluginInfo info, Notifications listener) {
		// getThumbnailURL() returns null when PluginsConfig is not loaded, and in that case a null
		// URL is passed on.
		super(info.getThumbnailURL(),
				RemotePluginsList.RemotePluginInfo.getThumbnailCacheFile(info.getName()), listener);
		this.info = info;
	}
	
	public RemotePluginsList.RemotePluginInfo getInfo() {
		return info;
	}
	
	@Override
	protected Dimension getDefaultDimension() {
		return new Dimension(200, 150);
	}
	
	/**
	 * Shared by all instances and loaded on first use.
	 */
	private static Image backgroundImage;
	
	@Override
	protected Image getBackgroundImage() {
		if (backgroundImage == null) {
			backgroundImage = Application.getImageResource("Pastille_menu_deco_200x150", "png");
			// MediaTracker blocks until the image is fully loaded, so its size is known before it
			// is painted. An interruption is ignored and the image is returned as it stands.
			MediaTracker mt = new MediaTracker(new JLabel()); // any component...
			mt.addImage(backgroundImage, 0);
			try { mt.waitForID(0); } catch (InterruptedException e) {}
		}
		return backgroundImage;
	}
	
	@Override
	public Component getRenderComponent(JList list, boolean selected, boolean cellHasFocus) {
		// super is called in both cases. While Shift is held, the cell shows only the plugin name,
		// centred vertically by the glue on each side.
		Component component = super.getRenderComponent(list, selected, cellHasFocus);
		if (ModifierKeysWatcher.isShiftDown()) {
			Box vbox = Box.createVerticalBox();
			vbox.add(Box.createVerticalGlue());	            		
			vbox.add(new JLabel(info.getName()));
			vbox.add(Box.createVerticalGlue());	            		
			return vbox;
		} else {
			return component;
		}
	}

	@Override
	public TransferHandler getTransferHandler() {
		// First, treat the case of dynamic assets
		if (RemotePluginsList.RemotePluginInfo.isDynamicAsset(getInfo().getName())) {
			File pngFile = new File(Application.PLUGINS_DYNAMIC_ASSETS_DIRECTORY, FilenameUtils.getName(getInfo().getName()));
	        File thumbnail = RemotePluginsList.RemotePluginInfo.getThumbnailCacheFile(getInfo().getName());
	        return new DynamicClipartPluginTransferHandler(pngFile, thumbnail);
		} else {
			// then a regular plugin
			return new RemotePluginInfoTransferHandler(getInfo(), ModifierKeysWatcher.isShiftDown());
		}
    }
	
}
