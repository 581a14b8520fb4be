package com.ixvitec.bookdesigner.plugins.PhotoTitles.pt_plain;

import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;
import com.ixvitec.bookdesigner.plugins.datadriven.DataDrivenPhotoTitleDecorator;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

/**
 * Catalogue content of the catalogue stand-in (not part of the program): the plainest data-driven
 * photo-title decorator, served as plugins/repo/pt_plain/pt_plain.jar. Its data.json names one
 * blank placeholder asset. Its serialization name, the last segment of its package, is its
 * catalogue name.
 */
public class pt_plain extends DataDrivenPhotoTitleDecorator {

    @PluginImplementation
    @Version(version = 5)
    public static class Builder extends Buildable.BuilderPluginImpl implements PhotoTitleDecorator.Builder {

        private static final Class<? extends Buildable> PRODUCT_CLASS = pt_plain.class;

        @Override
        public Class<? extends Buildable> getBuildableClass() {
            return PRODUCT_CLASS;
        }
    }
}
