/*
 * Lets a component drag a decorator type onto a photo: the transferable carries only the builder's
 * serialization name, not a decorator instance, and the builder's thumbnail serves as the drag
 * image. createTransferable starts an image drag through a system command, and exportDone stops it
 * when the export ends, whatever the outcome.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;

import java.awt.datatransfer.Transferable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Transfer handler used to DnD a photo decorator onto a photo on a page in the book
 */
public class PhotoDecoratorTransferHandler extends TransferHandler {
    private PhotoDecorator.Builder photoDecoratorBuilder;

    public PhotoDecoratorTransferHandler(PhotoDecorator.Builder builder) {
        this.photoDecoratorBuilder = builder;
    }

    /**
     * Both copy and move are offered; the builder itself is never consumed.
     */
    public int getSourceActions(JComponent c) { return COPY_OR_MOVE; }

    protected void exportDone(JComponent source, Transferable data, int action) {
        SystemCommandFactory.execute(EnumSystemCommand.STOP_DND, null);
        super.exportDone(source, data, action);
    }

    protected Transferable createTransferable(JComponent c) {
        SystemCommandFactory.execute(EnumSystemCommand.START_DND_IMAGE, new Object[]{photoDecoratorBuilder.getThumbnail()});
        return new PhotoDecoratorTransferable(photoDecoratorBuilder.getSerializationName());
    }

    public Icon getVisualRepresentation(Transferable t){
        return new ImageIcon(photoDecoratorBuilder.getThumbnail());
    }
}
