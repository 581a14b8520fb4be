/*
 * Handles drag and drop for a background photo bound to one page element. Exporting starts from
 * the hidden drag panel: the really dragged PhotoUI is wrapped in a DTPhotoTransferable, its image
 * is hidden and START_DND_PHOTO is fired. On import, only the first offered flavor is dispatched.
 * Photos go to PhotoUITransferHandler.importPhoto and the decorator flavors go to importDecorator,
 * always against this element's page. Once canImport passes, STOP_DND is fired whether the import
 * succeeds, fails or throws.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.plugins.CaptionDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.ClipartDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.DecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.PhotoDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.RemotePluginInfoTransferHandler;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * drag-n-drop class
 */
public class BackgroundPhotoUITransferHandler extends TransferHandler {

    private boolean shouldRemove;
    private PhotoUI photoSource;
    private PhotoUI photoDest;
    private PageElement pageElement;

    public BackgroundPhotoUITransferHandler(PageElement pageElement) {
        this.pageElement = pageElement;
    }

    /**
     * The component must be MainWindow.HiddenDragDropPanel and its real dragged component must be
     * a PhotoUI, otherwise the casts throw. Resets the per-drag fields before firing
     * START_DND_PHOTO.
     */
    protected Transferable createTransferable(JComponent comp) {
        MainWindow.HiddenDragDropPanel c = (MainWindow.HiddenDragDropPanel)comp;
        photoSource = (PhotoUI)c.realDraggedComponent;
        photoDest = null;
        shouldRemove = false;
        SystemCommandFactory.execute(EnumSystemCommand.START_DND_PHOTO, new Object[]{photoSource});

        photoSource.hideImage(true);
        return new DTPhotoTransferable(photoSource);
    }

    /**
     * A 1 by 1 transparent image, so this handler supplies no visible drag image.
     */
    public Image getDragImage() {
        BufferedImage img = new BufferedImage(1, 1,
                BufferedImage.TYPE_INT_ARGB);
        return img;
    }

    protected void exportDone(JComponent source, Transferable data, int action) {
        //no-op
    }

    /**
     * Imports land on the PagePane that is the target component's parent.
     */
    public boolean importData(JComponent comp, Transferable t) {
        if (canImport(comp, t.getTransferDataFlavors())) {
            try {
                DataFlavor[] dataFlavors = t.getTransferDataFlavors();
                // An empty or null flavor list counts as success, though the finally block still
                // fires STOP_DND.
                if (dataFlavors == null || dataFlavors.length <= 0)
                    return true;

                if (dataFlavors[0].equals(DTPhotoTransferable.pinpImageFlavor)) {
                    DTPhoto dndOrigin =
                            (DTPhoto)t.getTransferData(DTPhotoTransferable.pinpImageFlavor);

                    int droppedPhotoFromPageNo = dndOrigin.getPageNumber();
                    PhotoUITransferHandler.importPhoto(dndOrigin, droppedPhotoFromPageNo, (PagePane)(comp.getParent()), pageElement.getPage());
                } else if (dataFlavors[0].equals(ClipartDecoratorTransferable.pinpClipartDecoratorFlavor)) {
                    DecoratorTransferable transfertData =
                            (DecoratorTransferable)t.getTransferData(ClipartDecoratorTransferable.pinpClipartDecoratorFlavor);
                    // Only a failed clipart import turns the result into false; the photo and the
                    // other decorator imports are not checked.
                    boolean success = RemotePluginInfoTransferHandler.importDecorator(transfertData, (PagePane)(comp.getParent()), pageElement.getPage(), null, null);
                    // A failed clipart import ends with false.
                    if (!success)
                        return false;
                } else if (dataFlavors[0].equals(PhotoDecoratorTransferable.pinpPhotoDecoratorFlavor)) {
                    DecoratorTransferable transferData =
                            (DecoratorTransferable)t.getTransferData(PhotoDecoratorTransferable.pinpPhotoDecoratorFlavor);
                    RemotePluginInfoTransferHandler.importDecorator(transferData, (PagePane)(comp.getParent()), pageElement.getPage(), null, null);
                } else if (dataFlavors[0].equals(CaptionDecoratorTransferable.pinpCaptionDecoratorFlavor)) {
                    DecoratorTransferable transferData =
                            (DecoratorTransferable)t.getTransferData(CaptionDecoratorTransferable.pinpCaptionDecoratorFlavor);
                    RemotePluginInfoTransferHandler.importDecorator(transferData, (PagePane)(comp.getParent()), pageElement.getPage(), null, null);
                }

            } catch (UnsupportedFlavorException ufe) {
                Utilities.print("importData: unsupported data flavor - " + ufe.toString());
                return false;
            } catch (Exception e) {
                Utilities.printStack(e, "importData: exception");
                return false;
            } finally {
                SystemCommandFactory.execute(EnumSystemCommand.STOP_DND, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Drags from this handler only ever offer COPY.
     */
    public int getSourceActions(JComponent comp) {
        return COPY;
    }

    /**
     * Refuses any drop on a background photo of a TOC project or on a page that disallows layout
     * changes. Otherwise it accepts when any of the four flavors appears anywhere in the list,
     * while importData dispatches on the first flavor only.
     */
    public boolean canImport(JComponent comp, DataFlavor[] flavors) {

        if (comp instanceof BackgroundPhotoUI) {
            BackgroundPhotoUI c = ((BackgroundPhotoUI)comp);
            if (c.getPhoto().isTOCProjectType())
                return false;

            if(!c.getPhoto().getPage().isLayoutChangesAllowed())
                return false;
        }

        for (int i = 0; i < flavors.length; i++) {
            if (DTPhotoTransferable.pinpImageFlavor.equals(flavors[i])
                    || ClipartDecoratorTransferable.pinpClipartDecoratorFlavor.equals(flavors[i])
                    || PhotoDecoratorTransferable.pinpPhotoDecoratorFlavor.equals(flavors[i])
                    || CaptionDecoratorTransferable.pinpCaptionDecoratorFlavor.equals(flavors[i])) {
                return true;
            }
        }

        return false;
    }
}
