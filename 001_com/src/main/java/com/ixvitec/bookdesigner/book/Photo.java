package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.enums.EnumBorder;
import com.ixvitec.bookdesigner.enums.EnumOrientation;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.gui.DTPhoto;
import com.ixvitec.bookdesigner.plugins.IDecoratorWantsShadow;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;
import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A reference to a photo.
 * 
 * <p>Photo can be framed (with an optional shadow) and use a custom decorator.</p>
 */
public class Photo extends PageElement {

  /** source file for image */
  private File file;
  /** crop and zoom data, one entry per holder aspect ratio */
  private final ArrayList<CropZoomData> cropZoomDataList; 

  private double outputDPI; // saved dpi for resolution info

  
  private boolean flipped = false;
  
  private boolean clipartMode;
  private boolean decoratorWantsShadow;
  
  private Map<String,String> metadata;
  
  /** Whether this photo is hidden in the photo tray in the left panel */
  private boolean hiddenInPhotoTray;

  // =====================================[ 
  // Data used when printing the book, but
  // invisible in GUI {{{

  /** file containing the rectangular mask of the photo (with fully transparent areas) */
  private File maskForPrint;
  /** file with all elements under the photo  */
  private File underlayForPrint;
  /** file with all elements over the photo  */
  private File overlayForPrint;
  /** offset to apply to underlays/overlays when printing */
  private Point layersOffsetForPrint;
  /** photo crop and decorator constrained bounding box */
  private BoundingBox decoratorConstrainedBoundingBoxForPrint;
  /** file with photo title decoration underlays  */
  private File titleUnderlayForPrint;
  /** file with photo title decoration overlays  */
  private File titleOverlayForPrint;
  /** offset to apply to title decorations underlays/overlays when printing */
  private Point titleLayersOffsetForPrint;
  /** DPI for layers pictures at printing time **/
  private double layersOutputDPIForPrint;
  // }}}=====================================]
  
  /**
   * return the crop/zoom data for the given aspect ratio,
   * creating a default entry if none exists yet.
   * @return
   */
  
  public CropZoomData getCropZoomData(double aspectRatio) {
    // Looking up crop data is not read-only: an aspect ratio with no entry gets a default one
    // appended, so getRelativeX, getImageWidth, isCropped and the other getters below can grow the
    // list.
    for( CropZoomData cZoomData : cropZoomDataList ) {
      if( Utilities.isSameAspectRatio(cZoomData.aspectRatio, aspectRatio)) {
        return cZoomData;
      }
    }
    // Default entry: no offset, zoom 1, and -1 width and height as the "not yet initialized" mark
    // that getImageWidth and getImageHeight replace with the holder size.
    CropZoomData newCZData = new CropZoomData(aspectRatio, 0., 0., -1,-1,1);
    cropZoomDataList.add(newCZData);
    return newCZData;
  }

  /**
   * return iterator over all crop/zoom data for this photo.
   * @return
   */
  
  public Iterator<CropZoomData> getCropZoomData() {
    return cropZoomDataList.iterator();
  }
  
 
  public Photo(int id, File file, double dpi, Map<String,String> metadata, boolean hiddenInPhotoTray) {
    super(id);
    this.file = file;
    this.outputDPI = dpi;
    this.hiddenInPhotoTray = hiddenInPhotoTray;

    cropZoomDataList = new ArrayList<CropZoomData>(10);     
    // The caller's map is copied, so later changes to it do not reach this photo; a null map
    // becomes an empty one, so metadata is never null.
    this.metadata = (metadata == null) ? (new HashMap<String,String>()) : (new HashMap<String,String>(metadata));
  }
  
  
  public Photo(int id, File file, 
      File maskForPrint, File underlayForPrint, File overlayForPrint, Point layersOffsetForPrint, BoundingBox decoratorConstrainedBoundingBoxForPrint,
      File titleUnderlayForPrint, File titleOverlayForPrint, Point titleLayersOffsetForPrint,
      double dpi, double layersDpi, boolean clipartMode, boolean decoratorWantsShadow, Map<String,String> metadata, boolean hiddenInPhotoTray) {
    this(id, file, dpi, metadata, hiddenInPhotoTray);
    
    this.maskForPrint = maskForPrint;
    this.underlayForPrint = underlayForPrint;
    this.overlayForPrint = overlayForPrint;
    this.layersOffsetForPrint = layersOffsetForPrint;
    this.decoratorConstrainedBoundingBoxForPrint = decoratorConstrainedBoundingBoxForPrint;
    this.titleUnderlayForPrint = titleUnderlayForPrint;
    this.titleOverlayForPrint = titleOverlayForPrint;
    this.titleLayersOffsetForPrint = titleLayersOffsetForPrint;
    this.layersOutputDPIForPrint = layersDpi;
    this.clipartMode = clipartMode;
    this.decoratorWantsShadow = decoratorWantsShadow;
    
  }
  
  /**
   * this constructor is used for a list of photos not yet bound to a given page element,
   * It is needed to be able to recompute layouts/engine rules.
   *
   */
  public Photo(PlaceHolder placeHolder, File file) {
    // The holder's element id becomes the photo id, with 300 dpi, no metadata and the photo
    // visible in the tray.
    this(placeHolder.getElementId().intValue(),file,300.,null,false);
    this.setPlaceHolder(placeHolder);
  }

  /**
   * Creates a scaled copy of the given photo.
   * Only geometry related data are scaled.
   * @param srcPhoto the source photo
   * @param scale the scale factor
   */
  public Photo(Photo srcPhoto, double scale) {
    super(srcPhoto, scale);
    file = srcPhoto.file;
    flipped = srcPhoto.flipped;
    hiddenInPhotoTray = srcPhoto.hiddenInPhotoTray;
    if( srcPhoto.getMetadata() == null ) {
      metadata = new HashMap<String,String>();
    } else {
      metadata = new HashMap<String,String>(srcPhoto.getMetadata());
    }
    cropZoomDataList = new ArrayList<CropZoomData>(10);
    // Offsets and image size scale with the holder, but the zoom factor does not, so the crop
    // looks the same at the new size.
    for( CropZoomData czData : srcPhoto.cropZoomDataList ) {
      cropZoomDataList.add(new CropZoomData(czData.aspectRatio,
          scale * czData.relativex, scale * czData.relativey, scale * czData.imageWidth, scale * czData.imageHeight, czData.zoomFactor));
    }
    
    // The same pixels cover a scaled area, so dpi moves inversely: 300 dpi at scale 0.5 gives 600.
    this.outputDPI = srcPhoto.outputDPI / scale; // dpi is adjusted as the image dimension is scaled
    
    clipartMode = srcPhoto.clipartMode;
    decoratorWantsShadow = srcPhoto.decoratorWantsShadow;
    
    // Print files and offset points are shared with the source, not scaled; only the bounding box
    // and the layers dpi follow the scale.
    maskForPrint = srcPhoto.maskForPrint;
    underlayForPrint = srcPhoto.underlayForPrint;
    overlayForPrint = srcPhoto.overlayForPrint;
    titleUnderlayForPrint = srcPhoto.titleUnderlayForPrint;
    titleOverlayForPrint = srcPhoto.titleOverlayForPrint;
    layersOffsetForPrint = srcPhoto.layersOffsetForPrint;
    titleLayersOffsetForPrint = srcPhoto.titleLayersOffsetForPrint;
    decoratorConstrainedBoundingBoxForPrint = srcPhoto.decoratorConstrainedBoundingBoxForPrint == null ? null : new BoundingBox(srcPhoto.decoratorConstrainedBoundingBoxForPrint, scale);
    layersOutputDPIForPrint = srcPhoto.layersOutputDPIForPrint / scale; // same
  }

  /**
   * Create an unscaled copy of the given photo, bound to the given page
   * and holder, with the given decorators set on the holder.
   * @param fakePhotoHolder
   * @return
   */
  public static Photo createFakePhoto(Photo originalPhoto, Page page, 
      PhotoHolder fakePhotoHolder, PhotoDecorator fakeDecorator, PhotoTitleDecorator fakeTitleDecorator) {
    // A scale of 1.0 makes a plain copy, so the source keeps its own page, holder and crop list.
    Photo fakePhoto = new Photo(originalPhoto, 1.0);
    fakePhoto.setPage(page);
    fakePhoto.setPlaceHolder(fakePhotoHolder);
    // decorators are stored on the holder, not on the photo
    fakePhotoHolder.setDecorator(fakeDecorator);
    fakePhotoHolder.setTitleDecorator(fakeTitleDecorator);
    return fakePhoto;
  }

  @Override
  public PageElement getScaledCopy(double scale) {
    return new Photo(this, scale);
  }

  /**
   * compare dtphoto with associated properties.
   * @param dtphoto
   * @return
   */
  public boolean equals (DTPhoto dtphoto) {
    // Only the file is compared, by reference, not with File.equals; this overloads equals rather
    // than overriding Object.equals.
    if( file != dtphoto.getFile() ){
      return false;
    }
    return true;
  }
  
  public void set( Photo pSource ) {
    // Ratio of this photo's size to the source's: a width of 200 against a source width of 100
    // doubles the copied x offsets and widths.
    double scalex = getWidth()  / pSource.getWidth();
    double scaley = getHeight() / pSource.getHeight();
    // Cleared first so entries for aspect ratios the source lacks do not survive.
    cropZoomDataList.clear();
    for(CropZoomData czData : pSource.cropZoomDataList) {
      setRelativeLocation( czData.aspectRatio,
          czData.relativex * scalex, czData.relativey * scaley, czData.imageWidth * scalex, czData.imageHeight * scaley, czData.zoomFactor );
    }
    
    outputDPI = pSource.outputDPI;
    
    clipartMode = pSource.clipartMode;
    decoratorWantsShadow = pSource.decoratorWantsShadow;
    flipped = pSource.flipped; 
    // Runs after the crop data is copied; a null source file clears that data again and the change
    // event fires either way.
    setFile(pSource.file);
    
    maskForPrint = pSource.maskForPrint;
    underlayForPrint = pSource.underlayForPrint;
    overlayForPrint = pSource.overlayForPrint;
    layersOffsetForPrint = pSource.layersOffsetForPrint;
    decoratorConstrainedBoundingBoxForPrint = pSource.decoratorConstrainedBoundingBoxForPrint;
    titleUnderlayForPrint = pSource.titleUnderlayForPrint;
    titleOverlayForPrint = pSource.titleOverlayForPrint;
    titleLayersOffsetForPrint = pSource.titleLayersOffsetForPrint;
    layersOutputDPIForPrint = pSource.layersOutputDPIForPrint;
    
    // Relies on the source's metadata being non-null, which every constructor here ensures.
    metadata = new HashMap<String,String>(pSource.getMetadata());   
 }
  
  /**
   * replace photo with associated properties.
   * @param photo
   */
  public void set( DTPhoto photo ) {
    // Offsets from the tray photo are fractions of the photo size: x = 0.1 on a width of 500 gives
    // 50. This is the inverse of getCropOffsets.
    hiddenInPhotoTray = false;
    cropZoomDataList.clear();
    DTPhoto.Offset[] physicalOffsets = photo.getCropOffsets();
    if( physicalOffsets != null ) {
      // Walks backwards, so if two offsets share an aspect ratio, the earlier one in the array is
      // written last and wins.
      for( int i = physicalOffsets.length; --i >= 0; ) {
        setRelativeLocation(
            physicalOffsets[i].aspectRatio,
            physicalOffsets[i].x * getWidth(), physicalOffsets[i].y * getHeight(),
            physicalOffsets[i].w * getWidth(), physicalOffsets[i].h * getHeight(),
            physicalOffsets[i].zoom
            );
      }
    }
    setFile( photo.getFile());
  }
  
  /**
   * Modify the photo file.
   * @param file The new image file
   */
  public void setFile(File file) {
    this.file = file;
    // With no image the crop data has no meaning, so it is dropped; the change event is sent even
    // when the file is unchanged.
    if( file == null) {
      cropZoomDataList.clear();
    }
    elementChanged(new BookChangedEvent.Hint(BookChangedEvent.Kind.PHOTO_SET_FILE));
  }

  /**
   * @return the file
   */
  public File getFile() {
    return file;
  }

  public EnumOrientation getPlaceHolderOrientation() {
    // A square holder counts as portrait, the same rule as PhotoHolder.setBoundingBox.
    return getWidth() > getHeight() ? EnumOrientation.LANDSCAPE : EnumOrientation.PORTRAIT;
  }
  
  public double getPlaceHolderAspectRatio() {
    return getWidth() / getHeight();
  }

  /**
   * @return the fullBleed
   */
  public boolean isFullBleed() {
    // Requires the placeholder to be a PhotoHolder and non-null, or the cast or call throws.
    return ((PhotoHolder)this.placeHolder).isFullBleed();
  }

  /**
   * @return the crosspage
   */
  public boolean isCrosspage() {
    return ((PhotoHolder)this.placeHolder).isCrosspage();
  }

  /**
   * @return the crop offsets
   * Warning, crop data relativex/relativey in photo coordinates (not physical page).
   */
  public DTPhoto.Offset[] getCropOffsets() {
    // crop data are stored in photo dimensions, so they are
    // divided by the photo width/height to get relative offsets
    DTPhoto.Offset[] physicalOffsets = new DTPhoto.Offset[cropZoomDataList.size()];
    // Divides by the current size, so offsets stay valid if the photo is later resized and
    // restored through set(DTPhoto).
    int ii = 0;
    for(CropZoomData czData : cropZoomDataList) {
      physicalOffsets[ii++] = new DTPhoto.Offset(czData.aspectRatio,
          czData.relativex / getWidth(), czData.relativey / getHeight(),
          czData.imageWidth / getWidth(), czData.imageHeight / getHeight(),
          czData.zoomFactor);
    }
    return physicalOffsets;
  }
  
  /**
   * return relative x coordinate for this aspect ratio
   */
  public double getRelativeX(double aspectRatio) {
    return getCropZoomData(aspectRatio).relativex;
  }
  
  /**
   * return relative y coordinate for this aspect ratio
   */
  public double getRelativeY(double aspectRatio) {
    return getCropZoomData(aspectRatio).relativey;
  }
  
  @Override
  public BoundingBox getBoundingBox() {
    // The decorator may shrink the box to leave room for borders; without one the plain element
    // box is returned.
    BoundingBox realBB = super.getBoundingBox();
    PhotoDecorator decorator = getDecoratorToApply();
    if (decorator != null) {
      // optional cropping due to added borders
      return decorator.constrainBoundingBox(realBB);
    } else {
      return realBB;
    }
  }

  /**
   * return relative image width for this aspect ratio
   */
  public double getImageWidth(double aspectRatio) {
    double wx = getCropZoomData(aspectRatio).imageWidth;
    // Any width of zero or less is treated as unset, which covers the -1 default.
    return (wx <= 0) ? (getWidth()) :(wx); // default if not yet initialized
  }
  
  /**
   * return relative image height for this aspect ratio
   */
  public double getImageHeight(double aspectRatio) {
    double wx = getCropZoomData(aspectRatio).imageHeight;
    return (wx <= 0) ? (getHeight()) :(wx); // default if not yet initialized
  }
  
  /**
   * return zoom factor for this aspect ratio
   */
  public double getZoomFactor(double aspectRatio) {
    return getCropZoomData(aspectRatio).zoomFactor;
  }
  
  /**
   * One entry per aspect ratio, matched within Utilities.isSameAspectRatio: an existing entry is
   * updated in place, otherwise one is appended.
   */
  public void setRelativeLocation(double aspectRatio, double relativex, double relativey, double imageWidth, double imageHeight, double zoomFactor) {
    for( CropZoomData cZoomData : cropZoomDataList ) {
      if( Utilities.isSameAspectRatio(cZoomData.aspectRatio, aspectRatio)) {
        cZoomData.relativex = relativex;
        cZoomData.relativey = relativey;
        cZoomData.imageWidth = imageWidth;
        cZoomData.imageHeight = imageHeight;
        cZoomData.zoomFactor = zoomFactor;
        return;
      }
    }
    cropZoomDataList.add(new CropZoomData(aspectRatio, relativex, relativey, imageWidth, imageHeight, zoomFactor));
  }

  public void setRelativeDimension(double aspectRatio, double imageWidth, double imageHeight) {
    for( CropZoomData cZoomData : cropZoomDataList ) {
      if( Utilities.isSameAspectRatio(cZoomData.aspectRatio, aspectRatio)) {
        cZoomData.imageWidth = imageWidth;
        cZoomData.imageHeight = imageHeight;
        return;
      }
    }
    // A new entry made here starts with zero offsets and zoom 1.
    cropZoomDataList.add(new CropZoomData(aspectRatio, 0, 0, imageWidth, imageHeight, 1));
  }

  /*
   * Returns true if this photo has been cropped
   */
  public boolean isCropped(double aspectRatio, double imageAspectRatio) {
    // According to crop and imageAspectRatio
    return (
        (getRelativeX(aspectRatio) != 0) ||
        (getRelativeY(aspectRatio) != 0) ||
        (getZoomFactor(aspectRatio) != 1.) ||
        (imageAspectRatio == -1) || // new photo
        (!Utilities.isSameAspectRatio(
            aspectRatio,
            imageAspectRatio
            ))
        );
  }

  /**
   * Same as the overload above but with a caller-chosen tolerance for the aspect ratio match; -1
   * for the image ratio marks a new photo, always reported as cropped.
   */
  public boolean isCropped(double aspectRatio, double imageAspectRatio, double eps) {
    // According to crop and imageAspectRatio
    
    return (
        (getRelativeX(aspectRatio) != 0) ||
        (getRelativeY(aspectRatio) != 0) ||
        (getZoomFactor(aspectRatio) != 1.) ||
        (imageAspectRatio == -1) || // new photo
        (!Geometry.equalsWithEpsilon(
            aspectRatio,
            imageAspectRatio, eps))
        );
  }


  public double getOutputDPI() {
    return outputDPI;
  }

  public void flip() {
    flipped = !flipped;
  }

  public boolean isFlipped() {
    return flipped;
  }

  /**
   * Whether this photo is in clipart mode.
   * @return true if the photo itself is in clipart mode, or its
   * holder uses a clipart decorator; else false.
   */
  public boolean isClipartMode() {
    // Only a true flag on the photo wins; a false flag defers to the holder's decorator.
    if( clipartMode ) {
      // use photo physical clipart mode attribute if defined
      return true;
    } else if( placeHolder != null ) {
      // else if photo is inside a placeholder, then placeholder determines
      // whether this photo is in clipart mode.
      return ((PhotoHolder)placeHolder).isClipartMode();
    } else {
      return false;
    }
  }

  /**
   * Determine if photo decorator wants the drop shadow effect.
   * 
   * @return true if photo must be have an outer shadow
   */
  public boolean decoratorWantsShadow() {
    // As with clipart mode, only a true flag on the photo overrides the holder's decorator.
    if( decoratorWantsShadow ) {
      // use photo physical attributes if defined
      return true;
    } else if( placeHolder != null ) {
      // else if photo is inside a placeholder, then the holder's decorator
      // determines whether this photo gets a shadow.
      PhotoDecorator photoDecorator = ((PhotoHolder)placeHolder).getDecorator();
      if( photoDecorator != null && photoDecorator instanceof IDecoratorWantsShadow ) {
        return ((IDecoratorWantsShadow) photoDecorator).wantsShadow();
      }
    }
    
    return false;
  }
  /**
   * @return the metadata
   */
  public Map<String, String> getMetadata() {
    // Returns the live map, so callers' edits change this photo's metadata.
    return metadata;
  }
  
  public boolean isHiddenInPhotoTray() {
    return hiddenInPhotoTray;
  }


  public void setHiddenInPhotoTray(boolean hiddenInPhotoTray) {
    this.hiddenInPhotoTray = hiddenInPhotoTray;
  }
  
  @Override
  public boolean isEmpty() {
    return file == null;
  }

  public EnumBorder getBorder() {
    // Border and shadow come from the page, so a photo without a page throws here.
    return getPage().getPhotosBorder();
  }

  public EnumPageShadow getShadow() {
    return getPage().getShadow();
  }
  
  /**
   * Returns the photo decorator which should apply to this photo,
   * or null if no particular decorator should be used.
   * The decorator can either be defined for the placeholder (first priority),
   * or the page (second priority).
   * @see #getDecorator
   */
  public PhotoDecorator getDecoratorToApply() {
    // The holder's decorator comes first, then the page's; with no holder no decorator applies,
    // even if the page has one.
    if( placeHolder != null ) {
      PhotoDecorator photoDecorator = ((PhotoHolder)placeHolder).getDecorator();
      if( photoDecorator != null ) {
        return photoDecorator;
      } else if( getPage() != null ) {
        return getPage().getPhotosDecorator();
      } else {
        return null;
      }
    } else {
      return null;
    }
  }
  
  /**
   * Returns the photo decorator defined on the holder of this photo.
   * @see #getDecoratorToApply
   */
  public PhotoDecorator getDecorator() {
    // Unlike getDecoratorToApply, this never falls back to the page decorator.
    if( placeHolder != null ) {
      return ((PhotoHolder) placeHolder).getDecorator();
    } else {
      return null;
    }
  }
  
  /**
   * Returns the photo title decorator defined on the holder of
   * this photo.
   */
  public PhotoTitleDecorator getTitleDecorator() {
    if( placeHolder != null ) {
      return ((PhotoHolder) placeHolder).getTitleDecorator();
    } else {
      return null;
    }
  }
  
  public double getLayersOutputDPI() {
    PhotoDecorator decorator = getDecoratorToApply();
    if (decorator != null) {
      return decorator.getLayersOutputDPI();
    } else {
      return Application.getDefaultDpiForDecoratorsPrintOutput();
    }
  }

  // ==================[ Data used when printing the book, but invisible in GUI
  public double getLayersOutputDPIForPrint() {
    return layersOutputDPIForPrint;
  }
  
  public File getMaskForPrint() {
    return maskForPrint;
  }
  public File getUnderlayForPrint() {
    return underlayForPrint;
  }
  public File getOverlayForPrint() {
    return overlayForPrint;
  }
  public Point getLayersOffsetForPrint() {
    return layersOffsetForPrint;
  }
  public BoundingBox getDecoratorConstrainedBoundingBoxForPrint() {
    // The fallback is the unconstrained element box, not the decorator-constrained getBoundingBox.
    if( decoratorConstrainedBoundingBoxForPrint != null ) {
      return decoratorConstrainedBoundingBoxForPrint;
    } else {
      return super.getBoundingBox();
    }
  }
  public double getXForPrint() {
    return getDecoratorConstrainedBoundingBoxForPrint().getX();
  }
  public double getYForPrint() {
    return getDecoratorConstrainedBoundingBoxForPrint().getY();
  }
  public double getWidthForPrint() {
    return getDecoratorConstrainedBoundingBoxForPrint().getWidth();
  }
  public double getHeightForPrint() {
    return getDecoratorConstrainedBoundingBoxForPrint().getHeight();
  }
  public double getAngleForPrint() {
    return getDecoratorConstrainedBoundingBoxForPrint().getAngle();
  }
  public File getTitleUnderlayForPrint() {
    return titleUnderlayForPrint;
  }
  public File getTitleOverlayForPrint() {
    return titleOverlayForPrint;
  }
  public Point getTitleLayersOffsetForPrint() {
    return titleLayersOffsetForPrint;
  }
}
