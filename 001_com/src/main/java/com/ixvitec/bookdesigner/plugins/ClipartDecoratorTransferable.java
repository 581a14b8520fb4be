/*
 * Carries a clipart decorator for data transfer under its own JVM-local flavor, optionally with
 * builder JSON data and, for dev plugins, a png file name.
 */
package com.ixvitec.bookdesigner.plugins;

import java.awt.datatransfer.DataFlavor;

public class ClipartDecoratorTransferable extends DecoratorTransferable {
	/**
	 * Only the three-argument dev constructor sets this; with every other constructor it stays
	 * null.
	 */
	private String pngFileName = null;

	public static DataFlavor pinpClipartDecoratorFlavor;
	static {
		try {
			pinpClipartDecoratorFlavor = new DataFlavor(
					DataFlavor.javaJVMLocalObjectMimeType
							+ ";class=com.ixvitec.bookdesigner.plugins.ClipartDecoratorTransferable");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	public ClipartDecoratorTransferable(RemotePluginsList.RemotePluginInfo remotePluginInfo, String builderJsonData,
			boolean bypassLocalPlugins) {
		super(remotePluginInfo, builderJsonData, bypassLocalPlugins);
	}

	public ClipartDecoratorTransferable(RemotePluginsList.RemotePluginInfo remotePluginInfo, boolean bypassLocalPlugins) {
		super(remotePluginInfo, bypassLocalPlugins);
	}

	public ClipartDecoratorTransferable(String devPluginName, String builderJsonData, String pngFileName) {
		super(devPluginName, builderJsonData);
		this.pngFileName = pngFileName;
	}

	/**
	 * @return the png file name
	 */
	public String getPngFileName() {
		return pngFileName;
	}

	public ClipartDecoratorTransferable(String devPluginName) {
		super(devPluginName);
	}

	/**
	 * Returning this flavor rather than the caption one lets a drop target tell clipart transfers
	 * from caption transfers.
	 */
	@Override
	protected DataFlavor getFlavor() {
		return pinpClipartDecoratorFlavor;
	}

}
