/*
 * Small working replacement for the kiyut shell list view (kiyut.swing.shell.shelllistview),
 * written from this project's callers: only the members the program uses.
 */
package kiyut.swing.shell.shelllistview;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * One file of a ThumbnailView: its thumbnail, centred and scaled down to the view's thumbnail
 * size, drawn by a child ImagePane that covers the whole cell. The cell has no mouse listener of
 * its own, so mouse events reach the view.
 */
public class ThumbnailCell extends JComponent {

    protected final ThumbnailView thumbnailView;
    protected File file;
    /** When on, a selected cell is painted with the list selection colour. */
    protected boolean editingAndCellFocusEnable = true;
    protected final ImagePane imagePane;

    private BufferedImage image;
    private boolean imageLoaded;

    public ThumbnailCell(ThumbnailView thumbnailView) {
        this.thumbnailView = thumbnailView;
        setOpaque(false);
        imagePane = createImagePane();
        add(imagePane);
    }

    protected ImagePane createImagePane() {
        return new ImagePane();
    }

    public void setFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * @param image the thumbnail, or null
     * @param loaded true once loading is over (a null image then means the file has none)
     * @param repaint true to repaint the cell now
     */
    public void setImage(BufferedImage image, boolean loaded, boolean repaint) {
        this.image = image;
        this.imageLoaded = loaded;
        if (repaint) {
            repaint();
        }
    }

    /**
     * The rectangle of the drawn thumbnail in cell coordinates, or null without a thumbnail.
     */
    public Rectangle getImageBounds(Rectangle rv) {
        BufferedImage img = image;
        if (img == null) {
            return null;
        }
        int areaW = thumbnailView.getThumbnailCellWidth();
        int areaH = thumbnailView.getThumbnailCellHeight();
        double scale = Math.min(1.0, Math.min((double) areaW / img.getWidth(), (double) areaH / img.getHeight()));
        int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
        if (rv == null) {
            rv = new Rectangle();
        }
        rv.setBounds((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
        return rv;
    }

    @Override
    public void doLayout() {
        imagePane.setBounds(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (editingAndCellFocusEnable && thumbnailView.isCellSelected(this)) {
            g.setColor(UIManager.getColor("List.selectionBackground"));
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Draws the cell's thumbnail. bounds holds where it was drawn (null without one).
     */
    protected class ImagePane extends JComponent {

        protected Rectangle bounds;

        protected ImagePane() {
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            bounds = getImageBounds(bounds);
            if (bounds != null) {
                g.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, null);
            } else if (!imageLoaded) {
                // still loading: show the frame the thumbnail will fill
                int w = thumbnailView.getThumbnailCellWidth();
                int h = thumbnailView.getThumbnailCellHeight();
                g.setColor(UIManager.getColor("Label.disabledForeground"));
                g.drawRect((getWidth() - w) / 2, (getHeight() - h) / 2, w - 1, h - 1);
            }
        }
    }
}
