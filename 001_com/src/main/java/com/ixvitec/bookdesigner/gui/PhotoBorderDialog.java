/*
 * Shows a modal Swing dialog for choosing how the photos of one page, or one photo, are framed: a
 * grid of corner patterns read from the corners folder, followed by thumbnails of every decorator
 * builder plugin in the page-photo-borders group. Clicking a pattern, a thumbnail or a shadow
 * radio button applies the change at once through CommandFactory (unless in view-only mode), so
 * Apply and the window's close box only close the dialog. Cancel puts back the shadow, border and
 * decorator captured in the constructor, but only if something was changed. The current selection
 * and the last dialog bounds for left and right pages live in static fields shared by every
 * instance, and initCache can fill the pattern list and corner cache before any dialog is built.
 */
package com.ixvitec.bookdesigner.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumBorder;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanel;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanelHost;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.Plugins;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PhotoBorderDialog extends JDialog {
    private static final int ICON_PANEL_HGAP = 3;
    private static final int ICON_PANEL_VGAP = 3;
    /**
     * Applied to the dialog in the constructor; the root panel built by the designer method has
     * its own smaller 350x400 minimum.
     */
    private static final Dimension DIALOG_MINIMUM_SIZE = new Dimension(450, 500);
    /**
     * The grid is built with zero rows, so rows are added as needed: ten icons in four columns
     * give three rows, the last holding two.
     */
    private static final int NUMBER_OF_LAYOUT_ICON_COLUMNS = 4;

    // Constants for radio button commands
    private static final String SHADOW_ON_STR = "ON";
    /**
     * The shadow listener matches action commands with ==, so the commands set on the radio
     * buttons must be these very constant objects, not equal strings built elsewhere.
     */
    private static final String SHADOW_OFF_STR = "OFF";

    /**
     * Resolved against the process working directory when the class loads, not against the
     * location of the program files.
     */
    public static final File CORNER_ICON_FOLDER = new File("corners").getAbsoluteFile();
    /**
     * When set, commands target the whole page; the constructors set page or photo, and the page
     * reference is swapped for a fresh one from the book after each page command.
     */
    private Page page;
    private Photo photo;
    /**
     * When true, the change methods still update the dialog's state but send no commands, and the
     * button row becomes a single OK that only closes.
     */
    private boolean viewOnlyMode;

    // Operating state variables: keep track of these when the dialog is active/visible
    private static EnumBorder currentPhotoBorder = null;
    /**
     * These statics outlive each dialog: the constructor resets the selection fields from the page
     * or photo, while the two bounds fields keep the last position per page side until
     * resetPreviousLocation clears them.
     */
    private static String currentPhotoDecoratorID = null;
    private static EnumPageShadow currentShadowStyle = null;
    private static String[] currentPatternList = null;
    private static Rectangle previousLocationLeftPage = null;
    private static Rectangle previousLocationRightPage = null;

    private JPanel contentPane;
    private JButton buttonApply;
    private JButton buttonRemove;
    private JScrollPane borderIconScrollPane;
    private JPanel shadowPane;
    private JPanel shadowOptionPanel;
    private JRadioButton addShadowRadioButton;
    private JRadioButton noShadowRadioButton;
    private JButton buttonCancel;
    private JScrollPane pluginUIScrollPane;
    private JSplitPane splitPane;

    /**
     * Height of the first pattern icon, used as the scroll unit; it stays 0 when no patterns
     * exist, and setScrollbarIncrements then leaves the scroll bar alone.
     */
    private int currentBorderImageHeight;
    /**
     * Keys are corner names for patterns and serialization names for plugin builders; a later
     * label with the same key replaces the earlier one in the map while both stay in the grid.
     */
    private HashMap<String, BorderLabel> borderLabels; // Save the labels and their corresponding corners
    /**
     * Snapshot taken by the constructor for onCancel; firstPhotoDecorator stays null unless the
     * page or photo already had a decorator.
     */
    private EnumPageShadow firstShadowStyle;
    private EnumBorder firstPhotoBorder;
    private PhotoDecorator firstPhotoDecorator;
    /**
     * Set by every change method, including the ones onCancel itself calls, so Cancel reverts only
     * after at least one change was made.
     */
    private boolean shouldRevert = false;

    /**
     * Held so the listener can be removed from the decorator when another is chosen or the dialog
     * closes.
     */
    private ChangeListener currentPhotoDecoratorUIChangeListener;
    private PhotoDecorator currentPhotoDecorator;
    private JPanel pluginUIPanel;

    /** Custom JLabel containing a reference to the corner names */
    private class BorderLabel extends JLabel {
        /**
         * Name used as the borderLabels key and matched against the current border or decorator
         * ID; for patterns it comes from extractCornerName, for plugins from the builder's
         * serialization name.
         */
        private String borderName;

        private BorderLabel(ImageIcon icon, String name) {
            super(icon);
            borderName = name;
        }

        public String getBorderName() {
            return borderName;
        }

        /**
         * Clears the line border of every other label held in borderLabels, draws a black one on
         * this label and scrolls it into view, so exactly one mapped label looks selected.
         */
        public void selected() {
            for (BorderLabel label : borderLabels.values()) {
                if (label.getBorder() != null && label != this) {
                    label.setBorder(null); // Remove borders from other labels
                    label.validate();
                }
            }
            this.setBorder(BorderFactory.createLineBorder(Color.black));
            validate();
            this.scrollRectToVisible(this.getBounds());
        }
    } // end class BorderLabel

    /** Custom ImageIcon containing a reference to the name of the pattern */
    private class PatternIcon extends ImageIcon {
        /**
         * Bare file name, later passed to extractCornerName to find the corner name.
         */
        private String filename;
        private BufferedImage image = null;

        /**
         * Reads the image with ImageIO; a missing or unreadable file is only reported with
         * Utilities.print and leaves the icon without an image, so its label still appears in the
         * grid.
         */
        public PatternIcon(String path, String filename) {
            this.filename = filename;
            File imageFile = new File(path, filename);
            if (imageFile.exists()) {
                try {
                    image = ImageIO.read(imageFile);
                } catch (IOException e) {
                    image = null;
                }

                if (image != null) {
                    this.setImage(image);
                }
                else {
                    Utilities.print("Problem creating imageicon name: <" + imageFile.toString() + ">");
                }
            }
            else {
                Utilities.print("Cannot find imageicon name: <" + imageFile.toString() + ">");
            }
        } // end constructor
    } // end class PatternIcon

    /**
     * Used both on the folder listing and again on any list handed to the main constructor, so
     * both paths accept the same names.
     */
    private static class PatternFilenameFilter implements java.io.FilenameFilter {
        /** Only allows jpg, jpeg and png files whose names start with "T" */
        public boolean accept(File dir, String name) {

            // Exclude these
            if (name.equals("T05-two-hairlines.jpg") || name.equals("T06-three-hairlines.jpg")) {
                // Matching is case sensitive: "T01-round.png" passes, while "t01-round.png" and
                // "T01-round.PNG" are refused.
                return false;
            }

            if (name.startsWith("T")) {
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                    return true;
                }
            }

            return false;
        }
    } // end class PatternFilenameFilter

    /**
     * Returns null when the corners folder is missing or is not a directory, and the order of
     * names is whatever File.list gives; callers pass the result through getFilenameFilteredList,
     * which turns null into an empty array.
     */
    public static String[] getPatternListFromFolder() {

        String[] patternList = null;

        if (CORNER_ICON_FOLDER.exists() && CORNER_ICON_FOLDER.isDirectory()) {
            patternList = CORNER_ICON_FOLDER.list(new PatternFilenameFilter());
        }

        return patternList;
    }

    /**
     * Takes the text between the first dash and the first dot: "T01-round.png" gives "round",
     * "T01.png" gives "T01" because indexOf returns -1 and the start becomes 0, a name without a
     * dot gives "" through the caught exception, and null gives null.
     */
    private static String extractCornerName(String filename) {
        String cornerName = null;
        if (filename != null) {
            int dashIndex = filename.indexOf('-');
            int dotIndex = filename.indexOf('.');
            try {
                cornerName = filename.substring(dashIndex + 1, dotIndex);
            } catch (Exception e) {
                cornerName = "";
            }
        }
        return cornerName;
    }
    /**
     * Keeps the input order and calls accept with a null directory, which the pattern filter
     * ignores; a null array yields an empty one so the loops over currentPatternList never see
     * null.
     */
    private static String[] getFilenameFilteredList(String[] names, FilenameFilter filter) {

        if (names == null)
            return new String[0];

        ArrayList<String> filtered = new ArrayList<String>(names.length);

        for (int i = 0; i < names.length; i++) {
            if (filter.accept(null, names[i])) {
                filtered.add(names[i]);
            }
        }

        return filtered.toArray(new String[filtered.size()]);
    }

    /**
     * Builds one icon per name in the same order, including names whose image failed to load; the
     * list must not be null, which holds because currentPatternList is always set from
     * getFilenameFilteredList first.
     */
    private PatternIcon[] getPatternIconList(String[] patternList) {

        ArrayList<PatternIcon> list = new ArrayList<PatternIcon>();

        for (int i = 0; i < patternList.length; i++) {
            list.add(new PatternIcon(CORNER_ICON_FOLDER.getAbsolutePath(), patternList[i]));
        }

        return list.toArray(new PatternIcon[list.size()]);
    }

    /**
     * Builds the grid shown in the upper half of the split pane: pattern labels first, then plugin
     * thumbnails, marking whichever matches the static current border or decorator ID.
     */
    private JPanel getPatternScrollPanelContent() {

        GridLayout grid = new GridLayout(0, NUMBER_OF_LAYOUT_ICON_COLUMNS);
        grid.setHgap(ICON_PANEL_HGAP);
        grid.setVgap(ICON_PANEL_VGAP);

        // Reads the static currentPatternList, so the constructor must set it before calling this
        // method.
        PatternIcon[] iconList = getPatternIconList(currentPatternList);

        JPanel iconPanel = new JPanel(grid);

        // A new map per build; BorderLabel.selected only clears labels in the map that this call
        // fills.
        borderLabels = new HashMap<String, BorderLabel>(iconList.length);

        // Only the first icon's height is used, so the unit scroll assumes all pattern images
        // share one height.
        if (iconList != null && iconList.length > 0) {
            currentBorderImageHeight = iconList[0].getIconHeight();
        }

        for (int i = 0; i < iconList.length; i++) {
            final String name = extractCornerName(iconList[i].filename);
            final BorderLabel label = new BorderLabel(iconList[i], name);

            // A pattern click applies the border, empties the plugin panel and hides the lower
            // pane, because changeBorder clears any decorator and its settings UI no longer
            // applies.
            label.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    try {
                        setCursor(Application.WAIT_CURSOR);
                        String borderName = ((BorderLabel)e.getSource()).getBorderName();
                        // The corner name is turned back into an EnumBorder here, so a file name
                        // whose corner part matches no EnumBorder value reaches changeBorder as
                        // whatever EnumBorder.get returns for it.
                        changeBorder(EnumBorder.get(borderName));
                        pluginUIPanel.removeAll();
                        pluginUIPanel.add(new JLabel("", JLabel.CENTER), BorderLayout.CENTER);
                        splitPane.getRightComponent().setVisible(false);
                        validate();
                        repaint();
                        label.selected();
                    } finally {
                        setCursor(Application.DEFAULT_CURSOR);
                    }
                }
            });

            iconPanel.add(label);

            // Add these labels to the HashMap
            borderLabels.put(name, label);

            // Indicate which is the current pattern selected (if any)
            if (currentPhotoBorder != null) {
                if (label.getBorderName() != null && label.getBorderName().equals(currentPhotoBorder.toString())) {
                    label.selected();
                }
            }
        }

        //== Add the plugins' builder's icons.
        Collection<Decorator.Builder> builderPlugins = Plugins.instance().listLoadedPluginsSorted(Decorator.Builder.class, new String[] {"page-photo-borders",},
                                                                                                  new Comparator<Decorator.Builder>() {
                                                                                                      // Plugins are ordered by the fully qualified name of
                                                                                                      // the class each builder builds, so the thumbnails
                                                                                                      // keep a fixed order between runs.
                                                                                                      public int compare(Decorator.Builder o1, Decorator.Builder o2) {
                                                                                                          return o1.getBuildableClass().getName().compareTo(o2.getBuildableClass().getName());
                                                                                                      }
                                                                                                  });

        for (final Decorator.Builder builder : builderPlugins) {
            BufferedImage thumbnail = builder.getThumbnail();
            JPanel thumbnailPanel = new JPanel(new BorderLayout());
            // The label sits inside its own BorderLayout panel, and only the label goes into
            // borderLabels, so selected() draws its border around the label itself.
            final BorderLabel label = new BorderLabel(new ImageIcon(thumbnail), builder.getSerializationName());
            thumbnailPanel.add(label, BorderLayout.CENTER);

            label.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    try {
                        setCursor(Application.WAIT_CURSOR);
                        // A new decorator is built only when a different thumbnail is clicked;
                        // clicking the one already selected keeps the existing decorator and its
                        // adjusted settings.
                        if (label.getBorderName() == null || !label.getBorderName().equals(currentPhotoDecoratorID)) {
                            splitPane.getRightComponent().setVisible(false);
                            buildPhotoDecorator(builder);
                        }

                        label.selected();
                    } finally {
                        setCursor(Application.DEFAULT_CURSOR);
                    }

                }
            });
            iconPanel.add(thumbnailPanel);

            // Add these labels to the HashMap
            borderLabels.put(builder.getSerializationName(), label);

            // Indicate which is the current pattern selected (if any)
            if (currentPhotoDecoratorID != null) {
                // A plugin label is marked only when the page or photo started with that builder's
                // decorator or one was chosen earlier; currentPhotoDecoratorID is null after a
                // pattern was chosen.
                if (label.getBorderName() != null && label.getBorderName().equals(currentPhotoDecoratorID))
                    label.selected();
            }
        }

        // The caller installs this panel as the viewport view of borderIconScrollPane.
        return iconPanel;
    }

    /**
     * Order matters: the new decorator's UI is shown and wired before changeDecoration applies it,
     * and changeDecoration then sets currentPhotoDecoratorID so later clicks on the same thumbnail
     * do not rebuild it.
     */
    private void buildPhotoDecorator(Decorator.Builder builder) {
        removeCurrentPhotoDecoratorCallbacks();
        activatePhotoDecoratorUI((PhotoDecorator) builder.build(null));
        changeDecoration(currentPhotoDecorator);
    }

    /**
     * Detaches the change listener and the UI host from the current decorator so it can no longer
     * trigger page refreshes or dialog actions; currentPhotoDecorator itself keeps pointing at it.
     */
    private void removeCurrentPhotoDecoratorCallbacks() {
        if (currentPhotoDecorator != null) {
            if (currentPhotoDecoratorUIChangeListener != null) {
                currentPhotoDecorator.removeChangeListener(currentPhotoDecoratorUIChangeListener);
                currentPhotoDecoratorUIChangeListener = null;
            }

            DecoratorUIPanel ui = currentPhotoDecorator.getUI();

            if (ui != null)
                ui.setHost(null);
        }
    }

    private void activatePhotoDecoratorUI(PhotoDecorator decorator) {
        // Clear the host and listener of the decorator being replaced before switching.
        removeCurrentPhotoDecoratorCallbacks();
        // From here on the change listener and close handling work on this decorator.
        currentPhotoDecorator = decorator;

        pluginUIPanel.removeAll();

        DecoratorUIPanel ui = decorator.getUI();
        // A decorator without a UI panel gets an empty label and leaves the lower pane's
        // visibility as it was.
        if (ui != null && ui.getPanel() != null) {
            pluginUIPanel.add(ui.getPanel());

            pluginUIPanel.setSize(pluginUIPanel.getPreferredSize());
            if (!splitPane.getRightComponent().isVisible()) {
                // Deferred so the lower pane is shown after the panel has been added; a resize
                // weight of 1.0 gives extra height to the icon grid, and 0.6 places the divider at
                // 60% of the split height.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        splitPane.getRightComponent().setVisible(true);
                        splitPane.setResizeWeight(1.0);
                        splitPane.setDividerLocation(0.6);
                    }
                });
            }

            splitPane.getDividerLocation();

            // Lets the plugin's own controls close the dialog through the same paths as the
            // buttons; both remove callbacks lead to onRemove, and removeCaptionDecorator does
            // nothing here.
            ui.setHost(new DecoratorUIPanelHost() {
                public void apply() {
                    onApply();
                }

                public void removeCaptionDecorator() {
                }

                public void removePhotoDecorator() {
                    onRemove();
                }

                public void removePhotoTitleDecorator() {
                    onRemove();
                }

                public void cancel() {
                    onCancel();
                }
            });
        } else {
            pluginUIPanel.add(new JLabel("", JLabel.CENTER), BorderLayout.CENTER);
        }

        validate();
        repaint();

        // Each time the decorator reports a change, the page holding the photos is redrawn: the
        // dialog's page in page mode, otherwise the photo's page; with neither, nothing is sent.
        currentPhotoDecoratorUIChangeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                setCursor(Application.WAIT_CURSOR);

                if (page != null)
                    CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[] {page.getPageNumber()}); else if (photo != null)
                    CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[] {photo.getPage().getPageNumber()});
                setCursor(Application.DEFAULT_CURSOR);
            }
        };

        decorator.addChangeListener(currentPhotoDecoratorUIChangeListener);
    }

    /**
     * Every way of leaving the dialog ends here: callbacks are detached, the bounds are remembered
     * for the page's side, and the dialog is disposed.
     */
    private void closeDialog() {
        removeCurrentPhotoDecoratorCallbacks();

        Page currentPage = null;
        if (page != null)
            currentPage = page; else if (photo != null)
            currentPage = photo.getPage();

        if (currentPage != null) {
            // Odd page numbers are treated as right-hand pages, even ones as left-hand; the
            // constructor reads the same two fields with the same rule.
            if (currentPage.isOddPage()) {
                this.previousLocationRightPage = this.getBounds();
            } else {
                this.previousLocationLeftPage = this.getBounds();
            }
        }

        dispose();
    }

    /**
     * Changes are already applied when clicked, so applying just closes; the window close box
     * takes this same path.
     */
    private void onApply() {

        closeDialog();
    }

    private void onCancel() {
        // Nothing is reverted when the user made no change, so Cancel then sends no commands at
        // all.
        if (shouldRevert) {
            // Order matters: changeBorder clears the page decorator, so the original decorator
            // must be put back after the border, not before.
            changeShadow(firstShadowStyle);
            changeBorder(firstPhotoBorder);

            // For a page the border restore already sent a null decorator, so a null one is not
            // sent again; a photo receives its original decorator even when it is null, clearing
            // any decorator added in this session.
            if (firstPhotoDecorator != null || page == null)
                changeDecoration(firstPhotoDecorator);
        }

        closeDialog();
    }

    /**
     * Clears the border, shadow and decorator one after another, each sending its own commands,
     * then closes.
     */
    private void onRemove() {
        changeBorder(null);
        changeShadow(null);
        changeDecoration(null);

        closeDialog();
    }

    private void changeBorder(EnumBorder border) {

        // Marks the dialog as changed so onCancel reverts; this happens even in view-only mode,
        // where nothing is sent.
        shouldRevert = true;

        currentPhotoBorder = border;
        // A border and a decorator are mutually exclusive, so choosing a border (or null) drops
        // the decorator ID.
        currentPhotoDecoratorID = null;

        // For a photo dialog no command is sent; only the static selection changes.
        if (!viewOnlyMode && page != null) {
            CommandFactory.execute(EnumCommand.SET_PAGE_PHOTO_CORNERS, new Object[] {page.getPageNumber(), border});

            // Clear the page decorator, then reload the page
            int pageNumber = page.getPageNumber();
            // The page's decorator is cleared after the corners are set, then the Page is fetched
            // again from the book by number so later commands act on the book's current page
            // object.
            CommandFactory.execute(EnumCommand.SET_PAGE_PHOTO_DECORATOR, new Object[] {page, null});
            page = page.getBook().getPage(pageNumber);
        }
    }

    /**
     * Sets a decorator or, with null, removes it; the border is always cleared, both in the static
     * state and, for a page, by a null corners command sent before the decorator.
     */
    private void changeDecoration(PhotoDecorator photoDecorator) {
        shouldRevert = true;

        currentPhotoBorder = null;
        // The ID comes from the builder that made the decorator, the same serialization name the
        // thumbnail labels are keyed by.
        if (photoDecorator != null)
            currentPhotoDecoratorID = photoDecorator.getBuiltBy().getSerializationName(); else
            currentPhotoDecoratorID = null;

        if (!viewOnlyMode) {
            if (page != null) {
                CommandFactory.execute(EnumCommand.SET_PAGE_PHOTO_CORNERS, new Object[] {page.getPageNumber(), null});

                // Set the page decorator, then reload the page
                int pageNumber = page.getPageNumber();
                CommandFactory.execute(EnumCommand.SET_PAGE_PHOTO_DECORATOR, new Object[] {page, photoDecorator});
                page = page.getBook().getPage(pageNumber);

            } else if (photo != null) {
                // A photo gets its decorator directly; a page is again re-fetched after its
                // decorator changes, as in changeBorder.
                CommandFactory.execute(EnumCommand.SET_PHOTO_DECORATOR, new Object[] {photo, photoDecorator, true});
            }
        }
    }

    private void changeShadow(EnumPageShadow shadowStyle) {
        shouldRevert = true;

        // The static value keeps NONE as given, while the command below translates NONE to null.
        currentShadowStyle = shadowStyle;

        if (!viewOnlyMode) {
            if (page != null) {
                // NONE and null both mean no shadow on the page, so NONE is turned into null
                // before comparing and sending.
                if (shadowStyle == EnumPageShadow.NONE) {
                    shadowStyle = null;
                }
                // The command is skipped when the page already has this shadow: a page with no
                // shadow receiving NONE sends nothing, and a photo dialog never sends a shadow
                // command.
                if (page.getShadow() != shadowStyle) {
                    CommandFactory.execute(EnumCommand.SET_PAGE_SHADOW, new Object[] {page.getPageNumber(), shadowStyle});
                }
            }
        }
    }

    /**
     * One arrow step scrolls one icon row and one page step scrolls a full viewport; the viewport
     * height is read when this runs and is 0 before the dialog has been laid out.
     */
    private void setScrollbarIncrements() {
        if (currentBorderImageHeight > 0) {
            JScrollBar scrollbar = borderIconScrollPane.getVerticalScrollBar();
            if (scrollbar != null) {
                scrollbar.setUnitIncrement(currentBorderImageHeight);
                scrollbar.setBlockIncrement(borderIconScrollPane.getHeight());
            }
        }
    }

    /**
     * Page mode, editable, with the pattern list read from the corners folder on every
     * construction.
     */
    public PhotoBorderDialog(Page page, Rectangle recommendedDialogBound) {
        this(page, null, getPatternListFromFolder(), recommendedDialogBound, false);
    }

    /**
     * Photo mode, editable, with the pattern list read from the corners folder as for pages.
     */
    public PhotoBorderDialog(Photo photo, Rectangle recommendedDialogBound) {
        this(null, photo, getPatternListFromFolder(), recommendedDialogBound, false);
    }

    /**
     * The full constructor; patternList may be null or contain names the filter refuses, as both
     * are filtered again before use.
     */
    public PhotoBorderDialog(Page page, Photo photo, String[] patternList, Rectangle recommendedDialogBound, boolean viewOnlyMode) {

        this.page = page;
        this.photo = photo;
        this.viewOnlyMode = viewOnlyMode;

        // Creates every component field; nothing below may touch a component before this call.
        $$$setupUI$$$();

        currentPatternList = getFilenameFilteredList(patternList, new PatternFilenameFilter());

        // Cache the corner images
        for (String filename : currentPatternList) {
            // Pre-loads the corner images for each listed pattern, keyed by the name
            // extractCornerName yields.
            PhotoBorder.cacheCornerImages(extractCornerName(filename));
        }

        // Set title
        setTitle(Resource.BUNDLE.getString("BORDER_DIALOG_TITLE"));

        // The content pane comes from the designer method and is also the target of the Escape
        // binding further down.
        setContentPane(contentPane);

        // Modal, so showing the dialog blocks its caller until one of the close paths disposes it.
        setModal(true);
        getRootPane().setDefaultButton(buttonApply);

        setMinimumSize(DIALOG_MINIMUM_SIZE);

        // In view-only mode Apply is hidden and Remove is relabelled OK and only closes, so
        // nothing is changed or removed.
        if (viewOnlyMode) {
            buttonApply.setVisible(false);
            buttonRemove.setText("OK");
            buttonRemove.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    closeDialog();
                }
            });
        } else {
            buttonApply.setVisible(true);
            buttonApply.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onApply();
                }
            });
            buttonRemove.setVisible(true);
            buttonRemove.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onRemove();
                }
            });
            buttonCancel.setVisible(true);
            buttonCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onCancel();
                }
            });
        }

        //== If page is selected store it's state if a border or decorator was already applied to it.
        if (page != null) {
            // A corner border takes precedence: when the page has one, its decorator is not read
            // and no plugin thumbnail is marked.
            EnumBorder border = page.getPhotosBorder();
            currentPhotoDecoratorID = null; // clear

            currentPhotoDecoratorID = null;
            currentPhotoBorder = null;
            if (border != null) {
                currentPhotoBorder = border;
            } else {
                PhotoDecorator decorator = page.getPhotosDecorator();
                if (decorator != null) {
                    currentPhotoDecoratorID = decorator.getBuilderSerializationName();
                }
            }

            // A null shadow and NONE both count as no shadow, and the static shadow style is then
            // null.
            if (page.getShadow() != null && page.getShadow() != EnumPageShadow.NONE) {
                addShadowRadioButton.setSelected(true);
                currentShadowStyle = page.getShadow();
            } else {
                noShadowRadioButton.setSelected(true);
                currentShadowStyle = null;
            }
        } else if (photo != null) {
            // For a photo the shadow-on button gets photo-specific text; the shadow is not read
            // from the photo here, so currentShadowStyle keeps the value left by the last dialog.
            addShadowRadioButton.setText(ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("border_photo_shadow_on"));

            currentPhotoBorder = null;
            PhotoDecorator decorator = photo.getDecorator();
            if (decorator != null) {
                currentPhotoDecoratorID = decorator.getBuilderSerializationName();
            } else {
                currentPhotoDecoratorID = null;
            }
        }

        // Snapshot for onCancel, taken after the page or photo state above has been loaded.
        firstShadowStyle = currentShadowStyle;
        firstPhotoBorder = currentPhotoBorder;

        // The original decorator is kept only when one was present. Cancel re-applies a null
        // decorator only for a photo dialog.
        if (currentPhotoDecoratorID != null) {
            // Read again from the page or photo rather than built anew, so Cancel restores the
            // very decorator object the page or photo had.
            if (page != null) {
                firstPhotoDecorator = page.getPhotosDecorator();
            } else if (photo != null) {
                firstPhotoDecorator = photo.getDecorator();
            }
        }

        //== If the book contains old shadow styles, we stick with the old one,
        //== otherwise we change to the new style.
        final EnumPageShadow shadowStyle;
        // Books that already use the older shadow style keep it; all others, and photo dialogs,
        // get the photos-only variant when shadow is switched on.
        if (page != null && page.getBook().containsOldShadowStyle()) {
            shadowStyle = EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR;
        } else {
            shadowStyle = EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR_PHOTOS_ONLY;
        }

        ActionListener shadowListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String cmd = e.getActionCommand();
                // Identity comparison with the constants given to setActionCommand below.
                if (cmd == SHADOW_ON_STR) {
                    changeShadow(shadowStyle);
                } else if (cmd == SHADOW_OFF_STR) {
                    changeShadow(EnumPageShadow.NONE);
                }
            }
        };

        addShadowRadioButton.setActionCommand(SHADOW_ON_STR);
        addShadowRadioButton.addActionListener(shadowListener);

        noShadowRadioButton.setActionCommand(SHADOW_OFF_STR);
        noShadowRadioButton.addActionListener(shadowListener);

        // Created here because the designer method only makes the scroll pane; the plugin click
        // handlers and activatePhotoDecoratorUI fill this panel.
        pluginUIPanel = new JPanel(new BorderLayout());
        pluginUIScrollPane.setViewportView(pluginUIPanel);

        // The lower pane stays hidden until a decorator with a settings panel is shown.
        splitPane.getRightComponent().setVisible(false);
        // Deferred so the scroll pane has been sized before its height is used as the block
        // increment.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setScrollbarIncrements();
            }
        });

        // call onApply() when cross is clicked
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Closing with the window's close box keeps the changes, as Apply does.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onApply();
            }
        });

        // call onCancel() on ESCAPE
        contentPane.registerKeyboardAction(new ActionListener() {
            // Escape anywhere inside the content pane reverts the changes, as Cancel does.
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Set dialog location and size
        Page currentPage = null;
        // The side of the book decides which remembered bounds to reuse; a photo uses the side of
        // the page it belongs to.
        if (page != null)
            currentPage = page; else if (photo != null)
            currentPage = photo.getPage();

        if (currentPage != null) {
            boolean isRightPage = currentPage.isOddPage();
            boolean isLeftPage = !isRightPage;

            // Remembered bounds for the same side win over the recommended ones; with neither, the
            // dialog keeps its default size and position.
            if (isLeftPage && this.previousLocationLeftPage != null) {
                this.setBounds(this.previousLocationLeftPage);
            } else if (isRightPage && this.previousLocationRightPage != null) {
                this.setBounds(this.previousLocationRightPage);
            } else if (recommendedDialogBound != null) {
                this.setBounds(recommendedDialogBound);
            }

        } else {
            if (recommendedDialogBound != null)
                this.setBounds(recommendedDialogBound);
        }

        // Built after the current border and decorator ID are loaded so the matching label is
        // marked selected, and after the plugin panel exists for the click handlers.
        borderIconScrollPane.setViewportView(getPatternScrollPanelContent());

        validate();

        // Shows the settings UI of the decorator the page or photo already had without applying it
        // again, so shouldRevert stays false until the user changes something.
        if (firstPhotoDecorator != null) {
            activatePhotoDecoratorUI(firstPhotoDecorator);
        }
    } // end constructor

    /**
     * Because the dialog is modal, super.setVisible(true) does not return until it closes, so the
     * scroll is queued first and runs while the dialog is showing.
     */
    public void setVisible(final boolean visible) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Only a corner border is scrolled to here; a selected plugin thumbnail was
                // already scrolled to by BorderLabel.selected while the grid was built.
                if (visible && currentPhotoBorder != null) {
                    // Scroll to currently selected pattern label (if any)
                    for (BorderLabel label : borderLabels.values()) {
                        String labelBorderName = label.getBorderName();
                        if (labelBorderName != null && labelBorderName.equals(currentPhotoBorder.toString())) {
                            label.scrollRectToVisible(label.getBounds());
                        }
                    }
                }
            }
        });
        super.setVisible(visible);
    }

    /**
     * After this call the next dialog for either side is placed at its recommended bounds.
     */
    public static void resetPreviousLocation() {
        previousLocationLeftPage = null;
        previousLocationRightPage = null;
    }

    public static void initCache() {
        // Fills the static pattern list and corner image cache from the corners folder without
        // building a dialog; each constructor repeats the same steps for its own list.
        currentPatternList = getFilenameFilteredList(getPatternListFromFolder(), new PatternFilenameFilter());

        // Cache the corner images
        for (String filename : currentPatternList) {
            PhotoBorder.cacheCornerImages(extractCornerName(filename));
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        final JPanel rootPanel;
        rootPanel = new JPanel();
        contentPane = rootPanel;
        // Three rows: the shadow options on top, the split pane with patterns and plugin settings
        // in the middle, and the buttons at the bottom.
        rootPanel.setLayout(new GridLayoutManager(3, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        rootPanel.setMinimumSize(new Dimension(350, 400));
        rootPanel.setPreferredSize(new Dimension(350, 400));
        final JPanel bottomPanel;
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // The button row sits in the second column, behind a spacer in the first, so the buttons
        // stay at the right edge.
        rootPanel.add(bottomPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final Spacer spacer;
        spacer = new Spacer();
        bottomPanel.add(spacer, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final JPanel buttonPanel;
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        bottomPanel.add(buttonPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JButton applyButton;
        applyButton = new JButton();
        buttonApply = applyButton;
        $$$loadButtonText$$$(applyButton, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("border_apply"));
        buttonPanel.add(applyButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JButton removeButton;
        removeButton = new JButton();
        buttonRemove = removeButton;
        $$$loadButtonText$$$(removeButton, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("border_remove"));
        buttonPanel.add(removeButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JButton cancelButton;
        cancelButton = new JButton();
        buttonCancel = cancelButton;
        $$$loadButtonText$$$(cancelButton, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("border_cancel"));
        buttonPanel.add(cancelButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel shadowPanel;
        shadowPanel = new JPanel();
        shadowPane = shadowPanel;
        shadowPanel.setLayout(new BorderLayout(0, 0));
        // Row 0 of the root layout, shrinking vertically but never growing, so the split pane
        // below takes the spare height.
        rootPanel.add(shadowPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        shadowPanel.setBorder(BorderFactory.createTitledBorder(null, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("border_select_shadow"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel optionPanel;
        optionPanel = new JPanel();
        shadowOptionPanel = optionPanel;
        optionPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        optionPanel.setMinimumSize(new Dimension(26, 28));
        optionPanel.setPreferredSize(new Dimension(201, 28));
        shadowPanel.add(optionPanel, BorderLayout.CENTER);
        final JRadioButton shadowOnButton;
        shadowOnButton = new JRadioButton();
        addShadowRadioButton = shadowOnButton;
        shadowOnButton.setFocusable(false);
        $$$loadButtonText$$$(shadowOnButton, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("border_shadow_on"));
        optionPanel.add(shadowOnButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, 0, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JRadioButton shadowOffButton;
        shadowOffButton = new JRadioButton();
        noShadowRadioButton = shadowOffButton;
        shadowOffButton.setFocusable(false);
        $$$loadButtonText$$$(shadowOffButton, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("border_shadow_off"));
        optionPanel.add(shadowOffButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, 0, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JSplitPane split;
        split = new JSplitPane();
        splitPane = split;
        // Orientation 0 is JSplitPane.VERTICAL_SPLIT, so the left component is drawn above and the
        // right one below.
        split.setOrientation(0);
        rootPanel.add(split, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 200), null));
        final JScrollPane iconScrollPane;
        iconScrollPane = new JScrollPane();
        borderIconScrollPane = iconScrollPane;
        iconScrollPane.setBackground(UIManager.getColor("Panel.background"));
        // The pattern grid is the upper part; the constructor installs its panel in this scroll
        // pane's viewport after the patterns are read.
        split.setLeftComponent(iconScrollPane);
        iconScrollPane.setBorder(BorderFactory.createTitledBorder(null, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("border_select_pattern"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JScrollPane pluginScrollPane;
        pluginScrollPane = new JScrollPane();
        pluginUIScrollPane = pluginScrollPane;
        pluginScrollPane.setBackground(UIManager.getColor("Panel.background"));
        // The plugin settings go in the lower part, hidden at first by the constructor.
        split.setRightComponent(pluginScrollPane);
        pluginScrollPane.setBorder(BorderFactory.createTitledBorder(null, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("border_adjust_photo_decorator"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final ButtonGroup group;
        // Grouping the two radio buttons makes selecting one deselect the other.
        group = new ButtonGroup();
        group.add(shadowOffButton);
        group.add(shadowOffButton);
        group.add(shadowOnButton);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same panel the constructor installs as the content pane.
        return contentPane;
    }

    /**
     * An ampersand marks the next character as mnemonic and is removed from the text: "&Apply"
     * shows "Apply" with mnemonic A at index 0.
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            // A doubled ampersand gives one literal ampersand: "Save && &Close" shows "Save &
            // Close" with mnemonic C at index 7.
            if (text.charAt(i) == '&') {
                i++;
                // An ampersand as the last character is dropped and the loop ends, so "Ok&" shows
                // "Ok".
                if (i == text.length()) break;
                // Only the first marked character becomes the mnemonic; later markers are removed
                // from the text but ignored.
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        // Without a marker the button keeps whatever mnemonic it already had.
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
