/*
 * Sets up a caption component that shows plain text. Each constructor leads to the first one,
 * which passes everything to the superclass, names the component after the element id and sets the
 * content type to plain text. The others then set the given text, and the shortest passes a null
 * background image. Page number and element id come straight from the page element.
 */
package com.ixvitec.bookdesigner.gui.texteditor;

import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.gui.ClickListener;

import java.awt.Color;
import java.awt.image.BufferedImage;

/** The BasicCaptionUI displays plain text */
public abstract class BasicCaptionUI extends CaptionUI {
   public BasicCaptionUI(ClickListener clickListener, PageElement pageElement, double scale, Color pageColor, boolean alignOnTop, int mirrorWidth, boolean neverDisplayBorder, BufferedImage backgroundImage) {
      super(clickListener, pageElement, scale, pageColor, alignOnTop, mirrorWidth, neverDisplayBorder, backgroundImage);
      // This relies on the superclass constructor having set the inherited pageElement field,
      // because getElementId reads it.
      setName("BasicCaptionUI_ID" + getElementId());
      setContentType("text/plain");
   }

   public BasicCaptionUI(ClickListener clickListener, PageElement pageElement, double scale, String text, Color pageColor, boolean alignOnTop, int mirrorWidth, boolean neverDisplayBorder, BufferedImage backgroundImage) {
      this(clickListener, pageElement, scale, pageColor, alignOnTop, mirrorWidth, neverDisplayBorder, backgroundImage);
      // The text is applied only after the chained constructor has set the plain-text content
      // type.
      setText(text);
   }

   public BasicCaptionUI(ClickListener clickListener, PageElement pageElement, double scale, String text, Color pageColor, boolean alignOnTop, int mirrorWidth, boolean neverDisplayBorder) {
      this(clickListener, pageElement, scale, text, pageColor, alignOnTop, mirrorWidth, neverDisplayBorder, null);
   }

   protected String getClickHereToEnterText() {
      // The prompt is the text-only variant, since this component offers no styling.
      return CLICK_HERE_TO_ENTER_TEXT_ONLY;
   }

   protected String getTextStyle() {
      return ""; // There is no style to worry about here. Just text.
   }

   public int getPageNumber() {
      return pageElement.getPageNumber();
   }

   public int getElementId() {
      return pageElement.getElementId();
   }
}
