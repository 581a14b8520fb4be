/*
 * Holds a page-decoration definition: assets, layers of several kinds, text lines, alphabets, a
 * caption and user values, with excluded fields filled at run time. init must run first. It links
 * every layer, text line, alphabet and caption back to this object, gives each layer its ratio
 * type, resolves alphabets by name, reads each asset's pixel size and fills in the missing side of
 * the initial page size. sanityChecks then cross-checks names and settings, and it reads the asset
 * sizes and assets directory that init stored. After that, the margin, offset and drawing methods
 * combine the layers with a caller-supplied Ratios to place and paint them relative to the photo.
 */
package com.ixvitec.bookdesigner.plugins.datadriven;

import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.datadriven.Ratios.RatioTypes;
import com.ixvitec.bookdesigner.plugins.uservaluesexchange.CapabilityTypes;
import com.ixvitec.bookdesigner.plugins.uservaluesexchange.UserData;
import com.ixvitec.bookdesigner.plugins.uservaluesexchange.UserValue;
import com.ixvitec.bookdesigner.plugins.uservaluesexchange.UserValue.SettingsKeys;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.log4j.Logger;

public class Data {

	private final static Logger logger = Log.getLogger();

	boolean debug = false;

	/**
	 * When true, getOffset and getCenterOfRotation negate vertical offsets, and the corner origin
	 * is measured from the bottom edge instead of the top.
	 */
	boolean yAxisIsUp = false;
	
	/**
	 * Defaults to 3300x2550 in the constructor. dpi is passed to Ratios when sizing fixed-size
	 * layers and text lines.
	 */
	Dimension referencePageDimension;
	int dpi;

	Dimension referenceDimension;		//This is the photo size on the page
	
	public void setReferenceDimension(Dimension referenceDimension) {
		this.referenceDimension = referenceDimension;
	}

	/**
	 * Plain overlays, underlays and masks take this type in init. The fixed-ratio and fixed-size
	 * arrays get fixedRatio and fixedSize instead.
	 */
	RatioTypes ratioType = RatioTypes.freeRatio;
	double minAspectRatio;
	double maxAspectRatio;

	/**
	 * Maps an asset name to a path. init and sanityChecks look the path up first as a class
	 * resource and then as a file under assetsDir. Names containing "_4" or "_2" are treated as
	 * reduced variants by getAssetImage and by the unused-asset check.
	 */
	public HashMap<String, String> assets =  new HashMap<String, String>();
	/**
	 * Null arrays and null entries are skipped by init, sanityChecks and iterateLayers, so a
	 * definition may leave any group out.
	 */
	LayerInfo[] overlays;
	LayerInfo[] underlays;
	LayerInfo[] masks;
	LayerInfo[] fixedRatioOverlays;
	LayerInfo[] fixedRatioUnderlays;
	CaptionInfo caption;
  
	LayerInfo[] fixedSizeOverlays;
	LayerInfo[] fixedSizeUnderlays;
  
	/**
	 * Keys are the names that layers list in their scalableTextLines and fixedSizeTextLines
	 * arrays. For scalable lines, the same key must also be a declared user value.
	 */
	HashMap<String, ScalableTextLine> scalableTextLines =  new HashMap<String, ScalableTextLine>();
	HashMap<String, FixedSizeTextLine> fixedSizeTextLines  =  new HashMap<String, FixedSizeTextLine>();
	HashMap<String, Alphabet> alphabets = new HashMap<String, Alphabet>();

	public HashMap<String, Alphabet> getAlphabets()
	{
		return alphabets;
	}
	/**
	 * Keyed by name. The value's type decides which default init puts into UserData and which
	 * checks sanityChecks applies.
	 */
	public HashMap<String, UserValue> userValues = new HashMap<String, UserValue>();
	HashMap<CapabilityTypes, Boolean> capabilities = new HashMap<CapabilityTypes, Boolean>();
	/**
	 * A side set to -1 is derived in init from the other side and referenceDimension; exactly one
	 * side must be -1.
	 */
	Dimension initialDimensionOnPageInPoints;

	public void setInitialDimensionOnPageInPoints(Dimension initialDimensionOnPageInPoints)
	{
		this.initialDimensionOnPageInPoints = initialDimensionOnPageInPoints;
	}

	/**
	 * Filled only by init, so it stays empty until init has run. sanityChecks relies on it for
	 * mask sizes, and getAssetImage relies on it to pick reduced variants.
	 */
	@JsonSerializer.Exclude
	protected HashMap<String, Dimension> assetDimensions = new HashMap<String, Dimension>();

	@JsonSerializer.Exclude
	private File dataFile;
	
	@JsonSerializer.Exclude
	public UserData userData;
	
	public UserData getUserData() {
		return userData;
	}

	@JsonSerializer.Exclude
	protected Decorator delegator;

	/**
	 * A Letter page in landscape at 300 dpi is the default reference page.
	 */
	protected Data()
	{
		referencePageDimension = new Dimension(3300, 2550); // 11 x 8.5 inches at 300 dpi
		dpi = 300;
	}
	
	@JsonSerializer.Exclude
	private File assetsDir;
	
	/**
	 * Wires the deserialized definition to its runtime context. It returns error if any asset size
	 * cannot be read or the initial page size is malformed, and success otherwise. Asset failures
	 * do not stop the loop, so every unreadable asset gets logged.
	 */
	public Data.ValidationResults init(File dataFile, File assetsDir, UserData userData, Decorator delegator)
	{
		Data.ValidationResults result = Data.ValidationResults.success;
		this.dataFile = dataFile;
		this.assetsDir = assetsDir; 
		// A caller-supplied UserData is kept as is; only a null one is replaced by defaults built
		// from userValues.
		this.userData = initUserData(userData);
		this.delegator = delegator;
		
		// Each layer needs its owning Data and ratio type before any margin or drawing call. A
		// null entry left in an array is never visited.
		if (this.overlays != null) for (LayerInfo layer : this.overlays) if (layer != null) { layer.setRatioType(ratioType); layer.setData(this); }
		if (this.underlays != null) for (LayerInfo layer : this.underlays) if (layer != null) { layer.setRatioType(ratioType); layer.setData(this); }
		if (this.masks != null) for (LayerInfo layer : this.masks) if (layer != null) { layer.setRatioType(ratioType); layer.setData(this); }
		if (this.fixedRatioOverlays != null) for (LayerInfo layer : this.fixedRatioOverlays) if (layer != null) { layer.setRatioType(RatioTypes.fixedRatio); layer.setData(this); }
		if (this.fixedRatioUnderlays != null) for (LayerInfo layer : this.fixedRatioUnderlays) if (layer != null) { layer.setRatioType(RatioTypes.fixedRatio); layer.setData(this); }
		if (this.fixedSizeOverlays != null) for (LayerInfo layer : this.fixedSizeOverlays) if (layer != null) { layer.setRatioType(RatioTypes.fixedSize); layer.setData(this); }
		if (this.fixedSizeUnderlays != null) for (LayerInfo layer : this.fixedSizeUnderlays) if (layer != null) { layer.setRatioType(RatioTypes.fixedSize); layer.setData(this); }

		// Text lines receive this Data before their alphabets are resolved below. A name that
		// matches no alphabet yields a null alphabet here, and sanityChecks reports it.
		for (ScalableTextLine textline : this.scalableTextLines.values()) textline.setData(this);
		for (FixedSizeTextLine fixedSizeTextLine : this.fixedSizeTextLines.values()) fixedSizeTextLine.setData(this);
		
		for (Alphabet alphabet : alphabets.values()) alphabet.setData(this);
		
		if (this.caption != null) this.caption.setData(this);
		
		for (ScalableTextLine textline : this.scalableTextLines.values()) if (textline.alphabetName != null) textline.setAlphabet(alphabets.get(textline.alphabetName));
		for (FixedSizeTextLine fixedSizeTextLine : this.fixedSizeTextLines.values()) if (fixedSizeTextLine.alphabetName != null) fixedSizeTextLine.setAlphabet(alphabets.get(fixedSizeTextLine.alphabetName));
		// Unlike the text lines, the caption is given an alphabet even when alphabetName is null.
		// The lookup then returns whatever is mapped to a null key, normally nothing.
		if (this.caption != null) this.caption.setAlphabet(alphabets.get(this.caption.alphabetName));  
		
		if (this.assets != null && this.assets.size() > 0) 
		{
			for (Entry<String, String> entry : this.assets.entrySet())
			{
				String assetName = entry.getKey();
				String assetFilePath = entry.getValue();
				
				// first try to load the asset from embedded resources
				InputStream resourceAsStream = delegator != null? delegator.getClass().getResourceAsStream(assetFilePath) : null;
				if (resourceAsStream != null)
				{
					MemoryCacheImageInputStream s = new MemoryCacheImageInputStream(resourceAsStream);
					// The file suffix of the declared path tells the image reader which format to
					// expect.
					Dimension imageDim = JPEGManipulation.getImageDim(s, FileUtilities.getSuffix(new File(assetFilePath)));
					assetDimensions.put(assetName, imageDim);
				}
				else
				{
					// Fallback: the path is taken relative to assetsDir. A null size marks the
					// whole result as error but keeps the remaining assets.
					Dimension imageDim = JPEGManipulation.getImageDim(new File(assetsDir, assetFilePath).getPath());
					if (imageDim != null)
					{
						assetDimensions.put(assetName, imageDim); 
					}
					else
					{
						logger.error(String.format("Cannot determine asset '%s' dimension",  assetFilePath));
						result = ValidationResults.error;
					}
				}
			}
		}
		
		if (initialDimensionOnPageInPoints != null)
		{
			// A side set to -1 is derived from the other side using the reference photo's aspect
			// ratio. The product and quotient are computed in double and then rounded: a 1000x300
			// reference with height 100 gives width 100000 / 300 = 333.33, rounded to 333. This
			// needs referenceDimension to be set, with a non-zero height or width.
			if (initialDimensionOnPageInPoints.width == -1 && initialDimensionOnPageInPoints.height != -1) initialDimensionOnPageInPoints.width = (int) Math.round((double) referenceDimension.width * initialDimensionOnPageInPoints.height / referenceDimension.height);
			else if (initialDimensionOnPageInPoints.width != -1 && initialDimensionOnPageInPoints.height == -1) initialDimensionOnPageInPoints.height = (int) Math.round((double) referenceDimension.height * initialDimensionOnPageInPoints.width / referenceDimension.width);
			else 
			{
				logger.error("initialDimensionOnPageInPoints must have at least a 'width' or 'height' value and the other set to -1");
				result = ValidationResults.error;
			}
		}
		return result;
	}

	/**
	 * Builds defaults only when userData is null. A hue setting of 0..255 is scaled to 0..1, so 51
	 * gives 0.2, and a missing setting gives 0. Missing boolean settings count as false. Text and
	 * scalable text lines start empty. Types without a case here, such as choice or
	 * fixedSizeTextLine, get no default entry.
	 */
	public UserData initUserData(UserData userData)
	{
		if (userData == null)
		{
			userData = new UserData();
			for (Entry<String, UserValue> entry : this.userValues.entrySet())
			{
				String name = entry.getKey();
				UserValue value = entry.getValue();
				switch (value.getType())
				{
					case hue:
						Float defaultHueSetting = value.getFloatSetting(SettingsKeys.defaultHue);
						Float defaultHue = defaultHueSetting == null ? 0 : defaultHueSetting / 255;
						Boolean defaultToBlackAndWhiteSetting = value.getBooleanSetting(SettingsKeys.defaultsToBlackAndWhite);
						Boolean defaultToBlackAndWhite = defaultToBlackAndWhiteSetting != null && defaultToBlackAndWhiteSetting;
						Boolean defaultToOriginalColorSetting = value.getBooleanSetting(SettingsKeys.defaultsToOriginalColor);
						Boolean defaultToOriginalColor = defaultToOriginalColorSetting != null && defaultToOriginalColorSetting;
						userData.setHue(name, defaultHue, defaultToBlackAndWhite, defaultToOriginalColor);
						break;
					case text:
					case scalableTextLine:
						userData.setText(name, "");
						break;
					case horizontalFlip:
						Boolean booleanHorizontalFlipSetting = value.getBooleanSetting(SettingsKeys.defaultHorizontalFlip);
						Boolean defaultHorizontalFlip = booleanHorizontalFlipSetting != null && booleanHorizontalFlipSetting;
						userData.setBoolean(name, defaultHorizontalFlip);
						break;
				}
			}
		}
		return userData;
	}
	
	/**
	 * Severity levels ordered from validating to error, used to merge check results so the worst
	 * one wins.
	 */
	public static enum ValidationResults 
	{ 
		validating (0), 
		success (1), 
		warning (2), 
		error (3);

		int value;
		ValidationResults(int value) { this.value = value; }
		/**
		 * value equals the ordinal, so this returns the more severe of the two. For example,
		 * warning.escalate(error) is error, and error.escalate(warning) stays error.
		 */
		public ValidationResults escalate(ValidationResults newResult) { return newResult.ordinal() > this.value ? newResult : ValidationResults.values()[this.value]; }
	}

	/**
	 * Validates names and settings across the definition and logs each problem with the builder
	 * name. Missing assets, bad masks, unimplemented user value types, undefined references and a
	 * zero-height scalable text line return at once. Other problems are escalated and checking
	 * continues. Mask sizes come from assetDimensions and asset files from assetsDir, so init must
	 * have been called first.
	 */
	public Data.ValidationResults sanityChecks(String builderSerializationName, Class<?> resourcesOwnerClass)
	{
		Data.ValidationResults result = ValidationResults.success;

		// Check that all assets exist
		for (Entry<String, String> entry : this.assets.entrySet())
		{
			String assetName = entry.getKey();
			String assetFilePath = entry.getValue();
			
			// Check that the resource/asset exists
			if (resourcesOwnerClass.getResource(assetFilePath) == null 
					&& !new File(assetsDir, assetFilePath).exists())
			{
				logger.error(String.format("'%s' declares '%s' asset which path '%s' cannot be found. '%s' will be disabled.",  resourcesOwnerClass.getName(), assetName, assetFilePath, builderSerializationName));
				result = result.escalate(ValidationResults.error);
				return result;
			}
		}

		// These lists gather every name the layers, caption and alphabets use. The checks below
		// compare them with userValues and assets in both directions.
		List<String> referencedAssets = new ArrayList<String>();
		List<String> referencedHues = new ArrayList<String>();
		List<String> referencedTextLines = new ArrayList<String>();
		List<String> referencedTitleLines = new ArrayList<String>();

		// Each call returns error at the first undeclared asset in its group and stops collecting
		// references for that group. The remaining groups are still checked.
		result = result.escalate(checkLayerAssetExists(this.overlays, builderSerializationName, referencedAssets, referencedHues, referencedTextLines, referencedTitleLines));
		result = result.escalate(checkLayerAssetExists(this.underlays, builderSerializationName, referencedAssets, referencedHues, referencedTextLines, referencedTitleLines));
		result = result.escalate(checkLayerAssetExists(this.masks, builderSerializationName, referencedAssets, referencedHues, referencedTextLines, referencedTitleLines));
		result = result.escalate(checkLayerAssetExists(this.fixedRatioOverlays, builderSerializationName, referencedAssets, referencedHues, referencedTextLines, referencedTitleLines));
		result = result.escalate(checkLayerAssetExists(this.fixedRatioUnderlays, builderSerializationName, referencedAssets, referencedHues, referencedTextLines, referencedTitleLines));
		result = result.escalate(checkLayerAssetExists(this.fixedSizeOverlays, builderSerializationName, referencedAssets, referencedHues, referencedTextLines, referencedTitleLines));
		result = result.escalate(checkLayerAssetExists(this.fixedSizeUnderlays, builderSerializationName, referencedAssets, referencedHues, referencedTextLines, referencedTitleLines));

		if (this.caption != null) {
			if (this.caption.hue!= null) { referencedHues.add(this.caption.hue); }
		}

		// Masks are drawn over the photo, so each mask asset must match referenceDimension
		// exactly. For example, a 1000x800 mask on a 1000x801 reference fails.
		if (this.masks != null) {
			for (LayerInfo mask : this.masks) {
				if (mask == null) continue;
				Dimension maskDimension = this.assetDimensions.get(mask.assetName);
				if (maskDimension == null) {
					logger.error(String.format("Mask named '%s' has no asset with a known size. '%s' will be disabled.",  mask.assetName, builderSerializationName));
					result = result.escalate(ValidationResults.error);
					return result;
				}
				if (maskDimension.width != this.referenceDimension.width || maskDimension.height != this.referenceDimension.height) {
					logger.error(String.format("Mask named '%s' is not the same size as the reference photo dimensions. Mask:(%d, %d) , ref photo:(%d, %d). '%s' will be disabled.",  mask.assetName, maskDimension.width, maskDimension.height, this.referenceDimension.width, this.referenceDimension.height, builderSerializationName));
					result = result.escalate(ValidationResults.error);
					return result;
				}
			}
		}
		
		// A layer may ask for its asset to be rotated in only one orientation. Both flags set is
		// an error that does not stop the other checks.
		if (this.overlays != null) {
			for (LayerInfo overlay : this.overlays) {
				if (overlay != null && overlay.rotateAssetWhenHorizontal && overlay.rotateAssetWhenVertical) {
					logger.error("rotateAssetWhenHorizontal and rotateAssetWhenVertical are mutually exclusive");
					result = result.escalate(ValidationResults.error);
				}
			}
		}
		
		if (this.underlays != null) {
			for (LayerInfo underlay : this.underlays) {
				if (underlay != null && underlay.rotateAssetWhenHorizontal && underlay.rotateAssetWhenVertical) {
					logger.error("rotateAssetWhenHorizontal and rotateAssetWhenVertical are mutually exclusive");
					result = result.escalate(ValidationResults.error);
				}
			}
		}
		
		// Fixed-ratio and fixed-size layers size themselves from their asset, so a layer without
		// one is rejected here.
		if (this.fixedRatioOverlays != null) {
			for (LayerInfo fixedRatioOverlay : this.fixedRatioOverlays) {
				if (fixedRatioOverlay != null) {
					if (!fixedRatioOverlay.hasAsset()) {
						logger.error("All fixedRatioOverlays must have an asset. To have a layer without asset, please use a normal overlay");
						result = result.escalate(ValidationResults.error);
					}

					if (fixedRatioOverlay.rotateAssetWhenHorizontal && fixedRatioOverlay.rotateAssetWhenVertical) {
						logger.error("rotateAssetWhenHorizontal and rotateAssetWhenVertical are mutually exclusive");
						result = result.escalate(ValidationResults.error);
					}
				}
			}
		}
		
		if (this.fixedRatioUnderlays != null) {
			for (LayerInfo fixedRatioUnderlay : this.fixedRatioUnderlays) {
				if (fixedRatioUnderlay != null) {
					if (!fixedRatioUnderlay.hasAsset()) {
						logger.error("All fixedRatioUnderlays must have an asset. To have a layer without asset, please use a normal underlay");
						result = result.escalate(ValidationResults.error);
					}

					if (fixedRatioUnderlay.rotateAssetWhenHorizontal && fixedRatioUnderlay.rotateAssetWhenVertical) {
						logger.error("rotateAssetWhenHorizontal and rotateAssetWhenVertical are mutually exclusive");
						result = result.escalate(ValidationResults.error);
					}
				}
			}
		}
		
		if (this.fixedSizeOverlays != null) {
			for (LayerInfo fixedSizeOverlay : this.fixedSizeOverlays) {
				if (fixedSizeOverlay != null) {
					if (!fixedSizeOverlay.hasAsset()) {
						logger.error("All fixedSizeOverlays must have an asset. To have a layer without asset, please use a normal overlay");
						result = result.escalate(ValidationResults.error);
					}

					if (fixedSizeOverlay.rotateAssetWhenHorizontal && fixedSizeOverlay.rotateAssetWhenVertical) {
						logger.error("rotateAssetWhenHorizontal and rotateAssetWhenVertical are mutually exclusive");
						result = result.escalate(ValidationResults.error);
					}
				}
			}
		}
		
		if (this.fixedSizeUnderlays != null) {
			for (LayerInfo fixedSizeUnderlay : this.fixedSizeUnderlays) {
				if (fixedSizeUnderlay != null) {
					if (!fixedSizeUnderlay.hasAsset()) {
						logger.error("All fixedSizeUnderlays must have an asset. To have a layer without asset, please use a normal underlay");
						result = result.escalate(ValidationResults.error);
					}

					if (fixedSizeUnderlay.rotateAssetWhenHorizontal && fixedSizeUnderlay.rotateAssetWhenVertical) {
						logger.error("rotateAssetWhenHorizontal and rotateAssetWhenVertical are mutually exclusive");
						result = result.escalate(ValidationResults.error);
					}
				}
			}
		}
		
		// An asset used only as an alphabet's glyph sheet still counts as referenced for the
		// unused-asset check.
		for (Alphabet alphabet : alphabets.values()) {
			referencedAssets.add(alphabet.assetName);
		}
		
		if (this.userValues != null)
		{
			for (Entry<String, UserValue> entry : this.userValues.entrySet())
			{
				String name = entry.getKey();
				UserValue userValue = entry.getValue();
				
				switch (userValue.getType())
				{
					case hue:
						if (!referencedHues.contains(name)) 
						{
							logger.warn(String.format("UserValue '%s' of type '%s' is not used. (%s)", name, userValue.getType(), builderSerializationName));
							result = result.escalate(ValidationResults.warning);
						}
						// Boolean settings must be the exact strings "true" or "false". defaultHue
						// must be an integer from 0 to 255, matching the division by 255 in
						// initUserData.
						if (userValue.getSettings()!= null)
						{
							result = result.escalate(validateBooleanSetting(userValue.getSettings(), SettingsKeys.allowBlackAndWhite, builderSerializationName));
							result = result.escalate(validateBooleanSetting(userValue.getSettings(), SettingsKeys.allowOriginalColor, builderSerializationName));
							result = result.escalate(validateBooleanSetting(userValue.getSettings(), SettingsKeys.defaultsToBlackAndWhite, builderSerializationName));
							result = result.escalate(validateBooleanSetting(userValue.getSettings(), SettingsKeys.defaultsToOriginalColor, builderSerializationName));
							result = result.escalate(validateIntegerSetting(userValue.getSettings(), SettingsKeys.defaultHue, 0, 255, builderSerializationName));
						}
						break;
					// The text, color and position types are rejected outright, and the first one
					// found ends validation.
					case text:
						logger.error(String.format("UserValue '%s' of type '%s' is NOT IMPLEMENTED yet! '%s' will be disabled.", name, userValue.getType(), builderSerializationName));
						result = result.escalate(ValidationResults.error);
						return result;
					// An unused scalable text line only warns. A used one must have a positive
					// height, and every one must have a matching entry in scalableTextLines.
					case scalableTextLine:
						if (!referencedTextLines.contains(name)) 
						{
							logger.warn(String.format("UserValue '%s' of type '%s' is not used. (%s)", name, userValue.getType(), builderSerializationName));
							result = result.escalate(ValidationResults.warning);
						} else {
							ScalableTextLine scalableTextLine = this.scalableTextLines.get(name);
							if(scalableTextLine != null) {
								if (scalableTextLine.height <= 0) {
									logger.error(String.format("UserValue '%s' of type '%s' must have a 'height' different than 0.", name, userValue.getType()));
									result = result.escalate(ValidationResults.error);
									return result;
								}
							}
						}
						if (!this.scalableTextLines.containsKey(name))
						{
							logger.error(String.format("UserValue '%s' of type '%s' is not defined in the 'scalableTextLine:' section. '%s' will be disabled.", name, userValue.getType(), builderSerializationName));
							result = result.escalate(ValidationResults.error);
							return result;
						}
						break;
					case fixedSizeTextLine:
						if (!referencedTitleLines.contains(name)) 
						{
							logger.warn(String.format("UserValue '%s' of type '%s' is not used. (%s)", name, userValue.getType(), builderSerializationName));
							result = result.escalate(ValidationResults.warning);
						}
						if (!this.fixedSizeTextLines.containsKey(name))
						{
							logger.error(String.format("UserValue '%s' of type '%s' is not defined in the 'fixedSizeTextLines:' section. '%s' will be disabled.", name, userValue.getType(), builderSerializationName));
							result = result.escalate(ValidationResults.error);
							return result;
						}
						break;
					case color:
						logger.error(String.format("UserValue '%s' of type '%s' is NOT IMPLEMENTED yet! '%s' will be disabled.", name, userValue.getType(), builderSerializationName));
						result = result.escalate(ValidationResults.error);
						return result;
					case position:
						logger.error(String.format("UserValue '%s' of type '%s' is NOT IMPLEMENTED yet! '%s' will be disabled.", name, userValue.getType(), builderSerializationName));
						result = result.escalate(ValidationResults.error);
						return result;
					// defaultSelection must be a comma-separated list of integers, and exclusive
					// must be a boolean string.
					case choice:
						if (userValue.getSettings() != null)
						{
							result = result.escalate(validateIntegerArraySetting(userValue.getSettings(), SettingsKeys.defaultSelection, builderSerializationName));
							result = result.escalate(validateBooleanSetting(userValue.getSettings(), SettingsKeys.exclusive, builderSerializationName));
						}
						break;
				}
			}

			// The reverse check: every hue or text line name that a layer or caption refers to
			// must be a declared user value. The first undefined name stops validation.
			for (String referencedHue : referencedHues)
			{
				if (!this.userValues.containsKey(referencedHue))
				{
					logger.error(String.format("UserValue '%s' is referenced but not defined in the 'userValues:' section. '%s' will be disabled.", referencedHue, builderSerializationName));
					result = result.escalate(ValidationResults.error);
					return result;
				}
			}

			for (String referencedTextLine : referencedTextLines)
			{
				if (!this.userValues.containsKey(referencedTextLine))
				{
					logger.error(String.format("UserValue '%s' is referenced but not defined in the 'userValues:' section. '%s' will be disabled.", referencedTextLine, builderSerializationName));
					result = result.escalate(ValidationResults.error);
					return result;
				}
			}
			
			for (String referencedTitleLine : referencedTitleLines)
			{
				if (!this.userValues.containsKey(referencedTitleLine))
				{
					logger.error(String.format("UserValue '%s' is referenced but not defined in the 'userValues:' section. '%s' will be disabled.", referencedTitleLine, builderSerializationName));
					result = result.escalate(ValidationResults.error);
					return result;
				}
			}

			// Names containing "_4" or "_2" are exempt because they are only reached through
			// getAssetImage's variant selection. For example, "frame_2" passes while an
			// unreferenced "frame" fails. This check runs only when userValues is non-null.
			for (String assetName : this.assets.keySet())
			{
				if (!referencedAssets.contains(assetName) && !(assetName.contains("_4") || assetName.contains("_2")))
				{
					logger.error(String.format("Asset '%s' is not used.", assetName));
					result = result.escalate(ValidationResults.error);
				}
			}
		}
		
		// fontName takes precedence over alphabetName. A font name that FontBook.get cannot
		// resolve is an error even if a valid alphabet is also named.
		for (ScalableTextLine scalableTextLine : this.scalableTextLines.values() )
		{
			if (scalableTextLine.fontName == null && scalableTextLine.alphabetName == null)
			{
				logger.error(String.format("A ScalableTextLine does not define a fontName or an alphabetName. '%s' will be disabled.", builderSerializationName));
				result = result.escalate(ValidationResults.error);
				continue;
			}
			if (scalableTextLine.fontName != null)
			{
				FontBook fontBook = FontBook.get(scalableTextLine.fontName);
				if (fontBook == null)
				{
					logger.error(String.format("A ScalableTextLine uses an invalid font name : '%s'.  '%s' will be disabled.", scalableTextLine.fontName, builderSerializationName));
					result = result.escalate(ValidationResults.error);
					continue;
				}
			}
			else if (scalableTextLine.alphabetName != null)
			{
				Alphabet alphabet = alphabets.get(scalableTextLine.alphabetName);
				if (alphabet == null)
				{
					logger.error(String.format("A ScalableTextLine uses an invalid alphabet name : '%s'.  '%s' will be disabled.", scalableTextLine.alphabetName, builderSerializationName));
					result = result.escalate(ValidationResults.error);
					continue;
				}
			}
		}

		for (FixedSizeTextLine fixedSizeTextLine : this.fixedSizeTextLines.values())
		{
			if (fixedSizeTextLine.fontName == null && fixedSizeTextLine.alphabetName == null)
			{
				logger.error(String.format("A FixedSizeTextLine does not define a fontName or an alphabetName.  '%s' will be disabled.", builderSerializationName));
				result = result.escalate(ValidationResults.error);
			}
			else if (fixedSizeTextLine.fontName != null)
			{
				FontBook fontBook = FontBook.get(fixedSizeTextLine.fontName);
				if (fontBook == null)
				{
					logger.error(String.format("A FixedSizeTextLine uses an invalid font name : '%s'.  '%s' will be disabled.", fixedSizeTextLine.fontName, builderSerializationName));
					result = result.escalate(ValidationResults.error);
				}
			}
			else if (fixedSizeTextLine.alphabetName != null)
			{
				Alphabet alphabet = alphabets.get(fixedSizeTextLine.alphabetName);
				if (alphabet == null)
				{
					logger.error(String.format("A FixedSizeTextLine uses an invalid alphabet name : '%s'.  '%s' will be disabled.", fixedSizeTextLine.alphabetName, builderSerializationName));
					result = result.escalate(ValidationResults.error);
				}
			}

			// A width of -1 means unspecified, which cannot be combined with limitText.
			if (fixedSizeTextLine.limitText && fixedSizeTextLine.width==-1 )
			{
				logger.error(String.format("A FixedSizeTextLine has 'limitText' set to 'true', but does not specify a 'width'.  '%s' will be disabled.", builderSerializationName));
				result = result.escalate(ValidationResults.error);
				continue;
			}
		}

		if (this.caption != null)
		{
			if(this.caption.alphabetName != null) {
				Alphabet alphabet = alphabets.get(caption.alphabetName);
				if (alphabet == null)
				{
					logger.error(String.format("Caption definition uses an invalid alphabet name : '%s'.  '%s' will be disabled.", caption.alphabetName, builderSerializationName));
					result = result.escalate(ValidationResults.error);
				}
			}
		}
		return result;
	}

	/**
	 * A layer with a null or empty asset name is allowed, as a layer without an asset. A non-empty
	 * name must be a key of assets, and the first one that is not ends this group with error.
	 */
	private Data.ValidationResults checkLayerAssetExists(LayerInfo[] layerInfos, String builderSerializationName, List<String> referencedAssets, List<String> referencedHues, List<String> referencedTextLines , List<String> referencedTitleLines)
	{
		if (layerInfos != null)
		{
			for (LayerInfo layer : layerInfos)
			{
				if (layer != null)
				{
					String assetName = layer.getAssetName();
					if (assetName != null &&  !assetName.isEmpty() && this.assets.get(assetName) == null)
					{
						String s = String.format("A layer references asset '%s' which is not declared in the 'assets' section. '%s' will be disabled.", layer.assetName, builderSerializationName);
						logger.error(s);
						return ValidationResults.error;
					}
					
					collectLayerReferences(layer, referencedAssets, referencedHues, referencedTextLines, referencedTitleLines);
				}
			}
		}
		return ValidationResults.success;
	}

	/**
	 * An absent key passes. A present value must match case-sensitively, so "True" is rejected.
	 */
	private static Data.ValidationResults validateBooleanSetting(HashMap<SettingsKeys, String> settings, SettingsKeys key, String builderSerializationName)
	{
		if (settings.containsKey(key))
		{
			String value = settings.get(key);
			if (!value.equals("true") && !value.equals("false"))
			{
				String s = String.format("UserValue setting '%s' must be either 'true' or 'false'. '%s' will be disabled.", key.name(), builderSerializationName);
				logger.error(s);
				return ValidationResults.error;
			}
		}
		return ValidationResults.success;
	}

	/**
	 * The range is inclusive at both ends. With 0..255, "255" passes, "256" fails the range and
	 * "12.5" fails parsing.
	 */
	private static Data.ValidationResults validateIntegerSetting(HashMap<SettingsKeys, String> settings, SettingsKeys key, int min, int max, String builderSerializationName)
	{
		if (settings.containsKey(key))
		{
			String valueString = settings.get(key);
			try
			{
				int value = Integer.parseInt(valueString);
				if (value < min || value > max)
				{
					String s = String.format("UserValue setting '%s' must be between %d and %d. '%s' will be disabled.", key.name(), min, max, builderSerializationName);
					logger.error(s);
					return ValidationResults.error;
				}
			}
			catch (NumberFormatException e)
			{
				String s = String.format("UserValue setting '%s' must be a number. '%s' will be disabled.", key.name(), builderSerializationName);
				logger.error(s);
				return ValidationResults.error;
			}
		}
		return ValidationResults.success;
	}

	/**
	 * Parses each comma-separated part without trimming. "0,2" passes, but "0, 2" fails because "
	 * 2" is not a valid integer, and an empty string fails as well.
	 */
	private static Data.ValidationResults validateIntegerArraySetting(HashMap<SettingsKeys, String> settings, SettingsKeys key, String builderSerializationName)
	{
		if (settings.containsKey(key))
		{
			String stringList = settings.get(key);

			try
			{
				for (String s : stringList.split(","))
				{
					Integer.parseInt(s);
				}
			}
			catch (NumberFormatException e)
			{
				String s = String.format(
						"UserValue setting '%s' must be a number. '%s' will be disabled.",
						key.name(), builderSerializationName);
				logger.error(s);
				return ValidationResults.error;
			}
		}
		return ValidationResults.success;
	}

	/**
	 * Records the layer's asset, hue and text line names. Duplicates and a null asset name are
	 * added as they are; later checks only use contains.
	 */
	private static void collectLayerReferences(
			LayerInfo layer, List<String> referencedAssets,
			List<String> referencedHues, List<String> referencedTextLines, List<String> referencedTitleLines)
	{
		referencedAssets.add(layer.assetName);
		
		if (layer.hue != null)
		{
			referencedHues.add(layer.hue);
		}
		
		if (layer.scalableTextLines != null)
		{
			referencedTextLines.addAll(Arrays.asList(layer.scalableTextLines));
		}
		
		if (layer.fixedSizeTextLines != null)
		{
			referencedTitleLines.addAll(Arrays.asList(layer.fixedSizeTextLines));
		}
	}
	
	/**
	 * Widens marginsAccumulator so it covers everything this layer draws outside the reference
	 * photo: its asset, then each text line it lists. Text lines are measured with the current
	 * text and random seed from userData. Scalable lines are sized as fixedRatio and fixed-size
	 * lines as fixedSize. Names missing from the maps are skipped.
	 */
	void cumulateMargins(LayerInfo layer, Ratios ratios, Insets marginsAccumulator)
	{
		if (layer == null) return;

		String assetName = layer.getAssetName();
		if (assetName != null &&  !assetName.isEmpty())
		{
			cumulateMarginsInternal(layer.ratioType, ratios, layer.getGlobalDimension(), layer.getGlobalOffset(ratios), marginsAccumulator);
		}

		if (layer.scalableTextLines != null)
		{
			for (String textLineName : layer.scalableTextLines)
			{
				ScalableTextLine scalableTextLine = this.scalableTextLines.get(textLineName);
				if (scalableTextLine != null)
				{
					String text = userData.getText(textLineName);
					Long textsRandomSeed = userData.getTextsRandomSeed(textLineName);
					cumulateMarginsInternal(RatioTypes.fixedRatio, ratios, scalableTextLine.getGlobalDimension(text, textsRandomSeed), scalableTextLine.getGlobalOffset(layer, ratios, text, textsRandomSeed), marginsAccumulator);
				}
			}
		}
		
		if (layer.fixedSizeTextLines != null)
		{
			for (String titleLineName : layer.fixedSizeTextLines)
			{
				FixedSizeTextLine fixedSizeTextLine = this.fixedSizeTextLines.get(titleLineName);
				if (fixedSizeTextLine != null)
				{
					String text = userData.getText(titleLineName);
					Long textsRandomSeed = userData.getTextsRandomSeed(titleLineName);
					cumulateMarginsInternal(RatioTypes.fixedSize, ratios, fixedSizeTextLine.getGlobalDimension(text, textsRandomSeed), fixedSizeTextLine.getGlobalOffset(layer, ratios, text, textsRandomSeed), marginsAccumulator);
				}
			}
		}
	}
	
	/**
	 * Each side only grows, since it takes the max with its current value. Left and top are how
	 * far the offset goes negative; right and bottom are how far the scaled far edge passes the
	 * scaled reference. For freeRatio, an asset 1200 wide on a 1000-wide reference at ratio 0.5
	 * and offset 0 gives a right margin of 100. The int casts truncate toward zero.
	 */
	private void cumulateMarginsInternal(RatioTypes ratioType, Ratios ratios, Dimension assetDimension, Point2D offset, Insets marginsAccumulator)
	{
		switch(ratioType)
		{
			case fixedRatio:
				marginsAccumulator.left = (int) Math.max(marginsAccumulator.left, -offset.getX());				
				// Fixed-ratio content is scaled by the single fixed ratio, while the reference
				// uses the X ratio. One extra pixel is added to the far edge.
				marginsAccumulator.right = (int) Math.max(marginsAccumulator.right, offset.getX() + assetDimension.width * ratios.getFixedRatio() + 1 - referenceDimension.width * ratios.getRatioX());
				marginsAccumulator.top = (int) Math.max(marginsAccumulator.top, -offset.getY());				
				marginsAccumulator.bottom = (int) Math.max(marginsAccumulator.bottom, offset.getY() + assetDimension.height * ratios.getFixedRatio() + 1 - referenceDimension.height * ratios.getRatioY());
				break;
			case freeRatio:
				marginsAccumulator.left = (int) Math.max(marginsAccumulator.left, -offset.getX());				
				marginsAccumulator.right = (int) Math.max(marginsAccumulator.right, offset.getX() + (assetDimension.width - referenceDimension.width) * ratios.getRatioX());
				marginsAccumulator.top = (int) Math.max(marginsAccumulator.top, -offset.getY());				
				marginsAccumulator.bottom = (int) Math.max(marginsAccumulator.bottom, offset.getY() + (assetDimension.height - referenceDimension.height) * ratios.getRatioY());
				break;
			case fixedSize:
				marginsAccumulator.left = (int) Math.max(marginsAccumulator.left, -offset.getX());				
				// Fixed-size content uses the dpi-based ratio for its type instead of the photo's
				// ratio.
				marginsAccumulator.right = (int) Math.max(marginsAccumulator.right, offset.getX() + assetDimension.width * ratios.getRatioX(ratioType, dpi) + 1 - referenceDimension.width * ratios.getRatioX());
				marginsAccumulator.top = (int) Math.max(marginsAccumulator.top, -offset.getY());				
				marginsAccumulator.bottom = (int) Math.max(marginsAccumulator.bottom, offset.getY() + assetDimension.height * ratios.getRatioY(ratioType, dpi) + 1 - referenceDimension.height * ratios.getRatioY());
				break;
				
			default:
				assert false;
		}
	}
	
	/**
	 * Turns a layer offset in asset units into a position relative to the reference's top-left, in
	 * scaled pixels. Both sizes and the offset are first scaled by their ratio types. The first
	 * switch moves the target's anchor so x and y become the target's top-left. The second adds
	 * where the reference anchor lies. For example, a 200x100 target anchored at its center, with
	 * ratio 1 and offset (0,0), against a 1000x800 reference anchored at its center gives (400,
	 * 350).
	 */
	public Point2D getOffset(Point offset, Origin targetOrigin, Origin referenceOrigin, Dimension targetDimension, Dimension referenceDimension, RatioTypes targetRatioType, RatioTypes referenceRatioType, Ratios ratios)
	{
		int yAxisSign = yAxisIsUp ? -1 : 1;

		double assetRatioX = ratios.getRatioX(targetRatioType, dpi);
		double assetRatioY = ratios.getRatioY(targetRatioType, dpi);
		double scaledTargetWidth = targetDimension.width * assetRatioX;
		double scaledTargetHeight = targetDimension.height * assetRatioY;
		
		double referenceRatioX = ratios.getRatioX(referenceRatioType, dpi);
		double referenceRatioY = ratios.getRatioY(referenceRatioType, dpi);
		double scaledReferenceWidth = referenceDimension.getWidth() * referenceRatioX;
		double scaledReferenceHeight = referenceDimension.getHeight() * referenceRatioY;
		
		double scaledTargetOffsetX = offset.x * assetRatioX;
		double scaledTargetOffsetY = offset.y * assetRatioY;
		
		double x = scaledTargetOffsetX;
		double y = scaledTargetOffsetY;
		
		switch(targetOrigin)
		{
			// With the y axis up, the offset is measured upward from the bottom, so the target's
			// top sits a full target height above it. The reference corner case below then adds
			// the reference height back.
			case corner:
				if (yAxisSign < 0)
				{
					x = scaledTargetOffsetX;
					y = scaledTargetOffsetY * yAxisSign - scaledTargetHeight;
				}
				else
				{
					x = scaledTargetOffsetX;
					y = scaledTargetOffsetY * yAxisSign;
				}
				break;
			case center:
				x = scaledTargetOffsetX - scaledTargetWidth / 2;
				y = scaledTargetOffsetY * yAxisSign - scaledTargetHeight / 2;
				break;
			case topLeft:
				x = scaledTargetOffsetX;
				y = scaledTargetOffsetY * yAxisSign;
				break;
			case topCenter:
				x = scaledTargetOffsetX - scaledTargetWidth / 2;
				y = scaledTargetOffsetY  * yAxisSign;
				break;
			case topRight:
				x = scaledTargetOffsetX - scaledTargetWidth;
				y = scaledTargetOffsetY * yAxisSign;
				break;
			case leftCenter:
				x = scaledTargetOffsetX;
				y = scaledTargetOffsetY * yAxisSign - scaledTargetHeight / 2;
				break;
			case rightCenter:
				x = scaledTargetOffsetX - scaledTargetWidth;
				y = scaledTargetOffsetY * yAxisSign - scaledTargetHeight / 2;
				break;
			case bottomLeft:
				x = scaledTargetOffsetX;
				y = scaledTargetOffsetY * yAxisSign - scaledTargetHeight;
				break;
			case bottomCenter:
				x = scaledTargetOffsetX - scaledTargetWidth / 2;
				y = scaledTargetOffsetY * yAxisSign - scaledTargetHeight;
				break;
			case bottomRight:
				x = scaledTargetOffsetX - scaledTargetWidth;
				y = scaledTargetOffsetY * yAxisSign - scaledTargetHeight;
				break;
		}
		
		switch(referenceOrigin)
		{
			case corner:
				if (yAxisSign < 0)
				{
					// Only the corner origin returns an integer Point, truncated toward zero;
					// every other origin keeps fractional precision.
					return new Point((int)x, (int)(y + scaledReferenceHeight));
				}
				else
				{
					return new Point((int)x, (int)y);
				}
			case center:
				return new Point2D.Double(x + scaledReferenceWidth / 2, y + scaledReferenceHeight / 2);
			case topLeft:
				return new Point2D.Double(x, y);
			case topCenter:
				return new Point2D.Double(x + scaledReferenceWidth / 2, y);
			case topRight:
				return new Point2D.Double(x + scaledReferenceWidth, y);
			case leftCenter:
				return new Point2D.Double(x, y + scaledReferenceHeight / 2);
			case rightCenter:
				return new Point2D.Double(x + scaledReferenceWidth, y + scaledReferenceHeight / 2);
			case bottomLeft:
				return new Point2D.Double(x, y + scaledReferenceHeight);
			case bottomCenter:
				return new Point2D.Double(x + scaledReferenceWidth / 2, y + scaledReferenceHeight);
			case bottomRight:
				return new Point2D.Double(x + scaledReferenceWidth, y + scaledReferenceHeight);
		}
		
		// Reached only when referenceOrigin matches none of the cases above.
		return null;
	}

	/**
	 * Returns the target's anchor point for an origin, in unscaled target units, measured from its
	 * top-left. For example, bottomCenter on a 200x100 target gives (100, 100). Only the corner
	 * origin looks at yAxisIsUp, giving (0, -height) in that mode.
	 */
	public Point2D getCenterOfRotation(Origin targetOrigin, Dimension targetDimension)
	{
		int yAxisSign = yAxisIsUp ? -1 : 1;

		double x = 0;
		double y = 0;
		
		switch(targetOrigin)
		{
			case corner:
				if (yAxisSign < 0)
				{
					x = 0;
					y = 0 * yAxisSign - targetDimension.height;
				}
				else
				{
					x = 0;
					y = 0 * yAxisSign;
				}
				break;
			case center:
				x = targetDimension.width / 2.0;
				y = targetDimension.height / 2.0;
				break;
			case topLeft:
				x = 0;
				y = 0;
				break;
			case topCenter:
				x = targetDimension.width / 2.0;
				y = 0;
				break;
			case topRight:
				x = targetDimension.width;
				y = 0;
				break;
			case leftCenter:
				x = 0;
				y = targetDimension.height / 2.0;
				break;
			case rightCenter:
				x = targetDimension.width;
				y = targetDimension.height / 2.0;
				break;
			case bottomLeft:
				x = 0;
				y = targetDimension.height;
				break;
			case bottomCenter:
				x = targetDimension.width / 2.0;
				y = targetDimension.height;
				break;
			case bottomRight:
				x = targetDimension.width;
				y = targetDimension.height;
				break;
		}
		return new Point2D.Double(x, y);
	}
	

	/**
	 * Callback for iterateLayers, receiving each non-null layer in turn.
	 */
	private interface LayerInfoYielder
	{
		void yield(LayerInfo layer);
	}
	
	/**
	 * Merges the margins of all overlay and underlay groups. Masks are left out because
	 * sanityChecks requires them to match the photo's own size. The result starts at zero on each
	 * side, so no margin comes out negative.
	 */
	public Insets getLayersMarginsInPixels(Ratios ratios)
	{
		final Insets layersMarginsAccumulator = new Insets(0, 0, 0, 0);
		iterateLayers(new LayerInfoYielder() { @Override public void yield(LayerInfo layer) { cumulateMargins(layer, ratios, layersMarginsAccumulator); } }, overlays, underlays, fixedRatioOverlays, fixedRatioUnderlays, fixedSizeOverlays, fixedSizeUnderlays);
		return layersMarginsAccumulator;
	}
	
	/**
	 * Visits the arrays in argument order and each array front to back, skipping null arrays and
	 * null entries.
	 */
	private static void iterateLayers(LayerInfoYielder yielder, LayerInfo[] ... layersList)
	{ 
		for (LayerInfo[] layerInfos : layersList)
		{
			if (layerInfos != null)
			{
				for (LayerInfo layerInfo : layerInfos)
				{
					if (layerInfo != null)
					{
						yielder.yield(layerInfo);
					}
				}
			}
		}
	}

	/**
	 * Paints in the order plain, fixed-ratio, then fixed-size underlays, so later groups land on
	 * top of earlier ones in the same Graphics2D.
	 */
	public void drawUnderlays(final Graphics2D offScreen, final int width, final int height, final boolean fullQuality, final Ratios ratios, final Insets margins)
	{
		iterateLayers(new LayerInfoYielder() { @Override public void yield(LayerInfo layer) { 
			layer.drawToOffscreen(offScreen, width, height, fullQuality, layer, ratios, margins);
		} }, underlays, fixedRatioUnderlays, fixedSizeUnderlays);
	}
	
	/**
	 * Same order as drawUnderlays. The caller decides whether overlays are painted after the
	 * photo.
	 */
	public void drawOverlays(final Graphics2D offScreen, final int width, final int height, final boolean fullQuality, final Ratios ratios, final Insets margins)
	{
		iterateLayers(new LayerInfoYielder() { @Override public void yield(LayerInfo layer) { 
			layer.drawToOffscreen(offScreen, width, height, fullQuality, layer, ratios, margins);
		} }, overlays, fixedRatioOverlays, fixedSizeOverlays);
	}
	
	public void drawMasks(final Graphics2D offScreen, final int width, final int height, final boolean fullQuality, final Ratios ratios, final Insets margins)
	{
		iterateLayers(new LayerInfoYielder() { @Override public void yield(LayerInfo layer) { 
			layer.drawToOffscreen(offScreen, width, height, fullQuality, layer, ratios, margins);
		} }, masks);
	}
	
	// Uses the "_4" or "_2" variant of the asset, when declared, if it is still larger than the requested size.
	public BufferedImage getAssetImage(String assetName, int width, int height, boolean fullQuality, boolean alwaysCacheImage) {
		// Both sides of a variant must be strictly larger than the request. For example, a request
		// of 500x400 with frame_4 at 600x450 uses frame_4; with frame_4 at 480x450 it falls back
		// to frame_2 if that one is large enough, and otherwise to frame itself.
		Dimension assetDimension_4 = this.assetDimensions.get(assetName + "_4");
		Dimension assetDimension_2 = this.assetDimensions.get(assetName + "_2");
		
		if(assetDimension_4!=null && assetDimension_4.width>width && assetDimension_4.height>height ) {
			assetName += "_4";
		}
		else if(assetDimension_2!=null && assetDimension_2.width>width && assetDimension_2.height>height ) {
			assetName += "_2";
		}
		
		return getAssetImage(assetName, fullQuality, alwaysCacheImage);
	}
	
	/**
	 * Same selection as above, with alwaysCacheImage passed as false.
	 */
	public BufferedImage getAssetImage(String assetName, int width, int height, boolean fullQuality) {
		return getAssetImage(assetName, width, height, fullQuality, false);
	}
	
	public BufferedImage getAssetImage(String assetName, boolean fullQuality, boolean alwaysCacheImage)
	{
		// Looks up the declared path in assets and fetches the image through the shared static
		// cache, keyed by the delegator's suffix for this name. An undeclared name passes a null
		// path to the cache.
		return Decorator.staticImageCache.getLayerImage(delegator, assetsDir, delegator.getImageCacheKeySuffix(assetName), this.assets.get(assetName), fullQuality, alwaysCacheImage);
	}
	
	// This method does not use the reduced variants of the asset.
	public BufferedImage getAssetImage(String assetName, boolean fullQuality)
	{
		return getAssetImage(assetName, fullQuality, false);
	}
}
