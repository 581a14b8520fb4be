/*
 * Shows the photos of the tray as a strip of thumbnails that is split into pages, one per tab of
 * the given JTabbedPane, and builds cells only for the selected tab's index range. Files arrive
 * through drag and drop or addToPhotoTray, which runs ADD_TO_PHOTO_TRAY commands. The data model
 * then reports added intervals, and onIntervalAdded creates cells, queues files in loadList and
 * updates the tabs. refresh rebuilds the cells for the selected range and ends by feeding a
 * GENERAL BookChangedEvent to bookChanged, which copies each file's usage count and page list from
 * the book into its cell. Hovering a cell marks it as activeCell and shows an enlarged copy on the
 * shared zoom label. The view's click listener forwards clicks to activeCell, which hit-tests its
 * delete and rotate icons. A drag from a cell starts only after the pointer moves more than 2
 * pixels from the press remembered in onMousePressed.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookChangedEvent;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.events.Event;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.ImageManager;
import com.ixvitec.bookdesigner.util.StretchedImageIcon;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.eventbus.EventHandler;
import com.ixvitec.util.Stopwatch;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.TooManyListenersException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListDataEvent;
import javax.swing.filechooser.FileSystemView;

import kiyut.swing.shell.image.ImageUtilities;
import kiyut.swing.shell.io.FileTransferable;
import kiyut.swing.shell.shelllistview.ShellListViewSelectionModel;
import kiyut.swing.shell.shelllistview.ThumbnailCell;
import kiyut.swing.shell.shelllistview.ThumbnailView;

@SuppressWarnings("serial")
public class PhotoTrayView extends ThumbnailView {

    /**
     * Thumbnail size returned by getThumbnailCellWidth and getThumbnailCellHeight; the width also
     * sets how many cells fit on one tab.
     */
    private static int IMAGE_WIDTH = 96;
    private static int IMAGE_HEIGHT = 96;
    
    public static final int PHOTO_TRAY_HEIGHT = 140;
    /**
     * Margins added around the photo before the white frame is filled; Rectangle.grow widens each
     * side, so a 96x72 photo becomes a 102x76 frame.
     */
    public static final int PHOTO_WHITE_BORDER_WIDTH = 3;
    public static final int PHOTO_WHITE_BORDER_HEIGHT = 2;
   
    /**
     * Together these make a vertical gradient vector from (0,0) to (0,8), so the colour change
     * happens over 8 pixels.
     */
    private final static int GRADIENT_START_X = 0;
    private final static int GRADIENT_START_Y = 0;
    private final static int GRADIENT_W = 0;
    private final static int GRADIENT_H = 8;
    
    private final static boolean ENABLED_RELOAD_THUMBNAIL_ON_PROBLEM = false;
    
    private static final int RELOAD_IMAGE_DELAY_MS = 1500;
    
    /**
     * Drag layer of the main window's layered pane, where the zoom label is placed so it paints
     * above ordinary components.
     */
    public static final int OVERLAY_LAYER_ID = JLayeredPane.DRAG_LAYER;
   
    /**
     * Created on the first displayZoomImage call and reused afterwards; every cell shows and hides
     * this one label.
     */
    private ImageLoadingJLabel zoomImageLabel;

    private final JTabbedPane tabbedPane;
    
    /**
     * Press that may start a drag; it is cleared on release and after a drag is exported, and
     * mouseDragged does nothing while it is null.
     */
    private MouseEvent firstMouseEvent;
    
    /**
     * Static, so every tray instance shares the directory set last by setCacheDirectory.
     */
    protected static File cacheDirectoryProxy = null;
    
    // global var
    public static boolean addingPhotosToTray = false;
    
    // indicate if we are in select picture mode, this affect the rendering of the photo tray
    private boolean inSelectPictureMode; 

    /**
     * Cell currently under the pointer; clicks on the view go to it, and it is null when the
     * pointer is over no cell.
     */
    protected PhotoTrayCell activeCell;
    
    /**
     * When true, paint draws only the gradient background and skips the cells.
     */
    private boolean hide;
    /**
     * Book from the most recent BookChangedEvent; getUsage reads photo usage from it.
     */
    private Book book;
    
    /**
     * Switches paintGradientBackground to the highlight colours while an accepted drag is over the
     * tray.
     */
    private boolean isDragOver;
    
    /**
     * Remember first mouse press event (mouse pressed) for determining the
     * the drag gesture.
     *
     * @param evt an mouse press (clicked) event
     */
    @Override
    protected void onMousePressed(MouseEvent evt) {
        // Stored before the superclass handles the press, so mouseDragged can measure distance
        // from the press point.
        firstMouseEvent = evt;
        super.onMousePressed (evt);
    }
	
    @Override
    protected void onMouseReleased(MouseEvent evt) {
        // Without this, a later drag with no new press would still find an old press and export a
        // drag.
        firstMouseEvent = null;
        super.onMouseReleased (evt);
    }
    
    @Override
    protected ThumbnailCell createCell(File file, FileSystemView fsv) {
        ThumbnailCell cell = null;
        // Files that are neither directories nor images get no cell, and callers must check for
        // null.
        if (file.isDirectory() || ImageUtilities.isFileImage(file)) {
            cell = new PhotoTrayCell(this);
            updateCell(cell, file, fsv);
        }

        return cell;
    }
    
    @Override
    protected void updateCell(ThumbnailCell cell, File file, FileSystemView fsv) {
        cell.setFile(file);
        // The cell starts with no image; the callers queue the file in loadList so its thumbnail
        // can be loaded later.
        cell.setImage(null, false, false);
    }
    
    /**
     * Builds a padded one-based range title, for example from 9 and to 16 give "      9-16
     * ". A to of zero or less gives the localized empty-tab name.
     */
    private String getTabName(int from, int to) {
    	if (to > 0) {
    		String rangetext = new StringBuffer().append(from).append('-').append(to).toString();

    		return new StringBuffer("      ").append(rangetext).append("       ").toString();
    	} else return Resource.BUNDLE.getString("PHOTO_TRAY_EMPTY_TAB_NAME");
    }
    
    /**
     * Adds tabs until capacity covers the photos, then retitles or drops tabs. With 8 cells per
     * tab, 1 tab and 20 photos, the loop adds tabs for last indexes 15 and 23, and the titles
     * become 1-8, 9-16 and 17-20. If the photos later fall to 5, both i=1 (from 9, to 5) and i=2
     * (from 17, to 5) have from past to, so the last tab is removed twice. The first tab is never
     * removed; with 0 photos it gets the empty-tab name. A width too small for one cell gives 0
     * cells per tab, so no tabs are added and every tab gets the empty name.
     */
    private void updateTabs() {
    	final int numberOfCellPerTab = getNumberOfCellPerTab();
    	int numberOfTabs = tabbedPane.getTabCount();
    	final int numberOfPhotosInTray = dataModel.getSize();
    	int capacity = numberOfTabs * numberOfCellPerTab;
    	
    	// The zero check keeps the loop from running forever, since capacity would stay 0 while
    	// photos exist.
    	while (numberOfCellPerTab > 0 && capacity < numberOfPhotosInTray) {
    		numberOfTabs++;
    		capacity = numberOfTabs * numberOfCellPerTab;
    		final int lastIndexInTab = numberOfTabs * numberOfCellPerTab - 1;
    		createTab(lastIndexInTab);
    	}
    	
    	for (int i = 0; i < numberOfTabs; i++) {
    		final int from = i * numberOfCellPerTab + 1;
    		final int freePlace = numberOfPhotosInTray - from + 1;
    		final int numberOfCells = Math.min(numberOfCellPerTab, freePlace);
    		final int to = (from + numberOfCells) - 1;
    		if (from > 1 && from > to) {
    			// The last tab is removed each time, not tab i, because the surplus tabs are
    			// always at the end.
    			tabbedPane.removeTabAt(tabbedPane.getTabCount() - 1);
    		} else {
    			tabbedPane.setTitleAt(i, getTabName(from, to));
    		}
    	}
    }
    
    private int getNumberOfCellPerTab() {
    	// Integer share of the width per cell plus a 10 pixel gap, for example 850 / 106 = 8.02,
    	// giving 8.
    	return (int) (((double) getWidth()) / ((double) getThumbnailCellWidth() + 10));
    }
    
    /**
     * Start of the selected tab's half-open range, for example 16 for tab 2 with 8 cells per tab.
     */
    private int getRangeFrom() {
    	int numberOfCell = getNumberOfCellPerTab();
    	return tabbedPane.getSelectedIndex() * numberOfCell;
    }
    
    /**
     * Exclusive end of the same range, so tab 2 with 8 cells per tab covers indexes 16 to 23.
     */
    private int getRangeTo() {
    	int numberOfCell = getNumberOfCellPerTab();
		int from = tabbedPane.getSelectedIndex() * numberOfCell;
		return from + numberOfCell;
    }
    
    @Override
    protected void onIntervalAdded(ListDataEvent e) {
    	
    	// Only indexes that are both in the added interval and in the selected range get a cell.
    	// An interval of [18,19] with range [16,24) creates two cells, while [30,30] creates none.
    	final int rangeFrom = getRangeFrom();
    	final int rangeTo = getRangeTo();
    	Utilities.print("PhotoTray - onIntervalAdded - [" + rangeFrom + ", " + rangeTo + "[" + "  -  interval [" + e.getIndex0() + ", " + e.getIndex1() + "]");
    	
        FileSystemView fsv = dataModel.getFileSystemView();
        for (int i = Math.max(e.getIndex0(), rangeFrom); i <= e.getIndex1() && i < rangeTo; i++) {
            File file = dataModel.getFile(i);
            ThumbnailCell cell = createCell(file, fsv);

            // createCell returns null for files that are neither directories nor images
            if (cell != null) {
                add(cell);
                cells.add(cell);
            }
        }

        calculatePreferredSize();
        revalidate();
        repaint();

        // always add loadlist regardless if cell is actually added or not
        for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
            File file = dataModel.getFile(i);
            loadList.add(file);
        }
        
        // Added photos may need a new tab, and createTab then selects that new tab.
        updateTabs();

        // notifyAll must be called while holding loadList's monitor, or it throws
        // IllegalMonitorStateException; it wakes whatever waits on the list for new files.
        synchronized (loadList) {
            loadList.notifyAll();
        }
    }

    @Override
    protected void refresh() {
    	// The range is read before updateTabs runs, so cells are built for the tab that was
    	// selected on entry, even if updateTabs changes the tabs.
    	final int rangeFrom = getRangeFrom();
    	final int rangeTo = getRangeTo();
		updateTabs();
		removeAll();
		repaint();

		// Selection, cells and the load queue are all cleared so that nothing from the previous
		// tab stays in them.
		selectionModel.clearSelection();
		cells.clear();
		loadList.clear();

		FileSystemView fsv = dataModel.getFileSystemView();
		for (int i = rangeFrom; i < rangeTo && i < dataModel.getSize(); i++) {
			File file = dataModel.getFile(i);
			ThumbnailCell cell = createCell(file, fsv);

			// createCell returns null for files that are neither directories nor images
			if (cell != null) {
				// Unlike onIntervalAdded, only files that got a cell are queued for loading here.
				loadList.add(file);
				cells.add(cell);
				add(cell);
			}
		}

		calculatePreferredSize();
		revalidate();
		repaint();

		synchronized (loadList) {
			loadList.notifyAll();
		}
        
    	// New cells start with no usage, so the current book is fed back through bookChanged to
    	// set their check marks and page lists.
    	BookChangedEvent evt = new BookChangedEvent(book, new BookChangedEvent.Hint(BookChangedEvent.Kind.GENERAL));
    	bookChanged(evt);
    }
    
    @Override
    protected void calculatePreferredSize() {
        // we do not calculate preferred size
    }
    
    @Override
    protected void onKeyPressed(KeyEvent evt) {
    	int keyCode = evt.getKeyCode();
    	// The Delete key is swallowed, so photos leave the tray only through the trashcan icon,
    	// which asks for confirmation when a photo is in use.
    	if (keyCode == KeyEvent.VK_DELETE) return;
    	super.onKeyPressed(evt);
    }
    
    /**
     * Asks for confirmation only when the book uses the photo. Only an explicit No cancels;
     * closing the dialog returns CLOSED_OPTION and the photo is still removed.
     */
    private void removePhoto(File file) {
    	boolean remove = true;
    	final int usageCount = getUsage(file);
    	if (usageCount > 0) {
    		final int selectedOption = JOptionPane.showConfirmDialog(this, Resource.BUNDLE.getString("CONFIRM_REMOVE_PHOTO_FROM_TRAY_MSG"),
    				Resource.BUNDLE.getString("CONFIRM_REMOVE_PHOTO_FROM_TRAY_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
    		if (selectedOption == JOptionPane.NO_OPTION) remove = false;
    	}
    	if (remove) {
			CommandFactory.execute(EnumCommand.REMOVE_FROM_PHOTO_TRAY, new Object[] { file });
			refresh();
    	}
    }
    
    private void rotatePhoto(File file, boolean clockwise) {
    	boolean rotate = true;
    	final int usageCount = getUsage(file);
    	if (usageCount > 0) {
    		final int selectedOption = JOptionPane.showConfirmDialog(this, Resource.BUNDLE.getString("CONFIRM_ROTATING_PHOTO_FROM_TRAY_MSG"),
    				Resource.BUNDLE.getString("CONFIRM_REMOVE_PHOTO_FROM_TRAY_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
    		if (selectedOption == JOptionPane.NO_OPTION) rotate = false;
    	}
    	if (rotate) {
    		// The finally block restores the default cursor even if the rotate command or refresh
    		// throws.
    		setCursor(Application.WAIT_CURSOR);
    		try {
    			CommandFactory.execute(EnumCommand.ROTATE_PHOTO, new Object[] { file, clockwise });
    			refresh();
    		}
    		finally {
    			setCursor(Application.DEFAULT_CURSOR);
    		}
    	}
    }
    
    /**
     * Marks the given cell as hovered and clears the hover of other cells; passing null only
     * clears. The zoom label is shared, so clearing the old cell hides the new cell's zoom too,
     * and the new cell's hover is set again to show it once more. The scan stops after clearing
     * one previously hovered cell.
     */
    private void mouseOver(PhotoTrayCell cell) {
    	final int cellCount = getComponentCount();
    	for (int i = 0; i < cellCount; i++) {
    		final Component comp = getComponent(i);
    		if (comp == cell) {
    			if (!cell.isMouseOver()) {
    				cell.repaint();
    				cell.setMouseOver(true);
    				activeCell = cell;
    			}
    		}
    		else if (comp instanceof PhotoTrayCell) {
    			final PhotoTrayCell ptc = (PhotoTrayCell) comp;
    			if (ptc.isMouseOver()) {
					ptc.setMouseOver(false);
					if (cell != null && cell.isMouseOver()) cell.setMouseOver(true);
    				ptc.repaint();
    				break;
    			}
    		}
    	}
    }
    
    @Override
    protected void loadSmallImage(ThumbnailCell cell, File file) {
        cell.setFile(file);
        super.loadSmallImage(cell, file);
    }

    protected void hideZoomImage() {
    	if (zoomImageLabel != null) zoomImageLabel.setVisible(false);
    }
    
    /**
     * Does nothing but hide the label when the setting disables zoom. Otherwise the label is sized
     * at 4 times the photo. For example, a 96x72 photo at x 800 in an 850 wide panel gives width
     * 384; since 800 + 384 > 850, x becomes 850 - 384 - 5 = 461. The top is placed zoomheight
     * minus 28 above the parent's y.
     */
    protected void displayZoomImage(final File imageFile, final String originalFileName, final Rectangle trayBounds, final ArrayList<Integer> pageList) {
    	if (Settings.instance().isDisablePhotoTrayZoomImage()) {
    		hideZoomImage(); // hide current if shown
    		return;
    	}
    	if (zoomImageLabel == null) {
    		zoomImageLabel = new ImageLoadingJLabel() {
    				
    			public void mediumImageLoaded(BufferedImage mediumBufferedImage) {
					// The cast holds because displayZoomImage always installs a
					// StretchedImageIcon. When the medium image finishes loading, the icon is
					// rebuilt from the old one with the new image.
					final StretchedImageIcon oldIcon = (StretchedImageIcon)getIcon();
					if (oldIcon != null) {
						final StretchedImageIcon newIcon = new StretchedImageIcon(oldIcon, mediumBufferedImage, zoomFileName);
						setIcon(newIcon);
					}
    			}
    		};
    		// The label is created once and put on the drag layer, so it floats above the book
    		// view. Later calls only move it and change its icon and file name.
    		MainWindow.dndLayeredPane.add(zoomImageLabel, OVERLAY_LAYER_ID, 0);
    	}
    	zoomImageLabel.setVisible(true);
    	// Read by the medium-image callback; it is null unless DESIGN_MODE is set.
    	zoomImageLabel.zoomFileName = originalFileName;
    	zoomImageLabel.setBorder(BorderFactory.createEtchedBorder(Color.black, Color.lightGray));
    	final StretchedImageIcon imageIcon = new StretchedImageIcon(
    			ImageManager.getMediumBufferedImage(imageFile, zoomImageLabel, ImageManager.LoadingHint.CACHE_FULL_LOAD_BUT_DO_NOT_CACHE_PRIORITY),
    			zoomImageLabel, pageList, originalFileName);
    	zoomImageLabel.setIcon(imageIcon);
    	final int zoomfactor = 4;
    	int zoomx = trayBounds.x;
    	int zoomwidth = trayBounds.width*zoomfactor;
    	final int zoomheight = trayBounds.height*zoomfactor;
    	final int panelwidth = getWidth();
    	if (zoomx+zoomwidth > panelwidth) {
    		zoomx = panelwidth - zoomwidth - 5;
    	}
    	zoomImageLabel.setBounds(zoomx, getParent().getY() - zoomheight + 28, zoomwidth, zoomheight);
    }
    
	/**
	 * Receives the medium-image callback from ImageManager; this base version ignores it, and the
	 * anonymous subclass in displayZoomImage swaps the icon.
	 */
	private class ImageLoadingJLabel extends JLabel implements ImageManager.MediumImageLoader {
		
		String zoomFileName;
		
		public void mediumImageLoaded(BufferedImage mediumBufferedImage) {
			// nothing to do by default
		}
	}
    
	/**
	 * Thumbnail cell that shows how often its photo is used, shows the zoom on hover, and offers
	 * delete and rotate icons.
	 */
	private class PhotoTrayCell extends ThumbnailCell {
		
		private int usageCount;
		private ArrayList<Integer> pageList;
		private Rectangle photoBounds;
		private boolean mouseOverCell;
		
		public PhotoTrayCell(ThumbnailView thumbnailView) {
			super(thumbnailView);
			editingAndCellFocusEnable = false;
			photoBounds = new Rectangle();
			// Each cell gets its own handler bound to itself, so createTransferable knows which
			// file is dragged.
			setTransferHandler(new PhotoTrayTransferHandler(this));
		}
		
		/**
		 * True shows the zoom, using the cell's position, the size of photoBounds from the last
		 * paint and the page list; false hides the shared label whichever cell showed it.
		 */
		protected void setMouseOver(boolean flag) {
			mouseOverCell = flag;
			if (flag) {
				if (photoBounds != null) {
					String originalFileName = null;
					if (Application.DESIGN_MODE) originalFileName = file.getName();
					displayZoomImage(file, originalFileName, new Rectangle(getX(), getY(), photoBounds.width, photoBounds.height), pageList);
				}
			}
			else hideZoomImage();
		}
		
		protected boolean isMouseOver() {
			return mouseOverCell;
		}
		
		protected ImagePane createImagePane() {
			return new ImagePane();
		}
		
		/**
		 * Repaints only when the count changes, but always replaces the page list that is passed
		 * to the zoom label.
		 */
		public void setUsageCount(final int usageCount, final ArrayList<Integer> pageList) {
			if (this.usageCount != usageCount) {
				this.usageCount = usageCount;
				repaint();
			}
			this.pageList = pageList;
		}
		
		/**
		 * The icon rectangles use the same offsets as the icons painted in ImagePane, measured
		 * against photoBounds. A click anywhere else toggles the zoom label.
		 */
		public void mouseClicked(MouseEvent e) {
			if (photoBounds != null) {
				final Rectangle delIconBounds = new Rectangle(
						photoBounds.x + 2,
						photoBounds.y + photoBounds.height - 2 - Application.TRASHCAN_ICON_IMAGE.getHeight(this),
						Application.TRASHCAN_ICON_IMAGE.getWidth(this),
						Application.TRASHCAN_ICON_IMAGE.getHeight(this));
				final Rectangle rotateIconBounds = new Rectangle(
						photoBounds.x + photoBounds.width - Application.ROTATION_ICON_IMAGE.getWidth(this)-2,
						photoBounds.y + photoBounds.height - Application.ROTATION_ICON_IMAGE.getHeight(this) -2,
						Application.ROTATION_ICON_IMAGE.getWidth(this),
						Application.ROTATION_ICON_IMAGE.getHeight(this));
				final Rectangle rotateCounterClockwiseIconBounds = new Rectangle(
						photoBounds.x + photoBounds.width - 2*Application.ROTATION_ICON_IMAGE.getWidth(this)-4,
						photoBounds.y + photoBounds.height - Application.ROTATION_ICON_IMAGE.getHeight(this) -2,
						Application.ROTATION_ICON_IMAGE.getWidth(this),						
						Application.ROTATION_ICON_IMAGE.getHeight(this));
				boolean iconClicked = false;
				// Removing calls refresh, which rebuilds all cells, so the zoom is hidden
				// afterwards; rotating hides it first.
				if (delIconBounds.contains(e.getX(), e.getY())) { removePhoto(getFile()); hideZoomImage(); iconClicked = true; }
				else if (rotateIconBounds.contains(e.getX(), e.getY())) {hideZoomImage(); rotatePhoto(getFile(),true); iconClicked = true; }
				else if (rotateCounterClockwiseIconBounds.contains(e.getX(), e.getY())) {hideZoomImage(); rotatePhoto(getFile(),false); iconClicked = true; }
				if (!iconClicked) {
					try {
						if (zoomImageLabel != null) {
							if (zoomImageLabel.isVisible()) hideZoomImage();
							else setMouseOver(true);
						}
						else setMouseOver(true);
					}
					catch(final Exception ex) {
						Utilities.print(ex.toString());
					}
				}
			}
		}
		
        public void paintComponent(Graphics g) {
        	super.paintComponent(g);
        	// The grown rectangle stays in photoBounds, so click hit-tests and the zoom size use
        	// the framed size, not the bare image size.
        	photoBounds = getImageBounds(photoBounds);
        	if (photoBounds != null) {
        		g.setColor(Color.white);
        		photoBounds.grow(PHOTO_WHITE_BORDER_WIDTH, PHOTO_WHITE_BORDER_HEIGHT);
        		g.fillRect(photoBounds.x, photoBounds.y, photoBounds.width, photoBounds.height);
        	}
        }
        		
        protected class ImagePane extends ThumbnailCell.ImagePane {
    		
    		protected ImagePane() {}
    		
            /**
             * Draws at most 3 check icons in the top-left corner, each iconWidth + 2 apart, so a
             * usage of 5 still shows 3. The trashcan and the two rotate icons appear along the
             * bottom edge only while the pointer is over the cell.
             */
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (bounds != null) {
                	if (usageCount > 0) {
                		final int iconWidth = Application.PHOTO_USED_CHECK_ICON_IMAGE.getWidth(null);
                		int x = bounds.x + 2;
                		for (int i = 0; i < usageCount && i < 3; i++) {
                			g.drawImage(Application.PHOTO_USED_CHECK_ICON_IMAGE, x, bounds.y + 2, this);
                			x += iconWidth + 2;
                		}
                	}
                	if (mouseOverCell) 
                	{
                		int rotateIconRightX = 0, rotateIconRightY = 0, rotateIconLeftX = 0, rotateIconLeftY= 0;
                		g.drawImage(Application.TRASHCAN_ICON_IMAGE, bounds.x + 2, bounds.y + bounds.height - 2 - Application.TRASHCAN_ICON_IMAGE.getHeight(this), this);
                		rotateIconRightX = (bounds.x + bounds.width - Application.ROTATION_ICON_IMAGE.getWidth(this)-2);
                		rotateIconRightY = (bounds.y + bounds.height - Application.ROTATION_ICON_IMAGE.getHeight(this)-2);
                		rotateIconLeftX = rotateIconRightX - Application.ROTATION_ICON_IMAGE.getWidth(this) -2;
                		rotateIconLeftY = rotateIconRightY;
                		g.drawImage(Application.ROTATION_ICON_IMAGE, rotateIconRightX, rotateIconRightY, this);
                		g.drawImage(Application.ROTATION_COUNTER_CLOCKWISE_ICON_IMAGE, rotateIconLeftX, rotateIconLeftY, this);
                	}
                }
            }
    	}
    }
    
    /**
     * The no-argument form is installed on the view and only imports drops; the form bound to a
     * cell exports that cell's photo.
     */
    private class PhotoTrayTransferHandler extends TransferHandler {
    	
    	private PhotoTrayCell cell;
    	
    	private PhotoTrayTransferHandler() {}
    	
    	private PhotoTrayTransferHandler(PhotoTrayCell cell) {
    		super();
    		this.cell = cell;
    	}
    	
    	protected Transferable createTransferable(JComponent comp) {
    		assert cell != null;
    		final File file = cell.getFile();  
    		// The medium image is passed both to the drag start command and, twice, to the
    		// transferable.
    		final BufferedImage mediumImg = ImageManager.getMediumBufferedImage(file);
    		SystemCommandFactory.execute(EnumSystemCommand.START_DND_IMAGE, new Object[] { mediumImg });
    		return new DTPhotoTransferable(file, mediumImg, mediumImg);
    	}
    	
        /**
         * A 1x1 TYPE_INT_ARGB image starts fully transparent, so Swing shows no drag image of its
         * own.
         */
        public Image getDragImage() {
        	final BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        	return img;
        }
                
    	protected void exportDone(JComponent source, Transferable data, int action) {
    		// Runs when the drag ends, whether it was dropped or cancelled.
    		SystemCommandFactory.execute(EnumSystemCommand.STOP_DND, null);
    	}
    	
		/**
		 * A file list is added to the tray and reports success even if the data is not a List.
		 * When the file-list flavor is unsupported or fails, the drop is read as a DTPhoto, and
		 * only a photo with a page number and element id other than -1 runs REPLACE_PHOTO.
		 * STOP_DND is sent in the finally block of the second attempt only, so the file-list path
		 * returns without it.
		 */
		public boolean importData(JComponent comp, Transferable t) {

			try {
				// first check if the transferable is a list of file
				final Object data = t.getTransferData(DataFlavor.javaFileListFlavor);

				if (data instanceof List<?>) {
					Utilities.print("[DND] photo tray - importing a file from <Select Pictures> view");
					PhotoTrayView.addToPhotoTray((List<File>) data);
				}

				return true;
			} catch (UnsupportedFlavorException ufe) {
				// not an error condition
			} catch (Exception e) {
				Utilities.printStack(e);
			}

			try {
				try {
					final DTPhoto dndOrigin = (DTPhoto) t.getTransferData(DTPhotoTransferable.pinpImageFlavor);

					final int pageno = dndOrigin.getPageNumber();
					final int elementid = dndOrigin.getElementId();
					if (pageno != -1 && elementid != -1) {
						Utilities.print("[DND] photo tray - photo dropped for remove");
						CommandFactory.execute(EnumCommand.REPLACE_PHOTO, new Object[] { dndOrigin, new DTPhotoTransferable(pageno, elementid), false, false });
					}

					return true;
				} catch (UnsupportedFlavorException ufe) {
					Utilities.print("importData: unsupported data flavor - " + ufe.toString());
					return false;
				} catch (Exception ex) {
					Utilities.print("importData: exception - " + ex.toString());
					return false;
				}
			} finally {
				SystemCommandFactory.execute(EnumSystemCommand.STOP_DND, null);
			}
		}
    	
    	public int getSourceActions(JComponent comp) {
    		return COPY;
    	}
    	
    	/**
    	 * Accepts a drag if any offered flavor is the photo flavor, a Java file list or the
    	 * workaround file flavor.
    	 */
    	public boolean canImport(JComponent comp, DataFlavor[] flavors) {
    		for (int i = 0; i < flavors.length; i++)
    			if (DTPhotoTransferable.pinpImageFlavor.equals(flavors[i])
    					|| DataFlavor.javaFileListFlavor.equals(flavors[i])
    					|| FileTransferable.kiyut_MacBugWorkaroundDataFlavor.equals(flavors[i])) return true;
    		return false;
    	}
    }
    
    public PhotoTrayView(final PhotoTrayViewModel dataModel, final JTabbedPane tabbedlPane) {
        super(dataModel);
        tabbedPane = tabbedlPane;
        super.setSelectionModel(new ShellListViewSelectionModel(dataModel));
        // The view's handler has no cell, so it serves drops; each cell installs its own handler
        // for drags.
        setTransferHandler(new PhotoTrayTransferHandler());
        try {
			// The extra listener only drives the highlight. A photo flavor highlights only when it
			// comes from a page (page number not -1), while file lists always highlight, and both
			// a drop and an exit clear it.
			getDropTarget().addDropTargetListener(new DropTargetAdapter() {
				
				public void drop(DropTargetDropEvent dtde) {
					onPhotoDragExit();
				}
				
				public void dragEnter(DropTargetDragEvent dtde) {
					if (dtde.isDataFlavorSupported(DTPhotoTransferable.pinpImageFlavor)) {
						try {
							final DTPhotoTransferable dtPhotoTransferable = (DTPhotoTransferable) dtde.getTransferable().getTransferData(DTPhotoTransferable.pinpImageFlavor);
							if (dtPhotoTransferable.getPageNumber() != -1) onPhotoDragEnter();
						}
						catch(final Exception ex) {
							Utilities.printStack(ex);
						}
					} else if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || dtde.isDataFlavorSupported(FileTransferable.kiyut_MacBugWorkaroundDataFlavor)) {
						onPhotoDragEnter();
					}
				}
				
				public void dragExit(DropTargetEvent dte) {
					onPhotoDragExit();
				}
			});
		}
		catch (final TooManyListenersException e) {
			Utilities.printStack(e);
		}
		
		addMouseMotionListener(new MouseMotionAdapter() {
			
			// Hover is updated only when the component under the pointer changes; empty space
			// clears the hover and activeCell.
			public void mouseMoved(MouseEvent e) {
				final Component comp = getComponentAt(e.getX(), e.getY());
				if (comp != activeCell) {
					if (comp != null && comp instanceof PhotoTrayCell) mouseOver((PhotoTrayCell) comp);
					else {
						// if over nothing...
						mouseOver(null);
						activeCell = null;
					}
				}
			}
			
			// A drag starts once the pointer is more than 2 pixels from the press on either axis.
			// For example, a press at (10,10) and a move to (13,10) give dx 3. The cell under the
			// current point is exported, and the press is cleared so the same gesture exports only
			// once.
			public void mouseDragged(MouseEvent e) {
				final Component comp = getComponentAt(e.getX(), e.getY());
				if (comp != null && firstMouseEvent != null && comp instanceof PhotoTrayCell) {
					e.consume(); // consume event
					
            		// Determine if this is a drag gesture by checking mouse traveled distance
					final int dx = Math.abs(e.getX() - firstMouseEvent.getX());
					final int dy = Math.abs(e.getY() - firstMouseEvent.getY());
				    // box size of 2
					if (dx > 2 || dy > 2) {
						final PhotoTrayCell cell = (PhotoTrayCell) comp;
						final TransferHandler handler = cell.getTransferHandler();
						
						handler.exportAsDrag(cell, firstMouseEvent, TransferHandler.COPY);
						firstMouseEvent = null;
						cell.setMouseOver(false);
						cell.repaint();
					}
				}
			}
		});
		
		addMouseListener(new MouseAdapter() {
			
			public void mouseExited(MouseEvent e) {
				mouseOver(null);
				activeCell = null;
			}
			
			public void mouseClicked(MouseEvent e) {
				if (activeCell != null) {
					// The click is converted to the cell's coordinates, because the cell's icon
					// rectangles are in its own space.
					activeCell.mouseClicked(SwingUtilities.convertMouseEvent(((Component)e.getSource()), e, activeCell));
				}
			}
		});
		// Registers bookChanged, marked @EventHandler, with the event bus.
		EventBusService.instance().subscribe(this);
    }
    
    public void onPhotoDragEnter() {
    	isDragOver = true;
    	repaint();
    }
    
    public void onPhotoDragExit() {
    	isDragOver = false;
    	repaint();
    }
    
    public int getThumbnailCellWidth() {
        return IMAGE_WIDTH;
    }
    
    public int getThumbnailCellHeight() {
        return IMAGE_HEIGHT;
    }
    
    public static File getTrayCacheDirectory() {
    	return cacheDirectoryProxy;
    }
    
    public void tabChanged() {
    	// Rebuilds the cells for the newly selected tab's range.
    	refresh();
    }
    
    /**
     * The first tab hosts this view itself; later tabs have no component. For example, with 2 tabs
     * and 8 cells per tab, index 16 ≥ 16 adds tab "17-24" at index 2 and selects it, while a
     * smaller index adds nothing.
     */
    public void createTab(int photoIndex) {
    	int numberOfTabs = tabbedPane.getTabCount();
    	if (numberOfTabs == 0) tabbedPane.addTab("Photo Tray", null, this, null);
    	else {
    		final int numberOfCellPerTab = getNumberOfCellPerTab();
    		if (photoIndex >= numberOfTabs * numberOfCellPerTab) {
    	    	final int from = numberOfTabs * numberOfCellPerTab;
    			tabbedPane.addTab(getTabName(from + 1, from + numberOfCellPerTab), null, null, null);
    			tabbedPane.setSelectedIndex(numberOfTabs);
    		}
    	}
    }
    
    public void setHide(final boolean hide) {
    	this.hide = hide;
    	// Only showing needs a repaint here.
    	if (!hide) repaint();
    }

    /**
     * Sets the directory to use as a cache of images thumbnail
     *
     * @param cacheDirectoryThumbnail thumbnail cache directory
     * @param cacheDirectory normal image cache directory
     */
    public void setCacheDirectory(File cacheDirectoryThumbnail ,File cacheDirectory) {
        // A null argument leaves that directory unchanged; the thumbnail directory goes to the
        // superclass, and the image directory is checked and stored in the shared static field.
        if (cacheDirectoryThumbnail != null) {
            super.setCacheDirectory(cacheDirectoryThumbnail );
        }

        if (cacheDirectory != null) {
            if ( !cacheDirectory.isDirectory() ) {
                throw new IllegalArgumentException(cacheDirectory.toString() + " is not a directory.");
            }
            cacheDirectoryProxy = cacheDirectory;
        }
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
    	// Following standard Scrollable rules, the tray always takes the viewport's height, while
    	// its width may differ from the viewport's.
    	return true;
    }
    @Override
    public boolean getScrollableTracksViewportWidth() {
    	return false;
    }

    public void resetSelectedTab() {
    	// Unlike goToFirstTab, there is no check for zero tabs, and setSelectedIndex(0) throws
    	// when the pane has none.
    	tabbedPane.setSelectedIndex(0);
    }

    public void goToFirstTab() {
    	try {
    		final int numberOfTabs = tabbedPane.getTabCount();
    		if (numberOfTabs>0) tabbedPane.setSelectedIndex(0);
    	}
    	catch(Exception e) {
    		Utilities.print(e.toString());
    	}
    }
    public void goToLastTab() {
    	try {
    		final int numberOfTabs = tabbedPane.getTabCount();
    		if (numberOfTabs>0) tabbedPane.setSelectedIndex(numberOfTabs-1);
    	}
    	catch(Exception e) {
    		Utilities.print(e.toString());
    	}
    }
    
    /**
     * More than two files show a progress bar and are added on the application thread pool; one or
     * two are added at once on the caller's thread. For example, 3 files go to the pool and 2 do
     * not.
     */
    public static void addToPhotoTray(final List<File> fileList) {

		// add JProgressBar

		if (fileList.size() > 2) {
			Utilities.prepareProgressBar(Application.getProgressProcessing(), 0, Color.white);
			Utilities.showProgressBar(0);

			final StringBuffer bufname = new StringBuffer(2048);
			for (final File f : fileList) {
				bufname.append("(").append(f.getName()).append("), ");
			}

			Utilities.print("Adding " + fileList.size() + " photos to the tray: " + bufname.toString());
			Application.threadPool().submit(new Runnable() {

				public void run() {
					addToPhotoTray(fileList, true);
				}
			});
		} else {
			addToPhotoTray(fileList, false);
		}
    }
    
    /**
     * May run on a pool thread, so progress updates and hiding the bar are posted to the Swing
     * thread. In DESIGN_MODE, PNG files go to the clipart drawer and names containing a space are
     * rejected with a dialog. addingPhotosToTray is set while tray commands run and reset after
     * the loop.
     */
    private static void addToPhotoTray(final List<File> files, final boolean progressbar) {
    	final Stopwatch sw = new Stopwatch();
    	boolean addedPngDynamicCliparts = false;
    	boolean addedToTray = false;
		final int filesCount = files.size();
    	for (int i = 0; i < filesCount; i++) {
			if (progressbar) {
				final int completed = i + 1;
		    	SwingUtilities.invokeLater(new Runnable() {
		    		public void run() {
		    			Utilities.updateProgressBar(completed, filesCount);
		    		}
		    	});
			}
    		final File file = files.get(i);
    		if (Application.DESIGN_MODE && Utilities.isPngImage(file)) {
    			CommandFactory.execute(EnumCommand.ADD_PNG_TO_DYNAMIC_CLIPARTS, new Object[] { file, true });
    			addedPngDynamicCliparts = true;
    		} else if (Application.DESIGN_MODE && file.getName().contains(" ")) {
    			JOptionPane.showMessageDialog(null, "Ce nom de fichier contient un espace...", "DesignMode", JOptionPane.ERROR_MESSAGE);
    	    } else {
    			addingPhotosToTray = true;
    			CommandFactory.execute(EnumCommand.ADD_TO_PHOTO_TRAY, new Object[] { file });
    			addedToTray = true;
    		}
    	}
		// remove JProgressBar
		if (progressbar) {
	    	SwingUtilities.invokeLater(new Runnable() {
	    		public void run() {
	    			Utilities.hideProgressBar();
	    		}
	    	});
		}
		addingPhotosToTray = false;
		// Both log lines report the total file count, not the count of that kind.
		if (addedToTray) Utilities.print("Added " + files.size() + " photos to the tray in " + sw.elapsed()/1000.0 + " s");
		if (addedPngDynamicCliparts) {
			Utilities.print("Added " + files.size() + " PNGs to the Cliparts drawer in " + sw.elapsed()/1000.0 + " s");
			// Published to the Swing thread, so the clipart drawer opens once the PNGs have been
			// added.
			EventBusService.instance().publishLaterToSwing(new Event(Event.EventTypes.openDecoratorDrawer, "ClipartsDrawerPanelContent"));
		}
    }
    
    @EventHandler
    public void bookChanged(final BookChangedEvent e) {
    	// The book is stored for every event kind, but usage is refreshed only for set-file,
    	// added-to-background and general changes.
    	book = e.book;
    	if (book != null 
    			&& (e.hint.kind == BookChangedEvent.Kind.PHOTO_SET_FILE 
    				|| e.hint.kind == BookChangedEvent.Kind.PHOTO_ADDED_TO_BACKGROUND
    				|| e.hint.kind == BookChangedEvent.Kind.GENERAL)) 
    	{
    		final Collection<Book.PhotoUsage> usageCollection = book.getPhotosUsage(false);
    		// Each cell scans the usage list for an equal file; a cell with no match is reset to 0
    		// with no page list.
    		for (final ListIterator<ThumbnailCell> it = cells.listIterator(); it.hasNext();) {
    			final PhotoTrayCell cell = (PhotoTrayCell) it.next();
    			boolean found = false;
    			for (final Book.PhotoUsage usage: usageCollection) {
    				if (usage.file.equals(cell.getFile())) {
    					cell.setUsageCount(usage.usage, usage.pageList);
    					found = true;
    					break;
    				}
    			}
    			if (!found) cell.setUsageCount(0, null);
    		}
    	}
    }
    
    /**
     * Returns 0 when there is no book or the book does not use the file.
     */
    public int getUsage(final File file) {
    	if (book != null) {
			final Collection<Book.PhotoUsage> usageCollection = book.getPhotosUsage(false);
			for (final Book.PhotoUsage usage : usageCollection) {
				if (usage.file.equals(file)) return usage.usage;
			}
    	}
    	return 0;
    }
    
    /**
     * called to indicate whether we are in Select Picture mode to render the photo tray
     * differently when it is empty, this will show an empty tray with drag and drop message
     */
    public void inSelectPictureMode(final boolean state) {
       inSelectPictureMode = state;
    }
    
    public void paint(Graphics g) {
    	// Skipping super.paint when hidden leaves out the cells and the border as well.
    	if (hide) paintGradientBackground(g);
    	else super.paint(g);
    }
    
    protected void paintComponent(Graphics g) {
    	// Swing paints child components after paintComponent, so the gradient lies under the
    	// cells.
    	super.paintComponent(g);
    	paintGradientBackground(g);
    }
    
    /**
     * The whole area is filled with the top gradient; past 8 pixels it stays gradientEnd, because
     * GradientPaint is not cyclic. The bottom band starts 8 pixels from the bottom and fades back
     * to gradientStart over the last 4 pixels; with height 140, it is filled from 132 and fades
     * from 136 to 140.
     */
    private void paintGradientBackground(Graphics g) {
    	final Dimension dim = getSize();
    	final Graphics2D g2d = (Graphics2D) g;
    	final Color gradientStart, gradientEnd;
    	if (isDragOver) {
    		gradientStart = Application.COLOR_PHOTO_TRAY_GRADIENT_START_HIGHLIGHT;
    		gradientEnd = Application.COLOR_PHOTO_TRAY_GRADIENT_END_HIGHLIGHT;
    	}
    	else {
    		gradientStart = Application.COLOR_PHOTO_TRAY_GRADIENT_START;
    		gradientEnd = Application.COLOR_PHOTO_TRAY_GRADIENT_END;
    	}
    	GradientPaint gradient = new GradientPaint(
    			(float) GRADIENT_START_X, (float) GRADIENT_START_Y, 
    			gradientStart, 
    			(float) (GRADIENT_START_X + GRADIENT_W), (float) (GRADIENT_START_Y + GRADIENT_H), 
    			gradientEnd);
    	g2d.setPaint(gradient);
    	g2d.fillRect(0, 0, dim.width, dim.height);
    	gradient = new GradientPaint(
    			(float) GRADIENT_START_X, (float) (dim.height - 4), 
    			gradientEnd, 
    			(float) (GRADIENT_START_X + GRADIENT_W), (float) 
    			dim.height, gradientStart);
    	g2d.setPaint(gradient);
    	g2d.fillRect(0, dim.height - 8, dim.width, dim.height);
    	g2d.setPaint(Color.black);
    	
    	// In select picture mode, an empty tray shows the localized drag-and-drop hint in light
    	// grey bold text over the background.
    	if (inSelectPictureMode) {
                int numberOfPhotosInTray = dataModel.getSize();
                if (numberOfPhotosInTray == 0) {    
                    String dndMsg = Resource.BUNDLE.getString("PHOTO_TRAY_DND_MSG");

                    g2d.setColor(Color.lightGray);
                    Font font = FontBook.getFont(FontBook.get("Liberation Sans"), Font.BOLD, 20);
                    g2d.setFont(font);
                    Drawing.drawStrings(g, dndMsg, null, dim.width, dim.height);
                }
    	}
    }
    
    @Override
    public void setBounds(int x, int y, int width, int height) {
    	super.setBounds(x, y, width, height);
    }
}
