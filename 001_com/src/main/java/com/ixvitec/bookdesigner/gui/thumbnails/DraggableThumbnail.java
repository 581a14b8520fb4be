package com.ixvitec.bookdesigner.gui.thumbnails;

import javax.swing.TransferHandler;

/**
 * A custom thumbnail that can be dragged.
 * 
 */
public interface DraggableThumbnail extends CustomThumbnail {

    /**
     * Handler used to transfer this thumbnail when it is dragged.
     */
    TransferHandler getTransferHandler();

}
