/*
 * Builds a floating toolbar for a calendar page view and shows or hides it as the cursor moves
 * over the page. The toolbar switches the current month's page between horizontal, vertical and
 * full-page photo layouts, opens free-style layout editing, toggles a shadow, opens the border and
 * background dialogs and picks a page colour. The panel is built in a field initializer, before
 * setBook, attach and setCalendarProject supply the book, view and project, so those calls must
 * come before any button or mouse handling runs. onMouseMoved tracks whether the cursor is over
 * the page or the strip above it and calls the enter and exit handlers only when that state
 * changes. showPageToolbar syncs the colour combo and the layout highlight with the page, then
 * sizes and places the panel. Layout, shadow and colour choices go out as EnumCommand executions
 * keyed by page number, and the colour and border icon tables are static caches shared by every
 * instance.
 */
package com.ixvitec.bookdesigner.gui.calendar;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.enums.EnumPageType;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.gui.BackgroundDialog;
import com.ixvitec.bookdesigner.gui.ColorIcon;
import com.ixvitec.bookdesigner.gui.MetadataEditor;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.gui.PhotoBorder;
import com.ixvitec.bookdesigner.gui.PhotoBorderDialog;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.ModifierKeysWatcher;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.gui.ListCellWithSeparatorRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class CalendarPageToolbarManager {
    private static final int ICON_SIZE = 96;
    private static final int NUMBER_OF_LAYOUT_ICON_COLUMNS = 4;
    private static final int TOOLBAR_HEIGHT = 29;
    private static final int TOOLBAR_HEIGHT_150_PC = 43;
    private static final String CORNER_IMAGE_PATH = "corners";
    private static final int ICON_PANEL_HGAP = 7;
    private static final int ICON_PANEL_VGAP = 8;
    public static final int PAGE_COLOR_ICON_WIDTH = 24;
    public static final int PAGE_COLOR_ICON_HEIGHT = 18;

    /**
     * Sixteen preset page colours, and the position in this array is the Integer item shown in the
     * colour combo. Both name arrays below are parallel to it, so index 4 is the colour named
     * "bleu dur" in French and "hard blue" in English, and adding a colour means adding a name at
     * the same index in both lists.
     */
    public static final Color[] pageColorList = {
	Color.white, Color.black, new Color(0xf8, 0xc3, 0x00),
	new Color(0xee, 0x9a, 0x85), new Color(0x66, 0x99, 0xff), new Color(0xbf, 0xcd, 0x75),
	new Color(0xe7, 0x78, 0x17),

	new Color(0xe7, 0x78, 0x5f),
	new Color(0x66, 0x66, 0xff), new Color(0x66, 0x99, 0x33),
	new Color(0xda, 0x25, 0x1d),
	new Color(0x8f, 0x54, 0x44),

	new Color(0x00, 0x66, 0x33), new Color(0x71, 0x62, 0x5b), new Color(0xba, 0x8f, 0xba), new Color(0, 0xFF, 0xFF),

    };

    /**
     * French tooltips for the colour combo, looked up by row index in PageColorComboBoxRenderer,
     * so the order must match pageColorList entry for entry.
     */
    public static final String[] pageColorNameListFR = {
	"blanc", "noir", "jaune fonce",
	"corail", "bleu dur", "vert",
	"orange",

	"rose tropical",
	"bleu electrique", "vert avocat",
	"rouge",
	"brun",

	"vert fonce", "marron fonce", "lilas", "turquoise"

    };

    /**
     * English tooltips, with the same sixteen entries in the same order as pageColorList.
     */
    public static final String[] pageColorNameListEN = {
	"white", "black", "dark yellow",
	"coral", "hard blue", "green",
	"orange",

	"tropical pink",
	"electric blue", "avocado green",
	"red",
	"brown",

	"dark green", "dark brown", "lilas", "turquoise"
    };

    /**
     * Photos-per-page choices for books of version "1": each "N ..." header is followed by
     * indented rows "a H + b V" whose counts add up to N. The strings are built once, when the
     * class is initialised, from the resource bundle.
     */
    public static String[] PHOTO_PER_PAGE_LIST_V1 = {
    "0 " + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTO_PER_PAGE_TEXT_0"),
	    "1 " + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTO_PER_PAGE_TEXT_1"),
	    "     1 H + 0 V",
	    "     0 H + 1 V",
	    "2 " + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "     2 H + 0 V",
	    "     1 H + 1 V",
	    "     0 H + 2 V",
	    "3 " + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "     3 H + 0 V",
	    "     2 H + 1 V",
	    "     1 H + 2 V",
	    "     0 H + 3 V",
	    "4 " + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "     4 H + 0 V",
	    "     3 H + 1 V",
	    "     2 H + 2 V",
	    "     1 H + 3 V",
	    "     0 H + 4 V",
    };
    
    /**
     * Photos-per-page choices for other book versions. Headers carry the separator prefix that
     * ListCellWithSeparatorRenderer recognises, and the first entry starts with "**". Each
     * indented row splits the header's photo count into horizontal and vertical photos, e.g. the
     * "10" header offers 5+5 and 6+4.
     */
    public static String[] PHOTO_PER_PAGE_LIST_V2 = {
    "**" + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_CUSTOM_LAYOUTS_TEXT"),
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "0 " + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTO_PER_PAGE_TEXT_0"),
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "1 " + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTO_PER_PAGE_TEXT_1"),
	    "    1 Horizontal + 0 Vertical",
	    "    0 Horizontal + 1 Vertical",
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "2 " + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "    2 Horizontals + 0 Vertical",
	    "    1 Horizontal + 1 Vertical",
	    "    0 Horizontal + 2 Verticals",
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "3 " + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "    3 Horizontals + 0 Vertical",
	    "    2 Horizontals + 1 Vertical",
	    "    1 Horizontal + 2 Verticals",
	    "    0 Horizontal + 3 Verticals",
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "4 " + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "    4 Horizontals + 0 Vertical",
	    "    3 Horizontals + 1 Vertical",
	    "    2 Horizontals + 2 Verticals",
	    "    1 Horizontal + 3 Verticals",
	    "    0 Horizontal + 4 Verticals",
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "5 " + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "    5 Horizontals + 0 Vertical",
	    "    4 Horizontals + 1 Vertical",
	    "    3 Horizontals + 2 Verticals",
	    "    2 Horizontals + 3 Verticals",
	    "    1 Horizontal + 4 Verticals",
	    "    0 Horizontal + 5 Verticals",
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "6 "+ Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "    6 Horizontals + 0 Vertical",
	    "    5 Horizontals + 1 Vertical",
	    "    4 Horizontals + 2 Verticals",
	    "    3 Horizontals + 3 Verticals",
	    "    2 Horizontals + 4 Verticals",
	    "    1 Horizontal + 5 Verticals",
	    "    0 Horizontal + 6 Verticals",
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "7 "+ Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "    7 Horizontals + 0 Vertical",
	    "    6 Horizontals + 1 Vertical",
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "8 "+ Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "    8 Horizontals + 0 Vertical",
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "9 "+ Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "    9 Horizontals + 0 Vertical",
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "10 "+ Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "    5 Horizontals + 5 Verticals",
	    "    6 Horizontals + 4 Verticals",
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "11 "+ Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "    4 Horizontals + 7 Verticals",
	    "    6 Horizontals + 5 Verticals",
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "12 "+ Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "    4 Horizontals + 8 Verticals",
	    "    12 Horizontals + 0 Vertical",
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "13 "+ Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "    6 Horizontals + 7 Verticals",
	    "    13 Horizontals + 0 Vertical",
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "14 "+ Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "    6 Horizontals + 8 Verticals",
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "15 "+ Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "    0 Horizontal + 15 Verticals",
	    ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "16 "+ Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
	    "    16 Horizontals + 0 Vertical",

    };

    /**
     * Set by setBook and read by the layout, background and refresh paths; it is still null while
     * createPageToolbar runs as a field initializer.
     */
    private Book book;
    private CalendarPageView calendarPageView;

    /**
     * Last known hover state, compared with the new position in onMouseMoved so that the enter and
     * exit handlers run only on transitions; hide(true) clears it.
     */
    private boolean cursorOverPage;

    /**
     * This initializer runs before any constructor body, so book, calendarPageView and
     * calendarProject are still null inside createPageToolbar; the button fields declared below
     * have no initializers and therefore keep the values it assigns.
     */
    private JPanel pageToolbar = createPageToolbar();
    private JButton horizontalPhotoLayoutButton;
    private JButton verticalPhotoLayoutButton;
    private JButton fullPagePhotoLayoutButton;
    /**
     * Cleared by showPageToolbar while it selects the page's own colour in the combo, so
     * onPageColorSelected does not turn that programmatic selection into a command.
     */
    private boolean userTriggeredEvent = true;
    private JComboBox pageColorDropList;
    /**
     * Static caches built once by fillPageColorList and reused by every instance; the renderer
     * takes pageColorIcon, so that array has to be filled before the renderer is created.
     */
    private static ImageIcon[] pageColorIcon;
    private static Integer[] pageColorIntArray;
    /**
     * Maps combo item numbers from pageColorList.length upward to background pattern names;
     * onPageColorSelected and updatePageColorDropList both read it by those item numbers.
     */
    private static HashMap<Integer, String> pagePatternList = new HashMap<Integer, String>();

    private static ImageIcon[] borderIcon;
    private static Integer[] borderIntArray;
    /**
     * Index-to-filename map for corner images, filled by photoCornerList from the corners folder
     * and shared by all instances.
     */
    private static HashMap<Integer, String> borderList = new HashMap<Integer, String>();

    private JButton shadowButton;
    private JButton backgroundButton;
    private JButton photoBorderButton;
    private JButton freeStyleLayoutButton;
    private CalendarProject calendarProject;


    /**
     * Builds every control and lays it out in a hidden, transparent horizontal panel. The
     * listeners read calendarPageView and calendarProject only when they fire, which is why the
     * method can run before attach and setCalendarProject.
     */
    private JPanel createPageToolbar() {

	// The French test is null-safe, so a missing language falls back to English tooltips and to
	// the "_en" image variants of the free-style button.
	boolean fr = (Application.getLanguage() != null && Application.getLanguage().equals("fr"));
	String languageSuffix = fr ? "_fr" : "_en";

	horizontalPhotoLayoutButton = UI.createFlatButton(new ImageIcon(Application.getImageResource("cal_layout_button_h", "png")),
	        Resource.BUNDLE.getString("LAYOUT_CALENDAR_TOOLBAR_HORIZONTAL_BUTTON"), new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			onHorizontalPhotoLayoutButton();
		    }
		});

	verticalPhotoLayoutButton = UI.createFlatButton(new ImageIcon(Application.getImageResource("cal_layout_button_v", "png")),
	        Resource.BUNDLE.getString("LAYOUT_CALENDAR_TOOLBAR_VERTICAL_BUTTON"), new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			onVerticalPhotoLayoutButton();
		    }
		});

	fullPagePhotoLayoutButton = UI.createFlatButton(new ImageIcon(Application.getImageResource("cal_layout_button_f", "png")),
	        Resource.BUNDLE.getString("LAYOUT_CALENDAR_TOOLBAR_FULLPAGE_BUTTON"), new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			onFullPagePhotoLayoutButton();
		    }
		});
	// Shared by the three layout buttons only, which makes the cast to JButton hold. It draws a
	// 2-pixel black hover border, then calls highlightSelectedLayoutButton, which re-applies the
	// orange or empty border to all three buttons once a project and page are present.
	MouseAdapter highlightMouseAdapter = new MouseAdapter() {
	    @Override
	    public void mouseEntered(MouseEvent e) {
		JButton b = (JButton) e.getSource();
		b.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
		highlightSelectedLayoutButton();
	    }

	    @Override
	    public void mouseExited(MouseEvent e) {
		JButton b = (JButton) e.getSource();
		b.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		highlightSelectedLayoutButton();

	    }
	};
	horizontalPhotoLayoutButton.addMouseListener(highlightMouseAdapter);
	verticalPhotoLayoutButton.addMouseListener(highlightMouseAdapter);
	fullPagePhotoLayoutButton.addMouseListener(highlightMouseAdapter);
	// The empty border is 2 pixels on every side, the same thickness as the hover and selection
	// line borders, so swapping borders does not change the button sizes.
	horizontalPhotoLayoutButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
	verticalPhotoLayoutButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
	fullPagePhotoLayoutButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
	// The project is still null at this point, so this call does nothing and only takes effect
	// after setCalendarProject.
	highlightSelectedLayoutButton();

	// add page colours combo
	pageColorDropList = new JComboBox(fillPageColorList());
	pageColorDropList.setToolTipText(Resource.BUNDLE.getString("LAYOUT_TOOLBAR_COLOR_DROP")); // $NON-NLS-1$
	PageColorComboBoxRenderer pageColorComboBoxRenderer = new PageColorComboBoxRenderer(pageColorIcon, fr ? pageColorNameListFR : pageColorNameListEN);
	pageColorComboBoxRenderer.setPreferredSize(new Dimension(PAGE_COLOR_ICON_WIDTH, PAGE_COLOR_ICON_HEIGHT));
	pageColorDropList.setRenderer(pageColorComboBoxRenderer);
	// Capping the maximum size at the preferred size stops BoxLayout from stretching the combo
	// across the free space.
	pageColorDropList.setMaximumSize(pageColorDropList.getPreferredSize());
	pageColorDropList.setMaximumRowCount(10);
	pageColorDropList.addItemListener(new ItemListener() {
	    @Override
	    public void itemStateChanged(ItemEvent e) {
		onPageColorSelected(e);
	    }
	});

	// add page background shape buttons
	backgroundButton = UI.createFlatButton(new ImageIcon(Application.getImageResource("24_background_pattern", "png")),
	        new ImageIcon(Application.getImageResource("24_background_pattern_roll", "png")),
	        new ImageIcon(Application.getImageResource("24_background_pattern_click", "png")),
	        Resource.BUNDLE.getString("LAYOUT_TOOLBAR_BACKGROUND_BUTTON"), new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			onBackgroundButton(e);
		    }
		});

	photoBorderButton = UI.createFlatButton(new ImageIcon(Application.getImageResource("24_border", "png")),
	        new ImageIcon(Application.getImageResource("24_border_roll", "png")),
	        new ImageIcon(Application.getImageResource("24_border_click", "png")),
	        Resource.BUNDLE.getString("LAYOUT_TOOLBAR_BORDER_BUTTON"), new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			onPhotoBorderButton(e);
		    }
		});

	shadowButton = UI.createFlatButton(new ImageIcon(Application.getImageResource("24_shadow", "png")),
	        new ImageIcon(Application.getImageResource("24_shadow_roll", "png")),
	        new ImageIcon(Application.getImageResource("24_shadow_click", "png")),
	        Resource.BUNDLE.getString("LAYOUT_TOOLBAR_SHADOW_BUTTON"), // $NON-NLS-1$
	        new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			onShadowButton();
		    }
		});

	// book is still null during construction, so this takes the non-version-1 branch; setBook
	// repeats the call once a book is known.
	setPhotoPerPageList(book);

	freeStyleLayoutButton = UI.createFlatButton(
	        new ImageIcon(Application.getImageResource("24_LAYOUT_TOOLBAR_FREESTYLE_BUTTON" + languageSuffix, "png")),
	        new ImageIcon(Application.getImageResource("24_LAYOUT_TOOLBAR_FREESTYLE_BUTTON_roll" + languageSuffix, "png")),
	        new ImageIcon(Application.getImageResource("24_LAYOUT_TOOLBAR_FREESTYLE_BUTTON_click" + languageSuffix, "png")),
	        Resource.BUNDLE.getString("LAYOUT_TOOLBAR_FREESTYLE_BUTTON_TOOLTIP"), new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			// The page is read when the button is clicked, not when the button is built, so the
			// command always targets the page shown at that moment.
			PagePane pagePane = calendarPageView.pagePane;
			Page page = pagePane.getPage();
			// The toolbar is hidden before the layout editor opens, which also resets
			// cursorOverPage through hide(true).
			hide();
			// Holding Shift while clicking passes true as the mirror-editing flag in the argument
			// array of EDIT_PAGE_LAYOUT.
			boolean allowIsMirrorEditing = ModifierKeysWatcher.isShiftDown();
			SystemCommandFactory.execute(EnumSystemCommand.EDIT_PAGE_LAYOUT, new Object[] {
			        book, page, pagePane, allowIsMirrorEditing, true });
		    }
		});
	// Fixes the button height at 24 pixels and keeps whatever width it already has.
	freeStyleLayoutButton.setSize(freeStyleLayoutButton.getWidth(), 24);

	// The panel starts hidden and transparent; show and showPageToolbar make it visible and place
	// it over the page.
	JPanel toolbar = new JPanel();
	toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));
	toolbar.setVisible(false);
	toolbar.setOpaque(false);
	toolbar.add(horizontalPhotoLayoutButton);
	toolbar.add(makeSpacer(5));
	toolbar.add(verticalPhotoLayoutButton);
	toolbar.add(makeSpacer(5));
	toolbar.add(fullPagePhotoLayoutButton);
	// The glue takes all spare width, so the three layout buttons stay on the left while the
	// free-style, shadow, border, background and colour controls are pushed to the right.
	toolbar.add(Box.createHorizontalGlue());
	toolbar.add(makeSpacer(2));
	toolbar.add(freeStyleLayoutButton);
	toolbar.add(makeSpacer(10));

	toolbar.add(shadowButton);
	toolbar.add(makeSpacer(2));
	toolbar.add(photoBorderButton);
	toolbar.add(makeSpacer(2));
	toolbar.add(backgroundButton);
	toolbar.add(makeSpacer(2));
	toolbar.add(pageColorDropList);
	return toolbar;
    }

    /**
     * Builds a popup menu below the given component for marking a favourite page, editing page
     * metadata and choosing a page colour; closing or cancelling the menu deselects devButton.
     */
    private void createAndShowDEVPopupMenu(JComponent component, AbstractButton devButton) {
	JPopupMenu menu = new JPopupMenu();

	PagePane parentPagePane = calendarPageView.pagePane;
	final Page page = parentPagePane.getPage();
	// The check mark starts from whether the current page's metadata has the favourite key,
	// whatever value is stored under it.
	final JCheckBoxMenuItem favoritePageMenuItem = new JCheckBoxMenuItem("Page favorite", new ImageIcon(
	        Application.getBufferedImageResource("16_rating_star_commu", "png")),
	        page.getMetadata().containsKey("is_multi_layouts_favorite_page"));
	menu.add(favoritePageMenuItem);
	favoritePageMenuItem.addItemListener(new ItemListener() {
	    @Override
	    public void itemStateChanged(ItemEvent e) {
		PagePane parentPagePane = calendarPageView.pagePane;
		Page page = parentPagePane.getPage();
		// The key is removed from every page of the book before the current page gets it, so at
		// most one page per book carries the favourite mark.
		for (Page p : page.getBook().getPages()) {
		    p.getMetadata().remove("is_multi_layouts_favorite_page");
		}
		if (favoritePageMenuItem.isSelected()) {
		    page.getMetadata().put("is_multi_layouts_favorite_page", "true");

		}
	    }
	});

	menu.addSeparator();

	JMenuItem editMetaDataMenuItem = new JMenuItem("Edit Metadata...");
	menu.add(editMetaDataMenuItem);
	editMetaDataMenuItem.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		PagePane parentPagePane = calendarPageView.pagePane;
		Page page = parentPagePane.getPage();
		// Missing "category" and "title" keys are added with null values, so the metadata editor
		// lists them even on a page that never had them.
		if (!page.getMetadata().containsKey("category")) {
		    page.getMetadata().put("category", null);
		}
		if (!page.getMetadata().containsKey("title")) {
		    page.getMetadata().put("title", null);
		}

		MetadataEditor editor = new MetadataEditor(page.getMetadata());
		editor.open(parentPagePane);
	    }
	});

	// Both the invisible and cancelled callbacks reset devButton, so the button's selected state
	// follows the menu being open.
	menu.addPopupMenuListener(new PopupMenuListener() {
	    @Override
	    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		// Do nothing
	    }

	    @Override
	    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		devButton.setSelected(false);
	    }

	    @Override
	    public void popupMenuCanceled(PopupMenuEvent e) {
		devButton.setSelected(false);
	    }
	});

	menu.addSeparator();

	// The colour action sends the page captured when the menu was built, unlike the other two
	// actions, which re-read the page from the pane when they fire.
	JMenuItem pageColorMenuItem = new JMenuItem("Couleur de fond de page...");
	menu.add(pageColorMenuItem);
	pageColorMenuItem.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		// Show the color chooser dialog.
		Color selectedColor = Utilities.showDesignModeColorChooser(menu);
		if (selectedColor != null) {
		    // A null result from the chooser leaves the page unchanged; any other colour is sent
		    // with the page number as CHANGE_PAGE_COLOR.
		    CommandFactory.execute(EnumCommand.CHANGE_PAGE_COLOR, new Object[] { page.getPageNumber(), selectedColor });
		}
	    }
	});

	// The menu opens at the left edge of the component, directly below it.
	menu.show(component, 0, component.getHeight());
    }

    public void setCalendarProject(CalendarProject calendarProject) {
	this.calendarProject = calendarProject;

    }

    public CalendarProject getCalendarProject() {
	return calendarProject;
    }

    private Component makeSpacer(int width) {
	return Box.createHorizontalStrut(width);
    }

    /**
     * Turns a possibly null book into its version string and hands it to the String overload.
     */
    private void setPhotoPerPageList(Book book) {
	String bookVersionStr = book != null ? book.getVersion() : null;
	setPhotoPerPageList(bookVersionStr);
    }

    /**
     * Chooses a photos-per-page list from the book version: "1" selects the V1 list, and anything
     * else, null included, selects the V2 list, localised when the language is French.
     */
    private void setPhotoPerPageList(String bookVersionStr) {

	String[] photoDropList = null;
	if (bookVersionStr != null && bookVersionStr.equals("1")) {
	    photoDropList = PHOTO_PER_PAGE_LIST_V1;
	} else {

	    if (Application.getLanguage().equals("fr")) {
		// The V2 array is copied before the words are replaced, so the shared static list keeps
		// its English text for other instances.
		photoDropList = Arrays.copyOf(PHOTO_PER_PAGE_LIST_V2, PHOTO_PER_PAGE_LIST_V2.length);
		for (int i = 0; i < photoDropList.length; i++) {
		    String s = photoDropList[i];
		    // Replacing the singular form also changes the plural, e.g. "    2 Horizontals + 1
		    // Vertical" becomes "    2 Horizontales + 1 Verticale".
		    photoDropList[i] = s.replace("Horizontal", "Horizontale").replace("Vertical", "Verticale");
		}
	    } else {
		photoDropList = PHOTO_PER_PAGE_LIST_V2;
	    }
	}

    }

    /**
     * Returns the combo items 0..n-1, one per preset colour, and fills the matching static
     * ColorIcon array at 24x18 pixels. After the first call, the cached arrays are returned
     * unchanged.
     */
    private Integer[] fillPageColorList() {
	if (pageColorIntArray != null) {
	    return pageColorIntArray;
	}
	int iconCount = pageColorList.length;
	pageColorIcon = new ImageIcon[iconCount];

	Integer[] intArray = new Integer[iconCount];
	int i;
	for (i = 0; i < pageColorList.length; i++) {
	    intArray[i] = new Integer(i);
	    pageColorIcon[i] = new ColorIcon(pageColorList[i], PAGE_COLOR_ICON_WIDTH, PAGE_COLOR_ICON_HEIGHT);

	}
	// This loop continues from the index the first loop stopped at and runs only while that index
	// is below intArray.length.
	for (; i < intArray.length; i++) {
	    intArray[i] = new Integer(i);
	    pageColorIcon[i] = new PatternIcon(Application.BACKGROUND_IMAGE_PATH, pagePatternList.get(i), PAGE_COLOR_ICON_WIDTH,
		    PAGE_COLOR_ICON_HEIGHT);
	}
	pageColorIntArray = intArray;
	return pageColorIntArray;
    }

    /**
     * Returns the text between the first '-' and the first '.', e.g. "Tx-gold.jpg" gives "gold". A
     * name with no '-' keeps everything before the dot, and a name with no dot, or with the dot
     * before the dash, makes substring throw, so the result is "".
     */
    private String extractCornerName(String filename) {
	String cornername = null;
	int indexA = filename.indexOf('-');
	int indexB = filename.indexOf('.');
	try {
	    cornername = filename.substring(indexA + 1, indexB);
	} catch (Exception e) {
	    cornername = ""; // if no match use empty set - should be default
	}
	return cornername;
    }

    /**
     * Lists the files in the "corners" folder, relative to the working directory, accepted by
     * PatternFilenameFilter. It stores them by index in borderList, builds a 24x18 icon for each
     * and asks PhotoBorder to cache that corner's images. The result is cached in a static field.
     */
    private Integer[] photoCornerList() {
	if (borderIntArray != null) {
	    return borderIntArray;
	}
	// get list of corner files to use
	File borderFolder = new File(CORNER_IMAGE_PATH);
	// When the folder is missing, borderList stays as it is; if nothing was added before, the
	// arrays have length zero.
	if (borderFolder.exists() && borderFolder.isDirectory()) {
	    String[] borderFileList = borderFolder.list(new PatternFilenameFilter());
	    for (int i = 0; i < borderFileList.length; i++) {
		borderList.put(i, borderFileList[i]);
	    }
	}
	// setup icons
	int i = 0;
	int iconCount = borderList.size();
	borderIcon = new ImageIcon[iconCount];
	Integer[] intArray = new Integer[iconCount];
	for (; i < iconCount; i++) {
	    intArray[i] = new Integer(i);
	    String filename = borderList.get(i);
	    borderIcon[i] = new PatternIcon(CORNER_IMAGE_PATH, filename, PAGE_COLOR_ICON_WIDTH, PAGE_COLOR_ICON_HEIGHT);
	    // The corner name passed on is derived from the file name, e.g. "Tx-gold.jpg" caches
	    // corner images under "gold".
	    PhotoBorder.cacheCornerImages(extractCornerName(filename));
	}

	borderIntArray = intArray;
	return borderIntArray;
    }

    /**
     * Accepts names that start with a capital "T" and end in ".jpg" or ".jpeg"; the test is
     * case-sensitive, so ".JPG" files are skipped.
     */
    private class PatternFilenameFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name) {
	    return (name.startsWith("T") && (name.endsWith(".jpg") || name.endsWith(".jpeg")));
	}
    }

    /**
     * Sends CHANGE_PAGE_LAYOUT for the page now in the pane, then re-highlights the buttons so the
     * orange border follows the page's new layout ID.
     */
    private void changePageLayout(Integer newLayoutId) {
	Page page = calendarPageView.pagePane.getPage();
	Integer pageno = page.getPageNumber();
	CommandFactory.execute(EnumCommand.CHANGE_PAGE_LAYOUT, new Object[] { pageno, newLayoutId });
	highlightSelectedLayoutButton();
    }

    private void onBackgroundButton(ActionEvent e) {
	// show a wait cursor while the background dialog is prepared
	File appBackgroundFolder = new File(Application.BACKGROUND_IMAGE_PATH);
	if (appBackgroundFolder.exists()) {
	    // The wait cursor covers only the building of the dialog; the finally block restores the
	    // default cursor even if getInstance throws, and the dialog is shown after the cursor is
	    // reset.
	    calendarPageView.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    BackgroundDialog dialog;
	    try {
		Page page = calendarPageView.pagePane.getPage();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		Rectangle dialogBound = new Rectangle();
		// The dialog is placed from the screen size, e.g. 1920x1080 gives x = (1920-520)/2 = 700
		// and y = 2*(1080-480)/5 = 240, with a size of 600x550.
		dialogBound.setLocation((screenSize.width - 520) / 2, 2 * (screenSize.height - 480) / 5);
		dialogBound.setSize(new Dimension(600, 550));

		dialog = BackgroundDialog.getInstance(book, page, dialogBound);
		dialog.setMinimumSize(new Dimension(570, 550));
	    } finally {
		calendarPageView.setCursor(Cursor.getDefaultCursor());
	    }
	    dialog.setVisible(true);
	} else {
	    JOptionPane.showMessageDialog(calendarPageView, Resource.BUNDLE.getString("NO_BACKGROUND_FOLDER")); //$NON-NLS-1$
	}

    }

    /**
     * Opens the photo border dialog for the current page only if the corner icon folder exists;
     * otherwise it shows a message dialog over the view.
     */
    private void onPhotoBorderButton(ActionEvent e) {
	if (PhotoBorderDialog.CORNER_ICON_FOLDER.exists()) {
	    Page page = calendarPageView.pagePane.getPage();
	    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

	    Rectangle dialogBound = new Rectangle();
	    // With a 1920x1080 screen, x = (1920-550)/2 = 685 and y = 2*(1080-550)/5 = 212, and the
	    // dialog is 550x575.
	    dialogBound.setLocation((screenSize.width - 550) / 2, 2 * (screenSize.height - 550) / 5);
	    dialogBound.setSize(new Dimension(550, 575));

	    PhotoBorderDialog dialog = new PhotoBorderDialog(page, dialogBound);
	    dialog.setVisible(true);
	} else {
	    JOptionPane.showMessageDialog(calendarPageView, Resource.BUNDLE.getString("NO_PHOTO_CORDER_FOLDER")); //$NON-NLS-1$
	}
    }

    /**
     * Toggles the page shadow. A page with any shadow gets null, which removes it. A page without
     * one gets full blurred shadows if its book still contains the old shadow style, or photo-only
     * shadows otherwise.
     */
    private void onShadowButton() {
	Page page = calendarPageView.pagePane.getPage();

	EnumPageShadow currentShadowStyle = page.getShadow();
	EnumPageShadow shadowStyle;
	if (page != null && page.getBook().containsOldShadowStyle()) {
	    shadowStyle = EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR;
	} else {
	    shadowStyle = EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR_PHOTOS_ONLY;
	}

	EnumPageShadow newShadowStyle = (currentShadowStyle != null) ? null : shadowStyle;
	CommandFactory.execute(EnumCommand.SET_PAGE_SHADOW, new Object[] { page.getPageNumber(), newShadowStyle });
    }

    /**
     * Acts only on SELECTED events, because a combo change also fires DESELECTED for the old item,
     * and only while userTriggeredEvent is true.
     */
    private void onPageColorSelected(ItemEvent e) {
	if (userTriggeredEvent && e.getStateChange() == ItemEvent.SELECTED) {
	    Page page = calendarPageView.pagePane.getPage();
	    Integer item = (Integer) e.getItem();
	    // Items below sixteen index pageColorList and become CHANGE_PAGE_COLOR; higher items are
	    // pattern keys whose name, without its first character, goes out as an image background
	    // with the PINP_HUE_THUMBNAIL type.
	    if (item.intValue() < pageColorList.length) {
		Color pageColor = pageColorList[item.intValue()];
		CommandFactory.execute(EnumCommand.CHANGE_PAGE_COLOR, new Object[] { page.getPageNumber(), pageColor });
	    } else {
		String pagePattern = pagePatternList.get(item);
		CommandFactory.execute(EnumCommand.CHANGE_PAGE_BACKGROUND_IMAGE, new Object[] { page.getPageNumber(),
		        pagePattern.substring(1), Page.ImageBackgroundType.PINP_HUE_THUMBNAIL });
	    }

	}
    }

    /**
     * Reads the count written just before an orientation word. In "    1 Horizontal + 1 Vertical",
     * "Vertical" starts at index 21, and the two characters before it, "1 ", trim to 1. If the
     * word is missing, -1 is returned, and the word must have at least two characters in front of
     * it or substring throws.
     */
    private int getDropListItemNumber(String selectedItem, String photoOrientation) {
	int index = selectedItem.indexOf(photoOrientation);
	if (index != -1) {
	    String countStr = selectedItem.substring(index - 2, index).trim();
	    index = Integer.parseInt(countStr);
	}
	return index;
    }

    /**
     * Re-shows the toolbar for the pane's current page before a layout change; any exception is
     * printed, so the layout switch still goes ahead.
     */
    private void validatePageToolbar() {
	try {
	    Page page = calendarPageView.pagePane.getPage();
	    showPageToolbar(page);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private void onHorizontalPhotoLayoutButton() {
	validatePageToolbar();

	// The layout table is keyed by month number plus one, so a month number of 0 reads entry 1.
	// Each entry maps the names "1H", "1V" and "FULL" to layout IDs, and this method, like the
	// vertical and full-page ones, needs setCalendarProject to have run.
	int monthIndex = calendarPageView.getCurrentMonth();
	int monthNumber = calendarProject.getMonthNumberFromMonthIndex(monthIndex);
	int layoutIndex = monthNumber + 1;
	HashMap<String, Integer> layouts = this.calendarProject.page_layouts.get(layoutIndex);

	Integer layoutID = layouts.get("1H");
	changePageLayout(layoutID);
	Utilities.print("[LAYOUT] CALENDAR switch to horizontal photo layout - " + layoutID);
    }

    private void onVerticalPhotoLayoutButton() {
	validatePageToolbar();
	int monthIndex = calendarPageView.getCurrentMonth();
	int monthNumber = calendarProject.getMonthNumberFromMonthIndex(monthIndex);
	int layoutIndex = monthNumber + 1;
	HashMap<String, Integer> layouts = this.calendarProject.page_layouts.get(layoutIndex);

	Integer layoutID = layouts.get("1V");
	changePageLayout(layoutID);
	Utilities.print("[LAYOUT] CALENDAR switch to vertical photo layout - " + layoutID);
    }

    /**
     * Finds the layout name in the current month's table whose ID equals the page's layout ID,
     * gives a 2-pixel orange border to the matching button and an empty border to the others. It
     * does nothing until a project is set, and changes no border when the pane has no page.
     */
    private void highlightSelectedLayoutButton() {
	if(this.calendarProject!=null){
	int monthIndex = calendarPageView.getCurrentMonth();
	int monthNumber = calendarProject.getMonthNumberFromMonthIndex(monthIndex);
	int layoutIndex = monthNumber + 1;
	HashMap<String, Integer> monthLayoutsHashMap = this.calendarProject.page_layouts.get(layoutIndex);

	Page page = calendarPageView.pagePane.getPage();
	
	if (page != null) {
	    Integer currentLayoutID = page.getPageLayoutId();
	    String selectedLayoutsName = null;

	    // This is a reverse lookup by value; if no entry matches, the name stays null and all
	    // three buttons get the empty border.
	    for (Map.Entry<String, Integer> entry : monthLayoutsHashMap.entrySet()) {
		String layoutName = entry.getKey();
		Integer layoutID = entry.getValue();
		if (layoutID.equals(currentLayoutID)) {
		    selectedLayoutsName = layoutName;
		    break;
		}
	    }

	    horizontalPhotoLayoutButton
		    .setBorder("1H".equals(selectedLayoutsName) ? BorderFactory.createLineBorder(new Color(242, 98, 46), 2) : BorderFactory
			    .createEmptyBorder(2, 2, 2, 2));
	    verticalPhotoLayoutButton
		    .setBorder("1V".equals(selectedLayoutsName) ? BorderFactory.createLineBorder(new Color(242, 98, 46), 2) : BorderFactory
			    .createEmptyBorder(2, 2, 2, 2));
	    fullPagePhotoLayoutButton.setBorder("FULL".equals(selectedLayoutsName) ? BorderFactory.createLineBorder(new Color(242, 98, 46), 2) : BorderFactory
		    .createEmptyBorder(2, 2, 2, 2));
	}
    }
    }

    private void onFullPagePhotoLayoutButton() {
	validatePageToolbar();
	int monthIndex = calendarPageView.getCurrentMonth();
	int monthNumber = calendarProject.getMonthNumberFromMonthIndex(monthIndex);
	int layoutIndex = monthNumber + 1;
	HashMap<String, Integer> layouts = this.calendarProject.page_layouts.get(layoutIndex);

	Integer layoutID = layouts.get("FULL");
	changePageLayout(layoutID);
	Utilities.print("[LAYOUT] CALENDAR switch to full page photo layout - " + layoutID);
    }

    /**
     * Records that the cursor is over the page, then shows the toolbar only for a visible
     * BOOK_PAGE pane whose page allows layout changes or is a spine, and hides it otherwise.
     */
    private void onMouseEnteredPage() {
	cursorOverPage = true;
	calendarPageView.pagePane.mouseOverPage(true);
	Page page = calendarPageView.pagePane.getPage();
	boolean isChangeAllowed = page != null && (page.isLayoutChangesAllowed() || page.isSpine());
	if (page != null && isChangeAllowed && calendarPageView.pagePane.isVisible()
	        && calendarPageView.pagePane.getPageType() == EnumPageType.BOOK_PAGE) {
	    show(page);
	} else {
	    hide();
	}
	// This runs after show or hide, so the pane's empty caption is switched on in both cases, even
	// where hide has just turned the view's caption off.
	calendarPageView.pagePane.showEmptyCaption(true);
    }

    private void onMouseExitedPage() {
	hide(false);
	cursorOverPage = false;

	calendarPageView.pagePane.mouseOverPage(false);
	calendarPageView.pagePane.showEmptyCaption(false);
	hide();
    }

    /**
     * Hides the panel and takes it out of the view; the flag argument chooses whether
     * cursorOverPage is cleared, which refresh avoids so that hover tracking stays intact.
     */
    private void hide(boolean resetOverPageFlags) {
	if (resetOverPageFlags) {
	    cursorOverPage = false;
	}
	pageToolbar.setVisible(false);
	if (calendarPageView != null) {
	    calendarPageView.remove(pageToolbar);
	}
	if (calendarPageView != null) {
	    calendarPageView.showEmptyCaption(false);
	    calendarPageView.pagePane.mouseOverPage(false);
	    calendarPageView.validate();
	}
	// After the removal above, the panel only still has a parent if it was placed in a container
	// other than the view.
	if (pageToolbar.getParent() != null) {
	    pageToolbar.getParent().repaint();
	}
    }

    /**
     * Rebuilds the toolbar for a page: it syncs the colour combo with the page, sizes the panel
     * from the view, highlights the current layout, places it and re-adds it to the view. A null
     * page does nothing, and book and calendarPageView must already be set.
     */
    private void showPageToolbar(Page page) {
	if (page != null) {
	    book.getPageLayout(page.getPageLayoutId());
	    // Selections made by updatePageColorDropList inside this window are programmatic, so the
	    // flag is cleared to keep onPageColorSelected from echoing them back as commands.
	    userTriggeredEvent = false;

	    updatePageColorDropList(page.getBackground(), page.getColor());

	    calendarPageView.pagePane.mouseOverPage(cursorOverPage);
	    calendarPageView.showEmptyCaption(cursorOverPage);
	    userTriggeredEvent = true;

	    // The view decides the final size from the panel's preferred size; the location is asked
	    // for afterwards because it depends on that size.
	    Dimension pageToolbarSize = calendarPageView.getPageToolbarSize(pageToolbar.getPreferredSize());
	    pageToolbar.setSize(pageToolbarSize);
	    pageToolbar.validate();
	    highlightSelectedLayoutButton();
	    Point pos = calendarPageView.getPageToolbarLocation(pageToolbar.getSize());
	    // A null location from the view keeps the panel where it was.
	    if (pos != null) {
		pageToolbar.setLocation(pos);
	    }
	    pageToolbar.setVisible(true);
	    // The panel is removed and then added again, so the view holds exactly one copy of it
	    // after each call.
	    if (calendarPageView != null) {
		calendarPageView.remove(pageToolbar);
		calendarPageView.add(pageToolbar);
	    }
	    if (calendarPageView != null) {
		calendarPageView.validate();
	    }
	}
    }

    /**
     * Selects the combo item that matches the page. A background name selects the first pattern
     * entry whose name contains it; otherwise the first preset colour equal to the page colour is
     * selected. With no match, the current selection is left alone.
     */
    private void updatePageColorDropList(String pageBackground, Color pageColor) {
	if (pageBackground != null) {
	    int patternCount = pagePatternList.size();
	    for (int i = 0; i < patternCount; i++) {
		int index = pageColorList.length + i;
		String pagePattern = pagePatternList.get(index);
		// The match is a substring test, so a pattern name only has to contain the page's
		// background name, not equal it.
		if (pagePattern.indexOf(pageBackground) != -1) {
		    pageColorDropList.setSelectedIndex(index);
		    break;
		}
	    }
	} else {
	    for (int i = 0; i < pageColorList.length; i++) {
		if (pageColorList[i].equals(pageColor)) {
		    pageColorDropList.setSelectedIndex(i);
		    break;
		}
	    }
	}
    }

    /**
     * Stores the book used for layouts, pages and dialogs, and recomputes the photos-per-page list
     * from its version.
     */
    public void setBook(Book book) {
	this.book = book;
	setPhotoPerPageList(book);
    }

    /**
     * Must be called before any mouse or button handling. The panel is added to the view and then
     * hidden at once through hide(true), which removes it again and clears the hover flag until
     * the first show.
     */
    public void attach(CalendarPageView calendarPageView) {
	this.calendarPageView = calendarPageView;
	calendarPageView.add(pageToolbar);
	hide(true);
    }

    /**
     * Makes the four optional buttons visible before showPageToolbar sizes the panel, so its
     * preferred size includes them.
     */
    void show(Page page) {
	backgroundButton.setVisible(true);
	shadowButton.setVisible(true);
	photoBorderButton.setVisible(true);
	freeStyleLayoutButton.setVisible(true);
	showPageToolbar(page);
	calendarPageView.pagePane.showEmptyCaption(cursorOverPage);
	if (pageToolbar.getParent() != null) {
	    pageToolbar.getParent().repaint();
	}
    }

    public void hide() {
	hide(true);
    }

    /**
     * Rebuilds the toolbar for the given page number only while it is showing; hide(false) keeps
     * cursorOverPage, so the next mouse move is not taken as a fresh entry.
     */
    public void refresh(int pageno) {
	if (pageToolbar.isVisible()) {
	    Page page = book.getPage(pageno);
	    if (page != null) {
		hide(false);
		showPageToolbar(page);
	    }
	}
    }

    /**
     * Coordinates arrive relative to the view's parent and are shifted into view coordinates. The
     * hover area is the page bounds plus a strip that starts at the toolbar's position and ends at
     * the page's top edge, so moving from the page up to the toolbar does not count as leaving.
     */
    public void onMouseMoved(int x, int y) {
	Point location = calendarPageView.getLocation();
	x -= location.x;
	y -= location.y;
	Rectangle pageBounds = calendarPageView.pagePane.getBounds();
	int toolbarWidth = (int) pageToolbar.getBounds().getWidth();
	Point pos = calendarPageView.getPageToolbarLocation(pageToolbar.getSize());
	// For a toolbar placed at (100, 10) with a width of 300 and a page top of 50, the strip is
	// 300x40; if the toolbar sits at or below the page top, the height is zero or negative and the
	// strip contains no point.
	Rectangle toolbarBounds = new Rectangle(pos.x, pos.y, toolbarWidth, (int) (pageBounds.getY() - pos.y));
	boolean overToolbar = toolbarBounds.contains(x, y);
	boolean nowOverPage = pageBounds.contains(x, y) || overToolbar;
	// Only transitions act: entering calls onMouseEnteredPage and leaving calls onMouseExitedPage,
	// while moving within the same state does nothing.
	if (!cursorOverPage && nowOverPage) {
	    onMouseEnteredPage();
	}
	if (cursorOverPage && !nowOverPage) {
	    onMouseExitedPage();
	}
    }

    /**
     * Returns the panel's current height, which is 0 until showPageToolbar has sized it.
     */
    public int getHeight() {
	return pageToolbar.getHeight();
    }

    /**
     * An ImageIcon loaded from path/filename through JPEGManipulation. A missing or unreadable
     * file is reported with Utilities.print and leaves the icon without an image instead of
     * throwing.
     */
    private class PatternIcon extends ImageIcon {
	public String filename;

	public PatternIcon(String path, String filename, int iconWidth, int iconHeight) {
	    super();
	    this.filename = filename;
	    File imageFile = new File(path, filename);
	    if (imageFile.exists()) {
		BufferedImage image = JPEGManipulation.readBufferedImage(imageFile);
		if (image != null) {
		    setImage(image);
		} else {
		    Utilities.print("Problem creating icon name: <" + imageFile.toString() + ">");
		}
	    } else {
		Utilities.print("Cannot find icon name: <" + imageFile.toString() + ">");
	    }
	}
    }

    // Inherits from JLabel to display the colour icon of each entry
    class PageColorComboBoxRenderer extends JLabel implements ListCellRenderer {

	/**
	 * Both arrays are indexed by combo item: iconList by the Integer item value, tooltips by the
	 * row index.
	 */
	ImageIcon[] iconList = null;
	String[] tooltips = null;

	public PageColorComboBoxRenderer(ImageIcon[] iconList, String[] tooltips) {
	    this.iconList = iconList;
	    this.tooltips = tooltips;
	    setOpaque(true);
	    setHorizontalAlignment(CENTER);
	    setVerticalAlignment(CENTER);
	}

	/**
	 * Draws one colour or pattern swatch. A selected row takes the list's selection colours and
	 * sets the list tooltip to that row's name; other rows take the list's normal colours.
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

	    // A null value or list returns the label unchanged, keeping whatever icon it showed last.
	    if (value == null || list == null) {
		return this;
	    } // do in case non-selectable events pass in a value not set

	    int selectedIndex = ((Integer) value).intValue();

	    setIcon(iconList[selectedIndex]);

	    if (isSelected) {
		setBackground(list.getSelectionBackground());
		setForeground(list.getSelectionForeground());
		// Index -1 means the closed combo's display area, which gets no tooltip; an index past the
		// end of the names is ignored by the catch.
		if (tooltips != null && index > -1) {
		    try {
			list.setToolTipText(tooltips[index]);
		    } catch (Exception e) {
			// ignore indexes out of bounds
		    }
		}
	    } else {
		setBackground(list.getBackground());
		setForeground(list.getForeground());
	    }

	    return this;
	}

    }

    /**
     * A selection model that fires a value-changed event even when the interval being selected is
     * already selected, so choosing the same row again still notifies listeners.
     */
    private static class ReselectableListSelectionModel extends DefaultListSelectionModel {
	/**
	 * Set by fireValueChanged and cleared at the start of setSelectionInterval, so afterwards it
	 * tells whether the parent class fired during that call.
	 */
	private boolean firedEvent;

	@Override
	protected void fireValueChanged(final int firstIndex, final int lastIndex) {
	    super.fireValueChanged(firstIndex, lastIndex);
	    firedEvent = true;
	}

	@Override
	public void setSelectionInterval(int index0, int index1) {
	    firedEvent = false;
	    super.setSelectionInterval(index0, index1);
	    // If the parent class saw no change and stayed silent, an event is fired here for the
	    // current minimum and maximum selected indices.
	    if (!firedEvent) {
		fireValueChanged(this.getMinSelectionIndex(), this.getMaxSelectionIndex());
	    }
	}
    }

}
