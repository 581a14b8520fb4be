/*
 * Defines the contract for a book editing panel. Subclasses show a book's pages and move between
 * them, refresh pages, look up page elements, apply cover colours, react to structure changes and
 * photo drags, and report their state.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CoverInfo;
import com.ixvitec.bookdesigner.book.CustomCover;
import com.ixvitec.bookdesigner.book.Jacket;
import com.ixvitec.bookdesigner.enums.EnumPageView;
import com.ixvitec.bookdesigner.util.graphics.JPanelWithTopShadowGradient;

import java.awt.Dimension;

import javax.swing.JTabbedPane;

abstract public class EditBookViewBase extends JPanelWithTopShadowGradient {

	abstract public void setBook(Book book);
	
	abstract public void selectBook(String filename);
	
	abstract public void setPageViewPreferredSize(Dimension preferred);
	
	abstract public void show(JTabbedPane tabbedPane, EnumPageView pageView);
	
	abstract public int showPage(int pageNo);
	
	abstract public int goToNextPage();
	
	abstract public int goToPreviousPage();
	
	abstract public int goAt(Integer pageToShow);
	
	abstract public int getCurrentPageNo();
	
	abstract public void updatePage(Integer pageNo, boolean invalidateCache);
	
	abstract public PageElementUI getPageElementUI(int pageNo, int elementId);
	
	abstract public void setBookColor(CoverInfo cover, Jacket.Part part, CustomCover.Part customPart);
	
	abstract public void bookStructureChanged(Integer pageNo, int landmarkId);
	
	abstract public void onDragPhotoStart();
	
	abstract public void onDragPhotoEnd();
	
	abstract public State getState();
	
	/**
	 * Snapshot returned by getState. The view mode is fixed at creation, while the current page
	 * number stays writable and, being an Integer, may be null.
	 */
	public static class State {
		public final EnumPageView pageView;
		public Integer currentPageNo;
		
		public State(EnumPageView pageView, Integer currentPageNo) {
			this.pageView = pageView;
			this.currentPageNo = currentPageNo;
		}
	}

}
