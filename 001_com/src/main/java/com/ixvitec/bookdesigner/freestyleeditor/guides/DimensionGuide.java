/*
 * Draws a dimension marker beside a placeholder's box: two ticks at the ends and a line joining
 * them. The marker sits below the box for horizontal, where it spans the width, and to the right
 * for vertical, where it spans the height. Drawing happens in the box's coordinate space, and the
 * caller's transform is restored afterwards. getDimension reads the placeholder's box on every
 * call, so it reports the current size.
 */
package com.ixvitec.bookdesigner.freestyleeditor.guides;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PlaceHolder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class DimensionGuide implements Guide {
	public enum Orientation {
		horizontal, vertical
	};
	
	public Orientation getOrientation() {
		return orientation;
	}

	/**
	 * Immutable width and height pair.
	 */
	public static class Dimensions {
		public final double width;
		public final double height;
		
		public Dimensions(double width, double height) {
			this.width = width;
			this.height = height;
		}
	}

	private PlaceHolder placeHolder;
	private Orientation orientation;

	public DimensionGuide(PlaceHolder placeHolder, Orientation orientation) {
		this.placeHolder = placeHolder;
		this.orientation = orientation;
	}

	@Override
	public PlaceHolder getAssociatedPlaceHolder() {
		return placeHolder;
	}

	@Override
	public void draw(Graphics2D g2d, HighlightState highlightState) {
		BoundingBox bb = placeHolder.getBoundingBox();
		
		AffineTransform previousTransform = g2d.getTransform();
		g2d.setTransform(bb.affineTransform(g2d.getTransform()));
		
		// Green is set whatever the highlight state, and the previous colour is not restored.
		g2d.setColor(Color.GREEN);
		
		// Ticks start 4 units from the box edge and are 10 long, and the joining line sits 9 units
		// out, so it crosses both ticks. With a height of 50, the horizontal ticks run from y=54
		// to y=64 and the line lies at y=59.
		int quoteDistance = 4;
		int quoteHeight = 10;
		int quoteLineDistance = quoteDistance + 5;
		
		switch (orientation) {
		case horizontal:
			g2d.drawLine(0, (int)(bb.getHeight() + quoteDistance), 0, (int)(bb.getHeight() + quoteDistance + quoteHeight));
			g2d.drawLine((int)bb.getWidth(), (int)(bb.getHeight() + quoteDistance), 
					(int)bb.getWidth(), (int)(bb.getHeight() + quoteDistance + quoteHeight));
			g2d.drawLine(0, (int)(bb.getHeight() + quoteLineDistance), 
						 (int)bb.getWidth(), (int)(bb.getHeight() + quoteLineDistance));
			break;
		case vertical:
			g2d.drawLine((int)(bb.getWidth() + quoteDistance), 0, (int)(bb.getWidth() + quoteDistance + quoteHeight), 0);
			g2d.drawLine((int)(bb.getWidth() + quoteDistance), (int)(bb.getHeight()), 
					(int)(bb.getWidth() + quoteDistance + quoteHeight), (int)(bb.getHeight()));
			g2d.drawLine((int)(bb.getWidth() + quoteLineDistance), 0, 
					     (int)(bb.getWidth() + quoteLineDistance), (int)(bb.getHeight()));
			break;
		}
		g2d.setTransform(previousTransform);
		
	}

	/**
	 * Width for horizontal and height for vertical, read live from the placeholder; any
	 * orientation outside these two cases yields 0.
	 */
	public double getDimension() {
		switch (orientation) {
		case horizontal:
			return placeHolder.getBoundingBox().getWidth();
		case vertical:
			return placeHolder.getBoundingBox().getHeight();
		default:
			return 0;
		}
	}
}
