/*
 * Hosts the book editing area: a BorderLayout panel that puts a single-page view, a two-page
 * spread view or a scrollable all-pages grid in its center, with a navigation panel above and the
 * photo tray below. The navigation panel stacks a customization combo box (switch, add, remove,
 * rename book versions), a page drop list with previous/next/add buttons, and a two/four/six page
 * view toolbar. Page moves from buttons, arrow keys and the drop list become CommandFactory
 * GO_TO_PAGE commands. The overridden view methods (setBook, show, showPage, goAt, updatePage and
 * others) swap and update the views and keep both combo boxes in step. They share the fields
 * pageView, book, project and navPagelist, and setBook is meant to run before show.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CoverInfo;
import com.ixvitec.bookdesigner.book.CustomCover;
import com.ixvitec.bookdesigner.book.Jacket;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.enums.EnumPageView;
import com.ixvitec.bookdesigner.events.Event;
import com.ixvitec.bookdesigner.gui.dialog.AddCustomizationDialog;
import com.ixvitec.bookdesigner.gui.dialog.CustomizationLearnMore;
import com.ixvitec.bookdesigner.gui.dialog.RemoveCustomizationDialog;
import com.ixvitec.bookdesigner.gui.dialog.RenameCustomizationDialog;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.ProjectManager;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.gui.ListCellWithSeparatorRenderer;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * JPanel that contains several sub-panels that depends to the context
 * and that displays book page(s). 
 *
 */
public class EditBookView extends EditBookViewBase {

	private static final Logger logger = Log.getLogger();

	static final int TOOLBAR_HEIGHT = 29;
	static final int PREVIEW_BUTTON_REPEAT_DELAY = 10 * 1000; // 10 seconds

	private static final int PROJECT_NAME_MAX_DISPLAY_LENGTH = 25;

	private static final String ON = "on";
	private static final String OFF = "off";

	// Views
	private SinglePageView singlePageView;
	private TwoPageView twoPageView; // Left and/or Right page panels
	/**
	 * Left page of the spread that was shown when goAt switched to the all-pages grid;
	 * twoPagesView returns to this page.
	 */
	private int twoPageViewLeftPageNo;
	private AllPagesView allPagesView;

	/**
	 * Which view is in the center. selectView sets it only after the components are placed, and
	 * most of the view methods branch on it.
	 */
	private EnumPageView pageView;
	private JTabbedPane photoTrayTabbedPane;

	private Project project;
	private Book book;
	
	/**
	 * Layout of the all-pages grid chosen on the view toolbar; twoPages means the spread view
	 * rather than a grid.
	 */
	private enum SelectedView {
		twoPages,
		fourPages,
		sixPages;
	}

	/**
	 * Set by goAt and by the view toolbar handlers, so the toolbar buttons can skip switching to
	 * the view already shown.
	 */
	private SelectedView currentView;
	/**
	 * Last jacket and custom cover parts passed to setBookColor; selectBookInternal reapplies them
	 * when switching to another book version.
	 */
	private Jacket.Part currentJacketPart = Jacket.Part.front;
	private CustomCover.Part currentCustomCoverPart = CustomCover.Part.front;

	// Navigation panels, Page navigation
	private JPanel navPanel;
	private JPanel customizationToolbar;
	private JPanel navToolbar;
	private JPanel viewToolbar;
	private JComboBox navPageDropList;
	/**
	 * Array backing the page drop list model. getLeftNavPageList compares the selected item to
	 * these entries by reference, so updateNavToolbar always replaces the array and the model
	 * together.
	 */
	private String[] navPagelist;
	
	// Photo Page Toolbar Manager
	private PageToolbarManager pageToolbarMgr;

	private JButton previousPageButton;
	private JButton nextPageButton;
	private JButton addPageLabel;

	/**
	 * Lists the base book, then each customization, then four action items last: create, remove,
	 * rename and about. onCustomizationsItemSelected finds the actions by their distance from the
	 * end of the list.
	 */
	private JComboBox customizationsComboBox;

	public PageToolbarManager getPageToolbarMgr() {
		return pageToolbarMgr;
	}
	
	public JPanel getCustomizationToolbar() {
		return customizationToolbar;
	}
	/**
	 * Creates the toolbar for switching between the two, four and six pages views.
	 */
	private JPanel createViewToolbar() {

		JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		toolbar.setVisible(false);
		toolbar.setOpaque(false);
		
		/* TWO PAGES */
		JButton button = UI.createFlatButton(new ImageIcon (Application.getImageResource("24_xtwo", "png")), new ImageIcon (Application.getImageResource("24_xtwo_roll", "png")), new ImageIcon (Application.getImageResource("24_xtwo_click", "png")), Resource.BUNDLE.getString("VIEW_TOOLBAR_TWO_PAGES_BUTTON"), new ActionListener() {
			// No view check here, because twoPagesView checks currentView itself.
			public void actionPerformed (ActionEvent e) {
				twoPagesView();
			}
		});
		
		toolbar.add (button);
		
		/* FOUR PAGES */
		button = UI.createFlatButton(new ImageIcon (Application.getImageResource("24_xfour", "png")), new ImageIcon (Application.getImageResource("24_xfour_roll", "png")), new ImageIcon (Application.getImageResource("24_xfour_click", "png")), Resource.BUNDLE.getString("VIEW_TOOLBAR_FOUR_PAGES_BUTTON"), new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				if (currentView != SelectedView.fourPages) {
					fourPagesView();
				}
			}
		});
		
		toolbar.add (button);

		/* SIX PAGES */
		button = UI.createFlatButton(new ImageIcon (Application.getImageResource("24_xsix", "png")), new ImageIcon (Application.getImageResource("24_xsix_roll", "png")), new ImageIcon (Application.getImageResource("24_xsix_click", "png")), Resource.BUNDLE.getString("VIEW_TOOLBAR_SIX_PAGES_BUTTON"), new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				if (currentView != SelectedView.sixPages) {
					sixPagesView();
				}
			}
		});
		
		toolbar.add (button);

		toolbar.invalidate();
		
		return toolbar;
	}
	
	/**
	 * Leaves the grid for the spread view: restores quality rendering, asks to go back to the left
	 * page stored in twoPageViewLeftPageNo, then picks the add or next button. Example: with 20
	 * pages and a stored left page of 19, 19 >= 19 shows the add button.
	 */
	private void twoPagesView() {
		if (currentView != SelectedView.twoPages) {
			logger.info("[VIEW] TWO PAGES VIEW");
			currentView = SelectedView.twoPages;

			// TODO : animate
			CommandFactory.execute (EnumCommand.RESTORE_QUALITY_RENDER, null);
			
			// Issues a GO_TO_PAGE AT command instead of changing the view here.
			onNavPageItemSelected(twoPageViewLeftPageNo);
			
			if (twoPageViewLeftPageNo >= book.getPageCount() -1)
				showAddPageButton();
			else
				showNextPageButton();
			
			repaint();
		}
	}
	
	/**
	 * Shrinks the grid cells to 375 x 145, then selects the last drop list item, View all pages.
	 * When this changes the selection, the item listener issues GO_TO_PAGE -1 as it would for a
	 * user choice.
	 */
	private void fourPagesView() {
		logger.info("[VIEW] FOUR PAGES VIEW");
		
		// The wait cursor is reset when selectView next shows the two-page view.
		setWaitCursor();

		CommandFactory.execute (EnumCommand.DISABLE_QUALITY_RENDER, null);
		
		allPagesView.setPageCellDimension(375, 145);
		setNavPageList(-1);
		// after GO_TO_PAGE -1, which records the six-page view
		currentView = SelectedView.fourPages;
	}

	/**
	 * Same steps as fourPagesView with smaller 240 x 90 cells; here currentView is set before the
	 * list selection.
	 */
	private void sixPagesView() {
		setWaitCursor();
		
		currentView = SelectedView.sixPages;

		CommandFactory.execute (EnumCommand.DISABLE_QUALITY_RENDER, null);
		logger.info("[VIEW] SIX PAGES VIEW");
		
		allPagesView.setPageCellDimension(240, 90);
		setNavPageList(-1);
	}
	
	public void resetCursor() {
		setCursor (Application.DEFAULT_CURSOR);
	}

	public void setWaitCursor() {
		setCursor (Application.WAIT_CURSOR);
	}

	/**
	 * Adds two pages after the current spread and moves to them. The confirmation is skipped in
	 * design mode; declining leaves the book unchanged.
	 */
	private void insertPageAtTheEnd() {

		if ( !Application.DESIGN_MODE) {
			int value = JOptionPane.showConfirmDialog (this, Resource.BUNDLE.getString("ADD_PAGE_AT_THE_END_CONFIRM"), Resource.BUNDLE.getString("WARNING"), JOptionPane.YES_NO_OPTION);
			if (value != JOptionPane.YES_OPTION)
				return;
		}
	
		// Falls back to 0 when the left pane holds no page.
		int leftPageNo = 0;

		Page page = twoPageView.leftPagePane.getPage();
		if (page != null)
			leftPageNo = page.getPageNumber();

		CommandFactory.execute (EnumCommand.INSERT_TWO_PAGES, new Object[] {leftPageNo});

		// The count is read after the insert command has run. Example: left page 18 with 22 pages
		// after the insert goes to page 20; if left + 2 is above the count, the view stays on the
		// left page.
		int gotoPageNo = leftPageNo + 2;
		int pageCount = book.getPageCount();
		if (gotoPageNo > pageCount) {
			gotoPageNo = leftPageNo;
		}
		
		CommandFactory.execute (EnumCommand.GO_TO_PAGE, new Object[] {EnumGoToPage.FORCED_AT, new Integer (gotoPageNo)});
	}

	/**
	 * Syncs the drop list to pageno. Unless pageno is -1 (all pages), it enables previous only for
	 * pages >= 0, so previous is disabled on the cover (-2), and shows add instead of next on the
	 * last page.
	 */
	private void setPage (int pageno) {
		// Set the navigation panel
		setNavPageList(pageno);
		
		// Set the state of prev/next buttons
		if (pageno != -1) {
			previousPageButton.setEnabled(pageno >= 0);

			if (pageno >= book.getPageCount()-1) {
				showAddPageButton();
			} else {
				showNextPageButton();
			}
		}
	}

	/**
	 * Next and add share one spot in the nav toolbar; these two methods keep one of them visible
	 * at a time.
	 */
	protected void showAddPageButton() {
		addPageLabel.setVisible(true);
		nextPageButton.setVisible(false);
	}

	protected void showNextPageButton() {
		addPageLabel.setVisible(false);
		nextPageButton.setVisible(true);
	}	
	
	/**
	 * Does nothing without a book. Otherwise it syncs the previous button and the drop list, then
	 * shows all three toolbars.
	 */
	private void showNavToolbar (int pageno) {
		if (book != null) {
			previousPageButton.setEnabled(pageno >= 0);
			setNavPageList(pageno);

			customizationToolbar.setVisible (true);
			customizationToolbar.invalidate();
			
			navToolbar.setVisible (true);
			navToolbar.invalidate();
			viewToolbar.setVisible (true);
		}
	}

	private void hideNavToolbar() {
		customizationToolbar.setVisible (false);
		navToolbar.setVisible (false);
		viewToolbar.setVisible (false);
	}
	
	private JPanel createCustomizationToolbar() {	

		customizationsComboBox = new JComboBox();
		customizationsComboBox.setMaximumRowCount(24);

		// Changes go to onCustomizationsItemSelected, which ignores them while
		// updateCustomizationComboBox rebuilds the model.
		customizationsComboBox.addItemListener( 
				new ItemListener() {

					public void itemStateChanged (ItemEvent e) {
						twoPageView.resetMouseOverFlags();
						onCustomizationsItemSelected (e);
					}
				}
			);
		
		customizationsComboBox.setRenderer(
			new ListCellWithSeparatorRenderer(customizationsComboBox.getRenderer(), false));
		
		JPanel toolbar = new JPanel();
		toolbar.setVisible(false);
		toolbar.setOpaque(false);
	
		toolbar.add (customizationsComboBox);
		toolbar.invalidate();
		
		return toolbar;
	}	
	
	/**
	 * Builds the previous, drop list, next and add controls. The drop list is first filled for 20
	 * pages until setBook gives the real count.
	 */
	private JPanel createNavToolbar() {	

		previousPageButton = UI.createFlatButton(new ImageIcon (Application.getImageResource("24_previous_page", "png")), new ImageIcon (Application.getImageResource("24_previous_page_roll", "png")), new ImageIcon (Application.getImageResource("24_previous_page_click", "png")), Resource.BUNDLE.getString("NAV_TOOLBAR_PREVIOUS_BUTTON"), new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				onPreviousPage();
			}
		});
		
		previousPageButton.setDisabledIcon(new ImageIcon (Application.getImageResource("24_previous_page_disabled", "png")));
	
		nextPageButton = UI.createFlatButton(new ImageIcon (Application.getImageResource("24_next_page", "png")), new ImageIcon (Application.getImageResource("24_next_page_roll", "png")), new ImageIcon (Application.getImageResource("24_next_page_click", "png")), Resource.BUNDLE.getString("NAV_TOOLBAR_NEXT_BUTTON"), new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				onNextPage();
			}
		});
		
		nextPageButton.setDisabledIcon(new ImageIcon (Application.getImageResource("24_next_page_disabled", "png")));
		
		addPageLabel = UI.createFlatButton(new ImageIcon (Application.getImageResource("24_add", "png")), new ImageIcon (Application.getImageResource("24_add_roll", "png")), new ImageIcon (Application.getImageResource("24_add_click", "png")), Resource.BUNDLE.getString("NAV_TOOLBAR_ADD_BUTTON"), new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				insertPageAtTheEnd();
			}
		});

		navPageDropList = new JComboBox();	
		
		navPageDropList.setToolTipText (Resource.BUNDLE.getString("NAV_TOOLBAR_PAGE_DROP_LIST"));
		navPageDropList.setMaximumRowCount(24);
		navPageDropList.addItemListener( 
				new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						// onNavPageItemSelected acts only on SELECTED events, so each selection
						// change causes one navigation.
						twoPageView.resetMouseOverFlags();
						onNavPageItemSelected (e);
					}
				}
			);
		
		navPageDropList.setRenderer(
			new ListCellWithSeparatorRenderer(navPageDropList.getRenderer(), false));
		
		// updateCustomizationComboBox returns early from this call, because the customizations
		// combo is created afterwards in the constructor.
		updateNavToolbar(20);	
		
		JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		toolbar.setVisible(false);
		toolbar.setOpaque(false);
	
		toolbar.add (previousPageButton);
		toolbar.add (navPageDropList);
		toolbar.add (nextPageButton);
		toolbar.add (addPageLabel);
		
		// Starts with next visible and add hidden.
		showNextPageButton();
		
		toolbar.invalidate();
		
		return toolbar;
	}
	
	/**
	 * Page steps go through GO_TO_PAGE commands; focus then moves to the customizations combo and
	 * off the page drop list.
	 */
	private void onPreviousPage() {
		twoPageView.resetMouseOverFlags();
		CommandFactory.execute (EnumCommand.GO_TO_PAGE, new Object[] {EnumGoToPage.PREVIOUS, null});
		customizationsComboBox.requestFocusInWindow();
	}
	
	private void onNextPage() {
		twoPageView.resetMouseOverFlags();
		CommandFactory.execute (EnumCommand.GO_TO_PAGE, new Object[] {EnumGoToPage.NEXT, null});
		customizationsComboBox.requestFocusInWindow();
	}
	
	/**
	 * Set the item list of the Page Naviguation Drop List
	 * Cover
	 * Page 1
	 * ...
	 * View all pages
	 */
	private void updateNavToolbar (int pageCount) {
		// Update navpage list, the Page Drop List
		navPagelist = getNavPageDropList(pageCount);
		// A rebuilt DefaultComboBoxModel starts on item 0 (Cover). The old index is restored when
		// it is still in range, and index 0 needs no restore. In the all-pages view the last item,
		// View all pages, is selected instead.
		int oldIndex = navPageDropList.getSelectedIndex();
		navPageDropList.setModel(new DefaultComboBoxModel(navPagelist));
		
		if (pageView == EnumPageView.ALL_PAGES)
			navPageDropList.setSelectedIndex(navPagelist.length-1);
		else if (oldIndex >= 1 && oldIndex < navPagelist.length) {
			navPageDropList.setSelectedIndex(oldIndex);
		}
		
		// Also called here, so book switches and page count changes refresh both combo boxes.
		updateCustomizationComboBox();
	}
	
	/**
	 * True while updateCustomizationComboBox replaces the model and selection, so the item events
	 * this causes are ignored.
	 */
	private boolean updatingCustomizationsComboBox = false;
	/**
	 * Index of the entry for the shown book. The action items put the selection back to it, and
	 * removeCustomization reads the book name from it.
	 */
	private int currentCustomizationSelectedItemIndex;
	
	private void updateCustomizationComboBox() {
		
		// Returns early when called from createNavToolbar, before createCustomizationToolbar has
		// made the combo.
		if (customizationsComboBox == null)
			return;
		
		// Without a base book or a base name the base label is empty; the current name falls back
		// to the base name when the book has no name.
		String baseProjectName = "";
		if (project != null && project.getBaseBook() != null)
		{
			String name = project.getBaseBookCustomizationName();
			if (name != null)
				baseProjectName = name;
		}

		String currentProjectName = baseProjectName;
		if (book != null)
		{
			String name = book.getCustomizationName();
			if (name != null)
				currentProjectName = name;
		}
		
		// List of custom names, so separators are easier to handle
		List<String> customizationNames = new ArrayList<String>();

		// First item: base book name and (shortened) project name
		String projectName = project.getName();
		// Example: a 30-character project name is shown as its first 25 characters followed by
		// three dots.
		if (projectName.length() > PROJECT_NAME_MAX_DISPLAY_LENGTH)
			projectName = projectName.substring(0, PROJECT_NAME_MAX_DISPLAY_LENGTH) + "...";
		
		// Item 0 stands for the base book and is the only bold item. Unless a customization has
		// exactly this text as its name, choosing it makes selectBook fall back to the base book.
		customizationNames.add(ListCellWithSeparatorRenderer.BOLD_ITEM_PREFIX + baseProjectName + " : " + projectName);
		
		// Customizations follow in project order, at indexes 1 to n.
		if (project != null && project.getBookCustomizations() != null) {
			for (int i=0; i < project.getBookCustomizations().size(); i++) {
				Book customizationBook = project.getBookCustomizations().get(i);
				customizationNames.add( customizationBook.getCustomizationName());
			}
		}

		// The four action items stay last, in this order: create, remove, rename, about.
		// onCustomizationsItemSelected relies on that order.
		customizationNames.add (ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("customization_action_create"));

		/* Enable/Disable remove action */
		if (project != null && project.getCurrentBook() != null && project.getCurrentBook().isBaseBook()) {
			// Remove is shown disabled while the base book is current.
			customizationNames.add(ListCellWithSeparatorRenderer.DISABLED_ITEM_PREFIX + String.format(ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("customization_action_remove"), currentProjectName));
		}
		else {
			customizationNames.add(String.format(ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("customization_action_remove"), currentProjectName));
		}

		customizationNames.add (String.format(ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("customization_action_rename"), currentProjectName));
		customizationNames.add (ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("customization_action_about"));

		updatingCustomizationsComboBox = true;
		
		customizationsComboBox.setModel(new DefaultComboBoxModel(customizationNames.toArray(new String[customizationNames.size()])));
		
		// The base book selects item 0; a customization is selected by its name, which equals its
		// list entry.
		if (book != null) {
			if (book.isBaseBook())
				customizationsComboBox.setSelectedIndex(0);
			else
				customizationsComboBox.setSelectedItem(book.getCustomizationName());
		}
		
		currentCustomizationSelectedItemIndex = customizationsComboBox.getSelectedIndex();
		
		updatingCustomizationsComboBox = false;
	}
	
	/*
	 * @return page No list for the navgation drop list. Array of string
	 */
	private String[] getNavPageDropList (int numberOfPage) {
		
		// One entry per spread, plus Cover, Page 1 and View all pages. Example: 20 pages gives
		// 20/2 + 3 = 13 entries: Cover, Page 1, Pages 2-3 up to Pages 18-19, Page 20 alone because
		// 21 > 20, then View all pages.
		int numberOfItems = (int)(((double)numberOfPage)/2.) + 1 + 1 + 1;
		String[] list = new String [numberOfItems];
		list[0] = Resource.BUNDLE.getString("NAV_TOOLBAR_COVER");
		list[1] = new StringBuffer (Resource.BUNDLE.getString("NAV_TOOLBAR_PAGE")).append ("  1").toString();
		list[numberOfItems-1] = Resource.BUNDLE.getString("NAV_TOOLBAR_VIEW_ALL_PAGES");
		
		// navigation items begin at index 2 to numberOfItems-1. These items must
		// be pairs (e.g. 2-3, 4-5, ...). Pages begin at 2 (page 1 is at index 1)
		int pageno = 2;
		for (int i=2; i<numberOfItems-1; i++) {
			int leftPage = pageno++;
			int rightPage = pageno++;
			
			StringBuffer buf;
			// The last spread is labelled with one page when its right page number is above the
			// count.
			if (rightPage <= numberOfPage) {
				buf  = new StringBuffer (Resource.BUNDLE.getString("NAV_TOOLBAR_PAGES"));
				buf.append("  ").append (leftPage);
				buf.append(" - ").append (rightPage);
			}
			else {
				buf  = new StringBuffer (Resource.BUNDLE.getString("NAV_TOOLBAR_PAGE"));
				buf.append("  ").append(leftPage);
			}

			list[i] = buf.toString();
		}
		
		return list;
	}
	
	/*
	 * Shuld be NavPageDropList.setSelectedIndex(int) but model is a string array, a set selected index
	 * is nto obvious when an oddd number of items appears in the list.
	 */
	private void setNavPageList (int pageno) {
				
		try {
			int selectedIndex = 0;

			if (pageno != -1) {
				// Maps a page to its list index with pageno/2 + 1: 0 gives 1 (Page 1), 2 or 3 give
				// 2 (Pages 2-3), -2 gives 0 (Cover). An index that would reach View all pages is
				// capped at the last spread, and -1 selects View all pages.
				selectedIndex = pageno / 2 + 1;
				if (selectedIndex >= navPagelist.length-1)
					selectedIndex = navPagelist.length-2;
			}
			else
				selectedIndex = navPagelist.length-1;
	
			// A changed selection fires the item listener, which issues a GO_TO_PAGE command. An
			// out-of-range index throws IllegalArgumentException, which is only logged.
			navPageDropList.setSelectedIndex (selectedIndex);
		}
		catch (IllegalArgumentException e) {
			logger.error("setNavPageList - Bad page number: " + e.toString());
		}
	}
	
	/** 
	 * Convert the list No String selected to an integer, or command-based predefine numbers
	 * 
	 * @return
	 * 		>= 0 if item is a left page. e.g. if item = "Pages  2- 3" retuen 2
	 * 		= -1 if the item is 'View All Pages'
	 * 		= -2 if the item is 'Cover'. The book may have no page.
	 */
	private int getLeftNavPageList (String item) {
		
		// Items are matched by reference, which works because the combo model holds these same
		// String objects. Spread index i maps to left page (i-1)*2: index 2 gives 2, index 3 gives
		// 4.
		int lastItemIndex = navPagelist.length-1;
		
		for (int i=2; i<lastItemIndex; i++) {
			if (navPagelist[i] == item) {
				return (i-1) * 2;
			}
		}
		
		// Page 1 maps to 0 and is checked after the spreads.
		if (item == navPagelist[1])
			return 0;
		
		if (item == navPagelist[lastItemIndex])
			return -1;
		
		// Cover maps to -2. An item that matches nothing gives -10, which onNavPageItemSelected
		// ignores.
		if (item == navPagelist[0])
			return -2;
		
		// Should not be here
		return -10;
	}
	
	private void onNavPageItemSelected(ItemEvent e) {
		// A selection change also fires DESELECTED for the previous item, so only SELECTED is
		// handled.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			onNavPageItemSelected (getLeftNavPageList ((String) e.getItem()));
			requestFocus(); // Order to remove focus from the page navigation combo when user changes state
		}
	}

	private void onNavPageItemSelected(int leftPageNo) {
		
		// The values -1 (all pages), -2 (cover) and page numbers >= 0 each become a GO_TO_PAGE AT
		// command; any other value, such as -10, does nothing.
		if (leftPageNo == -1)
			CommandFactory.execute (EnumCommand.GO_TO_PAGE, new Object[] {EnumGoToPage.AT, new Integer (-1)});
		else if (leftPageNo >= 0) {
			logger.info("[PAGES] GO TO PAGE " + leftPageNo);
			CommandFactory.execute (EnumCommand.GO_TO_PAGE, new Object[] {EnumGoToPage.AT, new Integer (leftPageNo)});
		}
		else if (leftPageNo == -2) {
			logger.info("[PAGES] cover (book closed)");
			CommandFactory.execute (EnumCommand.GO_TO_PAGE, new Object[] {EnumGoToPage.AT, new Integer (-2)});
		}
	}
	
	private void onCustomizationsItemSelected (ItemEvent e) {
		if (updatingCustomizationsComboBox)
			return;
		
		if (e.getStateChange() == ItemEvent.SELECTED) {
			
			// Example: with two customizations the list has 7 items: 0 base, 1-2 customizations, 3
			// create, 4 remove, 5 rename, 6 about. Each action opens its dialog and then restores
			// the selection to currentCustomizationSelectedItemIndex, so the action text does not
			// stay selected.
			int itemCount = customizationsComboBox.getItemCount();
			int selectedIndex = customizationsComboBox.getSelectedIndex();
			
			if (selectedIndex == itemCount - 4) {
				// add version
				addCustomization();
				customizationsComboBox.setSelectedIndex (currentCustomizationSelectedItemIndex);
				customizationsComboBox.requestFocusInWindow(); // so user can use the left/right keys
			}
			else
				if (selectedIndex == itemCount - 3) {
					// remove version
					removeCustomization();
					customizationsComboBox.setSelectedIndex (currentCustomizationSelectedItemIndex);
					customizationsComboBox.requestFocusInWindow();
				}
			else {
				if (selectedIndex == itemCount - 2) {
					renameCustomization();
					customizationsComboBox.setSelectedIndex (currentCustomizationSelectedItemIndex);
					customizationsComboBox.requestFocusInWindow();
				}
				else
			if (selectedIndex == itemCount - 1) {
				// about = help
				learnMoreAboutCustomizations();
				customizationsComboBox.setSelectedIndex (currentCustomizationSelectedItemIndex);
				customizationsComboBox.requestFocusInWindow();
			}
			else {
				// Any other item is a book; its name, with the bold prefix removed, is passed to
				// selectBook.
				String selectedName = (String)e.getItem();
				// Replace any '<html><b>' prefix
				selectedName = selectedName.replace(ListCellWithSeparatorRenderer.BOLD_ITEM_PREFIX, "");
				// Switch to book
				logger.info("Switching to customization: " + selectedName);
				selectBook (selectedName);
				customizationsComboBox.requestFocusInWindow();
			}
			}
		}
	}
	
	/**
	 * The dialog is application-modal, so setVisible blocks until it closes; a non-null name then
	 * creates the customization and switches to it.
	 */
	private void addCustomization() {
		AddCustomizationDialog dlg = new AddCustomizationDialog(project);

		Dimension dim = new Dimension(475, 300);
		dlg.setMinimumSize(dim); dlg.setSize(dim); dlg.setTitle("Version");
		UI.centerComponent(dlg, this); // Center on this form
		dlg.setLocation(dlg.getLocation().x, customizationsComboBox.getLocationOnScreen().y + customizationsComboBox.getHeight()); // Position just below to combobox
		dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		dlg.setVisible(true);
		
		String name = dlg.getName();
		if (name != null) {
			CommandFactory.execute (EnumCommand.ADD_BOOK_CUSTOMIZATION, new Object[] {name});
			selectBook (name);
		}
	}

	/**
	 * After the user confirms, removes the book whose entry is at
	 * currentCustomizationSelectedItemIndex, then moves the selection one entry up. Example:
	 * removing index 2 selects index 1, while removing index 1 gives 0, and selectBook(null) falls
	 * back to the base book.
	 */
	private void removeCustomization() {
		RemoveCustomizationDialog dlg = new RemoveCustomizationDialog(book.getCustomizationName());

		Dimension dim = new Dimension(450, 150);
		dlg.setMinimumSize(dim); dlg.setMaximumSize(dim); dlg.setSize(dim);
		UI.centerComponent(dlg, this); // Center on this form
		dlg.setLocation(dlg.getLocation().x, customizationsComboBox.getLocationOnScreen().y + customizationsComboBox.getHeight()); // Position just below to combobox
		dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		dlg.setVisible(true);
		
		if (dlg.isRemove()) {
			int oldSelectedItemIndex = currentCustomizationSelectedItemIndex;
			String selectedName = (String)customizationsComboBox.getItemAt(currentCustomizationSelectedItemIndex);
			// Replace any '<html><b>' prefix
			selectedName = selectedName.replace(ListCellWithSeparatorRenderer.BOLD_ITEM_PREFIX, "");
			
			CommandFactory.execute (EnumCommand.REMOVE_BOOK_CUSTOMIZATION, new Object[] {selectedName});
			
			int newIndex = Math.max(0, oldSelectedItemIndex - 1);
			if (newIndex == 0)
				selectBook (null);
			else {
				String name = (String)customizationsComboBox.getItemAt(newIndex);
				selectBook(name);
			}
		}
	}
	
	/**
	 * Fills the dialog with the current name. Names that fail the folder-name check or are already
	 * in use get a message and change nothing.
	 */
	private void renameCustomization() {
		RenameCustomizationDialog dlg = new RenameCustomizationDialog();

		if (book != null) {	
			if (book.isBaseBook())
				dlg.setName(project.getBaseBookCustomizationName());
			else
				dlg.setName(book.getCustomizationName());
		}
		
		Dimension dim = new Dimension(475, 150);
		dlg.setMinimumSize(dim); dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL); dlg.setSize(dim);
		UI.centerComponent(dlg, this); // Center on this form
		dlg.setLocation(dlg.getLocation().x, customizationsComboBox.getLocationOnScreen().y + customizationsComboBox.getHeight()); // Position just below to combobox
		dlg.setVisible(true);
		
		String name = dlg.getName();
		if (name != null)
		{
			boolean nameAccepted = ProjectManager.isValidFolderName(name);
			if (!nameAccepted)
			{
              logger.error("Invalid book name '" + name + "'");
              JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("START_INVALID_BOOK_VERSION_NAME"), null, JOptionPane.INFORMATION_MESSAGE);
              return;
			}
			
            boolean nameIsUnique = project.isCustomizationNameUnique(name);
            if(!nameIsUnique) {
              logger.error("Project name already exists '" + name + "'");
              JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("CUSTOMIZATION_NAME_ALREADY_EXISTS"), null, JOptionPane.INFORMATION_MESSAGE);
              return;
            }

            CommandFactory.execute (EnumCommand.RENAME_BOOK_CUSTOMIZATION, new Object[] {name});
			// When the new name matches no customization, selectBook falls back to the base book.
			selectBook(name);
		}
	}

	private void learnMoreAboutCustomizations() {
		
		CustomizationLearnMore dlg = new CustomizationLearnMore(null);
		dlg.pack();
		UI.centerComponent(dlg, this); // Center on this form
		// Centered horizontally, at the top of the screen; nothing changes after the dialog
		// closes.
		dlg.setLocation(dlg.getLocation().x, 0); // Position at the top
		dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		dlg.setVisible(true);
	}
	
	/** Select the book customization to display; falls back to the base book */
	@Override
	public void selectBook (String selectedName) {
		// Always reads the two-page view's page, whatever view is shown, so the other book opens
		// at the same place.
		int currentPageNumber = twoPageView.getCurrentPageNo();
	
		// The first customization with an equal name wins; null or an unknown name selects the
		// base book.
		for (Book b : project.getBookCustomizations()) {
			if (b.getCustomizationName().equals(selectedName)) {
				selectBookInternal (currentPageNumber, b);
				return;
			}
		}

		selectBookInternal (currentPageNumber, project.getBaseBook());
	}

	private void selectBookInternal (int currentPageNumber, Book b) {
		
		int pageCount = b.getPageCount();
		// Example: switching from page 30 to a book with 24 pages opens at page 24; the cover (-2)
		// stays -2, since min keeps the smaller value.
		int gotoPage = Math.min(currentPageNumber, pageCount);
		
		// setBook runs first, so the views, the nav lists and the project's current book belong to
		// b before the cover and page are applied.
		setBook (b);
		
		String coverId = b.getCover();
		// A book with no cover id uses the first entry of CoverInfo.COVER_LIST.
		if (coverId == null || coverId.length() == 0)
			coverId = CoverInfo.COVER_LIST[0].getId();
		
		CoverInfo coverInfo = CoverInfo.getCoverForId(coverId);
		
		// Jacket books and custom cover books get the part last remembered for their kind; other
		// books pass no part.
		if (b.isJacket())
			setBookColor(coverInfo, currentJacketPart, null);
		else
			if (b.isCustomCover())
				setBookColor(coverInfo, null, currentCustomCoverPart);
			else
				setBookColor(coverInfo, null, null);
			
		CommandFactory.execute (EnumCommand.GO_TO_PAGE, new Object[] {EnumGoToPage.FORCED_AT, new Integer (gotoPage)});

		if (b.isJacket())
			twoPageView.changeCover(coverInfo, currentJacketPart, null);
		else
			if (b.isCustomCover())
				twoPageView.changeCover(coverInfo, null, currentCustomCoverPart);
			else
				twoPageView.changeCover(coverInfo, null, null);
	}
	
	void onMouseMoved(int x, int y) {
		// Mouse moves are passed on only in the two-page view, where the page toolbar manager is
		// attached.
		if (pageView == EnumPageView.TWO_PAGE) { // TODO: in the 2 pages view
			pageToolbarMgr.onMouseMoved (x, y); // redirect MouseMoved to the page toolbar manager
		}
	}

	private void selectView (EnumPageView pageView) {

		// Clears the panel and re-adds the components of the requested view. An unsupported or
		// null view throws before pageView is updated.
		removeAll();
		
		if (pageView == EnumPageView.SINGLE_PAGE) {
			
			// The decorator tabs drawer is shown for the page views and hidden for the grid,
			// through the event bus.
			EventBusService.instance().publishLaterToSwing(new Event(Event.EventTypes.showDecoratorTabsDrawer, null));
			
			add (singlePageView, BorderLayout.CENTER);
			add (photoTrayTabbedPane, BorderLayout.SOUTH);
		}
		else if (pageView == EnumPageView.TWO_PAGE) {
			
			EventBusService.instance().publishLaterToSwing(new Event(Event.EventTypes.showDecoratorTabsDrawer, null));
			
			resetCursor();
			add (navPanel, BorderLayout.NORTH);
			add (twoPageView, BorderLayout.CENTER);
			add (photoTrayTabbedPane, BorderLayout.SOUTH);
			
			repaint();

			if (allPagesView != null)
				allPagesView.releasePageSwingComponents(); // reduce memory use
		}
		else if (pageView == EnumPageView.ALL_PAGES) {
			
			EventBusService.instance().publishLaterToSwing(new Event(Event.EventTypes.hideDecoratorTabsDrawer, null));
			
			add (navPanel, BorderLayout.NORTH);
			add (photoTrayTabbedPane, BorderLayout.SOUTH);
			
			if (allPagesView != null) {
				// A new scroll pane is made on each switch. Horizontal scrolling is off, so the
				// grid must fit the width.
				JScrollPane allPagesViewScrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				allPagesViewScrollPane.setViewportView(allPagesView);
				allPagesViewScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
				allPagesViewScrollPane.setOpaque(false);
				
				allPagesView.setOpaque(false);
				
				add (allPagesViewScrollPane, BorderLayout.CENTER);
				// The layout is validated before refresh, so the grid is already placed in the
				// scroll pane.
				validate();
				allPagesView.refresh();
			}
		}
		else
			throw new RuntimeException ("EditBookView unsupported view: " + pageView);

		this.pageView = pageView;
	}

	private void createNavPanel() {
		// Puts the customization toolbar 5 pixels below the top, centered, above the nav toolbar,
		// which is also centered; the view toolbar sits at the left, level with the nav toolbar.
		// The panel's bottom follows the nav toolbar, so its preferred height covers both rows,
		// and setPageViewPreferredSize subtracts that height.
		navPanel = new JPanel ();
		navPanel.setOpaque(false);
		
		SpringLayout layout = new SpringLayout();
		navPanel.setLayout(layout);
		
		navPanel.add (customizationToolbar);
		navPanel.add (navToolbar);
		navPanel.add (viewToolbar);
		layout.putConstraint ("North", viewToolbar, 0, "North", navToolbar);
		layout.putConstraint ("West", viewToolbar, 5, "West", navPanel);
		
		layout.putConstraint ("North", customizationToolbar, 5, "North", navPanel);
		layout.putConstraint ("North", navToolbar, 0, "South", customizationToolbar);
		layout.putConstraint ("HorizontalCenter", navToolbar, 0, "HorizontalCenter", customizationToolbar);

		layout.putConstraint ("HorizontalCenter", customizationToolbar, 0, "HorizontalCenter", navPanel);
		layout.putConstraint ("HorizontalCenter", navToolbar, 0, "HorizontalCenter", navPanel);
		
		layout.putConstraint ("South", navPanel, 0, "South", navToolbar);
	}
	
	public EditBookView() {
		
		// Construction order matters: createNavToolbar runs before the customizations combo
		// exists, and createNavPanel needs all three toolbars. No book is set yet, so the drop
		// list holds 20 pages until setBook.
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(2, 0, 0, 0)); // top, left, bottom, right margins
		
		// Create the single page view
		singlePageView = new SinglePageView();
		
		// Create the 2 page view
		twoPageView = new TwoPageView();
		pageToolbarMgr = new PageToolbarManager (true /*true: page edit toolbar*/);
		pageToolbarMgr.attach (twoPageView);
		
		// Navigation Toolbar
		navToolbar = createNavToolbar();

		// customization toolbar
		customizationToolbar = createCustomizationToolbar();
		viewToolbar = createViewToolbar();

		// Create the panel that contains the above toolbars
		createNavPanel();

		this.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				onMouseMoved (e.getX(), e.getY());
			}
		});
			
		// By default, display this view overall edit pages - TWO_PAGE
		pageView = EnumPageView.TWO_PAGE;
		setOpaque(false);
		
		// Keyboard commands: arrow left/right
		this.registerKeyboardAction(new ActionListener() {
			// With WHEN_IN_FOCUSED_WINDOW, the left and right arrows turn pages wherever focus is
			// in the window.
			public void actionPerformed(ActionEvent e) {
				onPreviousPage();
			}
			
		}, KeyStroke.getKeyStroke (KeyEvent.VK_LEFT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		this.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onNextPage();
			}
		}, KeyStroke.getKeyStroke (KeyEvent.VK_RIGHT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/////////////////////////////////////////////////////////////////////////////
	// IBookView
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Display the edit view.
	 * @param photoTrayTabbedPane
	 * 			The photo tray (bottom) to display.
	 */
	@Override
	public void show (JTabbedPane photoTrayTabbedPane, EnumPageView pageView) {
		// The tray is stored before selectView, which adds it to the south of every view.
		this.photoTrayTabbedPane = photoTrayTabbedPane;
		selectView (pageView);
	}

	/**
	 * Main function related to resize the application
	 * 
	 * @param preferredSize
	 * 			The preferred dimension, containing the page view, 
	 * 			the top a bottom margins (if any) and the photo tray tabs pane
	 */
	@Override
	public void setPageViewPreferredSize(Dimension preferredSize) {		
		// First, calculate the remaining height available for the page view
		// Sum up the height of all toolbars
		int toolbarsHeight = 0;
		// Example: 800 x 700 with a 60-pixel nav panel and a 29-pixel page toolbar leaves 800 x
		// 611 for the page views.
		if (navPanel != null)
			toolbarsHeight += navPanel.getPreferredSize().height;
		if (pageToolbarMgr != null)
			toolbarsHeight += pageToolbarMgr.getHeight();

		final Dimension newPreferredDimension = new Dimension(preferredSize.width, preferredSize.height - toolbarsHeight);
				
		// Resize the both views
		singlePageView.setPreferredSize(newPreferredDimension);
		twoPageView.setPreferredSize(newPreferredDimension);
	}

	/**
	 * Called before show. In other words, we expect to have a book before
	 * the edit view is made visible (and so, before many other method calls).
	 * 
	 * @param book
	 * 		The book to display/edit.
	 */
	@Override
	public void setBook (Book book) {		
		// Get the project to which the book that will be displayed belongs
		if (book != null) {
			// Making the book current keeps project.getCurrentBook() in step;
			// updateCustomizationComboBox reads it to disable remove for the base book.
			project = book.getProject();
			project.setCurrentBook(book);
		}
		else
			project = null;
			
		this.book = book;
		
		singlePageView.setBook (book);
		twoPageView.setBook(book);
		pageToolbarMgr.setBook (book);
		
		// Create the page view with all pages
		allPagesView = new AllPagesView(book);

		selectView (pageView);
		
		if (book != null) {
			updateNavToolbar(book.getPageCount());
		}
		
		// Page content is refreshed for the two-page view's current page, whatever view is shown.
		CommandFactory.execute (EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{twoPageView.getCurrentPageNo()});
		
		repaint();
	}

	@Override
	public int showPage (int pageno) {
		int pageDisplayed = -1;
		
		// Returns the page shown by the single-page or two-page view, and -1 in the all-pages
		// view, where only the nav toolbar is refreshed.
		if (pageView == EnumPageView.SINGLE_PAGE) {
			pageDisplayed = singlePageView.showPage (pageno);
			showNavToolbar(pageno);
		}
		else if (pageView == EnumPageView.TWO_PAGE) {
			pageToolbarMgr.hide();
			pageDisplayed = twoPageView.showPage (pageno);
			showNavToolbar(pageno);
		}
		else if (pageView == EnumPageView.ALL_PAGES) {
			pageToolbarMgr.hide();
			showNavToolbar(pageno); // for updating the combo box if any
		}
		
		return pageDisplayed;
	}

	/*
	 * @param pageno One page no, all update (snapshot save disabled) 
	 * or null, all page no, update with snapshot
	 */
	@Override
	public void updatePage(Integer pageno, boolean animateTransition) {
		
		boolean pageLayoutChanged = false;
		
		// pageno may be null. It is passed unchanged to the current view and to the page toolbar
		// manager, which is refreshed in every view.
		if (pageView == EnumPageView.TWO_PAGE) {	
			pageLayoutChanged = twoPageView.updatePage(pageno, animateTransition);
		}
		else if (pageView == EnumPageView.ALL_PAGES) {
			allPagesView.updatePage(pageno);
		}
		else if (pageView == EnumPageView.SINGLE_PAGE) {
			pageLayoutChanged = singlePageView.updatePage(pageno, animateTransition);
		}
		
		pageToolbarMgr.refresh (pageno);
	}

	@Override
	public void setBookColor(CoverInfo coverInfo, Jacket.Part jacketpart, CustomCover.Part customCoverPart) {
		// Non-null parts are stored for selectBookInternal; null keeps the stored part.
		if (jacketpart != null)
			currentJacketPart = jacketpart;

		if (customCoverPart != null)
			currentCustomCoverPart = customCoverPart;
		
		twoPageView.setBookColor(coverInfo, jacketpart, customCoverPart);
		
		// The grid may not exist before the first setBook.
		if (allPagesView != null)
			allPagesView.setBookColor(coverInfo, jacketpart, customCoverPart);

		// Hide the page toolbag if the user is playing with cover (here jacket color)
		if (jacketpart != null)
			pageToolbarMgr.hide();
	}

	/**
	 * Called when a page has been added or removed. Two main activities: iterate through
	 * the currently visible pages (two page view) and update the right page no if visible (or to be visible).
	 * Added pages need to be rendererd, like any other current page no, with their background.
	 *    
	 * @param pageFrom
	 * 			Starting page
	 * @param pageTo
	 * 			Up to (exluded)
	 */
	@Override
	public void bookStructureChanged (Integer pageFrom, int pageTo) {

		// In the two-page view, the current page and the next one are re-rendered unless the cover
		// (-2) is shown; the grid rebuilds itself. The nav lists always get the new count when a
		// book is set.
		if (pageView == EnumPageView.TWO_PAGE) {
			// Update left and right page panels
			
			// TODO: Only the right page is concerned by this modification => update only the right page panel
			if (twoPageView.getCurrentPageNo() != -2) {
				twoPageView.updatePage (Integer.valueOf(twoPageView.getCurrentPageNo()));
				twoPageView.updatePage (Integer.valueOf(twoPageView.getCurrentPageNo()+1));
			}
		}
		else
			if (pageView == EnumPageView.ALL_PAGES) {
				allPagesView.bookStructureChanged();
			}
		
		if (book != null) {
			updateNavToolbar(book.getPageCount());
		}
	}
	
	/*
	 * Special return codes
	 * -1: all pages view
	 * -2: cover
	 * >= 0: page no
	 */
	@Override
	public int getCurrentPageNo() {
		// The single-page and two-page views report their own page; the grid always reports -1.
		if (pageView == EnumPageView.SINGLE_PAGE)
			return singlePageView.getCurrentPageNo();
		else if (pageView == EnumPageView.TWO_PAGE)
			return twoPageView.getCurrentPageNo();
		
		return -1; // The AllPage view
	}

	@Override
	public int goToNextPage() {
		
		logger.info("[PAGES] GO TO NEXT PAGE");
		
		// Hide the page toolbar
		pageToolbarMgr.hide();
		
		// The single-page view returns without syncing the nav toolbar; any other view steps the
		// two-page view and syncs through setPage.
		if (pageView == EnumPageView.SINGLE_PAGE) {
			return singlePageView.goToNextPage();
		}
		
		// TWO_PAGE
		int pageno = twoPageView.goToNextPage();

		// Set the navigation panel
		setPage(pageno);
		
		return pageno;
	}

	@Override
	public int goToPreviousPage() {
		
		logger.info("[PAGES] GO TO PREVIOUS PAGE");
		
		// Hide the page toolbar
		pageToolbarMgr.hide();
		
		// Mirrors goToNextPage: no nav sync in the single-page view.
		if (pageView == EnumPageView.SINGLE_PAGE) {
			return singlePageView.goToPreviousPage();
		}
		
		// TWO_PAGE
		int pageno = twoPageView.goToPreviousPage ();
		
		// Set the navigation panel
		setPage (pageno);
		
		return pageno;
	}

	@Override
	public int goAt(Integer pageno) {
		
		// The single-page view shows pageno directly. Otherwise -1 switches to the grid, stores
		// the spread's left page when coming from the two-page view and marks the six-page layout.
		// Any other number syncs the nav toolbar, switches to the two-page view and shows the
		// page.
		if (pageView == EnumPageView.SINGLE_PAGE) {
			return singlePageView.showPage(pageno);
		}
		
		// TWO_PAGE
		else {			
			if (pageno == -1) {
				setWaitCursor();
				if (pageView == EnumPageView.TWO_PAGE)
					twoPageViewLeftPageNo = twoPageView.getCurrentPageNo();
				selectView (EnumPageView.ALL_PAGES);
				currentView = SelectedView.sixPages;
				return -1;
			}
			
			// TODO: Does it work or effect visible ?
			setPage (pageno);
			currentView = SelectedView.twoPages;
			selectView(EnumPageView.TWO_PAGE);
			
			return showPage(pageno);
		}
	}

	@Override
	public PageElementUI getPageElementUI(int pageNumber, int elementId) {
		if (pageView == EnumPageView.SINGLE_PAGE) {
			return null; // not implemented
		}
		
		return twoPageView.getPageElementUI(pageNumber, elementId);
	}

	@Override
	public State getState() {
		// Pairs the current view with getCurrentPageNo, which is -1 for the grid.
		return new State (pageView, getCurrentPageNo());
	}

	@Override
	public void onDragPhotoStart() {
		// Photo drags are handled only in the two-page view; the other views ignore them.
		if (pageView == EnumPageView.TWO_PAGE) {
			twoPageView.onDragPhotoStart();
		}
	}

	@Override
	public void onDragPhotoEnd() {
		if (pageView == EnumPageView.TWO_PAGE) {
			twoPageView.onDragPhotoEnd();
		}
	}
}
