/*
 * Shows a page's background image as a component whose size is fixed when it is built and which
 * has no controls of its own. The static factories build a Photo element whose box comes from the
 * custom cover imposition or from a fixed default. The private constructor scales and optionally
 * mirrors that box into screen pixels and pins the component to it. After that, size changes are
 * refused unless resizing is allowed, the size is unchanged or a morph is running. Image loading
 * picks the medium image cache, a bounded uncached copy or a full JPEG read. Drops go to
 * BackgroundPhotoUITransferHandler, while a drop target listener drives the cursor preview bounds
 * during a drag.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.ixvitec.bookdesigner.commands.AddPhotoToPageCmd;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumOrientation;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.plugins.ClipartDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.PhotoDecoratorTransferable;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.ImageManager;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.TooManyListenersException;

/**
 * represents a photo element in a book, displays only the image, no controls
 */
public class BackgroundPhotoUI extends PhotoUI {
    /**
     * Pixel size taken from the scaled bounding box in the constructor; setSize and setBounds
     * compare requested sizes against these values.
     */
    private final int width, height;
    /**
     * True only while morph() runs, which lets setBounds skip the fixed-size check and rescale the
     * image.
     */
    private boolean morphing;
    private double morphingImageScale;
    protected boolean allowResize;
    protected Dimension imageSize;
    protected int dpi;
    boolean hideImage;
    private boolean isUserPhoto;

    /**
     * Returns null when either dimension is zero or negative, so callers can get a null image. The
     * caption x offset centres the text width, for example a 200-pixel box and an 80-pixel string
     * give x = 60.
     */
    private BufferedImage createEmptyPhotoIcon(int width, int height, boolean withText) {

        if (width > 0 && height > 0) {

            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();

            g.setColor(Color.lightGray);
            g.fillRect(0, 0, this.width, this.height);

            g.setColor(Color.blue);
            g.drawRect(0, 0, this.width - 2, this.height - 1);

            if (withText) {
                g.setColor(Color.blue);
                String label = Resource.BUNDLE.getString("PHOTO_DROPIN_CAPTION");
                final String fontName = "Liberation Sans";
                Font f = FontBook.getFont(FontBook.get(fontName), 10);
                Rectangle2D rect = f.getStringBounds(label, g.getFontRenderContext());
                g.drawString(label, (int) ((width - rect.getWidth()) / 2.0), (int) ((height - rect.getHeight()) / 2.0));
            }

            g.dispose();

            return image;
        }

        return null;
    }


    protected void setImage(BufferedImage image, File file, Image thumbnail) {

        hideImage = false;

        // A missing image or a missing file both fall back to the captioned placeholder, and the
        // file is cleared so the component never keeps a file that has no image.
        if (image == null || file == null) {
            image = createEmptyPhotoIcon(width, height, true);
            file = null;
        }

        super.setImage(image, file, thumbnail);
    }

    /**
     * Reloads only when the file is a different object or force is set. With fastRender, user
     * photos come from the medium image cache, and this component is passed to ImageManager. The
     * callback flag is set only when that medium image is not loaded yet. Other backgrounds get an
     * uncached copy bounded by 576 by 576, and without fastRender the full JPEG is read. A null
     * file shows the placeholder.
     */
    protected void setImage(File file, boolean force, boolean fastRender, boolean useOnlySmallImage) {
        waitingForMediumImageCallback = false;

        if (this.file != file || force) {

            this.file = file;
            setUseImageSize(false);

            if (file != null) {

                BufferedImage image;
                if(fastRender) {
                    if(isUserPhoto) {
                        // load in background
                        waitingForMediumImageCallback = !ImageManager.isMediumImageLoaded(file);
                        image = ImageManager.getMediumBufferedImage(file, this, ImageManager.LoadingHint.PRIORITY);
                    } else {
                        // a quick copy
                        image = ImageManager.loadMediumImage(file, file.getAbsoluteFile().getParentFile(), ImageManager.LoadingHint.DO_NOT_CACHE, 576, 576);
                    }
                } else {
                    image = JPEGManipulation.readBufferedImage(file);
                }
                setBufferedImage(image);
            } else {
                setImage(null, null, null);
            }
        }
    }


    /**
     * Shows the placeholder without its caption but keeps the current thumbnail.
     */
    void setEmptyMorphIcon() {
        super.setImage(createEmptyPhotoIcon(width, height, false), null, thumbnail);
    }

    protected void resolutionChanged() {
        computeImageDPI(file);
        repaint();
    }

    /**
     * The resolution warning icon is drawn only for user-supplied background photos.
     */
    protected void drawWarningIcon(Graphics g) {
        if (isUserPhoto) {
            super.drawWarningIcon(g);
        }
    }

    /**
     * For a custom cover, the full-bleed box for the given page number comes from the imposition
     * at its current bleed scale and is copied into a new BoundingBox. Any other page gets a fixed
     * box whose origin sits at -4.5 on both axes.
     */
    private static BoundingBox getPhotoBoundingBox(boolean isCustomCover, int pageNumber) {

        if (isCustomCover) {
            double bleedScale = com.ixvitec.xmltopdf.CustomCoverPDFImposition.getBleedScale();
            BoundingBox bb = com.ixvitec.xmltopdf.CustomCoverPDFImposition.getFullBleedImageBoundingBox(
                    pageNumber,
                    bleedScale);
            return new BoundingBox(bb.getX(), bb.getY(), bb.getWidth(), bb.getHeight());
        }
        return new BoundingBox(-4.5, -4.5, 801, 621);
    }

    protected void onMouseEntered(MouseEvent e) {
    }

    public static BackgroundPhotoUI getInstance(Page page, File file, double scale, int mirrorWidth) {
        return getInstance(page, file, scale, mirrorWidth, true);
    }

    /**
     * A null page is treated as a page that is not a custom cover, with page number 0, no flip and
     * no user image. The page is attached to the photo only after the component exists.
     */
    public static BackgroundPhotoUI getInstance(Page page, File file, double scale, int mirrorWidth, boolean fastRender) {

        Photo photo = getPhotoElementInstance(file, page != null && page.isCustomCoverPage(), page != null ? page.getPageNumber() : 0);

        // the background is being flipped
        if (page != null && page.isBackgroundFlipped()) {
            photo.flip();
        }

        boolean isUserImage = false;
        if (page != null && page.getBackgroundType() == Page.ImageBackgroundType.USER_IMAGE) {
            isUserImage = true;
        }

        BackgroundPhotoUI ui = new BackgroundPhotoUI(file, photo, scale, mirrorWidth, fastRender, isUserImage);
        photo.setPage(page);
        return ui;
    }

    /**
     * Builds a landscape Photo with holder id 0 around the background bounding box for the given
     * file.
     */
    public static Photo getPhotoElementInstance(File file, boolean isCustomCover, int pageNumber) {
        return new Photo(new PhotoHolder(0,
                getPhotoBoundingBox(isCustomCover, pageNumber),
                EnumOrientation.LANDSCAPE,
                true, false, null,
                null),
                file);
    }

    /**
     * Until width and height are assigned they read 0, so the size checks in setSize and setBounds
     * let any size through while the super constructor runs. Drag-and-drop export is switched off
     * here, and enableDnD cannot turn it back on.
     */
    private BackgroundPhotoUI(File file, PageElement pageElement, double scale, int mirrorWidth, boolean fastRender, boolean isUserPhoto) {
        super(file, pageElement, scale, mirrorWidth, fastRender, PagePane.DecorationTypes.None, false);
        super.setName("BackgroundPhotoUI_ID" + getElementId());
        morphing = false;
        hideImage = false;
        allowResize = false;
        dndEnabled = false;
        this.isUserPhoto = isUserPhoto;

        BoundingBox bb = getImageBoundingBox(new BoundingBox(pageElement.getX(),
                        pageElement.getY(),
                        pageElement.getWidth(),
                        pageElement.getHeight()),
                scale,
                mirrorWidth);

        width = (int) bb.getWidth();
        height = (int) bb.getHeight();

        // Passes the size check because width and height now equal the requested values.
        setSize(width, height);
        setLocation((int) bb.getX(), (int) bb.getY());

        setTransferHandler(new BackgroundPhotoUITransferHandler(pageElement));

        // Adding a second listener can throw TooManyListenersException. In that case the error is
        // printed and the component works without the cursor preview.
        try {
            getDropTarget().addDropTargetListener(new DropTargetAdapter() {

                // A drop clears the preview bounds exactly as leaving the component does.
                public void drop(DropTargetDropEvent dtde) {
                    onPhotoDragExit(dtde);
                }

                public void dragEnter(DropTargetDragEvent dtde) {

                    // Only photo, clipart and photo decorator drags set preview bounds here, and
                    // caption decorators are ignored. Only a photo drag then sets anything.
                    if (dtde.isDataFlavorSupported(DTPhotoTransferable.pinpImageFlavor) ||
                            dtde.isDataFlavorSupported(ClipartDecoratorTransferable.pinpClipartDecoratorFlavor) ||
                            dtde.isDataFlavorSupported(PhotoDecoratorTransferable.pinpPhotoDecoratorFlavor)) {
                        onPhotoDragEnter(dtde);
                    }
                }

                public void dragExit(DropTargetEvent dte) {
                    onPhotoDragExit(dte);
                }
            });
        } catch (TooManyListenersException e) {
            Utilities.printStack(e);
        }
    }

    public static BoundingBox getImageBoundingBox(double scale, int mirrorWidth, boolean isCustomCover, int pageNumber) {
        return getImageBoundingBox(getPhotoBoundingBox(isCustomCover, pageNumber), scale, mirrorWidth);
    }

    /**
     * A mirrorWidth of -1 keeps x; any other value reflects the box, x' = mirrorWidth - x - width.
     * For example, x=10, width=100 and mirrorWidth=500 give 390, and a scale of 0.5 then gives
     * 195. Each coordinate is truncated to int separately.
     */
    private static BoundingBox getImageBoundingBox(BoundingBox elementBB, double scale, int mirrorWidth) {

        double xpoint = elementBB.getX();

        if (mirrorWidth != -1) {
            xpoint = mirrorWidth - xpoint - elementBB.getWidth();
        }

        int x = (int) (xpoint * scale);
        int y = (int) (elementBB.getY() * scale);
        int width = (int) (elementBB.getWidth() * scale);
        int height = (int) (elementBB.getHeight() * scale);

        return new BoundingBox(x, y, width, height);
    }

    public int getPageNumber() {
        return pageElement.getPageNumber();
    }

    public int getElementId() {
        return pageElement.getElementId();
    }


    /**
     * Sets the flag around setBounds so the new bounds bypass the size check and the image is
     * redrawn at imageScale.
     */
    public void morph(int x, int y, int width, int height, double imageScale) {
        morphing = true;
        morphingImageScale = imageScale;
        setBounds(x, y, width, height);
        morphing = false;
    }

    /**
     * Allowed when resizing is enabled, when the size is unchanged, or while the fixed size is
     * still 0 by 0. Anything else throws.
     */
    public void setSize(int width, int height) {
        if (allowResize || (this.width == width && this.height == height) || (this.width == 0 && this.height == 0)) {
            super.setSize(width, height);
        } else {
            throw new RuntimeException("Can't change size of PhotoUI, you have to create a new instance");
        }
    }

    public void setBounds(int x, int y, int width, int height) {

        if (morphing) {
            super.setBounds(x, y, width, height);
            // Re-applies the current image with the morph scale so it follows the new bounds.
            super.setImage(this.getImage(), file, thumbnail, morphingImageScale);
        } else if (allowResize || (this.width == width && this.height == height) || (this.width == 0 && this.height == 0)) {
            super.setBounds(x, y, width, height);
        } else {
            throw new RuntimeException("Can't change size of PhotoUI, you have to create a new instance");
        }
    }

    public void hideImage(boolean hide) {
        hideImage = hide;
        repaint();
    }

    /**
     * Ignored, so drag-and-drop export stays disabled as set in the constructor.
     */
    @Override
    public void enableDnD(boolean flag) {
        // do nothing
    }

    public void paint(java.awt.Graphics g) {
        super.paint(g);

        // Covers the area inside the insets with light gray after the normal paint, so the image
        // is hidden without being unloaded.
        if (hideImage) {
            Dimension size = getSize();
            Insets insets = getInsets();
            g.setColor(Color.lightGray);
            g.fillRect(insets.left, insets.top, size.width - insets.left - insets.right,
                    size.height - insets.top - insets.bottom);
        }
    }

    /**
     * Reads the dragged DTPhoto and measures its file, using 75 by 50 when there is no file. The
     * cursor preview bounds are set only on visible user layouts, using the size AddPhotoToPageCmd
     * would give the added photo. Any failure is printed and the drag goes on.
     */
    public void onPhotoDragEnter(DropTargetDragEvent dtde) {
        if (dtde.isDataFlavorSupported(DTPhotoTransferable.pinpImageFlavor)) {
            try {
                DTPhoto dndOrigin = (DTPhoto) dtde.getTransferable().
                        getTransferData(DTPhotoTransferable.pinpImageFlavor);
                Dimension imageDim;

                if (dndOrigin.getFile() != null) {
                    imageDim = JPEGManipulation.getImageDim(dndOrigin.getFile().getAbsolutePath());
                } else {
                    imageDim = new Dimension(75, 50);
                }

                PageLayout pageLayout = pageElement.getPage().getPageLayout();

                // if it is a user layout then show it
                if (pageLayout != null &&
                        pageLayout.isUserLayout() &&
                        !pageLayout.isHidden()) {

                    Dimension addedPhotoDimension = AddPhotoToPageCmd.getAddedPhotoDimension(imageDim);
                    CommandFactory.getMainWindowHack().getCursorImageHandler().setFinalBounds(new Rectangle(0, 0, addedPhotoDimension.width, addedPhotoDimension.height));
                }

            } catch (Exception e) {
                Utilities.printStack(e);
            }
        }
    }

    /**
     * Used both for leaving the component and for a finished drop, so the preview bounds are
     * always reset afterwards.
     */
    public void onPhotoDragExit(DropTargetEvent dte) {
        CommandFactory.getMainWindowHack().getCursorImageHandler().resetFinalBounds();
    }
}
