/*
 * Paints a decorative border around a photo rectangle on a Graphics2D, choosing by EnumBorder
 * among one-pixel outlines, a band whose width is given in points and scaled by pixelPointRatio,
 * or four corner images. draw is the only public method that paints, and it dispatches to the
 * private helpers. Corner images come from a static cache shared by every caller, which
 * cacheCornerImages fills; until that has run for a border's name, the border draws nothing.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.enums.EnumBorder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.ImageObserver;
import java.util.HashMap;

public class PhotoBorder
{
	/**
	 * Keyed by corner name plus a position suffix such as "(tl)"; a missing key and a null value
	 * both make drawCorner skip that corner.
	 */
	private static HashMap<String, Image> cornerImageCache = new HashMap<String, Image>();
	
	/**
	 * Graphics.drawRect outlines an area width+1 by height+1 pixels, which is why draw passes
	 * width-1 and height-1 to keep the line inside the bounds.
	 */
	private static void drawHairLine(Graphics2D g2d, int x, int y, int width, int height, Color color)
	{
		g2d.setColor(color);
		g2d.drawRect(x, y, width, height);
	}
	
	/**
	 * Draws an outer line in color1 and a second one inset by one pixel on every side, giving a
	 * two-pixel frame.
	 */
	private static void drawHairLine2(Graphics2D g2d, int x, int y, int width, int height, Color color1, Color color2)
	{
		drawHairLine(g2d, x, y, width, height, color1);
		drawHairLine(g2d, x+1, y+1, width-2, height-2, color2);
	}
	
	private static void drawHairLine3(Graphics2D g2d, int x, int y, int width, int height, Color color1, Color color2, Color color3)
	{
		drawHairLine(g2d, x, y, width, height, color1);
		drawHairLine(g2d, x+1, y+1, width-2, height-2, color2);
		drawHairLine(g2d, x+2, y+2, width-4, height-4, color3);
	}


	private static void drawLine(Graphics2D g2d, double pixelPointRatio, int x, int y, int width, int height, Color color, double lineWidthPoint)
	{
		// Converts points to pixels and never goes thinner than one pixel; for example, 5pt at a
		// ratio of 2 gives 10px.
		float lineWidthPx = Math.max(1, (float)(lineWidthPoint*pixelPointRatio));

		int lw = (int)lineWidthPx;
		int lw2 = (int)(lineWidthPx/2);
		g2d.setColor(color);
		g2d.setStroke(new BasicStroke(lineWidthPx));
		// The stroke is centred on the path, so the rectangle is inset by half the width and
		// shrunk by the whole width: with 10px it sits at x+5 with width-10, so the band covers
		// x..x+10 on the left and ends at x+width on the right.
		g2d.drawRect(x+lw2, y+lw2, width - lw, height - lw);
		
	}


	/**
	 * Returns null when cacheCornerImages has not been called for this name.
	 */
	private static Image getCornerImage(String cornername, String positionSufixe)
	{
		return cornerImageCache.get(cornername + positionSufixe);
	}

	
	private static void drawCorner(Graphics2D g2d, double pixelPointRatio, int x, int y, int width, int height, String cornername, ImageObserver listener)
	{
	    // Corner images are 36 points square, so at a ratio of 1 they are drawn at 36px.
	    int imageWidth = (int)(36 * (float)pixelPointRatio);
	    int imageHeight = (int)(36 * (float)pixelPointRatio);
	   
	    // Pushes each image outward past the bounds; 2.88pt truncates to 2px at a ratio of 1.
	    final int OFFSET = (int)(2.88f * (float)pixelPointRatio);
		Image image = null;
	    

		// The images are scaled to imageWidth by imageHeight, so the interpolation follows the
		// quality setting; the hint stays set on g2d after return.
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, Settings.instance().isHighQualityRendering() ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		
	    
	    // Each corner is looked up and drawn on its own, so a missing image leaves only that
	    // corner empty.
	    image = getCornerImage(cornername, "(bl)");
	    if(image != null)
	        g2d.drawImage(image, x - OFFSET, y + height - imageHeight + OFFSET, imageWidth, imageHeight, listener);
	    
	    image = getCornerImage(cornername, "(br)");
	    if(image != null)
	        g2d.drawImage(image, x + width - imageWidth + OFFSET,y + height - imageHeight + OFFSET, imageWidth, imageHeight, listener);
	    
	    image = getCornerImage(cornername, "(tl)");
	    if(image != null)
	        g2d.drawImage(image, x - OFFSET, y - OFFSET, imageWidth, imageHeight, listener);
	    
	    image = getCornerImage(cornername, "(tr)");
	    if(image != null)
	        g2d.drawImage(image, x + width - imageWidth + OFFSET,  y - OFFSET, imageWidth, imageHeight, listener);
	    
	}

	
	
	/**
	 * To make corners appear, call this with the same string draw uses as the name, which is
	 * border.toString() for BLACK_CORNER; a repeat call replaces the four entries.
	 */
	public static void cacheCornerImages(String cornername) 
	{
	    cornerImageCache.put(cornername + "(bl)", Application.getImageResource(cornername + "(bl)", "png"));
	    cornerImageCache.put(cornername + "(br)", Application.getImageResource(cornername + "(br)", "png"));
	    cornerImageCache.put(cornername + "(tl)", Application.getImageResource(cornername + "(tl)", "png"));
	    cornerImageCache.put(cornername + "(tr)", Application.getImageResource(cornername + "(tr)", "png"));
	}
	
	
	
	public static void draw(Graphics2D g2d, int x, int y, int width, int height, EnumBorder border, double pixelPointRatio, ImageObserver listener)
	{
		// A null border paints nothing, and so does any EnumBorder value not matched below.
		if(border == null)
			return;
		
		Rectangle bounds = new Rectangle(x, y, width, height);
		
		if(border == EnumBorder.BLACK_HAIRLINE)
		{
			drawHairLine(g2d, bounds.x, bounds.y, bounds.width-1, bounds.height-1, Color.black);
		}
		else if(border == EnumBorder.WHITE_HAIRLINE)
		{
			drawHairLine(g2d, bounds.x, bounds.y, bounds.width-1, bounds.height-1, Color.white);
		}
		else if(border == EnumBorder.BLACK_BAND)
		{
			// Bands are 5 points wide and scale with the ratio, unlike the hairlines, which stay
			// one pixel per line.
			drawLine(g2d, pixelPointRatio, bounds.x, bounds.y, bounds.width, bounds.height, Color.black, 5f);			
		}
		else if(border == EnumBorder.WHITE_BAND)
		{
			drawLine(g2d, pixelPointRatio, bounds.x, bounds.y, bounds.width, bounds.height, Color.white, 5f);			
		}
		else if(border == EnumBorder.TWO_HAIRLINES)
		{
			drawHairLine2(g2d, bounds.x, bounds.y, bounds.width-1, bounds.height-1, Color.black, Color.white);
		}
		else if(border == EnumBorder.THREE_HAIRLINES)
		{
			drawHairLine3(g2d, bounds.x, bounds.y, bounds.width-1, bounds.height-1, Color.black, Color.white, Color.black);
		}
		else if(border == EnumBorder.BLACK_CORNER)
        {
			drawCorner(g2d, pixelPointRatio, bounds.x, bounds.y, bounds.width, bounds.height, border.toString(), listener);
        }
		
	}
	
	
}
