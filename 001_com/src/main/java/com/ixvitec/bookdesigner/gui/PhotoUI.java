/*
 * PhotoUI is a Swing component that shows one photo page element on a page, sized and placed from
 * the element's coordinates times a scale, with the x position optionally mirrored. It takes part
 * in drag and drop in both directions: a drop-target listener reacts to compatible photo,
 * decorator or clipart flavors, and a press followed by a drag of more than two pixels exports the
 * photo and hides it so only a highlight box remains. Once the component has a nonzero size, that
 * size is locked unless allowResize is set or the change comes through morph. Painting runs in a
 * fixed order: underlay, photo or highlight, border, then overlays. The static
 * paintDecoratedPhotoInternal stacks decorator and title layers around the photo through
 * PainterDelegate callbacks, caching each generated layer by name.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.gui.calendar.CalendarPageView;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.gui.tocbook.TOCPageView;
import com.ixvitec.bookdesigner.plugins.ClipartDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.ImageManager;
import com.ixvitec.bookdesigner.util.ModifierKeysWatcher;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.TooManyListenersException;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;

/*
 * The UI for a Photo
 *
 */
public class PhotoUI extends BasicPhotoUI implements MouseMotionListener, PhotoPageElementUI {

    /**
     * Multiplier from page-element units to pixels. The constructor uses it once to derive
     * location and size.
     */
    protected final double scale;

    /**
     * Mouse press saved as the drag origin. It is recorded only when an image is present and
     * cleared on release or once a drag export starts.
     */
    private java.awt.event.MouseEvent firstMouseEvent;
    /**
     * When true, paintComponent skips the underlay, the border and the overlays and paints only
     * the photo or the highlight box.
     */
    protected boolean morphingInProgress;

    /**
     * True only while morph calls setBounds. It lets setBounds bypass the size lock and reapply
     * the image at morphingImageScale.
     */
    private boolean settingBoundsForMorphing;
    private double morphingImageScale;

    private boolean showInteractiveDecorations;

    /**
     * Stays false unless a subclass sets it. While false, setSize and setBounds reject any size
     * change once the component is no longer 0x0.
     */
    protected boolean allowResize;

    /**
     * When true, paintComponent draws the drag-drop highlight box instead of the photo. A drag
     * export sets it, and any call to the three-argument setImage clears it.
     */
    boolean hideImage;

    /**
     * Gates only the start of a drag export in mouseDragged. The drop-target listener is
     * registered regardless of this flag.
     */
    protected boolean dndEnabled;

    /**
     * Text split at newlines and drawn by paintUIOverlays in interactive decoration mode. Mouse
     * enter sets it and mouse exit clears it.
     */
    private String overlayText;

    /**
     * Chooses whether the empty-placeholder background is filled and whether interactive captions
     * and tooltips are drawn.
     */
    private PagePane.DecorationTypes decorationType;

    @Override
    protected void setImage(BufferedImage image, File file, Image thumbnail) {
        // Clearing hideImage here makes a newly set image visible again after a drag had hidden
        // the photo.
        hideImage = false;

        // An image without a file, or a file without an image, is reduced to both null, so the
        // element is treated as empty while the thumbnail is kept.
        if ((image == null) || (file == null)) {
            image = null;
            file = null;
        }

        super.setImage(image, file, thumbnail);
    }

    void setEmptyMorphIcon() {
        // Calls the parent directly, so hideImage is left unchanged. Image and file are cleared
        // while the current thumbnail is kept.
        super.setImage(null, null, thumbnail);
    }

    @Override
    protected void resolutionChanged() {
        // The DPI is recomputed from the current file before the repaint, so any DPI-based display
        // is current.
        computeImageDPI(file);
        repaint();
    }

    private void checkThumbnailResolution() {
        int drawWidth = getDrawWidth();

        int drawHeight = getDrawHeight();

        // upgrade the cached medium image when it is smaller than the drawn size
        File cacheDirectory = PhotoTrayView.getTrayCacheDirectory();
        Dimension thumbSize = ImageManager.getMediumImageDimension(file, cacheDirectory);

        // A null cache dimension means nothing is upgraded. Otherwise the image is regenerated
        // when either drawn dimension exceeds the cached one.
        if (thumbSize != null && (drawWidth > thumbSize.width || drawHeight > thumbSize.height)) {
            // The image is regenerated with 25 percent headroom. For example, a drawn size of
            // 800x600 against a 640x480 cache produces a 1000x750 medium image, which setImage
            // then reloads.
            ImageManager.upgradeMediumFileImage(file, cacheDirectory, (int)(drawWidth * 1.25), (int)(drawHeight * 1.25));
            setImage(file, true, false, false);
        }
    }

    public PhotoUI(File file, PageElement pageElement, double scale, int mirrorWidth) {
        // Convenience form: fast rendering, no decorations, full-size images allowed, and no
        // resizing of the image to the component.
        this(file, pageElement, scale, mirrorWidth, true, PagePane.DecorationTypes.None, false);
    }

    public PhotoUI(File file, PageElement pageElement, double scale, int mirrorWidth, boolean fastRender, PagePane.DecorationTypes decorationType, boolean useOnlySmallImage) {
        // Forwards with resizeImageToSwingComponentSize set to false.
        this(file, pageElement, scale, mirrorWidth, fastRender, decorationType, useOnlySmallImage, false);
    }

    public PhotoUI(File file, final PageElement pageElement, double scale, int mirrorWidth, boolean fastRender,
                   PagePane.DecorationTypes decorationType, boolean useOnlySmallImage, boolean resizeImageToSwingComponentSize) {
        super(pageElement, resizeImageToSwingComponentSize);

        // The element id in the component name lets each PhotoUI be told apart by name.
        super.setName("PhotoUI_ID" + getElementId());

        this.settingBoundsForMorphing = false;
        this.hideImage = false;
        dndEnabled = true;

        // Locking is safe before the first setSize because the component is still 0x0, and the
        // lock only applies to a nonzero current size.
        allowResize = false;

        this.decorationType = decorationType;
        setCursor(Application.HAND_CURSOR);

        double xpoint = pageElement.getX();
        // A mirrorWidth of -1 means no mirroring. Otherwise the right edge is reflected, e.g.
        // mirrorWidth 1000, x 100, width 300 gives xpoint 600.
        if (mirrorWidth != -1) {
            xpoint = mirrorWidth - xpoint - pageElement.getWidth();
        }
        this.scale = scale;
        // Casting truncates instead of rounding, e.g. x 100.7 at scale 2.0 becomes 201.
        int x = (int) (xpoint * scale);
        int y = (int) (pageElement.getY() * scale);
        int width = (int) (pageElement.getWidth() * scale);
        int height = (int) (pageElement.getHeight() * scale);
        // Because the current size is still 0x0, this first sizing passes the lock in setSize.
        setSize(width, height);
        setLocation(x, y);
        setImage(file, true, fastRender, useOnlySmallImage);
        computeImageDPI(file);

        // Setting a transfer handler on a JComponent makes Swing install a drop target, which
        // getDropTarget below relies on. A TooManyListenersException is only printed.
        setTransferHandler(new PhotoUITransferHandler());


        try {
            getDropTarget().addDropTargetListener(new DropTargetAdapter() {

                @Override
                public void drop(DropTargetDropEvent dtde) {
                    // A completed drop goes through the same exit callback as a drag that leaves
                    // the component.
                    onPhotoDragExit(dtde);
                }

                @Override
                public void dragEnter(DropTargetDragEvent dtde) {
                    // The element is cast to Photo, so clipart mode is read from the Photo view of
                    // the element. A null element counts as non-clipart.
                    boolean clipArtMode = pageElement != null && ((Photo) pageElement).isClipartMode();

                    DataFlavor[] currentDataFlavors = dtde.getCurrentDataFlavors();
                    // Non-clipart photos accept the image flavor anywhere in the offered list, or
                    // the photo-decorator flavor only if it is listed first. Clipart accepts only
                    // the clipart-decorator flavor as the first flavor. Any other drag never
                    // triggers onPhotoDragEnter.
                    if ((!clipArtMode && dtde.isDataFlavorSupported(DTPhotoTransferable.pinpImageFlavor))
                            || (!clipArtMode && currentDataFlavors.length > 0 && currentDataFlavors[0].equals(PhotoDecoratorTransferable.pinpPhotoDecoratorFlavor))
                            || (clipArtMode && currentDataFlavors.length > 0 && currentDataFlavors[0].equals(ClipartDecoratorTransferable.pinpClipartDecoratorFlavor))) {
                        onPhotoDragEnter(dtde);
                    }
                }

                @Override
                public void dragExit(DropTargetEvent dte) {
                    onPhotoDragExit(dte);
                }
            });
        } catch (TooManyListenersException e) {
            Utilities.printStack(e);
        }

        boolean shouldRegisterMouseListener = true;
        // Clipart in a TOC project gets no mouse listeners at all, so it cannot start drags, show
        // hover text or forward mouse moves.
        if (getPhoto().isClipartMode() && getPhoto().isTOCProjectType()) {
            shouldRegisterMouseListener = false;
        }
        if (shouldRegisterMouseListener) {
            addMouseMotionListener(this);

            addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    // With no image, the press is not recorded, so mouseDragged cannot start an
                    // export.
                    if (getImage() == null) {
                        return;
                    }

                    firstMouseEvent = e;
                    e.consume();
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    // Clearing the saved press on release means a later drag needs a fresh press.
                    firstMouseEvent = null;
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    PhotoUI.this.onMouseEntered(e);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    PhotoUI.this.onMouseExited(e);
                }
            });
        }
    }

    protected void onMouseEntered(MouseEvent e) {
        // Clipart never gets overlay text. Empty placeholders get the drop-in hint and filled
        // photos get the normal tooltip text.
        if (!getPhoto().isClipartMode()) {
            if (file == null) {
                setOverlayText(Resource.BUNDLE.getString("PHOTO_DROPIN_TOOLTIP"));
            } else {
                setOverlayText(Resource.BUNDLE.getString("PHOTO_TOOLTIP"));
            }
        }
    }

    private void onMouseExited(MouseEvent e) {
        setOverlayText(null);
    }


    @Override
    public int getPageNumber() {
        return pageElement.getPageNumber();
    }

    @Override
    public int getElementId() {
        return pageElement.getElementId();
    }

    @Override
    public void morph(int cx, int cy, int width, int height,
                      double imageScale, double angle) {
        // The flag must be set before setBounds and cleared after it. Without it, the size lock
        // would throw during animation and the image would not be rescaled.
        settingBoundsForMorphing = true;
        morphingImageScale = imageScale;
        double dx = width / 2.0;
        double dy = height / 2.0;
        setAngle(angle);
        // The bounds are centred on cx, cy with one pixel added to y. For example, cx 200, cy 100
        // with size 100x50 gives x 150 and y 76.
        setBounds((int) (Math.round(cx) - dx), (int) (Math.round(cy) + 1 - dy), width, height);
        settingBoundsForMorphing = false;
    }

    @Override
    public void setSize(int width, int height) {
        // Same-size calls and the very first sizing from 0x0 pass. For example, 0x0 to 200x150 is
        // allowed, but 200x150 to 201x150 throws.
        if (!allowResize && (getWidth() != width || getHeight() != height)
                && (getWidth() != 0 || getHeight() != 0)) {
            throw new RuntimeException("Can't change size of PhotoUI, you " +
                    "have to create a new instance");
        }

        super.setSize(width, height);
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        if (settingBoundsForMorphing) {
            super.setBounds(x, y, width, height);
            // refresh the image at the morphing scale
            if (getImage() != null) {
                // The image is reapplied through the parent's four-argument setImage with the
                // morph scale, which leaves hideImage as it was.
                super.setImage(getImage(), file, thumbnail, morphingImageScale);
            }
        }
        else {
            // Outside morphing, moving the component is always allowed, but a size change follows
            // the same lock as setSize.
            if (!allowResize && (getWidth() != width || getHeight() != height)
                    && (getWidth() != 0 || getHeight() != 0)) {
                throw new RuntimeException("Can't change size of PhotoUI, you " +
                        "have to create a new instance");
            }
            super.setBounds(x, y, width, height);
        }
    }

    /*
    * Sets whether image should be shown or just the background highlight
    */
    @Override
    public void hideImage(boolean b) {
        hideImage = b;
        repaint();
    }

    @Override
    public void enableDnD(boolean flag) {
        dndEnabled = flag;
    }

    @Override
    public void paintComponent(Graphics g) {
        // A copy of the Graphics is used so the rendering hints and state set here do not leak
        // back to the caller. The copy is disposed at the end.
        Graphics2D g2d = (Graphics2D) g.create();
        Drawing.setFullQualityRenderingHints(g2d);

        if(!isMorphingInProgress()){
            paintUIUnderlay(g2d);
        }

        // While the image is hidden, for example during its own drag, only the drag-drop highlight
        // box is drawn where the photo would be.
        if (!hideImage) {
            paintPhoto(g2d);
        }
        else {
            drawDragDropHighlightBox(g2d);
        }

        if(!isMorphingInProgress()){
            paintPhotoBorder(g2d);

            paintUIOverlays(g2d);
        }

        g2d.dispose();
    }

    @Override
    public void paintUIUnderlay(Graphics2D g2d) {
        // Bilinear interpolation replaces the earlier hint only when the image is smaller than the
        // component in either dimension, i.e. when it would be upscaled.
        if (getImage() != null
                && (getImage().getWidth() < getWidth() || getImage().getHeight() < getHeight())) {
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }

        // The placeholder background is painted only for non-clipart elements with decorations
        // enabled that are empty or hidden. A hidden image uses its own background colour.
        if (!getPhoto().isClipartMode() && decorationType != PagePane.DecorationTypes.None
                && (getImage() == null || hideImage)) {
            // Background of place holder
            if (hideImage) {
                g2d.setColor(Application.DEFAULT_HIDDEN_PAGE_ELEMENT_BACKGROUND);
            } else {
                g2d.setColor(Application.DEFAULT_PHOTO_ELEMENT_DECORATION_BACKGROUND);
            }

            g2d.fillRect(0, 0, getWidth(), getHeight());

            g2d.setColor(Application.DEFAULT_PHOTO_ELEMENT_BORDER_COLOR);
            // Width and height minus one keep the one-pixel outline inside the component bounds.
            g2d.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }

    @Override
    public void paintUIOverlays(Graphics2D g2d) {

        // Interactive tooltip and caption.
        if (decorationType == PagePane.DecorationTypes.BorderAndEmptyInvitesInteractive && !hideImage
                && ToolTipManager.sharedInstance().isEnabled()) {
            java.awt.Font font = FontBook.getFont(FontBook.LIBERATION_SANS, 12);
            g2d.setFont(font);
            // Only a filled photo gets a tooltip background colour. An empty placeholder passes
            // null, together with a different foreground.
            Color backgroundColor = null;
            if (getImage() != null && !hideImage) {
                backgroundColor = Application.DEFAULT_PHOTO_TOOLTIP_BACKGROUND;

                g2d.setColor(Application.DEFAULT_PHOTO_ELEMENT_DECORATION_FOREGROUND);
            } else {
                g2d.setColor(Application.DEFAULT_PHOTO_TOOLTIP_FOREGROUND);
            }

            // Hover text from setOverlayText takes priority. Without it, an empty non-clipart
            // placeholder shows the drop-in caption instead.
            if (overlayText != null) {
                String[] strings = overlayText.split("\n");
                Drawing.drawStrings(g2d, strings, backgroundColor, getWidth(), getHeight());
            } else if (getImage() == null && !getPhoto().isClipartMode()) {
                String label = Resource.BUNDLE.getString("PHOTO_DROPIN_CAPTION");
                String[] strings = label.split("\n");
                Drawing.drawStrings(g2d, strings, backgroundColor, getWidth(), getHeight());
            }
        }

        if (Application.DESIGN_MODE) {
            if (pageElement.isClipartMode()) {
                Container parent = getParent();
                if (parent instanceof PagePane) {
                    PagePane p = (PagePane) parent;
                    // Design-mode highlights need a PagePane parent, Ctrl not held, and either the
                    // mouse over the page or free-style mode.
                    if (!ModifierKeysWatcher.isCtrlDown() && (p.isMouseOverPage() || p.isFreeStyleMode())) {
                        MetadataEditor.drawDesignModeHighlightsForClipart(pageElement.getMetadata(),
                                pageElement.getPage().getPageLayout(), pageElement.getElementId(), g2d, getAbsoluteBounds());
                    }
                }
            } else {
                Container parent = getParent();
                if (parent instanceof PagePane) {
                    PagePane p = (PagePane) parent;
                    if (!ModifierKeysWatcher.isCtrlDown() && (p.isMouseOverPage() || p.isFreeStyleMode())) {
                        boolean canBackgroundBeModifiedByMobileApp = false;
                        // Only background photos read the page metadata flag. It counts only if it
                        // is exactly the string "true", so a missing value means false.
                        if (this instanceof BackgroundPhotoUI) {
                            canBackgroundBeModifiedByMobileApp = "true".equals(pageElement.getPage().getMetadata().get("can_be_modified_by_mobile_app"));
                        }
                        MetadataEditor.drawDesignModeHighlights(pageElement.getMetadata(),
                                pageElement.getPage().getMetadata(), pageElement.getPage().getPageLayout(), pageElement.getElementId(), g2d, getAbsoluteBounds(),
                                canBackgroundBeModifiedByMobileApp);
                    }
                }
            }
        }

        // The parent's overlays are painted last, so they sit on top of the captions and
        // highlights.
        super.paintUIOverlays(g2d);
    }


    private void drawSilhouette(Graphics2D g) {
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        int width = getWidth();
        int height = getHeight();

        // All sizes use integer division of the component size. The head is a circle a quarter of
        // the width wide, centred horizontally and one eighth of the height down.
        Area head = new Area(new Ellipse2D.Float((width - width / 4) / 2,
                height / 8, width / 4, width / 4));
        Area body = new Area(new RoundRectangle2D.Float((width - width / 2) / 2,
                height / 8 + width / 4 + width / 10,
                width / 2, width / 2,
                width / 10, width / 10));

        // The bottom rectangle cuts the rounded body off a quarter width below its top. For width
        // 200 and height 400, the body starts at y 120 and the cut is at y 170.
        Area bottom = new Area(new Rectangle2D.Float(0.0f,
                height / 8 + width / 4 + width / 10 + width / 4, width, height));
        Area silhouette = new Area();

        silhouette.add(head);
        silhouette.add(body);
        silhouette.subtract(bottom);

        g2d.fill(silhouette);
        g2d.dispose();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // A drag can start only when DnD is enabled and both an image and a file are present.
        if (!(dndEnabled && getImage() != null && file != null)) return;

        if (firstMouseEvent != null) {
            e.consume(); // consuming event

            int dx = Math.abs(e.getX() - firstMouseEvent.getX());
            int dy = Math.abs(e.getY() - firstMouseEvent.getY());

            // A drag starts when movement exceeds two pixels on either axis, e.g. dx 3 and dy 0.
            // The export uses the original press event, so the drag begins where the user pressed.
            if (dx > 2 || dy > 2) {
                JComponent c = (JComponent) e.getSource();
                TransferHandler handler = c.getTransferHandler();
                handler.exportAsDrag(c, firstMouseEvent, TransferHandler.COPY);
                // Clearing the press ensures one export per press. The image is then hidden,
                // leaving the highlight box in the vacated slot.
                firstMouseEvent = null;
                hideImage(true);
            }
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        Container parent = getParent();
        // Mouse moves are forwarded only when the parent PagePane sits inside a TwoPageView,
        // TOCPageView or CalendarPageView. Otherwise they are ignored.
        if (parent instanceof PagePane && parent.getParent() instanceof TwoPageView) {
            TwoPageView twoPageView = (TwoPageView) parent.getParent();
            twoPageView.mouseMovedOverPhoto(e);
        } else if (parent instanceof PagePane && parent.getParent() instanceof TOCPageView) {
            TOCPageView twoPageView = (TOCPageView) parent.getParent();
            twoPageView.mouseMovedOverPhoto(e);
        } else if (parent instanceof PagePane && parent.getParent() instanceof CalendarPageView) {
            CalendarPageView twoPageView = (CalendarPageView) parent.getParent();
            twoPageView.mouseMovedOverPhoto(e);
        }
    }

    public void setOverlayText(String overlayText) {
        // Only the text is stored; the change becomes visible at the next repaint.
        this.overlayText = overlayText;
    }

    public boolean isMorphingInProgress() {
        return morphingInProgress;
    }

    public void setMorphingInProgress(boolean morphingInProgress) {
        this.morphingInProgress = morphingInProgress;
    }

    @Override
    public void showInteractiveDecorations(boolean show) {
        // Outside design mode the call has no effect and triggers no repaint.
        if (Application.DESIGN_MODE) {
            showInteractiveDecorations = show;
            repaint();
        }
    }

    /**
     * Callback that lets the static painter draw with an instance's own photo, underlay or border
     * code. A null delegate skips that layer.
     */
    public interface PainterDelegate {
        public void paint(Graphics2D g2d);
    }

    /**
     * This is a utility function used to draw decorations into a graphics
     * context. offScreen should have the bounds (0, 0, w, h) where w is the
     * width and h the height of this decorated UI component.
     * <p/>
     * Decorations include the title underlay, the base underlay, the mask for decoration image (that masks part of the photo),
     * whether the photo is masked to the border decoration (for some photo borders),
     * the actual user photo, the base overlay, and then the title overlay.
     */
    public static void paintDecoratedPhotoInternal(Graphics2D offScreen,
                                                   PhotoDecorator photoDecorator, PhotoTitleDecorator photoTitleDecorator,
                                                   Rectangle boundsUnRotated, PlaceHolder placeHolder,
                                                   BoundingBox placeHolderBoundingBox,
                                                   DecorationsCache decorationsCache, double scale,
                                                   PainterDelegate paintPhoto,
                                                   PainterDelegate paintUIUnderlay, PainterDelegate paintPhotoBorder,
                                                   BufferedImage image,
                                                   boolean hideImage, boolean morphingInProgress) {
        // w and h are the unrotated component size, which sets the clip and the base size of the
        // temporary images.
        int w = boundsUnRotated.width;
        int h = boundsUnRotated.height;

        boolean isPlaceHolderMoving = placeHolder.isMoving();
        // While the placeholder is being moved, decoration layers are generated from the bounding
        // box at the start of the move rather than the live one.
        if (isPlaceHolderMoving) {
            placeHolderBoundingBox = placeHolder.getInitialBoundingBoxAtStartOfMove();
        }

        // Title underlays (if applicable)
        if (photoTitleDecorator != null) {
            // The title decorator uses the bounding box as constrained by the photo decorator when
            // one is present, and the raw box otherwise.
            BoundingBox bb = placeHolderBoundingBox;
            if (photoDecorator != null) {
                bb = photoDecorator.constrainBoundingBox(placeHolderBoundingBox);
            }
            Insets margins = photoTitleDecorator.getLayersMarginsInPixels(bb, scale);

            // Each layer is looked up by name in the cache and generated on a miss. A generated
            // null is stored too but still counts as a miss next time.
            BufferedImage underlay = (decorationsCache != null) ? decorationsCache.getImage("title-underlay") : null;
            if (underlay == null) {
                underlay = photoTitleDecorator.getUnderlay(bb, scale, false);
                if (decorationsCache != null) {
                    decorationsCache.putImage("title-underlay", underlay);
                }
            }
            if (underlay != null) {
                // Layers extend past the component by their margins, so the clip is lifted to draw
                // at negative offsets and then restored.
                Shape oldClip = offScreen.getClip();
                offScreen.setClip(null);
                offScreen.drawImage(underlay, -margins.left, -margins.top, null);
                offScreen.setClip(oldClip);
            }
        }

        if (photoDecorator != null) {
            // The margins give how far the decorator layers reach beyond the photo on each side.
            // They are used to offset the layers and to size the temporary image.
            Insets margins = photoDecorator.getLayersMarginsInPixels(placeHolderBoundingBox, scale);

            BufferedImage underlay = (decorationsCache != null) ? decorationsCache.getImage("underlay") : null;
            if (underlay == null) {
                underlay = photoDecorator.getUnderlay(placeHolderBoundingBox, scale, false);
                if (decorationsCache != null) {
                    decorationsCache.putImage("underlay", underlay);
                }
            }
            if (underlay != null) {
                Shape oldClip = offScreen.getClip();
                offScreen.setClip(null);
                offScreen.drawImage(underlay, -margins.left, -margins.top, null);
                offScreen.setClip(oldClip);
            }

            // Place holder mask
            BufferedImage mask = (decorationsCache != null) ? decorationsCache.getImage("mask") : null;
            if (mask == null) {
                mask = photoDecorator.getMask(placeHolderBoundingBox, scale, false);
                if (decorationsCache != null) {
                    decorationsCache.putImage("mask", mask);
                }
            }
            if (mask != null) {
                // The photo is painted into an image enlarged by the margins, masked, and drawn
                // back shifted by the negative margins. With margins of 10, a 200x100 photo gets a
                // 220x120 temporary image and lands back at 0,0.
                if (image != null && !hideImage && paintPhoto != null) {
                    BufferedImage temp = GraphicsUtil.createCompatibleImage(w + margins.left + margins.right,
                            h + margins.top + margins.bottom, Transparency.TRANSLUCENT);
                    Graphics2D tempG = Drawing.createMediumQualityGraphics(temp);
                    tempG.translate(margins.left, margins.top);
                    paintPhoto.paint(tempG);
                    tempG.dispose();
                    Drawing.maskImage(temp, mask, temp);
                    offScreen.translate(-margins.left, -margins.top);
                    offScreen.drawImage(temp, 0, 0, null);
                    offScreen.translate(margins.left, margins.top);
                } else if (photoDecorator != null
                        && !photoDecorator.getBuiltBy().hasCategory("page-photo-borders")
                        && paintUIUnderlay != null) {
                    BufferedImage temp = GraphicsUtil.createCompatibleImage(w + margins.left + margins.right,
                            h + margins.top + margins.bottom, Transparency.TRANSLUCENT);
                    Graphics2D tempG = Drawing.createMediumQualityGraphics(temp);
                    tempG.translate(margins.left, margins.top);
                    paintUIUnderlay.paint(tempG);
                    tempG.dispose();
                    Drawing.maskImage(temp, mask, temp);
                    offScreen.translate(-margins.left, -margins.top);
                    offScreen.drawImage(temp, 0, 0, null);
                    offScreen.translate(margins.left, margins.top);
                } else if (paintUIUnderlay != null) {
                    paintUIUnderlay.paint(offScreen);
                }
            } else {
                // Without a mask, drawing is clipped to the component bounds, the underlay is
                // painted only when empty, and the photo is painted unless hidden.
                offScreen.setClip(0, 0, w, h);
                if (image == null && paintUIUnderlay != null) {
                    paintUIUnderlay.paint(offScreen);
                }
                if (!hideImage && paintPhoto != null) {
                    paintPhoto.paint(offScreen);
                }
            }
            // Decorator overlay
            BufferedImage overlay = (decorationsCache != null) ? decorationsCache.getImage("overlay") : null;
            if (overlay == null) {
                overlay = photoDecorator.getOverlay(placeHolderBoundingBox, scale, false);
                if (decorationsCache != null) {
                    decorationsCache.putImage("overlay", overlay);
                }
            }
            if (overlay != null) {
                Shape oldClip = offScreen.getClip();
                offScreen.setClip(null);
                offScreen.drawImage(overlay, -margins.left, -margins.top, null);
                offScreen.setClip(oldClip);
            }
        } else {
            // With no photo decorator, the same clipped underlay-then-photo sequence as the
            // no-mask case is used.
            offScreen.setClip(0, 0, w, h);
            if (image == null && paintUIUnderlay != null) {
                paintUIUnderlay.paint(offScreen);
            }
            if (!hideImage && paintPhoto != null) {
                paintPhoto.paint(offScreen);
            }
        }

        // Title overlays (if applicable)
        if (photoTitleDecorator != null) {
            // Only when there is a title decorator but no photo decorator is the border painted
            // here, before the title overlay, and never while morphing.
            if (photoDecorator == null) {
                // paint the border before the title overlay
                if (!morphingInProgress && paintPhotoBorder != null) {
                    paintPhotoBorder.paint(offScreen);
                }
            }

            BoundingBox bb = placeHolderBoundingBox;
            if (photoDecorator != null) {
                bb = photoDecorator.constrainBoundingBox(placeHolderBoundingBox);
            }
            // The title margins come from the same constrained bounding box used for the title
            // underlay, so both title layers line up.
            Insets margins = photoTitleDecorator.getLayersMarginsInPixels(bb, scale);

            BufferedImage overlay = (decorationsCache != null) ? decorationsCache.getImage("title-overlay") : null;
            if (overlay == null) {
                overlay = photoTitleDecorator.getOverlay(bb, scale, false);
                if (decorationsCache != null) {
                    decorationsCache.putImage("title-overlay", overlay);
                }
            }
            if (overlay != null) {
                Shape oldClip = offScreen.getClip();
                offScreen.setClip(null);
                offScreen.drawImage(overlay, -margins.left, -margins.top, null);
                offScreen.setClip(oldClip);
            }
        }
    }
}
