/*
 * Base for photo decorators that supplies default UI and text-history hooks: it gives no UI panel,
 * keeps no texts and ignores any suggestions it is sent.
 */
package com.ixvitec.bookdesigner.plugins;

public abstract class PhotoDecorator extends Decorator
    implements IDecoratorUI, IDecoratorTextHistory {
  public static final String PAGE_PHOTO_BORDER_CATEGORY = "page-photo-borders";

  public PhotoDecorator() {}

  @Override
  public DecoratorUIPanel getUI() {
    return null;
  }

  @Override
  public String[] getTextsHistory() {
    return null;
  }

  @Override
  public void setTextsHistory(String[] textsSuggestions) {

  }

  public static interface Builder extends Decorator.Builder {}
}
