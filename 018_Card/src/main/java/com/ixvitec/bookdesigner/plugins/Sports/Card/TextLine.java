/*
 * Draws one line of card text, scaled to whatever layer bounds it is given rather than fixed
 * pixels. Position, width and font size are stored relative to an asset size, and each draw call
 * rescales them to the BoundingBox it receives. draw gets a font from getFont, renders the string
 * into an offscreen translucent image with drawTextInImage, then moves and rotates the target
 * graphics to paint that image. It can first paint a blurred black copy as a shadow. canDrawString
 * lets callers reject text that would be wider than the line when limitText is set.
 */
package com.ixvitec.bookdesigner.plugins.Sports.Card;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.bookdesigner.util.graphics.Shadows;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

public class TextLine {

	public final int top;
	public final int left;
	public final int width;
	/**
	 * Rotation in degrees, applied around the centre of the rendered text image.
	 */
	public final int angle;
	/**
	 * left, top and width are measured against assetWidth/assetHeight and mapped to the layer by
	 * ratio, e.g. left 100 on a 1000-wide asset with a 500-wide layer gives x = 50.
	 */
	public final int assetWidth;
	public final int assetHeight;
	/**
	 * Font size as a fraction of layer width, e.g. 0.05 on an 800-wide layer gives size 40.
	 */
	public final double fontScale;
	public final String fontName;
	public final int fontStyle;
	private boolean shadow;
	public final int horizontalAlignmentSwingConstant;
	private Color color;
	private boolean limitText;

	public TextLine(int left, int top, int width, int angle, int assetWidth, int assetHeight,
					 double fontScale, String fontName, int fontStyle, Color color,
					 boolean shadow, int horizontalAlignmentSwingConstant, boolean limitText) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.angle = angle;
		this.assetWidth = assetWidth;
		this.assetHeight = assetHeight;
		this.fontScale = fontScale;
		this.fontName = fontName;
		this.fontStyle = fontStyle;
		this.color = color;
		this.shadow = shadow;
		// Only these three values pass, so the switch in drawTextInImage always hits a case and
		// draws.
		if(horizontalAlignmentSwingConstant!=JLabel.LEFT
				&& horizontalAlignmentSwingConstant!=JLabel.CENTER
				&& horizontalAlignmentSwingConstant!=JLabel.RIGHT){
			throw new IllegalArgumentException("horizontalAlignment should be LEFT, CENTER or RIGHT");
		}
		this.horizontalAlignmentSwingConstant = horizontalAlignmentSwingConstant;
		this.limitText = limitText;
	}

	/**
	 * Without an override the configured colour is used, or black when that is null.
	 */
	public void draw(Graphics2D offScreen, String text, BoundingBox layersDimension, boolean fullQuality) {
		draw(offScreen, text, null, layersDimension, fullQuality);
	}
	/**
	 * Draws the text with left/center/right alignment, optionally with a shadow.
	 *
	 * @param offScreen the graphics to draw on
	 */
	public void draw(Graphics2D offScreen, String text, Color colorOverride,
					 BoundingBox layersDimension, boolean fullQuality) {
		// Null text, or a font that cannot be built (already logged by getFont), draws nothing.
		if (text==null){
			return;
		}
		Font font = getFont(layersDimension.getWidth());
		if (font == null) {
			return;
		}

		// The shadow is painted before the text so the text lands on top of it.
		if (shadow){
			BufferedImage textImage = drawTextInImage(font, text, Color.BLACK, layersDimension,
					offScreen.getFontRenderContext(), fullQuality );
			// Radius is 1% of layer width, e.g. 600 wide gives radius 6 and offset -3, moving the
			// shadow 3 px left and up.
			double shadowRadius = 0.01 * layersDimension.getWidth();
			double shadowOffset = -shadowRadius*0.5;
			BufferedImage shadowImage = Shadows.createTextShadowImage(textImage, shadowRadius);
			// The caller's transform is saved and restored so the translate/rotate steps do not
			// leak into later drawing.
			AffineTransform oldTr = offScreen.getTransform();
			offScreen.translate((double)left/assetWidth*layersDimension.getWidth(), (double)top/assetHeight*layersDimension.getHeight());
			offScreen.rotate(Geometry.degToRad(angle), textImage.getWidth()/2., textImage.getHeight()/2.);
			offScreen.translate(shadowOffset, shadowOffset);
			offScreen.drawImage(shadowImage, 0, 0, null);
			offScreen.setTransform(oldTr);
		}
		// Precedence is the override, then the configured colour, then black.
		Color actualColor;
		if (colorOverride!=null){
			actualColor = colorOverride;
		} else {
			actualColor = color!=null ? color : Color.BLACK;
		}
		BufferedImage textImage = drawTextInImage(font, text, actualColor, layersDimension,
				offScreen.getFontRenderContext(), fullQuality);
		AffineTransform oldTr = offScreen.getTransform();
		offScreen.translate((double)left/assetWidth*layersDimension.getWidth(), (double)top/assetHeight*layersDimension.getHeight());
		offScreen.rotate(Geometry.degToRad(angle), textImage.getWidth()/2., textImage.getHeight()/2.);
		offScreen.drawImage(textImage, 0, 0, null);
		offScreen.setTransform(oldTr);
	}

	private Font getFont(double layersDimensionWidth) {
		// The cast below truncates the size, e.g. 0.045 * 700 = 31.5 becomes 31.
		double TEXT_FONT_SIZE = fontScale * layersDimensionWidth;
		Font font;
		try{
			font = FontBook.getFont(FontBook.get(fontName), fontStyle, (int)TEXT_FONT_SIZE);
		} catch (Exception e) {
			TextInputManager.logger.error("Error creating font", e);
			return null;
		}
		return font;
	}

	public Boolean canDrawString(Graphics g, String text) {
		if (limitText){
			// Measures at a reference layer width of 1000. Font size and allowed width both grow
			// linearly with layer width, so the result does not depend on the real size, e.g.
			// width 300 on a 1000-wide asset allows 300 units.
			Font font = getFont(1000);
			if (font == null) {
				return true;
			}
			Rectangle2D stringBounds = font.getStringBounds(text, ((Graphics2D) g).getFontRenderContext());
			return stringBounds.getWidth()<=((double)width/assetWidth)*1000;
		} else {
			return true;
		}
	}

	private BufferedImage drawTextInImage(Font font, String text, Color color,
										  BoundingBox layersDimension, FontRenderContext frc, boolean fullQuality) {
		// Height comes from the string bounds, but width is fixed to the line's scaled width, so
		// wider text is clipped at the image edge.
		Rectangle2D stringBounds =  font.getStringBounds(text, frc);
		int height = (int) Math.round(stringBounds.getHeight());
		BufferedImage textImage = GraphicsUtil.createCompatibleImage((int)((double)width/assetWidth*layersDimension.getWidth()), height,
				Transparency.TRANSLUCENT);
		Graphics2D g;
		if (fullQuality){
			g = Drawing.createFullQualityGraphics(textImage);
		} else {
			g = Drawing.createMediumQualityGraphics(textImage);
		}
		g.setFont(font);
		g.setColor(color!=null ? color : Color.BLACK);
		// Putting the baseline at the maximum ascent keeps the tallest glyphs inside the top of
		// the image.
		int maxAscent = Drawing.getTextMaxAscent(g);

		switch(horizontalAlignmentSwingConstant){
			// Centre offset is half the spare width, e.g. image 200 and text 120 gives x = 40;
			// RIGHT below would give 80.
			case JLabel.CENTER:
				g.drawString(text, (float)((textImage.getWidth()-stringBounds.getWidth())/2),
						maxAscent);
				break;

			case JLabel.LEFT:
				g.drawString(text, 0, maxAscent);
				break;

			case JLabel.RIGHT:
				g.drawString(text, (float)(textImage.getWidth()-stringBounds.getWidth()),
						maxAscent);
				break;
		}

		g.dispose();
		return textImage;
	}

}
