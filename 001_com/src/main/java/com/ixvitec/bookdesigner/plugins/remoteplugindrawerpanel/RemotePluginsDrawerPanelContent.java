/*
 * Builds the contents of one tab of a sliding decorator drawer as a list or grid of plugin
 * thumbnails that the user can drag onto the book, and rebuilds them each time that tab's drawer
 * opens. initInternal must run first: it creates the content panel and subscribes to the event
 * bus, so eventHandler fills the panel on the opening event, suppresses thumbnail repaints until
 * the opened event, and saves the scroll position and empties everything on the closed event.
 * Filling takes one of two paths. The production path lists remote plugin infos from
 * getPluginsList, plus local dynamic PNG assets for the "cl_" prefix in design mode. The dev path
 * shows a sorted grid of local jars missing from the remote list, plus the dynamic PNG assets for
 * "cl_". The nested cell classes render thumbnails, load icons into static per-name caches, and
 * start copy drags through transfer handlers that also close the drawer.
 */
package com.ixvitec.bookdesigner.plugins.remoteplugindrawerpanel;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.events.Event;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.gui.thumbnails.CustomThumbnail;
import com.ixvitec.bookdesigner.gui.thumbnails.DownloadableThumbnail;
import com.ixvitec.bookdesigner.gui.thumbnails.DownloadableThumbnailListModel;
import com.ixvitec.bookdesigner.gui.thumbnails.DownloadableThumbnailsList;
import com.ixvitec.bookdesigner.gui.thumbnails.DraggableThumbnail;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.BuilderPlugin;
import com.ixvitec.bookdesigner.plugins.CaptionDecorator;
import com.ixvitec.bookdesigner.plugins.CaptionDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.ClipartDecorator;
import com.ixvitec.bookdesigner.plugins.ClipartDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.DrawerPanelContent;
import com.ixvitec.bookdesigner.plugins.DynamicClipartPluginTransferHandler;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;
import com.ixvitec.bookdesigner.plugins.Plugins;
import com.ixvitec.bookdesigner.plugins.RemotePluginsList;
import com.ixvitec.bookdesigner.util.ModifierKeysWatcher;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.eventbus.EventHandler;
import com.ixvitec.gui.tabsdrawer.Tab;
import com.ixvitec.gui.tabsdrawer.TabDrawerPanel;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Transparency;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.imgscalr.Scalr;

/**
 * Upon opening a tab, given plugin list, download its thumbnails content and display them.
 */
public abstract class RemotePluginsDrawerPanelContent extends DrawerPanelContent {
    /**
     * Background shared by the content panel and the dev-mode grid of cells.
     */
    protected static final Color BACKGROUND_COLOR = Color.WHITE;
    private static final Logger logger = Log.getLogger();

    /**
     * Created once in initInternal and then emptied and refilled on every drawer opening, so
     * getContentPanel returns null before initInternal has run.
     */
    private JPanel contentPanel;


    @Override
    public JPanel getContentPanel() {
        return contentPanel;
    }

    /**
     * Replaced by a new model on each production fill; it stays null if only the dev path has run,
     * which is why the close handler checks it before clearing.
     */
    private DownloadableThumbnailListModel thumbnailListModel;

    /**
     * Drawer handed to initInternal; it is passed to every fill and cell so that a drag can close
     * it.
     */
    private TabDrawerPanel tabDrawerPanel;

    /**
     * Serialization name of the plugin that built this content; the event handler compares it with
     * the tab name carried by drawer events and ignores events for other tabs.
     */
    private String tabName;

    /**
     * Only created when getPluginsList returns a non-null list; the design-mode type-ahead reads
     * its model.
     */
    private DownloadableThumbnailsList downloadableThumbnailsList;

    /** Scroll pane wrapping the above {@link #downloadableThumbnailsList}; repainted when thumbnail images change. */
    private JScrollPane listScrollPane;
    /** True while the drawer is opening. */
    private boolean animating;

    @Override
    protected void initInternal(TabDrawerPanel tabDrawerPanel) {
        // Both fields are set before subscribing, because any drawer event delivered afterwards
        // reads them.
        this.tabDrawerPanel = tabDrawerPanel;
        tabName = getBuiltBy().getSerializationName();

        // Registers the @EventHandler method below; without this subscription the panel is never
        // filled.
        EventBusService.instance().subscribe(this);

        contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBackground(BACKGROUND_COLOR);
    }

    /**
     * Returned remote plugin list, or null when it is not available.
     */
    public abstract List<RemotePluginsList.RemotePluginInfo> getPluginsList();

    /**
     * Prefix of the plugins included by this drawer. This is used to enumerate plugins in dev mode.
     */
    public abstract String getPluginsPrefix();

    @Override
    public void setMainWindowDimension(Dimension mainWindowDimension) {
        // Takes 70% of the window width and 80% of its height, e.g. a 1600x1000 window gives
        // w=1120 and h=800.
        final int w = (int) (mainWindowDimension.getWidth() * 0.7);
        final int h = (int) (mainWindowDimension.getHeight() * 0.8);

        // Dropping the current children here is harmless, because the next opening event rebuilds
        // the content from scratch.
        emptyContentPanel();

        // Rounds the width down to a multiple of the 200-pixel cell width and adds 25 pixels: 1120
        // - (1120 % 200) + 25 = 1000 + 25 = 1025.
        contentPanel.setSize(new Dimension(w - (w % 200) + 25, h));
        contentPanel.setPreferredSize(new Dimension(w - (w % 200) + 25, h));
    }

    /**
     * Header panel that paints a vertical gradient from white at two thirds of its height to light
     * grey at the bottom; above the start point the non-cyclic paint stays white.
     */
    private static class GradientPanel extends JPanel {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;
            // The gradient fill covers the whole panel after the default painting, so the panel's
            // own background color never shows.
            g2d.setPaint(new GradientPaint(0, (float)(getHeight() * 0.66), Color.WHITE, 0, getHeight(), new Color(231, 231, 231)));
            g2d.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    private void fillContentPanel(final TabDrawerPanel tabDrawerPanel) {
        // Dev mode shows unreleased local plugins, and holding Shift while the drawer opens
        // switches to the production list instead.
        if (Application.PLUGINS_DEV_MODE && !ModifierKeysWatcher.isShiftDown()) {
            fillContentPanelWithDEVPlugins(tabDrawerPanel);
        } else {
            fillContentPanelWithProductionPlugins(tabDrawerPanel);
        }
    }

    /** Fill drawer panel with plugins in production. */
    private void fillContentPanelWithProductionPlugins(final TabDrawerPanel tabDrawerPanel) {
        // Builds the production view: a header, then either the thumbnail list or a two-line
        // no-connection message when the plugin list is null.
        emptyContentPanel();

        // Title
        final String name =  "header_" + (Application.isLanguageFrench() ? "fr" : "en") + ".png";

        try {
            // The resource path is relative to this class's package; a missing resource makes
            // ImageIO.read throw, and the catch below logs it and leaves the panel without a
            // header.
            final BufferedImage image = ImageIO.read(getClass().getResource("assets/" + name));
            JPanel p = new GradientPanel();
            // In dev mode the header image is still read but not shown; a centered HTML label
            // placed in the header panel is used instead.
            if (Application.PLUGINS_DEV_MODE) {
                JLabel devLabel = new JLabel("" +
                        "<html><center>" +
                        "<font size=+1>Plugins DEV mode decorators!</font><br>" +
                        "Liste des plugins présentement en production.<br>" +
                        "Les plugins sont chargés à partir du répertoire de BUILD local et non pas de S3" +
                        "</font>" +
                        "</center></html>"
                        , JLabel.CENTER);
                p.add(devLabel, BorderLayout.SOUTH);
            } else {
                JLabel label = new JLabel(new ImageIcon(image));
                p.add(label, BorderLayout.CENTER);
            }
            contentPanel.add(p, BorderLayout.NORTH);
        } catch (Exception e) {
            logger.error("Failed loading drawer resource file -- " + name, e);
        }

        // A fresh model per opening; the close handler clears it again.
        thumbnailListModel = new DownloadableThumbnailListModel();

        final List<RemotePluginsList.RemotePluginInfo> pluginInfoList = getPluginsList();
        if (pluginInfoList != null) {
            // Download thumbnail content.
            final DownloadableThumbnail.Notifications listener = new DownloadableThumbnail.Notifications() {

                @Override
                public void imageChanged() {
                    if (!animating) { // We repaint the list when drawer is done opening.
                        listScrollPane.repaint();
                    }
                }
            };

            // Add dynamic images if any
            if (Application.DESIGN_MODE && getPluginsPrefix().equals("cl_")) {
                File assetsDir  = new File(Application.getPluginsDynamicAssetsPath());
                if (assetsDir.exists()) {
                    // Matching is done on the lower-cased name, keeping PNGs and excluding base
                    // names ending in _2 or _4: "Star_2.PNG" gives base "star_2" and is skipped,
                    // while "star.png" is kept.
                    final File[] pngFiles = assetsDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            final String lowerCaseName = name.toLowerCase();
                            final String baseName = FilenameUtils.getBaseName(lowerCaseName);
                            return lowerCaseName.endsWith(".png") && !baseName.endsWith("_2") && !baseName.endsWith("_4");
                        }
                    });

                    // listFiles returns null when the directory can't be listed, and then no
                    // dynamic cells are added.
                    if (pngFiles != null) {
                        final File pluginsCacheDir = new File(Application.PLUGINS_CACHE_DIRECTORY);
                        for (File pngFile : pngFiles) {
                            // Looks up a cached small thumbnail next to the plugins cache, e.g.
                            // "star.png" maps to "star-small.png"; when it is absent the cell
                            // receives null and scales the full PNG itself.
                            File thumbnailFile = FileUtils.getFile(pluginsCacheDir,
                                    FilenameUtils.getBaseName(pngFile.getName()) + "-small." + FilenameUtils.getExtension(pngFile.getName()));
                            if (thumbnailFile.exists()) {
                                thumbnailListModel.addThumbnail(new DynamicDecoratorCell(pngFile, thumbnailFile, tabDrawerPanel, listener));
                            } else {
                                thumbnailListModel.addThumbnail(new DynamicDecoratorCell(pngFile, null, tabDrawerPanel, listener));
                            }
                        }
                    }
                }
            }

            // 200x150 is the same cell size that DynamicDecoratorCell.getDefaultDimension reports.
            Dimension defaultCellDimension = new Dimension(200, 150);
            for (RemotePluginsList.RemotePluginInfo remotePluginInfo : pluginInfoList) {
                if (remotePluginInfo.getName().equals("cl_dynamicclipart") ) {// This special plugin is ALREADY converted as individual "assets" that are locally loaded.
                    continue;
                }
                if (Application.DESIGN_MODE && getPluginsPrefix().equals("cl_")) { // In DESIGN mode, clipart drawers only show the local dynamic assets.
                    continue;
                }
                // The thumbnail starts fetching its image right away; the listener above is told
                // when it changes.
                RemotePluginsDownloadableThumbnail thumbnail = new RemotePluginsDownloadableThumbnail(remotePluginInfo, listener);
                thumbnail.prefetchThumbnailImage();
                if (defaultCellDimension == null) {
                    defaultCellDimension = thumbnail.getDefaultDimension();
                }
                thumbnailListModel.addThumbnail(thumbnail);
            }

            // Create drawer content now, displaying thumbnails.
            downloadableThumbnailsList = new DownloadableThumbnailsList(thumbnailListModel,
                    defaultCellDimension,
                    new DownloadableThumbnailsList.Notifications() {

                        @Override
                        public void thumbnailSelected(CustomThumbnail thumbnail, ListSelectionEvent e) {
                            // A new selection re-arms dragging for the next gesture.
                            isDragging = false;
                        }

                        private boolean  isDragging = false;

                        @Override
                        public void thumbnailDragged(CustomThumbnail thumbnail, MouseEvent e) {
                            if (!isDragging) {
                                isDragging = true;
                                // Only draggable thumbnails start a copy drag, and their own
                                // transfer handler is installed on the source component for it;
                                // the drawer is closed either way.
                                if (thumbnail instanceof DraggableThumbnail) {
                                    DraggableThumbnail t = (DraggableThumbnail) thumbnail;
                                    TransferHandler handler = t.getTransferHandler();
                                    JComponent comp = (JComponent) e.getSource();
                                    comp.setTransferHandler(handler);
                                    handler.exportAsDrag(comp, e, TransferHandler.COPY);
                                }
                                tabDrawerPanel.closeDrawer(true);
                            }
                        }
                    });

            listScrollPane = new JScrollPane(downloadableThumbnailsList);
            // Only vertical scrolling; each arrow or wheel step moves 15 pixels.
            listScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            listScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            listScrollPane.getVerticalScrollBar().setUnitIncrement( 15 );
            contentPanel.add(listScrollPane, BorderLayout.CENTER);

            if (Application.DESIGN_MODE) {
                // Type-ahead: jump to the first dynamic cell whose name starts with the typed word.
                listScrollPane.addKeyListener(new KeyListener() {

                    private String currentWord = "";
                    private long startWordTime = 0;

                    @Override
                    public void keyTyped(KeyEvent keyEvent) {
                        // Letters typed within 1000 ms of the previous key extend the word, and a
                        // longer pause starts a new one: "s" then "t" in quick succession search
                        // "st", and a later "a" searches "a" alone.
                        final long now = new Date().getTime();
                        if (now - startWordTime > 1000) {
                            startWordTime = now;
                            currentWord = "";
                        } else {
                            startWordTime = now;
                        }

                        final String keyChar = String.valueOf(keyEvent.getKeyChar());
                        currentWord += keyChar;
                        // The index counts every thumbnail, dynamic or not, so it matches the list
                        // position; the first dynamic cell whose base name starts with the word,
                        // case-sensitively, is scrolled into view without changing the selection.
                        DownloadableThumbnailListModel model = (DownloadableThumbnailListModel) downloadableThumbnailsList.getModel();
                        int index = 0;
                        for (CustomThumbnail customThumbnail : model.getThumbnails()) {
                            if (customThumbnail instanceof DynamicDecoratorCell) {
                                final DynamicDecoratorCell cell = (DynamicDecoratorCell) customThumbnail;
                                final String pluginName = cell.getPluginName();
                                if (pluginName.startsWith(currentWord)) {
                                    downloadableThumbnailsList.ensureIndexIsVisible(index);
                                    return;
                                }
                            }
                            index++;
                        }

                    }

                    @Override
                    public void keyPressed(KeyEvent keyEvent) {
                    }

                    @Override
                    public void keyReleased(KeyEvent keyEvent) {
                    }
                });
                // The key listener only receives keys while the scroll pane has focus, so focus is
                // requested once the new components are in place.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                            listScrollPane.setFocusable(true);
                            listScrollPane.requestFocusInWindow();
                    }
                });
            }
        } else {
            // Shown when the plugin list is null: two resource strings, each centered horizontally
            // by glue, with the pair centered vertically.
            JLabel label1 = new JLabel(Utilities.getResourceString(getClass(), "resources", "no_internet_connection1"), JLabel.CENTER);
            JLabel label2 = new JLabel(Utilities.getResourceString(getClass(), "resources", "no_internet_connection2"), JLabel.CENTER);

            Box vbox = Box.createVerticalBox();
                Box hbox1 = Box.createHorizontalBox();
                Box hbox2 = Box.createHorizontalBox();
            vbox.add(Box.createVerticalGlue());
            vbox.add(hbox1);
            vbox.add(hbox2);
            vbox.add(Box.createVerticalGlue());

            hbox1.add(Box.createHorizontalGlue());
            hbox1.add(label1);
            hbox1.add(Box.createHorizontalGlue());

            hbox2.add(Box.createHorizontalGlue());
            hbox2.add(label2);
            hbox2.add(Box.createHorizontalGlue());

            contentPanel.add(vbox);
        }
    }

    /** DEV mode plugins.
     * Build a quick list of supposed plugins
     */
    private void fillContentPanelWithDEVPlugins(final TabDrawerPanel tabDrawerPanel) {
        emptyContentPanel();
        // The dev view needs the remote list to tell dev jars from production ones; without it
        // only a plain message label is shown.
        boolean s3IsUp = RemotePluginsList.isInitialized();
        if (s3IsUp) {
            // Title
            JLabel label = new JLabel("" +
                    "<html><center>" +
                    "<font size=+2>Plugins DEV mode decorators!</font><br>" +
                    "Liste des plugins qui NE SONT PAS encore en production.<br>" +
                    "Maintenir SHIFT en ouvrant le tiroir pour voir la liste de plugins présentement en production." +
                    "</center></html>"
                    , JLabel.CENTER);
            label.setBackground(TITLE_BACKGROUND_COLOR);
            label.setForeground(TITLE_FOREGROUND_COLOR);
            label.setOpaque(true);
            contentPanel.add(label, BorderLayout.NORTH);

            // Four columns with as many rows as needed; cells are added in name order below.
            final JPanel cellsPanel = new JPanel(new GridLayout(0, 4));
            cellsPanel.setBackground(BACKGROUND_COLOR);
            cellsPanel.setBorder(new EmptyBorder(2, 0, 0, 0));
            final JScrollPane sp = new JScrollPane(cellsPanel);

            sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            sp.getVerticalScrollBar().setUnitIncrement(10);
            contentPanel.add(sp, BorderLayout.CENTER);

            // A wait cursor covers the jar scan and the icon extraction done by the cell
            // constructors, and is reset after the cells are added.
            tabDrawerPanel.setCursor(Application.WAIT_CURSOR);

            // Get all jars
            File jars = new File(Utilities.getApplicationAbsolutePath(), "Plugins/jars");
            final File[] jarFiles = jars.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jar") && name.startsWith(getPluginsPrefix());
                }
            });

            // Filter out jars which ARE in production.
            List<String> devJarNames = new ArrayList<String>();
            // A jar whose base name appears in the remote list is in production and is left out of
            // the dev grid.
            RemotePluginsList.RemotePluginInfo[] pluginsList = RemotePluginsList.instance().getList();
            List<String> remotePluginsListNames = new ArrayList<String>();
            for (RemotePluginsList.RemotePluginInfo remotePluginInfo : pluginsList) {
                remotePluginsListNames.add(remotePluginInfo.getName());
            }

            if (jarFiles != null) {
                for (File jarFile : jarFiles) {
                    String baseName = FileUtilities.getBaseName(jarFile);
                    if (!remotePluginsListNames.contains(baseName)) {
                        devJarNames.add(baseName);
                    }
                }
            }

            // Add plugin dev to panel.
            SortedMap<String, JPanel> sortedCells = new TreeMap<String, JPanel>();
            for (String devJarName : devJarNames) {
                final String name = FilenameUtils.getBaseName(devJarName);
                sortedCells.put(name.toLowerCase(), new DEVDecoratorCell(name, tabDrawerPanel));
            }

            if (getPluginsPrefix().equals("cl_")) {
                File assetsDir  = new File(Application.getPluginsDynamicAssetsPath());
                if (assetsDir.exists()) {
                    final File[] pngFiles = assetsDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            final String lowerCaseName = name.toLowerCase();
                            final String baseName = FilenameUtils.getBaseName(lowerCaseName);
                            return lowerCaseName.endsWith(".png") && !baseName.endsWith("_2") && !baseName.endsWith("_4") ;

                        }
                    });

                    if (pngFiles != null) {
                        // The dev grid holds the cells themselves, so a finished icon load
                        // revalidates and repaints the grid rather than a list.
                        final DownloadableThumbnail.Notifications devListener = new DownloadableThumbnail.Notifications() {
                            @Override
                            public void imageChanged() {
                                cellsPanel.revalidate();
                                cellsPanel.repaint();
                            }
                        };
                        for (File pngFile : pngFiles) {
                            // These dev-view cells get no cached thumbnail; a finished icon load
                            // lays out and repaints the grid.
                            sortedCells.put(FilenameUtils.getBaseName(pngFile.getName().toLowerCase()), new DynamicDecoratorCell(pngFile, null, tabDrawerPanel, devListener));
                        }
                    }
                }
            }

            // For dynamic cells, the render call only starts the background icon load; its
            // returned component is dropped, and the loader adds its labels to the cell placed in
            // the grid.
            for (JPanel panel : sortedCells.values()) {
                cellsPanel.add(panel);
                if (panel instanceof DynamicDecoratorCell) {
                    ((DynamicDecoratorCell) panel).getRenderComponent(null, false, false);
                }
            }


            tabDrawerPanel.setCursor(Application.DEFAULT_CURSOR);
        } else {
            // Dev-mode fallback when the remote list is not initialized.
            contentPanel.add(new JLabel("Pas de connexion internet..."));
        }
    }

    private void onThumbnailSelected(ListSelectionEvent e) {
    }

    private void emptyContentPanel() {
        contentPanel.removeAll();
    }

    /** Destroy and recreate content of tab content. */
    @EventHandler
    public void eventHandler(Event event) {
        // The opening, opened and closed events act only for this tab, while the refresh event
        // clears the shared icon cache for every instance.
        switch (event.getEventType()) {
            case openingDecoratorDrawer:
                // The event data is a TabEvent, and its tab name selects the drawer this event is
                // for.
                if (tabName.equals(((Tab.TabEvent)event.getEventData()).getTabName())) {
                    logger.trace("openingDecoratorDrawer");
                    ((Tab.TabEvent)event.getEventData()).getMouseEvent();
                    // Fills before setting animating, so images finishing during the slide don't
                    // repaint until the opened event.
                    fillContentPanel(tabDrawerPanel);
                    animating = true;
                }
                break;
            case openedDecoratorDrawer:
                if (tabName.equals(((Tab.TabEvent)event.getEventData()).getTabName())) {
                    logger.trace("openedDecoratorDrawer");
                    animating = false;
                    // listScrollPane exists only after a production fill with a plugin list; the
                    // saved scroll position is restored after the repaint.
                    if (listScrollPane != null) {
                        listScrollPane.repaint();
                        scrollToLastOpenPosition();
                    }
                }
                break;
            case closedDecoratorDrawer:
                // For this event the data itself is compared with the tab name instead of being
                // read through a TabEvent.
                if (tabName.equals(event.getEventData())) {
                    logger.trace("closedDecoratorDrawer");
                    // The position is saved before the panel is emptied, and restored on the next
                    // opened event.
                    saveCurrentScrollPosition();
                    if (thumbnailListModel != null) { // In dev mode, we just won't have this object created, nothing to remove.
                        thumbnailListModel.removeAll();
                    }
                    emptyContentPanel();
                }
                break;
            case refreshDecoratorDrawer:
                // Clears the dynamic cells' static icon cache, so the next cell to render reloads
                // its icon from disk.
                DynamicDecoratorCell.clearCache();
                break;
        }
    }

    /** Last position of the vertical scrollbar. */
    private int lastScrollPosition = -1;

    private void saveCurrentScrollPosition() {
        if (listScrollPane != null && listScrollPane.getVerticalScrollBar() != null) {
            lastScrollPosition  = listScrollPane.getVerticalScrollBar().getValue();
        }
    }

    private void scrollToLastOpenPosition() {
        if (lastScrollPosition > 0 && listScrollPane != null && listScrollPane.getVerticalScrollBar() != null) {
            listScrollPane.getVerticalScrollBar().setValue(lastScrollPosition);
        }
    }

    /** Dev mode cell for a plugin that is not in production.
     * It displays the name of the plugin and, when found, a small image from its jar. */
    public static class DEVDecoratorCell extends JPanel {
        public DEVDecoratorCell(final String devPluginName, final TabDrawerPanel drawer) {
            this(devPluginName, devPluginName, drawer);
        }

        /**
         * Icons keyed by dev plugin name and shared by all cells across drawer openings; no code
         * in this class removes entries, so a jar is scanned at most once after an icon is found.
         */
        private static HashMap<String, BufferedImage> devTemporaryIconMap = new HashMap<String, BufferedImage>();

        /**
         * Any exception while building the label, icon or handler is printed, and the listeners
         * are still registered afterwards.
         */
        public DEVDecoratorCell(String devPluginName, String serializationName, TabDrawerPanel drawer) {
            try {
                setBorder(new LineBorder(Color.LIGHT_GRAY, 1));
                setLayout(new BorderLayout());
                final JLabel label = new JLabel(devPluginName, JLabel.CENTER);
                label.setPreferredSize(new Dimension(150, 100));
                add(label, BorderLayout.CENTER);

                BufferedImage iconImage = devTemporaryIconMap.get(devPluginName);

                if (iconImage == null) {
                    // Try to get smallest image from jar.
                    BuilderPlugin builderPlugin = Plugins.instance().getDevPlugin(devPluginName);
                    if (builderPlugin == null) {
                        builderPlugin = Plugins.instance().getLocalPlugin(devPluginName);
                    }
                    if (builderPlugin != null) {
                        URL jarLocation = builderPlugin.getClass().getProtectionDomain().getCodeSource().getLocation();
                        if (jarLocation != null  ) {
                            // Reads the jar that holds the plugin class as a zip stream, which the
                            // finally block closes even when an entry fails to decode.
                            ZipInputStream zis = new ZipInputStream(jarLocation.openStream());
                            try {
                            ZipEntry zipEntry = null;
                            int minImageWidth = Integer.MAX_VALUE;
                            while ((zipEntry = zis.getNextEntry()) != null) {
                                final String name = zipEntry.getName();
                                // The condition groups as (clipart and "_4.png") or (not clipart
                                // and ".png"), so clipart decorators only use their _4 variants.
                                boolean isCLipartDecorator = builderPlugin.getBuildableClass().getAnnotation(ClipartDecorator.class) != null;

                                if (isCLipartDecorator && name.endsWith("_4.png") || !isCLipartDecorator && name.endsWith(".png")) {
                                    // ImageIO reads just the current entry; the narrowest image
                                    // wins and is scaled to 100 pixels with its aspect ratio kept,
                                    // e.g. entries 400 and 200 pixels wide leave the 200-pixel one
                                    // as the icon.
                                    BufferedImage image = ImageIO.read(zis);
                                    final int imageWidth = image.getWidth();
                                    if (imageWidth < minImageWidth) {
                                        minImageWidth = imageWidth;
                                        iconImage = Scalr.resize(image, Scalr.Method.QUALITY, 100, (BufferedImageOp)null);

                                        devTemporaryIconMap.put(devPluginName, iconImage);
                                    }
                                }
                            }
                            } finally {
                                zis.close();
                            }
                        }
                    }
                }

                if (iconImage != null) {
                    JLabel iconLabel = new JLabel();
                    iconLabel.setIcon(new ImageIcon(iconImage));
                    iconLabel.setPreferredSize(new Dimension(100, 100));
                    add(iconLabel, BorderLayout.WEST);
                }

                setOpaque(false);
                // The handler receives the serialization name, which equals the display name when
                // the single-name constructor is used.
                setTransferHandler(new DevPluginTransferHandler(serializationName));
            } catch (Exception e) {
                Utilities.printStack(e, "Exception while creating cell for drawer panel for dev plugin: " + devPluginName);
            }

            registerListeners(drawer);
        }

        /**
         * Creates a fresh plugin instance at drag time and wraps its name in a transferable chosen
         * by the type of decorator it builds.
         */
        public static class DevPluginTransferHandler extends TransferHandler {
            private static final Logger logger = Log.getLogger();

            private final String devPluginName;

            private DevPluginTransferHandler(final String devPluginName) {
                this.devPluginName = devPluginName;
            }

            @Override
            public int getSourceActions(JComponent c) {
                return COPY;
            }

            @Override
            protected void exportDone(final JComponent source, final Transferable data, final int action) {
                // Ends the drag-image feedback however the drop turns out.
                SystemCommandFactory.execute(EnumSystemCommand.STOP_DND, null);
                super.exportDone(source, data, action);
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                try {
                    BuilderPlugin builderPlugin = Plugins.instance().getDevPlugin(devPluginName);
                    if (builderPlugin == null) {
                        builderPlugin = Plugins.instance().getLocalPlugin(devPluginName);
                    }
                    // The drag image is only built for Decorator instances: underlay then overlay,
                    // each rendered over a 64x64 box at scale 1 and drawn at the origin of an
                    // image sized to the layers' pixel dimension.
                    Buildable buildable = builderPlugin.build(null);
                    BufferedImage thumbnail = null;

                    if (buildable instanceof Decorator) {
                        Decorator decorator = (Decorator) buildable;

                        BoundingBox bb = new BoundingBox(0, 0, 64, 64);
                        BoundingBox dim =  decorator.getLayersDimensionInPixels(bb, 1);

                        thumbnail = GraphicsUtil.createCompatibleImage((int) dim.getWidth(), (int) dim.getHeight(), Transparency.TRANSLUCENT);

                        final BufferedImage overlay = decorator.getOverlay(bb, 1, false);
                        final BufferedImage underlay= decorator.getUnderlay(bb, 1, false);

                        final Graphics2D g = Drawing.createFullQualityGraphics(thumbnail);
                        g.drawImage(underlay, 0, 0, null);
                        g.drawImage(overlay, 0, 0, null);
                        g.dispose();
                    }

                    // Photo and photo-title decorators annotated as clipart get a clipart
                    // transferable, other photo decorators a photo one, and caption decorators a
                    // caption one; any other type yields null and no drag.
                    if (buildable instanceof PhotoDecorator || buildable instanceof PhotoTitleDecorator) {
                        // This special decorator does not take photo, a dropped clipart takes model and photoproject and do its thing.
                        if (buildable.getClass().getAnnotation(ClipartDecorator.class) != null) {
                            SystemCommandFactory.execute(EnumSystemCommand.START_DND_IMAGE, new Object[] {thumbnail});
                            return new ClipartDecoratorTransferable(devPluginName);
                        }

                        SystemCommandFactory.execute(EnumSystemCommand.START_DND_IMAGE, new Object[] {thumbnail});
                        return new PhotoDecoratorTransferable(devPluginName);
                    } else if (buildable instanceof CaptionDecorator) {
                        SystemCommandFactory.execute(EnumSystemCommand.START_DND_IMAGE, new Object[] {thumbnail});
                        return new CaptionDecoratorTransferable(devPluginName);
                    }
                } catch (Exception e) {
                    // Any failure, including a plugin found by neither lookup, is logged and
                    // returns null, so no drag starts.
                    logger.error("", e);
                }
                return null;
            }
        }

        /**
         * Pressing shows the click color and release restores it; hovering draws a black border
         * with the rollover color, and leaving restores the grey border and transparency.
         */
        private void registerListeners(final TabDrawerPanel drawer) {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    setBackground(Application.COLOR_BUTTONS_BACKGROUND_CLICK);
                    setOpaque(true);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    setBackground(Application.COLOR_BUTTONS_BACKGROUND);
                    setOpaque(false);
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    setBorder(new LineBorder(Color.BLACK, 1));
                    setBackground(Application.COLOR_BUTTONS_BACKGROUND_ROLL);
                    setOpaque(true);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    setBorder(new LineBorder(Color.LIGHT_GRAY, 1));
                    setBackground(Application.COLOR_BUTTONS_BACKGROUND);
                    setOpaque(false);
                }

            });

            // Every drag event installs the cell's handler on the source, starts a copy export and
            // closes the drawer.
            addMouseMotionListener(new MouseMotionListener() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    final TransferHandler handler = getTransferHandler();
                    final JComponent comp = (JComponent) e.getSource();
                    comp.setTransferHandler(handler);
                    handler.exportAsDrag(comp, e, TransferHandler.COPY);
                    drawer.closeDrawer(true);
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                }
            });
        }
    }

    /**
     * Cell for one local dynamic PNG asset, used either directly as a panel in the dev grid or as
     * a thumbnail in the production list, where getRenderComponent builds a fresh panel for each
     * paint. The icon is loaded once on the application thread pool and cached by base name.
     */
    public static class DynamicDecoratorCell extends JPanel implements DraggableThumbnail {
        /**
         * Icons keyed by base name and shared by all dynamic cells; clearCache, called on the
         * refresh event, empties it.
         */
        private static HashMap<String, BufferedImage> devTemporaryIconMap = new HashMap<String, BufferedImage>();
        private BufferedImage iconImage = null;
        private BufferedImage backgroundImage = null;

        private  File pngFile = null;
        private  File thumbnailFile = null;
        private DownloadableThumbnail.Notifications listener;
        /**
         * Keeps more than one load from being submitted while repeated renders wait; if the load
         * throws, the flag stays set and this cell does not try again.
         */
        private boolean isLoadingImage = false;
        private final String pluginName;

        public String getPluginName() { return pluginName; }

        public static void clearCache() {
            devTemporaryIconMap.clear();
        }

        public DynamicDecoratorCell(File pngFile, File thumbnailFile, final TabDrawerPanel drawer, final DownloadableThumbnail.Notifications listener) {
            this.thumbnailFile = thumbnailFile;
            this.pngFile = pngFile;
            this.listener = listener;
            // The static placeholder is built once, by the first cell constructed: the waiting
            // image centered on a translucent 200x150 image, e.g. a 40x30 image drawn at
            // ((200-40)/2, (150-30)/2) = (80, 60).
            if (loadingImage == null) {
                final Image waitingImage = getWaitingImage();
                Dimension dim = getDefaultDimension();
                loadingImage = GraphicsUtil.createCompatibleImage(dim.width, dim.height, Transparency.TRANSLUCENT);
                Graphics2D g = Drawing.createFullQualityGraphics(loadingImage);
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 0, 0, null);
                }
                int ww = waitingImage.getWidth(null);
                int hh = waitingImage.getHeight(null);
                g.drawImage(waitingImage, (dim.width - ww) / 2, (dim.height - hh) / 2, null);
                g.dispose();
            }
            // Base name without extension, e.g. "star.png" gives "star"; it is the cache key, the
            // type-ahead match text and the label text.
            pluginName = FilenameUtils.getBaseName(pngFile.getName());

            try {
                setOpaque(false);
                // Drags export the PNG file through the dynamic clipart handler; construction
                // failures are printed rather than thrown.
                setTransferHandler(new DynamicClipartPluginTransferHandler(pngFile, null));
                registerListeners(drawer);
            } catch (Exception e) {
                Utilities.printStack(e, "Exception while creating cell for drawer panel for dev plugin: " + pluginName);
            }
        }

        protected Dimension getDefaultDimension() {
            return new Dimension(200, 150);
        }

        /**
         * Blocks until the image is fully loaded so its width and height are known for centering
         * instead of -1; an interrupt just returns the image as it is.
         */
        protected Image getWaitingImage() {
            final Image waitingImage = Application.getImageResource("24_hourglass", "png");
            MediaTracker mt = new MediaTracker(new JLabel());
            mt.addImage(waitingImage, 0);
            try {
                mt.waitForID(0);
            } catch (InterruptedException e) {}
            return waitingImage;
        }
        private static BufferedImage loadingImage;

        @Override
        public Component getRenderComponent(final JList list, final boolean selected, final boolean cellHasFocus) {
            // The first render starts the background load and every render returns immediately,
            // showing the placeholder until the icon arrives.
            if (iconImage == null && !isLoadingImage) {
                isLoadingImage = true;
                Application.threadPool().submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The loader also adds name, background and icon labels to this cell
                            // panel itself, which is what the dev grid displays.
                            setBorder(new LineBorder(Color.LIGHT_GRAY, 1));
                            setLayout(new BorderLayout());
                            final JLabel label = new JLabel(pluginName, JLabel.CENTER);
                            label.setPreferredSize(new Dimension(75, 50));
                            add(label, BorderLayout.CENTER);

                            backgroundImage = Application.getBufferedImageResource("Pastille_menu_deco_200x150", "png");
                            if (backgroundImage != null) {
                                JLabel backgroundLabel = new JLabel(new ImageIcon(backgroundImage));
                                add(backgroundLabel);

                            }
                            final JLabel iconLabel = new JLabel();
                            iconLabel.setPreferredSize(new Dimension(200, 150));
                            add(iconLabel, BorderLayout.SOUTH);

                            iconImage = devTemporaryIconMap.get(pluginName);
                            if (iconImage == null) {
                                // A cached small thumbnail is used as is; otherwise the full PNG
                                // is scaled to fit 180x135 with its aspect ratio kept, e.g.
                                // 900x300 becomes 180x60.
                                if (thumbnailFile != null) {
                                    BufferedImage thumbnailImage = ImageIO.read(thumbnailFile);
                                    iconImage = thumbnailImage;
                                    devTemporaryIconMap.put(pluginName, thumbnailImage);
                                } else {
                                    BufferedImage pngImage = ImageIO.read(pngFile);
                                    iconImage = Scalr.resize(pngImage, Scalr.Method.QUALITY, 180, 135, (BufferedImageOp) null);
                                    devTemporaryIconMap.put(pluginName, iconImage);
                                }
                            }


                            if (iconImage != null) {
                                iconLabel.setIcon(new ImageIcon(iconImage));
                            }
                            // Cleared before notifying, so a render triggered by the notification
                            // sees the icon and does not resubmit.
                            isLoadingImage = false;

                            // The listener is called on the event thread, where it repaints the
                            // list or revalidates the grid.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.imageChanged();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Utilities.printStack(e, "Exception while creating cell for drawer panel for dev plugin: " + pluginName);
                        }
                    }
                });
            }

            // With Shift held, the cell shows only the file name, vertically centered.
            if (ModifierKeysWatcher.isShiftDown()) {
                Box vbox = Box.createVerticalBox();
                vbox.add(Box.createVerticalGlue());
                vbox.add(new JLabel(pngFile.getName()));
                vbox.add(Box.createVerticalGlue());
                return vbox;
            }

            // Absolute layout on a 200x150 cell: the file name sits in a 200x25 strip at y=125,
            // and the icon is centered, e.g. a 180x60 icon goes to (10, 45).
            JPanel panel = new JPanel(null);
            panel.setOpaque(true);
            panel.setBackground(Color.WHITE);
            JLabel  nameLabel = new JLabel(pngFile.getName(), JLabel.CENTER);
            nameLabel.setFont(FontBook.getFont("Dosis", 11));
            nameLabel.setSize(200, 25);
            nameLabel.setLocation(0, 125);
            panel.add(nameLabel);

            final JLabel label = new JLabel();
            if (iconImage != null) {
                label.setIcon(new ImageIcon(iconImage));
            } else if (loadingImage != null) {
                label.setIcon(new ImageIcon(loadingImage));
            }
            // Selected cells get the rollover color on an opaque panel; others stay transparent,
            // with the same 1-pixel inset in both cases.
            if (selected) {
                panel.setBorder(new EmptyBorder(1, 1, 1, 1));
                panel.setBackground(Application.COLOR_BUTTONS_BACKGROUND_ROLL);
                panel.setOpaque(true);
            } else {
                panel.setBorder(new EmptyBorder(1, 1, 1, 1));
                panel.setOpaque(false);
            }

            if (iconImage != null) {
                label.setLocation((200 - iconImage.getWidth()) / 2, (150 - iconImage.getHeight()) / 2);
                label.setSize(iconImage.getWidth(), iconImage.getHeight());
            } else  if (loadingImage != null) {
                label.setLocation((200 - loadingImage.getWidth()) / 2, (150 - loadingImage.getHeight()) / 2);
                label.setSize(loadingImage.getWidth(), loadingImage.getHeight());
            }
            panel.add(label);
            // Added last, so with Swing's z-order the background image paints beneath the name and
            // the icon.
            if (backgroundImage != null) {
                final JLabel backgroundLabel = new JLabel(new ImageIcon(backgroundImage));
                backgroundLabel.setLocation(0, 0);
                backgroundLabel.setSize(200, 150);
                panel.add(backgroundLabel);
            }


            return panel;
        }

        /**
         * Same press, hover and drag handling as the dev cell: each drag event exports the PNG as
         * a copy and closes the drawer.
         */
        private void registerListeners(final TabDrawerPanel drawer) {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    setBackground(Application.COLOR_BUTTONS_BACKGROUND_CLICK);
                    setOpaque(true);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    setBackground(Application.COLOR_BUTTONS_BACKGROUND);
                    setOpaque(false);
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    setBorder(new LineBorder(Color.BLACK, 1));
                    setBackground(Application.COLOR_BUTTONS_BACKGROUND_ROLL);
                    setOpaque(true);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    setBorder(new LineBorder(Color.LIGHT_GRAY, 1));
                    setBackground(Application.COLOR_BUTTONS_BACKGROUND);
                    setOpaque(false);
                }

            });

            addMouseMotionListener(new MouseMotionListener() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    final TransferHandler handler = getTransferHandler();
                    final JComponent comp = (JComponent) e.getSource();
                    comp.setTransferHandler(handler);
                    handler.exportAsDrag(comp, e, TransferHandler.COPY);
                    drawer.closeDrawer(true);
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                }
            });
        }
    }

}
