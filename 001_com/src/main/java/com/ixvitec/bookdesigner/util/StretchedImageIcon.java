/*
 * Swing icon that paints its image stretched over the whole container component, with a caption of
 * page names and the original file name near its bottom edge. Page numbers become labels through
 * pageName: positive numbers print as digits, while jacket and custom-cover numbers index
 * comma-separated name lists in the guiform resource bundle by their offset. The copy constructor
 * keeps the container and page list but swaps in a new image and file name.
 */
package com.ixvitec.bookdesigner.util;

import com.ixvitec.bookdesigner.book.Page;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class StretchedImageIcon extends ImageIcon {

	private JComponent container;
	private Image image;
	/**
	 * Held by reference, so the copy constructor shares the same list object with the old icon.
	 */
	ArrayList<Integer> pageList;
	String originalFileName;
	
	public StretchedImageIcon(Image image, JComponent container, ArrayList<Integer> pageList, String originalFileName) {
		super(image);
		this.image = image;
		this.container = container;
		this.pageList = pageList;
		this.originalFileName = originalFileName;
	}
	
	public StretchedImageIcon(StretchedImageIcon oldIcon, BufferedImage mediumBufferedImage, String originalFileName) {
		this (mediumBufferedImage, oldIcon.container, oldIcon.pageList, originalFileName);
	}

	/**
	 * E.g. 7 gives "7"; a jacket number one above the jacket offset gives the second jacket part
	 * name; an index outside the list, or any other number, gives "".
	 */
	private static String pageName(int pageno) {
	
		if (pageno > 0) {
			return Integer.toString(pageno);
		} else if (Page.isJacketPageNumber(pageno)) {
			int index = pageno - Page.JACKET_PAGE_OFFSET_NUMBER;
			String[] partNames = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("jacket_parts_names").split(",");
			if (index >= 0 && index < partNames.length) {
				return partNames[index];
			}
		} else if (Page.isCustomCoverPageNumber(pageno)) {
			int index = pageno - Page.CUSTOM_COVER_PAGE_OFFSET_NUMBER;
			String[] partNames = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("custom_cover_parts_names").split(",");
			if (index >= 0 && index < partNames.length) {
				return partNames[index];
			}
		}

		return "";
	}

	/**
	 * E.g. [1, 2, 3, 4] with max 3 gives "Page 1, 2, 3 ..."; an empty list gives ""; the first
	 * page is appended even when max is 0.
	 */
	public static String getPageListString(ArrayList<Integer> pageList, int maxPageDisplay) {
		
		StringBuilder buf = new StringBuilder();

		if (pageList.size() > 0) {
			buf.append("Page ").append(pageName(pageList.get(0)));
			for (int i = 1; i < Math.min(pageList.size(), maxPageDisplay); i++) {
				buf.append(", ").append(pageName(pageList.get(i)));
			}
			if (pageList.size() > maxPageDisplay) {
				buf.append(" ...");
			}
		}

		return buf.toString();
	}

	@Override
	synchronized public void paintIcon(Component c, Graphics g, int x, int y) {
		if (null != container && null != image) {
			
			int containerHeight = container.getHeight();
			// Drawing on a copy keeps the rendering hints off the caller's Graphics; the copy is
			// disposed at the end.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			
			g2.drawImage(image, 0, 0, container.getWidth(), containerHeight, container);
			
			if (null != pageList) {
				String displayStr = getPageListString(pageList, 3);
				// A light gray copy drawn one pixel right and down first acts as a shadow under
				// the black text.
				g2.setColor(Color.lightGray);
				g2.drawString(displayStr, 6, containerHeight - 9);
				g2.setColor(Color.black);
				g2.drawString(displayStr, 5, containerHeight - 10);
			}
			
			// The file name sits 20 pixels above the page list, with its shadow offset three
			// pixels down instead of one.
			if (null != originalFileName) {
				g2.setColor(Color.lightGray);
				g2.drawString(originalFileName, 6, containerHeight - 27);
				g2.setColor(Color.black);
				g2.drawString(originalFileName, 5, containerHeight - 30);
				
			}
			g2.dispose();
		}
	}
}
