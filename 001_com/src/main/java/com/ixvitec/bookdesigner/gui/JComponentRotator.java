package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Class to handle rotation of graphical object
 *
 */
public class JComponentRotator
{
  /**
   * Padding in pixels on every side of the offscreen buffer: a 100x50 component gets a 118x68
   * buffer.
   */
  public static int MARGIN = 9;
  private static boolean DEBUG_DISPLAY = false;
  private JComponent decorated;
  private BufferedImage bufferedImage;
  private Graphics2D imageGraphics;
  private double angle;
  private Point2D globalRotationCenter;
  private Insets decorationPluginMargins;

  public double getAngle()
  {
    return angle;
  }

  public void setGlobalRotationCenter(Point2D globalCenter)
  {
    globalRotationCenter = globalCenter;
  }

  public void setDecorationPluginMarginsInPixels(Insets margins)
  {
    decorationPluginMargins = margins;
  }

  public Insets getDecorationPluginMargins()
  {
    return decorationPluginMargins;
  }

  public JComponentRotator(JComponent decorated)
  {
    assert (decorated != null);
    this.decorated = decorated;
    // Non-opaque, so the parent paints behind the rotated image, which does not fill the
    // component's rectangle.
    decorated.setOpaque(false);
  }

  public void repaint()
  {
    assert (decorated != null);

    // Repaint parent
    Container parent = decorated.getParent();
    if (parent != null)
    {
      // The parent is repainted because rotated content can extend beyond the component's own
      // rectangle.
      parent.repaint();
    }
    else
    {
      decorated.repaint();
    }
  }

  /**
   * Returns graphics into a buffer padded by MARGIN. The buffer is reallocated only when the size
   * changes, and the previous graphics is disposed first.
   */
  public Graphics2D offScreenGraphics()
  {
    // Retrieve unrotated graphical object size
    Rectangle b = getUnRotatedBounds();

    // (re)allocate buffered image
    if ((bufferedImage == null) || (bufferedImage.getWidth() != b.width + MARGIN * 2) || (bufferedImage
            .getHeight() != b.height + MARGIN * 2))
    {
      bufferedImage = GraphicsUtil.createCompatibleImage(b.width + MARGIN * 2,
              b.height + MARGIN * 2, Transparency.TRANSLUCENT);
    }

    if (imageGraphics != null)
    {
      imageGraphics.dispose();
    }
    imageGraphics = Drawing.createMediumQualityGraphics(bufferedImage);

    // Clear frame
    if (DEBUG_DISPLAY)
    {
      imageGraphics.setColor(Color.RED);
    }
    else
    {
      // The buffer is reused across paints, so it is wiped to fully transparent first; SrcOver is
      // restored so later drawing blends.
      imageGraphics.setComposite(AlphaComposite.Clear);
    }
    imageGraphics.fillRect(0, 0, bufferedImage.getWidth(), bufferedImage
            .getHeight());
    imageGraphics.setComposite(AlphaComposite.SrcOver);

    // Retrieve current transform
    AffineTransform tr = imageGraphics.getTransform();

    // Apply translate to correctly render
    tr.translate(MARGIN, MARGIN);
    // Moves the origin past the padding and plugin margins: left 5 and top 3 put the component's
    // (0,0) at (14,12).
    if (decorationPluginMargins != null)
    {
      tr.translate(decorationPluginMargins.left, decorationPluginMargins.top);
    }
    imageGraphics.setTransform(tr);

    return imageGraphics;
  }

  /**
   * Disposes the buffer graphics, so drawing into it must be finished before this call. Rotation
   * is applied to a copy of g, leaving g's transform unchanged.
   */
  public void paintOffScreenGraphics(Graphics g)
  {
    if (imageGraphics != null)
    {
      imageGraphics.dispose();
    }

    // Create a copy of g to perform rotation
    Graphics2D g2d = (Graphics2D) g.create();
    Drawing.setMediumQualityRenderingHints(g2d);

    // Debug display
    if (DEBUG_DISPLAY)
    {
      g2d.setColor(Color.YELLOW);
      g2d.fillRect(0, 0, 1000, 1000);
    }

    // Couple of diagonals to help spot rotation problem
    if (DEBUG_DISPLAY)
    {
      g2d.setColor(Color.BLUE);
      g2d.drawLine(MARGIN, MARGIN, decorated.getWidth() + MARGIN - 1,
              decorated.getHeight() + MARGIN - 1);
      g2d.drawLine(MARGIN, decorated.getHeight() + MARGIN - 1, decorated
              .getWidth() + MARGIN - 1, MARGIN);
    }

    // Retrieve location of p0 in getBounds()
    Point2D p0 = getP0inBounds();

    // Display p0
    if (DEBUG_DISPLAY)
    {
      g2d.setColor(Color.ORANGE);
      g2d.fillOval(((int) p0.getX()) - 5, ((int) p0.getY()) - 5, 10, 10);
    }

    // On Mac OS X the buffer is first drawn rotated onto an intermediate
    // image, which is then rendered onto the screen
    if (Application.isMacOSX() && (Application.getJavaVersion() >= 1.7))
    {
      Rectangle bounds = decorated.getBounds();
      BufferedImage offscreenImage = GraphicsUtil.createCompatibleImage(bufferedImage,
                                                                        (int)bounds.getWidth(),
                                                                        (int)bounds.getHeight());
      // Map onscreen image onto offscreen fitting into bounds
      AffineTransform tr = new AffineTransform();
      // Angle is in radians, as AffineTransform.rotate expects. The buffer is centred in an image
      // of the component's size and rotated about that centre.
      tr.rotate(angle, offscreenImage.getWidth()*0.5, offscreenImage.getHeight()*0.5);
      tr.translate((offscreenImage.getWidth()-bufferedImage.getWidth())*0.5,
                   (offscreenImage.getHeight()-bufferedImage.getHeight())*0.5);
      Graphics2D tempGraphics = Drawing.createMediumQualityGraphics(offscreenImage);
      tempGraphics.setTransform(tr);
      tempGraphics.drawImage(bufferedImage, 0, 0, null);
      tempGraphics.dispose();

      // Display offscreen image onto screen
      g2d.drawImage(offscreenImage, 0, 0, null);
    }
    else
    {
      // Save graphics transform
      AffineTransform parentTransform = g2d.getTransform();

      // Apply rotation and display object
      AffineTransform tr = new AffineTransform(parentTransform);
      // p0 is where the buffer's top-left corner lands after rotation, so translating there and
      // then rotating places the buffer's corner exactly at p0.
      tr.translate(p0.getX(), p0.getY());
      tr.rotate(angle);
      g2d.setTransform(tr);

      if (DEBUG_DISPLAY)
      {
        // Couple of diagonals to help spot rotation problem
        g2d.setColor(Color.GREEN);
        g2d.drawLine(0, 0, decorated.getWidth(), decorated.getHeight());
        g2d.drawLine(0, decorated.getHeight(), decorated.getWidth(), 0);
      }

      // Render buffer onto graphics;
      g2d.drawImage(bufferedImage, 0, 0, null);

      if (DEBUG_DISPLAY)
      {
        // Couple of diagonals to help spot rotation problem
        g2d.setColor(Color.YELLOW);
        g2d.drawLine(MARGIN, MARGIN, decorated.getWidth(), decorated
                .getHeight());
        g2d.drawLine(MARGIN, decorated.getHeight(), decorated.getWidth(),
                MARGIN);
      }
    }

    // Release graphics
    g2d.dispose();
  }

  public Rectangle getBounds()
  {
    return getBounds(null);
  }

  /**
   * Retrieve bounding box of graphical object
   */
  public Rectangle getBounds(Rectangle rv)
  {
    if (rv == null)
    {
      rv = new Rectangle();
    }

    // Compute bounding box of component after rotation

    // Get unrotated bounds
    Rectangle b = getUnRotatedBounds();

    // Compute rotated transform and use it on the bounding box of
    // original object.
    AffineTransform tr = Geometry.rotationTransform(angle,
            this.rotationCenter(true), new Point2D.Double(0, 0), null);
    Point2D p0 = tr.transform(new Point2D.Double(b.x - MARGIN, b.y - MARGIN),
            null);
    Point2D p1 = tr.transform(new Point2D.Double(b.x + b.width + MARGIN, b.y
            - MARGIN), null);
    Point2D p2 = tr.transform(new Point2D.Double(b.x - MARGIN, b.y + b.height
            + MARGIN), null);
    Point2D p3 = tr.transform(new Point2D.Double(b.x + b.width + MARGIN, b.y
            + b.height + MARGIN), null);
    rv.setBounds((int) p0.getX(), (int) p0.getY(), 0, 0);
    rv.add(p1);
    rv.add(p2);
    rv.add(p3);

    return rv;
  }

  /**
   * Retrieve bounding box of unrotated graphical object
   */
  private Rectangle getUnRotatedBounds()
  {
    int x = decorated.getX();
    int y = decorated.getY();
    int width = decorated.getWidth();
    int height = decorated.getHeight();

    // Take decoration plugin margins if any
    if (decorationPluginMargins != null)
    {
      x -= decorationPluginMargins.left;
      y -= decorationPluginMargins.top;
      width += (decorationPluginMargins.left + decorationPluginMargins.right);
      height += (decorationPluginMargins.top + decorationPluginMargins.bottom);
    }
    return new Rectangle(x, y, width, height);
  }

  /**
   * Retrieve bounding box of graphical object, taking into account rotation
   * when rotated.
   */
  public Rectangle getBoundsWithoutDecorationPluginMargins()
  {
    return getBoundsWithoutDecorationPluginMargins(null);
  }

  /**
   * Retrieve bounding box of graphical object, taking into account rotation
   * when rotated.
   */
  public Rectangle getBoundsWithoutDecorationPluginMargins(Rectangle rv)
  {
    if (rv == null)
    {
      rv = new Rectangle();
    }

    // Compute bounding box of component after rotation

    // Get unrotated bounds
    Rectangle b = getUnRotatedBoundsWithoutDecorationPluginMargins();

    // Compute rotated transform and use it on the bounding box of
    // original object.
    AffineTransform tr = Geometry.rotationTransform(angle,
            this.rotationCenter(true), new Point2D.Double(0, 0), null);
    Point2D p0 = tr.transform(new Point2D.Double(b.x - MARGIN, b.y - MARGIN),
            null);
    Point2D p1 = tr.transform(new Point2D.Double(b.x + b.width + MARGIN, b.y
            - MARGIN), null);
    Point2D p2 = tr.transform(new Point2D.Double(b.x - MARGIN, b.y + b.height
            + MARGIN), null);
    Point2D p3 = tr.transform(new Point2D.Double(b.x + b.width + MARGIN, b.y
            + b.height + MARGIN), null);
    rv.setBounds((int) p0.getX(), (int) p0.getY(), 0, 0);
    rv.add(p1);
    rv.add(p2);
    rv.add(p3);

    return rv;
  }

  /**
   * Retrieve bounding box of unrotated graphical object, without decoration
   * plugins margins if any.
   */
  private Rectangle getUnRotatedBoundsWithoutDecorationPluginMargins()
  {
    int x = decorated.getX();
    int y = decorated.getY();
    int width = decorated.getWidth();
    int height = decorated.getHeight();
    return new Rectangle(x, y, width, height);
  }

  /**
   * Compute location of p0 in getBounds frame
   */
  private Point2D getP0inBounds()
  {
    Rectangle b = getUnRotatedBounds();
    int x = b.x;
    int y = b.y;

    AffineTransform tr = Geometry.rotationTransform(angle,
            rotationCenter(true), new Point2D.Double(0, 0), null);
    Point2D p0g = tr.transform(new Point2D.Double(x - MARGIN, y - MARGIN),
            null);

    // Relocalize p0g in getBounds frame
    Rectangle bounds = getBounds();
    return new Point2D.Double(p0g.getX() - bounds.getX(), p0g.getY()
            - bounds.getY());
  }

  /**
   * Works in local coordinates relative to the component origin; results are truncated to int.
   */
  public Point rotatePoint(int x, int y)
  {
    Point2D localPoint = Geometry.rotationTransform(angle, rotationCenter(false),
            new Point2D.Double(0, 0), null)
            .transform(new Point2D.Double(x, y), null);
    return new Point((int) localPoint.getX(), (int) localPoint.getY());
  }

  public Point inverseRotatePoint(int x, int y)
  {
    Point2D localPoint = Geometry.inverseRotationTransform(angle, rotationCenter(false),
            new Point2D.Double(0, 0), null)
            .transform(new Point2D.Double(x, y), null);
    return new Point((int) localPoint.getX(), (int) localPoint.getY());
  }

  /**
   * Angle in radians.
   */
  public void setAngle(double angle)
  {
    this.angle = angle;

    // Repaint parent
    if ((decorated != null) && (decorated.getParent() != null))
    {
      decorated.getParent().repaint();
    }
  }

  /**
   * Retrieve center for rotation. Default is p0.
   *
   * @param global True for global frame, False for local frame
   */
  public Point2D rotationCenter(boolean global)
  {
    // Retrieve p0
    int x = decorated.getX();
    int y = decorated.getY();

    // Without a set centre it is the component's top-left corner. The local centre is the global
    // one minus the location: centre (150,80) with the component at (100,50) gives (50,30).
    if (global)
    {
      if (globalRotationCenter == null)
      {
        return new Point2D.Double(x, y);
      }
      else
      {
        return new Point2D.Double(globalRotationCenter.getX(),
                globalRotationCenter.getY());
      }
    }
    else
    {
      if (globalRotationCenter == null)
      {
        return new Point2D.Double();
      }
      else
      {
        return new Point2D.Double(globalRotationCenter.getX() - x,
                globalRotationCenter.getY() - y);
      }
    }
  }
}
