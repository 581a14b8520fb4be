/*
 * Builds the calendar editing screen: a row of navigation buttons (a cover button plus twelve
 * month buttons) sits above a CalendarPageView, with the photo tray below it. Clicking a button
 * turns its month index into a page number through the CalendarProject and issues a GO_TO_PAGE
 * command; showPage then hands the page to the page view and schedules a refresh of the button
 * borders. The field project is set only by setBook, and the navigation listeners, showPage and
 * the refresh methods all dereference it. Three parallel lists hold each button's panel, image
 * container and label at the same index, with index 0 for the cover. Once a page update completes,
 * thumbnails and month labels are redrawn later on the Swing event thread.
 */
package com.ixvitec.bookdesigner.gui.calendar;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CoverInfo;
import com.ixvitec.bookdesigner.book.CustomCover;
import com.ixvitec.bookdesigner.book.Jacket;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.enums.EnumPageView;
import com.ixvitec.bookdesigner.events.Event;
import com.ixvitec.bookdesigner.gui.EditBookViewBase;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PageElementUI;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.gui.PagePrint;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EditCalendarView extends EditBookViewBase {

	private static final Logger logger	= Log.getLogger();

	/**
	 * Thumbnail size used for every navigation button; the toolbar height is handed to the
	 * CalendarPageView constructor as an estimate of the space above the page.
	 */
	static final int NAV_BUTTON_ICON_WIDTH = 75;
	static final int NAV_BUTTON_ICON_HEIGHT = 57;
	static final int NAV_TOOLBAR_APPROX_HEIGHT = 87;

	private CalendarPageView 			calendarPageView;
	private JTabbedPane 				photoTrayTabbedPane;

	private Project						project;
	private Book						book;

	/**
	 * Remembered so selectBookInternal can reapply the last jacket or custom cover part when
	 * switching books; setBookColor changes them only when given a non-null part.
	 */
	private Jacket.Part			currentJacketPart = Jacket.Part.front;
	private CustomCover.Part	currentCustomCoverPart = CustomCover.Part.front;

	private JPanel navPanel;
	/**
	 * Filled in step by createNavigationMonthButton, so index i in all three lists refers to the
	 * same button; createNavToolbar replaces them with new lists.
	 */
	private ArrayList<JPanel>  navigationButtonsList;
	private ArrayList<JPanel>  navigationButtonsImageContainersList;
	private ArrayList<JLabel>  navigationButtonsLabelsList;

	private JPanel navToolbar;

	private CalendarPageToolbarManager pageToolbarMgr;
	public CalendarPageToolbarManager getPageToolbarMgr() {
		return pageToolbarMgr;
	}


	public void resetCursor(){
		setCursor(Application.DEFAULT_CURSOR);
	}
	public void setWaitCursor(){
		setCursor(Application.WAIT_CURSOR);
	}

	/**
	 * Month labels come from the default locale's short month names, capitalized with periods
	 * removed, so "jan." becomes "Jan".
	 */
	private JPanel createNavToolbar () {

		JPanel toolbar = new JPanel( new BorderLayout () );

		navigationButtonsList = new ArrayList<>();
		navigationButtonsImageContainersList = new ArrayList<>();
		navigationButtonsLabelsList = new ArrayList<>();

		Box box = Box.createHorizontalBox();
		box.setOpaque(false);
		toolbar.add(box, BorderLayout.CENTER);

		DateFormatSymbols dfs = DateFormatSymbols.getInstance();
		String shortMonths[] = dfs.getShortMonths();
		
		JPanel p;

		// Month index -1 stands for the cover and is passed on to getPageNumberFromMonthIndex
		// unchanged.
		p = createNavigationMonthButton(-1, "Cover");
		box.add(p);

		for (int monthIndex=0; monthIndex<12; monthIndex++) {

			String shortMonth = shortMonths[monthIndex];
			shortMonth = StringUtils.capitalize(shortMonth);
			shortMonth = shortMonth.replace(".", "");

			p = createNavigationMonthButton(monthIndex, shortMonth);
			box.add(p);
		}

		toolbar.setOpaque(false);

		return toolbar;
	}

	
	/**
	 * The listener captures month and computes the target page when the event fires, because the
	 * result depends on whether the bottom page is currently viewed.
	 */
	private JPanel createNavigationMonthButton(int month, String title) {

		JPanel p = new JPanel( new BorderLayout() );
		p.setOpaque(false);
		navigationButtonsList.add(p);
		setNavigationButtonBorder(p, false, false);

		Font font = FontBook.getFont("Liberation Sans", 12);
		JLabel label = new JLabel(title);
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setFont(font);
		navigationButtonsLabelsList.add(label);
		p.add(label, BorderLayout.NORTH);

		JPanel imageContainer = new JPanel();
		navigationButtonsImageContainersList.add(imageContainer);
		imageContainer.setBackground(Color.GRAY);

		Dimension dimension = getNavButtonPageImageDimension();
		// The container is 4 px taller than the thumbnail, 75 by 61.
		dimension.height += 4;
		imageContainer.setPreferredSize(dimension);
		imageContainer.setMinimumSize(dimension);
		imageContainer.setMaximumSize(dimension);
		p.add(imageContainer, BorderLayout.CENTER);

		p.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setNavigationButtonBorder(p, false, true);
			}
			@Override
			public void mouseExited(MouseEvent e) {

				// On exit the button goes back to the selected border if its page is the current
				// one, and to the plain border otherwise.
				int pageNumber = project.getCalendarProject().getPageNumberFromMonthIndex(month, calendarPageView.isViewBottomPage());
				if (getCurrentPageNo() == pageNumber) {
					setNavigationButtonBorder(p, true, false);
				} else {
					setNavigationButtonBorder(p, false, false);
				}
			}
			@Override
			public void mousePressed(MouseEvent e) {
				setNavigationButtonBorder(p, true, false);

				int pageNumber = project.getCalendarProject().getPageNumberFromMonthIndex(month, calendarPageView.isViewBottomPage());

				CommandFactory.execute(EnumCommand.GO_TO_PAGE, new Object[] {EnumGoToPage.AT, new Integer(pageNumber)});

			}
		});

		return p;
	}

	/**
	 * The matte and empty outer borders are all 4 px at the bottom, so switching between selected
	 * (orange), hover (black) and idle never changes the button's insets or shifts the layout.
	 */
	private void setNavigationButtonBorder(JPanel p, boolean selected, boolean hover) {

		if (selected) {
			Border selectedBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 4, 0, new Color(242, 98, 46)),
				BorderFactory.createEmptyBorder(0, 4, 4, 4)
				);
			p.setBorder(selectedBorder);
		} else if (hover) {
			Border hoverBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 4, 0, Color.BLACK),
				BorderFactory.createEmptyBorder(0, 4, 4, 4)
				);
			p.setBorder(hoverBorder);
		} else {
			Border emptyBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(0, 0, 4, 0),
				BorderFactory.createEmptyBorder(0, 4, 4, 4)
				);
			p.setBorder(emptyBorder);
		}
	}

	
	@Override
	public void selectBook(String selectedName) {

		// cerco corrispondenza fra i nomi
		int currentPageNumber = calendarPageView.getCurrentPageNo();
		
		// Customization names are compared exactly; when none matches, the base book is selected.
		for (Book b : project.getBookCustomizations()) {

			String name = b.getCustomizationName();
			if (name.equals(selectedName)) {
				selectBookInternal(currentPageNumber, b);
				return;
			}
		}

		selectBookInternal(currentPageNumber, project.getBaseBook());
	}

	private void selectBookInternal(int currentPageNumber, Book b) {

		int pageCount = b.getPageCount();
		// Keeps the page in range of the new book: current page 30 with a 26-page book goes to 26.
		int gotoPage = Math.min(currentPageNumber, pageCount);
		this.setBook(b);

		// select the book
		String coverId = b.getCover();
		// A null or empty cover id falls back to the first entry of COVER_LIST.
		if (coverId==null || coverId.length()==0)
			coverId = CoverInfo.COVER_LIST[0].getId();

		CoverInfo coverInfo = CoverInfo.getCoverForId(coverId);

		// Jacket books get the remembered jacket part, custom cover books the remembered custom
		// part, and other books neither.
		if (b.isJacket()) {
			setBookColor(coverInfo, currentJacketPart, null);
		} else if (b.isCustomCover()) {
			setBookColor(coverInfo, null, currentCustomCoverPart);
		} else {
			setBookColor(coverInfo, null, null);
		}

		// FORCED_AT is used here, while the month buttons use AT.
		CommandFactory.execute(EnumCommand.GO_TO_PAGE, new Object[] {EnumGoToPage.FORCED_AT, new Integer(gotoPage)});
	}

	void onMouseMoved(int x, int y) {
		pageToolbarMgr.onMouseMoved(x, y);
	}

	/**
	 * Rebuilds the children from scratch so the nav panel, page view and photo tray end up in
	 * their BorderLayout slots even after updateNavPanel replaced the toolbar.
	 */
	private void refreshView(){
		removeAll();
		EventBusService.instance().publishLaterToSwing(new Event(Event.EventTypes.showDecoratorTabsDrawer, null) );
		resetCursor();
		add(this.navPanel, BorderLayout.NORTH);
		add(calendarPageView, BorderLayout.CENTER);
		add(photoTrayTabbedPane, BorderLayout.SOUTH);
		repaint();
	}

	/**
	 * The SpringLayout centres the toolbar horizontally and ties the panel's bottom edge to the
	 * toolbar's, so the panel's preferred height follows the toolbar.
	 */
	private void createNavPanel() {

		this.navPanel = new JPanel();
		navPanel.setOpaque(false);

        SpringLayout layout = new SpringLayout();
        navPanel.setLayout(layout);

		navPanel.add(navToolbar);
        layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, navToolbar, 0, SpringLayout.HORIZONTAL_CENTER, navPanel);
        layout.putConstraint(SpringLayout.SOUTH, navPanel, 0, SpringLayout.SOUTH, navToolbar);

	}

	/**
	 * A new SpringLayout is built because the old constraints refer to the toolbar that was just
	 * removed.
	 */
	private void updateNavPanel() {

		if (this.navPanel != null) {

			navPanel.remove(navToolbar);

			navToolbar = this.createNavToolbar();

	        SpringLayout layout = new SpringLayout();
	        navPanel.setLayout(layout);
	        navPanel.add(navToolbar);
	        layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, navToolbar, 0, SpringLayout.HORIZONTAL_CENTER, navPanel);
	        layout.putConstraint(SpringLayout.SOUTH, navPanel, 0, SpringLayout.SOUTH, navToolbar);
		}
	}


	/**
	 * The page view must exist before the toolbar manager attaches to it, and the nav toolbar
	 * before createNavPanel adds it.
	 */
	public EditCalendarView(MainWindow mainWindow){

		setLayout( new BorderLayout() );
		setBorder(new EmptyBorder(2, 0, 0, 0));

		calendarPageView = new CalendarPageView(mainWindow, NAV_TOOLBAR_APPROX_HEIGHT);

		pageToolbarMgr = new CalendarPageToolbarManager();
		pageToolbarMgr.attach(calendarPageView);

		navToolbar = createNavToolbar();
		createNavPanel();

		addMouseMotionListener( new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				onMouseMoved(e.getX(), e.getY());
			}
		});

		setOpaque(false);
	}

	
	@Override
	public void show(JTabbedPane photoTrayTabbedPane, EnumPageView pageView) {

		this.photoTrayTabbedPane = photoTrayTabbedPane;
		refreshView();
	}

	@Override
	public void setPageViewPreferredSize(Dimension preferredSize) {

		// The page view gets what remains after both toolbars: 800 px tall with a 90 px nav panel
		// and a 40 px page toolbar leaves 670.
		int toolbarsHeight = 0;
		if (navPanel != null)
			toolbarsHeight += navPanel.getPreferredSize().height;
		if (pageToolbarMgr != null)
			toolbarsHeight += pageToolbarMgr.getHeight();

		Dimension newPreferredDimension = new Dimension(preferredSize.width, preferredSize.height - toolbarsHeight);
		this.calendarPageView.setPreferredSize(newPreferredDimension);
	}

	
	@Override
	public void setBook(Book book) {

		if (book != null) {

			// The book's project becomes the current project, and its CalendarProject is passed to
			// both the page view and the toolbar manager.
			project = book.getProject();
			project.setCurrentBook(book);

			CalendarProject calendarProject = project.getCalendarProject();
			calendarPageView.setCalendarProject(calendarProject);
			pageToolbarMgr.setCalendarProject(calendarProject);

		} else {
			project = null;
			calendarPageView.setCalendarProject(null);
		}

		this.book = book;
		calendarPageView.setBook(book);
		pageToolbarMgr.setBook(book);

		// The navigation toolbar is rebuilt and the view re-laid out before the current page
		// content is refreshed by command.
		updateNavPanel();

		refreshView();

		CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[] {calendarPageView.getCurrentPageNo()});

		this.repaint();
	}

	
	@Override
	public int showPage(int pageno) {

		pageToolbarMgr.hide();

		// Odd pages other than 1 hide the decorator drawer; page 1 and even pages show it, so page
		// 3 hides it while pages 1 and 4 show it.
		if (pageno % 2 != 0 && pageno != 1 )
			EventBusService.instance().publishLaterToSwing(new Event(Event.EventTypes.hideDecoratorTabsDrawer, null));
		else
			EventBusService.instance().publishLaterToSwing(new Event(Event.EventTypes.showDecoratorTabsDrawer, null));

		// The month index is derived from the requested page and passed along with it; the
		// highlight refresh is queued with invokeLater so it runs after the current event
		// finishes.
		int currentMonth = project.getCalendarProject().getMonthIndexFromPageNumber(pageno);
		int pageDisplayed = calendarPageView.showPage(pageno, currentMonth);

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
			refreshMonthsButtonImageSelectionHighlights();
			}
		});


		return pageDisplayed;
	}

	@Override
	public void updatePage(Integer pageno, boolean animateTransition) {

		// Thumbnails are refreshed only after the page view reports that the update has completed,
		// and even then they are deferred to a later event.
		calendarPageView.updatePage(pageno, animateTransition, new PagePane.UpdatePageCompletedListener() {
			@Override
			public void updatePageCompleted() {
			refreshMonthsButtonImagesLater();
			}
		});

		pageToolbarMgr.refresh(pageno);

	}

	private void refreshMonthsButtonImageSelectionHighlights() {

		int currentPageNo = getCurrentPageNo();

		int currentMonthIndex = project.getCalendarProject().getMonthIndexFromPageNumber(currentPageNo);


		for (int i=0; i<navigationButtonsList.size(); i++) {

			// button 0 is the cover, button i shows month index i-1
			JPanel p = navigationButtonsList.get(i);

			int buttonMonthIndex = i-1;


			// Button 0 is highlighted when the computed month index is -1.
			if (i-1==currentMonthIndex)
					setNavigationButtonBorder(p, true, false);
			else
					setNavigationButtonBorder(p, false, false);
		}
	}


	private void refreshMonthsButtonImagesLater() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
			refreshMonthsButtonImages();
			}
		});
	}


	private void refreshMonthsButtonImages() {

		JWindow window = new JWindow(); // tmp parent window

		Dimension imageDimension = getNavButtonPageImageDimension();

		DateFormatSymbols dfs = DateFormatSymbols.getInstance();
		String shortMonths[] = dfs.getShortMonths();

		// Starts at 1 to skip the cover label; each month label comes from the project's actual
		// date for month index i-1, so a calendar starting in September labels button 1 "Sep".
		for (int i=1; i<navigationButtonsLabelsList.size(); i++) {

			JLabel label = navigationButtonsLabelsList.get(i);

			int month = project.getCalendarProject().getDateFromMonthIndex(i-1).get(Calendar.MONTH);

			String shortMonth = shortMonths[month];
			shortMonth = StringUtils.capitalize(shortMonth);
			shortMonth = shortMonth.replace(".", "");

			label.setText(shortMonth);

		}


		for (int i=0; i<navigationButtonsImageContainersList.size(); i++) {

			// Button 0 shows page 1 and button i shows page 2i, so button 3 renders page 6.
			int pageNumber = 1;

			if (i>0)
				pageNumber = i*2;

			JPanel panel = navigationButtonsImageContainersList.get(i);

			// Each thumbnail is rendered at quality setting into the fixed 75 by 57 size and
			// replaces whatever the container held before.
			BufferedImage image = Utilities.createPageProxy(null, book.getPage(pageNumber), imageDimension.width, imageDimension.height, window, PagePrint.RenderOption.QUALITY, true, true);

			panel.removeAll();
			panel.setOpaque(false);
			panel.add(new JLabel( new ImageIcon(image)) );

		}
		this.repaint();
	}

	private Dimension getNavButtonPageImageDimension() {
		return new Dimension(NAV_BUTTON_ICON_WIDTH, NAV_BUTTON_ICON_HEIGHT);
	}

	
	/**
	 * Only records the parts and hides the page toolbar when a jacket part is given; no colour is
	 * applied here.
	 */
	@Override
	public void setBookColor(CoverInfo coverInfo, Jacket.Part jacketpart, CustomCover.Part customCoverPart){

		if (jacketpart != null)
			currentJacketPart = jacketpart;

		if (customCoverPart != null)
			currentCustomCoverPart = customCoverPart;

		if (jacketpart != null)
			pageToolbarMgr.hide();

	}


	@Override
	public void bookStructureChanged(Integer pageFrom, int pageTo) {

		// -2 marks the book summary page
		if (calendarPageView.getCurrentPageNo() != -2) {
			// Both pages of the current two-page spread are redrawn.
			calendarPageView.updatePage(Integer.valueOf(calendarPageView.getCurrentPageNo()));
			calendarPageView.updatePage(Integer.valueOf(calendarPageView.getCurrentPageNo()+1));
		}

	}

	
	@Override
	public int getCurrentPageNo() {

		return calendarPageView.getCurrentPageNo();
	}

	
	@Override
	public int goToNextPage() {
		// The page toolbar is hidden before the page view turns the page, both here and in
		// goToPreviousPage.
		logger.info("[PAGES] GO TO NEXT PAGE");
		pageToolbarMgr.hide();

		int pageno = calendarPageView.goToNextPage();

		return pageno;
	}

	
	@Override
	public int goToPreviousPage() {
		logger.info("[PAGES] GO TO PREVIOUS PAGE");
		pageToolbarMgr.hide();

		int pageno = calendarPageView.goToPreviousPage();
		return pageno;
	}

	
	@Override
	public int goAt(Integer pageno) {
		// Goes through showPage so the decorator drawer events and the button highlights are
		// updated as well.
		return showPage(pageno);
	}

	
	@Override
	public PageElementUI getPageElementUI(int pageNumber, int elementId) {
			return calendarPageView.getPageElementUI(pageNumber, elementId);
	}

	
	@Override
	public State getState() {
		// This view always reports the two-page layout.
		return new State(EnumPageView.TWO_PAGE, getCurrentPageNo());
	}

	
	@Override
	public void onDragPhotoStart() {
		calendarPageView.onDragPhotoStart();
	}

	
	@Override
	public void onDragPhotoEnd() {
		calendarPageView.onDragPhotoEnd();
	}

	
	public int getPhotoTrayHeight() {
		// Depends on show having set the photo tray.
		return this.photoTrayTabbedPane.getHeight();
	}

	
	public void calendarProjectChanged(CalendarProject newCalendarProject) {
		// Only the page view receives the new calendar project; the toolbar manager and the
		// navigation buttons are left as they are.
		if (this.calendarPageView != null)
			this.calendarPageView.updateCalendarProject(newCalendarProject);
	}

}
