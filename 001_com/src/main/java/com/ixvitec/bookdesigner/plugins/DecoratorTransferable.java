/*
 * Carries a decorator in drag-and-drop, named either by a remote plugin entry with a flag to
 * bypass local plugins or by a dev plugin name, with optional init data. Subclasses supply the one
 * DataFlavor, and getTransferData returns this object itself for that flavor and throws
 * UnsupportedFlavorException for any other.
 */
package com.ixvitec.bookdesigner.plugins;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public abstract class DecoratorTransferable implements Transferable {

    private String devPluginName;
    private String initData;
    private boolean bypassLocalPlugins;
    private RemotePluginsList.RemotePluginInfo remotePluginInfo;

    public DecoratorTransferable(RemotePluginsList.RemotePluginInfo remotePluginInfo, String initData, boolean bypassLocalPlugins) {
        this.remotePluginInfo = remotePluginInfo;
        this.initData = initData;
        this.bypassLocalPlugins = bypassLocalPlugins;
    }

    public DecoratorTransferable(RemotePluginsList.RemotePluginInfo remotePluginInfo, boolean bypassLocalPlugins) {
        this(remotePluginInfo, null, bypassLocalPlugins);
    }

    /**
     * Dev-plugin form: remotePluginInfo stays null and bypassLocalPlugins stays false.
     */
    public DecoratorTransferable(String devPluginName, String initData) {
        this.initData = initData;
        this.devPluginName = devPluginName;
    }

    public DecoratorTransferable(String devPluginName) {
        this(devPluginName, null);
    }

    public RemotePluginsList.RemotePluginInfo getRemotePluginInfo() {
        return remotePluginInfo;
    }

    public boolean isBypassLocalPlugins() {
        return bypassLocalPlugins;
    }

    public String getDevPluginName() {
        return devPluginName;
    }

    public String getInitData() {
        return initData;
    }

    protected abstract DataFlavor getFlavor();

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{getFlavor()};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return getFlavor().equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (isDataFlavorSupported(flavor)) {
            // The payload is the transferable itself, so receivers read its getters instead of
            // getting a separate data object.
            return this;
        }
        throw new UnsupportedFlavorException(flavor);
    }

}
