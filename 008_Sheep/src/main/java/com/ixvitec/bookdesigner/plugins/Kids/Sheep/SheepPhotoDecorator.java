/*
 * Builds a decorator with four image sets: sheep and hippo, each as an overlay-only centred
 * variant and as a masked fixed-ratio variant. The hippo set starts active, and each set gets one
 * UI hot zone. The nested Builder is registered as a plugin and names this class as its product.
 */
package com.ixvitec.bookdesigner.plugins.Kids.Sheep;

import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.Utilities;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

/**
 * Photo decorator offering sheep and hippo decorations, each with an
 * overlay-only variant and a masked variant.
 * 
 */
public class SheepPhotoDecorator extends FixedRatioAssetPhotoDecorator
{
	/**
	 * Registration order fixes the button order, and it makes sheep_only the fallback set for
	 * unknown ids. Only the sheep and hippo sets are built from explicit margins, with a ratio of
	 * 1.
	 */
	public SheepPhotoDecorator(){
		// overlay only, centred horizontally
		addImageSetCenterX("sheep_only", null, "assets/sheep_only_overlay.png", null, Utilities.getResourceString(getClass(), "resources", "sheep_only_tooltip"), "assets/sheep_only_button.png", 1600, 2070, 55, 35, 552, 8);
		// fixed ratio, masked
		addImageSet("sheep", Constrain.RATIO_BASED, "assets/sheep_mask.png", "assets/sheep_overlay.png", null, Utilities.getResourceString(getClass(), "resources", "sheep_tooltip"), "assets/sheep_button.png", 1743, 2186, 111, 111, 597, 109, 1);
		// overlay and underlay, centred horizontally
		addImageSetCenterX("hippo_only", null, "assets/hippo_only_overlay.png", "assets/hippo_only_underlay.png", Utilities.getResourceString(getClass(), "resources", "hippo_only_tooltip"), "assets/hippo_only_button.png", 1600, 2257, 55, 35, 740, 0);
		// fixed ratio, masked
		addImageSet("hippo", Constrain.RATIO_BASED, "assets/hippo_mask.png", "assets/hippo_overlay.png", null, Utilities.getResourceString(getClass(), "resources", "hippo_tooltip"), "assets/hippo_button.png", 1532, 2123, 82, 68, 679, 71, 1);

		// Called after the sets are added, because the assertion in setActiveImageSet needs a
		// non-empty list.
		setActiveImageSet("hippo");
		
		// The arguments are left, top, right and bottom in asset pixels. The sheep zone, for
		// example, becomes a 935x865 rectangle at (415, 50).
		addUIHotZone("sheep_only",  360,   0, 1250, 875);
		addUIHotZone("sheep", 		 415,  50, 1350, 915);
		addUIHotZone("hippo_only", 415, 110, 1170, 800);
		addUIHotZone("hippo",  		 420, 120, 1110, 650);
		
	}

	/*
	 * ---------------------------------------------------------------------
	 * Plugin stuff. The PluginImplementation annotation registers the
	 * builder as a plugin.
	 * ------------------------------------------------------------------------
	 */
	@PluginImplementation
	@Version(version = 5)
	static public class Builder extends Buildable.BuilderPluginImpl implements
			PhotoDecorator.Builder
	{
		/**
		 * Returned as the product class that the plugin framework builds.
		 */
		static private final Class<? extends Buildable> PRODUCT_CLASS = SheepPhotoDecorator.class;

		@Override
		public String getSerializationName()
		{
			
			// A fixed string, so it does not change if the class is renamed or moved.
			return "com.ixvitec.bookdesigner.plugins.Kids.Sheep.SheepPhotoDecorator";
		}

		@Override
		public Class<? extends Buildable> getBuildableClass()
		{
			return PRODUCT_CLASS;
		}
	}

}
