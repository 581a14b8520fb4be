/*
 * A panel with no layout manager that shows one book page in a PagePane, centered and scaled to
 * the book's width-to-height ratio inside fixed margins. The owner sets the book, calls
 * makePagePaneFitPage once the panel has a size, then calls showPage or updatePage. Those methods
 * turn numbers into pages: 2001 gives the back custom cover page, 2003 (and -2 in showPage) the
 * front one, and any other number goes to book.getPage. Moving the mouse toggles the pane's empty
 * caption depending on whether the pointer is over the pane.
 */
package com.ixvitec.bookdesigner.gui.tocbook;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CustomCover;
import com.ixvitec.bookdesigner.book.Dimension;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.gui.PageElementUI;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPanel;

public class TOCPageView extends JPanel {
	public static final int PAGE_MINIMUM_X = 0;
	public static final int PAGE_MINIMUM_Y = 0;

	/**
	 * A 25-pixel margin is kept on each side in both directions.
	 */
	public static final int PAGE_MARGIN_X = (int)(2.5f * 10);
	public static final int PAGE_MARGIN_Y = (int)(2.5f * 10);

	private Book book;
	public final PagePane pagePane;
	private int pageNo = 2003;
	private boolean isDraggingPhoto;
	
	public void makePagePaneFitPage() {
		if (book != null) {
			Dimension bookDimension = book.getDimension();
			// Width over height, e.g. a 20 by 30 book gives 0.667.
			double ratio = (double)bookDimension.getWidth() / bookDimension.getHeight(); 
			
			setPagesSize(getSize(), ratio);
		}
	}
	
	protected void setPagesSize(java.awt.Dimension dimension, double ratio) {
		// Space left after the offset and both margins, e.g. an 850 by 650 panel leaves 800 by
		// 600.
		int w = dimension.width - PAGE_MINIMUM_X - PAGE_MARGIN_X * 2;
		int h = dimension.height - PAGE_MINIMUM_Y - PAGE_MARGIN_Y * 2;
		double r = (double)w / h;
		double pageHeight, pageWidth;
		
		// If the space is relatively wider than the page, height limits it, otherwise width does;
		// for 800 by 600 (r 1.33) and ratio 0.667, height 600 gives width 400.
		if (r > ratio) {
			pageHeight = h;
			pageWidth  = pageHeight * ratio;
		}
		else {
			pageWidth  = w;
			pageHeight = pageWidth / ratio;
		}

		// Centers on the whole panel rather than the margin box: (850-400)/2 = 225 across and
		// (650-600)/2 = 25 down.
		pagePane.setBounds(PAGE_MINIMUM_X + (int)((dimension.width - PAGE_MINIMUM_X - pageWidth) / 2.0), PAGE_MINIMUM_Y + (int)((dimension.height - PAGE_MINIMUM_Y - pageHeight) / 2.0),
				(int) pageWidth, (int) pageHeight);
	}

	public TOCPageView() {
		pagePane = new PagePane(Color.BLACK, false);

		// With a null layout the pane keeps the absolute bounds that setPagesSize gives it.
		setLayout(null);
		add(pagePane);
		
		setBackground(Application.COLOR_TOC_PAGE_PANE_BACKGROUND);

		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				onMouseMoved(e.getX(), e.getY());
			}
		});
	}

	public void mouseMovedOverPhoto(MouseEvent mousePhotoEvent) {
		pagePane.showEmptyCaption(true);
	}

	private void onMouseMoved(int x, int y) {
		if (pagePane != null) {
			boolean mouseIsOverPagePane = pagePane.getBounds().contains(x, y);


			pagePane.showEmptyCaption(mouseIsOverPagePane);
		}
	}
	
	public void setBook(Book book) {
		if (this.book != book) {
			this.book = book;
		}
	}

	public int showPage(int pageNo) {
		// Without a book the pane is hidden and the requested number is returned unchanged.
		if (book == null) {
			pagePane.setVisible(false);
			return pageNo;
		}
		
		if (pagePane.getSize().width == 0) {
			Utilities.print("*** TOCPageView - can't display pages because size(0,0) ***");
		}

		Page page;

		// For cover pages the stored number is overwritten with the page's own number, so
		// getCurrentPageNo reports that value.
		this.pageNo = pageNo;
		if (pageNo == 2001) {
			page = book.getCustomCoverPage(CustomCover.Part.back);
			this.pageNo = page.getPageNumber();
		}
		else if (pageNo != 2003 && pageNo != -2) {
			page = book.getPage(pageNo);
		}
		else {
			page = book.getCustomCoverPage(CustomCover.Part.front);
			this.pageNo = page.getPageNumber();
		}
		
		pagePane.setPage(page);
		repaint();

		return this.pageNo;
	}

	public boolean updatePage(Integer pageno) {
		return updatePage(pageno, true);
	}
	
	public boolean updatePage(Integer pageno, boolean animationRequired) {
		// A missing book or -1 returns false without touching the pane; -2 is not mapped here and
		// goes to book.getPage.
		if (book != null && pageno.intValue() != -1) {
			Page page;

			if (pageno.intValue() == 2001) {
				page = book.getCustomCoverPage(CustomCover.Part.back);
			}
			else if (pageno.intValue() == 2003) {
				page = book.getCustomCoverPage(CustomCover.Part.front);
			}
			else {
				page = book.getPage(pageno);
			}
			
			boolean updated = pagePane.updatePage(page, animationRequired);
			
			return updated;
		}
		
		return false;
	}

	public int getCurrentPageNo() {
		return pageNo;
	}
	
	public void resetMouseOverFlags() {
		if (pagePane != null) {
			pagePane.mouseOverPage(false);
		}
	}
	
	public PageElementUI getPageElementUI(int pageNumber, int elementId) {
		return pagePane.getPageElementUI(pageNumber, elementId);
	}
	
	public void onDragPhotoStart() {
	}
	
	public void onDragPhotoEnd() {
		// Repaints only when a drag was recorded, clearing the flag first.
		if (isDraggingPhoto) {
			this.isDraggingPhoto = false;
			
			repaint();
		}
	}
}
