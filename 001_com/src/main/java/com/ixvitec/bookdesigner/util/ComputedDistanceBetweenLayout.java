/*
 * Pairs two page layouts with a distance score and gives a static scorer for two photo holders.
 * The score is the distance between the centers of their bounding boxes, plus 5000 when one box is
 * landscape and the other is not. contains and getOther compare layouts by identity, not equals.
 */
package com.ixvitec.bookdesigner.util;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.ixvitec.bookdesigner.enums.EnumOrientation;

public class ComputedDistanceBetweenLayout {

	public double distance;
	public PageLayout layout1;
	public PageLayout layout2;
	
	public ComputedDistanceBetweenLayout(PageLayout layout1, PageLayout layout2, double distance) {
		this.layout1 = layout1;
		this.layout2 = layout2;
		this.distance = distance;
	}
	
	public boolean contains(PageLayout layout) {
		return layout == layout1 || layout == layout2;
	}
	
	/**
	 * Returns null when the given layout is neither member of the pair.
	 */
	public PageLayout getOther(PageLayout layout) {
		if (layout == layout1)
			return layout2;
		else if (layout == layout2)
			return layout1;
		else
			return null;
	}
	
	// Center distance between the two photos
	public static double computeDistance(final PhotoHolder photo1, final PhotoHolder photo2) {
		double distance = 0;
		
		BoundingBox p1BBox = photo1.getBoundingBox();
		BoundingBox p2BBox = photo2.getBoundingBox();
		
		// Example: a 100x50 box at (0,0) has its center at (50,25); a 50x100 box at (55,15) has
		// its center at (80,65); dx -30 and dy -40 give 50, and the orientation mismatch below
		// raises it to 5050.
		double dx = (p1BBox.getX() + p1BBox.getWidth()/2.0) - (p2BBox.getX() + p2BBox.getWidth()/2.0);
		double dy = (p1BBox.getY() + p1BBox.getHeight()/2.0) - (p2BBox.getY() + p2BBox.getHeight()/2.0);
		distance = Math.sqrt(dx*dx + dy*dy);
		
		// If orientation would change need to do extra processing to make sure picture is not cropped too much
        EnumOrientation orientation1 = p1BBox.getWidth() > p1BBox.getHeight() ?  EnumOrientation.LANDSCAPE : EnumOrientation.PORTRAIT;
    	EnumOrientation orientation2 = p2BBox.getWidth() > p2BBox.getHeight() ?  EnumOrientation.LANDSCAPE : EnumOrientation.PORTRAIT;
    	if (orientation1 != orientation2)
    		distance += 5000;
		
		return distance;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("dist=").append((int)distance).append("  ").append(layout1).append(" ").append(layout2).
			append("    ").append(layout1.getId()).append("-").append(layout2.getId());
		return buf.toString();
	}
	
}
