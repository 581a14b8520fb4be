/*
 * Scores how far a photo is from a reference photo: the distance between their centers, plus
 * DIFFERENTE_ORIENTATION_PENALITY when their orientations differ. Orientation comes from the image
 * file through ImageManager, or from the photo's placeholder orientation when that lookup gives
 * null.
 */
package com.ixvitec.bookdesigner.util;

import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.enums.EnumOrientation;

public class ComputedDistancePhoto {
	protected static final double DIFFERENTE_ORIENTATION_PENALITY = 5000; 

	public double distance;
	public Photo refPhoto;
	public Photo photo;
	
	/**
	 * The score is computed once here; moving either photo later does not update it.
	 */
	public ComputedDistancePhoto(Photo refPhoto, Photo photo) {
		this.refPhoto = refPhoto;
		this.photo = photo;
		this.distance = computeDistance(refPhoto, photo);
	}
	
	public static double computeDistance(final Photo refPhoto, final Photo photo) {
		double distance = 0;
		try {
			double dx = (refPhoto.getX() + refPhoto.getWidth()/2.0) - (photo.getX() + photo.getWidth()/2.0);
			double dy = (refPhoto.getY() + refPhoto.getHeight()/2.0) - (photo.getY() + photo.getHeight()/2.0);
			distance = Math.sqrt(dx*dx + dy*dy);
			
			// If orientation would change need to do extra processing to make sure picture is not cropped too much
	        EnumOrientation refOrientation = ImageManager.getOrientation(refPhoto.getFile());
	        EnumOrientation photoOrientation = ImageManager.getOrientation(photo.getFile());
	        // Photos whose file yields no orientation use the placeholder's instead.
	        if (refOrientation == null)
	        	refOrientation = refPhoto.getPlaceHolderOrientation();
	        
	        if (photoOrientation == null)
	        	photoOrientation = photo.getPlaceHolderOrientation();
	
	    	if (refOrientation != photoOrientation)
	    		distance += DIFFERENTE_ORIENTATION_PENALITY;
		} catch (Exception e) {
			Utilities.printStack(e, "computeDistance");
		}
		
		return distance;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("[dist=").append(distance).append("]");
		return buf.toString();
	}
}
