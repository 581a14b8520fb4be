/*
 * Stores a serialization name and init data passed to init, and returns them unchanged from
 * getBuilderSerializationName and getInitData; the nested plugin Builder registers this class as
 * its product under a fixed name.
 */
package com.ixvitec.bookdesigner.plugins.missingdecoplaceholders.MissingCaptionDecoPlaceholder;

import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.IMissingDecorator;
import com.ixvitec.bookdesigner.plugins.datadriven.DataDrivenCaptionDecorator;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

public class MissingCaptionDecoPlaceHolder extends DataDrivenCaptionDecorator implements IMissingDecorator{

  private String initDataToPreserve;
  private String serializationNameToPreserve;

  // Expects exactly two strings: the serialization name and the init data to preserve
  public void init(Object... params){
    // Assertions are often disabled; then a non-string argument fails at the cast below and fewer
    // than two arguments throw ArrayIndexOutOfBoundsException.
    assert params.length == 2 && params[0] instanceof String && params[1] instanceof String;
    serializationNameToPreserve = (String) params[0];
    initDataToPreserve = (String) params[1];
  }

  @Override
  public String getBuilderSerializationName() {
    // Null until init runs; this is the preserved name, not the Builder's own serialization name.
    return serializationNameToPreserve;
  }

  public String getInitData(){
    return initDataToPreserve;
  }

  @PluginImplementation
  @Version(version = 5)
  public static class Builder extends Buildable.BuilderPluginImpl {

    private static final Class<? extends Buildable> PRODUCT_CLASS = MissingCaptionDecoPlaceHolder.class;

    /**
     * Should return class that is built by this Builder
     */
    public Class<? extends Buildable> getBuildableClass() {
      return PRODUCT_CLASS;
    }

    public String getSerializationName() {
      return "MissingCaptionPlaceHolder";
    }
  }
}
