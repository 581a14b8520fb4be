/*
 * Drag-and-drop payload for a text element that records its caption text, page number and element
 * id. It hands itself over for its single JVM-local flavour. The position-only constructor leaves
 * the text null.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.gui.texteditor.TextUI;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.Serializable;

public class DTTextUITransferable implements Transferable, Serializable {

	public static DataFlavor pinpTextFlavor;

	static {
		try {
			// The flavour passes the object reference itself within one JVM. If the class lookup
			// fails, the error is printed and the flavour stays null.
			pinpTextFlavor = new DataFlavor("application/x-java-jvm-local-objectref;class=com.ixvitec.bookdesigner.gui.DTTextUITransferable");
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	private String text;

	private int pageNumber;

	private int elementId;

	public DTTextUITransferable(TextUI text) {
		this.text = text.getCaption().getText();
		pageNumber = text.getPageNumber();
		elementId = text.getElementId();
	}

	public DTTextUITransferable(int pageNumber, int elementId) {
		this.pageNumber = pageNumber;
		this.elementId = elementId;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}

		return this;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { pinpTextFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return (flavor.equals(pinpTextFlavor));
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
