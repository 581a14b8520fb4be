/*
 * Carries a caption decorator, given by remote plugin info or a dev plugin name, for data
 * transfer, marked by its own JVM-local flavor.
 */
package com.ixvitec.bookdesigner.plugins;

import java.awt.datatransfer.DataFlavor;

public class CaptionDecoratorTransferable extends DecoratorTransferable {
	public static DataFlavor pinpCaptionDecoratorFlavor;
	static {
		try {
			pinpCaptionDecoratorFlavor = new DataFlavor(
					DataFlavor.javaJVMLocalObjectMimeType
							+ ";class=com.ixvitec.bookdesigner.plugins.CaptionDecoratorTransferable");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	public CaptionDecoratorTransferable(RemotePluginsList.RemotePluginInfo remotePluginInfo, boolean bypassLocalPlugins) {
		super(remotePluginInfo, bypassLocalPlugins);
	}

	public CaptionDecoratorTransferable(String devPluginName) {
		super(devPluginName);
	}

	@Override
	protected DataFlavor getFlavor() {
		return pinpCaptionDecoratorFlavor;
	}

}
