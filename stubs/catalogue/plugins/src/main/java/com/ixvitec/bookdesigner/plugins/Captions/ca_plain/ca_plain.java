package com.ixvitec.bookdesigner.plugins.Captions.ca_plain;

import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.CaptionDecorator;
import com.ixvitec.bookdesigner.plugins.datadriven.DataDrivenCaptionDecorator;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

/**
 * Catalogue content of the catalogue stand-in (not part of the program): the plainest data-driven
 * caption decorator, served as plugins/repo/ca_plain/ca_plain.jar. Its data.json names one blank
 * placeholder asset. Its serialization name, the last segment of its package, is its catalogue
 * name.
 */
public class ca_plain extends DataDrivenCaptionDecorator {

    @PluginImplementation
    @Version(version = 5)
    public static class Builder extends Buildable.BuilderPluginImpl implements CaptionDecorator.Builder {

        private static final Class<? extends Buildable> PRODUCT_CLASS = ca_plain.class;

        @Override
        public Class<? extends Buildable> getBuildableClass() {
            return PRODUCT_CLASS;
        }
    }
}
