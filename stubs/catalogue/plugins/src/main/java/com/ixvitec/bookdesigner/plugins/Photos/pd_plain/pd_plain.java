package com.ixvitec.bookdesigner.plugins.Photos.pd_plain;

import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.datadriven.DataDrivenPhotoDecorator;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

/**
 * Catalogue content of the catalogue stand-in (not part of the program): the plainest data-driven
 * photo decorator, served as plugins/repo/pd_plain/pd_plain.jar. Its data.json names one blank
 * placeholder asset. Its serialization name, the last segment of its package, is its catalogue
 * name.
 */
public class pd_plain extends DataDrivenPhotoDecorator {

    @PluginImplementation
    @Version(version = 5)
    public static class Builder extends Buildable.BuilderPluginImpl implements PhotoDecorator.Builder {

        private static final Class<? extends Buildable> PRODUCT_CLASS = pd_plain.class;

        @Override
        public Class<? extends Buildable> getBuildableClass() {
            return PRODUCT_CLASS;
        }
    }
}
