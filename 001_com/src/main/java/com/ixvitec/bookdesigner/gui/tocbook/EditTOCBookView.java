/*
 * A Swing panel for editing a book with a table of contents. It shows one page through a
 * TOCPageView in the center, a TOCPanel on the east when the project has a TOC project, and the
 * photo tray passed to show on the south. setBook drives the state: it records the book's project,
 * rebuilds the TOC panel and the layout, then on the event thread fits the page pane and shows the
 * front cover, and repeats that a second later. Page display, updates and page-selection events
 * from the event bus are all delegated to the TOCPageView, which keeps the current page number.
 */
package com.ixvitec.bookdesigner.gui.tocbook;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CoverInfo;
import com.ixvitec.bookdesigner.book.CustomCover;
import com.ixvitec.bookdesigner.book.Jacket;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.enums.EnumPageView;
import com.ixvitec.bookdesigner.gui.EditBookViewBase;
import com.ixvitec.bookdesigner.gui.PageElementUI;
import com.ixvitec.bookdesigner.tocbook.TOCProject;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.eventbus.EventHandler;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class EditTOCBookView extends EditBookViewBase {
	private static final Logger logger = Log.getLogger();
	
	private TOCPageView tocPageView;
	private JTabbedPane photoTrayTabbedPane;
	private Project project;
	private TOCPanel tocPanel;
	
	public void resetCursor() {
		this.setCursor(Application.DEFAULT_CURSOR);
	}

	public void setWaitCursor() {
		this.setCursor(Application.WAIT_CURSOR);
	}

	@Override
	public void selectBook(String selectedName) {
		// The current page is read before switching so the new book opens at the same place; a
		// name that matches no customization falls back to the base book.
		int currentPageNumber = tocPageView.getCurrentPageNo();

		for (Book b: project.getBookCustomizations()) {
			if (b.getCustomizationName().equals(selectedName)) {
				selectBookInternal(currentPageNumber, b);
				return;
			}
		}
		
		selectBookInternal(currentPageNumber, project.getBaseBook());
	}
	
	private void selectBookInternal(int currentPageNumber, Book b) {
		int pageCount = b.getPageCount();

		// Clamps to the new book's length, e.g. page 40 on a 30-page customization becomes 30.
		int gotoPage = Math.min(currentPageNumber, pageCount);
		
		setBook(b);

		String coverId = b.getCover();
		if (coverId == null || coverId.length() == 0) {
			coverId = CoverInfo.COVER_LIST[0].getId();
		}
		
		// The jump is requested as a GO_TO_PAGE command with FORCED_AT and the clamped page rather
		// than by calling showPage directly.
		CommandFactory.execute(EnumCommand.GO_TO_PAGE, new Object[] {EnumGoToPage.FORCED_AT, new Integer(gotoPage) });
	}

	private void selectView() {
		// Removes all children first, so each call rebuilds the layout and a replaced or cleared
		// TOC panel does not stay on screen.
		this.removeAll();
		
		resetCursor();

		add(tocPageView, BorderLayout.CENTER);
		
		if (tocPanel != null) {
			add(tocPanel, BorderLayout.EAST);
		}
		
		add(photoTrayTabbedPane, BorderLayout.SOUTH);

		repaint();
	}

	public EditTOCBookView() {
		super();

		this.setLayout(new BorderLayout());
		tocPageView = new TOCPageView();

		tocPanel = null;

		// Registering here is what lets handlePageSelectedEvent receive page selections posted on
		// the bus.
		EventBusService.instance().subscribe(this);
	}
	
	@EventHandler
	public void handlePageSelectedEvent(final TOCPanel.PageSelectedEvent e) {
		showPage(e.getPageNumber());
	}
	
	@Override
	public void show(JTabbedPane photoTrayTabbedPane, EnumPageView pageView) {
		// The tray is kept so that later selectView calls, such as the one in setBook, place it
		// again.
		this.photoTrayTabbedPane = photoTrayTabbedPane;

		selectView();
	}

	@Override
	public void setPageViewPreferredSize(Dimension preferredSize) {
	}

	@Override
	public void setBook(Book book) {
		tocPageView.setBook(book);

		if (book != null) {
			// The book's project is stored and told which book is current; a null book clears the
			// stored project.
			project = book.getProject();
			project.setCurrentBook(book);
		}
		else {
			project = null;
		}
		
		TOCProject tocProject = project != null ? project.getTocProject() : null;
		 
		if (tocProject != null) {
			// A new TOCPanel is built for every book set; without a TOC project the east area
			// stays empty.
			tocPanel = new TOCPanel(project, tocProject);
		}
		else {
			tocPanel = null;
		}

		selectView();
		
		// Deferred to a later pass of the event thread, after this call returns, because fitting
		// the page pane reads the view's current size.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				tocPageView.makePagePaneFitPage();
				showPage(2003);

				// show the front cover again once the layout has settled
				final Timer t = new Timer(true);
				// The daemon timer fires once after one second, cancels itself, and hands the work
				// back to the event thread because Swing components are updated there.
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						t.cancel();
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								showPage(2003);
							}
						});
					}
				}, 1000l);
			}
		});
	}
	
	@Override
	public int showPage(int pageno) {
		int pageDisplayed = -1;

		pageDisplayed = tocPageView.showPage(pageno);
		
		return pageDisplayed;
	}

	@Override
	public void updatePage(Integer pageno, boolean animateTransition) {
		tocPageView.updatePage(pageno, animateTransition);
	}

	@Override
	public void setBookColor(CoverInfo coverInfo, Jacket.Part jacketpart, CustomCover.Part customCoverPart){
	}
	
	@Override
	public void bookStructureChanged(Integer pageFrom, int pageTo) {
		// Refreshes the shown page and the one after it; the pageFrom and pageTo range is not
		// used, and nothing happens when the current page number is -2.
		if (tocPageView.getCurrentPageNo() != -2) {
			tocPageView.updatePage(Integer.valueOf(tocPageView.getCurrentPageNo()));
			tocPageView.updatePage(Integer.valueOf(tocPageView.getCurrentPageNo() + 1));
		}
	}

	@Override
	public int getCurrentPageNo() {
		return tocPageView.getCurrentPageNo();
	}
	@Override
	public int goToNextPage() {
		// TODO implement
		return 0;
	}

	@Override
	public int goToPreviousPage() {
		// TODO implement
		return 0;
	}
	@Override
	public int goAt(Integer pageno)  {
		return showPage(pageno);
	}
	
	@Override
	public PageElementUI getPageElementUI(int pageNumber, int elementId) {
		return tocPageView.getPageElementUI(pageNumber, elementId);
	}

	@Override
	public State getState() {
		// Always reports the two-page view mode together with the current page number.
		return new EditBookViewBase.State(EnumPageView.TWO_PAGE, this.getCurrentPageNo());
	}
	
	@Override
	public void onDragPhotoStart() {
		tocPageView.onDragPhotoStart();
	}

	@Override
	public void onDragPhotoEnd() {
		tocPageView.onDragPhotoEnd();
	}
}
