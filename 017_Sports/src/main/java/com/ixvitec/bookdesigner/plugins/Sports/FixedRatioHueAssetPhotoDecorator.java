/*
 * Draws a photo decoration from named image sets. Each set has mask, underlay and overlay layer
 * files plus pixel margins that place the photo inside the artwork. Subclasses register sets
 * through addImageSet or its two helpers and supply the hues. The last set added becomes active,
 * and the UI panel's buttons switch sets through setActiveImageSet, which notifies both the
 * general and the image-set listeners. Before layers are sized, the placeholder box may be
 * narrowed to the set's photo ratio, and the scale taken from that box drives layer margins and
 * hot-zone hit tests. Hue layers are drawn and recolored first, and plain layers are then drawn
 * over them unchanged.
 */
package com.ixvitec.bookdesigner.plugins.Sports;

import com.jhlabs.image.PinPHueFilter;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoDecoratorUIPanel;
import com.ixvitec.bookdesigner.plugins.PhotoDecoratorUIPanelAdapter;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.util.JsonSerializer;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
 * A class allowing to create asset based plugins.
 * The images can be overlay and underlay.
 * The asset is separated in several image sets; the active one is chosen with the buttons of the UI panel.
 * A mask, a set of underlay and overlay layers along with measures must be provided.
 * The image width/height can allow the image to be constrained based on its height or width.
 * The underlay and overlay layers can be regular image layers as well as hue layers. In this case the layer will be colored with the current hue.
 * A set is identified by an id and defined by:
 * name, the id of the set
 * constrain, if the photo must be constrained
 * maskFilename, the name of the mask
 * overlayFilename, the name of the overlay image
 * overlayHueFilename, the name of the overlay hue layer. in this case, the hue of the layer will be changed to the current hue.
 * underlayFilename, the name of the underlay image
 * underlayHueFilename, the name of the underlay hue layer. in this case, the hue of the layer will be changed to the current hue.
 * buttonToolTip, the tooltip displayed on the button
 * buttonIconFilename, the icon used on the button
 * imagesWidth, the width of the main image
 * imagesHeight, the height of the main image
 * imagesLeft, the size in pixels of the left margin of the main image
 * imagesRight, the size in pixels of the right margin of the main image
 * imagesTop, the size in pixels of the top margin of the main image
 * imagesBottom, the size in pixels of the bottom margin of the main image
 * photoRatio, the width/height ratio of the photo
 */
public abstract class FixedRatioHueAssetPhotoDecorator extends PhotoDecorator
{
    /**
     * NONE_LAYERS_CENTER_X leaves the placeholder box as is, and hit tests then center the artwork
     * horizontally. RATIO_BASED shrinks the box to the set's photoRatio.
     */
    public enum Constrain
    {
        NONE_LAYERS_CENTER_X,
        RATIO_BASED
    }

    /**
     * Returns the internal list itself, so callers that change it change the sets this decorator
     * uses.
     */
    public ArrayList<ImageSetData> getImageSetDataList()
    {
        return imageSetDataList;
    }

    /**
     * Read each time a hue layer is drawn and passed to PinPHueFilter, so the current value is
     * used on every render.
     */
    protected abstract float getOverlayHue();
    protected abstract float getUnderlayHue();

    /**
     * An inner class whose constructor is package-private, so sets are normally created through
     * addImageSet. Its margins are in pixels of the set's artwork.
     */
    public class ImageSetData
    {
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

        ImageSetData(String name, Constrain constrain, String maskFilename, String overlayFilename, String overlayHueFilename, String underlayFilename, String underlayHueFilename, String buttonToolTip, String buttonIconFilename, int imagesWidth, int imagesHeight, int imagesLeft, int imagesRight, int imagesTop, int imagesBottom, double photoRatio)
        {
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
         * Scales along the box's shorter side, dividing it by the photo area's size in artwork
         * pixels. Example: imagesHeight 1000 with top 100 and bottom 100 leaves 800; a 400 by 200
         * box is wider than tall, so the result is 200 / 800 = 0.25.
         */
        public double getScaling(BoundingBox bb)
        {
            if (bb.getWidth() > bb.getHeight())
                return (bb.getHeight() / (imagesHeight - imagesBottom - imagesTop));
            else
                return (bb.getWidth() / (imagesWidth - imagesLeft - imagesRight));
        }


    }
    @JsonSerializer.Exclude
    private ArrayList<ImageSetData> imageSetDataList;

    /**
     * Name of the active set. addImageSet sets it to the newest set, and setActiveImageSet sets it
     * to the chosen one. It may match no set.
     */
    private String id;

    public FixedRatioHueAssetPhotoDecorator()
    {
        imageSetDataList = new ArrayList<ImageSetData>();
    }

    /**
     * The assert fails only when no set exists at all, because getActiveImageSet falls back to the
     * first set for an unknown name. Both the inherited change event and the image-set event fire,
     * in that order.
     */
    public void setActiveImageSet(String name)
    {
        id = name;
        assert (getActiveImageSet() != null);
        fireChangedEvent();
        fireImageSetChangedEvent();
    }

    /**
     * Returns the first set whose name equals id. If none matches, it returns the first set, and
     * null only when the list is empty.
     */
    public ImageSetData getActiveImageSet()
    {
        for (ImageSetData set : imageSetDataList)
        {
            if ((set.name != null) && set.name.equals(id))
            {
                return set;
            }
        }
        if (imageSetDataList.size() > 0)
            return imageSetDataList.get(0);
        return null;
    }

    @JsonSerializer.Exclude
    EventListenerList imageSetChangeListeners = new EventListenerList();

    public void addImageSetChangeListener(ChangeListener listener)
    {
        imageSetChangeListeners.add(ChangeListener.class, listener);
    }

    public void removeImageSetChangeListener(ChangeListener listener)
    {
        imageSetChangeListeners.remove(ChangeListener.class, listener);
    }

    protected void fireImageSetChangedEvent()
    {
        // EventListenerList stores pairs of listener class and listener, hence the step of 2 and
        // the listener read at i + 1.
        Object listenersList[] = imageSetChangeListeners.getListenerList();
        for (int i = 0; i < listenersList.length; i += 2)
        {
            if (listenersList[i] == ChangeListener.class)
            {
                ((ChangeListener)listenersList[i + 1]).stateChanged(new ChangeEvent(this));
            }
        }
    }

    /**
     * Appends the set and makes it active without firing any event. Duplicate names are accepted,
     * but lookup by name always finds the earliest one.
     */
    public void addImageSet(String name, Constrain constrain, String maskFilename, String overlayFilename, String overlayHueFilename, String underlayFilename, String underlayHueFilename, String buttonToolTip, String buttonIconFilename, int imagesWidth, int imagesHeight, int imagesLeft, int imagesRight, int imagesTop, int imagesBottom, double photoRatio)
    {
            imageSetDataList.add(new ImageSetData(name, constrain, maskFilename, overlayFilename, overlayHueFilename, underlayFilename, underlayHueFilename, buttonToolTip, buttonIconFilename, imagesWidth, imagesHeight, imagesLeft, imagesRight, imagesTop, imagesBottom, photoRatio));
            this.id = name;
    }

    /**
     * The ratio of -1 is never read, since getConstrained is only reached for RATIO_BASED sets.
     */
    public void addImageSetCenterX(String name, String maskFilename, String overlayFilename, String overlayHueFilename, String underlayFilename, String underlayHueFilename, String buttonToolTip, String buttonIconFilename, int imagesWidth, int imagesHeight, int imagesLeft, int imagesRight, int imagesTop, int imagesBottom)
    {
            addImageSet(name, Constrain.NONE_LAYERS_CENTER_X, maskFilename, overlayFilename, overlayHueFilename, underlayFilename, underlayHueFilename, buttonToolTip, buttonIconFilename, imagesWidth, imagesHeight, imagesLeft, imagesRight, imagesTop, imagesBottom, -1);
    }

    /**
     * Converts the photo rectangle into margins. Example: imagesWidth 1000, photoX 100, photoWidth
     * 600 gives left 100 and right 300. imagesHeight 800, photoY 50, photoHeight 400 gives top 50
     * and bottom 350. The ratio is 600 / 400 = 1.5, and the cast to double avoids integer
     * division.
     */
    public void addImageSetWithPhotoSize(String name, String maskFilename, String overlayFilename, String overlayHueFilename, String underlayFilename, String underlayHueFilename, String buttonToolTip, String buttonIconFilename, int imagesWidth, int imagesHeight, int photoWidth, int photoHeight, int photoX, int photoY)
    {
            addImageSet(name, Constrain.RATIO_BASED, maskFilename, overlayFilename, overlayHueFilename, underlayFilename, underlayHueFilename, buttonToolTip, buttonIconFilename, imagesWidth, imagesHeight, photoX, imagesWidth - (photoX + photoWidth), photoY, imagesHeight - (photoY + photoHeight), (double)photoWidth / photoHeight);
    }


    @Override
    public BoundingBox constrainBoundingBox(BoundingBox bb) {
        // With no sets registered the box is returned unchanged.
        ImageSetData activeSet =getActiveImageSet();
        if (activeSet!=null)
        {
           switch (activeSet.constrain)
            {
                case NONE_LAYERS_CENTER_X:
                    return bb;
                case RATIO_BASED:
                    return getConstrained(bb);
            }
        }
        return bb;
    }

    /**
     * Needs an active set. Example with ratio 1.5: a 300 by 100 box has ratio 3, which is more
     * than 1.5, so it becomes 150 wide, shifted right by 75, and keeps its height. A 100 by 300
     * box keeps its width and becomes about 66.7 high, shifted down by about 116.7. The angle is
     * carried over.
     */
    public BoundingBox getConstrained(BoundingBox bb)
    {
        ImageSetData activeSet = getActiveImageSet();
        double ratio = activeSet.photoRatio;
        if ((bb.getWidth() / bb.getHeight()) > ratio)
        {
            double newWidth = bb.getHeight() * ratio;
            double newHeight = bb.getHeight();
            return new BoundingBox(bb.getX() + (bb.getWidth() - newWidth) / 2, bb.getY(), newWidth, newHeight, bb.getAngle());
        }
        else
        {
            double newWidth = bb.getWidth();
            double newHeight = bb.getWidth() / ratio;
            return new BoundingBox(bb.getX(), bb.getY() + (bb.getHeight() - newHeight) / 2, newWidth, newHeight, bb.getAngle());
        }
    }

    /**
     * Needs an active set. The margins use the same scale as getScaling on the constrained box,
     * multiplied by pixelPerPointScale.
     */
    public Insets getLayersMarginsInPixels(BoundingBox placeHolderBB, double pixelPerPointScale)
    {
        ImageSetData activeSet = getActiveImageSet();
        BoundingBox bb = constrainBoundingBox(placeHolderBB);
        double scale = activeSet.getScaling(bb) * pixelPerPointScale;
        return getScaledMargins(scale, activeSet.imagesLeft, activeSet.imagesRight, activeSet.imagesTop, activeSet.imagesBottom);
    }

    /**
     * Needs an active set. The whole mask file is stretched to fill the layer image. The cache key
     * joins the set name and a suffix, so sets that share a name share cached images.
     */
    public BufferedImage getMask(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality)
    {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.maskFilename == null)
        {
            return null;
        }
        BufferedImage mask = createLayerImage(placeHolderBB, pixelPerPointScale);

        Graphics2D offScreen = createOffscreenGraphics(mask, fullQuality);

        BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name + "-mask", activeSet.maskFilename, fullQuality);
        offScreen.drawImage(image, 0, 0, mask.getWidth(), mask.getHeight(), null);

        offScreen.dispose();

        return mask;
    }

    public BufferedImage getUnderlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality)
    {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.underlayFilename == null && activeSet.underlayHueFilename == null)
        {
            return null;
        }
        BufferedImage underlay = createLayerImage(placeHolderBB, pixelPerPointScale);

        Graphics2D offScreen = createOffscreenGraphics(underlay, fullQuality);

        // The hue file is drawn first, and the filter then recolors the whole layer image in
        // place. Drawing the plain underlay afterwards keeps its own colors.
        if (activeSet.underlayHueFilename != null)
        {
            BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name + "-underlayHue", activeSet.underlayHueFilename, fullQuality);
            offScreen.drawImage(image, 0, 0, underlay.getWidth(), underlay.getHeight(), null);
            PinPHueFilter f = new PinPHueFilter(getUnderlayHue());
            f.filter(underlay, underlay);
        }
        if (activeSet.underlayFilename != null)
        {
            BufferedImage image = staticImageCache.getLayerImage(this, activeSet.name + "-underlay", activeSet.underlayFilename, fullQuality);
            offScreen.drawImage(image, 0, 0, underlay.getWidth(), underlay.getHeight(), null);
        }
        offScreen.dispose();

        return underlay;
    }

    public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality)
    {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet.overlayFilename == null && activeSet.overlayHueFilename == null)
        {
            return null;
        }
        BufferedImage overlay = createLayerImage(placeHolderBB, pixelPerPointScale);

        Graphics2D offScreen = createOffscreenGraphics(overlay, fullQuality);

        // Same order as the underlay: the recolored hue layer first, then the plain overlay drawn
        // over it with its colors kept.
        if (activeSet.overlayHueFilename != null)
        {
            BufferedImage overlayImage = staticImageCache.getLayerImage(this, activeSet.name + "-overlayHue", activeSet.overlayHueFilename, fullQuality);
            offScreen.drawImage(overlayImage, 0, 0, overlay.getWidth(), overlay.getHeight(), null);
            PinPHueFilter f = new PinPHueFilter(getOverlayHue());
            f.filter(overlay, overlay);
        }
        if (activeSet.overlayFilename != null)
        {
            BufferedImage overlayImage = staticImageCache.getLayerImage(this, activeSet.name + "-overlay", activeSet.overlayFilename, fullQuality);
            offScreen.drawImage(overlayImage, 0, 0, overlay.getWidth(), overlay.getHeight(), null);
        }
        offScreen.dispose();

        return overlay;
    }



    /**
     * Hot zones keyed by image-set name, each name holding any number of rectangles in artwork
     * pixels.
     */
    @JsonSerializer.Exclude
    private Map<String, List<Rectangle>> uiHotZones = new HashMap<String, List<Rectangle>>();

    /**
     * Turns edge coordinates into a Rectangle. Example: left 10, top 20, right 50, bottom 60 gives
     * x 10, y 20, width 40, height 40. Repeated calls with one name add more zones.
     */
    public void addUIHotZone(String name, int left, int top, int right, int bottom)
    {
        List<Rectangle> uiHotZoneList = uiHotZones.get(name);
        if (uiHotZoneList == null)
        {
            uiHotZoneList = new ArrayList<Rectangle>();
            uiHotZones.put(name, uiHotZoneList);
        }
        uiHotZoneList.add(new Rectangle(left, top, right - left, bottom - top));
    }

    /**
     * Maps the point back into artwork pixels by dividing by the scale and then adding the left
     * and top margins. Zones are looked up by id, not by the fallback set's name, so an id
     * matching no zone list gives false.
     */
    public boolean isUIHotZone(Point localPoint, BoundingBox placeHolderBB, double pixelPerPointScale)
    {
        ImageSetData activeSet = getActiveImageSet();
        if (activeSet == null)
        {
            return false;
        }
        List<Rectangle> uiHotZonesList = uiHotZones.get(id);
        if (uiHotZonesList == null)
        {
            return false;
        }
        BoundingBox bb = constrainBoundingBox(placeHolderBB);
        double scale = activeSet.getScaling(bb) * pixelPerPointScale;

        Point scaledPoint = new Point((int)(localPoint.x / scale), (int)(localPoint.y / scale));
        Insets m = getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale);
        scaledPoint.translate((int)(m.left / scale), (int)(m.top / scale));

        for (Rectangle rec: uiHotZonesList)
        {
            if (activeSet.constrain == Constrain.NONE_LAYERS_CENTER_X)
            {
                Rectangle recCopy = new Rectangle(rec);

                // the layers are centered horizontally in the bounding box
                recCopy.translate((int)(((bb.getWidth() * pixelPerPointScale) - (activeSet.imagesWidth * scale)) / 2 / scale), 0);

                if (recCopy.contains(scaledPoint))
                {
                    return true;
                }
            }
            else
            {
                if (rec.contains(scaledPoint))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a new panel on every call and wraps it in the adapter.
     */
    @Override
    public PhotoDecoratorUIPanel getUI()
    {
        return new PhotoDecoratorUIPanelAdapter(getUIPanel());
    }

    /**
     * One button per set, in list order. The same icon file is loaded for each of the three icons
     * given to the button.
     */
    protected JPanel getUIPanel()
    {

        final JPanel panel = new JPanel(new FlowLayout());
        for (ImageSetData set : imageSetDataList)
        {
            final String imageSetName = set.name;
            final JButton button = UI.createFlatButton(new ImageIcon(GraphicsUtil.loadCompatibleImage(this.getClass(), set.buttonIconFilename)), new ImageIcon(GraphicsUtil.loadCompatibleImage(this.getClass(), set.buttonIconFilename)), new ImageIcon(GraphicsUtil.loadCompatibleImage(this.getClass(), set.buttonIconFilename)), set.buttonToolTip, new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    setActiveImageSet(imageSetName);
                }
            });
            // The empty border and the hover line border are both 1 pixel thick, so hovering
            // changes the look without changing the button's size.
            button.setBorder(new EmptyBorder(1, 1, 1, 1));
            button.addMouseListener(
                        new MouseAdapter()
                        {
                            public void mouseEntered(MouseEvent e)
                            {
                                button.setBorder(new LineBorder(Color.BLACK, 1));
                            }

                            public void mouseExited(MouseEvent e)
                            {
                                button.setBorder(new EmptyBorder(1, 1, 1, 1));
                            }
                        });
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            button.setHorizontalTextPosition(SwingConstants.CENTER);


            panel.add(button);
            // Deferred to the event queue so focus is requested after the current work, by which
            // point the panel can be in a window. Only the active set's button asks for focus.
            SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    if (id.equals(imageSetName))
                    {
                        button.requestFocus();
                    }
                }

            }
            );
        }

        return panel;
    }


}
