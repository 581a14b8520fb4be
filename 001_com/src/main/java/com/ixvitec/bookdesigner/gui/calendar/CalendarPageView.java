/*
 * Shows one page of a calendar book at a time in a null-layout Swing panel, with two panes stacked
 * at the same bounds: a general PagePane for the cover and even (top) pages, and a
 * CalendarPagePane for odd (bottom, month grid) pages. setBook sizes everything through
 * setPagesSize, and setCalendarProject has to supply the project before month labels, the events
 * list, the background toggle or the day editor can use it. showPage is the central path: it picks
 * the pane by page parity, toggles the binding decorations, the month label and the radio panel,
 * and rebuilds the events list and the top/bottom thumbnails. currentPageNo, currentMonth and
 * isViewBottomPage are shared state that showPage, the top/bottom switches and the next/previous
 * navigation keep in step.
 */
package com.ixvitec.bookdesigner.gui.calendar;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.events.Event;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PageDropTargetToolbar;
import com.ixvitec.bookdesigner.gui.PageElementUI;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.gui.PagePrint;
import com.ixvitec.bookdesigner.gui.calendar.DayEventEditor.DayEventEditorGlassPane;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.bookdesigner.util.swing.FlatButtonUI;
import com.ixvitec.bookdesigner.util.swing.StretchedImagePanel;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class CalendarPageView extends JPanel {
    private static final Logger logger = Log.getLogger();
    /**
     * Horizontal padding taken off the panel width in setPagesSize before the rest is split
     * between two page widths; PAGE_INSET_Y is the matching vertical padding.
     */
    public static final int PAGE_INSET_X = 140;
    public static final int PAGE_INSET_Y = 20;
    /**
     * The page border is 1% of the pane width, so an 850 px wide pane gets an 8 px border after
     * truncation.
     */
    private static final double BORDER_WIDTH_FACTOR = 0.01;
    private static final boolean DEBUG_DISPLAY = false;
    /**
     * Set for the whole of showPage and cleared in its finally block, so a nested call returns at
     * once instead of re-running the page switch.
     */
    private boolean inShowPage = false;
    /**
     * Fixed at construction; setPagesSize subtracts it from the height available to the pages.
     */
    private final int MONTH_NAV_TOOLBAR_HEIGHT;
    private Book book;
    public final PagePane pagePane;
    private final CalendarPagePane calendarPagePane;
    /**
     * Lets the first showPage through even when the requested number is beyond the book's page
     * count.
     */
    private boolean hasNeverBeenDisplayed;
    private JButton calendarPageBackgroundToggleButton;
    private JPanel calendarBindingDecorationTop;
    private JPanel calendarBindingDecorationBottom;
    /**
     * 1-based. Page 1 is the cover, each even page is the top of a month and the odd page after it
     * is that month's bottom (grid) page.
     */
    private int currentPageNo;
    /**
     * Month index passed to calendarProject; -1 makes the month label show the cover string and
     * turns the background toggle into a no-op.
     */
    private int currentMonth;
    /**
     * Stops onDragPhotoStart from adding a second drop toolbar before onDragPhotoEnd.
     */
    private boolean isDraggingPhoto;
    private PageDropTargetToolbar dropToolbar;
    private final ButtonGroup buttonGroup;
    private final JRadioButton viewTopPageRadio;
    private final JRadioButton viewBottomPageRadio;
    private JPanel viewTopPageImageContainer;
    private JPanel viewBottomPageImageContainer;
    private JPanel viewTopPageImagePanel;
    private JPanel viewBottomPageImagePanel;
    private final Box radioPanel;
    private final JPanel allEventsListPanel;
    private final JLabel monthNameLabel;
    /**
     * True while the calendar grid pane is the visible one; showPage re-derives it from page
     * parity.
     */
    private boolean isViewBottomPage;
    private CalendarProject calendarProject;
    private DayEventEditorGlassPane dayEventEditorGlassPane;
    private AllEventsListForm allEventsListForm;
    /**
     * Derived from the project name in setCalendarProject and handed to the day editor and the
     * events list.
     */
    private File projectPhotoProxyFolder;
    
    public boolean isViewBottomPage() {
    	return isViewBottomPage;
    }
    
    public int getCurrentMonth() {
    	return currentMonth;
    }

    /**
     * Truncates toward zero, e.g. 558.5 px gives 5.
     */
    public static int borderWidth(double pagePaneWidth) {
        return (int) (pagePaneWidth * BORDER_WIDTH_FACTOR);
    }

    /**
     * Only the aspect ratio matters, e.g. a 210 x 297 page gives about 0.707.
     */
    private void makePagePaneFitPage(double width, double height) {
        double ratio = width / height;
        setPagesSize(ratio);
    }
    
    /**
     * Fits one page into the space left after insets, the parent's page toolbar and the month
     * navigation bar, then places the decorations, the thumbnail column and the events list
     * relative to it. Example: preferred size 1400 x 900, toolbar 40, nav 50 gives r = 1260 / 790
     * / 2 = 0.797; a ratio of 0.707 is smaller, so height is the limit, with pageheight 790 and
     * pagewidth about 558.5.
     */
    protected void setPagesSize(double ratio) {
    	Dimension preferredSize = getPreferredSize();
    	
    	// Stays 0 when the parent is not an EditCalendarView.
    	int pageToolbarHeight = 0;
    			
		if (getParent() instanceof EditCalendarView) {
			pageToolbarHeight = ((EditCalendarView)getParent()).getPageToolbarMgr().getHeight();
		}

		// This is to determine what's the limiting factor for the size of the pages
		// vertical space or horizontal space. The "2" is because we have 2 pages side by side,
		// and the PAGE_INSET_X is the horizontal padding.
		double r = (double) (preferredSize.width - PAGE_INSET_X) / (preferredSize.height - PAGE_INSET_Y - pageToolbarHeight - MONTH_NAV_TOOLBAR_HEIGHT) / 2.0;
		
		double pageheight;
		double pagewidth;
		
		if (r > ratio) {
			// Vertical space is limiting factor.
	        pageheight = preferredSize.height - PAGE_INSET_Y - pageToolbarHeight - MONTH_NAV_TOOLBAR_HEIGHT;
			pagewidth = pageheight * ratio;
		}
		else {
			// Horizontal space is limiting factor.
			pagewidth = (preferredSize.width - PAGE_INSET_X) / 2.0;
			pageheight = pagewidth / ratio;
		}
        
        // Fixed widths reserved to the right of the page for the thumbnail column and the events
        // list; the 40 covers the two 20 px gaps.
        int allEventsListPanelWidth = 350;
        int topDownButtonsPanelWidth = 150;

        // Centres the page plus its right-hand columns. With getWidth 1400 and pagewidth 558:
        // (1400 - 1098) / 2 = 151.
        double leftx = (getWidth() - (pagewidth + topDownButtonsPanelWidth + 40 + allEventsListPanelWidth)) / 2;
        // Anchors the page toward the bottom: it is lifted by its own height and the inset,
        // shifted down by the toolbar height, and lifted again by 2.5% of the page height.
        double y = getHeight() - pageheight - PAGE_INSET_Y + pageToolbarHeight - pageheight * 0.025;
        
        // Both panes get identical bounds so that showPage can swap them by visibility alone.
        pagePane.setBounds((int) (leftx + 1), (int) (y + 1), (int) (pagewidth + 1), (int) pageheight);
        calendarPagePane.setBounds((int) (leftx + 1), (int) (y + 1), (int) (pagewidth + 1), (int) pageheight);
        
        int toggleButtonWidth = (int) calendarPageBackgroundToggleButton.getPreferredSize().getWidth();
        int toggleButtonHeight = (int) calendarPageBackgroundToggleButton.getPreferredSize().getHeight();
        
        // getPageToolbarLocation reads the pagePane bounds set just above, so this call has to
        // follow them.
        Point toolbarLocation = getPageToolbarLocation(new Dimension(toggleButtonWidth, toggleButtonHeight));
        
        // Right-aligns the toggle button with the page's right edge.
        calendarPageBackgroundToggleButton.setBounds((int)(leftx + pagewidth - calendarPageBackgroundToggleButton.getPreferredSize().getWidth()), toolbarLocation.y, toggleButtonWidth, toggleButtonHeight);
        
        // Top
        Dimension calendarBindingDecorationTopDimension = calendarBindingDecorationTop.getPreferredSize();
        // Scales the decoration to the page width while keeping its aspect ratio, e.g. a 1000 x 60
        // image on a 500 px page gets height 60 / 2 = 30.
        int scaledHeight = (int)(calendarBindingDecorationTopDimension.height / (calendarBindingDecorationTopDimension.width / pagewidth));
        
        calendarBindingDecorationTop.setBounds((int) (leftx + 1), (int) (y + 1), (int) pagewidth, scaledHeight);
        
        // Bottom
        Dimension calendarBindingDecorationBottomDimension = calendarBindingDecorationBottom.getPreferredSize();
        scaledHeight = (int)(calendarBindingDecorationBottomDimension.height / (calendarBindingDecorationBottomDimension.getWidth() / pagewidth));

        // Places the lower decoration flush with the page's bottom edge.
        calendarBindingDecorationBottom.setBounds((int) (leftx + 1), (int) (pageheight + y + 1 - scaledHeight), (int) pagewidth, scaledHeight);
        
        // The thumbnail column starts 20 px to the right of the page, and the events list starts
        // 20 px after that column.
        int topBottomButtonsLeft = (int) (leftx + pagewidth + 20);
        int topBottomButtonsWidth = (int)radioPanel.getPreferredSize().getWidth();
        
        radioPanel.setLocation(topBottomButtonsLeft, (int)(y + 1));
        radioPanel.setSize(radioPanel.getPreferredSize());
        // The top/bottom switch has no meaning on the cover, page 1.
        radioPanel.setVisible(currentPageNo != 1);
        
        // The month name sits in a 40 px strip that starts 45 px above the page.
        monthNameLabel.setBounds(new Rectangle((int)(leftx), (int)(y - 45), (int)pagewidth, 40));
        allEventsListPanel.setLocation(topBottomButtonsLeft + topBottomButtonsWidth + 20, (int)(y + 1));
        allEventsListPanel.setSize(allEventsListPanelWidth, calendarPagePane.getHeight());
        
        validate();
    }
    
    /**
     * Needs a non-null project because it reads the project name to build the proxy folder path.
     */
    public void setCalendarProject(CalendarProject calendarProject) {
    	this.calendarProject = calendarProject;
    	projectPhotoProxyFolder = new File(Utilities.getProjectProxyDir(calendarProject.getProject().getName()));
    	calendarPagePane.setCalendarProject(calendarProject);
    }
    
    public CalendarPageView(MainWindow mainWindow, int monthNavToolbarHeight) {
    	MONTH_NAV_TOOLBAR_HEIGHT = monthNavToolbarHeight;
    	
        currentPageNo = 1;
        this.hasNeverBeenDisplayed = true;

        // Null layout: setPagesSize sets every child's bounds by hand.
        setLayout(null);

        pagePane = new PagePane(Color.BLACK, true);
        // Both panes start hidden; showPage decides which one is visible.
        pagePane.setVisible(false);
        add(pagePane);
        
        calendarPagePane = new CalendarPagePane(this);
        calendarPagePane.setVisible(false);
        add(calendarPagePane);
        
    	calendarPageBackgroundToggleButton = new JButton(Resource.BUNDLE.getString("CALENDAR_ADD_BACKGROUND_BUTTON"));
    	Font font = FontBook.getFont("Liberation Sans", 16);
    	calendarPageBackgroundToggleButton.setUI(new FlatButtonUI(Application.COLOR_BUTTONS_BACKGROUND, Application.COLOR_BUTTONS_BACKGROUND_ROLL, Application.COLOR_BUTTONS_BACKGROUND_CLICK, font, Application.COLOR_BUTTONS_BORDER, Application.COLOR_BUTTONS_BORDER, 1));
		
    	calendarPageBackgroundToggleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				calendarPageBackgroundToggleButtonClicked();
			}
    	});
        
    	// calendarProject is still null here, so the button keeps its initial "add background"
    	// text until a project is set.
    	updateCalendarPageBackgroundToggleButton();
    	
    	calendarPageBackgroundToggleButton.setVisible(false);
        add(calendarPageBackgroundToggleButton);
        
        BufferedImage imageCalendarBindingTop = Application.getBufferedImageResource("anneaux_calendrier_bas", "png");
        
        if (imageCalendarBindingTop != null) {
	        calendarBindingDecorationTop = new StretchedImagePanel(imageCalendarBindingTop);
	        calendarBindingDecorationTop.setVisible(false);
	        add(calendarBindingDecorationTop);
	        // Z-order 0 puts the decoration in front of the page panes so it overlays the page
	        // edge.
	        setComponentZOrder(calendarBindingDecorationTop, 0);
        }
        
        BufferedImage imageCalendarBindingBottom = Application.getBufferedImageResource("anneaux_calendrier_haut", "png");
        
        if (imageCalendarBindingBottom != null) {
	        calendarBindingDecorationBottom = new StretchedImagePanel(imageCalendarBindingBottom);
	        calendarBindingDecorationBottom.setVisible(false);
	        add(calendarBindingDecorationBottom);
	        setComponentZOrder(calendarBindingDecorationBottom, 0);
        }
        
        // One glass pane is created up front and reused for every day that gets opened.
        dayEventEditorGlassPane = new DayEventEditorGlassPane(mainWindow, this, calendarPagePane);
        
        calendarPagePane.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Clicks outside any day cell give null and are ignored.
				Calendar dayClicked = calendarPagePane.getDayFromCoordinates(e.getX(), e.getY());
				
				if (dayClicked != null) {
					openDayEventEditorGlassPane(dayClicked);
				}
			}
        });
		
		UI.setOpaqueOnAllChildComponents(this, false);
		
		viewTopPageRadio = new JRadioButton("Top") ;
		viewBottomPageRadio = new JRadioButton("Bottom") ;
		
		
		viewTopPageRadio.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onViewTopPage();
			}
		});

		viewBottomPageRadio.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onViewBottomPage();
			}
		});

		// The initial state is the top view, matching currentPageNo = 1.
		viewTopPageRadio.setSelected(true);
		isViewBottomPage = false;
		
	  //Group the radio buttons.
		buttonGroup = new ButtonGroup();
	    buttonGroup.add(viewTopPageRadio);
	    buttonGroup.add(viewBottomPageRadio);
		
		radioPanel = Box.createVerticalBox(); //use BoxLayout
		radioPanel.setOpaque(false);
	
		Box radioButtonsBox = Box.createHorizontalBox();
		
		radioButtonsBox.add(viewTopPageRadio);
	    radioButtonsBox.add(viewBottomPageRadio);
	    
	    radioPanel.add(radioButtonsBox);
		
		// The thumbnail containers act as buttons: a press switches the view, and mouse moves are
		// forwarded to the parent through mouseMovedOverPhoto.
		viewTopPageImageContainer = new JPanel();
		viewTopPageImageContainer.setOpaque(false);
		viewTopPageImageContainer.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		
		viewBottomPageImageContainer = new JPanel();
		viewBottomPageImageContainer.setOpaque(false);
		viewBottomPageImageContainer.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		
		radioPanel.add(viewTopPageImageContainer);
		radioPanel.add(viewBottomPageImageContainer);
		
		viewTopPageImageContainer.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				onViewTopPage();
			}
		});
		
		viewTopPageImageContainer.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				mouseMovedOverPhoto(e);
			}
		});
		
		viewBottomPageImageContainer.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				onViewBottomPage();
			}
		});
		
		viewBottomPageImageContainer.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				mouseMovedOverPhoto(e);
			}
		});
		
		// With no book yet this builds blank thumbnails, so the panels exist before anything
		// highlights them; highlighting does nothing while currentPageNo is 1.
		refreshTopBottomButtons();
		
		highlightTopBottomButtons();
		
		add(radioPanel);

		monthNameLabel = new JLabel();
		monthNameLabel.setVisible(false);
		add(monthNameLabel);
		
		// Emptied and refilled by refreshAllEventsList.
		allEventsListPanel = new JPanel(new BorderLayout());
		add(allEventsListPanel);
		
    }
    
    private void refreshTopBottomButtonsLater() {
    	// This is a hack to refresh the photos of the "top"/"bottom" buttons.
    	// We first refresh them immediately, then by putting the second call in
    	// swing not-in-progress-update pipeline, it will actually run a little after
    	// the current page and calendar pages are updated, and fix the later updating
    	// of the "top"/"bottom" photos.
    	highlightTopBottomButtons();
    	
    	SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
		    	refreshTopBottomButtons();
			}
    	});
    }
    
    /**
     * Builds 150 x 115 thumbnails of the current month's top and bottom pages; they are blank with
     * no book or on the cover. For current page 5 the pair is 4 and 5, and for current page 4 it
     * is also 4 and 5.
     */
    private void refreshTopBottomButtons() {
    	int IMAGE_WIDTH = 150;
        int IMAGE_HEIGHT = 115;
    	
    	BufferedImage imageTop;
    	BufferedImage imageBottom;
    	
    	if (book == null || this.currentPageNo <= 1) {
    		imageTop = GraphicsUtil.createCompatibleImage(IMAGE_WIDTH, IMAGE_HEIGHT);
    		imageBottom = GraphicsUtil.createCompatibleImage(IMAGE_WIDTH, IMAGE_HEIGHT);
    	}
    	else {
    		int currentPageNo = this.getCurrentPageNo();
    		
    		int topPageNumber;
    		int bottomPageNumber;
    		
    		if (isEven(currentPageNo)) {
    			// currentPageNo is for the top page
    			topPageNumber = currentPageNo;
    			bottomPageNumber = currentPageNo + 1;
    		}
    		else {
    			// currentPageNo is for the bottom page
    			topPageNumber = currentPageNo - 1;
    			bottomPageNumber = currentPageNo;    			    			
    		}
    		
    		// A throwaway window passed to createPageProxy for rendering both thumbnails.
    		JWindow window = new JWindow();
    		
    		imageTop = Utilities.createPageProxy(null, book.getPage(topPageNumber), IMAGE_WIDTH, 
    				IMAGE_HEIGHT, window, PagePrint.RenderOption.QUALITY, true, true);

    		imageBottom = Utilities.createPageProxy(null, book.getPage(bottomPageNumber), IMAGE_WIDTH, 
    				IMAGE_HEIGHT, window, PagePrint.RenderOption.QUALITY, true, true);
    		
    	}
    	
    	// Top Page Button
		viewTopPageImageContainer.removeAll();
		
		viewTopPageImagePanel = new StretchedImagePanel(imageTop);
		viewTopPageImageContainer.add(viewTopPageImagePanel);
		
		// Bottom Page Button
		viewBottomPageImageContainer.removeAll();
		
		viewBottomPageImagePanel = new StretchedImagePanel(imageBottom);
		viewBottomPageImageContainer.add(viewBottomPageImagePanel);
		
		highlightTopBottomButtons();
    	
    	repaint();	
    }
    
    /**
     * Orange 2 px line around the selected thumbnail and a 2 px empty border around the other, so
     * both keep the same size; nothing changes on the cover.
     */
    private void highlightTopBottomButtons() {
        if (currentPageNo > 1) {
        	if (this.isViewBottomPage()) {
        		viewTopPageImagePanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        		viewBottomPageImagePanel.setBorder(BorderFactory.createLineBorder(new Color(242, 98, 46), 2));
        	}
        	else {
        		viewTopPageImagePanel.setBorder(BorderFactory.createLineBorder(new Color(242, 98, 46), 2));
        		viewBottomPageImagePanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        	}
        }
    	
    }
    
    /**
     * Casts the parent to EditCalendarView without checking, so it must only be called while
     * hosted there. The editor height is the parent height minus the photo tray plus the parent's
     * y, e.g. 800 - 150 + 60 = 710.
     */
    public void openDayEventEditorGlassPane(Calendar dayClicked) {
    	int photoTrayHeight = ((EditCalendarView)getParent()).getPhotoTrayHeight();
    	
    	Dimension size = getSize();
    	
    	int y = getParent().getY();
    	
    	dayEventEditorGlassPane.open(calendarProject, 
    			dayClicked, 
    			new Dimension((int)size.getWidth(), (getParent().getHeight() - photoTrayHeight) + y),
    			projectPhotoProxyFolder);
    }
    
    /**
     * Replaces the project, then rebuilds the events list and the thumbnails that depend on it.
     */
    public void updateCalendarProject(CalendarProject newCalendarProject) {
    	setCalendarProject(newCalendarProject);
    	refreshAllEventsList();
    	refreshTopBottomButtonsLater();
    	repaint();
    }
    
    public void mouseMovedOverPhoto(MouseEvent mousePhotoEvent) {
		if (getParent() instanceof EditCalendarView) {
			EditCalendarView editBookView = (EditCalendarView)getParent();

			// Converts the event into the parent's coordinates, because onMouseMoved takes
			// parent-relative positions.
			MouseEvent bookEvent = SwingUtilities.convertMouseEvent((Component)mousePhotoEvent.getSource(), mousePhotoEvent, editBookView);
			editBookView.onMouseMoved(bookEvent.getX(), bookEvent.getY());
		}

	}
    
    public void onCalendarProjectChanged() {
    	// We just force the calendarpagepane to update.
    	setCalendarProject(calendarProject);
	    repaint();
    }
    
    public void onUserEventViewClicked(Calendar day) {
    	// An event of the list may lie outside the calendar's months: its day cannot be edited here.
    	if (!calendarProject.isDateInMyCalendar(day)) {
    		// The __START__ and __END__ placeholders in the message are replaced with the
    		// calendar's start and end dates.
    		JOptionPane.showMessageDialog(this, Resource.BUNDLE.getString(Resource.CALENDAR_DATE_OUT_OF_RANGE)
    				.replace("__START__", CalendarProject.getYearMonthAndDayDatePrettyString(calendarProject.getStartDate()))
    				.replace("__END__", CalendarProject.getYearMonthAndDayDatePrettyString(calendarProject.getEndDate())));
    		return;
    	}
    	openDayEventEditorGlassPane(day);
    }
    
    /**
     * Page numbers reaching these helpers are at least 1.
     */
    private boolean isOdd(int number) {
    	return ((number % 2) == 1);
    }
    
    private boolean isEven(int number) {
    	return ((number % 2) == 0);
    }
    
    /**
     * Moves from a bottom page to its top partner, e.g. 5 to 4, and leaves the cover alone;
     * showPage then sets the radio button and the flag from the page's parity.
     */
    private void onViewTopPage() {
    	isViewBottomPage = false;
    	if (currentPageNo != 1 && isOdd(currentPageNo))
    		currentPageNo--;
		showPage(currentPageNo, currentMonth);
    }

    /**
     * Moves from a top page to its bottom partner, e.g. 4 to 5.
     */
    private void onViewBottomPage() {
    	isViewBottomPage = true;
    	if (currentPageNo != 1 && isEven(currentPageNo))
    		currentPageNo++;
		showPage(currentPageNo, currentMonth);
    }

    /**
     * Does nothing for the same book; a null book keeps the previous pane bounds.
     */
    public void setBook(Book book) {
        if (this.book != book) {
            this.book = book;

            if (book != null) {
                com.ixvitec.bookdesigner.book.Dimension bookDimension = book.getDimension();

                makePagePaneFitPage(bookDimension.getWidth(), bookDimension.getHeight());
            }
        }
    }
    
    /**
     * Returns the requested number, raised to 1 if it was lower, even when that page was not shown
     * because it is beyond the page count. With no book it hides the panes and decorations and
     * changes nothing else.
     */
    public int showPage(int newPageNo, int currentMonth) {
    	if (this.inShowPage) {
    		// Prevent recursive calls.
    		return newPageNo;
    	}
    	
    	inShowPage = true;
    	
		try {
			if (book == null) {
	            pagePane.setVisible(false);
	            calendarPagePane.setVisible(false);
	            calendarPageBackgroundToggleButton.setVisible(false);
	            calendarBindingDecorationTop.setVisible(false);
	            calendarBindingDecorationBottom.setVisible(false);
	            return newPageNo;
	        }
	
			// Zero or negative numbers fall back to the cover.
			if (newPageNo < 1)
				newPageNo = 1;
			
			int pageCount = book.getPageCount();
			
			// && binds tighter than ||, so a page is accepted when it is in range or when this is
			// the first display.
			if (newPageNo >= 1 && newPageNo <= pageCount || hasNeverBeenDisplayed) {
				currentPageNo = newPageNo;
				this.currentMonth = currentMonth;
				hasNeverBeenDisplayed = false;
		
				Page page = book.getPage(newPageNo);
				
				// Odd pages other than the cover are month grids: the calendar pane and the
				// background toggle are shown, only the top decoration is visible, and the
				// decorator tabs drawer is told to hide.
				if (newPageNo % 2 != 0 && newPageNo != 1) {
					viewBottomPageRadio.setSelected(true);
					isViewBottomPage = true;
					
					// Odd, so it's a page for a current month, not the cover.
					pagePane.setVisible(false);
					calendarPagePane.setVisible(true);
					calendarPageBackgroundToggleButton.setVisible(true);
					calendarBindingDecorationTop.setVisible(true);
		    		calendarBindingDecorationBottom.setVisible(false);
		    		calendarPagePane.setPage(page);
		    		EventBusService.instance().publishLaterToSwing(new Event(Event.EventTypes.hideDecoratorTabsDrawer, null));
				}
				else {
					viewTopPageRadio.setSelected(true);
					isViewBottomPage = false;
					
					// Even page or the cover.
					pagePane.setVisible(true);
					calendarPagePane.setVisible(false);
					calendarPageBackgroundToggleButton.setVisible(false);
					
					// The cover shows the top decoration, while even month pages show the bottom
					// one instead.
					if (currentPageNo == 1) {
						calendarBindingDecorationTop.setVisible(true);
			    		calendarBindingDecorationBottom.setVisible(false);
					}
					else {
						calendarBindingDecorationTop.setVisible(false);
						calendarBindingDecorationBottom.setVisible(true);
					}
					
					pagePane.setPage(page);
					EventBusService.instance().publishLaterToSwing(new Event(Event.EventTypes.showDecoratorTabsDrawer, null));
				}
				
				showMonthNameLabel();
				
				radioPanel.setVisible(currentPageNo != 1);
				refreshAllEventsList();
				repaint();
				// Rebuilds the thumbnails after the page panes have been updated; see
				// refreshTopBottomButtonsLater.
				refreshTopBottomButtonsLater();
			}
			
		}
		finally {
			// Runs on every path, including the no-book and rejected-page ones, and clears the
			// guard so later calls are not blocked.
			updateCalendarPageBackgroundToggleButton();
			inShowPage = false;
		}
		
        return newPageNo;
    }
    
    /**
     * Hidden in the bottom view; month -1 shows the cover string, and any other index is formatted
     * from calendarProject as year and month.
     */
    private void showMonthNameLabel() {
		if (isViewBottomPage()) {
			monthNameLabel.setVisible(false);
		}
		else {
			String monthNameString = Resource.BUNDLE.getString("CALENDAR_COVER_STRING");

			if (currentMonth != -1) {
				monthNameString = CalendarProject.getYearAndMonthDateString(calendarProject.getDateFromMonthIndex(currentMonth));
			}
			
			Font font = FontBook.getFont("Liberation Sans", 24);
			monthNameLabel.setFont(font);
			monthNameLabel.setText(monthNameString);
			monthNameLabel.setHorizontalAlignment(SwingConstants.CENTER);
			monthNameLabel.setVerticalAlignment(SwingConstants.CENTER);

			monthNameLabel.setVisible(true);
		}
		
    }
    
    private void refreshAllEventsList() {
		// A new form is built on every refresh and replaces whatever the panel held before.
		allEventsListForm = new AllEventsListForm();
		allEventsListForm.init(calendarProject, this, projectPhotoProxyFolder);
		
		allEventsListPanel.removeAll();
		allEventsListPanel.add(allEventsListForm.getMainPanel(), BorderLayout.CENTER);
		
    }

    public boolean updatePage(Integer pageno) {
        // Animates the change and uses no completion listener.
        return updatePage(pageno, true, null);
    }

    /**
     * Redraws only the current page, in whichever pane is visible; -1, any other page number, or
     * having no book returns false. The caller's listener runs after the thumbnail refresh is
     * scheduled.
     */
    public boolean updatePage(Integer pageno, boolean animateTransition, final PagePane.UpdatePageCompletedListener listener) {
        if (book == null)
            return false;

        int no = pageno.intValue();

        if (no != -1 && no == currentPageNo) {
        	boolean res = true;
        	
        	if (isViewBottomPage()) {
	            res &= calendarPagePane.updatePage(book.getPage(no), animateTransition, new PagePane.UpdatePageCompletedListener() {
	            	public void updatePageCompleted() {
	            		refreshTopBottomButtonsLater();
	            		if (listener != null)
	            			listener.updatePageCompleted();
	            	}
	            });
        	}
        	else {
	            res &= pagePane.updatePage(book.getPage(no), animateTransition, new PagePane.UpdatePageCompletedListener() {
	            	public void updatePageCompleted() {
	            		refreshTopBottomButtonsLater();
	            		if (listener != null)
	            			listener.updatePageCompleted();
	            	}
	            });
        	}

            return res;
        }
        else {
            return false;
        }
    }
    
    public int getCurrentPageNo() {
    	return currentPageNo;
    }
    
    /**
     * Flips the month's original-background flag, updates the button text, then runs
     * UPDATE_UI_PAGE_CONTENT for the current page so it is redrawn; nothing happens while
     * currentMonth is -1.
     */
    public void calendarPageBackgroundToggleButtonClicked() {
    	if (currentMonth != -1) {
	    	boolean usingOriginalBackground = calendarProject.isUsingMonthOriginalBackgroundImage(currentMonth);
	    	
	    	if (usingOriginalBackground) {
	    		calendarProject.setUseMonthOriginalBackgroundImage(currentMonth, false);
	    	}
	    	else {
	    		calendarProject.setUseMonthOriginalBackgroundImage(currentMonth, true);
	    	}
	    	
	    	updateCalendarPageBackgroundToggleButton();
	    	
	    	CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{currentPageNo});
    	}
    }
    
    /**
     * The label offers "remove" while the original background is in use and "add" otherwise; it is
     * left as it is with no project or with month -1.
     */
    public void updateCalendarPageBackgroundToggleButton() {
    	if (currentMonth != -1 && calendarProject != null) {
	    	boolean usingOriginalBackground = calendarProject.isUsingMonthOriginalBackgroundImage(currentMonth);
	    	
	    	if (usingOriginalBackground) {
	    		calendarPageBackgroundToggleButton.setText(Resource.BUNDLE.getString("CALENDAR_REMOVE_BACKGROUND_BUTTON"));
	    	}
	    	else {
	    		calendarPageBackgroundToggleButton.setText(Resource.BUNDLE.getString("CALENDAR_ADD_BACKGROUND_BUTTON"));
	    	}
    	}
    }
    
    /**
     * Needs a book. From the cover it goes to page 2 and month 1; otherwise it steps one month,
     * two pages, only if that page exists. With 10 pages, 8 goes to 10 but 9 stays put. Returns
     * the page now current.
     */
    public int goToNextPage() {
		int numberOfPages = book.getPageCount();
		
		if (currentPageNo == 1) {
			showPage(2, 1);
		}
		else if (currentPageNo + 2 <= numberOfPages) {
			showPage(currentPageNo + 2, currentMonth + 1);
		}
		
		return currentPageNo;
	}

	/**
	 * Page 2 goes back to the cover with month 0; otherwise it steps back two pages and one month
	 * while the result is above 0, e.g. 5 goes to 3.
	 */
	public int goToPreviousPage() {
		if (currentPageNo == 2) {
			showPage(1, 0);
		}
		else if (currentPageNo - 2 > 0) {
			showPage(currentPageNo - 2, currentMonth - 1);
		}
		
		return currentPageNo;
	}
	
	/**
	 * Clears the hover state on both panes, whichever one is visible.
	 */
	public void resetMouseOverFlags() {
        if (pagePane != null) {
            pagePane.mouseOverPage(false);
        }
        
        if (calendarPagePane != null) {
            calendarPagePane.mouseOverPage(false);
        }
    }

    /**
     * Right-aligns the toolbar with the pagePane's border edge, e.g. x 151, width 558, border 5
     * and toolbar width 100 give 151 + 558 - 100 + 5 = 614.
     */
    public Point getPageToolbarLocation(Dimension toolbarSize) {
        int borderw = borderWidth(pagePane.getWidth());
        Point pos = new Point(pagePane.getX() + pagePane.getWidth() - toolbarSize.width + borderw, getPageToolbarY(pagePane, toolbarSize, borderw));
        return pos;
    }

    public Dimension getPageToolbarSize(Dimension preferredDimension) {
        return new Dimension(pagePane.getWidth(), (int) preferredDimension.getHeight());
    }

    /**
     * Places the toolbar above the pane's top, clear of the border plus a 4 px gap, e.g. 100 - 30
     * - 1 - 5 - 3 = 61.
     */
    private int getPageToolbarY(PagePane pagePane, Dimension toolbarSize, int borderw) {
        return pagePane.getY() - toolbarSize.height - 1 - borderw - 3;
    }

    /**
     * Only answers for the current page, and always asks pagePane, even in the bottom view.
     */
    public PageElementUI getPageElementUI(int pageNumber, int elementId) {
        if (currentPageNo == pageNumber)
            return pagePane.getPageElementUI(pageNumber, elementId);
        else
            return null;
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;

        // With no book the whole panel is filled with the application background and nothing else
        // is drawn.
        if (book == null) {
            g2d.setPaint(Drawing.getBackgroundPaint());
            g2d.fillRect(0, 0, getWidth(), getHeight());
            return;
        }

        Rectangle rb = pagePane.getBounds();

        int borderw = borderWidth(rb.width);

        rb.grow(borderw, borderw);
    }

    /**
     * The month label stays visible only while pagePane is visible and the empty caption is not
     * shown.
     */
    public void showEmptyCaption(boolean show) {
        if (pagePane != null) {
            pagePane.showEmptyCaption(show);
            if (pagePane.isVisible()) {
            	monthNameLabel.setVisible(!show);
            }
            else {
            	monthNameLabel.setVisible(false);
            }
        }
    }

    /**
     * Ignored in the bottom view and while a drag is already active, and only starts when the page
     * allows layout changes. The drop toolbar goes at index 0, in front of the rest, just below
     * the page and right-aligned, and is pulled up if it would pass the panel's bottom.
     */
    public void onDragPhotoStart() {
    	if (isViewBottomPage())
    		return;
    	
        if (!isDraggingPhoto) {
            if (pagePane.getPage() != null && pagePane.getPage().isLayoutChangesAllowed()) {
                isDraggingPhoto = true;
                try {
                    dropToolbar = new PageDropTargetToolbar(pagePane);

                    dropToolbar.setOpaque(false);
                    add(dropToolbar, 0);
                    Rectangle rb = pagePane.getBounds();
                    int y = rb.y + rb.height + 5;
                    int height = (int) dropToolbar.getPreferredSize().getHeight();

                    if (y + height > getHeight())
                        y = getHeight() - height;

                    dropToolbar.setBounds(rb.x + rb.width - (int) dropToolbar.getPreferredSize().getWidth(), y,
                            (int) dropToolbar.getPreferredSize().getWidth(), height);
                } catch (IllegalArgumentException e) {
                    // isDraggingPhoto stays true after this failure, so no retry happens until
                    // onDragPhotoEnd.
                    dropToolbar = null;
                }

                repaint();
            }
        }
    }

    /**
     * Removes the drop toolbar only if it was created, and ends the drag so the next
     * onDragPhotoStart can add one again.
     */
    public void onDragPhotoEnd() {
        if (isDraggingPhoto) {
            isDraggingPhoto = false;
            if (dropToolbar != null) {
                remove(dropToolbar);
            }
            repaint();
        }
    }
    
}
