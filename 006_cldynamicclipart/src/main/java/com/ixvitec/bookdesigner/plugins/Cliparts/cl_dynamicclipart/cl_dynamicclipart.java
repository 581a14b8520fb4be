/*
 * Turns a png in the plugins' dynamic-assets folder into a clipart decorator. When a png name is
 * set and dynamic assets are being loaded, init resolves the file. Outside Tomcat mode it
 * downloads the file again from the plugins repository if the file or its _4 sibling is missing.
 * It then rebuilds the decorator data from the png through a JSON copy. The nested data class
 * points the image assets at the png and its _2/_4 variants, applies hints encoded in the file
 * name and records image sizes. At render time, images are read from the dynamic-assets folder
 * first, and the overlay can be flipped horizontally.
 */
package com.ixvitec.bookdesigner.plugins.Cliparts.cl_dynamicclipart;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.ClipartDecorator;
import com.ixvitec.bookdesigner.plugins.IDecoratorWantsShadow;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PluginsConfig;
import com.ixvitec.bookdesigner.plugins.datadriven.Data;
import com.ixvitec.bookdesigner.plugins.datadriven.DataDrivenPhotoDecorator;
import com.ixvitec.bookdesigner.plugins.uservaluesexchange.UserData;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;
import com.ixvitec.util.Stopwatch;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

import org.apache.log4j.Logger;

/**
 * A decorator driven by a config json file, for clipart images generated from (naked) png images
 */
@ClipartDecorator
public class cl_dynamicclipart extends DataDrivenPhotoDecorator implements IDecoratorWantsShadow {
    private static final Logger logger = Log.getLogger();
    /**
     * Equals 20000; it is passed as the connection timeout to FileUtilities.downloadFile, with
     * READ_TIMEOUT (60000) as the read timeout.
     */
    private static final int CONNECTION_TIMEOUT = 20 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;

    /**
     * This name is serialized, unlike pngFile. It is also used by wantsShadow and by the image
     * cache key.
     */
    private String pngFileName;
    /**
     * Excluded from JSON and rebuilt in init from pngFileName and the dynamic-assets path.
     */
    @JsonSerializer.Exclude
    private File pngFile;

    @Override
    public void init() {
        super.init();
        // With no png name, or when dynamic assets are not loading, only the base initialization
        // runs and pngFile stays null.
        if (pngFileName != null && Application.isLoadingPluginsDynamicAssets()) {
            pngFile = new File(Application.getPluginsDynamicAssetsPath(), pngFileName);

            // Outside Tomcat mode, re-download the png when it or its _4 variant is missing
            boolean shouldRedownload = false;
            if (!Application.isTomcatMode()) {
                shouldRedownload = !isPngExistsAndIsValid();
            }

            if (shouldRedownload) {
                logger.error("Missing pngFile, trying to re-download: " + pngFile.getAbsolutePath());
                Stopwatch sw = new Stopwatch();
                URL url = null;
                try {
                    // The repository URL is concatenated as is, so it must end with a separator
                    // for dynamic_assets/ to form its own path segment.
                    url = new URL(PluginsConfig.instance().getPluginsRepoUrl() + "dynamic_assets/" + pngFileName);
                } catch (MalformedURLException e) {
                    logger.error("", e);
                }
                // After a successful download, the png is handed to the
                // ADD_PNG_TO_DYNAMIC_CLIPARTS command.
                if (FileUtilities.downloadFile(url, pngFile, CONNECTION_TIMEOUT, READ_TIMEOUT, null, 0)) {
                    logger.info("...remote plugin: " + pngFileName + " downloaded in " + sw.toString());
                    CommandFactory.execute(EnumCommand.ADD_PNG_TO_DYNAMIC_CLIPARTS, pngFile, false);
                } else {
                    logger.error("Error re-downloading file: " + pngFile.getAbsolutePath());
                }
            }

            // This is checked again because the download may have failed. Only the main png is
            // required here, since overrideValues uses it in place of missing _2/_4 variants.
            if (pngFile.exists()) {
                initWithPngImageFile();
            } else {
                logger.debug("The file is still missing, skipping init: " + pngFile.getAbsolutePath());
            }
        }
    }

    /**
     * For a base name B, this returns true only if the png and B_4.png both exist in the same
     * folder. Any exception yields false, which leads to a new download outside Tomcat mode.
     */
    private boolean isPngExistsAndIsValid() {
        try {
            String baseAssetName = FileUtilities.getBaseName(pngFile);
            String baseAssetName_4 = baseAssetName + "_4.png";
            File assetFile_4 = new File(pngFile.getParentFile(), baseAssetName_4);

            return pngFile.exists() && assetFile_4.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The png is the asset file
     */
    private void initWithPngImageFile() {
        // The round trip through JSON produces a DynamicClipartData that holds the current data's
        // serialized fields. Fields excluded from JSON are not carried over.
        String jsonString = JsonSerializer.toJSON(deco.data);

        DynamicClipartData newData = JsonSerializer.fromJSON(jsonString, DynamicClipartData.class);

        // UserData is taken directly from the old data, so the flat-color change in overrideValues
        // acts on that same object.
        newData.userData = deco.data.getUserData();    // copy UserData
        newData.overrideValues(pngFile);

        deco.data = newData;

        // The decorator is initialized again with the new data, and the png's folder is passed as
        // the folder that holds the asset files named in overrideValues.
        deco.init(deco.getUserData(), pngFile.getParentFile());
    }

    @Override
    public boolean wantsShadow() {
        // For example, "leaf_shadow.png" gives true. A null name gives false.
        return pngFileName != null && pngFileName.contains("shadow");
    }

    @Override
    public String getImageCacheKeySuffix(String assetName) {
        // The png name is added so that cliparts from different pngs get distinct keys. For
        // example, "image" with "star.png" becomes "image_star.png", and a null name becomes
        // "image_null".
        return super.getImageCacheKeySuffix(assetName + "_" + pngFileName);
    }

    @Override
    protected BufferedImage loadResource(String resourcePath) throws IOException {
        // Look the image up in the dynamic assets folder first
        String fileName = new File(resourcePath).getName();
        // Only the file name part of resourcePath is kept, so its folders play no part in this
        // lookup.
        File assetFile = new File(Application.getPluginsDynamicAssetsPath(), fileName);
        BufferedImage bufferedImage = JPEGManipulation.readBufferedImageWithException(assetFile);
        // A null result falls back to the base loader, which receives the original, unchanged
        // path.
        if (bufferedImage == null) {
            return super.loadResource(resourcePath);
        }
        return bufferedImage;
    }

    @Override
    public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        BufferedImage overlay = super.getOverlay(placeHolderBB, pixelPerPointScale, fullQuality);

        // custom behavior of this clipart
        Boolean horizontalFlipValue = (Boolean) getCurrentUserValue("horizontalFlip", null);
        // A missing or null value counts as false, which also avoids unboxing a null Boolean.
        boolean horizontalFlip = (horizontalFlipValue != null && horizontalFlipValue);

        if (horizontalFlip) {
            // The flip is applied to the overlay the base class has finished building.
            return Drawing.flipImageHorizontally(overlay);
        }

        return overlay;
    }

    @PluginImplementation
    @Version(version = 5)
    public static class Builder extends Buildable.BuilderPluginImpl implements PhotoDecorator.Builder {
        /**
         * The plugin framework gets the decorator class from this builder through
         * getBuildableClass.
         */
        private static final Class<? extends Buildable> PRODUCT_CLASS = cl_dynamicclipart.class;

        @Override
        public Class<? extends Buildable> getBuildableClass() {
            return PRODUCT_CLASS;
        }
    }



    // ============================================================================================
    private static class DynamicClipartData extends Data {
        /**
         * The png-derived fields below are excluded from JSON, so they exist only after
         * overrideValues has run.
         */
        private static final Logger logger = Log.getLogger();

        @JsonSerializer.Exclude
        private File assetFile = null;
        @JsonSerializer.Exclude
        private File assetFile_2 = null;
        @JsonSerializer.Exclude
        private File assetFile_4 = null;

        /**
         * assetFile must be non-null and have a parent folder, and its image size is read below.
         */
        public void overrideValues(File assetFile) {
            this.assetFile = assetFile;

            String baseAssetName = FileUtilities.getBaseName(assetFile);
            String baseAssetName_2 = baseAssetName + "_2.png";
            String baseAssetName_4 = baseAssetName + "_4.png";

            assetFile_2 = new File(assetFile.getParentFile(), baseAssetName_2);
            assetFile_4 = new File(assetFile.getParentFile(), baseAssetName_4);

            // Missing _2 / _4 variants fall back to the main asset
            assets.put("image", assetFile.getName());
            // For example, star.png with only star_4.png beside it gives image=star.png,
            // image_2=star.png and image_4=star_4.png.
            if (assetFile_2.exists()) {
                assets.put("image_2", assetFile_2.getName());
            } else {
                assets.put("image_2", assetFile.getName());
            }
            if (assetFile_4.exists()) {
                assets.put("image_4", assetFile_4.getName());
            } else {
                assets.put("image_4", assetFile.getName());
            }
            // ------------------------------------------------------------------------------------

            String fileName = assetFile.getName();

            // Flat color pngs: re-set hue1 with the flat layer color flag enabled
            if (fileName.contains("_flat_color")) {
                // Requires non-null user data. Hue1 is set again with its own hue,
                // black-and-white, original-color and flat-color values; only the flat-layer flag
                // is forced to true.
                UserData userData = getUserData();
                String hueNameFromDataJson = "hue1";

                userData.setHue(
                        hueNameFromDataJson,
                        userData.getHue(hueNameFromDataJson),
                        userData.getHueIsBlackAndWhite(hueNameFromDataJson),
                        userData.getHueIsOriginalColor(hueNameFromDataJson),
                        true,
                        userData.getHueFlatColor(hueNameFromDataJson)
                );
            }
            // ------------------------------------------------------------------------------------

            // An initial size, in points, can be encoded in the file name as _initsize_W_H.png
            Pattern p = Pattern.compile("(.*?)_initsize_([-\\d]+)_([-\\d]+)\\.png");
            // For example, "badge_initsize_812_-1.png" gives "812" and "-1", so the initial size
            // is 812 by -1. The match is case-sensitive and needs a lowercase ".png".
            Matcher matcher = p.matcher(fileName);
            if (matcher.matches()) {
                String widthStr = matcher.group(2);
                String heightStr = matcher.group(3);

                try {
                    // [-\d]+ also accepts text such as "1-2" or numbers beyond int range. Both
                    // throw NumberFormatException, which is logged, and the size is then left
                    // unset.
                    int width = Integer.parseInt(widthStr);
                    int height = Integer.parseInt(heightStr);
                    setInitialDimensionOnPageInPoints(new Dimension(width, height));
                } catch (NumberFormatException e) {
                    logger.error("Wrong initialDimensionOnPageInPoints encoded in the file name: " + fileName);
                    logger.error("Should be in the form: example_asset_name_XXX_YYY.png, where XXX and YYY are integer: example_asset_name_812_-1.png");
                }
            }
            // -------------------------------------------------------------------------------------

            // The reference dimension is taken from the asset image
            Dimension imageDim = JPEGManipulation.getImageDim(assetFile);
            // The reference dimension always comes from the main png, never from the _2 or _4
            // variants.
            setReferenceDimension(imageDim);

            // The map is cleared so no dimensions from the JSON copy remain. The main entry is
            // keyed by the bare base name, while the variants are keyed with their _2.png/_4.png
            // file names.
            assetDimensions.clear();
            assetDimensions.put(baseAssetName, imageDim);

            if (assetFile_2.exists()) {
                assetDimensions.put(baseAssetName_2, JPEGManipulation.getImageDim(assetFile_2));
            } else {
                // This puts the main dimension again under the same key, so with star.png alone
                // the map keeps a single entry.
                assetDimensions.put(baseAssetName, imageDim);
            }

            if (assetFile_4.exists()) {
                assetDimensions.put(baseAssetName_4, JPEGManipulation.getImageDim(assetFile_4));
            } else {
                assetDimensions.put(baseAssetName, imageDim);
            }
        }
    }

}
