package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.plugins.Decorator;

import java.awt.Insets;

/**
 * This class represent a rectangle that can be used for drawing and hit testing images.
 * The rectangle can be rotated.
 * @see Photo
 */

public abstract class PlaceHolder {

  // TODO: Don't hard-code these constants.
  private static int PAGE_HEIGHT = 612;
  /**
   * Page bounds used only by the DESIGN_MODE check in setBoundingBox.
   */
  private static int PAGE_WIDTH = 792;

  private Integer elementId;

  protected BoundingBox boundingBox;

  /**
   * true if the image is being moved or resized or rotated. Used by caption mechanism to adjust the
   * size
   */
  private boolean isMoving;

  /**
   * store the initial bounding box at startup. If user pressed escape, it will revert back to this
   * initial bounding box
   */
  protected BoundingBox initialBoundingBoxAtStartOfMove;

  /**
   * create a new placeholder
   * @param id the id that identify this place holder inside the page
   * @param bbox the bounding box of the placeholder
   */
  protected PlaceHolder(int id, BoundingBox bbox) {
    this.elementId = new Integer(id);
    this.boundingBox = bbox;
  }

  /**
   * create a scaled copy of this Placeholder
   * @param srcPlaceHolder the original placeholder
   * @param scale the scaling factor to get the bounding box
   */
  public PlaceHolder(PlaceHolder srcPlaceHolder, double scale) {
    // the original ID is kept
    this.elementId = srcPlaceHolder.elementId;
    // The id is kept as is; only the bounding box is scaled.
    this.boundingBox = new BoundingBox(srcPlaceHolder.boundingBox, scale);
  }

  /**
   * will return a copy of this that resizes all dimensions (position, size, etc.) by the scaling
   * factor
   * @param scale the scaling factor to get the bounding box
   * @return sub-class of BaseBookElement with default objects scaled by the scaling factor
   */
  public abstract PlaceHolder getScaledCopy(double scale);

  /**
   * Return the id of this place holder. The id identifies this place holder inside the page
   * @return the element id
   */
  public Integer getElementId() {
    return elementId;
  }

  public void setElementId(int id) {
    // The int is autoboxed, so the stored id is never null after this call.
    elementId = id;
  }

  /**
   * Returns a bounding box for this placeholder
   * @return the bounding box
   */
  public BoundingBox getBoundingBox() {
    return boundingBox;
  }

  /**
   * Sets the bounding box for this placeholder
   * @param boundingBox a bounding box
   */
  public void setBoundingBox(BoundingBox boundingBox) {

    // In DESIGN_MODE a box lying wholly off the page is silently ignored, while a partly visible
    // one is accepted. For example, x=800 is dropped, but x=-50 with width 100 is kept because its
    // right edge is at 50.
    if (Application.DESIGN_MODE) {
      if (boundingBox.getX() > PAGE_WIDTH || ((boundingBox.getX() + boundingBox.getWidth()) < 0) ||
          (boundingBox.getY() > PAGE_HEIGHT || ((boundingBox.getY() + boundingBox.getHeight()) < 0))) {
        return;
      }
    }
    this.boundingBox = boundingBox;
  }

  /**
   * Returns the angle in radian of this placeholder
   * @return the angle in radian
   */
  public double getAnglerad() {
    return getBoundingBox().getAngle();
  }

  /**
   * Helper function to test if two (possibly rotated) rect place holders overlap, taking into
   * account the decoration layers margins if any.
   * @param other placeHolder to compare with
   * @return true if rect place holders overlap
   */
  public boolean overlaps(PlaceHolder other) {

    BoundingBox thisBB = boundingBox;
    BoundingBox otherBB = other.boundingBox;

    Decorator thisDecorator = getDecorator();
    Decorator otherDecorator = other.getDecorator();

    if (thisDecorator != null) {
      // Expand current bb if it is outside page area
      thisBB = thisDecorator.constrainBoundingBox(thisBB);
    }
    if (otherDecorator != null) {
      otherBB = otherDecorator.constrainBoundingBox(otherBB);
    }

    // Grows the box by the decoration margins on every side. Box (10,20,100,50) with insets of 5
    // becomes (5,15,110,60).
    if (thisDecorator != null) {
      Insets insets = thisDecorator.getLayersMarginsInPixels(thisBB, 1);
      thisBB = new BoundingBox(
        thisBB.getX() - insets.left,
        thisBB.getY() - insets.top,
        thisBB.getWidth() + insets.left + insets.right,
        thisBB.getHeight() + insets.bottom + insets.top);
    }

    if (otherDecorator != null) {
      Insets insets = otherDecorator.getLayersMarginsInPixels(otherBB, 1);
      otherBB = new BoundingBox(
        otherBB.getX() - insets.left,
        otherBB.getY() - insets.top,
        otherBB.getWidth() + insets.left + insets.right,
        otherBB.getHeight() + insets.bottom + insets.top);
    }
    return thisBB.globalOverlaps(otherBB);
  }

  /**
   * Performs a per-field equality test to the specified object.
   * @param obj object to compare to
   * @return true if objects are equal with epsilon tolerance
   */
  public boolean isEqualWithEpsilon(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Any PlaceHolder subclass can compare equal. Ids must match exactly; only the boxes use the
    // epsilon.
    if (!(obj instanceof PlaceHolder)) {
      return false;
    }
    PlaceHolder other = (PlaceHolder) obj;
    return (elementId == null ? other.elementId == null : elementId.equals(other.elementId)) &&
      (boundingBox == null ? other.boundingBox == null : boundingBox.isEqualWithEpsilon(other.boundingBox));
  }

  public abstract Decorator getDecorator();

  public boolean isMoving ()
  {
    return isMoving;
  }

  public void setMoving (boolean newVal)
  {
    isMoving = newVal;
    
    // Stores a copy, so edits to boundingBox during the move leave the snapshot intact. Calling
    // this with true again replaces the snapshot with the current box.
    if (newVal) {
      // Save the original bb in case user presses escape
      this.initialBoundingBoxAtStartOfMove = new BoundingBox (this.boundingBox);
    }
    else {
      // Outside a move, getInitialBoundingBoxAtStartOfMove returns null.
      initialBoundingBoxAtStartOfMove = null;
    }       
  }
  
  public BoundingBox getInitialBoundingBoxAtStartOfMove () {
    return initialBoundingBoxAtStartOfMove;
  }
}
