/*
 * Stands in for a photo decorator that was saved under some serialization name and init data, and
 * hands both back unchanged so saving writes out what was read. Call init first; until then both
 * getters return null. The nested Builder plugin produces this class under a single fixed name.
 */
package com.ixvitec.bookdesigner.plugins.missingdecoplaceholders.MissingPhotoDecoPlaceholder;

import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.IMissingDecorator;
import com.ixvitec.bookdesigner.plugins.datadriven.DataDrivenPhotoDecorator;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

public class MissingPhotoDecoPlaceHolder extends DataDrivenPhotoDecorator implements IMissingDecorator {

    /**
     * Set only by init and returned by getBuilderSerializationName in place of the Builder's fixed
     * name.
     */
    private String serializationNameToPreserve;
    private String initDataToPreserve;




    /** Keeps the original serialization name and init data so they can be written back unchanged. */
    @Override
    public void init(Object... args) {
        // This check runs only with assertions enabled; otherwise wrong argument types fail at the
        // casts and fewer than two arguments fail on indexing.
        assert args.length == 2 && args[0] instanceof String && args[1] instanceof String;

        this.serializationNameToPreserve = (String) args[0];
        this.initDataToPreserve = (String) args[1];

    }

    @Override
    public String getBuilderSerializationName() {
        return this.serializationNameToPreserve;
    }




    @Override
    public String getInitData() {
        return initDataToPreserve;
    }

    @Override
    public boolean constrainsBoundingBoxToFixedRatio() {
        // Returning false leaves the bounding box free to change its width-to-height ratio.
        return false;
    }






    @PluginImplementation
    @Version(version = 5)
    public static class Builder extends Buildable.BuilderPluginImpl {
        private static final Class<? extends Buildable> PRODUCT_CLASS = MissingPhotoDecoPlaceHolder.class;



        @Override
        public Class<? extends Buildable> getBuildableClass() {
            return PRODUCT_CLASS ;
        }


        @Override
        public String getSerializationName() {
            /** VERY IMPORTANT SPECIAL CASE FOR MISSING DECORATORS, THE SERIALIZATION NAME CAN VARY !!! */
            return "MissingPhotoDecoPlaceHolder";
        }
    }
}
