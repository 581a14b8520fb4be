package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.enums.EnumVertAlignment;

import java.awt.Color;

/**
 * used for storing a font-style saved from the current book, and applying it back
 * to another Font element in the current book
 * @see TextEditorPopup
 */
public class TextAttr {
  public String fontname;
  public int fontsize;
  public Color fontcolor;
  public int alignment;
  public EnumVertAlignment alignmentv;
  public BasicCaption.BoxAttr boxAttr;

  public TextAttr(String fontname_, int fontsize_, Color fontcolor_, int alignment_, EnumVertAlignment alignmentv_, BasicCaption.BoxAttr boxAttr_) {
    this.fontname = fontname_;
    this.fontsize = fontsize_;
    this.fontcolor = fontcolor_;
    this.alignment = alignment_;
    this.alignmentv = alignmentv_;
    if (boxAttr_ != null) {
      // Copied, so later changes to the argument's box attributes do not alter the saved style.
      this.boxAttr = new BasicCaption.BoxAttr(boxAttr_.color, boxAttr_.blackOutline);
    } else {
      this.boxAttr = null;
    }
  }

  public TextAttr(BasicCaption caption) {
    this.fontname = caption.getFontName();
    this.fontsize = caption.getFontSize();
    this.fontcolor = caption.getColor();
    this.alignment = caption.getAlignment();
    this.alignmentv = caption.getVertAlignment();
    // Stores whatever getBoxAttr returns, without copying it here.
    this.boxAttr = caption.getBoxAttr();
  }
}
