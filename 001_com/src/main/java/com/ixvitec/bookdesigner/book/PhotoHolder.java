package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.enums.EnumOrientation;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.ClipartDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;

/**
 * Placeholder for a photo.
 * 
 * The constraints applied to photos can be configured.
 * For example :
 *  - must be fullbleed
 *  - must occupy a full spread (left + right)
 *  
 */

public class PhotoHolder extends PlaceHolder {

  private EnumOrientation orientation;

  /** if is true the photo needs to be outside borders*/
  private boolean fullBleed;
  /** if is true the photos needs to be on two pages*/
  private boolean crosspage;

  // if not null, the decorator applied to photos
  private PhotoDecorator decorator;

  // if not null, the title decorator applied to photos 
  private PhotoTitleDecorator titleDecorator;

  public PhotoHolder(int id, BoundingBox bbox, EnumOrientation orientation, boolean fullBleed, boolean crosspage,
      PhotoDecorator photoDecorator, PhotoTitleDecorator titleDecorator) {
    super(id, bbox);
    this.orientation = orientation;
    this.fullBleed = fullBleed;
    this.crosspage = crosspage;
    decorator = photoDecorator;
    this.titleDecorator = titleDecorator;
    
    // Checked after the fields are assigned, so a null orientation still throws before the holder
    // can be used.
    if (orientation == null) {
      throw new IllegalArgumentException("photo holder orientation not defined");
    }
  }

  /**
   * Creates a scaled copy of the given holder.
   * Only geometry related data are scaled.
   * @param srcHolder the source holder
   * @param scale the scale factor
   */
  public PhotoHolder(PhotoHolder srcHolder, double scale) {
    super(srcHolder, scale);

    orientation = srcHolder.orientation;
    fullBleed = srcHolder.fullBleed;
    crosspage = srcHolder.crosspage;
    
    // The decorator is rebuilt from its init data by its builder, so the copy never shares a
    // decorator instance with the source; decorators are not scaled.
    if ( srcHolder.decorator != null ) {
      String initData = srcHolder.decorator.getInitData();
      Buildable newDeco = srcHolder.decorator.getBuiltBy().build(initData);
      this.decorator = (PhotoDecorator) newDeco;
    }
    
    if ( srcHolder.titleDecorator != null ) {
      String initData = srcHolder.titleDecorator.getInitData();
      Buildable newDeco = srcHolder.titleDecorator.getBuiltBy().build(initData);
      this.titleDecorator = (PhotoTitleDecorator) newDeco;
    }
  }

  @Override
  public PlaceHolder getScaledCopy(double scale) {
    return new PhotoHolder(this, scale);
  }

  public boolean isPortrait() {
    return orientation == EnumOrientation.PORTRAIT;
  }

  public boolean isLandscape() {
    return orientation == EnumOrientation.LANDSCAPE;
  }
  /**
   * @return the fullBleed
   */
  public boolean isFullBleed() {
    return fullBleed;
  }

  /**
   * @param fullBleed the fullBleed to set
   */
  public void setFullBleed(boolean fullBleed) {
    this.fullBleed = fullBleed;
  }

  /**
   * @return the crosspage
   */
  public boolean isCrosspage() {
    return crosspage;
  }

  /**
   * Decorators take no part in equality; two holders with the same geometry and flags are equal
   * whatever decorators they carry.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof PhotoHolder)) {
      return false;
    }

    PhotoHolder other = (PhotoHolder) obj;
    return super.equals(other) &&
    (orientation == null ? other.orientation == null : orientation.equals(other.orientation)) &&
    fullBleed == other.fullBleed &&
    crosspage == other.crosspage;
  }


  @Override
  public PhotoDecorator getDecorator() {
    return decorator;
  }

  public void setDecorator(PhotoDecorator decorator) {
    this.decorator = decorator;
  }

  public PhotoTitleDecorator getTitleDecorator() {
    return titleDecorator;
  }

  public void setTitleDecorator(PhotoTitleDecorator titleDecorator) {
    this.titleDecorator = titleDecorator;
  }

  /**
   * If a decorator is defined for the photo, determines if this decoration
   * is a ClipartDecorator
   */
  public boolean isClipartMode() {
    PhotoDecorator photoDecorator = getDecorator();
    if( photoDecorator != null ) {
      // Clipart mode depends on the ClipartDecorator annotation on the decorator's runtime class,
      // not on any decorator state.
      return (photoDecorator.getClass().getAnnotation(ClipartDecorator.class)) != null;
    } else {
      return false;
    }
  }

  @Override
  public void setBoundingBox(BoundingBox boundingBox) {
    super.setBoundingBox(boundingBox);

    // Orientation is kept in step with the box; a square box counts as portrait.
    if (boundingBox.getWidth() > boundingBox.getHeight()) {
      orientation = EnumOrientation.LANDSCAPE;
    } else {
      orientation = EnumOrientation.PORTRAIT;
    }
  }




}
