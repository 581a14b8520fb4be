/*
 * Describes a photo as carried during drag and drop: image and thumbnail, source file, position
 * given by page number and element id, absolute bounds, crop offsets and a decorator override.
 * Offset holds one crop rectangle together with its zoom and aspect ratio.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.plugins.PhotoDecorator;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

public interface DTPhoto {

	public void setImage(DTPhoto dtImage);

	public BufferedImage getImage();

	public Image getThumbnailImage();

	public File getFile();

	public int getPageNumber();

	public int getElementId();

	public Rectangle getAbsoluteBounds();
	
	public void setChangeLayoutOnNull(boolean flag);

	public boolean isChangeLayoutOnNull();
	
	public Offset[] getCropOffsets();
	
	public PhotoDecorator getDecoratorOverride();

	public class Offset {
		public double x;
		public double y;
		public double w;
		public double h;
		public double zoom;
		public double aspectRatio;
		public Offset(double aspectRatio_, double x_, double y_, double w_, double h_, double zoom_) {
			aspectRatio = aspectRatio_;
			x = x_;
			y = y_;
			w = w_;
			h = h_;
			zoom = zoom_;
		}
	}
}
