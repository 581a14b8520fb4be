/*
 * Small working replacement for the kiyut shell list view (kiyut.swing.shell.shelllistview),
 * written from this project's callers: only the members the program uses.
 */
package kiyut.swing.shell.shelllistview;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;

import kiyut.swing.shell.image.ImageUtilities;
import kiyut.swing.shell.util.ShellUtilities;

/**
 * Shows the files of a ShellListViewModel as thumbnail cells laid out left to right in rows. The
 * thumbnails are read on the view's own loader thread, which waits on loadList; files put in
 * loadList are loaded after a notifyAll on it.
 */
public class ThumbnailView extends JComponent implements Scrollable, ViewComponent {

    private static final Logger logger = Logger.getLogger(ThumbnailView.class.getName());

    private static final int DEFAULT_THUMBNAIL_SIZE = 96;
    /** Space around each thumbnail inside its cell. */
    private static final int CELL_MARGIN = 5;

    protected ShellListViewModel dataModel;
    protected ListSelectionModel selectionModel;
    /** Cells in display order; read by the loader thread, so a copy-on-write list. */
    protected List<ThumbnailCell> cells = new CopyOnWriteArrayList<ThumbnailCell>();
    /** Files waiting for their thumbnail; also the monitor the loader thread waits on. */
    protected List<File> loadList = Collections.synchronizedList(new ArrayList<File>());

    private File cacheDirectory;
    /** Index of a selected cell pressed without modifiers; it becomes the only selection on release. */
    private int pressedSelectedIndex = -1;

    private final ListSelectionListener selectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            repaint();
        }
    };

    public ThumbnailView(ShellListViewModel dataModel) {
        this.dataModel = dataModel;
        setFocusable(true);
        setSelectionModel(new ShellListViewSelectionModel(dataModel));

        dataModel.addListDataListener(new ListDataListener() {
            public void intervalAdded(final ListDataEvent e) {
                onSwingThread(new Runnable() {
                    public void run() {
                        onIntervalAdded(e);
                    }
                });
            }

            public void intervalRemoved(final ListDataEvent e) {
                onSwingThread(new Runnable() {
                    public void run() {
                        onIntervalRemoved(e);
                    }
                });
            }

            public void contentsChanged(final ListDataEvent e) {
                onSwingThread(new Runnable() {
                    public void run() {
                        onContentsChanged(e);
                    }
                });
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                onMousePressed(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                onMouseReleased(e);
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                onKeyPressed(e);
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                calculatePreferredSize();
            }
        });

        Thread loader = new Thread(new Runnable() {
            public void run() {
                loadThumbnails();
            }
        }, "ThumbnailView loader");
        loader.setDaemon(true);
        loader.setPriority(Thread.MIN_PRIORITY);
        loader.start();
    }

    private static void onSwingThread(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    public ShellListViewModel getViewModel() {
        return dataModel;
    }

    public ListSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public void setSelectionModel(ListSelectionModel selectionModel) {
        if (selectionModel == null) {
            throw new IllegalArgumentException("selectionModel must be non null");
        }
        if (this.selectionModel != null) {
            this.selectionModel.removeListSelectionListener(selectionListener);
        }
        this.selectionModel = selectionModel;
        selectionModel.addListSelectionListener(selectionListener);
        repaint();
    }

    /**
     * Directory where thumbnails are kept as PNG files between runs; it is created if missing.
     */
    public void setCacheDirectory(File cacheDirectory) {
        if (cacheDirectory != null && !cacheDirectory.isDirectory() && !cacheDirectory.mkdirs()) {
            throw new IllegalArgumentException(cacheDirectory + " is not a directory.");
        }
        this.cacheDirectory = cacheDirectory;
    }

    public int getThumbnailCellWidth() {
        return DEFAULT_THUMBNAIL_SIZE;
    }

    public int getThumbnailCellHeight() {
        return DEFAULT_THUMBNAIL_SIZE;
    }

    boolean isCellSelected(ThumbnailCell cell) {
        int index = cells.indexOf(cell);
        return index >= 0 && selectionModel.isSelectedIndex(index);
    }

    // ---------------------------------------------------------------- cells

    protected ThumbnailCell createCell(File file, FileSystemView fsv) {
        ThumbnailCell cell = new ThumbnailCell(this);
        updateCell(cell, file, fsv);
        return cell;
    }

    /**
     * Points the cell at the file. A directory shows its system icon; a file waits for the loader.
     */
    protected void updateCell(ThumbnailCell cell, File file, FileSystemView fsv) {
        cell.setFile(file);
        Icon icon = file.isDirectory() ? fsv.getSystemIcon(file) : null;
        if (icon != null) {
            cell.setImage(ImageUtilities.iconToBufferedImage(icon), true, true);
        } else {
            cell.setImage(null, false, true);
        }
    }

    /** Rebuilds every cell from the model and queues all thumbnails. */
    protected void refresh() {
        removeAll();
        cells.clear();
        loadList.clear();
        selectionModel.clearSelection();

        FileSystemView fsv = dataModel.getFileSystemView();
        for (int i = 0; i < dataModel.getSize(); i++) {
            File file = dataModel.getFile(i);
            ThumbnailCell cell = createCell(file, fsv);
            if (cell != null) {
                cells.add(cell);
                add(cell);
                loadList.add(file);
            }
        }
        cellsChanged();
    }

    protected void onIntervalAdded(ListDataEvent e) {
        FileSystemView fsv = dataModel.getFileSystemView();
        for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
            File file = dataModel.getFile(i);
            ThumbnailCell cell = createCell(file, fsv);
            if (cell != null) {
                int position = Math.min(i, cells.size());
                cells.add(position, cell);
                add(cell, position);
                loadList.add(file);
            }
        }
        cellsChanged();
    }

    /** Drops the cells whose file has left the model. */
    protected void onIntervalRemoved(ListDataEvent e) {
        for (ThumbnailCell cell : cells) {
            if (dataModel.indexOf(cell.getFile()) < 0) {
                cells.remove(cell);
                remove(cell);
            }
        }
        selectionModel.clearSelection();
        cellsChanged();
    }

    /** (-1, -1) rebuilds everything, otherwise the cells of the range are reloaded. */
    protected void onContentsChanged(ListDataEvent e) {
        if (e.getIndex0() < 0) {
            refresh();
            return;
        }
        FileSystemView fsv = dataModel.getFileSystemView();
        for (int i = e.getIndex0(); i <= e.getIndex1() && i < cells.size() && i < dataModel.getSize(); i++) {
            File file = dataModel.getFile(i);
            updateCell(cells.get(i), file, fsv);
            loadList.add(file);
        }
        cellsChanged();
    }

    private void cellsChanged() {
        calculatePreferredSize();
        revalidate();
        repaint();
        synchronized (loadList) {
            loadList.notifyAll();
        }
    }

    // ---------------------------------------------------------------- layout

    private int getCellWidth() {
        return getThumbnailCellWidth() + 2 * CELL_MARGIN;
    }

    private int getCellHeight() {
        return getThumbnailCellHeight() + 2 * CELL_MARGIN;
    }

    private int getColumnCount(int width) {
        return Math.max(1, width / getCellWidth());
    }

    /** Preferred size: as many rows as the cells need at the current width. */
    protected void calculatePreferredSize() {
        int width = getWidth() > 0 ? getWidth() : getCellWidth();
        int columns = getColumnCount(width);
        int rows = (cells.size() + columns - 1) / columns;
        setPreferredSize(new Dimension(columns * getCellWidth(), rows * getCellHeight()));
    }

    /** Cells go left to right and wrap into rows; rows shorter than the view are centred vertically. */
    @Override
    public void doLayout() {
        int cellW = getCellWidth();
        int cellH = getCellHeight();
        int columns = getColumnCount(getWidth());
        int rows = (cells.size() + columns - 1) / columns;
        int top = Math.max(0, (getHeight() - rows * cellH) / 2);
        int k = 0;
        for (ThumbnailCell cell : cells) {
            cell.setBounds((k % columns) * cellW, top + (k / columns) * cellH, cellW, cellH);
            k++;
        }
    }

    // ---------------------------------------------------------------- mouse and keys

    private int getCellIndexAt(int x, int y) {
        Component c = getComponentAt(x, y);
        return (c instanceof ThumbnailCell) ? cells.indexOf(c) : -1;
    }

    /**
     * Ctrl toggles the cell, Shift extends from the anchor, a plain press selects the cell. A plain
     * press on an already selected cell keeps the selection until release, so a drag takes them all.
     */
    protected void onMousePressed(MouseEvent evt) {
        requestFocusInWindow();
        pressedSelectedIndex = -1;
        int index = getCellIndexAt(evt.getX(), evt.getY());
        if (index < 0) {
            selectionModel.clearSelection();
        } else if (evt.isControlDown()) {
            if (selectionModel.isSelectedIndex(index)) {
                selectionModel.removeSelectionInterval(index, index);
            } else {
                selectionModel.addSelectionInterval(index, index);
            }
        } else if (evt.isShiftDown() && selectionModel.getAnchorSelectionIndex() >= 0) {
            selectionModel.setSelectionInterval(selectionModel.getAnchorSelectionIndex(), index);
        } else if (selectionModel.isSelectedIndex(index)) {
            pressedSelectedIndex = index;
        } else {
            selectionModel.setSelectionInterval(index, index);
        }
    }

    protected void onMouseReleased(MouseEvent evt) {
        if (pressedSelectedIndex >= 0 && getCellIndexAt(evt.getX(), evt.getY()) == pressedSelectedIndex) {
            selectionModel.setSelectionInterval(pressedSelectedIndex, pressedSelectedIndex);
        }
        pressedSelectedIndex = -1;
    }

    /**
     * Arrow keys, Home and End move the selection; Delete takes the selected files out of the
     * model (the files themselves stay on disk).
     */
    protected void onKeyPressed(KeyEvent evt) {
        int count = cells.size();
        if (count == 0) {
            return;
        }
        int lead = selectionModel.getLeadSelectionIndex();
        int columns = getColumnCount(getWidth());
        int index;
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_LEFT:  index = lead - 1; break;
            case KeyEvent.VK_RIGHT: index = lead + 1; break;
            case KeyEvent.VK_UP:    index = lead - columns; break;
            case KeyEvent.VK_DOWN:  index = lead + columns; break;
            case KeyEvent.VK_HOME:  index = 0; break;
            case KeyEvent.VK_END:   index = count - 1; break;
            case KeyEvent.VK_DELETE:
                removeSelectedFiles();
                return;
            default:
                return;
        }
        if (index >= 0 && index < count) {
            selectionModel.setSelectionInterval(index, index);
            scrollRectToVisible(cells.get(index).getBounds());
            evt.consume();
        }
    }

    private void removeSelectedFiles() {
        List<File> selected = new ArrayList<File>();
        for (int i = 0; i < cells.size(); i++) {
            if (selectionModel.isSelectedIndex(i)) {
                selected.add(cells.get(i).getFile());
            }
        }
        for (File file : selected) {
            int index = dataModel.indexOf(file);
            if (index >= 0) {
                dataModel.remove(index);
            }
        }
    }

    // ---------------------------------------------------------------- thumbnail loading

    private void loadThumbnails() {
        while (true) {
            File file;
            synchronized (loadList) {
                while (loadList.isEmpty()) {
                    try {
                        loadList.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                file = loadList.remove(0);
            }
            ThumbnailCell cell = findCell(file);
            if (cell != null) {
                try {
                    loadSmallImage(cell, file);
                } catch (RuntimeException e) {
                    logger.log(Level.WARNING, "thumbnail of " + file + " failed", e);
                }
            }
        }
    }

    private ThumbnailCell findCell(File file) {
        for (ThumbnailCell cell : cells) {
            if (file.equals(cell.getFile())) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Runs on the loader thread: reads the thumbnail (from the cache directory when it is up to
     * date) and hands it to the cell on the Swing thread. A file that cannot be read gets a null
     * thumbnail marked as loaded.
     */
    protected void loadSmallImage(final ThumbnailCell cell, final File file) {
        if (!file.isFile()) {
            return;
        }
        BufferedImage thumbnail = null;
        try {
            thumbnail = readThumbnail(file);
        } catch (IOException e) {
            logger.log(Level.INFO, "can't read thumbnail of " + file + ": " + e);
        }
        final BufferedImage image = thumbnail;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (file.equals(cell.getFile())) {
                    cell.setImage(image, true, true);
                }
            }
        });
    }

    private BufferedImage readThumbnail(File file) throws IOException {
        File cacheFile = getCacheFile(file);
        if (cacheFile != null && cacheFile.isFile() && cacheFile.lastModified() >= file.lastModified()) {
            BufferedImage cached = ImageIO.read(cacheFile);
            if (cached != null) {
                return cached;
            }
        }
        BufferedImage thumbnail = decodeSubsampled(file, getThumbnailCellWidth(), getThumbnailCellHeight());
        if (thumbnail != null && cacheFile != null) {
            try {
                ImageIO.write(thumbnail, "png", cacheFile);
            } catch (IOException e) {
                logger.log(Level.INFO, "can't write thumbnail cache " + cacheFile + ": " + e);
            }
        }
        return thumbnail;
    }

    /** The cache file named after the MD5 of the file URI, or null without a cache directory. */
    private File getCacheFile(File file) {
        if (cacheDirectory == null) {
            return null;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(file.toURI().toString().getBytes("UTF-8"));
            return new File(cacheDirectory, ShellUtilities.bytesToHexString(digest) + ".png");
        } catch (NoSuchAlgorithmException | IOException e) {
            return null;
        }
    }

    /**
     * Decodes only every n-th pixel, with n chosen so the result stays at least the thumbnail size,
     * then scales it to fit.
     */
    private static BufferedImage decodeSubsampled(File file, int width, int height) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(file);
        if (in == null) {
            return null;
        }
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in, true, true);
                int step = Math.max(1, Math.min(reader.getWidth(0) / width, reader.getHeight(0) / height));
                ImageReadParam param = reader.getDefaultReadParam();
                param.setSourceSubsampling(step, step, 0, 0);
                return ImageUtilities.scaleImageToFit(reader.read(0, param), width, height, null, true);
            } finally {
                reader.dispose();
            }
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------- Scrollable

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return (orientation == SwingConstants.VERTICAL) ? getCellHeight() : getCellWidth();
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return (orientation == SwingConstants.VERTICAL) ? visibleRect.height : visibleRect.width;
    }

    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
