/*
 * Shows a thumbnail for an image fetched from a remote URL into a local file, and uses a shared
 * loading picture until the fetch completes. getThumbnailImage starts at most one callback
 * download at a time and passes this instance as the callback. imageDownloaded then composes the
 * result, or an error picture on failure, into thumbnailImage and tells the listener so the owner
 * can repaint. The loading picture is static and built by the first constructor call from
 * getWaitingImage, getBackgroundImage and getDefaultDimension, which subclasses may override.
 */
package com.ixvitec.bookdesigner.gui.thumbnails;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.util.BackgroundDownloader;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.util.Log;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import org.apache.log4j.Logger;

public class DownloadableThumbnail implements BackgroundDownloader.Notifications {

    private static final Logger logger = Log.getLogger();

    private final URL remoteURL;

    private File localFile;

    /**
     * Stays null until a download completes; once set, every later request returns it without
     * downloading again.
     */
    private BufferedImage thumbnailImage;

    private final Notifications listener;

    /**
     * Set while a callback download is outstanding so repeated paints do not queue duplicate
     * downloads.
     */
    private boolean downloadingThumbnailImage;

    /**
     * Shared by all instances and composed only once, so the overrides of whichever subclass is
     * constructed first decide its size and look for every later instance.
     */
    private static BufferedImage loadingImage;

    private boolean highlighted;

    public interface Notifications {

        void imageChanged();

    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public DownloadableThumbnail(URL remoteURL, File localFile, Notifications listener) {
        this.remoteURL = remoteURL;
        this.localFile = localFile;
        this.listener = listener;

        // compose loading image in case this is the first time an instance of
        // this class is created

        if (loadingImage == null) {

            Image waitingImage = getWaitingImage();

            // The canvas takes the default size unless a background image exists, in which case it
            // matches the background exactly.
            Dimension dim = getDefaultDimension();

            Image backgroundImage = getBackgroundImage();
            if (backgroundImage != null) {
                dim.width = backgroundImage.getWidth(null);
                dim.height = backgroundImage.getHeight(null);
            }

            loadingImage = GraphicsUtil.createCompatibleImage(dim.width, dim.height, 3);

            Graphics2D g = Drawing.createFullQualityGraphics(loadingImage); // G2D

            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 0, 0, null);
            }

            // Centering example: a 32x32 waiting image on the default 200x150 canvas is drawn at
            // ((200-32)/2, (150-32)/2) = (84, 59).
            int ww = waitingImage.getWidth(null);
            int hh = waitingImage.getHeight(null);
            // center loading image
            g.drawImage(waitingImage, (dim.width - ww) / 2, (dim.height - hh) / 2, null);
            g.dispose();
        }
    }

    // create a render component for the thumb
    public Component getRenderComponent(JList list, boolean selected, boolean cellHasFocus) {
        // The label keeps a back-reference to this thumbnail; until the download finishes the icon
        // is the shared loading image.
        ThumbnailLabel label = new ThumbnailLabel(this);
        return LocalThumbnail.createRenderComponent(list, label, getThumbnailImage(), selected, cellHasFocus);
    }

    /**
     * Downloads with no callback, so it marks no download in progress and never sets
     * thumbnailImage; the loading image is returned until getThumbnailImage succeeds.
     */
    public Image prefetchThumbnailImage() {

        if (thumbnailImage != null) {
            return thumbnailImage;
        }
        BackgroundDownloader.instance().download(remoteURL, localFile, false, false, false, null /* listener */);

        return loadingImage;
    }

    public Image getThumbnailImage() {
        if (thumbnailImage != null) {
            return thumbnailImage;
        }
        if (!downloadingThumbnailImage) {
            downloadingThumbnailImage = true;
            BackgroundDownloader.instance().download(remoteURL, localFile, true, false, true, this);
        }
        return loadingImage;
    }

    @Override
    public void fileDownloaded(URL url, File localFile, double elapsed, boolean success) {

    }

    @Override
    public void imageDownloaded(URL url, File file, double elapsed, boolean success, BufferedImage image) {

        // Cleared on every outcome; both branches below set thumbnailImage, so no further download
        // starts for this instance.
        downloadingThumbnailImage = false;

        if (success && image != null) {

            // With a background, the canvas takes the background's size and the image is centred
            // on it; an image larger than the background gets negative offsets and is clipped.
            Image backgroundImage = getBackgroundImage();
            if (backgroundImage != null) {
                int w = backgroundImage.getWidth(null);
                int h = backgroundImage.getHeight(null);
                thumbnailImage = GraphicsUtil.createCompatibleImage(w, h, 3);
                Graphics2D g = Drawing.createFullQualityGraphics(thumbnailImage); // G2D
                g.drawImage(backgroundImage, 0, 0, null);
                int ww = image.getWidth(null);
                int hh = image.getHeight(null);
                // center thumb image
                g.drawImage(image, (w - ww) / 2, (h - hh) / 2, null);
                g.dispose();
            } else {
                // Without a background the canvas is exactly the image size, so the centering
                // offsets below are zero.
                int w = image.getWidth(null);
                int h = image.getHeight(null);
                thumbnailImage = GraphicsUtil.createCompatibleImage(w, h, 3);
                Graphics2D g = Drawing.createFullQualityGraphics(thumbnailImage); // G2D
                int ww = image.getWidth(null);
                int hh = image.getHeight(null);
                // center thumb image
                g.drawImage(image, (w - ww) / 2, (h - hh) / 2, null);
                g.dispose();
            }
        } else {
            // download error
            Image temp = Application.getImageResource("close_round_small", "png");

            // Blocks until the error icon has loaded so the conversion below sees its real pixels;
            // an interrupt ends the wait early.
            MediaTracker mt = new MediaTracker(new JLabel());
            mt.addImage(temp, 0);
            try {
                mt.waitForID(0);
            } catch (InterruptedException e) {
            }

            BufferedImage errorImage = GraphicsUtil.convertToBufferedImage(temp);

            // The error thumbnail uses the default size and scales the icon to 32x32: on 200x150
            // it sits at (84, 59).
            Dimension dim = getDefaultDimension();

            thumbnailImage = GraphicsUtil.createCompatibleImage(dim.width, dim.height, 3);
            Graphics2D g = Drawing.createFullQualityGraphics(thumbnailImage); // G2D

            Image backgroundImage = getBackgroundImage();

            g.drawImage(backgroundImage, 0, 0, null);

            // draw the error image at a fixed 32x32 size
            int ww = 32;
            int hh = 32;
            // center thumb
            g.drawImage(errorImage, (dim.width - ww) / 2, (dim.height - hh) / 2, ww, hh, null);
            g.dispose();
        }

        // Called after thumbnailImage is set, so a listener that repaints sees the new image.
        if (listener != null) {
            listener.imageChanged();
        }
    }

    protected Dimension getDefaultDimension() {
        return new Dimension(200, 150);
    }

    protected Image getWaitingImage() {
        Image waitingImage = Application.getImageResource("24_hourglass", "png");

        // Blocks until loaded so the width and height the constructor reads are known rather than
        // -1.
        MediaTracker mt = new MediaTracker(new JLabel());
        mt.addImage(waitingImage, 0);
        try {
            mt.waitForID(0);
        } catch (InterruptedException e) {
        }
        return waitingImage;
    }

    /**
     * A subclass returning an image here makes its size replace the default for the loading and
     * successful thumbnails.
     */
    protected Image getBackgroundImage() {
        // default implementation does NOT return a background image
        return null;
    }

    /**
     * List cell renderer that delegates to custom thumbnails.
     * 
     */
    public static class ThumbnailListRenderer extends DefaultListCellRenderer {
        /**
         * Values that are CustomThumbnail build their own cell component; anything else uses the
         * standard label rendering.
         */
        @Override
        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {

            if (value instanceof CustomThumbnail) {
                return ((CustomThumbnail)value).getRenderComponent(list, isSelected, cellHasFocus);
            } else {
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        }
    }

    public static class ThumbnailLabel extends JLabel {

        private final DownloadableThumbnail thumbnail;

        public ThumbnailLabel(DownloadableThumbnail thumbnail) {
            this.thumbnail = thumbnail;
        }

        public DownloadableThumbnail getThumbnail() {
            return thumbnail;
        }

    }

}
