/*
 * Wraps a photo as a drag-and-drop payload that carries itself: getTransferData returns this
 * object for its single JVM-local flavour, and the receiver reads the fields directly. It can be
 * filled from another DTPhoto, from a photo placed on a page, from a file with ready images, or
 * from only a page and element id. Crop offsets are handed out as fresh copies.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.ImageManager;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;

public class DTPhotoTransferable implements Transferable, DTPhoto {

	public static DataFlavor pinpImageFlavor;

	static {
		try {
			// The local object-reference MIME type makes the flavour pass the Java object itself
			// within one JVM. If the class lookup fails, the error is printed and the flavour
			// stays null.
			pinpImageFlavor = new DataFlavor("application/x-java-jvm-local-objectref;class=com.ixvitec.bookdesigner.gui.DTPhotoTransferable");
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	private BufferedImage image;
	private Image thumbnail;
	private File file;
	private int pageNumber;
	private int elementId;
	private Rectangle absBounds;
	private Offset[] offsets;
	/**
	 * Defaults to true; only setImage and setChangeLayoutOnNull change it, so the Photo and file
	 * constructors keep true.
	 */
	private boolean isChangeLayoutOnNullPhoto = true;
	private PhotoDecorator photoDecorator = null;

	public DTPhotoTransferable(DTPhoto dtimage) {
		setImage(dtimage);
	}

	/** Creates a transferable from a photo placed on a page */
	public DTPhotoTransferable(Photo photo) {
		
		this.file = photo.getFile();
		// The same medium-sized image serves as both the full image and the thumbnail.
		this.image = ImageManager.getMediumBufferedImage(photo.getFile());
		this.thumbnail = this.image;
		this.pageNumber = photo.getPageNumber();
		this.elementId = photo.getElementId();
		this.offsets = photo.getCropOffsets();
		this.photoDecorator = photo.getDecorator();
	}

	public DTPhotoTransferable(File file, BufferedImage image, Image thumbnail) {
		this.file = file;
		this.image = image;
		this.thumbnail = thumbnail;
		// Page and element id are set to -1 because this photo comes from a file rather than from
		// a page position.
		this.pageNumber = -1;
		this.elementId = -1;
		this.offsets = null;
	}
	
	/**
	 * Carries only a position; the image, thumbnail, file and offsets stay null.
	 */
	public DTPhotoTransferable(int pageNo, int elementId) {
		this.pageNumber = pageNo;
		this.elementId = elementId;
	}
	
	/**
	 * Returns this very object, not a copy, so the receiver shares its state.
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}

		return this;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { pinpImageFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return pinpImageFlavor.equals(flavor);
	}

	@Override
	public void setImage(DTPhoto dtimage) {
		// A null source leaves every field unchanged. Absolute bounds are taken only from a
		// BasicPhotoUI; otherwise the earlier value is kept.
		if (dtimage != null) {
			image = dtimage.getImage();
			thumbnail = dtimage.getThumbnailImage();
			file = dtimage.getFile();
			pageNumber = dtimage.getPageNumber();
			elementId = dtimage.getElementId();
			offsets = dtimage.getCropOffsets();
			isChangeLayoutOnNullPhoto = dtimage.isChangeLayoutOnNull();
			
			if (dtimage instanceof BasicPhotoUI) {
				absBounds = ((BasicPhotoUI)dtimage).getAbsoluteBounds();
			}
			
			photoDecorator = dtimage.getDecoratorOverride();
		}
	}

	@Override
	public BufferedImage getImage() {
		return image;
	}

	@Override
	public Image getThumbnailImage() {
		return thumbnail;
	}

	@Override
	public int getPageNumber() {
		return pageNumber;
	}

	@Override
	public int getElementId() {
		return elementId;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public Rectangle getAbsoluteBounds() {
		return absBounds;
	}
	
	public void setChangeLayoutOnNull(boolean flag) {
		isChangeLayoutOnNullPhoto = flag;
	}
	
	public boolean isChangeLayoutOnNull() {
		return isChangeLayoutOnNullPhoto;
	}
	
	@Override
	public Offset[] getCropOffsets() {
		// Returns null when no offsets are held. Otherwise it returns a new array of new Offset
		// objects, so a caller's edits never reach the held offsets.
		Offset[] copyOffsets = null;
		
		if (offsets != null) {
			copyOffsets = new Offset[offsets.length];
			
			for (int i = offsets.length; --i >= 0;) {
				copyOffsets[i] = new Offset(offsets[i].aspectRatio, offsets[i].x, offsets[i].y, offsets[i].w, offsets[i].h, offsets[i].zoom); 
			}
		}

		return copyOffsets;
	}
	
	@Override
	public PhotoDecorator getDecoratorOverride() {
		return photoDecorator;
	}
}
