package com.ixvitec.bookdesigner.plugins.Kids.KidsFrame;

import com.jhlabs.image.PinPHueFilter;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanel;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;

import java.awt.Color;
import java.awt.Dimension;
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

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

import org.apache.log4j.Logger;

public class KidsFrameDecorator extends PhotoDecorator
{
    private static final Logger logger = Log.getLogger();

    /**
     * Hue passed to PinPHueFilter. The UI sets it as slider value / 512, so it lies between 0 and
     * 1.
     */
    private float overlayHue;

    /**
     * Excluded from JSON. The constructor rebuilds the list, and id, which carries no exclude
     * mark, records which set is active.
     */
    @JsonSerializer.Exclude
    protected ArrayList<ImageSetData> imageSetDataList;
    protected String id;

    /**
     * Shared by all instances; every setOverlayHue call overwrites it.
     */
    private static Float lastOverlayHue = null;

    /**
     * Only FIXED_RATIO changes the bounding box, and only NO_CONSTRAIN produces an overlay.
     */
    private enum FrameType {STRETCHING, FIXED_RATIO, NO_CONSTRAIN}

    /** Information on a frame's image layers */
    class ImageSetData {
        /** the type of frame (one of the FrameType constants) */
        public final FrameType type;

        public final String name;

        /** do we constrain the image to not exceed the frame? (one of the Constrain constants) */
        public final Constrain constrain;

        /** mask filename or null */
        public final String maskFilename;
        /** overlay filename or null */
        public final String overlayFilename;
        /** underlay filename or null */
        public final String underlayFilename;
        /** icon for our button */
        public final String buttonIconFilename;
        public final String buttonToolTip;

        /** width of scanned images */
        public final int imagesWidth;
        /** height of scanned images */
        public final int imagesHeight;
        /** left margins of the area where picture should placed */
        public final int imagesLeft;
        /** right margins of the area where picture should be placed */
        public final int imagesRight;
        /** top margins of the area where picture should be placed */
        public final int imagesTop;
        /** bottom margins of the area where picture should be placed */
        public final int imagesBottom;
        /** photo ratio */
        public final double photoRatio;

        /** (only for corner style) the first corner */
        public final Rectangle corner1;
        /** (only for corner style) the second corner */
        public final Rectangle corner2;
        /** (only for corner style) the third corner */
        public final Rectangle corner3;
        /** (only for corner style) the fourth corner */
        public final Rectangle corner4;

        ImageSetData(FrameType type, String name, Constrain constrain, String maskFilename, String overlayFilename, String underlayFilename, String buttonToolTip, String buttonIconFilename,
                     int imagesWidth, int imagesHeight, int imagesLeft, int imagesRight, int imagesTop, int imagesBottom,
                     double photoRatio, Rectangle corner1, Rectangle corner2, Rectangle corner3, Rectangle corner4)
        {
            this.type = type;
            this.name = name;

            this.constrain = constrain;
            this.maskFilename = maskFilename;
            this.overlayFilename = overlayFilename;
            this.underlayFilename = underlayFilename;
            this.buttonIconFilename = buttonIconFilename;
            this.buttonToolTip = buttonToolTip;

            this.imagesWidth = imagesWidth;
            this.imagesHeight = imagesHeight;
            this.imagesLeft = imagesLeft;
            this.imagesRight = imagesRight;
            this.imagesTop = imagesTop;
            this.imagesBottom = imagesBottom;
            this.photoRatio = photoRatio;

            this.corner1 = corner1;
            this.corner2 = corner2;
            this.corner3 = corner3;
            this.corner4 = corner4;
        }

        /** calculate scaling between real size and the scanned size */
        public double getScaling(BoundingBox placeHolderBB) {
            double r;

            // Long photo
            if (placeHolderBB.getWidth() > placeHolderBB.getHeight())
                r = placeHolderBB.getHeight() / (imagesHeight - imagesBottom - imagesTop);
            else // Tall photo: the artwork is turned 90 degrees clockwise, so its height spans the width
                r = placeHolderBB.getWidth() / (imagesHeight - imagesBottom - imagesTop);

            return r;
        }

        public Rectangle getScaledCorner1(double scaling) {
            return getScaled(corner1, scaling);
        }

        public Rectangle getScaledCorner2(double scaling) {
            return getScaled(corner2, scaling);
        }

        public Rectangle getScaledCorner3(double scaling) {
            return getScaled(corner3, scaling);
        }

        public Rectangle getScaledCorner4(double scaling) {
            return getScaled(corner4, scaling);
        }

        private Rectangle getScaled(Rectangle corner, double scaling) {
            // The int casts truncate toward zero, so scaled corners can lose up to one pixel per
            // coordinate.
            return new Rectangle((int) (corner.x*scaling), (int) (corner.y*scaling),
                    (int) (corner.width*scaling), (int) (corner.height*scaling));
        }
    }

    /**
     * getLayersMarginsInPixels treats both values alike.
     */
    enum Constrain
    {
        /** do not constrain. Layers are positioned at their center */
        NONE_LAYERS_CENTER_X,
        /** do not constrain, but recalculate layers margin sizes to keep their sizes constant relative to frame size. This is the default */
        RATIO_BASED,
    }

    public KidsFrameDecorator()
    {
        imageSetDataList = new ArrayList<ImageSetData>();
        addImageSetNoConstrain("frame1", null, "assets/frame1_overlay.png", null,
                Utilities.getResourceString(this.getClass(), "resources", "frame1_tooltip"), "assets/frame1_thumbnail.png",
                2000,1606,  1313,1008,  320,288);
        // The constructor adds only frame1, so frame1 is active until another set is added and
        // chosen.
        setActiveImageSet("frame1");
    }

    public void setActiveImageSet(String name) {
        this.id = name;
        // The check runs only with assertions enabled. Because of the fallback, it fails only on
        // an empty list.
        assert getActiveImageSet() != null;
    }

    /**
     * Falls back to the first set when no name matches id. It returns null only when the list is
     * empty.
     */
    private ImageSetData getActiveImageSet() {
        // Return the first match
        for (ImageSetData set: imageSetDataList) {
            if (set.name != null && set.name.equals(id))
                return set;
        }

        // return first in list
        if (imageSetDataList.size()>0)
            return imageSetDataList.get(0);
        else
            return null;
    }

    /**
     * Add keyed image set
     */
    public void addImageSet(FrameType type, String name, Constrain constrain,
                            String maskFilename, String overlayFilename, String underlayFilename,
                            String buttonToolTip, String buttonIconFilename,
                            int imagesWidth, int imagesHeight,
                            int imagesLeft, int imagesRight, int imagesTop, int imagesBottom, double photoRatio,
                            Rectangle corner1, Rectangle corner2, Rectangle corner3, Rectangle corner4) {
        imageSetDataList.add(new ImageSetData(type, name, constrain,
                                              maskFilename, overlayFilename, underlayFilename, buttonToolTip, buttonIconFilename,
                                              imagesWidth, imagesHeight,
                                              imagesLeft, imagesRight, imagesTop, imagesBottom,
                                              photoRatio,
                                              corner1, corner2,corner3, corner4));
    }

    public void addImageSetNoConstrain(String name,
                                       String maskFilename, String overlayFilename, String underlayFilename,
                                       String buttonToolTip, String buttonIconFilename, int imagesWidth, int imagesHeight,
                                       int photoWidth, int photoHeight, int photoX, int photoY
    ) {
        addImageSet(FrameType.NO_CONSTRAIN, name, Constrain.RATIO_BASED,
                maskFilename, overlayFilename, underlayFilename, buttonToolTip, buttonIconFilename, imagesWidth, imagesHeight, photoX, imagesWidth-(photoX+photoWidth), photoY, imagesHeight-(photoY+photoHeight),
                photoWidth / (double) photoHeight,
                null, null, null, null);
    }

    @JsonSerializer.Exclude
    EventListenerList imageSetChangeListeners = new EventListenerList();

    /** add a listener to be notified when a new image set is chosen */
    public void addImageSetChangeListener(ChangeListener listener) {
        this.imageSetChangeListeners.add(ChangeListener.class, listener);
    }

    public void removeImageSetChangeListener(ChangeListener listener) {
        this.imageSetChangeListeners.remove(ChangeListener.class, listener);
    }

    /** notify all image set change listeners */
    protected void fireImageSetChangedEvent() {
        Object[] listenersList = imageSetChangeListeners.getListenerList();
        // The listener list holds class/listener pairs, hence the step of 2 and the class check
        // before the cast.
        for (int i=0; i < listenersList.length; i+=2) {
            if (listenersList[i]==ChangeListener.class) {
                ((ChangeListener)listenersList[i+1]).stateChanged(new ChangeEvent(this));
            }
        }
    }

    /** This decorator has no movable points */
    public int wantMovablePoints() {
        // Zero points, so the movable-point getter and setter below do nothing.
        return 0;
    }

    public Point2D getMovablePoint(int index, BoundingBox placeHolderBB) {
        return null;
    }

    public void setMovablePoint(int index, Point2D newPoint) {
    }

    public BoundingBox constrainBoundingBox(BoundingBox bb) {
        ImageSetData activeSet = getActiveImageSet();

        if (activeSet != null) {
            switch (activeSet.type) {
                case STRETCHING:
                    return bb;
                case FIXED_RATIO:
                    return getConstrainedFixedRatio(bb);
                default:
                    break;
            }
        }
        return bb;
    }

    /**
     * Reports false whatever the active set's type, including FIXED_RATIO.
     */
    public boolean constrainsBoundingBoxToFixedRatio() {
        return false;
    }

    // Find a window where we can fit the photo
    public BoundingBox getConstrainedFixedRatio(BoundingBox bb)
    {
        // No null check, so at least one image set must exist before this is called.
        ImageSetData activeSet = getActiveImageSet();

        double ratio = activeSet.photoRatio;

        // Example: a 300x100 box with ratio 1.5 is too wide. It becomes 150x100, shifted right by
        // (300-150)/2 = 75 to stay centred. An exact ratio match takes the else branch and keeps
        // the same size.
        if ((bb.getWidth() / bb.getHeight()) > ratio) {
            // to Wide
            double newWidth = bb.getHeight()*ratio;
            double newHeight = bb.getHeight();
            return new BoundingBox(bb.getX() + (bb.getWidth()-newWidth)/2, bb.getY(),
                                   newWidth, newHeight,
                                   bb.getAngle());
        }
        else {
            // To Tall
            double newWidth = bb.getWidth();
            double newHeight = bb.getWidth() / ratio;
            return new BoundingBox(bb.getX(), bb.getY() + (bb.getHeight()-newHeight)/2,
                                   newWidth, newHeight,
                                   bb.getAngle());
        }

    }

    // Place rectangle srcwidth:srcheight, inside rectangle dstwidth:dstheight, stretching as much as possible
    public Dimension fitOverlayInsideFrameStretching(double srcwidth, double srcheight, double dstwidth, double dstheight)
    {
        // Keeps the source aspect ratio and always matches dstheight; dstwidth does not enter the
        // result. Example: 400x200 into height 100 gives 200x100.
        return new Dimension((int)(dstheight*srcwidth/srcheight), (int)(dstheight));
    }

    public void setDecorationTarget(PageElement target) {
    }

    public Insets getLayersMarginsInPixels(BoundingBox placeHolderBB, double pixelPerPointScale)
    {
        ImageSetData activeSet = getActiveImageSet();
        BoundingBox bb = constrainBoundingBox(placeHolderBB);
        // The scaling comes from the constrained box, not the raw placeholder, and is then
        // converted from points to pixels.
        double scale = activeSet.getScaling(bb) * pixelPerPointScale;

        // Every Constrain value currently yields the same margins.
        switch (activeSet.constrain) {
            case NONE_LAYERS_CENTER_X:
            case RATIO_BASED:
            default:
                if (bb.getWidth() > bb.getHeight()) // Long photo
                    return getScaledMargins(scale, activeSet.imagesLeft, activeSet.imagesRight, activeSet.imagesTop, activeSet.imagesBottom);
                else // Tall photo: margins of the artwork turned 90 degrees clockwise
                    return getScaledMargins(scale, activeSet.imagesBottom, activeSet.imagesTop, activeSet.imagesLeft, activeSet.imagesRight);
        }
    }

    public boolean hasUnderlay() {
        return false;
    }

    public BufferedImage getUnderlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        return null;
    }


    /** @return true if this decorator uses mask for the photo area */
    public boolean hasMask() {
        return false;
    }

    /**
     * Get the mask to be used, if hasMask(). The image should have pixels to be displayed with alpha 255, and
     * pixels to be hidden with alpha  0, unless transparency is actually wanted in the final photo.
     */
    public BufferedImage getMask(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        return null;    // this decorator don't have a mask
    }


    /**
     * Can be true while getOverlay returns null, because STRETCHING and FIXED_RATIO sets render no
     * overlay.
     */
    public boolean hasOverlay() {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.overlayFilename == null) return false;
        return true;
    }

    /**
     * Get the rendered overlay layer, if any. If the layer has transparent parts, it will be rendered over
     * the rendered image
     */
    public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.overlayFilename != null)
            switch (activeSet.type) {
                case STRETCHING:
                    return null;
                case FIXED_RATIO:
                    return null;
                case NO_CONSTRAIN:
                    return getOverlayFrameNoConstrain(placeHolderBB, pixelPerPointScale, fullQuality);
            }

        return null;
    }


    /**  Get the overlay in no-constrain mode, or null if none. This is for both portrait and landscape */
    public BufferedImage getOverlayFrameNoConstrain(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        BufferedImage overlay = null;
        ImageSetData activeSet = getActiveImageSet();

        if (activeSet.overlayFilename != null) {

            overlay = createLayerImage(placeHolderBB, pixelPerPointScale);
            Graphics2D offScreen = createOffscreenGraphics(overlay, fullQuality);

            // The cache key holds no hue. The hue filter runs after the lookup, so every call
            // refilters.
            BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name + "-overlay", activeSet.overlayFilename, fullQuality);

            if (placeHolderBB.getWidth() > placeHolderBB.getHeight()) { // Long photo
                // The scanned image is stretched to the full layer size, so its own aspect ratio
                // is not kept.
                offScreen.drawImage(filterImage(image), 0, 0, overlay.getWidth(), overlay.getHeight(), null);
            } else {    // Tall photo
                // Tall placeholders use the same artwork turned 90 degrees clockwise.
                BufferedImage rotatedImage = Drawing.rotateImageClockwise90(image);
                offScreen.drawImage(filterImage(rotatedImage), 0, 0, overlay.getWidth(), overlay.getHeight(), null);
            }

            // Releases the Graphics2D before the image is handed out.
            offScreen.dispose();
        }
        return overlay;
    }

    public DecoratorUIPanel getUI() {

        JComponent buttonsPanel = getUIPanel();
        buttonsPanel.setBackground(Color.WHITE);
        return new UIPanel(this, buttonsPanel);
    }

    /** @return a JPanel with buttons for choosing imagesets */
    protected JPanel getUIPanel() {

        JPanel panel = new JPanel(new FlowLayout());

        // Add a button for all imagesets
        for (ImageSetData set: imageSetDataList) {

            // Copied into a final local so the anonymous listeners can capture this set's name.
            final String imageSetName = set.name;

            // The same icon file is loaded three times, once for each icon argument.
            final JButton button = UI.createFlatButton(
                    new ImageIcon(GraphicsUtil.loadCompatibleImage(this.getClass(), set.buttonIconFilename)),
                    new ImageIcon(GraphicsUtil.loadCompatibleImage(this.getClass(), set.buttonIconFilename)),
                    new ImageIcon(GraphicsUtil.loadCompatibleImage(this.getClass(), set.buttonIconFilename)),
                    set.buttonToolTip,
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // The active set must change before the event fires, so listeners see
                            // the new set.
                            setActiveImageSet(imageSetName);
                            fireChangedEvent();
                        }
                    });

            // A 1-pixel empty border matches the 1-pixel line border shown on hover, so the button
            // does not shift.
            button.setBorder(new EmptyBorder(1, 1, 1, 1));


            button.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    button.setBorder(new LineBorder(Color.BLACK, 1));

                }
                public void mouseExited(MouseEvent e) {
                    button.setBorder(new EmptyBorder(1, 1, 1, 1));
                }
            });

            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            button.setHorizontalTextPosition(SwingConstants.CENTER);

            panel.add(button);

            // Request focus for the default type
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (id.equals(imageSetName))
                        button.requestFocus();
                }
            });

        }
        return panel;
    }

    public BufferedImage filterImage(BufferedImage image) {
        PinPHueFilter hueFilter = new PinPHueFilter(overlayHue);
        return hueFilter.filter(image, null);
    }

    public float getOverlayHue() {
        return overlayHue;
    }

    public void setOverlayHue(float hue) {
        this.overlayHue = hue;
        // Also records the hue class-wide, then notifies listeners so the overlay is redrawn.
        lastOverlayHue = hue;
        fireChangedEvent();
    }

    @PluginImplementation
    @Version(version = 5)
    public static class Builder extends Buildable.BuilderPluginImpl implements PhotoDecorator.Builder
    {
        public String getSerializationName() {
            // This string is not this class's own package path. Keep it literal rather than
            // deriving it from the class.
            return "com.ixvitec.bookdesigner.plugins.Kids.Frame.KidsFrameDecorator";
        }

        private final static Class<? extends Buildable> PRODUCT_CLASS = KidsFrameDecorator.class;

        public Class<? extends Buildable> getBuildableClass() { return PRODUCT_CLASS; }
    }
}
