/*
 * Drives a decorator plug-in from a JSON description: the constructor reads and parses the file
 * into a Data object, and init runs Data's own initialization followed by the checks in
 * sanityChecks. Any failure leaves data null, and every later method treats that as a disabled
 * decoration that returns null, zero or false. Rendering first reshapes the placeholder bounding
 * box to the declared ratio rules, derives Ratios and pixel margins from it, and lets Data draw
 * underlays, overlays or masks onto layer images created by the delegator. User values (hues,
 * colors, texts, positions, choices, flips) are read from and written to the UserData held by
 * Data, and each write accepted by setCurrentUserValue asks the delegator for a delayed change
 * event. The static validationResult is shared by all instances, so validateData relies on its
 * trial construction being the last writer before it reads and clears that field.
 */
package com.ixvitec.bookdesigner.plugins.datadriven;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanel;
import com.ixvitec.bookdesigner.plugins.ICaptionDecorator;
import com.ixvitec.bookdesigner.plugins.IDecorator;
import com.ixvitec.bookdesigner.plugins.IDecoratorCapabilitiesExchange;
import com.ixvitec.bookdesigner.plugins.IDecoratorTextHistory;
import com.ixvitec.bookdesigner.plugins.IDecoratorUI;
import com.ixvitec.bookdesigner.plugins.IDecoratorUserValuesExchange;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;
import com.ixvitec.bookdesigner.plugins.uservaluesexchange.CapabilityTypes;
import com.ixvitec.bookdesigner.plugins.uservaluesexchange.UserData;
import com.ixvitec.bookdesigner.plugins.uservaluesexchange.UserValue;
import com.ixvitec.bookdesigner.plugins.uservaluesexchange.UserValueTypes;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * Meets the decorator, UI, caption, user-values, capabilities and text-history contracts by
 * handing each request to the parsed Data.
 */
public class DataDrivenDecoration implements IDecorator, IDecoratorUI, ICaptionDecorator, IDecoratorUserValuesExchange,
                                             IDecoratorCapabilitiesExchange, IDecoratorTextHistory
{
    private static final Logger logger = Log.getLogger();
    /**
     * Enclosing plug-in. It creates the layer images and offscreen graphics, supplies the
     * serialization name used in log messages and fires the delayed change events.
     */
    Decorator delegator;
    /**
     * Parsed description. It is null whenever reading, parsing, Data.init or sanityChecks failed,
     * and that disables all other methods.
     */
    public Data data;
    public Object decorationTarget;
    /**
     * Its parent directory becomes the assets directory for Data.init, both in the file
     * constructor and in the one-argument init.
     */
    public File dataFile;    // The file containing the JSON data
    
    /**
     * Shared by every instance and by validateData. Each constructor failure or init call
     * overwrites it, so it only ever holds the most recent outcome.
     */
    static Data.ValidationResults validationResult = null;
    /**
     * Seeded from the current time. It supplies new random seeds for text lines whose alphabet
     * allows letter rotation.
     */
    protected Random random = new Random(new Date().getTime());
    /**
     * Texts passed to setTextsHistory that did not go into this decoration's text values.
     * getTextsHistory appends them after the current texts. It stays null until setTextsHistory
     * runs with data and texts present.
     */
    private List<String> textsHistory;
    private File assetsDir;

    /**
     * Null when the decoration is disabled. Otherwise it is the UserData held by Data, which the
     * user-value getters and setters below read and write.
     */
    public UserData getUserData()
    {
        if (data == null)
            return null;
        
        return data.getUserData();
    }


    /**
     * Reads the description text through the delegator's class and parses it with CapabilityTypes
     * registered alongside Data. It then initializes with the file's parent folder as the assets
     * directory. A read or parse failure logs the plug-in's serialization name and records error
     * in the shared result.
     */
    public DataDrivenDecoration(File dataFile, UserData userData, Decorator delegator)
    {
        this.dataFile = dataFile;
        String json = FileUtilities.readTextFileAsResourceOrFile(delegator.getClass(), dataFile);
        if (json != null)
        {
            data = JsonSerializer.fromJSON(json, Data.class, CapabilityTypes.class);
            // Assigned only once the read succeeded. init and sanityChecks both dereference it, so
            // it must be set before init is called.
            this.delegator = delegator;
            if (data != null)
            {
                init(userData, dataFile.getParentFile());
            }
            else
            {
                // The object is still constructed, but with data null and init skipped it behaves
                // as a disabled decoration.
                logger.error((String.format("Error parsing JSON description file '%s'. '%s' will be disabled.", 
                                            dataFile.getPath(), delegator.getBuilderSerializationName())));
                validationResult = Data.ValidationResults.error;
            }
        }
        else
        {
            logger.error((String.format("Error reading JSON description file '%s'. '%s' will be disabled.\n" +
                                        "Did you hot-rebuild?!", 
                                        dataFile.getPath(), delegator.getBuilderSerializationName())));
            validationResult = Data.ValidationResults.error;
            data = null;
        }
    }

    /**
     * Builds from an already parsed Data. dataFile stays null, so init passes a null assets
     * directory to Data.init.
     */
    DataDrivenDecoration(Data data, UserData userData, Decorator delegator)
    {
        this.data = data;
        this.delegator = delegator;
        init(userData);
    }

    /**
     * Checks and validates the JSON data description of a plug-in by a trial parse,
     * a JSON loopback dump and a trial run of the decoration.
     * 
     * @param dataFile java.io.File object encapsulating the json description file of the plugin.
     * @param delegator Instance of the enclosing plugin object.
     * @return The validation result of the trial run.
     */
    public static Data.ValidationResults validateData(File dataFile, Decorator delegator)
    {
        // Marks validation as running before the trial construction below writes its own result
        // into the shared field.
        validationResult = Data.ValidationResults.validating;

        // Dump plug-in json
        String json = FileUtilities.readFileToString(dataFile);
        logger.debug(String.format("Json from data (%s): %s", 
                                   delegator.getClass().getCanonicalName(), json));

        // Trial marshalling
        try
        {
            // Parses without CapabilityTypes and re-serializes only to log a pretty-printed
            // loopback. A failure here is logged but does not change the returned result.
            Data data = JsonSerializer.fromJSON(json, Data.class);
            
            logger.debug("******************************************************************************************************");
            String jsonLoopback = JsonSerializer.toJSONPrettyPrint(data);
            logger.debug(String.format("Json loopback: %s", jsonLoopback));
            logger.debug("******************************************************************************************************");
        }
        catch (Exception ex)
        {
            logger.error(String.format("Error parsing JSON from Decorator plugin :'%s'.",
                                       delegator.getBuilderSerializationName()), ex);
        }


        // TrialRun
        UserData userData = new UserData();
        // The trial run goes through the full file constructor, so reading, parsing, Data.init and
        // sanityChecks decide the value left in validationResult.
        DataDrivenDecoration decoration = new DataDrivenDecoration(dataFile, userData, delegator);

        // Success or Error processing
        if ((decoration == null) || (decoration.data == null))
            logger.info(String.format("FAILURE! Data file failed validation : '%s'", dataFile.getPath()));
        else
            logger.info(String.format("SUCCESS! Data file passed validation : '%s'", dataFile.getPath()));
        
        // Reads and then clears the shared result, so a later call starts from null. The value
        // returned is whatever the trial construction wrote last, for example error after a failed
        // sanity check.
        Data.ValidationResults result = validationResult;
        validationResult = null;
        return result;
    }

    /**
     * Uses the description file's folder as the assets directory, or null for decorations built
     * directly from Data.
     */
    public void init(UserData userData)
    {
        init(userData, dataFile != null ? dataFile.getParentFile() : null);
    }
    
    /**
     * Runs Data.init first and, unless that reports error, combines its result with sanityChecks
     * through escalate. An error result or any exception sets data to null and leaves error in the
     * shared validationResult.
     */
    public void init(UserData userData, File assetsDir)
    {
        try
        {
            this.assetsDir= assetsDir;
            
            // Data.init receives the delegator and the assets directory, so both data and
            // delegator must be assigned before this call.
            validationResult = data.init(dataFile, assetsDir, userData, delegator);
            if (validationResult == Data.ValidationResults.error)
            {
                data = null;
                return;
            }
            else
            {
                validationResult = validationResult.escalate(sanityChecks());
                if (validationResult == Data.ValidationResults.error)
                {
                    data = null;
                    return;
                }
            
                if (userData == null)
                    userData = new UserData();
        
            }
        }
        catch (Exception ex)
        {
            // An exception from Data.init or from the checks disables the decoration in the same
            // way as an error result.
            validationResult = Data.ValidationResults.error;
            data = null;
            logger.error("", ex);
            return;
        }
    }

    
    /**
     * Returns success, or a result escalated from Data.sanityChecks. On error it sets data to null
     * and logs why the plug-in is disabled. Besides Data's own checks, it rejects fixedRatio and
     * non-empty masks for delegators derived from PhotoTitleDecorator.
     */
    private Data.ValidationResults sanityChecks()
    {
        Data.ValidationResults result = Data.ValidationResults.success;
        if (data == null)
        {
            String msg = String.format("No data or malformed JSON. '%s' will be disabled.", delegator.getBuilderSerializationName());
            logger.error(msg);
            result = result.escalate(Data.ValidationResults.error);
            return result;
        }
        // Data validates itself against the plug-in name and class. An error result sets data to
        // null, which leads into the disabled branch just below.
        Data.ValidationResults dataValidationResults = data.sanityChecks(delegator.getBuilderSerializationName(),
                                                                    delegator.getClass());
        result = result.escalate(dataValidationResults);
        if (result == Data.ValidationResults.error)
            data = null;
        
        if (data == null)
        {
            String msg = String.format("JSON data failed validation. '%s' will be disabled.", delegator.getBuilderSerializationName());
            logger.error(msg);
            data = null;
            result = result.escalate(Data.ValidationResults.error);
            return result;
        }
        
        // Special cases
        if ((data.ratioType == Ratios.RatioTypes.fixedRatio) && (delegator != null) 
            && (delegator instanceof PhotoTitleDecorator))
        {
            String msg = String.format("'%s' declares 'ratioType: fixedRatio'. Fixed ratio is not available " +
                                       "for PhotoTitleDecorator-derived classes. '%s' will be disabled.", 
                                       delegator.getClass().getName(), delegator.getBuilderSerializationName());
            logger.error(msg);
            data = null;
            result = result.escalate(Data.ValidationResults.error);
            return result;
        }
        // A masks array with at least one entry disables the decoration for PhotoTitleDecorator
        // subclasses. A null or empty array passes.
        if ((data.masks != null) && (data.masks.length > 0) 
            && (delegator != null) && (delegator instanceof PhotoTitleDecorator))
        {
            String msg = String.format("'%s' declares 'masks' assets. Masks are not available for " +
                                       "PhotoTitleDecorator-derived classes. '%s' will be disabled.", 
                                       delegator.getClass().getName(), delegator.getBuilderSerializationName());
            logger.error(msg);
            data = null;
            result = result.escalate(Data.ValidationResults.error);
            return result;
        }
        
        return result;
    }


    @Override
    public void setDecorationTarget(PageElement target)
    {
        decorationTarget = target;
    }

    @Override
    public Insets getLayersMarginsInPixels(BoundingBox placeHolderBB, double pixelPerPointScale)
    {
        if (data == null)
            return new Insets(0, 0, 0, 0);
        
        // Margins are computed from the constrained box, so a fixed-ratio decoration gets margins
        // for its reshaped size rather than for the raw placeholder.
        return data.getLayersMarginsInPixels(Ratios.create(pixelPerPointScale,
                                                           constrainBoundingBox(placeHolderBB),
                                                           data.referenceDimension));
    }

    @Override
    public boolean hasUnderlay()
    {
        // Any one of the three underlay lists being non-null counts, even if it holds no entries.
        if ((data == null) || ((data.underlays == null) && (data.fixedRatioUnderlays == null) 
                               && (data.fixedSizeUnderlays == null)))
            return false;
        
        return true;
    }
    @Override
    public BufferedImage getUnderlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality)
    {
        if (! hasUnderlay())
            return null;
        
        // Underlay, overlay and mask rendering share one sequence: a layer image sized by the
        // delegator, offscreen graphics on it, Ratios from the constrained box and reference
        // dimension, then margins, drawing by Data and disposal of the graphics before the image
        // is returned.
        BufferedImage underlay = delegator.createLayerImage(placeHolderBB, pixelPerPointScale);
        Graphics2D offScreen = delegator.createOffscreenGraphics(underlay, fullQuality);
        Ratios ratios = Ratios.create(pixelPerPointScale,
                                      constrainBoundingBox(placeHolderBB),
                                      data.referenceDimension);
        // Receives the raw placeholder, because getLayersMarginsInPixels applies the constraint
        // itself.
        Insets margins = getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale);
        // Data draws against the full layer image size in pixels, not the constrained box size.
        data.drawUnderlays(offScreen, underlay.getWidth(), underlay.getHeight(), fullQuality, ratios, margins);
        offScreen.dispose();
        
        return underlay;
    }


    @Override
    public boolean hasOverlay()
    {
        // Same rule as hasUnderlay, applied to the three overlay lists.
        if ((data == null) || ((data.overlays == null) && (data.fixedRatioOverlays == null)
                               && (data.fixedSizeOverlays == null)))
            return false;
        
        return true;
    }

    @Override
    public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality)
    {
        if (! hasOverlay())
            return null;
        
        // Same sequence as getUnderlay, drawing the overlay lists instead.
        BufferedImage overlay = delegator.createLayerImage(placeHolderBB, pixelPerPointScale);
        Graphics2D offScreen = delegator.createOffscreenGraphics(overlay, fullQuality);
        Ratios ratios = Ratios.create(pixelPerPointScale,
                                      constrainBoundingBox(placeHolderBB),
                                      data.referenceDimension);
        Insets margins = getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale);
        data.drawOverlays(offScreen, overlay.getWidth(), overlay.getHeight(), fullQuality, ratios, margins);
        offScreen.dispose();
        
        return overlay;
    }


    @Override
    public boolean hasMask()
    {
        // A non-null masks array is enough, even if it is empty.
        if ((data == null) || (data.masks == null))
            return false;
        
        return true;
    }

    @Override
    public BufferedImage getMask(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality)
    {
        if (! hasMask())
            return null;
        
        // Same sequence as getUnderlay, with drawMasks painting the mask layer.
        BufferedImage mask = delegator.createLayerImage(placeHolderBB, pixelPerPointScale);
        Graphics2D offScreen = delegator.createOffscreenGraphics(mask, fullQuality);
        Ratios ratios = Ratios.create(pixelPerPointScale,
                                      constrainBoundingBox(placeHolderBB),
                                      data.referenceDimension);
        Insets margins = getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale);
        data.drawMasks(offScreen, mask.getWidth(), mask.getHeight(), fullQuality, ratios, margins);
        offScreen.dispose();
        
        return mask;
    }

    @Override
    public int wantMovablePoints()
    {
        if (data == null)
            return 0;
        
        return 0;
    }

    @Override
    public Point2D getMovablePoint(int index, BoundingBox placeHolderBB)
    {
        if (data == null)
            return null;
        
        return null;
    }

    @Override
    public void setMovablePoint(int index, Point2D newPoint)
    {
        if (data == null)
            return;

    }


    /**
     * Constrains the given bounding box to this data instance's ratio type and aspect ratio limits.
     * @param placeHolderBB
     * @return The constrained bounding box.
     */
    @Override
    public BoundingBox constrainBoundingBox(BoundingBox placeHolderBB)
    {
    	// Without data the placeholder is returned unchanged.
    	if (data == null)
            return placeHolderBB;

    	// For decorations with a non fixed ratio, check for possible aspect ratio constraints first
    	if (data.ratioType == Ratios.RatioTypes.freeRatio)
    	{
            // A zero limit means the limit is unset. With both unset, a free-ratio box is never
            // reshaped.
            if ((data.minAspectRatio == 0) && (data.maxAspectRatio == 0))
            {
                return placeHolderBB;
            }
            else
            {
                return constrainedBoundingBoxWithMinMaxAspectRatios(placeHolderBB);
            }
    	}
    	else if ((data.ratioType == Ratios.RatioTypes.fixedRatio) || (data.ratioType == Ratios.RatioTypes.fixedSize))
    	{ 		
    		// Fixed ratio and fixed size both reshape the box to the reference dimension's
    		// width-to-height ratio; for example, a 600x400 reference gives 1.5.
    		double referencePhotoRatio = data.referenceDimension.getWidth()/data.referenceDimension.getHeight();
            return constrainBoundingBox(placeHolderBB, referencePhotoRatio);
    	}
    	else
    	{
    		// Reached only for a ratio type other than freeRatio, fixedRatio and fixedSize. With
    		// assertions disabled, the box is returned unchanged.
    		assert(false);
    		return placeHolderBB;
    	}
    }
    
    
    
    @Override
    public boolean constrainsBoundingBoxToFixedRatio()
    {
    	// Both fixed types answer true, matching the two types that constrainBoundingBox reshapes
    	// to the reference ratio.
    	if (data == null)
    		return false;
    	
    	// This is true for fixedSize as well as fixedRatio, and both are reshaped by
    	// constrainBoundingBox.
    	return ((data.ratioType == Ratios.RatioTypes.fixedRatio) || (data.ratioType == Ratios.RatioTypes.fixedSize));
    			
    }

    
    /**
     * Keeps a free-ratio box between minAspectRatio and maxAspectRatio. The maximum is checked
     * first and is skipped when zero. A zero minimum never triggers for boxes with positive width
     * and height.
     */
    private BoundingBox constrainedBoundingBoxWithMinMaxAspectRatios(BoundingBox bb)
    {
        double referencePhotoRatio = data.referenceDimension.getWidth()/data.referenceDimension.getHeight();
        
        // For example, with a maximum of 2.0, a 300x100 box has ratio 3.0, which exceeds it, so
        // the box is narrowed to 200x100.
        double currentRatio = bb.getWidth()/bb.getHeight();
        if ((data.maxAspectRatio != 0) && (currentRatio > data.maxAspectRatio))
        {
            return constrainBoundingBox(bb, data.maxAspectRatio);
        }
        else if (currentRatio < data.minAspectRatio)
        {
            return constrainBoundingBox(bb, data.minAspectRatio);
        }
        else
        {
            return bb;
        }
    }
 
    /**
     * Shrinks the box to the given width-to-height ratio, keeping it centred and keeping its
     * angle. A box that is too wide loses width; otherwise it loses height. With ratio 1.5, a
     * 400x200 box (ratio 2) becomes 300x200 with x moved right by 50, and a 200x400 box becomes
     * 200x133.33 with y moved down by 133.33.
     */
    private BoundingBox constrainBoundingBox(BoundingBox bb, double ratio)
    {
        // When the ratios are equal, the else branch runs and yields an identical box, because the
        // new height then equals the old one.
        if (bb.getWidth()/bb.getHeight() > ratio)
        {
            double newWidth = bb.getHeight()*ratio;
            double newHeight = bb.getHeight();
            return new BoundingBox(bb.getX()+(bb.getWidth()-newWidth)/2,
                                   bb.getY(),
                                   newWidth,
                                   newHeight,
                                   bb.getAngle());
        }
        else
        {
            double newWidth = bb.getWidth();
            double newHeight = bb.getWidth()/ratio;
            return new BoundingBox(bb.getX(),
                                   bb.getY()+(bb.getHeight()-newHeight)/2,
                                   newWidth,
                                   newHeight,
                                   bb.getAngle());
            
        }
    }


    @Override
    public double getLayersOutputDPI()
    {
        // Every data-driven decoration uses the same application-wide output DPI, whatever its
        // description says.
        return Application.getDefaultDpiForDecoratorsPrintOutput();
    }

    @Override
    public Dimension getInitialDimensionOnPageInPoints()
    {
        // Null when disabled; otherwise the initial size declared in the description.
        return (data != null) ? data.initialDimensionOnPageInPoints : null;
    }
    
    @Override
    public DecoratorUIPanel getUI()
    {
        return null;
    }
    ////ICaptionDecorator////
    
    @Override
    public boolean providesTextImage()
    {
        // True only when a caption is described and that caption reports that it renders text
        // images itself.
        return (data != null && data.caption != null && data.caption.providesTextImage());
    }

    @Override
    public BufferedImage getTextImage(BasicCaption caption, BoundingBox placeHolderBB, double pixelPerPointScale, 
                                        boolean abcSilhouette)
    {
        if (providesTextImage())
        {
            // The caption description renders the text using the delegator, the given BasicCaption
            // and the placeholder scale. abcSilhouette is passed through unchanged.
            return data.caption.getTextImage(delegator, caption, placeHolderBB, pixelPerPointScale, abcSilhouette);
        }
        else
        {
            return null;
        }
    }

    @Override
    public boolean isTextOverflow(BasicCaption caption, BoundingBox placeHolderBB)
    {
        if (data == null)
            return false;
        
        return false;
    }

    @Override
    public BufferedImage getOverflowImage(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality)
    {
        if (data == null)
            return null;
        
        return null;
    }


    @Override
    public BufferedImage getHighlightImage(BoundingBox placeHolderBB, double pixelPerPointScale, 
                                             boolean fullQuality)
    {
        if (data == null)
            return null;
        
        return null;
    }
    
    @Override
    public void initCaption(BasicCaption basicCaption)
    {
        if ((data != null) && (data.caption != null))
        {
            // Lets the caption description set up a new BasicCaption. Without a caption, the
            // BasicCaption is left as it is.
            data.caption.initCaption(basicCaption);
        }
    }

    @Override
    public Dimension initialDimensionsInPoint()
    {
        if ((data != null) && (data.caption != null))
        {
            // Null when disabled or when no caption is described.
            return data.caption.initialDimensionsInPoint();
        }
        else
        {
        	return null;
        }
    }

    @Override
    public double initialAngle()
    {
        if ((data != null) && (data.caption != null))
        {
            // A zero angle is returned when no caption is described.
            return data.caption.initialAngle();
        }
        else
        {
        	return 0;
        }
    }
    
    /////IDecoratorUserValuesExchange /////
    
    /**
     * Returns the user values definition as a JSON object tagged "userValues".
     */
    @Override
    public String getUserValuesDefinitionJSON()
    {
        if (data == null)
            return null;
        
        // Wraps the serialized userValues map in an object whose only key is userValues, giving
        // {"userValues":{...}}.
        return "{\"userValues\":" + JsonSerializer.toJSON(data.userValues) + "}";
    }

    
    /**
     * Gets the current value for the designated user defined, data driven value.
     * @param valueName The name of the requested user defined value.
     * @return The requested value object (java type: Float for Hue, java.awt.Point for Position etc.).
     */
    public Object getCurrentUserValue(String valueName, Object internalValue)
    {
        if (data == null)
            return null;
        
        UserValue userValue = data.userValues.get(valueName);
        if (userValue != null)
        {
            // Unknown value names skip the switch and yield null. Each known type reads the
            // matching UserData entry under the same value name.
            switch (userValue.getType())
            {
                case hue :
                {
                	// The hue type holds several properties. internalValue, which must be a String
                	// or null, selects one of them by case-insensitive name. Null or an
                	// unrecognised name falls back to the hue itself.
                	String propertyName = (String) internalValue;
                	if (propertyName ==null || propertyName.equalsIgnoreCase("Hue"))
                	{
                		return getUserData().getHue(valueName);
                	}
                	else if (propertyName.equalsIgnoreCase("BlackAndWhite"))
                	{
                		return getUserData().getHueIsBlackAndWhite(valueName);
                	}
                	else if (propertyName.equalsIgnoreCase("OriginalColor"))
                	{
						return getUserData().getHueIsOriginalColor(valueName);
					}
                	else if (propertyName.equalsIgnoreCase("FlatColorMode"))
                	{
						return getUserData().getHueIsFlatColorMode(valueName);
					}
                	else
                	{
                		return getUserData().getHue(valueName);		// Just in case
                	}
                }
                case color :
                    return getUserData().getColor(valueName);
                // All three text kinds read the same stored text by value name.
                case text :
                    return getUserData().getText(valueName);
                case scalableTextLine :
                    return getUserData().getText(valueName);
                case fixedSizeTextLine :
                {
                    return getUserData().getText(valueName);
                }

                case position :
                    return getUserData().getPosition(valueName);
                case choice :
                    // Choices are returned as stored. setCurrentUserValue only accepts them as
                    // Integer[].
                    return getUserData().getChoices(valueName);
                case horizontalFlip :
                    return getUserData().getBoolean(valueName);
            }
        }
        return null;
    }
    
    /**
     * Stores the new value in the user data and fires a delayed change event.
     * @param valueName The name of the requested user defined value.
     * @param value New value of the user defined, data driven value.
     */
    @Override
    public void setCurrentUserValue(String valueName, Object value, Object internalValue)
    {
        if (data == null)
            return;
        
        UserValue userValue = data.userValues.get(valueName);
        if (userValue != null)
        {
            switch (userValue.getType())
            {
                case hue :
                {
                	// Each hue property is written through setHue, with the flag properties
                	// passing -1 as the hue. A null property name changes nothing and fires no
                	// event.
                	String propertyName = (String) internalValue;
                	
                	if (propertyName == null)
                	{
                		// Don't do anything
                	}
                	else if (propertyName.equalsIgnoreCase("Hue"))
                	{
                        // value must be a Float here. The flag branches need a Boolean, and
                        // FlatColor needs a Color.
                        getUserData().setHue(valueName, ((Float) value).floatValue(), false, false);
                        delegator.delayedFireChangedEvent();
					} 
                	else if (propertyName.equalsIgnoreCase("BlackAndWhite"))
                	{
                        getUserData().setHue(valueName, -1, ((Boolean) value).booleanValue(), false);
                        delegator.delayedFireChangedEvent();
					}
                	else if (propertyName.equalsIgnoreCase("OriginalColor"))
                	{
                        getUserData().setHue(valueName, -1, false, ((Boolean) value).booleanValue());
                        delegator.delayedFireChangedEvent();
					}
                	else if (propertyName.equalsIgnoreCase("FlatColor"))
                	{
                        getUserData().setHue(valueName, -1, false, false, true, (Color) value);
                        delegator.delayedFireChangedEvent();
					}
                    break;
                }
                case color :
                {
                    // A value of the wrong Java type is ignored without firing an event. The same
                    // applies to the cases below.
                    if (value instanceof Color)
                    {
                        getUserData().setColor(valueName, (Color) value);
                        delegator.delayedFireChangedEvent();
                    }
                    break;
                }
                case text :
                case scalableTextLine :
                {
                    if (value instanceof String)
                    {
                        getUserData().setText(valueName, (String) value);
                        // When a value's alphabet may rotate letters, a fresh random seed is
                        // stored with each text change, so the rotation pattern is redrawn.
                        // Alphabets with both rotation limits at zero keep their seed. The value
                        // name needs a scalable text line entry, and a named alphabet needs an
                        // alphabets entry.
                        if (userValue.getType() == UserValueTypes.text || userValue.getType() == UserValueTypes.scalableTextLine)
                        {
                            ScalableTextLine scalableTextLine = data.scalableTextLines.get(valueName);
                            if (scalableTextLine.alphabetName != null)
                            {
                                Alphabet alphabet = data.alphabets.get(scalableTextLine.alphabetName);
                                if (alphabet.maxRotateLeft != 0 || alphabet.maxRotateRight != 0)
                                    getUserData().setTextsRandomSeed(valueName, random.nextLong());
                            }
                        }
                        delegator.delayedFireChangedEvent();
                    }
                    break;
                }
                case fixedSizeTextLine :
                {
                    if (value instanceof String)
                    {
                        getUserData().setText(valueName, (String) value);
                        // Reached only for fixedSizeTextLine, since text is handled by the case
                        // above. It applies the same reseeding rule using the fixed-size line
                        // description.
                        if (userValue.getType() == UserValueTypes.text || userValue.getType() == UserValueTypes.fixedSizeTextLine)
                        {
                            FixedSizeTextLine fixedSizeTextLine = data.fixedSizeTextLines.get(valueName);
                            if (fixedSizeTextLine.alphabetName != null)
                            {
                                Alphabet alphabet = data.alphabets.get(fixedSizeTextLine.alphabetName);
                                if (alphabet.maxRotateLeft != 0 || alphabet.maxRotateRight != 0)
                                    getUserData().setTextsRandomSeed(valueName, random.nextLong());
                            }
                        }
                        delegator.delayedFireChangedEvent();
                    }
                    break;
                }

                case position :
                {
                    // Only java.awt.Point is accepted, not other Point2D kinds.
                    if (value instanceof Point)
                    {
                        getUserData().setPosition(valueName, (Point) value);
                        delegator.delayedFireChangedEvent();
                    }
                    break;
                }
                case choice :
                {
                    // Must be an Integer[] array. An int[] is ignored.
                    if (value instanceof Integer[])
                    {
                        getUserData().setChoices(valueName, (Integer[]) value);
                        delegator.delayedFireChangedEvent();
                    }
                    break;
                }
                case horizontalFlip :
                {
                    if (value instanceof Boolean)
                    {
                        getUserData().setBoolean(valueName, (Boolean) value);
                        delegator.delayedFireChangedEvent();
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Called for every contributed user value component.
     * @param valueName
     * @param component
     */
    @Override
    public void uiCreatedForUserValue(String valueName, Component component)
    {
        // Add listeners to text components
        UserValue userValue = data.userValues.get(valueName);
        // Only text components are wired up; other component types get no listener here.
        if ((userValue != null) && (component instanceof JTextComponent))
        {
            addTextFieldDocumentListeners(userValue, valueName, (JTextComponent) component, this);
        }
    }

    
    @Override
    public int[] getCurrentChoiceIndices(String valueName)
    {
        return null;
    }

	/**
	 * Wires a text field so every edit is pushed back into the user data. For scalable and
	 * fixed-size text lines, it first installs a TextFieldDocumentFilter built from the matching
	 * line description. It then adds a listener that forwards the whole text on every insert,
	 * remove or attribute change.
	 */
	private void addTextFieldDocumentListeners(UserValue userValue, String userDataValueName, 
												final JTextComponent textField, final IDecoratorUserValuesExchange valuesExchange)
    {
        // Requires the component to be a JTextField whose document is an AbstractDocument, since
        // both casts are unchecked.
        AbstractDocument document = (AbstractDocument) ((JTextField) textField).getDocument();
        if ((userValue != null) && ((userValue.getType() == UserValueTypes.scalableTextLine) 
                                     || (userValue.getType() == UserValueTypes.fixedSizeTextLine)))
        {
            switch (userValue.getType())
            {
                case fixedSizeTextLine:
                {
                    FixedSizeTextLine fixedSizeTextLine = data.fixedSizeTextLines.get(userDataValueName);
                    document.setDocumentFilter(new TextFieldDocumentFilter(textField, fixedSizeTextLine, data, userDataValueName));
                    break;
                }
                case scalableTextLine:
                {
                    ScalableTextLine scalableTextLine = data.scalableTextLines.get(userDataValueName);
                    document.setDocumentFilter(new TextFieldDocumentFilter(textField, scalableTextLine, data, userDataValueName));
                    break;
                }
            }
        }
        // Each callback sends the complete current text with a null internalValue. That goes
        // through setCurrentUserValue, which stores the text, reseeds rotating alphabets and fires
        // the delayed change event.
        document.addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent documentEvent)
            {
                String newText = textField.getText();
                valuesExchange.setCurrentUserValue(userDataValueName, newText, null);
            }
            @Override
            public void removeUpdate(DocumentEvent documentEvent)
            {
                String newText = textField.getText();
                valuesExchange.setCurrentUserValue(userDataValueName, newText, null);
            }
            @Override
            public void changedUpdate(DocumentEvent documentEvent)
            {
                String newText = textField.getText();
                valuesExchange.setCurrentUserValue(userDataValueName, newText, null);
            }
        });
    }

    /**
     * Returns the texts of all user values with a text type,
     * followed by the previously stored texts that were not used.
     */
    @Override
    public String[] getTextsHistory()
    {
        // Current texts come first, in sortUserValues order, and may include null for unset
        // values. For example, two text values holding "A" and "B" with a stored history of ["C"]
        // give ["A","B","C"].
        List<String> texts = new ArrayList<String>();
        
        if (data != null)
        {
            for (Map.Entry<String, UserValue> entry : UserValue.sortUserValues(data.userValues).entrySet())
            {
                String name = entry.getKey();
                UserValue value = entry.getValue();
                
                if ((value.getType() != UserValueTypes.text) && (value.getType() != UserValueTypes.fixedSizeTextLine)
                     && (value.getType() != UserValueTypes.scalableTextLine))
                {
                    continue;
                }
                String text = getUserData().getText(name);
                texts.add(text);
            }
        }
        
        if (textsHistory != null)
        {
            texts.addAll(textsHistory);
        }
        
        return texts.toArray(new String[texts.size()]);
    }

    /**
     * Puts the given texts into empty text user values of this decoration
     * and stores the remaining texts to an internal (transient) list. 
     */
    @Override
    public void setTextsHistory(String[] texts)
    {
        // Only values that are currently null or empty get filled. Without data or texts, nothing
        // is stored and the previous history is kept.
        if ((data == null) || (texts == null))
            return;     // Ignore.
        
        // Collects the names of the text-typed values in sortUserValues order, the same order that
        // getTextsHistory uses.
        List<String> textUserValues = new ArrayList<String>();
        for (Map.Entry<String, UserValue> entry : UserValue.sortUserValues(data.userValues).entrySet())
        {
            UserValue value = entry.getValue();
            
            if ((value.getType() != UserValueTypes.text) && (value.getType() != UserValueTypes.fixedSizeTextLine)
                    && (value.getType() != UserValueTypes.scalableTextLine))
            {
                continue;
            }
            textUserValues.add(entry.getKey());
        }
        
        // i walks through texts across all values, so each text is consumed at most once.
        int i = 0;
        for (String textUserValue : textUserValues)
        {
            String thisText = getUserData().getText(textUserValue);
            if (i < texts.length)
            {
                String text;
                // When there are more texts than values, null or empty texts are skipped until a
                // non-empty one is found; otherwise exactly one text is consumed per value. A text
                // that meets a value already holding content is consumed without being stored.
                do 
                {
                    text = texts[i++];
                    
                    if (((thisText == null) || thisText.isEmpty())
                            && ((text != null) && (!text.isEmpty())))
                    {
                        getUserData().setText(textUserValue, text);
                    }
                } 
                while ((texts.length > textUserValues.size()) && (i < texts.length)
                        && ((text == null) || text.isEmpty()));
            }
            else
            {
                break;
            }
        }
        // The texts after the last consumed one become the history. For example, with values [a,b]
        // both empty and texts ["x","","y"], a gets "x", the empty text is skipped, b gets "y",
        // and the history ends up empty.
        textsHistory = new ArrayList<String>();
        textsHistory.addAll(Arrays.asList(texts).subList(i, texts.length));
    }

    /**
     * Returns the absolute serialization value deserialized to Boolean for the requested 
     * capability, or null if it doesn't exist. 
     * @param capability
     * @return
     */
    @Override
    public Boolean getCapability(String capability)
    {
        if (data == null)
            return null;
        
        try
        {
            // valueOf needs the exact enum constant name, and an unknown name throws
            // IllegalArgumentException, reported here as null. A known capability missing from the
            // map also yields null.
            CapabilityTypes cap = CapabilityTypes.valueOf(capability);
            return data.capabilities.get(cap);
        }
        catch (IllegalArgumentException ex)
        {
            return null;
        }
    }

}
