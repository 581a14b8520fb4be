/*
 * Holds a list of named image sets, each naming optional mask, overlay and underlay asset files
 * plus the asset's pixel size and the margins of its photo window, and treats one of them as
 * active by matching its name against id. Bounding boxes of RATIO_BASED sets are shrunk to the
 * set's photo ratio and centred, and layer margins are scaled from asset pixels using that
 * constrained box. Each layer getter loads its asset through staticImageCache and stretches it
 * over a fresh layer image. The UI panel has one button per set, and a click makes that set active
 * and fires a change event.
 */
package com.ixvitec.bookdesigner.plugins.Misc.Polaroid;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageElement;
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

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class FixedRatioAssetPhotoDecorator extends PhotoDecorator {
    /**
     * Describes one asset set: the four images* margins are in asset pixels, measured from each
     * asset edge to the photo window inside it.
     */
    public static class ImageSetData {
        public final String name;
        public final Constrain constrain;
        public final String maskFilename;
        public final String overlayFilename;
        public final String underlayFilename;
        public final String buttonIconFilename;
        public final String buttonToolTip;
        public final int    imagesWidth;
        public final int    imagesHeight;
        public final int    imagesLeft;
        public final int    imagesRight;
        public final int    imagesTop;
        public final int    imagesBottom;
        public final double photoRatio;

        /**
         * The constructor takes buttonToolTip before buttonIconFilename, which is the reverse of
         * the field order, so positional callers must match this order.
         */
        ImageSetData(String           name,
                     Constrain        constrain,
                     String           maskFilename,
                     String           overlayFilename,
                     String           underlayFilename,
                     String           buttonToolTip,
                     String           buttonIconFilename,
                     int              imagesWidth,
                     int              imagesHeight,
                     int              imagesLeft,
                     int              imagesRight,
                     int              imagesTop,
                     int              imagesBottom,
                     double photoRatio) {
            this.name               = name;
            this.constrain          = constrain;
            this.maskFilename       = maskFilename;
            this.overlayFilename    = overlayFilename;
            this.underlayFilename   = underlayFilename;
            this.buttonIconFilename = buttonIconFilename;
            this.buttonToolTip      = buttonToolTip;
            this.imagesWidth        = imagesWidth;
            this.imagesHeight       = imagesHeight;
            this.imagesLeft         = imagesLeft;
            this.imagesRight        = imagesRight;
            this.imagesTop          = imagesTop;
            this.imagesBottom       = imagesBottom;
            this.photoRatio         = photoRatio;
        }
        /**
         * Converts layout units to asset pixels using the photo window's extent along the box's
         * shorter side. A wide box uses the window height (imagesHeight minus top and bottom), and
         * a tall or square box uses the window width. Example: a window 1557 pixels high and a
         * 300x155.7 box give a scale of 0.1.
         */
        public double getScaling(BoundingBox bb) {
            if (bb.getWidth() > bb.getHeight()) {
                return bb.getHeight() / (imagesHeight-imagesBottom-imagesTop);
            } else {
                return bb.getWidth() / (imagesWidth - imagesLeft - imagesRight);
            }
        }
    }

    /**
     * Chooses how constrainBoundingBox treats boxes: NONE_LAYERS_CENTER_X leaves them unchanged,
     * and RATIO_BASED fits them to photoRatio.
     */
    public enum Constrain {
        NONE_LAYERS_CENTER_X,
        RATIO_BASED,
    }

    public FixedRatioAssetPhotoDecorator() {
        imageSetDataList = new ArrayList<ImageSetData>();
    }

    /**
     * getActiveImageSet falls back to the first set when no name matches, so the assertion (active
     * only when assertions are enabled) fails only on an empty list, not on an unknown name.
     */
    public void setActiveImageSet(String name) {
        id = name;
        assert getActiveImageSet() != null;
        fireChangedEvent();
    }

    /**
     * Returns the first set whose name equals id, otherwise the first set added, and returns null
     * only when no set exists. Callers such as getConstrained and the has/get layer methods
     * dereference the result without a check.
     */
    public ImageSetData getActiveImageSet() {
        for (ImageSetData set : imageSetDataList) {
            if (set.name != null && set.name.equals(id)) {
                return set;
            }
        }
        if (imageSetDataList.size() > 0) {
            return imageSetDataList.get(0);
        }
        return null;
    }

    public void addImageSet(String   name,
                            Constrain constrain,
                            String   maskFilename,
                            String   overlayFilename,
                            String   underlayFilename,
                            String   buttonToolTip,
                            String   buttonIconFilename,
                            int      imagesWidth,
                            int      imagesHeight,
                            int      imagesLeft,
                            int      imagesRight,
                            int      imagesTop,
                            int      imagesBottom,
                            double photoRatio) {
        imageSetDataList.add(new ImageSetData(name, constrain, maskFilename, overlayFilename, underlayFilename, buttonToolTip, buttonIconFilename, imagesWidth, imagesHeight, imagesLeft, imagesRight, imagesTop, imagesBottom, photoRatio));
    }

    /**
     * Stores -1 as photoRatio because constrainBoundingBox never applies a ratio to
     * NONE_LAYERS_CENTER_X sets.
     */
    public void addImageSetCenterX(String name,
                                   String maskFilename,
                                   String overlayFilename,
                                   String underlayFilename,
                                   String buttonToolTip,
                                   String buttonIconFilename,
                                   int    imagesWidth,
                                   int    imagesHeight,
                                   int    imagesLeft,
                                   int    imagesRight,
                                   int    imagesTop,
                                   int    imagesBottom) {
        addImageSet(name, Constrain.NONE_LAYERS_CENTER_X, maskFilename, overlayFilename, underlayFilename, buttonToolTip, buttonIconFilename, imagesWidth, imagesHeight, imagesLeft, imagesRight, imagesTop, imagesBottom, -1);
    }

    /**
     * Turns photo position and size into edge margins. Example: a 1670x1990 asset with a 1513x1557
     * photo at (82,94) gives left 82, right 1670-(82+1513)=75, top 94, bottom 1990-(94+1557)=339,
     * and ratio 1513/1557≈0.972.
     */
    public void addImageSetWithPhotoSize(String   name,
                                         String   maskFilename,
                                         String   overlayFilename,
                                         String   underlayFilename,
                                         String   buttonToolTip,
                                         String   buttonIconFilename,
                                         int      imagesWidth,
                                         int      imagesHeight,
                                         int      photoWidth,
                                         int      photoHeight,
                                         int      photoX,
                                         int      photoY) {
        addImageSet(name, Constrain.RATIO_BASED, maskFilename, overlayFilename, underlayFilename, buttonToolTip, buttonIconFilename, imagesWidth, imagesHeight, photoX, imagesWidth - (photoX+photoWidth), photoY, imagesHeight - (photoY+photoHeight), photoWidth / (double) photoHeight);
    }

    @Override
    public BoundingBox constrainBoundingBox(BoundingBox bb) {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet != null) {
            // A null constrain value would throw here, and a set added through addImageSet can
            // carry one.
            switch (activeSet.constrain) {

                case NONE_LAYERS_CENTER_X:
                    return bb;
                case RATIO_BASED:
                    return getConstrained(bb);
                }
            }
        return bb;
    }

    @Override
    public boolean constrainsBoundingBoxToFixedRatio() {
        return true;
    }

    /**
     * Keeps the full side that limits the fit and centres the other side. Example: a 300x100 box
     * with ratio 0.75 has an aspect of 3, which is above 0.75, so the width becomes 75 and x moves
     * by (300-75)/2=112.5. The angle is carried over unchanged.
     */
    public BoundingBox getConstrained(BoundingBox bb) {
        ImageSetData activeSet = getActiveImageSet();
        double ratio = activeSet.photoRatio;
        if (bb.getWidth() / bb.getHeight() > ratio) {
            double newWidth = bb.getHeight() * ratio;
            double newHeight = bb.getHeight();
            return new BoundingBox(bb.getX() + (bb.getWidth()-newWidth)/2, bb.getY(), newWidth, newHeight, bb.getAngle());
        } else {
            double newWidth = bb.getWidth();
            double newHeight = bb.getWidth() / ratio;
            return new BoundingBox(bb.getX(), bb.getY() + (bb.getHeight()-newHeight)/2, newWidth, newHeight, bb.getAngle());
        }
    }
    @Override
    public void setDecorationTarget(PageElement target) {
    }

    // ----------------------------------- Layers -----------------------------------------------------------------



    public Insets getLayersMarginsInPixels(BoundingBox placeHolderBB, double pixelPerPointScale) {
        // The box is constrained first so the scale matches the photo window that is actually
        // drawn, not the raw placeholder.
        ImageSetData activeSet = getActiveImageSet();
        BoundingBox bb = constrainBoundingBox(placeHolderBB);
        double scale = activeSet.getScaling(bb) * pixelPerPointScale;
        return getScaledMargins(scale,
                activeSet.imagesLeft,
                activeSet.imagesRight,
                activeSet.imagesTop,
                activeSet.imagesBottom);
    }

    /**
     * A set with no mask file reports false here, and getMask returns null for it.
     */
    public boolean hasMask() {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.maskFilename == null) {
            return false;
        }
        return true;
    }

    /**
     * The cached asset is drawn stretched over the whole layer image, so the asset's own aspect is
     * not kept. The cache key joins the set name and "-mask", so each set caches its own mask.
     */
    public BufferedImage getMask(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.maskFilename == null) {
            return null;
        }
        BufferedImage mask = createLayerImage(placeHolderBB, pixelPerPointScale);
        Graphics2D offScreen = createOffscreenGraphics(mask, fullQuality);

        BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name+"-mask", activeSet.maskFilename, fullQuality);
        offScreen.drawImage(image,
                0, 0, mask.getWidth(), mask.getHeight(),
                null);
        // Disposing releases the Graphics2D. The returned image keeps what was drawn.
        offScreen.dispose();
        return mask;
    }

    public boolean hasUnderlay() {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.underlayFilename == null) {
            return false;
        }
        return true;
    }

    public BufferedImage getUnderlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.underlayFilename == null) {
            return null;
        }
        BufferedImage underlay = createLayerImage(placeHolderBB, pixelPerPointScale);
        Graphics2D offScreen = createOffscreenGraphics(underlay, fullQuality);

        // Same pattern as getMask with a "-underlay" key, so underlays of different sets do not
        // share a cache entry.
        BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name+"-underlay", activeSet.underlayFilename, fullQuality);
        offScreen.drawImage(image,
                0, 0, underlay.getWidth(), underlay.getHeight(),
                null);
        offScreen.dispose();
        return underlay;
    }

    public boolean hasOverlay() {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.overlayFilename== null) {
            return false;
        }
        return true;
    }

    public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.overlayFilename == null) {
            return null;
        }
        BufferedImage overlay = createLayerImage(placeHolderBB, pixelPerPointScale);
        Graphics2D offScreen = createOffscreenGraphics(overlay, fullQuality);

        // Same pattern as getMask with a "-overlay" key. Subclasses can draw further onto the
        // returned image.
        BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name+"-overlay", activeSet.overlayFilename, fullQuality);
        offScreen.drawImage(image,
                0, 0, overlay.getWidth(), overlay.getHeight(),
                null);
        offScreen.dispose();
        return overlay;
    }

    //------------------------------------- UI Panel ---------------------------------------------

    @JsonSerializer.Exclude
    private Map<String,List<Rectangle>> uiHotZones = new HashMap<>();

    /**
     * Callers pass edge coordinates, which are turned into a Rectangle of x, y, width and height.
     * Example: left 115, top 1640, right 1545, bottom 1950 become a 1430x310 rectangle at
     * (115,1640).
     */
    public void addUIHotZone(String name, int left, int top, int right, int bottom) {
        List<Rectangle> uiHotZoneList = uiHotZones.get(name);
        if (uiHotZoneList == null) {
            uiHotZoneList = new ArrayList<>();
            uiHotZones.put(name, uiHotZoneList);
        }
        uiHotZoneList.add(new Rectangle(left, top, right-left, bottom-top));
    }

    @Override
    public int wantMovablePoints() {
        return 0;
    }

    @Override
    public Point2D getMovablePoint(int index, BoundingBox placeHolderBB) {
        return null;
    }

    @Override
    public void setMovablePoint(int index, Point2D newPoint) {
        //ignore
    }

    public DecoratorUIPanel getUI() {
        return new DecoratorUIPanelAdapter(getUIPanel());
    }

    /**
     * The same icon file is loaded three times, once for each button state passed to
     * createFlatButton.
     */
    protected JPanel getUIPanel() {
        JPanel panel = new JPanel(new FlowLayout());
        for (final ImageSetData set : imageSetDataList) {
            final String imageSetName = set.name;
            final JButton button = UI.createFlatButton(new ImageIcon(GraphicsUtil.loadCompatibleImage(getClass(), set.buttonIconFilename)),
                                          new ImageIcon(GraphicsUtil.loadCompatibleImage(getClass(), set.buttonIconFilename)),
                                          new ImageIcon(GraphicsUtil.loadCompatibleImage(getClass(), set.buttonIconFilename)),
                                          set.buttonToolTip,
                                          new ActionListener() {
                                              @Override
                                              public void actionPerformed(ActionEvent e) {
                                                  // setActiveImageSet already fires a change event, so
                                                  // a click fires two.
                                                  FixedRatioAssetPhotoDecorator.this.setActiveImageSet(imageSetName);
                                                  FixedRatioAssetPhotoDecorator.this.fireChangedEvent();
                                              }
                                          });
            // The 1-pixel empty border has the same thickness as the hover LineBorder, so swapping
            // between them on mouse enter and exit does not change the button's size.
            button.setBorder(new EmptyBorder(1,1,1,1));
            button.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    button.setBorder (new LineBorder(Color.BLACK,1));
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    button.setBorder(new EmptyBorder(1, 1, 1, 1));
                }
            });
            button.setVerticalTextPosition(AbstractButton.BOTTOM);
            button.setHorizontalTextPosition(AbstractButton.CENTER);
            panel.add(button);
            // Focus is requested after the current event has been handled, so it is only requested
            // for the active set's button once the panel has been built. A null id would throw
            // inside this runnable.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (id.equals(imageSetName)) {
                        button.requestFocus();
                    }
                }
            });
        }
        return panel;
    }

    @JsonSerializer.Exclude
    private ArrayList<ImageSetData> imageSetDataList;

    /**
     * Name of the selected set. An id that matches no set falls back to the first set.
     */
    private String id;
}
