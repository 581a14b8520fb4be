/*
 * A decorator transferable that differs from its parent only in the flavor it reports: a JVM-local
 * object-reference flavor naming this class, created once when the class loads.
 */
package com.ixvitec.bookdesigner.plugins;

import java.awt.datatransfer.DataFlavor;

/**
 * Ad hoc transferable implementation for photo decorators.
 * 
 *
 */
public class PhotoDecoratorTransferable extends DecoratorTransferable {

  public static DataFlavor pinpPhotoDecoratorFlavor;

  static {
    // If the flavor cannot be built, the exception is only printed and the field stays null, so
    // getFlavor then returns null.
    try {
      pinpPhotoDecoratorFlavor = new DataFlavor(
          "application/x-java-jvm-local-objectref;class="
              + PhotoDecoratorTransferable.class.getName());
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  public PhotoDecoratorTransferable(
      RemotePluginsList.RemotePluginInfo remotePluginInfo,
      boolean bypassLocalPlugins) {
    super(remotePluginInfo, bypassLocalPlugins);
  }

  public PhotoDecoratorTransferable(String devPluginName) {
    super(devPluginName);
  }

  @Override
  protected DataFlavor getFlavor() {
    return pinpPhotoDecoratorFlavor;
  }
}
