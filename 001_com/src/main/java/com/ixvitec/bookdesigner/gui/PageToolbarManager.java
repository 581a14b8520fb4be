/*
 * Shows a floating toolbar above whichever page of a two-page spread the mouse is over, plus a
 * swap button over the gutter, and turns its buttons into page commands for layout, color,
 * background, shadow and page order. onMouseMoved works out which page the pointer belongs to and
 * calls the enter and exit handlers; these call show or hide, and showPageToolbar then syncs the
 * photo-count list and color combo to the page, rebuilds the layout icon panel and positions the
 * toolbars. The cursorOverLeftPage and cursorOverRightPage flags pick the page that every action
 * targets, so they must be set before any handler runs. Programmatic updates of the list and combo
 * are fenced by userTriggeredEvent and updatingPhotoPerPageSelectionInternally so they issue no
 * commands. Layout choices come from the book, filtered by photo counts, page side and page kind,
 * and are shown as clickable icons in a popup.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CustomCover;
import com.ixvitec.bookdesigner.book.CustomCoverPage;
import com.ixvitec.bookdesigner.book.Jacket;
import com.ixvitec.bookdesigner.book.JacketPage;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.enums.EnumLayoutText;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.enums.EnumPageType;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.ModifierKeysWatcher;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.gui.ListCellWithSeparatorRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.AbstractButton;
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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Manages display and action on the page toolbar, plus the layout selector (icon toolbar)
 */
public class PageToolbarManager {

    /** The size of the icons in the toolbar */
    private static final int         ICON_SIZE                         = 96;

    /** The number of layout icons in each row */
    private static final int         NUMBER_OF_LAYOUT_ICON_COLUMNS     = 4;

    /** The height of the toolbar */
    private static final int         TOOLBAR_HEIGHT                    = 29;

    /** The height of the toolbar with 150% zoom */
    private static final int         TOOLBAR_HEIGHT_150_PC             = 43;

    /** The name of the folder in which the corner images are found */
    private static final String      CORNER_IMAGE_PATH                 = "corners";

    /**
     * Horizontal gap in pixels between layout icons in the selector's FlowLayout. createIconPanel
     * also adds it to each column when it computes the panel's preferred width.
     */
    private static final int         ICON_PANEL_HGAP                   = 7;
    /**
     * Vertical gap between rows of layout icons, added to each row's height when the icon panel's
     * preferred height is computed.
     */
    private static final int         ICON_PANEL_VGAP                   = 8;

    /**
     * Size of the swatches and pattern thumbnails in the page color combo; the combo renderer also
     * uses it as its preferred size.
     */
    public static final int          PAGE_COLOR_ICON_WIDTH             = 24;
    public static final int          PAGE_COLOR_ICON_HEIGHT            = 18;

    /** List of available page colors */
    public static final Color[]      pageColorList                     = {Color.white,
            Color.black,
            new Color (248, 195, 0),
            new Color (238, 154, 133),
            new Color (102, 153, 255),
            new Color (191, 205, 117),
            new Color (231, 120, 23),
            new Color (231, 120, 95),
            new Color (102, 102, 255),
            new Color (102, 153, 51),
            new Color (218, 37, 29),
            new Color (143, 84, 68),
            new Color (0, 102, 51),
            new Color (113, 98, 91),
            new Color (186, 143, 186),
            new Color (0, 255, 255)       };
    /** Corresponding color names in french */
    public static final String[]     pageColorNameListFR               = {"blanc",
            "noir",
            "jaune fonce",
            "corail",
            "bleu dur",
            "vert",
            "orange",
            "rose tropical",
            "bleu electrique",
            "vert avocat",
            "rouge",
            "brun",
            "vert fonce",
            "marron fonce",
            "lilas",
            "turquoise"                   };

    /** Corresponding color names in english */
    public static final String[]     pageColorNameListEN               = {"white",
            "black",
            "dark yellow",
            "coral",
            "hard blue",
            "green",
            "orange",
            "tropical pink",
            "electric blue",
            "avocado green",
            "red",
            "brown",
            "dark green",
            "dark brown",
            "lilas",
            "turquoise"                   };

    /** List of available photo count per page (book version 1) */
    public static String[]           PHOTO_PER_PAGE_LIST_V1            = {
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
     * List of available photo count per page (book version 2).
     */
    public static String[]           PHOTO_PER_PAGE_LIST_V2            = {
            "**" + Resource.BUNDLE.getString ("LAYOUT_TOOLBAR_CUSTOM_LAYOUTS_TEXT"),
            ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "0 "
                    + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTO_PER_PAGE_TEXT_0"),
            ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "1 "
                    + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTO_PER_PAGE_TEXT_1"),
            "    1 Horizontal + 0 Vertical",
            "    0 Horizontal + 1 Vertical",
            ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "2 "
                    + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
            "    2 Horizontals + 0 Vertical",
            "    1 Horizontal + 1 Vertical",
            "    0 Horizontal + 2 Verticals",
            ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "3 "
                    + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
            "    3 Horizontals + 0 Vertical",
            "    2 Horizontals + 1 Vertical",
            "    1 Horizontal + 2 Verticals",
            "    0 Horizontal + 3 Verticals",
            ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "4 "
                    + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"),
            "    4 Horizontals + 0 Vertical",
            "    3 Horizontals + 1 Vertical",
            "    2 Horizontals + 2 Verticals",
            "    1 Horizontal + 3 Verticals",
            "    0 Horizontal + 4 Verticals",
                                                          ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "5 "
                                                                  + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"), "    5 Horizontals + 0 Vertical",
            "    4 Horizontals + 1 Vertical",
            "    3 Horizontals + 2 Verticals",
            "    2 Horizontals + 3 Verticals",
            "    1 Horizontal + 4 Verticals",
            "    0 Horizontal + 5 Verticals",
                                                          ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "6 "
                                                                  + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"), "    6 Horizontals + 0 Vertical",
            "    5 Horizontals + 1 Vertical",
            "    4 Horizontals + 2 Verticals",
            "    3 Horizontals + 3 Verticals",
            "    2 Horizontals + 4 Verticals",
            "    1 Horizontal + 5 Verticals",
            "    0 Horizontal + 6 Verticals",
                                                          ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "7 "
                                                                  + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"), "    7 Horizontals + 0 Vertical",
            "    6 Horizontals + 1 Vertical",
                                                          ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "8 "
                                                                  + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"), "    8 Horizontals + 0 Vertical",
                                                          ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "9 "
                                                                  + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"), "    9 Horizontals + 0 Vertical",
                                                          ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "10 "
                                                                  + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"), "    5 Horizontals + 5 Verticals",
            "    6 Horizontals + 4 Verticals",
                                                          ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "11 "
                                                                  + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"), "    4 Horizontals + 7 Verticals",
            "    6 Horizontals + 5 Verticals",
                                                          ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "12 "
                                                                  + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"), "    4 Horizontals + 8 Verticals",
            "    12 Horizontals + 0 Vertical",
                                                          ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "13 "
                                                                  + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"), "    6 Horizontals + 7 Verticals",
            "    13 Horizontals + 0 Vertical",
                                                          ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "14 "
                                                                  + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"), "    6 Horizontals + 8 Verticals",
                                                          ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "15 "
                                                                  + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"), "    0 Horizontal + 15 Verticals",
                                                          ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX + "16 "
                                                                  + Resource.BUNDLE.getString("LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"), "    16 Horizontals + 0 Vertical",
                                                         };

    /** The currently selected book */
    private Book                     book;

    /** The owner of the page toolbar: the two-page view */
    private TwoPageView              twoPageView;

    /**
     * True while the left page is the target of toolbar actions. Every handler reads this flag to
     * choose between leftPagePane and rightPagePane, and falls back to the right pane when it is
     * false.
     */
    private boolean                  cursorOverLeftPage;
    /**
     * Counterpart flag for the right page. showPageToolbar keeps it the opposite of
     * cursorOverLeftPage, while hide(true) clears both.
     */
    private boolean                  cursorOverRightPage;

    /** The navigation toolbar */
    private JPanel                   pageToolbar;
    /**
     * Second toolbar holding only the swap-pages button; it is placed over the gutter only when
     * both pages of the spread have a page.
     */
    private JPanel                   centerPageToolbar;

    /** Previous Layout button */
    private JButton                  previousLayoutButton;

    /** Next Layout button */
    private JButton                  nextLayoutButton;

    /** Undo Layout button */
    private JButton                  undoLayoutButton;

    /**
     * Small icon in the toolbar showing the targeted page's current layout. Clicking it opens the
     * layout selector, and the previous/next buttons look its layout up among the selector icons
     * to find their starting point.
     */
    private PageLayoutIcon           pageToolbarLayoutIcon;

    /**
     * Cleared while showPageToolbar sets the photo list and color combo from the page, so their
     * listeners do not turn those programmatic changes into commands; true at all other times.
     */
    private boolean                  userTriggeredEvent;

    /**
     * Text filter handed to book.createPageLayoutList when normal-page layouts are listed; nothing
     * here changes it from DONT_CARE.
     */
    private EnumLayoutText           displayLayoutsText                = EnumLayoutText.DONT_CARE;

    /** The popup menu displaying icons and group label */
    private JPopupMenu               iconSelectorPanePopupMenu;

    /**
     * Panel of layout icons built by the latest createLayoutSelector call. Highlighting and
     * previous/next navigation read its components, so it has to be rebuilt for the current page
     * before they run.
     */
    private JPanel                   iconPanel;

    /** The page layout list shown in the icon panel */
    private PageLayout[]             pageLayoutList;

    /**
     * Opens the popup with the photo-per-page list; show() hides it for jacket and custom cover
     * pages.
     */
    private JButton                  photoPerPageDropListButton;

    /**
     * Raised while the list's data or selection is changed from code, so the selection listener
     * does not open the layout selector in response.
     */
    private boolean                  updatingPhotoPerPageSelectionInternally;
    /**
     * Popup menu holding the scrollable photo-per-page list; hideLayoutSelector closes it together
     * with the icon popup.
     */
    private JPopupMenu               photoPerPageDropListPopupMenu;
    /**
     * Photo-count list built from currentPhotoPerPageModel: index 0 stands for user layouts,
     * header rows give a total photo count and indented rows give a horizontal and vertical split.
     */
    private JList                    photoPerPageDropList;

    /**
     * This is currenly set either PHOTO_PER_PAGE_LIST_V1 or PHOTO_PER_PAGE_LIST_V2
     * according to the book version being edited.
     */
    private String[]                 currentPhotoPerPageModel;

    /**
     * Combo whose items are Integer indices, rendered as swatches by PageColorComboBoxRenderer and
     * mapped back to colors or patterns by onPageColorSelected.
     */
    private JComboBox                pageColorDropList;
    /**
     * Swatch icons indexed like the combo items; static, so the first fillPageColorList call
     * builds them for every instance.
     */
    private static ImageIcon[]       pageColorIcon;
    /**
     * Cached combo items; once non-null, fillPageColorList returns it without rebuilding anything.
     */
    private static Integer[]         pageColorIntArray;
    /**
     * Pattern file names keyed by combo index, the keys continuing after the plain colors;
     * updatePageColorDropList searches it and onPageColorSelected reads the chosen entry.
     */
    private static HashMap<Integer, String> pagePatternList            = new HashMap<Integer, String>();

    /**
     * Icons for the photo corner images, built once by photoCornerList and shared by all
     * instances.
     */
    private static ImageIcon[]       borderIcon;
    /**
     * Cached index items for the corner images; non-null means photoCornerList already ran.
     */
    private static Integer[]         borderIntArray;
    /**
     * Corner image file names keyed by their position in the directory listing.
     */
    private static HashMap<Integer, String> borderList                 = new HashMap<Integer, String>();

    /**
     * show() hides this button, like the background and border buttons, when the targeted page is
     * a spine.
     */
    private JButton                  shadowButton;
    /**
     * Opens the background dialog; hidden on spine pages.
     */
    private JButton                  backgroundButton;
    /**
     * Opens the photo border dialog; hidden on spine pages.
     */
    private JButton                  photoBorderButton;

    /**
     * Opens the free-form layout editor for the targeted page; hidden on spine pages.
     */
    private JButton                  freeStyleLayoutButton;

    /**
     * Scroll pane around the photo-count list; its preferred width sizes the list popup.
     */
    private JScrollPane              photoPerPageDropListScrollPane;

    /**
     * Shows the page layout selector
     * 
     * @param pageLayoutList the page layouts being selected
     * @param pos the position of the layout selector
     * @param errorMessage an optional error or info message describing the reason for an empty 
     * layout list (if any)
     */
    private void showLayoutSelector (PageLayout[] pageLayoutList, Point pos, String errorMessage)
    {
        // Closes any popup still open before a new one is built, so at most one selector is on
        // screen and the iconSelectorPanePopupMenu field can be replaced.
        hideLayoutSelector ();

        // Building the selector also replaces the iconPanel and pageLayoutList fields, which the
        // highlighting step below then reads.
        JPanel iconSelectorPane = createLayoutSelector (pageLayoutList, errorMessage);
        // Keeps the popup inside the toolbar's parent by shifting it left by the amount its right
        // edge would overflow. Example: x 700, pane width 420 and parent width 1000 give an
        // overflow of 120, so x becomes 580.
        if (pos.x + iconSelectorPane.getWidth () > pageToolbar.getParent ().getWidth ())
        {
            pos.x -= pos.x + iconSelectorPane.getWidth () - pageToolbar.getParent ().getWidth ();
        }

        iconSelectorPanePopupMenu = new JPopupMenu ();

        // Vertical scrolling only: the icon panel's preferred width is already computed to fit
        // four icon columns.
        JScrollPane iconSelectorPaneScrollPane = new JScrollPane (iconSelectorPane,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Scrolls 10 pixels per wheel or arrow step instead of the default single pixel.
        iconSelectorPaneScrollPane.getVerticalScrollBar ().setUnitIncrement (10);
        iconSelectorPaneScrollPane.validate ();

        iconSelectorPanePopupMenu.add (iconSelectorPaneScrollPane);

        // Clears every highlight first so that only the current layout's icon ends up highlighted.
        int componentCount = iconPanel.getComponentCount ();
        for (int i = 0; i < componentCount; i++)
        {
            Component comp = iconPanel.getComponent (i);
            if (comp instanceof PageLayoutIcon)
            {
                ((PageLayoutIcon) comp).highlight (false);
            }
        }
        int index = indexOfIcon (pageToolbarLayoutIcon.getPageLayout ());
        // The index is the icon's position in iconPanel, or -1 when the panel shows no icon for
        // the current layout.
        if (index != -1 && iconPanel.getComponentCount () > 0 && index < iconPanel.getComponentCount ()
                && iconPanel.getComponent (index) instanceof PageLayoutIcon)
        {
            ((PageLayoutIcon) iconPanel.getComponent (index)).highlight (true);
        }

        // The popup's size is set explicitly from the scroll pane's preferred size rather than
        // left to the popup's own layout.
        Dimension scrollSize = iconSelectorPaneScrollPane.getPreferredSize ();
        Dimension toolbarParentSize = pageToolbar.getParent ().getSize ();

        int scrollbarWidth = 0;
        {
            // Scrollbar width comes from the current look and feel; getInt returns 0 when the key
            // is absent, in which case 24 pixels is used.
            scrollbarWidth = UIManager.getLookAndFeelDefaults ().getInt ("ScrollBar.width");
            if (scrollbarWidth == 0)
            {
                scrollbarWidth = 24;
            }
        }
        // Width adds room for the vertical scrollbar so it does not cover icons; height is capped
        // at the right page's height, plus 10. Example: preferred 412x500, page height 450 and
        // scrollbar 17 give a popup of 429x460.
        iconSelectorPanePopupMenu.setPopupSize (scrollSize.width + scrollbarWidth, Math.min (
                twoPageView.rightPagePane.getHeight (), scrollSize.height) + 10);

        // Shown in the toolbar parent's coordinate space, the same space layoutPopupPosition
        // computes positions in.
        iconSelectorPanePopupMenu.show (pageToolbar.getParent (), pos.x, pos.y);

        // Resets the list selection to the counts of the page's current layout, with the selection
        // listener muted, so the list reflects the page rather than the row that opened the popup.
        updatePhotoPerPageDropList ();
    }

    /**
     * Creates the page layout selector object.
     * 
     * @param pageLayoutList the page layouts to show in the selector 
     * @param errorMessage  an optional error or info message describing the reason for an empty 
     * layout list (if any)
     * @return the page layout selector, already populated with layout icons
     */
    private JPanel createLayoutSelector (PageLayout[] pageLayoutList, String errorMessage)
    {
        // White panel with a 10-pixel margin: an optional title at the top and the icon panel in
        // the center.
        JPanel panel = new JPanel (new BorderLayout ());
        panel.setBackground (Color.WHITE);
        panel.setBorder (new EmptyBorder (10, 10, 10, 10));

        // Jacket and custom cover pages get no title because their layouts come from the jacket or
        // cover part, not from the photo-count list.
        if (!isAJacketPage () && !isACustomCoverPage ())
        {
            // The title is the selected photo-count row; when nothing is selected no label is
            // added.
            String title = (String) photoPerPageDropList.getSelectedValue ();
            if (title != null)
            {
                // Removes the renderer's separator markers so only the visible text appears in the
                // title.
                title = title.replace (ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX, "");
                title = title.replace (ListCellWithSeparatorRenderer.BOLD_SEPARATOR_ITEM_PREFIX, "");

                JLabel label = new JLabel (title.trim ());
                label.setBorder (new EmptyBorder (0, 7, 0, 0));
                label.setAlignmentY (0.5f);
                panel.add (label, BorderLayout.NORTH);
            }
        }

        // Replaces the iconPanel field; a selector built earlier keeps its own panel.
        iconPanel = createIconPanel (panel, pageLayoutList, errorMessage);
        panel.add (iconPanel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Indicates whether the current page being considered is a jacket page.
     * 
     * @return true if a jacket page, false otherwise
     */
    private boolean isAJacketPage ()
    {
        Page page;
        // The page is picked by the left flag alone, so the right page is used whenever
        // cursorOverLeftPage is false.
        if (cursorOverLeftPage)
        {
            page = twoPageView.leftPagePane.getPage ();
        }
        else
        {
            page = twoPageView.rightPagePane.getPage ();
        }
        if (page != null && page instanceof JacketPage)
        {
            // A JacketPage counts only when it has a part; with a null part the method returns
            // false.
            return null != ((JacketPage) page).getPart ();
        }
        return false;
    }

    /**
     * Indicates whether the current page being considered is a custom cover page.
     * 
     * @return true if a custom cover page, false otherwise
     */
    private boolean isACustomCoverPage ()
    {
        Page page;
        if (cursorOverLeftPage)
        {
            page = twoPageView.leftPagePane.getPage ();
        }
        else
        {
            page = twoPageView.rightPagePane.getPage ();
        }
        // Same rule as for jackets: a CustomCoverPage without a part is not treated as a custom
        // cover page.
        if (page != null && page instanceof CustomCoverPage)
        {
            return null != ((CustomCoverPage) page).getPart ();
        }
        return false;
    }

    /**
     * Creates a panel with all icons representative of the supplied page layouts.
     * 
     * @param parent the icon panel's parent 
     * @param pageLayoutList the page layouts
     * @param errorMessage an optional info or error message displayed when no layout is shown
     * @return the created panel with icons
     */
    private JPanel createIconPanel (JComponent parent, PageLayout[] pageLayoutList, String errorMessage)
    {
        // Cell size of each layout icon in the selector; ICON_WIDTH matches ICON_SIZE.
        final int ICON_WIDTH = 96;
        final int ICON_HEIGHT = 74;

        // Left-aligned FlowLayout wraps the icons into rows according to the preferred width set
        // further down.
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.LEFT);
        JPanel iconPanel = new JPanel(flowLayout);
        flowLayout.setHgap(ICON_PANEL_HGAP);
        flowLayout.setVgap(ICON_PANEL_VGAP);
        iconPanel.setBackground (parent.getBackground ());

        // Stored so indexOfLayout searches the same list that fed this panel.
        this.pageLayoutList = pageLayoutList;
        if (pageLayoutList.length > 0)
        {
            for (int i = 0; i < pageLayoutList.length; i++)
            {
                // Hidden layouts get no icon, so icon positions in the panel can differ from
                // positions in pageLayoutList.
                if (!pageLayoutList[i].isHidden())
                    {
                        PageLayoutIcon layoutIcon = new PageLayoutIcon(pageLayoutList[i], ICON_WIDTH, ICON_HEIGHT, cursorOverRightPage);
                        // User-made layouts get a tooltip of their own; other icons have none.
                        if (pageLayoutList[i].isUserLayout())
                        {
                            layoutIcon.setToolTipText(
                                    Resource.BUNDLE.getString("LAYOUT_ICON_CUSTOM_LAYOUTS_TOOLTIP"));
                        }
                        // Selection happens on mouse press, which also closes the popup in
                        // onNewLayoutSelected.
                        layoutIcon.addMouseListener(new MouseAdapter() {
                            public void mousePressed(MouseEvent e)
                            {
                                onNewLayoutSelected (e);
                            }
                        });
                        iconPanel.add(layoutIcon);
                    }
            }

            // Rows are counted from the full list length, hidden layouts included. Example: 9
            // layouts over 4 columns give ceil(2.25) = 3 rows.
            int NUMBER_OF_ICON_ROWS = (int)Math.ceil(pageLayoutList.length / (double)NUMBER_OF_LAYOUT_ICON_COLUMNS);
            if (NUMBER_OF_ICON_ROWS == 0 && pageLayoutList.length > 0)
            {
                NUMBER_OF_ICON_ROWS = 1;
            }

            // Four columns of 96 + 7 give a width of 412; with 3 rows the height is 3 x (74 + 8) =
            // 246.
            int width = NUMBER_OF_LAYOUT_ICON_COLUMNS * (ICON_WIDTH + (int)flowLayout.getHgap());

            int height = NUMBER_OF_ICON_ROWS * (ICON_HEIGHT + (int)flowLayout.getVgap());

            iconPanel.setPreferredSize (new Dimension (width, height));            
        }
        else if (errorMessage != null && errorMessage.length () > 0)
        {
            // With no layouts and a non-empty message, the message is shown in a text area padded
            // by 30 pixels; with an empty message the panel stays empty.
            JPanel p = new JPanel (new BorderLayout ());
            p.setBorder (new EmptyBorder (30, 30, 30, 30));
            JTextArea text = new JTextArea (errorMessage);
            p.add (text, BorderLayout.CENTER);

            iconPanel.add (p);
        }

        return iconPanel;
    }

    /**
     * Finds the index of a page layout object within an array
     * 
     * @param pageLayout the pagelayout object for which the index is searched for
     * @return the index of the specified page layout within the array
     */
    private int indexOfLayout (PageLayout pageLayout)
    {
        // Position within pageLayoutList, hidden layouts included, not within the icon panel; -1
        // for a null layout or one that is not in the list.
        int index = 0;

        if (pageLayout != null)
        {
            for (int i = 0; i < pageLayoutList.length; i++)
            {
                // Layouts are matched by their id.
                if (pageLayoutList[i].getId () == pageLayout.getId ())
                {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    /**
     * Creates the page layout list corresponding to the current page and display option.
     * 
     * @return the created page layout list
     */
    private PageLayout[] createLayoutList ()
    {
        // Gathers from the targeted page its side, allowed layouts, current layout's orientation
        // counts and jacket or custom cover part, and combines them with the total count selected
        // in the photo list.
        Jacket.Part jacketpart = null;
        CustomCover.Part customCoverPart = null;
        int[] allowedLayouts = null;
        PageLayout.Side side;
        Page page;
        if (cursorOverLeftPage)
        {
            side = PageLayout.Side.LEFT;
            page = twoPageView.leftPagePane.getPage ();
        }
        else
        {
            side = PageLayout.Side.RIGHT;
            page = twoPageView.rightPagePane.getPage ();
        }
        // Counts stay -1 when there is no page or the page's layout id has no layout in the book.
        int landscapeCount = -1;
        int portraitCount = -1;
        if (page != null)
        {
            allowedLayouts = page.getAllowedLayouts ();
            PageLayout layout = book.getPageLayout (page.getPageLayoutId ());
            if (layout != null)
            {
                landscapeCount = layout.getLandscapePhotoCount ();
                portraitCount = layout.getPortraitPhotoCount ();
            }

            // A jacket page contributes its part; a custom cover page contributes its part; a
            // normal page leaves both null.
            if (page instanceof JacketPage)
            {
                jacketpart = ((JacketPage) page).getPart ();
            }
            else
            {
                if (page instanceof CustomCoverPage)
                {
                    customCoverPart = ((CustomCoverPage) page).getPart ();
                }
                // else, it is just a normal page: jacketpart & customCoverPart remain to null
            }
        }
        // The total comes from the photo list; when nothing is selected there,
        // getDropListPhotoCount derives it from the page's current layout.
        return createLayoutList (getDropListPhotoPerPageCount (), landscapeCount, portraitCount, side,
                allowedLayouts, jacketpart, customCoverPart);
    }

    /**
     * Same page lookup as the no-argument version, but the three counts come from the caller,
     * which reads them from the row the user picked.
     */
    private PageLayout[] createLayoutList(int photoCount, int landscapeCount, int portraitCount)
    {
        Jacket.Part jacketpart = null;
        CustomCover.Part customCoverpart = null;
        int[] allowedLayouts = null;
        PageLayout.Side side;
        Page page;
        if (cursorOverLeftPage)
        {
            side = PageLayout.Side.LEFT;
            page = twoPageView.leftPagePane.getPage();
        }
        else
        {
            side = PageLayout.Side.RIGHT;
            page = twoPageView.rightPagePane.getPage();
        }

        if (page != null)
        {
            allowedLayouts = page.getAllowedLayouts();

            if (page instanceof JacketPage)
            {
                jacketpart = ((JacketPage) page).getPart();
            }
            else
            {               
                if (page instanceof CustomCoverPage)
                {
                    customCoverpart = ((CustomCoverPage) page).getPart();
                }
                // else, it is just a normal page: jacketpart & customCoverPart remain to null
            }
        }
        return createLayoutList(photoCount, landscapeCount, portraitCount, side, allowedLayouts, 
                jacketpart, customCoverpart);       
    } 

    /**
     * Creates a page layout list containing the specified number of photos.
     * 
     * @param photoPerPageCount the number of photos the layouts should have
     * @param landscapeCount the number of landscape photos the layouts should have
     * @param portraitCount the number of portrait photos the layouts should have 
     * @param side the side of the current page
     * @param allowedLayouts the allowed layouts for the page
     * @param jacketpart the jacket part, if jacket page otherwise null
     * @param customCoverpart the custom cover part, if custom cover page otherwise null
     * @return the created page layout list
     */
    private PageLayout[] createLayoutList (int photoPerPageCount, int landscapeCount, int portraitCount, PageLayout.Side side,
            int[] allowedLayouts, Jacket.Part jacketpart, CustomCover.Part customCoverpart)
    {
        PageLayout[] pageLayouts = null;

        // A jacket part takes priority, then a custom cover part; both draw from the layouts the
        // book already uses. Only normal pages are filtered by photo counts.
        if (jacketpart != null)
        {
            pageLayouts = Jacket.extractJacketLayouts (book.getUsedPageLayouts (), jacketpart);
        }
        else if (customCoverpart != null)
        {
            pageLayouts = CustomCover.extractLayouts(book.getUsedPageLayouts(), customCoverpart);
        }
        else
        {
            // Normal pages: the book filters by total count, text filter, page side, orientation
            // counts and the page's allowed layouts.
            pageLayouts = book.createPageLayoutList (photoPerPageCount, displayLayoutsText, side, landscapeCount, portraitCount,
                    allowedLayouts);
        }        
        // Sorting fixes the order of the icons, which is also the order the previous and next
        // buttons step through.
        return PageLayout.sort (pageLayouts);
    }

    /**
     * Creates a page layout list made of user layouts.
     * 
     * @return the user layout list created
     */
    private PageLayout[] createUserLayoutList ()
    {
        // User layouts are listed regardless of the targeted page or the selected photo count.
        PageLayout[] pageLayouts = book.createUserPageLayoutsList ();
        return PageLayout.sort (pageLayouts);
    }

    /**
     * Creates the toolbar specific to a page.
     * 
     * @param fullToolbar true if all buttons should appear, false if only very few should
     * @return the toolbar for a page
     */
    private JPanel createPageToolbar (boolean fullToolbar)
    {
        // French only when the language is exactly "fr"; any other language, or none, gets English
        // images and color names.
        boolean fr = Application.getLanguage () != null && Application.getLanguage ().equals ("fr");
        String languageSuffix = fr ? "_fr" : "_en";

        // Each flat button takes a normal, rollover and pressed image, a tooltip and its action.
        previousLayoutButton = UI.createFlatButton (new ImageIcon (Application.getImageResource (
                "24_previous_layout", "png")), new ImageIcon (Application.getImageResource ("24_previous_layout_roll", "png")),
                new ImageIcon (Application.getImageResource ("24_previous_layout_click", "png")),
                Resource.BUNDLE.getString ("LAYOUT_TOOLBAR_PREVIOUS_BUTTON"), new ActionListener() {
                    public void actionPerformed (ActionEvent e)
                    {
                        onPreviousLayoutButton ();
                    }
                });

        nextLayoutButton = UI.createFlatButton (new ImageIcon (Application.getImageResource (
                "24_next_layout", "png")), new ImageIcon (Application.getImageResource ("24_next_layout_roll", "png")),
                new ImageIcon (Application.getImageResource ("24_next_layout_click", "png")),
                Resource.BUNDLE.getString ("LAYOUT_TOOLBAR_NEXT_BUTTON"), new ActionListener() {
                    public void actionPerformed (ActionEvent e)
                    {
                        onNextLayoutButton ();
                    }
                });

        undoLayoutButton = UI.createFlatButton (new ImageIcon (Application.getImageResource (
                "24_undo", "png")), new ImageIcon (Application.getImageResource ("24_undo_roll", "png")),
                new ImageIcon (Application.getImageResource ("24_undo_click", "png")),
                Resource.BUNDLE.getString ("LAYOUT_TOOLBAR_UNDO_BUTTON"), new ActionListener() {
                    public void actionPerformed (ActionEvent e)
                    {
                        onUndoLayoutButton ();
                    }
                });
        // Undo gets a disabled image because showPageToolbar enables it only when a different
        // earlier layout can be restored.
        undoLayoutButton.setDisabledIcon (new ImageIcon(Application.getImageResource("24_undo_disabled", "png")));

        int width = 28;
        int height = 22;
        // Starts with no layout at 28x22 pixels; showPageToolbar sets the layout for each page
        // shown.
        pageToolbarLayoutIcon = new PageLayoutIcon (null, width, height, false);
        pageToolbarLayoutIcon.setToolTipText (Resource.BUNDLE.getString ("LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON"));
        pageToolbarLayoutIcon.addMouseListener (new MouseAdapter() {
            public void mousePressed (MouseEvent e)
            {
                onLayoutIconButton ();
            }
        });

        // Items are the Integer indices from fillPageColorList, shared through static arrays
        // across instances.
        pageColorDropList = new JComboBox (fillPageColorList ());
        pageColorDropList.setToolTipText (Resource.BUNDLE.getString ("LAYOUT_TOOLBAR_COLOR_DROP"));
        // Color names in the chosen language become the tooltip of the selected row.
        PageColorComboBoxRenderer pageColorComboBoxRenderer = new PageColorComboBoxRenderer (
                pageColorIcon, 
                fr ? pageColorNameListFR : pageColorNameListEN);
        pageColorComboBoxRenderer.setPreferredSize (new Dimension (PAGE_COLOR_ICON_WIDTH, PAGE_COLOR_ICON_HEIGHT));
        pageColorDropList.setRenderer (pageColorComboBoxRenderer);
        // Up to 10 rows show before the combo's list scrolls.
        pageColorDropList.setMaximumRowCount (10);

        // An ItemListener receives both the deselection of the old item and the selection of the
        // new one; onPageColorSelected acts only on the latter.
        pageColorDropList.addItemListener (new ItemListener() {
            public void itemStateChanged (ItemEvent e)
            {
                onPageColorSelected (e);
            }
        });

        backgroundButton = UI.createFlatButton (new ImageIcon (Application.getImageResource (
                "24_background_pattern", "png")), new ImageIcon (Application.getImageResource (
                "24_background_pattern_roll", "png")), new ImageIcon (Application.getImageResource (
                "24_background_pattern_click", "png")),
                Resource.BUNDLE.getString ("LAYOUT_TOOLBAR_BACKGROUND_BUTTON"), new ActionListener() {
                    public void actionPerformed (ActionEvent e)
                    {
                        onBackgroundButton (e);
                    }
                });

        photoBorderButton = UI.createFlatButton (new ImageIcon (Application.getImageResource (
                "24_border", "png")), new ImageIcon (Application.getImageResource (
                "24_border_roll", "png")), new ImageIcon (Application.getImageResource (
                "24_border_click", "png")), Resource.BUNDLE.getString ("LAYOUT_TOOLBAR_BORDER_BUTTON"),
                new ActionListener() {
                    public void actionPerformed (ActionEvent e)
                    {
                        onPhotoBorderButton (e);
                    }
                });

        shadowButton = UI.createFlatButton (new ImageIcon (Application.getImageResource (
                "24_shadow", "png")), new ImageIcon (Application.getImageResource ("24_shadow_roll",
                        "png")), new ImageIcon (Application.getImageResource ("24_shadow_click", "png")),
                Resource.BUNDLE.getString ("LAYOUT_TOOLBAR_SHADOW_BUTTON"), new ActionListener() {
                    public void actionPerformed (ActionEvent e)
                    {
                        onShadowButton ();
                    }
                });

        // Must run before the list is created, because the list is built from
        // currentPhotoPerPageModel; the book may still be null here, which selects the second
        // list.
        setPhotoPerPageList(book);
        photoPerPageDropList = new JList (currentPhotoPerPageModel)
        {
            // Only rows whose text contains one of the two community labels get a tooltip; null
            // for the others means no tooltip.
            public String getToolTipText (MouseEvent e)
            {
                int index = locationToIndex (e.getPoint ());

                if (-1 < index)
                {
                    String item = (String) getModel ().getElementAt (index);
                    if (item != null && item.contains (Resource.BUNDLE.getString ("LAYOUT_TOOLBAR_COMMUNITY_LAYOUTS_TEXT")))
                    {
                        return Resource.BUNDLE.getString ("LAYOUT_TOOLBAR_COMMUNITY_LAYOUTS_TOOLTIP");
                    }
                    if (item != null && item.contains (Resource.BUNDLE.getString ("LAYOUT_TOOLBAR_SHARE_COMMUNITY_LAYOUTS_TEXT")))
                    {
                        return Resource.BUNDLE.getString ("LAYOUT_TOOLBAR_SHARE_COMMUNITY_LAYOUTS_TOOLTIP");
                    }
                }
                return null;
            }
        };

        // Wraps the list's default renderer; the wrapper also receives the hovered row index from
        // the motion listener below.
        final ListCellWithSeparatorRenderer listCellWithSeparatorRenderer = new ListCellWithSeparatorRenderer(
                photoPerPageDropList.getCellRenderer(),
                false);
        photoPerPageDropList.setCellRenderer(listCellWithSeparatorRenderer);
        // Reselectable model: clicking the row that is already selected still fires a selection
        // event, so the selector reopens.
        photoPerPageDropList.setSelectionModel (new ReselectableListSelectionModel ());
        photoPerPageDropList.addMouseMotionListener (new MouseMotionAdapter() {

            public void mouseMoved (MouseEvent e)
            {
                // Hover index is pushed to the renderer on every move and the list repainted so
                // the highlight follows the pointer.
                int index = photoPerPageDropList.locationToIndex (e.getPoint ());
                listCellWithSeparatorRenderer.setCurrentMouseHoverIndex (index);
                photoPerPageDropList.repaint ();
            }
        });

        photoPerPageDropListPopupMenu = new JPopupMenu ();
        photoPerPageDropListScrollPane = new JScrollPane (photoPerPageDropList,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        photoPerPageDropListPopupMenu.add (photoPerPageDropListScrollPane);

        photoPerPageDropList.addListSelectionListener (new ListSelectionListener() {
            public void valueChanged (final ListSelectionEvent e)
            {
                // Code-driven changes are ignored; a user click opens the layout selector, clears
                // the hover highlight and closes this list's popup.
                if (!updatingPhotoPerPageSelectionInternally)
                {
                    onPhotoPerPageSelected (e);

                    listCellWithSeparatorRenderer.setCurrentMouseHoverIndex(-1);
                    photoPerPageDropListPopupMenu.setVisible (false);
                }
            }
        });

        photoPerPageDropListButton =
                UI.createFlatButton (
                        new ImageIcon (
                                Application.getImageResource ("24_LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST"
                                        + languageSuffix, "png")),
                        new ImageIcon (Application.getImageResource ("24_LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_roll"
                                + languageSuffix, "png")),
                        new ImageIcon (Application
                                .getImageResource ("24_LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_click" + languageSuffix,
                                        "png")), Resource.BUNDLE.getString ("LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_TOOLTIP"),
                        new ActionListener() {
                            public void actionPerformed (ActionEvent e)
                            {
                                // With a parent: popup width is the scroll pane's width + 25,
                                // height min(list height, right page height) + 10, placed below
                                // the toolbar at the button's x. Without a parent it falls back to
                                // min(list height, 200) + 10 anchored on the button.
                                final Dimension listSize = photoPerPageDropList.getPreferredSize ();
                                final Dimension scrollSize = photoPerPageDropListScrollPane.getPreferredSize ();

                                if (pageToolbar.getParent () != null)
                                {
                                    Dimension toolbarParentSize = pageToolbar.getParent ().getSize ();       
                                    photoPerPageDropListPopupMenu.setPopupSize (scrollSize.width + 25, 
                                            Math.min(listSize.height, twoPageView.rightPagePane.getHeight()) + 10);

                                    Point pos = layoutPopupPosition (photoPerPageDropListButton);
                                    photoPerPageDropListPopupMenu.show (pageToolbar.getParent (), pos.x, pos.y);
                                }
                                else
                                {
                                    photoPerPageDropListPopupMenu.setPopupSize (listSize.width + 25, Math.min(listSize.height, 200) + 10);
                                    photoPerPageDropListPopupMenu.show (photoPerPageDropListButton, 0, 0);
                                }
                            }
                        });

        // Both text buttons get the same 24-pixel height.
        final int DROP_LIST_HEIGHT = 24;
        photoPerPageDropListButton.setSize(photoPerPageDropListButton.getWidth(), DROP_LIST_HEIGHT);

        // Freestyle layout button
        freeStyleLayoutButton = UI.createFlatButton (
                new ImageIcon (Application.getImageResource ("24_LAYOUT_TOOLBAR_FREESTYLE_BUTTON"
                        + languageSuffix, "png")),
                new ImageIcon (Application.getImageResource ("24_LAYOUT_TOOLBAR_FREESTYLE_BUTTON_roll"
                        + languageSuffix, "png")),
                new ImageIcon (Application.getImageResource ("24_LAYOUT_TOOLBAR_FREESTYLE_BUTTON_click"
                        + languageSuffix, "png")), Resource.BUNDLE.getString ("LAYOUT_TOOLBAR_FREESTYLE_BUTTON_TOOLTIP"),
                new ActionListener() {
                    public void actionPerformed (ActionEvent e)
                    {
                        // Page and pane are read before hide(), because hide() clears the cursor
                        // flags that choose the pane.
                        PagePane pagePane = cursorOverLeftPage ? twoPageView.leftPagePane
                                : twoPageView.rightPagePane;
                        Page page = pagePane.getPage ();
                        hide();

                        // Holding Shift at the click passes true as the mirror-editing flag of the
                        // edit command.
                        boolean allowIsMirrorEditing = ModifierKeysWatcher.isShiftDown ();

                        // The command receives the book, the page, its pane, the Shift flag and
                        // TRUE, in that order.
                        SystemCommandFactory.execute(EnumSystemCommand.EDIT_PAGE_LAYOUT, new Object[] { book, page, pagePane,
                                allowIsMirrorEditing, Boolean.TRUE });
                    }
                });
        freeStyleLayoutButton.setSize(freeStyleLayoutButton.getWidth(), DROP_LIST_HEIGHT);

        // Compile our toolbar
        JPanel toolbar = new JPanel();
        // A hidden horizontal row; showPageToolbar makes it visible and positions it.
        toolbar.setLayout (new BoxLayout (toolbar, BoxLayout.X_AXIS));
        toolbar.setVisible (false);
        toolbar.setOpaque(false);
        toolbar.add(previousLayoutButton);
        toolbar.add(makeSpacer(2));
        toolbar.add(pageToolbarLayoutIcon);
        toolbar.add(makeSpacer(2));
        toolbar.add(nextLayoutButton);
        toolbar.add(makeSpacer(2));
        toolbar.add(photoPerPageDropListButton);
        // A minimal toolbar ends after the photo-count button. The remaining buttons are still
        // created, so code that shows or hides them works in both modes.
        if (fullToolbar) {
            toolbar.add(makeSpacer(2));
            toolbar.add(freeStyleLayoutButton);
            toolbar.add(makeSpacer(2));
            toolbar.add(undoLayoutButton);
            toolbar.add(makeSpacer(20));

            toolbar.add(shadowButton);
            toolbar.add(makeSpacer(2));

            toolbar.add(photoBorderButton);
            toolbar.add(makeSpacer(2));

            toolbar.add(backgroundButton);
            toolbar.add(makeSpacer(2));
            toolbar.add(pageColorDropList);
        }
        
        // Design mode adds a toggle button that opens a page menu for editing favorites, metadata
        // and colors.
        if (Application.DESIGN_MODE)
        {
            final JToggleButton devButton = new JToggleButton("Design mode...");
            devButton.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged (ItemEvent e)
                {
                    // The menu opens only on selection; its popup listener deselects the toggle
                    // again when the menu closes.
                    if (e.getStateChange() == ItemEvent.SELECTED)
                    {
                        createAndShowDEVPopupMenu((JComponent)e.getSource(), devButton);
                    }
                }

            });
            devButton.setFocusable(false);
            devButton.setHorizontalTextPosition(SwingConstants.LEADING);
            toolbar.add(devButton);
        }

        // Sized to its preferred size because showPageToolbar places it with setLocation.
        toolbar.setSize(toolbar.getPreferredSize());
        toolbar.validate();

        return toolbar;
    }

    /**
     * Builds the design-mode page menu for the targeted page: a single-favorite flag, a metadata
     * editor and a background or spine color chooser.
     */
    private void createAndShowDEVPopupMenu(JComponent component, final AbstractButton devButton)
    {
        final JPopupMenu menu = new JPopupMenu();

        // Page captured when the menu opens; the color items below act on this page.
        final PagePane parentPagePane = cursorOverLeftPage ? twoPageView.leftPagePane : twoPageView.rightPagePane;
        final Page page = parentPagePane.getPage();
        // The checkbox starts checked when the page's metadata already has the favorite key.
        final JCheckBoxMenuItem favoritePageMenuItem = new JCheckBoxMenuItem("Page favorite", 
                new ImageIcon(
                        Application.getBufferedImageResource("16_rating_star_commu", "png")
                        ),
                page.getMetadata ().containsKey("is_multi_layouts_favorite_page"));
        menu.add(favoritePageMenuItem);
        favoritePageMenuItem.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged (ItemEvent e)
            {
                // The favorite handler looks the page up again from the cursor flags when the item
                // changes.
                final PagePane parentPagePane = cursorOverLeftPage ? twoPageView.leftPagePane : twoPageView.rightPagePane;
                final Page page = parentPagePane.getPage();
                // Clears the key on every page of the book and then sets it on this page if
                // checked, so at most one page carries it.
                for (Page p : page.getBook().getPages())
                {
                    p.getMetadata().remove("is_multi_layouts_favorite_page");
                }
                if (favoritePageMenuItem.isSelected())
                {
                    page.getMetadata().put("is_multi_layouts_favorite_page", "true");
                }
            }
        });

        // Show Metadata ...
        menu.addSeparator();
        JMenuItem editMetaDataMenuItem = new JMenuItem("Edit Metadata...");
        menu.add(editMetaDataMenuItem);
        editMetaDataMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed (ActionEvent e)
            {
                // Page re-resolved at click time so the editor opens on the page currently
                // targeted.
                final PagePane parentPagePane = cursorOverLeftPage ? twoPageView.leftPagePane : twoPageView.rightPagePane;
                final Page page = parentPagePane.getPage();

                // Ensure we have expected keys in the metadata
                if (!page.getMetadata().containsKey("category"))
                    page.getMetadata().put("category", null);
                if (!page.getMetadata().containsKey("title"))
                    page.getMetadata().put("title", null);

                // The editor works on the page's own metadata map and opens over the page pane.
                MetadataEditor editor = new MetadataEditor(page.getMetadata());
                editor.open(parentPagePane);
            }

        });
        // Deselects the toggle when the menu closes or is cancelled, so the next click selects it
        // again and reopens the menu.
        menu.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible (PopupMenuEvent e)
            {
            }

            @Override
            public void popupMenuWillBecomeInvisible (PopupMenuEvent e)
            {
                devButton.setSelected(false);
            }

            @Override
            public void popupMenuCanceled (PopupMenuEvent e)
            {
                devButton.setSelected(false);
            }
        });

        // The spine of a custom cover gets a spine-color item, other pages a background-color
        // item; both send CHANGE_PAGE_COLOR with the page number and the chosen color, and a null
        // choice does nothing.
        if (page.isCustomCoverPage() && ((CustomCoverPage)page).getPart() == CustomCover.Part.spine)
        {
            menu.addSeparator();
            JMenuItem spineColorMenuItem = new JMenuItem("Couleur de l'\u00e9pine...");
            menu.add(spineColorMenuItem);
            spineColorMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed (ActionEvent e)
                {
                    Color selectedColor = Utilities.showDesignModeColorChooser(menu);
                    if (selectedColor != null)
                    {
                        CommandFactory.execute(EnumCommand.CHANGE_PAGE_COLOR, new Object[] {
                                page.getPageNumber(), selectedColor });
                    }
                }
            });
        }
        else
        {
            menu.addSeparator();
            JMenuItem pageColorMenuItem = new JMenuItem("Couleur de fond de page...");
            menu.add(pageColorMenuItem);
            pageColorMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed (ActionEvent e)
                {
                    Color selectedColor = Utilities.showDesignModeColorChooser(menu);
                    if (selectedColor != null)
                    {
                        CommandFactory.execute(EnumCommand.CHANGE_PAGE_COLOR, new Object[] {
                                page.getPageNumber(), selectedColor });
                    }
                }
            });
        }

        // Drops down just below the toggle button.
        menu.show(component, 0, component.getHeight());
    }

    /**
     * DefaultListSelectionModel fires only when the selection changes; this model also fires when
     * the same row is set again, so clicking the current photo count reopens the selector.
     */
    private static class ReselectableListSelectionModel extends DefaultListSelectionModel
    {

        private boolean firedEvent;

        @Override
        protected void fireValueChanged (int firstIndex, int lastIndex)
        {
            super.fireValueChanged (firstIndex, lastIndex);
            // Records that an event went out during the current setSelectionInterval call.
            firedEvent = true;
        }

        @Override
        public void setSelectionInterval (int index0, int index1)
        {
            // Reset before and checked after the call; if no event went out, one is fired over the
            // current selection. Example: row 5 selected and clicked again, super fires nothing,
            // so fireValueChanged(5, 5) runs.
            firedEvent = false;
            super.setSelectionInterval (index0, index1);
            if (!firedEvent)
            {
                fireValueChanged (getMinSelectionIndex (), getMaxSelectionIndex ());
            }
        }
    }

    /**
     * Creates a JComponent spacer of given width to separate buttons in the toolbar.
     * 
     * @param width the spacer width
     * @return the spacer to use in the page toolbar
     */
    private JComponent makeSpacer(int width)
    {
        // A transparent panel whose preferred width sets the gap between toolbar buttons.
        JComponent spacer = new JPanel();
        spacer.setOpaque(false); 
        spacer.setPreferredSize(new Dimension(width, 5));
        return spacer;
    }

    /**
     * Creates the toolbar shown over the gutter
     * 
     * @param fullToolbar true if the full toolbar is required, false otherwise
     * @return the created toolbar
     */
    private JPanel createCenterPageToolbar(boolean fullToolbar)
    {
        // Swap pages icon button
        JButton swapPagesButton = UI.createFlatButton (
                new ImageIcon (Application.getImageResource ("24_swap", "png")),
                new ImageIcon (Application.getImageResource ("24_swap_roll", "png")),
                new ImageIcon (Application.getImageResource ("24_swap_click", "png")),
                Resource.BUNDLE.getString ("PAGE_TOOLBAR_SWAP_PAGES_BUTTON_TOOLTIP"),
                new ActionListener() {
                    public void actionPerformed (ActionEvent e)
                    {
                        onSwapPagesButton ();
                    }
                });

        // Hidden until showPageToolbar decides the spread has room for it; sized to its preferred
        // size because it is placed with setLocation.
        JPanel toolbar = new JPanel();
        toolbar.setLayout (new BoxLayout (toolbar, BoxLayout.X_AXIS));
        toolbar.setVisible (false);
        toolbar.setOpaque(false);
        toolbar.add(swapPagesButton);
        toolbar.setSize(toolbar.getPreferredSize());
        toolbar.validate();
        return toolbar;
    }

    /** Swaps the pages. Indirectly called from the corresponding toolbar button. */
    private void onSwapPagesButton ()
    {
        // Example with left page 4: MOVE_PAGES receives {5, 4, 1}, the right page's number, the
        // left page's number and a count of 1; then GO_TO_PAGE FORCED_AT 4 brings the view back to
        // page 4.
        int leftPageNumber = twoPageView.leftPagePane.getPage ().getPageNumber ();
        Object[] commandExtraInfo = new Object[] { leftPageNumber + 1, leftPageNumber, 1 };
        CommandFactory.execute (EnumCommand.MOVE_PAGES, commandExtraInfo);
        commandExtraInfo = new Object[] { EnumGoToPage.FORCED_AT, leftPageNumber };
        CommandFactory.execute (EnumCommand.GO_TO_PAGE, commandExtraInfo);
    }

    /**
     * Set the list of photo per page for a given book version. 
     * 
     * @param book the current book
     */
    private void setPhotoPerPageList(Book book)
    {
        // A null book passes a null version, which selects the second list.
        setPhotoPerPageList(book != null ? book.getVersion() : null);
    }

    /**
     * Set the list of photo per page for a given book version. 
     * 
     * @param bookVersionStr the VERSION string (may be <code>null</code>)
     */
    private void setPhotoPerPageList (String bookVersionStr)
    {
        // Selects the list to use for the photo per page description
        // (indepedent of the selected layout)
        String[] model = null;
        // Only the exact version string "1" uses the first list; null and every other version use
        // the second.
        if (bookVersionStr == null || !bookVersionStr.equals("1"))
        {
            // For French, a copy of the second list is translated so the static array stays
            // English for other callers.
            if (Application.getLanguage().equals("fr"))
            {
                // Translates to french...
                model = Arrays.copyOf(PHOTO_PER_PAGE_LIST_V2, PHOTO_PER_PAGE_LIST_V2.length);
                for (int i=0 ; i<model.length ; i++)
                {
                    String s = model[i];
                    // Example: "    2 Horizontals + 1 Vertical" becomes "    2 Horizontales + 1
                    // Verticale"; counts still parse because getDropListItemNumber looks for " H"
                    // and " V".
                    s = s.replace("Horizontal", "Horizontale").replace("Vertical", "Verticale");
                    model[i] = s;
                }
            }
            else
            {
                model = PHOTO_PER_PAGE_LIST_V2;
            }
        }
        else
        {
            model = PHOTO_PER_PAGE_LIST_V1;
        }

        // Compared by identity: the English and first lists are the same static arrays each time,
        // so repeat calls change nothing, while a French call builds a new copy and always resets
        // the list data.
        if (model != currentPhotoPerPageModel)
        {
            currentPhotoPerPageModel = model;
            if (photoPerPageDropList != null)
            {
                // Replacing the list data can clear the selection and fire the listener, so the
                // flag mutes it; finally restores the flag even if setListData throws.
                updatingPhotoPerPageSelectionInternally = true;
                try
                {
                    photoPerPageDropList.setListData (model);
                }
                finally
                {
                    updatingPhotoPerPageSelectionInternally = false;
                }
            }
        }
    }

    /**
     * Initialize the list of selectable page color
     * Color list is combined from pageColorList and pageColor Pattern (only thumbnail)
     * 
     * @return the color indices directly usable in the combo box
     */
    private Integer[] fillPageColorList ()
    {
        // Cached in static fields: the first instance builds the icons and items and every later
        // call returns the same array.
        if (pageColorIntArray != null)
        {
            return pageColorIntArray;
        }

        final int iconCount = pageColorList.length;
        pageColorIcon = new ImageIcon[iconCount];
        // Combo items are indices, not colors; the renderer and onPageColorSelected map them back.
        Integer pageColorInt[] = new Integer[iconCount];

        for (int i = 0; i < pageColorList.length; i++)
        {
            pageColorInt[i] = new Integer (i);
            // Plain colors take indices 0 to pageColorList.length - 1, each with a solid swatch.
            pageColorIcon[i] = new ColorIcon (pageColorList[i], PAGE_COLOR_ICON_WIDTH, PAGE_COLOR_ICON_HEIGHT);
        }

        final int pageColorListSize = pageColorList.length;
        // Pattern entries take indices after the plain colors, with thumbnails read from
        // BACKGROUND_IMAGE_PATH using the names in pagePatternList.
        for (int i = pageColorListSize; i < pageColorInt.length; i++)
        {
            pageColorInt[i] = new Integer (i);

            pageColorIcon[i] = new PatternIcon (Application.BACKGROUND_IMAGE_PATH, pagePatternList.get(i),
                    PAGE_COLOR_ICON_WIDTH, PAGE_COLOR_ICON_HEIGHT);
        }

        pageColorIntArray = pageColorInt;
        return pageColorIntArray;
    }

    /**
     * Returns the text between the first '-' and the first '.', e.g. "T-gold.jpg" gives "gold".
     * Without a '-' it starts at index 0, so "Tgold.jpg" gives "Tgold"; a missing '.', or a '.'
     * before the '-', makes substring throw and "" is returned.
     */
    private String extractCornerName (String filename)
    {
        String cornername = null;
        int indexA = filename.indexOf ('-');
        int indexB = filename.indexOf ('.');
        try
        {
            cornername = filename.substring (indexA + 1, indexB);
        }
        catch (Exception e)
        {
            cornername = "";
        }
        return cornername;
    }

    private Integer[] photoCornerList ()
    {
        // Static cache: the folder is scanned and the icons built only once for all instances.
        if (borderIntArray != null)
        {
            return borderIntArray;
        }

        // A relative path, so the folder is resolved against the process working directory.
        File borderFolder = new File (CORNER_IMAGE_PATH);

        if (borderFolder.exists () && borderFolder.isDirectory ())
        {
            // Only names starting with "T" and ending in .jpg or .jpeg are kept, keyed by their
            // order in the listing. A missing folder leaves the map empty and both arrays of
            // length zero.
            String [] borderFileList = borderFolder.list (new PatternFilenameFilter());
            for (int i = 0; i < borderFileList.length; i++) { 
                borderList.put (i, borderFileList[i]);
            }
        }

        int i = 0;
        final int iconCount = borderList.size ();
        borderIcon = new ImageIcon[iconCount];
        Integer borderInt[] = new Integer[iconCount];

        for (i = 0; i < iconCount; i++)
        {
            borderInt[i] = new Integer (i);
            String filename = borderList.get (i);
            borderIcon[i] = new PatternIcon (CORNER_IMAGE_PATH, filename, PAGE_COLOR_ICON_WIDTH, PAGE_COLOR_ICON_HEIGHT);
            // Side effect: the corner images for each name are cached in PhotoBorder.
            PhotoBorder.cacheCornerImages(extractCornerName(filename));
        }

        borderIntArray = borderInt;
        return borderIntArray;
    }

    /**
     * Called when a new layout icon has been selected.
     * 
     * @param e the mouse event that triggered the layout selection
     */
    private void onNewLayoutSelected (MouseEvent e)
    {
        // The popup is closed and the reference dropped, so the next open builds a fresh one.
        iconSelectorPanePopupMenu.setVisible (false);
        iconSelectorPanePopupMenu = null;
        // The clicked component is always a PageLayoutIcon, since only layout icons carry this
        // listener.
        PageLayoutIcon layoutIcon = (PageLayoutIcon) e.getComponent ();
        PageLayout pageLayout = layoutIcon.getPageLayout ();
        // Also closes the photo-count popup if it is still open.
        hideLayoutSelector ();
        changePageLayout (pageLayout.getId ());
        Utilities.print ("[LAYOUT] layout selected from icon - " + pageLayout.getId ());
        // Syncs the photo-count list to the chosen layout's counts.
        updatePhotoPerPageDropList (pageLayout);
    }

    /**
     * Performs the page layout change on the current page for the supplied layout id.
     *
     * @param newLayoutId the layout to switch to
     */
    private void changePageLayout (Integer newLayoutId)
    {
        // Target page chosen by the cursor flags, as in every action.
        Page page = cursorOverLeftPage ? twoPageView.leftPagePane.getPage ()
                : twoPageView.rightPagePane.getPage ();
        Integer pageno = page.getPageNumber ();
        // The toolbar icon is updated before the command runs, so it shows the new layout at once.
        pageToolbarLayoutIcon.setPageLayout (book.getPageLayout (newLayoutId), cursorOverRightPage);
        CommandFactory.execute (EnumCommand.CHANGE_PAGE_LAYOUT, new Object[] { pageno, newLayoutId });
    }

    /** Called when the background button has been pressed. */
    private void onBackgroundButton (ActionEvent e)
    {
        // Without the background folder the user gets a message instead of the dialog.
        final File appBackgroundFolder = new File(Application.BACKGROUND_IMAGE_PATH);
        if(appBackgroundFolder.exists())
        {
            Dimension screenSize;
            Rectangle dialogBound;
            // Wait cursor only while the dialog is built; finally restores the normal cursor even
            // when getInstance throws, and the exception then propagates.
            twoPageView.setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
            BackgroundDialog dialog = null;
            try {
                Page page = cursorOverLeftPage ? twoPageView.leftPagePane.getPage ()
                        : twoPageView.rightPagePane.getPage ();
                screenSize = Toolkit.getDefaultToolkit ().getScreenSize ();
                dialogBound = new Rectangle ();
                // Example on a 1920x1080 screen: x = (1920 - 520) / 2 = 700, y = 2 x (1080 - 480)
                // / 5 = 240, with a 600x550 size.
                dialogBound.setLocation ((screenSize.width - 520) / 2, 2 * (screenSize.height - 480) / 5);
                dialogBound.setSize (new Dimension (600, 550));
                dialog = BackgroundDialog.getInstance (book, page, dialogBound);
                dialog.setMinimumSize (new Dimension (570, 550));
            }
            finally
            {
                twoPageView.setCursor (Cursor.getDefaultCursor ());
            }
            // Shown only after the cursor is restored.
            dialog.setVisible (true);
        }
        else
        {
            JOptionPane.showMessageDialog(twoPageView, Resource.BUNDLE.getString ("NO_BACKGROUND_FOLDER"));
        }
    }

    /** Called when a photo border has been pressed. */
    private void onPhotoBorderButton (ActionEvent e)
    {
        // Without the corner icon folder the user gets a message instead of the dialog.
        if(PhotoBorderDialog.CORNER_ICON_FOLDER.exists())
        {
            PhotoBorderDialog dialog;
            Dimension screenSize;
            Rectangle dialogBound;

            Page page = cursorOverLeftPage ? twoPageView.leftPagePane.getPage () : twoPageView.rightPagePane.getPage ();

            screenSize = Toolkit.getDefaultToolkit ().getScreenSize ();
            dialogBound = new Rectangle ();
            // Example on a 1920x1080 screen: x = (1920 - 550) / 2 = 685, y = 2 x (1080 - 550) / 5
            // = 212, with a 550x575 size.
            dialogBound.setLocation ((screenSize.width - 550) / 2, 2 * (screenSize.height - 550) / 5);
            dialogBound.setSize (new Dimension (550, 575));
            dialog = new PhotoBorderDialog (page, dialogBound);

            dialog.setVisible (true);
        }
        else
        {
            JOptionPane.showMessageDialog(twoPageView, Resource.BUNDLE.getString ("NO_PHOTO_CORDER_FOLDER"));
        }
    }

    /** Called when the shadow button has been pressed. */
    private void onShadowButton ()
    {
        Page page = cursorOverLeftPage ? twoPageView.leftPagePane.getPage () : twoPageView.rightPagePane.getPage ();
        // The button toggles the shadow: a page that has one gets null, a page without one gets
        // the style chosen below.
        EnumPageShadow currentShadowStyle = page.getShadow ();
        EnumPageShadow shadowStyle;
        // Books that contain the old shadow style get the full-page blur; others get the variant
        // limited to photos.
        if (page != null && page.getBook().containsOldShadowStyle())
        {
            shadowStyle = EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR;
        }
        else
        {
            shadowStyle = EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR_PHOTOS_ONLY;
        }
        shadowStyle = currentShadowStyle != null ? null : shadowStyle;
        // SET_PAGE_SHADOW receives the page number and the new style, null meaning no shadow.
        CommandFactory.execute (EnumCommand.SET_PAGE_SHADOW,
                new Object[] { page.getPageNumber (), shadowStyle });
    }

    /**
     * We have a new page color!
     *
     * @param e the item event describing the page color being selected
     */
    private void onPageColorSelected (ItemEvent e)
    {
        // Skips changes made while showPageToolbar syncs the combo to the page.
        if (userTriggeredEvent)
        {
            // Only the newly selected item acts; the matching DESELECTED event for the old item is
            // ignored.
            if (e.getStateChange () == ItemEvent.SELECTED)
            {
                Page page = cursorOverLeftPage ? twoPageView.leftPagePane.getPage () : twoPageView.rightPagePane.getPage ();
                Integer item = (Integer)e.getItem();
                // Indices below pageColorList.length are plain colors; higher indices are patterns
                // looked up in pagePatternList.
                if (item < pageColorList.length)
                {
                    Color pageColor = pageColorList[item];
                    CommandFactory.execute (EnumCommand.CHANGE_PAGE_COLOR, new Object[] { page.getPageNumber (), pageColor });
                }
                else
                {
                    String pagePattern = pagePatternList.get(item);
                    // The stored pattern name loses its first character before it is sent, along
                    // with the hue-thumbnail background type.
                    CommandFactory.execute (EnumCommand.CHANGE_PAGE_BACKGROUND_IMAGE, new Object[] { page.getPageNumber (),
                            pagePattern.substring(1), Page.ImageBackgroundType.PINP_HUE_THUMBNAIL });
                }
            }
        }
    }

    /**
     * Reads the number just before an orientation marker. Example: "    2 Horizontals + 1
     * Vertical" with " H" gives substring " 2", trimmed to 2; "    12 Horizontals + 0 Vertical"
     * gives 12. Returns -1 when the marker is absent, as for header rows.
     */
    private int getDropListItemNumber(String selectedItem, String photoOrientation)
    {
        int index = selectedItem.indexOf(photoOrientation);
        if (index != -1)
        {
            String countStr = selectedItem.substring(index - 2, index).trim();
            index = Integer.parseInt(countStr);
        }
        return index;
    }

    /**
     * Looks up the targeted page's layout and selects its row; nothing happens when the page or
     * its layout is missing.
     */
    private void updatePhotoPerPageDropList()
    {
        Page page = cursorOverLeftPage ? twoPageView.leftPagePane.getPage() : twoPageView.rightPagePane.getPage();
        if (page != null)
        {
            PageLayout pageLayout = book.getPageLayout(page.getPageLayoutId());
            if (pageLayout != null)
            {
                updatePhotoPerPageDropList (pageLayout);
            }
        }
    }

    /**
     * Selects the photo per page item matching the photo counts of the supplied layout.
     * 
     * @param pageLayout the layout whose photo counts should be selected
     */
    private void updatePhotoPerPageDropList(PageLayout pageLayout)
    {
        // Muted for the whole method, so the selection listener does not open the selector;
        // finally restores the flag.
        updatingPhotoPerPageSelectionInternally = true;
        try {

            // Clears the current item so that they are not highlighted in the other list
            photoPerPageDropList.clearSelection();

            // Defaults of 1 and 1 remain if the layout is null and the getters throw; the stack is
            // printed and the 1 + 1 row is chosen.
            int landscapeCount = 1;
            int portraitCount = 1;
            try
            {
                landscapeCount = pageLayout.getLandscapePhotoCount();
                portraitCount = pageLayout.getPortraitPhotoCount();
            }
            catch (Exception e)
            {
                Utilities.printStack(e, "PageLayout null");
            }

            // A layout with no photos selects index 1, the zero-photo row of the second list.
            if (landscapeCount == 0 && portraitCount == 0)
            {
                photoPerPageDropList.setSelectedIndex(1);
            }
            else
            {
                // Sets the global item for the page
                int itemCount = currentPhotoPerPageModel.length;
                // Scans from index 1 for the first row whose horizontal and vertical numbers both
                // match. Example: 2 landscape and 1 portrait select "    2 Horizontals + 1
                // Vertical". If no row matches, the selection stays cleared.
                for (int i = 1 ; i < itemCount ; i++)
                { // skip the first (custom layout)
                    String item = currentPhotoPerPageModel[i];
                    final int hcount = getDropListItemNumber(item, " H");
                    if (hcount == landscapeCount)
                    {
                        final int vcount = getDropListItemNumber(item, " V");
                        if (vcount == portraitCount)
                        {
                            photoPerPageDropList.setSelectedIndex(i);
                            break;
                        }
                    }
                }
            }
        } finally {
            updatingPhotoPerPageSelectionInternally = false;
        }
    }

    /**
     * Returns the total photo count, the third element of getDropListPhotoCount.
     */
    private int getDropListPhotoPerPageCount ()
    {
        int[] v = getDropListPhotoCount ();
        return v[2];                                // All photos
    }

    private int[] getDropListPhotoCount()
    {
        // Result layout: [0] horizontal count, [1] vertical count, [2] total.
        int[] photoCount = new int[3];

        // Gets the current selected item
        int selectedItemIndex = photoPerPageDropList.getSelectedIndex();
        // With no selection the counts come from the targeted page's current layout, or stay 0
        // when it has none.
        if (selectedItemIndex == -1)
        {
            // Nothing selected
            Page page = cursorOverLeftPage ? twoPageView.leftPagePane.getPage() : twoPageView.rightPagePane.getPage();
            PageLayout pageLayout = book.getPageLayout(page.getPageLayoutId());
            if (pageLayout != null)
            {
                photoCount[0] = pageLayout.getLandscapePhotoCount();
                photoCount[1] = pageLayout.getPortraitPhotoCount();
                photoCount[2] = photoCount[0] + photoCount[1];
            }
        }
        else
        {
            // Selected item could be found
            String selectedItem = (String)photoPerPageDropList.getSelectedValue();
            // Removes the separator prefix so the first character tells the row kind.
            selectedItem = selectedItem.replace(ListCellWithSeparatorRenderer.SIMPLE_SEPARATOR_PREFIX, "");
            String firstChar = selectedItem.substring(0, 1);
            // A leading space marks a split row, e.g. "    1 Horizontal + 2 Verticals" gives 1, 2
            // and 3.
            if (firstChar.equals(" "))
            {
                photoCount[0] = getDropListItemNumber(selectedItem, " H");
                photoCount[1] = getDropListItemNumber(selectedItem, " V");
                photoCount[2] = photoCount[0] + photoCount[1];
            }
            else
                if (firstChar.equals("0"))
                {
                    photoCount[0] = 0;
                    photoCount[1] = 0;
                    photoCount[2] = 0;
                }
                else
                {
                    // A header row fixes only the total; -1 lets either orientation count. Its
                    // first two characters hold the number: "3 photos" gives "3 " trimmed to 3,
                    // "12 photos" gives 12.
                    photoCount[0] = -1;             // We do not care
                    photoCount[1] = -1;
                    String twodigit = selectedItem.substring(0, 2).trim();
                    photoCount[2] = Integer.parseInt(twodigit);
                }
        }

        return photoCount;
    }

    /** Called when a different number of photos has been selected from the dropdown box. */
    private void onPhotoPerPageSelected( ListSelectionEvent e)
    {
        // Only user clicks get here with the flag set; programmatic syncs clear it first.
        if (userTriggeredEvent == true)
        {
            int selectedIndex = photoPerPageDropList.getSelectedIndex();

            PageLayout[] layoutList = null;
            String errorMessage = "";

            switch(selectedIndex)
            {
                // Index 0 lists user layouts, with a message for when there are none.
                case 0:
                    // User layout
                    layoutList = createUserLayoutList();
                    errorMessage = Resource.BUNDLE.getString (
                            "LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_NO_USER_LAYOUT");
                    break;

                default:
                    int[] photoPerPage = getDropListPhotoCount();
                    Utilities.print("[LAYOUT] photo per page item selected: " + photoPerPage[0] + " H + " + photoPerPage[1] + " V = " + photoPerPage[2]);
                    // Any other row lists layouts matching its counts, with a message for when
                    // none are allowed.
                    layoutList = createLayoutList(photoPerPage[2], photoPerPage[0], photoPerPage[1]);
                    errorMessage = Resource.BUNDLE.getString(
                            "LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_NONE_ALLOWED");
                    break;
            }

            // The selector opens below the toolbar at the previous-layout button's x.
            showLayoutSelector(layoutList, layoutPopupPosition(previousLayoutButton), errorMessage);

            // Gives control back to the "main" view
            twoPageView.requestFocus();
        }
    }

    /**
     * Computes where a new popup should be displayed from the parent button.
     * 
     * @param parent the component from which the popup will originate
     * @return the popup location
     */
    private Point layoutPopupPosition (JComponent parent)
    {
        // x is the toolbar's x plus the component's x inside the toolbar; y is 5 pixels below the
        // toolbar's bottom. Example: toolbar at (100, 40), height 29, button at x 60 gives (160,
        // 74).
        return new Point (pageToolbar.getX () + parent.getX (), pageToolbar.getY () + pageToolbar.getHeight () + 5);
    }

    /**
     * Re-shows the toolbar for the targeted page, which rebuilds iconPanel; exceptions are
     * printed, not thrown.
     */
    private void validatePageToolbar ()
    {
        try
        {
            Page page = cursorOverLeftPage ? twoPageView.leftPagePane.getPage () : twoPageView.rightPagePane.getPage ();
            PageLayout pageLayout = book.getPageLayout (page.getPageLayoutId ());

            int numberOfPhotoPage = 0;
            try
            {
                numberOfPhotoPage = pageLayout.getNumberOfPhotos ();
            }
            catch (Exception e)
            {
                Utilities.printStack (e, "PageLayout null");
            }

            int dropListPhotoPerPageCount = getDropListPhotoPerPageCount ();
            // This call rebuilds the icon panel that the navigation buttons read next.
            showPageToolbar (page);
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }

    /**
     * Called when an icon in the toolbar has been pressed
     */
    private void onLayoutIconButton ()
    {
        // Disabled when the page has no layout icons to choose from.
        if (!pageToolbarLayoutIcon.isEnabled())
            return;

        validatePageToolbar ();
        // A second click on the icon closes an open selector; otherwise a new one is built from
        // the page's layout list.
        if (iconSelectorPanePopupMenu != null && iconSelectorPanePopupMenu.isVisible ())
        {
            hideLayoutSelector ();
        }
        else
        {
            PageLayout[] pageLayoutList = createLayoutList ();
            showLayoutSelector (pageLayoutList, layoutPopupPosition (previousLayoutButton), "");
        }
    }

    /**
     * Finds the position of the icon showing a page layout within the icon panel.
     * 
     * @param pageLayout the page layout whose icon is searched for
     * @return the component index within the icon panel, or -1 if not found
     */
    private int indexOfIcon (PageLayout pageLayout)
    {
        // Position within iconPanel's components, which can differ from pageLayoutList because
        // hidden layouts have no icon; -1 when not found or for a null layout.
        if (pageLayout != null)
        {
            for (int i = 0; i < iconPanel.getComponentCount (); i++)
            {
                Component comp = iconPanel.getComponent (i);
                // Non-icon components, such as the message panel, are skipped; icons are matched
                // by layout id.
                if (comp instanceof PageLayoutIcon
                        && ((PageLayoutIcon) comp).getPageLayout ().getId () == pageLayout.getId ())
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Called when the previous arrow has been pressed on the navigation toolbar. */
    private void onPreviousLayoutButton ()
    {
        // In design mode the button only shows a message.
        if (Application.DESIGN_MODE)
        {
            JOptionPane.showMessageDialog(twoPageView, "D\u00e9sactiv\u00e9 en DESIGN MODE");
            return;
        }
        hideLayoutSelector ();
        validatePageToolbar ();
        // An empty panel means no layouts, so there is nothing to step to.
        int componentCount = iconPanel.getComponentCount ();
        if (componentCount <= 0)
        {
            return;
        }
        // If the current layout has no icon, the button does nothing.
        int index = indexOfIcon (pageToolbarLayoutIcon.getPageLayout ());
        if (index != -1)
        {
            // Wraps around: from the first icon it goes to the last. Example: 5 icons at index 0
            // moves to index 4.
            index = index - 1 >= 0 ? index - 1 : componentCount - 1;
            Integer layoutid = ((PageLayoutIcon) iconPanel.getComponent (index)).getPageLayout ().getId ();
            changePageLayout (layoutid);
            Utilities.print ("[LAYOUT] previous layout - " + layoutid);
        }
    }

    /** Called when the next arrow has been pressed on the navigation toolbar. */
    private void onNextLayoutButton ()
    {
        if (Application.DESIGN_MODE)
        {
            JOptionPane.showMessageDialog(twoPageView, "D\u00e9sactiv\u00e9 en DESIGN MODE");
            return;
        }
        hideLayoutSelector ();
        validatePageToolbar ();
        int componentCount = iconPanel.getComponentCount ();
        if (componentCount <= 0)
        {
            return;
        }
        int index = indexOfIcon (pageToolbarLayoutIcon.getPageLayout ());
        if (index != -1)
        {
            // Wraps around the other way: from the last icon back to 0. Example: 5 icons at index
            // 4 moves to 0.
            index = index + 1 < componentCount ? index + 1 : 0;
            Integer layoutid = ((PageLayoutIcon) iconPanel.getComponent (index)).getPageLayout ().getId ();
            changePageLayout (layoutid);
            Utilities.print ("[LAYOUT] next layout - " + layoutid);
        }
    }

    /** Called when the undo layout button has been pressed: restores the last selected layout. */
    private void onUndoLayoutButton ()
    {
        if (Application.DESIGN_MODE)
        {
            JOptionPane.showMessageDialog(twoPageView, "D\u00e9sactiv\u00e9 en DESIGN MODE");
            return;
        }
        hideLayoutSelector ();
        validatePageToolbar ();
        int componentCount = iconPanel.getComponentCount ();
        // Restores only when the current layout is in pageLayoutList; the layout restored is the
        // book's last selected one, not a neighbor in the list.
        int index = indexOfLayout (pageToolbarLayoutIcon.getPageLayout ());
        if (index != -1)
        {
            index = index + 1 < componentCount ? index + 1 : 0;
            changePageLayout (book.getLastSelectedLayoutID ());
            Utilities.print ("[LAYOUT] undo layout - " + book.getLastSelectedLayoutID ());
        }
    }

    /** Called when the mouse enters the left page. */
    private void onMouseEnteredLeftPage ()
    {
        // The left page becomes the target and is highlighted; the right page's highlight is
        // cleared.
        cursorOverLeftPage = true;
        cursorOverRightPage = false;
        twoPageView.leftPagePane.mouseOverPage (true);
        twoPageView.rightPagePane.mouseOverPage (false);
        hideLayoutSelector();
        Page page = twoPageView.leftPagePane.getPage ();
        // Spines may show the toolbar even when layout changes are not allowed on them.
        boolean isChangeAllowed = page != null && (page.isLayoutChangesAllowed() || page.isSpine ());

        // The toolbar shows only for a visible pane holding a book page, jacket page or custom
        // cover page.
        if (page != null && isChangeAllowed && twoPageView.leftPagePane.isVisible ()
                && (twoPageView.leftPagePane.getPageType() == EnumPageType.BOOK_PAGE 
                || page instanceof JacketPage 
                || page instanceof CustomCoverPage))
        {
            show (page);
        }
        else
        {
            // hide() also clears both cursor flags, so the next mouse move over this page calls
            // this handler again.
            hide ();
        }
        twoPageView.leftPagePane.showEmptyCaption (true);
    }

    /** Called when the mouse exits the left page. */
    private void onMouseExitedLeftPage ()
    {
        // hide(false) keeps the flags while hiding, and only the left flag is cleared afterwards.
        hide (false);
        cursorOverLeftPage = false;
        twoPageView.leftPagePane.mouseOverPage (false);
        twoPageView.leftPagePane.showEmptyCaption (false);
    }

    /** Called when the mouse enters the right page. */
    private void onMouseEnteredRightPage ()
    {
        // Same checks as for the left page; showPageToolbar closes any open selector on the way.
        cursorOverLeftPage = false;
        cursorOverRightPage = true;
        twoPageView.leftPagePane.mouseOverPage (false);
        twoPageView.rightPagePane.mouseOverPage (true);
        Page page = twoPageView.rightPagePane.getPage ();
        boolean isChangeAllowed = page != null && (page.isLayoutChangesAllowed() || page.isSpine ());

        if (page != null && isChangeAllowed && twoPageView.rightPagePane.isVisible ()
                && (twoPageView.rightPagePane.getPageType() == EnumPageType.BOOK_PAGE 
                || page instanceof JacketPage 
                || page instanceof CustomCoverPage))
        {
            show (page);
        }
        else
        {
            hide ();
        }
        twoPageView.rightPagePane.showEmptyCaption (true);
    }

    /** Called when the mouse exits the right page. */
    private void onMouseExitedRightPage ()
    {
        // Mirrors the left exit: hides without resetting the flags, then clears only the right
        // flag.
        hide (false);
        cursorOverRightPage = false;
        twoPageView.rightPagePane.mouseOverPage (false);
        twoPageView.rightPagePane.showEmptyCaption (false);
    }

    /** Hide the page and global navigation toolbar. */
    private void hide (boolean okToResetOverPageFlags)
    {
        // Callers pass false when they set or clear the flags themselves afterwards.
        if (okToResetOverPageFlags)
        {
            cursorOverLeftPage = cursorOverRightPage = false;
        }

        // Closes both popups, then hides both toolbars and detaches them from the view.
        hideLayoutSelector ();
        pageToolbar.setVisible (false);
        if (twoPageView != null) twoPageView.remove (pageToolbar);
        centerPageToolbar.setVisible (false);
        if (twoPageView != null) twoPageView.remove (centerPageToolbar);

        // Page highlights and empty captions are cleared only when a view is attached.
        if (twoPageView != null)
        {
            twoPageView.showEmptyCaption (false);
            twoPageView.leftPagePane.mouseOverPage (false);
            twoPageView.rightPagePane.mouseOverPage (false);
            twoPageView.validate ();
        }
        if (pageToolbar.getParent () != null) pageToolbar.getParent ().repaint ();
    }

    /** Hides the layout selector (if visible) */
    private void hideLayoutSelector ()
    {
        // Popups are only hidden; the references are kept so they can be reused or checked for
        // visibility.
        if (iconSelectorPanePopupMenu != null)
        {
            iconSelectorPanePopupMenu.setVisible (false);
        }
        if (photoPerPageDropListPopupMenu != null)
        {
            photoPerPageDropListPopupMenu.setVisible (false);
        }
    }

    /**
     * Shows the page toolbar for a page.
     * 
     * @param page the page to show the page toolbar for
     */
    private void showPageToolbar (Page page)
    {
        if (page != null)
        {
            // Nothing happens for a null page.
            hideLayoutSelector ();
            PageLayout pageLayout = book.getPageLayout (page.getPageLayoutId ());

            // Muted while the list and color combo are set from the page, so their listeners issue
            // no commands.
            userTriggeredEvent = false;
            updatePhotoPerPageDropList (pageLayout);
            updatePageColorDropList (page.getBackground (), page.getColor ());

            // The page, not the mouse, decides the side: odd pages, jacket pages and custom cover
            // pages go right, others go left. The flags are set before anything else reads them.
            cursorOverRightPage = page.isOddPage () || page.isJacketPage () || page.isCustomCoverPage ();
            cursorOverLeftPage = !cursorOverRightPage;

            twoPageView.leftPagePane.mouseOverPage (cursorOverLeftPage);
            twoPageView.leftPagePane.showEmptyCaption (cursorOverLeftPage);
            twoPageView.rightPagePane.mouseOverPage (cursorOverRightPage);
            twoPageView.rightPagePane.showEmptyCaption (cursorOverRightPage);
            // Re-enabled before the selector is built and before later user actions.
            userTriggeredEvent = true;

            // Rebuilds iconPanel and pageLayoutList for this page, which navigation and the
            // enablement below depend on.
            createLayoutSelector(createLayoutList(), "");
            pageToolbarLayoutIcon.setPageLayout(pageLayout, cursorOverRightPage);

            pageToolbar.setSize(pageToolbar.getPreferredSize ());
            pageToolbar.validate ();

            int componentCount = iconPanel.getComponentCount ();
            // Despite its name, true when the panel has components; the navigation buttons and
            // layout icon are enabled only then.
            boolean disableLayoutNavigation = componentCount > 0;
            previousLayoutButton.setEnabled (disableLayoutNavigation);
            nextLayoutButton.setEnabled (disableLayoutNavigation);
            pageToolbarLayoutIcon.setEnabled(disableLayoutNavigation);

            Point pos = null;
            // The toolbar is placed above whichever page is targeted; if the view returns no
            // location, it keeps its old position.
            if (cursorOverLeftPage)
            {
                pos = twoPageView.getLeftPageToolbarLocation (pageToolbar.getSize ());
            }
            else
                if (cursorOverRightPage)
                {
                    pos = twoPageView.getRightPageToolbarLocation (pageToolbar.getSize ());
                }

            if (pos != null) pageToolbar.setLocation (pos);
            pageToolbar.setVisible (true);

            // Removing and adding again leaves exactly one copy of the toolbar in the view.
            if (twoPageView != null)
            {
                // Ajoute la toolbar à la fenêtre
                twoPageView.remove (pageToolbar);
                twoPageView.add (pageToolbar);
            }

            // The swap toolbar is considered only when both panes hold a page, and is shown only
            // if the view reports room for it next to the page toolbar.
            if (twoPageView.leftPagePane.getPage() != null && twoPageView.rightPagePane.getPage() != null) 
            {
                if (twoPageView.showCenterPageToolbar(pageToolbar.getSize()))
                { 
                    centerPageToolbar.setVisible(true);

                    pos = null;
                    pos = twoPageView.getCenterPageToolbarLocation(pageToolbar.getSize(), centerPageToolbar.getSize());
                    if (pos != null)
                    {
                        centerPageToolbar.setLocation(pos);
                    }

                    if (twoPageView != null)
                    {
                        // Add button to the window
                        twoPageView.remove(centerPageToolbar);
                        twoPageView.add(centerPageToolbar);
                    }                    
                }
                else
                {                   
                    // Removes the center page toolbar (is visible)
                    centerPageToolbar.setVisible(false);
                    if (twoPageView != null)
                    {
                        twoPageView.remove(centerPageToolbar);
                    }
                }
            }

            if (twoPageView != null)
            {
                twoPageView.validate ();
            }

            // The layout icon's tooltip depends on the page kind.
            if( isAJacketPage() ) {
                pageToolbarLayoutIcon.setToolTipText(Resource.BUNDLE.getString("LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON_JACKET_PAGES"));
            } else if( isACustomCoverPage() ) {
                pageToolbarLayoutIcon.setToolTipText(Resource.BUNDLE.getString("LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON_CUSTOM_COVER_PAGES"));
            } else {
                pageToolbarLayoutIcon.setToolTipText(Resource.BUNDLE.getString("LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON"));
            }

            // Undo is enabled when a last selected layout is recorded (not Integer.MIN_VALUE) and
            // it differs from the page's current layout.
            undoLayoutButton.setEnabled(book.getLastSelectedLayoutID ().intValue () != Integer.MIN_VALUE
                    && (page == null || !book.getLastSelectedLayoutID ().equals (page.getPageLayoutId ())));
        }
    }

    /**
     * Selects the combo entry matching the page: a background name selects the first pattern whose
     * file name contains it, otherwise the exact color is searched. Without a match the selection
     * is left unchanged.
     */
    private void updatePageColorDropList (String pageBackground, Color pageColor)
    {
        if (pageBackground != null)
        {
            final int pageColorListSize = pageColorList.length;
            String pagePattern;

            for (int i = 0, patternCount = pagePatternList.size(); i < patternCount; i ++)
            {
                // Pattern keys start right after the plain colors. Example: with 16 colors, the
                // first pattern is key 16.
                pagePattern = pagePatternList.get(pageColorListSize + i);
                if (pagePattern.indexOf(pageBackground) != -1)
                {
                    pageColorDropList.setSelectedIndex (pageColorListSize + i);
                    return;
                }
            }
        }
        else
        {
            // Colors are matched with equals, so only exact RGB and alpha matches select a swatch.
            for (int i = 0; i < pageColorList.length; i++)
            {
                if (pageColorList[i].equals (pageColor))
                {
                    pageColorDropList.setSelectedIndex (i);
                    return;
                }
            }
        }
    }

    /**
     * Constructs a new page toolbar manager object.
     * 
     * @param fullToolbar true if the full page toolbar should be displayed, false for a minimal one
     */
    public PageToolbarManager (boolean fullToolbar)
    {
        // Both toolbars are built at once; the book is still null, so the photo list starts with
        // the second list until setBook runs.
        pageToolbar = createPageToolbar (fullToolbar);
        centerPageToolbar = createCenterPageToolbar (fullToolbar);
        // Events start as user-triggered; showPageToolbar clears the flag only briefly.
        userTriggeredEvent = true;
    }

    /**
     * Set the book managed by this page toolbar manager
     * @param book the managed book
     */
    public void setBook (Book book)
    {
        this.book = book;
        // Switches the photo list to the one for this book's version.
        setPhotoPerPageList(book);
    }

    /**
     * Attaches the page toolbar manager to a two-page view.
     * 
     * @param twoPageView the two-page view to attach the page toolbar manager to
     */
    public void attach (TwoPageView twoPageView)
    {
        // Must be called before any show, hide or mouse handling that uses the view.
        this.twoPageView = twoPageView;
        twoPageView.add(pageToolbar);
        twoPageView.add(centerPageToolbar);
        // Leaves both toolbars hidden and detached, with both cursor flags cleared.
        hide(true);
    }

    /**
     * Adjusts which buttons are visible for the page kind, then shows the toolbar for it.
     */
    void show (Page page)
    {
        boolean isJacket = false;
        boolean isSpine = false;
        // Custom cover pages are grouped with jackets here; spine parts of either hide the editing
        // buttons.
        if( page instanceof JacketPage ) {
            isJacket = true;
            isSpine = ((JacketPage)page).getPart() == Jacket.Part.spine; 
        } else if(page instanceof CustomCoverPage) {
            isJacket = true;
            isSpine = ((CustomCoverPage)page).getPart() == CustomCover.Part.spine; 
        }

        // The photo-count list is hidden for jacket and custom cover pages, whose layouts do not
        // come from photo counts.
        photoPerPageDropListButton.setVisible(!isJacket);
        backgroundButton.setVisible(!isSpine);
        shadowButton.setVisible(!isSpine);
        photoBorderButton.setVisible(!isSpine);
        freeStyleLayoutButton.setVisible(!isSpine);

        // showPageToolbar sets the cursor flags, which the caption calls below read.
        showPageToolbar (page);
        // Closes any popup showPageToolbar left open, so the toolbar appears without a selector.
        hideLayoutSelector ();
        twoPageView.leftPagePane.showEmptyCaption (cursorOverLeftPage);
        twoPageView.rightPagePane.showEmptyCaption (cursorOverRightPage);
        if (pageToolbar.getParent () != null) pageToolbar.getParent ().repaint ();
    }

    /**
     * Hides the page toolbar manager.
     */
    public void hide ()
    {
        // Hides and also clears both cursor flags.
        hide (true);
    }

    /**
     * Refreshes the toolbar
     * 
     * @param pageno the number of the page for which the toolbar should be redrawn
     */
    public void refresh (int pageno)
    {
        // Refreshes only while the toolbar is visible; a page number with no page does nothing.
        if (pageToolbar.isVisible ())
        {
            Page page;
            page = book.getPage (pageno);
            if (page != null)
            {
                // Keeps the cursor flags while hiding; showPageToolbar then sets them again from
                // the page.
                hide (false);
                showPageToolbar (page);
            }
        }
    }

    /**
     * Called when the mouse has moved over the book. 
     * 
     * @param x the X coordinate
     * @param y the Y coordinate
     */
    public void onMouseMoved( int x, int y)
    {
        // Decides which page the pointer belongs to and fires enter and exit handlers only on
        // changes, so repeated moves over the same page do nothing.
        Point twoPageLocation = twoPageView.getLocation();
        Rectangle rightPageBounds;
        Rectangle rightToolbarBounds;
        Point pos;
        int toolbarWidth;
        boolean overRightToolbar;
        boolean nowOverRightPage;

        Rectangle leftPageBounds;
        Rectangle leftToolbarBounds;
        Rectangle centerToolbarBounds;
        boolean overLeftToolbar, nowOverLeftPage;

        // The coordinates come relative to the view's parent and are made relative to the view.
        x -= twoPageLocation.x;
        y -= twoPageLocation.y;

        rightPageBounds = twoPageView.rightPagePane.getBounds();
        toolbarWidth = (int)pageToolbar.getBounds().getWidth();
        pos = twoPageView.getRightPageToolbarLocation (pageToolbar.getSize());

        // The right toolbar zone runs from the toolbar's top down to the top of the right page.
        // Example: toolbar at y 10 and page at y 40 give a zone 30 pixels high.
        rightToolbarBounds = new Rectangle( pos.x, pos.y, toolbarWidth, (int) (rightPageBounds.getY() - pos.y) );
                 
        pos = twoPageView.getCenterPageToolbarLocation (pageToolbar.getSize(), centerPageToolbar.getSize());
        toolbarWidth = (int)centerPageToolbar.getBounds().getWidth();
        // The right half of the swap toolbar counts as part of the right page.
        centerToolbarBounds = new Rectangle( pos.x + toolbarWidth / 2, pos.y, toolbarWidth / 2, (int) (rightPageBounds.getY() - pos.y) );
        overRightToolbar = rightToolbarBounds.contains(x, y);
        // Over the right page means inside the page, its toolbar zone or the right half of the
        // swap toolbar.
        nowOverRightPage = rightPageBounds.contains(x, y) || overRightToolbar
                || centerToolbarBounds.contains(x, y);
        
        leftPageBounds = twoPageView.leftPagePane.getBounds();
        toolbarWidth = (int) pageToolbar.getBounds().getWidth();
        pos = twoPageView.getLeftPageToolbarLocation (pageToolbar.getSize());

        leftToolbarBounds = new Rectangle( pos.x, pos.y, toolbarWidth, (int) (leftPageBounds.getY() - pos.y) );

        pos = twoPageView.getCenterPageToolbarLocation (pageToolbar.getSize(), centerPageToolbar.getSize());
        toolbarWidth = (int)centerPageToolbar.getBounds().getWidth();
        // The left half of the swap toolbar counts as part of the left page; its height also uses
        // the right page's top.
        centerToolbarBounds = new Rectangle( pos.x, pos.y, toolbarWidth / 2, (int) (rightPageBounds.getY() - pos.y) );
        overLeftToolbar = leftToolbarBounds.contains(x, y);
        nowOverLeftPage = (leftPageBounds.contains (x, y) || overLeftToolbar)
                || centerToolbarBounds.contains(x, y);

        // A spine shown in the right pane can only be targeted from the right, so the left side is
        // ignored.
        if( twoPageView.rightPagePane != null ) {
            Page page  = twoPageView.rightPagePane.getPage();
            if( page != null ) {
                if( page.isJacketPage() ) {
                    if( ((JacketPage)page).getPart() == Jacket.Part.spine ) {
                        nowOverLeftPage = false; // Spine cannot be selected in the left page
                    }
                } else if( page.isCustomCoverPage() && ((CustomCoverPage)page).getPart() == CustomCover.Part.spine ) {
                    nowOverLeftPage = false; // Spine cannot be selected in the left page
                }
            }
        }

        // Exits run before entries, so leaving one page hides the toolbar before the other page
        // shows it. Staying over the left toolbar zone keeps the left page targeted.
        if (cursorOverLeftPage && !nowOverLeftPage && !overLeftToolbar)
        {
            // de la page vers le neant
            onMouseExitedLeftPage();
        }

        if (cursorOverRightPage && !nowOverRightPage && !overRightToolbar)
        {
            // de la page vers le neant
            onMouseExitedRightPage();
        }

        // Entering the right page is ignored while the pointer is over the left toolbar zone, and
        // vice versa below, so moving across one page's toolbar does not switch pages.
        if ((!cursorOverRightPage && nowOverRightPage) && !overLeftToolbar)
        {
            onMouseEnteredRightPage ();
        }

        if ((!cursorOverLeftPage && nowOverLeftPage) && !overRightToolbar)
        {
            onMouseEnteredLeftPage ();
        }
    }

    public int getHeight ()
    {
        // Height of the page toolbar as currently laid out.
        return pageToolbar.getHeight();
    }

    /**
     * Draws each combo item, an Integer index, as its swatch icon, and shows the color name of the
     * selected row as the list's tooltip.
     */
    class PageColorComboBoxRenderer extends JLabel implements ListCellRenderer
    {

        ImageIcon[]          iconList   = null;
        String[]             tooltips = null;

        public PageColorComboBoxRenderer (ImageIcon[] iconList, String[]tooltips)
        {
            this.iconList = iconList;
            this.tooltips = tooltips;
            setOpaque (true);
            setHorizontalAlignment (CENTER);
            setVerticalAlignment (CENTER);
        }

        public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            if (value != null && list != null)
            {
                // The value is an index into iconList, the same order as pageColorList and the
                // pattern entries.
                int selectedIndex = ((Integer)value).intValue ();

                setIcon (iconList[selectedIndex]);

                if (isSelected)
                {
                    setBackground (list.getSelectionBackground ());
                    setForeground (list.getSelectionForeground ());
                    // The row index is -1 for the combo's own display cell, which sets no tooltip.
                    if (tooltips != null && index > -1)
                    {
                        // Indices past the end of the names array throw, and the exception is
                        // swallowed so drawing continues without a tooltip.
                        try
                        {
                            list.setToolTipText (tooltips[index]);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                else
                {
                    setBackground (list.getBackground ());
                    setForeground (list.getForeground ());
                }
                return this;
            }
            return this;
        }
    }

    /**
     * Icon loaded from a file in the given folder; a missing or unreadable file is logged and
     * leaves the icon without an image.
     */
    private class PatternIcon extends ImageIcon
    {
        public String filename;

        public PatternIcon (String path, String filename, int iconWidth, int iconHeight)
        {
            this.filename = filename;
            File imageFile = new File (path, filename);
            // The image is read only if the file exists; a null image from the reader is logged.
            if (imageFile.exists ())
            {
                BufferedImage image = JPEGManipulation.readBufferedImage (imageFile);
                if (image != null)
                    setImage (image);
                else {
                    Utilities.print ("Problem creating icon name: <" + imageFile.toString() + ">");
                }
            }
            else
                Utilities.print ("Cannot find icon name: <" + imageFile.toString() + ">");
        }
    }

    /**
     * Keeps the corner image files: names starting with "T" and ending in ".jpg" or ".jpeg",
     * checked case-sensitively.
     */
    private class PatternFilenameFilter implements FilenameFilter {

        public boolean accept (File dir, String name) {
            return name.startsWith("T") && (name.endsWith(".jpg") || name.endsWith(".jpeg"));
        }
    }

}
