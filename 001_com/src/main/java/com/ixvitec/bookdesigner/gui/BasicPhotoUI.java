package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.CropZoomData;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.ImageManager;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.util.Log;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import kiyut.ekspos.ImagePane;
import kiyut.swing.shell.image.ImageUtilities;

import org.apache.log4j.Logger;

/**
 * Base of the photo components of a page: holds the Photo, its image file and loaded image, and
 * draws the image as the Photo's crop/zoom data place it. The image covers the whole zoomed photo
 * (getDrawWidth x getDrawHeight) and is shifted by the crop offsets; the component clips it.
 */
public abstract class BasicPhotoUI extends ImagePane implements DTPhoto, ImageManager.MediumImageLoader {

    private static Logger logger = Log.getLogger();

    private static final int WARNING_ICON_MARGIN = 4;

    protected Photo pageElement;
    protected File file;
    protected Image thumbnail;
    protected int dpi = -1;
    protected boolean waitingForMediumImageCallback;
    protected boolean isDragOver;

    /** Print rendering: the image is drawn from a copy scaled down to the drawn size. */
    private final boolean resizeImageToSwingComponentSize;
    private BufferedImage scaledImage;
    private BufferedImage scaledImageSource;

    /** Image scale set while morphing (image pixels to screen pixels), 0 otherwise. */
    private double morphImageScale;
    private double angle;
    private boolean changeLayoutOnNull = true;

    public BasicPhotoUI(PageElement pageElement, boolean resizeImageToSwingComponentSize) {
        super();
        this.pageElement = (Photo) pageElement;
        this.resizeImageToSwingComponentSize = resizeImageToSwingComponentSize;
        // the page element fixes the size, never the image
        setUseImageSize(false);
    }

    public Photo getPhoto() {
        return pageElement;
    }

    /**
     * Loads the image of the file, unless the file is the one shown already and force is off.
     * fastRender uses the cached medium image (the small one meanwhile, the medium one arrives
     * through mediumImageLoaded); otherwise the full file is read.
     */
    protected void setImage(File file, boolean force, boolean fastRender, boolean useOnlySmallImage) {
        waitingForMediumImageCallback = false;
        if (this.file == file && !force) {
            return;
        }
        if (file == null) {
            setImage(null, null, null);
            return;
        }

        BufferedImage image = null;
        try {
            if (useOnlySmallImage) {
                image = ImageManager.getSmallImage(file);
            } else if (fastRender) {
                // also puts the file in the image cache, which the medium request needs
                BufferedImage smallImage = ImageManager.getSmallImage(file);
                waitingForMediumImageCallback = !ImageManager.isMediumImageLoaded(file);
                try {
                    image = ImageManager.getMediumBufferedImage(file, this, ImageManager.LoadingHint.PRIORITY);
                } catch (RuntimeException e) {
                    // no medium image loading (thread not started): keep the small image
                    logger.warn("Medium image of " + file + " not requested: " + e);
                    waitingForMediumImageCallback = false;
                }
                if (image == null) {
                    image = smallImage;
                }
            } else {
                image = JPEGManipulation.readBufferedImage(file);
            }
        } catch (IOException | RuntimeException e) {
            logger.warn("Can't load the image " + file + ": " + e);
            image = null;
        }
        setImage(image, file, image);
    }

    protected void setImage(BufferedImage image, File file, Image thumbnail) {
        installImage(image, file, thumbnail);
        morphImageScale = 0;
        if (image != null && file != null) {
            initCropZoomData();
        }
        resolutionChanged();
    }

    /**
     * Same image at another scale, while morphing: the image is drawn scaled by scale from the
     * top left corner.
     */
    protected void setImage(BufferedImage image, File file, Image thumbnail, double scale) {
        installImage(image, file, thumbnail);
        morphImageScale = scale;
        repaint();
    }

    /** Shows the image for the current file. */
    protected void setBufferedImage(BufferedImage image) {
        setImage(image, file, image);
    }

    public void setImage(DTPhoto dtImage) {
        setImage(dtImage.getImage(), dtImage.getFile(), dtImage.getThumbnailImage());
    }

    private void installImage(BufferedImage image, File file, Image thumbnail) {
        this.file = file;
        this.thumbnail = thumbnail;
        super.setImage(image);
    }

    /**
     * Called on the image loading thread; the medium image replaces the small one on the Swing
     * thread, if it is still expected.
     */
    public void mediumImageLoaded(final BufferedImage mediumImage) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (waitingForMediumImageCallback && file != null && ImageManager.isMediumImageLoaded(file)) {
                    BufferedImage image = null;
                    try {
                        image = ImageManager.getMediumBufferedImage(file, BasicPhotoUI.this, ImageManager.LoadingHint.PRIORITY);
                    } catch (Exception e) {
                        logger.warn("Medium image of " + file + " not available: " + e);
                    }
                    if (image != null) {
                        waitingForMediumImageCallback = false;
                        installImage(image, file, thumbnail);
                        repaint();
                    }
                }
            }
        });
    }

    /**
     * Until the photo has crop/zoom data for its place holder ratio, the image fills the place
     * holder from its top left corner; that size is stored so printing crops the same area.
     */
    private void initCropZoomData() {
        double aspectRatio = pageElement.getPlaceHolderAspectRatio();
        CropZoomData cropZoomData = pageElement.getCropZoomData(aspectRatio);
        if (cropZoomData.imageWidth <= 0 || cropZoomData.imageHeight <= 0) {
            double[] size = getImagePointSize();
            pageElement.setRelativeDimension(aspectRatio, size[0], size[1]);
        }
    }

    /** Width and height of the whole zoomed image in points. */
    private double[] getImagePointSize() {
        double aspectRatio = pageElement.getPlaceHolderAspectRatio();
        CropZoomData cropZoomData = pageElement.getCropZoomData(aspectRatio);
        if (cropZoomData.imageWidth > 0 && cropZoomData.imageHeight > 0) {
            return new double[] { cropZoomData.imageWidth, cropZoomData.imageHeight };
        }
        double width = pageElement.getWidth();
        double height = pageElement.getHeight();
        if (imageSize == null || imageSize.width <= 0 || imageSize.height <= 0) {
            return new double[] { width, height };
        }
        double fill = Math.max(width / imageSize.width, height / imageSize.height);
        return new double[] { imageSize.width * fill, imageSize.height * fill };
    }

    /** Screen pixels per point. */
    private double getPointToPixelScale() {
        double width = pageElement.getWidth();
        return (width > 0) ? getWidth() / width : 0;
    }

    public int getDrawWidth() {
        if (morphImageScale > 0 && getImage() != null) {
            return (int) Math.round(getImage().getWidth() * morphImageScale);
        }
        return (int) Math.round(getImagePointSize()[0] * getPointToPixelScale());
    }

    public int getDrawHeight() {
        if (morphImageScale > 0 && getImage() != null) {
            return (int) Math.round(getImage().getHeight() * morphImageScale);
        }
        return (int) Math.round(getImagePointSize()[1] * getPointToPixelScale());
    }

    public double getPhotoRelativeX(double aspectRatio) {
        return pageElement.getRelativeX(aspectRatio);
    }

    public double getPhotoRelativeY(double aspectRatio) {
        return pageElement.getRelativeY(aspectRatio);
    }

    public double getPhotoZoomFactor(double aspectRatio) {
        return pageElement.getZoomFactor(aspectRatio);
    }

    public double getAngle() {
        return angle;
    }

    protected void setAngle(double angle) {
        this.angle = angle;
    }

    /**
     * Print resolution of the photo as laid out: image pixels over the zoomed image width in
     * inches, at most the default print resolution; -1 without a file.
     */
    protected void computeImageDPI(File file) {
        if (file == null) {
            dpi = -1;
            return;
        }
        double[] size = getImagePointSize();
        dpi = (int) JPEGManipulation.computeImageDPI(file, size[0], size[1]);
    }

    protected void resolutionChanged() {
        computeImageDPI(file);
        repaint();
    }

    /**
     * Draws the warning icon in the top left corner when the photo would print below half the
     * default print resolution. Print rendering shows no icon.
     */
    protected void drawWarningIcon(Graphics g) {
        if (file == null || dpi <= 0 || dpi >= Application.getDefaultDpiForPrintOutput() / 2
                || getParent() instanceof PagePrint || Application.WARNING_ICON_IMAGE == null) {
            return;
        }
        g.drawImage(Application.WARNING_ICON_IMAGE, WARNING_ICON_MARGIN, WARNING_ICON_MARGIN, this);
    }

    /** With no image, an opaque component is filled with its background. */
    public void paintUIUnderlay(Graphics2D g2d) {
        if (getImage() == null && isOpaque()) {
            g2d.setColor(getBackground());
            g2d.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    public void paintUIOverlays(Graphics2D g2d) {
        drawDragDropHighlightBox(g2d);
        drawWarningIcon(g2d);
    }

    /**
     * Draws the image at (-relativeX, -relativeY) scaled to getDrawWidth x getDrawHeight,
     * mirrored when the photo is flipped.
     */
    protected void paintPhoto(Graphics2D g2d) {
        BufferedImage image = getImage();
        int w = getDrawWidth();
        int h = getDrawHeight();
        if (image == null || w <= 0 || h <= 0) {
            return;
        }
        int x = 0;
        int y = 0;
        if (morphImageScale <= 0) {
            double scale = getPointToPixelScale();
            double aspectRatio = pageElement.getPlaceHolderAspectRatio();
            x = (int) Math.round(-pageElement.getRelativeX(aspectRatio) * scale);
            y = (int) Math.round(-pageElement.getRelativeY(aspectRatio) * scale);
        }

        Graphics2D g = (Graphics2D) g2d.create();
        if (!HIGH_QUALITY_RENDERING_ALLOWED) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        } else if (interpolationHint != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationHint);
        }
        BufferedImage painted = getPaintedImage(image, w, h);
        if (pageElement.isFlipped()) {
            g.drawImage(painted, x + w, y, x, y + h, 0, 0, painted.getWidth(), painted.getHeight(), null);
        } else {
            g.drawImage(painted, x, y, w, h, null);
        }
        g.dispose();
    }

    /** For print rendering, a copy of the image scaled down once to the drawn size. */
    private BufferedImage getPaintedImage(BufferedImage image, int w, int h) {
        if (!resizeImageToSwingComponentSize || (w >= image.getWidth() && h >= image.getHeight())) {
            return image;
        }
        if (scaledImage == null || scaledImageSource != image
                || Math.abs(scaledImage.getWidth() - w) > 1 || Math.abs(scaledImage.getHeight() - h) > 1) {
            scaledImage = ImageUtilities.scaleImageToFit(image, w, h, null, true);
            scaledImageSource = image;
        }
        return scaledImage;
    }

    /**
     * Draws the page's photo border around the photo; cliparts and full bleed photos (such as the
     * page background) have none.
     */
    protected void paintPhotoBorder(Graphics2D g2d) {
        if (getImage() == null || pageElement.isClipartMode() || pageElement.getPage() == null) {
            return;
        }
        if (pageElement.getPlaceHolder() instanceof PhotoHolder && pageElement.isFullBleed()) {
            return;
        }
        PhotoBorder.draw(g2d, 0, 0, getWidth(), getHeight(), pageElement.getBorder(), getPointToPixelScale(), this);
    }

    protected void drawDragDropHighlightBox(Graphics2D g2d) {
        if (isDragOver) {
            g2d.setColor(Application.DEFAULT_PAGE_ELEMENT_DROP_HIGHLIGHT);
            g2d.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    public void onPhotoDragEnter(DropTargetDragEvent dtde) {
        isDragOver = true;
        repaint();
    }

    public void onPhotoDragExit(DropTargetEvent dte) {
        isDragOver = false;
        repaint();
    }

    // DTPhoto

    public Image getThumbnailImage() {
        return thumbnail;
    }

    public File getFile() {
        return file;
    }

    /**
     * Bounds in the coordinates of the first JLayeredPane above (the drag layer).
     */
    public Rectangle getAbsoluteBounds() {
        Rectangle bounds = getBounds();
        Container parent = getParent();
        while (parent != null && !(parent instanceof JLayeredPane)) {
            bounds.x += parent.getX();
            bounds.y += parent.getY();
            parent = parent.getParent();
        }
        return bounds;
    }

    public void setChangeLayoutOnNull(boolean flag) {
        changeLayoutOnNull = flag;
    }

    public boolean isChangeLayoutOnNull() {
        return changeLayoutOnNull;
    }

    public DTPhoto.Offset[] getCropOffsets() {
        return pageElement.getCropOffsets();
    }

    public PhotoDecorator getDecoratorOverride() {
        return pageElement.getDecorator();
    }
}
