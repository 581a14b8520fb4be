/*
 * Stands in as a photo title decorator that keeps two strings passed to init and reports them back
 * unchanged as its builder serialization name and init data. Its nested Builder is a plugin whose
 * product class is this placeholder.
 */
package com.ixvitec.bookdesigner.plugins.missingdecoplaceholders.MissingPhotoTitleDecoPlaceholder;

import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.IMissingDecorator;
import com.ixvitec.bookdesigner.plugins.datadriven.DataDrivenPhotoTitleDecorator;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

public class MissingPhotoTitleDecoPlaceHolder extends DataDrivenPhotoTitleDecorator implements IMissingDecorator {

    private String initDataToPreserve;
    private String serializationNameToPreserve;

    @Override
    public void init(Object... args) {
        // We know we expect two strings
        assert (args.length == 2) && (args[0] instanceof String) && (args[1] instanceof String);

        // Order matters: the first argument is the serialization name, the second the init data.
        this.serializationNameToPreserve = (String) args[0];
        this.initDataToPreserve = (String) args[1];
    }

    @Override
    public String getBuilderSerializationName() {
        // Returns the preserved name rather than the Builder's own name, and null before init
        // runs.
        return this.serializationNameToPreserve;
    }

    @Override
    public String getInitData() {
        return this.initDataToPreserve;
    }

    @PluginImplementation
    @Version(version = 5)
    public static class Builder extends BuilderPluginImpl {

        private static final Class<? extends Buildable> PRODUCT_CLASS = MissingPhotoTitleDecoPlaceHolder.class;

        @Override
        public Class<? extends Buildable> getBuildableClass() {
            return PRODUCT_CLASS;
        }

        @Override
        public String getSerializationName() {
            return "MissingPhotoTitleDecoPlaceHolder";
        }
    }

}
