/*
 * Connects dragging a remote plugin entry to dropping its decorator onto a page. On the drag side,
 * createTransferable shows the entry's thumbnail as the drag image, announces the drag on the
 * event bus and returns the entry's own transferable, and exportDone ends the drag display. On the
 * drop side, the static importDecorator picks where the plugin comes from and passes a future for
 * it, along with the drop target, to the modal download command.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.events.Event;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.util.Log;
import java.util.concurrent.CompletableFuture;

import java.awt.Image;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.util.concurrent.Future;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class RemotePluginInfoTransferHandler extends TransferHandler {

  private static final Logger logger = Log.getLogger();

  /**
   * The entry being dragged and whether local plugin copies are skipped; both go into every
   * transferable this handler creates.
   */
  private RemotePluginsList.RemotePluginInfo remotePluginInfo;
  private boolean bypassLocalPlugins;

  public RemotePluginInfoTransferHandler (RemotePluginsList.RemotePluginInfo remotePluginInfo,
                                          boolean bypassLocalPlugins) {
    this.remotePluginInfo = remotePluginInfo;
    this.bypassLocalPlugins = bypassLocalPlugins;
    }

  @SuppressWarnings("WeakerAccess")
  @Override
  public int getSourceActions(JComponent c) {
    return COPY_OR_MOVE;
    }

  @Override
  protected void exportDone(JComponent source,
                            Transferable data,
                            int action) {
    // Runs after every drag ends, whether dropped or not, so the drag image started in
    // createTransferable is stopped.
    SystemCommandFactory.execute(EnumSystemCommand.STOP_DND, null);
    super.exportDone(source, data, action);
    }

  @SuppressWarnings("WeakerAccess")
  @Override
  protected Transferable createTransferable(JComponent c) {
    assert remotePluginInfo != null;

    BufferedImage thumbnail = null;
    if (remotePluginInfo != null) {
      thumbnail = remotePluginInfo.getThumbnail();
      }
    // The thumbnail, possibly null, becomes the drag image for the whole drag.
    SystemCommandFactory.execute(EnumSystemCommand.START_DND_IMAGE,
          new Object[] { thumbnail });

    // Published asynchronously; the matching end event is published by importDecorator when a
    // remote entry is dropped.
    EventBusService.instance().publishAsynchronously(
          new Event (Event.EventTypes.beginDragRemotePlugin, remotePluginInfo));

    return remotePluginInfo.createTransferable(bypassLocalPlugins);
    }

  // a 1x1 transparent image, so no drag image is shown
  @Override
  public Image getDragImage() {
    BufferedImage img = new BufferedImage(1,1,
                                          BufferedImage.TYPE_INT_ARGB);
    return img;
    }

  /**
   * Returns true once a plugin future has been passed to the download command, and false if any
   * step throws, which is logged. Asserted precondition: either a page and its pane are given, so
   * a new element is created there, or an existing photo or caption is the target.
   */
  public static boolean importDecorator (DecoratorTransferable transferData,
                                         PagePane pagePane,
                                         Page page,
                                         Photo photoDest,
                                         BasicCaption captionDest) {

    assert (pagePane != null && page != null) ||
           photoDest != null ||
           captionDest != null;

    try {
      RemotePluginsList.RemotePluginInfo remotePluginInfo =
            transferData.getRemotePluginInfo();
      Future<BuilderPlugin> pluginFuture;
      // There are three sources, chosen by what the transferable carries. A remote entry is
      // fetched by name with its bypass flag. Clipart with no remote entry gets a plugin generated
      // from its PNG file name. Anything else is treated as a development plugin.
      if (remotePluginInfo != null) {
        EventBusService.instance().publishAsynchronously(
              new Event (Event.EventTypes.endDragRemotePlugin, remotePluginInfo));
        pluginFuture = Plugins.instance().getPlugin (
                        remotePluginInfo.getName(),
                        transferData.isBypassLocalPlugins()
              );
        }
      else {
        if (transferData instanceof ClipartDecoratorTransferable) {
          // Clipart dynamic generation plugin
          String pngFileName =
                ((ClipartDecoratorTransferable) transferData).getPngFileName();
          pluginFuture = Plugins.instance()
                .getDynamicAssetPlugin(pngFileName);
          }
        else {
          // development plugin, falling back to the local plugin
          String name = transferData.getDevPluginName();
          // Only the remote and development branches announce the end of a drag; the clipart
          // branch publishes nothing.
          EventBusService.instance().publishAsynchronously(
                new Event (Event.EventTypes.endDragDevPlugin, name));
          BuilderPlugin devPlugin = Plugins.instance()
                .getDevPlugin(name);
          // Falls back to the local plugin of the same name. If that is also null, a completed
          // future holding null is passed on, and the download pane shows that as an error.
          if (devPlugin==null) {
            devPlugin = Plugins.instance().getLocalPlugin(name);
            }
          pluginFuture = CompletableFuture.completedFuture(
                devPlugin
                );
          }
        }
      // Arguments follow the order of the download pane's constructor parameters after the main
      // window: pane, page, photo, caption, future, init data.
      SystemCommandFactory
            .execute(EnumSystemCommand.REMOTE_PLUGINS_MODAL_DOWNLOAD,
                  new Object[] {
                        pagePane,
                        page,
                        photoDest,
                        captionDest,
                        pluginFuture,
                        transferData.getInitData()
                  }
            );
      return true;
      }
    catch (Exception e) {
      logger.error("", e);
      return false;
      }
    }
  }
