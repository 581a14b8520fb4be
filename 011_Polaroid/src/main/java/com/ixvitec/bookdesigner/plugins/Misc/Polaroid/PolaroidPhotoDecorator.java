/*
 * Decorates a photo as a Polaroid print, with two asset sets, white and old, that each have only
 * an overlay. It also draws two text strings onto that overlay at positions chosen by the active
 * set. getOverlay records the layer size it last drew at, and canDrawString uses that size to
 * decide whether a string fits its line. The nested Builder exposes the class as a versioned
 * plugin.
 */
package com.ixvitec.bookdesigner.plugins.Misc.Polaroid;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanel;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComponent;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

import org.apache.log4j.Logger;

public class PolaroidPhotoDecorator extends FixedRatioAssetPhotoDecorator implements TextLineManager.TextLineOwner {
    public static final Logger logger = Log.getLogger();

    @PluginImplementation
    @Version(version = 5)
    public static class Builder extends Buildable.BuilderPluginImpl implements PhotoDecorator.Builder {
        private static final Class<? extends Buildable> PRODUCT_CLASS = PolaroidPhotoDecorator.class;

        public String getSerializationName() {
            return PolaroidPhotoDecorator.class.getName();
        }
        @Override public Class<? extends Buildable> getBuildableClass() {
            return PRODUCT_CLASS;
        }
    }

    public PolaroidPhotoDecorator() {
        // Only the overlay file is given, so hasMask and hasUnderlay report false for both sets.
        addImageSetWithPhotoSize("polaroid-white",   null,  "assets/polaroid_blanc_overlay.png", null, Utilities.getResourceString(getClass(), "resources", "polaroid_white_button_tooltip"), "assets/polaroid_blanc_thumbnail.png",
                                        1670, 1990, 1513, 1557, 82, 94);
        addImageSetWithPhotoSize("polaroid-old",     null,  "assets/polaroid_vieux_overlay.png", null,  Utilities.getResourceString(getClass(), "resources", "polaroid_old_button_tooltip"),   "assets/polaroid_vieux_thumbnail.png",
                                         2100, 2519, 1941, 1845, 76, 76);

        // Must come after the sets are added, because with an empty list the lookup returns null.
        setActiveImageSet("polaroid-white");

        addUIHotZone("polaroid-white", 115, 1640, 1545, 1950);
        addUIHotZone("polaroid-old", 115, 1890, 1975, 2425);
        WHITE_LINES = new TextLineManager.TextLine[] {
                new TextLineManager.TextLine( 120,1650, 1250, -5, 1670, 1990, 0.05f ),
                new TextLineManager.TextLine( 330,1765, 1250, -5, 1670, 1990, 0.05f )
        };
        OLD_LINES = new TextLineManager.TextLine[] {
                new TextLineManager.TextLine(  90,1565, 1250, -5, 1670, 1990, 0.05f ),
                new TextLineManager.TextLine( 320,1710, 1250, -5, 1670, 1990, 0.05f )
        };
    }

    @JsonSerializer.Exclude
    public final TextLineManager.TextLine[] OLD_LINES;
    @JsonSerializer.Exclude
    public final TextLineManager.TextLine[] WHITE_LINES;

    /**
     * One entry for each text line. Index 0 and index 1 back getLine1/setLine1 and
     * getLine2/setLine2 and the two-pass loop in getOverlay.
     */
    private String[] lines = {"",""};

    @Override public DecoratorUIPanel getUI() {
        JComponent buttonsPanel = super.getUIPanel();
        buttonsPanel.setBackground(Color.WHITE);
        return new UIPanel(this, buttonsPanel);
    }

    @Override
    public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        BufferedImage overlay = super.getOverlay(placeHolderBB, pixelPerPointScale, fullQuality);

        Graphics2D offScreen = createOffscreenGraphics(overlay, fullQuality);

        BoundingBox layersDimension = getLayersDimensionInPixels(placeHolderBB, pixelPerPointScale);

        // Saved for canDrawString, which has no placeholder box of its own to size fonts from.
        lastLayersDimension = layersDimension;

        try {
            for (int i=0;i<2;++i) {
                TextLineManager.TextLine textLine = getTextLineDimensions(i);
                // The font size grows with the layer width. Example: a fontScale of 0.05 on an
                // 800-pixel-wide layer gives 40 points.
                Font font = getFont(textLine.fontScale, layersDimension.getWidth());
                if (font != null) {
                    textLine.draw(offScreen, font, lines[i], layersDimension);
                }
            }
        } catch (Exception e) {
            Utilities.printStack(e);
            // Any failure while drawing text makes the whole overlay null rather than returning it
            // half drawn. The finally block still disposes the graphics.
            return null;
        } finally {
            offScreen.dispose();
        }
        return overlay;
    }

    public static Font getFont(double fontScale, double layersDimensionWidth) {
        double TEXT_FONT_SIZE = fontScale * layersDimensionWidth;
        Font createdFont;
        try {
            // The font file is read again on every call. On failure the error is logged and null
            // is returned, so getOverlay skips the line and canDrawString allows any string.
            createdFont = Font.createFont(Font.TRUETYPE_FONT, new File(FontBook.JENNY.getFilename()));
            return createdFont.deriveFont (Font.PLAIN, (float) TEXT_FONT_SIZE);
        } catch (Exception e) {
            logger.error("Error creating font", e);
            return null;
        }
    }


    public String getLine1() {
        return lines[0];
    }

    public void setLine1(String line1) {
        lines[0] = line1;
        // Uses delayedFireChangedEvent rather than fireChangedEvent, the call the image set switch
        // makes.
        delayedFireChangedEvent();
    }

    public String getLine2() {
        return lines[1];
    }

    public void setLine2(String line2) {
        lines[1] = line2;
        delayedFireChangedEvent();
    }

    @Override
    public TextLineManager.TextLine getTextLineDimensions(int lineIndex) {
        ImageSetData activeImageSet = getActiveImageSet();
        if (activeImageSet != null) {
            if (activeImageSet.name.equals("polaroid-white")) {
                return WHITE_LINES[lineIndex];
            } else if (activeImageSet.name.equals("polaroid-old")) {
                return OLD_LINES[lineIndex];
            }
        }
        return null;
    }

    @JsonSerializer.Exclude
    private BoundingBox lastLayersDimension;

    @Override
    public Boolean canDrawString(Graphics graphics, String str, TextLineManager.TextLine line) {
        // Before any overlay has been drawn, every string is allowed.
        if (lastLayersDimension == null) {
            return true;
        }
        Font font = getFont(line.fontScale, lastLayersDimension.getWidth());
        if (font == null) {
            return true;
        }
        Rectangle2D stringBounds = font.getStringBounds(str, ((Graphics2D)graphics).getFontRenderContext());
        // Scales the line's width from asset pixels to layer pixels. Example: width 1250 of
        // assetWidth 1670 on an 835-pixel layer allows strings up to 625 pixels wide.
        return stringBounds.getWidth() <= (double) line.width / line.assetWidth * lastLayersDimension.getWidth();
    }
}
