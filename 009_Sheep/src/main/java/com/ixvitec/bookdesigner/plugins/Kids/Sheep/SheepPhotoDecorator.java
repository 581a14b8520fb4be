/*
 * Registers four named image sets (sheep and hippo, each with an "only" variant) that share one
 * tooltip resource bundle, makes the hippo set active, and gives each set a UI hot zone. The
 * nested plugin builder gives the plugin framework this class as its product, along with a
 * localized description, a cached thumbnail and a category.
 */
package com.ixvitec.bookdesigner.plugins.Kids.Sheep;

import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.Kids.FixedRatioAssetPhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.image.BufferedImage;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

public class SheepPhotoDecorator extends FixedRatioAssetPhotoDecorator {
    public SheepPhotoDecorator() {
        // The two "only" sets use the center-X variant, which takes no Constrain argument and no
        // trailing ratio value.
        addImageSetCenterX("sheep_only", null, "assets/sheep_only_overlay.png", null, Utilities.getResourceString(getClass(), "com.ixvitec.bookdesigner.plugins.Kids",
            "resources", "sheep_only_tooltip"), "assets/sheep_only_button.png", 1600, 2070, 55, 35, 552, 8);

        addImageSet("sheep", Constrain.RATIO_BASED, "assets/sheep_mask.png", "assets/sheep_overlay.png", null, Utilities.getResourceString(getClass(), "com.ixvitec.bookdesigner.plugins.Kids",
            "resources", "sheep_tooltip"), "assets/sheep_button.png", 1743, 2186, 111, 111, 597, 109, 1.00);

        addImageSetCenterX("hippo_only", null, "assets/hippo_only_overlay.png", "assets/hippo_only_underlay.png", Utilities.getResourceString(getClass(), "com.ixvitec.bookdesigner.plugins.Kids",
            "resources", "hippo_only_tooltip"), "assets/hippo_only_button.png", 1600, 2257, 55, 35, 740, 0);

        addImageSet("hippo", Constrain.RATIO_BASED, "assets/hippo_mask.png", "assets/hippo_overlay.png", null, Utilities.getResourceString(getClass(), "com.ixvitec.bookdesigner.plugins.Kids",
            "resources", "hippo_tooltip"), "assets/hippo_button.png", 1532, 2123, 82, 68, 679, 71, 1.00);

        // This names a set registered above, so it must stay after the addImageSet calls.
        setActiveImageSet("hippo");

        // Each hot zone is keyed by a name used by an image set above; here the last two arguments
        // work out to 1250 and 875.
        addUIHotZone("sheep_only", 360, 0, 1476 - 226, 1513 - 638);
        addUIHotZone("sheep", 415, 50, 1350, 1680 - 765);
        addUIHotZone("hippo_only", 426 - 11, 110, 1556 - 386, 1571 - 771);
        // The last two arguments work out to 1623 - 513 = 1110 and 1463 - 813 = 650.
        addUIHotZone("hippo", 422 - 2, 120, 1623 - 513, 1463 - 813);
    }

    @PluginImplementation
    @Version(version = 1)
    public static class Builder extends PhotoDecorator.PhotoDecoratorBuilder {
        private static final Class<? extends Buildable> PRODUCT_CLASS = SheepPhotoDecorator.class;

        protected Class<? extends Buildable> getBuildableClass() {
            return PRODUCT_CLASS;
        }

        public String getDescription() {
            return Utilities.getResourceString(getClass(), "com.ixvitec.bookdesigner.plugins.Kids",
                "resources", "sheep_description");
        }

        public BufferedImage getThumbnail() {
            // The key works out to "SheepPhotoDecorator-thumbnail", so each decorator class caches
            // its thumbnail separately.
            final String cacheKey = PRODUCT_CLASS.getSimpleName() + "-thumbnail";
            return staticImageCache.getImage(cacheKey, PRODUCT_CLASS,
                    "assets/thumbnail.png");
        }

        public String[] categories() {
            return new String[] { "kids" };
        }
    }
}
