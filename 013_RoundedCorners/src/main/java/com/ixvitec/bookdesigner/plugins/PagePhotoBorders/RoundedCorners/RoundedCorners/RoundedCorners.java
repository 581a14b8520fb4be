/*
 * Builds a mask image for a photo: a rounded rectangle of white on black, with the corner radius
 * set in points and turned into pixels through the scale passed in. getMask fills two crossing
 * rectangles and four anti-aliased circles to make that shape, placed inside the margins from
 * getLayersMarginsInPixels. The panel from getUI holds a slider that writes currentRadiusInPoints
 * and calls fireChangedEvent, so the next getMask call uses the new radius. Movable points,
 * underlay, overlay and margins are all empty or zero, and the bounding box passes through
 * unchanged. The nested Builder supplies the plugin's serialization name, thumbnail and category.
 */
package com.ixvitec.bookdesigner.plugins.PagePhotoBorders.RoundedCorners.RoundedCorners;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanel;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanelAdapter;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

import org.apache.log4j.Logger;

/**
 * Rounded corners for a picture. Depending on the selected radius the corners
 * are gradually turning to a round shape.
 */
public class RoundedCorners extends PhotoDecorator {

  private static final Logger logger = Log.getLogger();

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // ATTRIBUTES
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////
  private static final boolean DEBUG_DISPLAY = false;

  /**
   * Corner radius in points. The default of 15 matches the slider's "Medium" label, and the slider
   * snaps it to 5, 10, 15, 20 or 25.
   */
  private int currentRadiusInPoints = 15;

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // CONSTRAIN BOUNDING BOX
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////
  public BoundingBox constrainBoundingBox(BoundingBox placeHolderBB) {
    // The placeholder box is returned as given, so this decorator never changes the photo's size
    // or shape.
    return placeHolderBB;
  }

  public boolean constrainsBoundingBoxToFixedRatio() {
    return false;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // MOVABLE POINTS
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////
  public int wantMovablePoints() {
    // No movable points are offered, which is why getMovablePoint returns null and setMovablePoint
    // ignores its input.
    return 0;
  }

  public Point2D getMovablePoint(int index, BoundingBox placeHolderBB) {
    return null;
  }

  public void setMovablePoint(int index, Point2D newPoint) {
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // MASK
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////
  public boolean hasMask() {
    return true;
  }

  /**
   * Worked example: radius 15 points at scale 2.0 gives 30 pixels. With zero margins on a 200x100
   * image, rect1 spans x 0..200 and y 30..70, rect2 spans x 30..170 at full height, and the
   * circles start at (0,0), (140,0), (140,40) and (0,40), each 59 pixels wide, to round off the
   * four corners.
   */
  public BufferedImage getMask(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
    // TODO: fullQuality support
    final double radiusPixels = currentRadiusInPoints * pixelPerPointScale;
    final BoundingBox bb = getLayersDimensionInPixels(placeHolderBB, pixelPerPointScale);
    // The Math.max guard keeps the image at least 1x1 even when the layer box is smaller than a
    // pixel.
    final BufferedImage layerImage =
            GraphicsUtil.createCompatibleImage((int) Math.max(1.0, bb.getWidth()), (int) Math.max(1.0, bb.getHeight()), Transparency.TRANSLUCENT);
    final Graphics2D g = Drawing.createFullQualityGraphics(layerImage);
    final Insets layersMarginsInPixels = getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale);
    final int width = layerImage.getWidth();
    final int height = layerImage.getHeight();

    // Anti-aliasing is off for the background and rectangles so their straight edges stay hard. It
    // is switched on only for the circles below.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

    // Fill background
    g.setColor(Color.BLACK);
    g.fillRect(0, 0, width, height);

    // These are the centres of the four corner circles, each one radius inside the margins. They
    // bound the two rectangles.
    final double c1x = layersMarginsInPixels.left + radiusPixels;
    final double c1y = layersMarginsInPixels.top + radiusPixels;
    final double c2x = width - layersMarginsInPixels.right - radiusPixels;
    final double c2y = layersMarginsInPixels.top + radiusPixels;
    final double c3x = width - layersMarginsInPixels.right - radiusPixels;
    final double c3y = height - layersMarginsInPixels.bottom - radiusPixels;
    final double c4x = layersMarginsInPixels.left + radiusPixels;
    final double c4y = height - layersMarginsInPixels.bottom - radiusPixels;

    // These are the top-left corners of each circle's bounding square, so the right and bottom
    // ones sit two radii in from the far margin.
    final double lc1x = layersMarginsInPixels.left;
    final double lc1y = layersMarginsInPixels.top;
    final double lc2x = width - layersMarginsInPixels.right - 2 * radiusPixels;
    final double lc2y = layersMarginsInPixels.top;
    final double lc3x = width - layersMarginsInPixels.right - 2 * radiusPixels;
    final double lc3y = height - layersMarginsInPixels.bottom - 2 * radiusPixels;
    final double lc4x = layersMarginsInPixels.left;
    final double lc4y = height - layersMarginsInPixels.bottom - 2 * radiusPixels;

    g.setColor(Color.WHITE);
    // rect1 is a full-width band between the top and bottom circle centres, and rect2 is a
    // full-height band between the left and right centres. Together they leave only the four
    // corner squares for the circles to fill.
    final Rectangle2D.Double rect1 = new Rectangle2D.Double(layersMarginsInPixels.left, c1y, width - layersMarginsInPixels.left - layersMarginsInPixels.right, c4y - c1y);
    final Rectangle2D.Double rect2 = new Rectangle2D.Double(c1x, layersMarginsInPixels.top, c3x - c4x, height - layersMarginsInPixels.top - layersMarginsInPixels.bottom);
    g.fill(rect1);
    g.fill(rect2);

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // Each circle's width and height is one pixel less than twice the radius.
    final Ellipse2D.Double circle1 = new Ellipse2D.Double(lc1x, lc1y, 2 * radiusPixels - 1, 2 * radiusPixels - 1);
    final Ellipse2D.Double circle2 = new Ellipse2D.Double(lc2x, lc2y, 2 * radiusPixels - 1, 2 * radiusPixels - 1);
    final Ellipse2D.Double circle3 = new Ellipse2D.Double(lc3x, lc3y, 2 * radiusPixels - 1, 2 * radiusPixels - 1);
    final Ellipse2D.Double circle4 = new Ellipse2D.Double(lc4x, lc4y, 2 * radiusPixels - 1, 2 * radiusPixels - 1);
    g.fill(circle1);
    g.fill(circle2);
    g.fill(circle3);
    g.fill(circle4);

    // The graphics context is released before the finished mask is returned to the caller.
    g.dispose();

    return layerImage;
  }

  public void setDecorationTarget(PageElement target) {
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // CORNERS DISPLACEMENT
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////

  public Insets getLayersMarginsInPixels(BoundingBox placeHolderBB, double pixelPerPointScale) {

    // Zero insets put the rounded shape against the layer's edges. getMask subtracts these values,
    // so non-zero insets would move the shape inward.
    return new Insets(0, 0, 0, 0);
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // UNDERLAY
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////
  public boolean hasUnderlay() {
    // There is no underlay, and getUnderlay returns null to match.
    return false;
  }

  public BufferedImage getUnderlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
    // TODO: fullQuality support
    return null;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // OVERLAY
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////
  public boolean hasOverlay() {
    // There is no overlay, and getOverlay returns null to match.
    return false;
  }

  public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
    // TODO: fullQuality support
    return null;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // UI
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////
  public DecoratorUIPanel getUI() {
    // Each call builds a new panel, and every such slider writes to the same radius field of this
    // instance.
    return new DecoratorUIPanelAdapter(getUIPanel());
  }

  /**
   * Makes a borderless, opaque button with a yellow background and separate rollover and pressed
   * icons. The listener is attached only when it is not null.
   */
  public static JButton createFlatButton(
          ImageIcon icon,
          ImageIcon RolloverIcon,
          ImageIcon pressedIcon,
          String toolTipText,
          ActionListener actionListener) {
    JButton button = new JButton(icon);
    button.setBorder(new EmptyBorder(0, 0, 0, 0));
    button.setRolloverIcon(RolloverIcon);
    button.setPressedIcon(pressedIcon);
    button.setOpaque(true);
    button.setBackground(Color.YELLOW);
    button.setToolTipText(toolTipText);
    if (actionListener != null) {
      button.addActionListener(actionListener);
    }
    return button;
  }

  protected JPanel getUIPanel() {

    final JPanel contentPanel = new JPanel(new BorderLayout());
    final JSlider slider = new JSlider();

    // The value is set between setMinimum and setMaximum. Because 15 falls inside both the default
    // and the final range, it is kept as is.
    slider.setMinimum(5);
    slider.setValue(currentRadiusInPoints);
    slider.setMaximum(25);
    slider.setMajorTickSpacing(5);
    slider.setMinorTickSpacing(5);
    slider.setSnapToTicks(true);
    slider.setPaintTicks(true);

    JLabel labelMin = new JLabel(Application.isLanguageFrench() ? "Petit" : "Small");
    JLabel labelMedium = new JLabel(Application.isLanguageFrench() ? "Moyen" : "Medium");
    JLabel labelMax = new JLabel(Application.isLanguageFrench() ? "Grand" : "Large");

    // Labels mark the two ends and the middle of the 5–25 range, in French or English depending on
    // the application language.
    Dictionary<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
    labels.put(5, labelMin);
    labels.put(15, labelMedium);
    labels.put(25, labelMax);

    slider.setLabelTable(labels);
    slider.setPaintLabels(true);

    slider.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent changeEvent) {
        JSlider s = (JSlider) changeEvent.getSource();
        // The radius is committed only once the drag ends, so fireChangedEvent runs once per
        // adjustment rather than for every intermediate value.
        if (!s.getValueIsAdjusting()) {
          currentRadiusInPoints = slider.getValue();
          fireChangedEvent();
        }
      }
    });

    contentPanel.add(slider);
    return contentPanel;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // BUILDER
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////
  @PluginImplementation
  @Version(version = 5)
  public static class Builder extends Buildable.BuilderPluginImpl implements PhotoDecorator.Builder {

    /**
     * The decorator class that this builder produces.
     */
    private static final Class<? extends Buildable> PRODUCT_CLASS = RoundedCorners.class;

    public String getSerializationName() {
      // This fixed string is returned as the serialization name and also forms the thumbnail cache
      // key. It is not derived from this class's own package.
      return "com.ixvitec.bookdesigner.plugins.PagePhotoBorders.wornoutphotodecorator2.RoundedCorners";
    }

    public Class<? extends Buildable> getBuildableClass() {
      return PRODUCT_CLASS;
    }

    public BufferedImage getThumbnail() {
      // Suffixing the serialization name keeps this thumbnail's cache entry separate, and the
      // image is loaded from the asset path relative to RoundedCorners.
      final String cacheKey = getSerializationName() + "-thumbnail";
      return
              Decorator.staticImageCache.getImage(cacheKey, PRODUCT_CLASS, "assets/thumbnail.png");
    }

    public String[] categories() {
      // The plugin is listed under one category only.
      return new String[]{"page-photo-borders"};
    }
  }

}
