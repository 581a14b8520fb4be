/*
 * Base for photo-title decorators without a mask: hasMask reports false, and the final getMask
 * returns null and cannot be overridden.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.book.BoundingBox;

import java.awt.image.BufferedImage;

public abstract class PhotoTitleDecorator extends Decorator
    implements IDecoratorTextHistory {
  @Override
  public boolean hasMask() {
    return false;
  }

  @Override
  public final BufferedImage getMask(BoundingBox placeHolderBB,
      double pixelPerPointScale, boolean isPrintingMode) {
    return null;
  }

  public static interface Builder extends Decorator.Builder {}
}
