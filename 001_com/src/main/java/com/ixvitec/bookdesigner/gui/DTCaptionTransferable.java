package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.gui.texteditor.CaptionUI;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.Serializable;

/**
 * Carries a copy of a CaptionUI's text plus its page and element, for swapping captions by drag
 * and drop. CaptionUI's drop handler asks for it with DataFlavor.stringFlavor, so that flavor
 * hands over this object as well.
 */
public class DTCaptionTransferable implements Transferable, Serializable {

	private final String text;

	private final int pageNumber;

	private final int elementId;

	/**
	 * The text is captured now; later edits to the caption don't reach this object.
	 */
	public DTCaptionTransferable(CaptionUI caption) {
		this.text = caption.getText();
		this.pageNumber = caption.getPageNumber();
		this.elementId = caption.getElementId();
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return this;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.stringFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.stringFlavor.equals(flavor);
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public int getElementId() {
		return elementId;
	}

	public String getText() {
		return text;
	}
}
