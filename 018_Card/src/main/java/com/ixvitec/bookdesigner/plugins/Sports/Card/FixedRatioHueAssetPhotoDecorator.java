/*
 * Abstract photo decorator that keeps a list of image sets, each naming mask, overlay and underlay
 * asset files plus the pixel size of those assets and where the photo sits inside them. One set is
 * active, chosen by matching the id field against set names, and every layer getter reads that
 * active set. For RATIO_BASED sets the placeholder box is trimmed to the set's photo ratio before
 * margins are scaled. Each layer is drawn into a layer-sized image, with an optional hue layer
 * tinted by the subclass hue before the plain layer goes on top. getUIPanel builds one button per
 * set that switches the active set and fires change events.
 */
package com.ixvitec.bookdesigner.plugins.Sports.Card;

import com.jhlabs.image.PinPHueFilter;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanel;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanelAdapter;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.util.JsonSerializer;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Photo decorator with selectable image sets of mask, overlay and underlay
 * layers; the hue layers are tinted with a configurable hue.
 */
public abstract class FixedRatioHueAssetPhotoDecorator extends PhotoDecorator {
    /**
     * One selectable set: asset file names, the asset pixel size, the margins in asset pixels
     * between the asset edges and the photo area, and the photo width/height ratio (-1 for
     * center-X sets). As a non-static inner class, each instance keeps a reference to its
     * enclosing decorator.
     */
    public class ImageSetData {
        public final String name;
        public final Constrain constrain;
        public final String maskFilename;
        public final String overlayFilename;
        public final String overlayHueFilename;
        public final String underlayFilename;
        public final String underlayHueFilename;
        public final String buttonIconFilename;
        public final String buttonToolTip;
        public final int imagesWidth;
        public final int imagesHeight;
        public final int imagesLeft;
        public final int imagesRight;
        public final int imagesTop;
        public final int imagesBottom;
        public final double photoRatio;

        ImageSetData(String name, Constrain constrain,
                     String maskFilename, String overlayFilename, String overlayHueFilename, String underlayFilename, String underlayHueFilename,
                     String buttonToolTip, String buttonIconFilename,
                     int imagesWidth, int imagesHeight,
                     int imagesLeft, int imagesRight, int imagesTop, int imagesBottom,
                     double photoRatio) {
            this.name = name;
            this.constrain = constrain;
            this.maskFilename = maskFilename;
            this.overlayFilename = overlayFilename;
            this.overlayHueFilename = overlayHueFilename;
            this.underlayFilename = underlayFilename;
            this.underlayHueFilename = underlayHueFilename;
            this.buttonIconFilename = buttonIconFilename;
            this.buttonToolTip = buttonToolTip;
            this.imagesWidth = imagesWidth;
            this.imagesHeight = imagesHeight;
            this.imagesLeft = imagesLeft;
            this.imagesRight = imagesRight;
            this.imagesTop = imagesTop;
            this.imagesBottom = imagesBottom;
            this.photoRatio = photoRatio;
        }

        /**
         * Points per asset pixel: the box dimension divided by the photo area's size in asset
         * pixels, using height when the box is wider than tall and width otherwise. Example:
         * imagesHeight 1000 with top and bottom margins of 100 gives an 800-pixel photo area, so a
         * 1200x400 box yields 400/800 = 0.5.
         */
        public double getScaling(BoundingBox bb) {
            if (bb.getWidth() > bb.getHeight()) {
                return (bb.getHeight()) / (imagesHeight - imagesBottom - imagesTop);
            } else {
                return (bb.getWidth()) / (imagesWidth - imagesLeft - imagesRight);
            }
        }
    }

    /**
     * constrainBoundingBox returns the box unchanged for NONE_LAYERS_CENTER_X and trims it to
     * photoRatio for RATIO_BASED.
     */
    public enum Constrain {
        NONE_LAYERS_CENTER_X, RATIO_BASED
    }

    /**
     * Subclasses supply the hues passed to PinPHueFilter; they are read again on every getUnderlay
     * or getOverlay call, so a hue change shows up on the next render.
     */
    protected abstract float getUnderlayHue();
    protected abstract float getOverlayHue();

    public FixedRatioHueAssetPhotoDecorator() {
        this.imageSetDataList = new ArrayList<ImageSetData>();
    }

    /**
     * The assert only proves some set exists, since getActiveImageSet falls back to the first set,
     * so an unknown name passes whenever the list is non-empty. The general change event fires
     * before the image-set event.
     */
    public void setActiveImageSet(String name) {
        id = name;
        assert getActiveImageSet() != null;
        fireChangedEvent();
        fireImageSetChangedEvent();
    }

    /**
     * Linear search in list order, so with duplicate names the earliest set wins; sets with a null
     * name never match.
     */
    public ImageSetData getActiveImageSet() {
        // Look up the active set by name.
        for (ImageSetData set : this.imageSetDataList) {
            if (set.name != null && set.name.equals(this.id)) {
                return set;
            }
        }
        // An unmatched or null id falls back to the first set, so the result is null only when no
        // set has been added.
        if (this.imageSetDataList.size() > 0) {
            // First one.
            return this.imageSetDataList.get(0);
        }
        return null;
    }

    /**
     * Listener registrations are excluded from JSON serialization.
     */
    @JsonSerializer.Exclude
    EventListenerList imageSetChangeListeners = new EventListenerList();

    public void addImageSetChangeListener(ChangeListener listener) {
        this.imageSetChangeListeners.add(ChangeListener.class, listener);
    }

    public void removeImageSetChangeListener(ChangeListener listener) {
        this.imageSetChangeListeners.remove(ChangeListener.class, listener);
    }

    /**
     * EventListenerList stores alternating class/listener entries, hence the step of 2 and the
     * read at i + 1. Each listener gets its own ChangeEvent with this decorator as source.
     */
    protected void fireImageSetChangedEvent() {
        Object[] listenersList = this.imageSetChangeListeners.getListenerList();
        for (int i = 0; i < listenersList.length; i += 2) {
            if (listenersList[i] == ChangeListener.class) {
                ((ChangeListener) listenersList[i + 1]).stateChanged(new ChangeEvent(this));
            }
        }
    }

    /**
     * The set list is excluded from JSON serialization; id holds the active set's name.
     */
    @JsonSerializer.Exclude
    private ArrayList<ImageSetData> imageSetDataList;
    private String id;

    /**
     * Returns the live list, so callers that add to or remove from it change what
     * getActiveImageSet and getUIPanel see.
     */
    public ArrayList<ImageSetData> getImageSetDataList() {
        return this.imageSetDataList;
    }

    /**
     * Appends the set and makes it active by assigning id directly, without firing either change
     * event; after several calls the last set added is active.
     */
    public void addImageSet(String name, Constrain constrain,
                            String maskFilename, String overlayFilename,
                            String overlayHueFilename,
                            String underlayFilename,
                            String underlayHueFilename,
                            String buttonToolTip, String buttonIconFilename,
                            int imagesWidth, int imagesHeight,
                            int imagesLeft, int imagesRight, int imagesTop, int imagesBottom,
                            double photoRatio) {
        this.imageSetDataList.add(new ImageSetData(name, constrain, maskFilename, overlayFilename, overlayHueFilename, underlayFilename, underlayHueFilename, buttonToolTip, buttonIconFilename,
                imagesWidth, imagesHeight,
                imagesLeft, imagesRight, imagesTop, imagesBottom,
                photoRatio
        ));
        this.id = name;
    }

    public void addImageSetCenterX(String name,
                                   String maskFilename, String overlayFilename,
                                   String overlayHueFilename,
                                   String underlayFilename,
                                   String underlayHueFilename,
                                   String buttonToolTip, String buttonIconFilename,
                                   int imagesWidth, int imagesHeight,
                                   int imagesLeft, int imagesRight, int imagesTop, int imagesBottom) {
        // The photoRatio of -1 is never read through constrainBoundingBox, which leaves the box
        // unchanged for this constrain kind.
        addImageSet(name, Constrain.NONE_LAYERS_CENTER_X, maskFilename, overlayFilename, overlayHueFilename, underlayFilename, underlayHueFilename, buttonToolTip, buttonIconFilename, imagesWidth, imagesHeight, imagesLeft, imagesRight, imagesTop, imagesBottom, -1);
    }

    public void addImageSetWithPhotoSize(String name,
                                         String maskFilename,
                                         String overlayFilename,
                                         String overlayHueFilename,
                                         String underlayFilename,
                                         String underlayHueFilename,
                                         String buttonToolTip,
                                         String buttonIconFilename,
                                         int imagesWidth, int imagesHeight,
                                         int photoWidth, int photoHeight, int photoX, int photoY) {
        // Converts a photo rectangle into edge margins. Example: 1000x1400 assets with an 800x1000
        // photo at (100,150) give left 100, right 100, top 150, bottom 250 and ratio 0.8.
        addImageSet(name, Constrain.RATIO_BASED, maskFilename, overlayFilename, overlayHueFilename, underlayFilename, underlayHueFilename, buttonToolTip, buttonIconFilename,
                imagesWidth, imagesHeight,
                photoX, imagesWidth - (photoX + photoWidth),
                photoY, imagesHeight - (photoY + photoHeight),
                ((double) photoWidth) / (double) (photoHeight)
        );
    }

    public BoundingBox constrainBoundingBox(BoundingBox bb) {
        ImageSetData activeSet = getActiveImageSet();
        // With no sets at all the box passes through unchanged.
        if (activeSet != null) {
            switch (activeSet.constrain) {
                case NONE_LAYERS_CENTER_X:
                    return bb;
                case RATIO_BASED:
                    return getConstrained(bb);
            }
        }
        return bb;
    }

    public boolean constrainsBoundingBoxToFixedRatio() {
        // Reports true whichever constrain kind the active set uses.
        return true;
    }

    /**
     * Keeps the box centered while trimming one dimension; angle is preserved. It needs at least
     * one set, since activeSet is dereferenced without a null check.
     */
    public BoundingBox getConstrained(BoundingBox bb) {
        ImageSetData activeSet = getActiveImageSet();
        double ratio = activeSet.photoRatio;
        // Example with ratio 0.8: a 1000x1000 box has 1.0 > 0.8, so its width becomes 800 and x
        // moves right by 100. A 400x1000 box (0.4) keeps width 400, and its height becomes 500
        // with y moved down by 250.
        if ((bb.getWidth() / bb.getHeight()) > ratio) {
            // Box is wider than the ratio: keep height, reduce width.
            double newWidth = bb.getHeight() * ratio;
            double newHeight = bb.getHeight();
            return new BoundingBox(bb.getX() + (bb.getWidth() - newWidth) / 2.0,
                    bb.getY(),
                    newWidth, newHeight, bb.getAngle());
        }

        // Box is taller than the ratio: keep width, reduce height.
        double newWidth = bb.getWidth();
        double newHeight = bb.getWidth() / ratio;
        return new BoundingBox(bb.getX(),
                bb.getY() + (bb.getHeight() - newHeight) / 2.0,
                newWidth, newHeight, bb.getAngle());
    }

    public Insets getLayersMarginsInPixels(BoundingBox placeHolderBB, double pixelPerPointScale) {
        ImageSetData activeSet = getActiveImageSet();
        // The box is constrained first so the scaling reflects the ratio-trimmed photo area rather
        // than the raw placeholder.
        BoundingBox bb = constrainBoundingBox(placeHolderBB);
        // Asset pixels to points via getScaling, then points to output pixels via
        // pixelPerPointScale.
        double scale = activeSet.getScaling(bb) * pixelPerPointScale;
        return getScaledMargins(scale, activeSet.imagesLeft, activeSet.imagesRight, activeSet.imagesTop, activeSet.imagesBottom);
    }

    public boolean hasMask() {
        // Like the other layer checks, this dereferences the active set and so needs at least one
        // set.
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.maskFilename == null) {
            return false;
        }
        return true;
    }

    public BufferedImage getMask(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.maskFilename == null) {
            return null;
        }
        // The mask asset is stretched over the whole layer image; its cache key is the set name
        // plus "-mask".
        BufferedImage mask = createLayerImage(placeHolderBB, pixelPerPointScale);
        Graphics2D offScreen = createOffscreenGraphics(mask, fullQuality);
        BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name + "-mask", activeSet.maskFilename, fullQuality);
        offScreen.drawImage(image, 0, 0, mask.getWidth(), mask.getHeight(), null);
        offScreen.dispose();
        return mask;
    }

    public boolean hasUnderlay() {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.underlayFilename == null && activeSet.underlayHueFilename == null) {
            return false;
        }
        return true;
    }

    public BufferedImage getUnderlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.underlayFilename == null && activeSet.underlayHueFilename == null) {
            return null;
        }
        // Both asset layers are stretched to the full layer image, and each cache key is the set
        // name plus a layer suffix.
        BufferedImage underlay = createLayerImage(placeHolderBB, pixelPerPointScale);
        Graphics2D offScreen = createOffscreenGraphics(underlay, fullQuality);
        // The hue layer is drawn first and the filter then runs in place over the whole image.
        // Drawing the plain layer earlier would tint it too, so this order keeps the plain
        // underlay untinted on top.
        if (activeSet.underlayHueFilename != null) {
            BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name + "-underlayHue", activeSet.underlayHueFilename, fullQuality);
            offScreen.drawImage(image, 0, 0, underlay.getWidth(), underlay.getHeight(), null);
            PinPHueFilter hueFilter = new PinPHueFilter(getUnderlayHue());
            hueFilter.filter(underlay, underlay);
        }
        if (activeSet.underlayFilename != null) {
            BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name + "-underlay", activeSet.underlayFilename, fullQuality);
            offScreen.drawImage(image, 0, 0, underlay.getWidth(), underlay.getHeight(), null);
        }
        offScreen.dispose();
        return underlay;
    }

    public boolean hasOverlay() {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.overlayFilename == null && activeSet.overlayHueFilename == null) {
            return false;
        }
        return true;
    }

    public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.overlayFilename == null && activeSet.overlayHueFilename == null) {
            return null;
        }
        BufferedImage overlay = createLayerImage(placeHolderBB, pixelPerPointScale);
        Graphics2D offScreen = createOffscreenGraphics(overlay, fullQuality);
        // Same order as the underlay: tint the hue layer in place, then draw the untinted overlay
        // over it.
        if (activeSet.overlayHueFilename != null) {
            BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name + "-overlayHue", activeSet.overlayHueFilename, fullQuality);
            offScreen.drawImage(image, 0, 0, overlay.getWidth(), overlay.getHeight(), null);
            PinPHueFilter hueFilter = new PinPHueFilter(getOverlayHue());
            hueFilter.filter(overlay, overlay);
        }
        if (activeSet.overlayFilename != null) {
            BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name + "-overlay", activeSet.overlayFilename, fullQuality);
            offScreen.drawImage(image, 0, 0, overlay.getWidth(), overlay.getHeight(), null);
        }
        offScreen.dispose();
        return overlay;
    }

    @JsonSerializer.Exclude
    private Map<String, List<Rectangle>> uiHotZones = new HashMap<>();

    public void addUIHotZone(String name, int left, int top, int right, int bottom) {
        List<Rectangle> uiHotZoneList = this.uiHotZones.get(name);
        if (uiHotZoneList == null) {
            uiHotZoneList = new ArrayList<>();
            this.uiHotZones.put(name, uiHotZoneList);
        }
        // Edges become x, y, width and height: left 10, top 20, right 50, bottom 80 gives
        // Rectangle(10, 20, 40, 60).
        uiHotZoneList.add(new Rectangle(left, top, right - left, bottom - top));
    }

    /**
     * This decorator offers no draggable points: the count is 0, the getter returns null and the
     * setter ignores its input.
     */
    public int wantMovablePoints() {
        return 0;
    }

    public Point2D getMovablePoint(int index, BoundingBox placeHolderBB) {
        return null;
    }

    public void setMovablePoint(int index, Point2D newPoint) {
    }

    public DecoratorUIPanel getUI() {
        // A new panel is built on each call, so sets added later appear the next time the UI is
        // requested.
        return new DecoratorUIPanelAdapter(getUIPanel());
    }

    /**
     * One flat button per set, in list order. The same icon file is loaded three times, once for
     * each of the three icon arguments.
     */
    protected JPanel getUIPanel() {
        JPanel panel = new JPanel(new FlowLayout());
        for (ImageSetData set : this.imageSetDataList) {
            // Copied into a local so each listener and Runnable captures its own set's name.
            String imageSetName = set.name;
            JButton button = UI.createFlatButton(
                    new ImageIcon(GraphicsUtil.loadCompatibleImage(this.getClass(), set.buttonIconFilename)),
                    new ImageIcon(GraphicsUtil.loadCompatibleImage(this.getClass(), set.buttonIconFilename)),
                    new ImageIcon(GraphicsUtil.loadCompatibleImage(this.getClass(), set.buttonIconFilename)),
                    set.buttonToolTip, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            setActiveImageSet(imageSetName);
                        }
                    });
            // A 1-pixel empty border swaps with a 1-pixel black line border on hover, so the
            // button keeps its size while showing the highlight.
            button.setBorder(new EmptyBorder(1, 1, 1, 1));
            button.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    button.setBorder(new LineBorder(Color.BLACK, 1));
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    button.setBorder(new EmptyBorder(1, 1, 1, 1));
                }
            });
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            button.setHorizontalTextPosition(SwingConstants.CENTER);
            panel.add(button);
            // Deferred with invokeLater so the focus request runs after the current event
            // processing, once the panel may have been added to a window.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Compares id directly instead of calling getActiveImageSet, so when id
                    // matches no set, no button is focused even though the first set is the active
                    // one.
                    if (id.equals(imageSetName)) {
                        button.requestFocus();
                    }
                }
            });
        }
        return panel;
    }
}
