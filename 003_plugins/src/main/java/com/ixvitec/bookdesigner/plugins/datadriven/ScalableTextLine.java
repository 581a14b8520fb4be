package com.ixvitec.bookdesigner.plugins.datadriven;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.bookdesigner.util.graphics.Shadows;
import com.ixvitec.util.JsonSerializer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * One line of text placed through origin and textOrigin. It is drawn from the alphabet's images
 * when an alphabet is set, otherwise with the font named by fontName. Sizes are in pt and are
 * scaled by Ratios when drawn.
 */
public class ScalableTextLine implements ICanDrawString {
	public static enum FontStyle {
		plain(Font.PLAIN), 
		bold(Font.BOLD), 
		italic(Font.ITALIC);
		
		private int swingValue;
		FontStyle(int swingValue) {
			this.swingValue = swingValue;
		}
		public int getSwingValue() {
			return this.swingValue;
		}
	}
	
	/**
	 * Fonts are loaded at this size and every measurement is scaled by height/100. For example,
	 * with height 20, a width of 500 measured at size 100 becomes 100.
	 */
	private static final double REFERENCE_FONT_SIZE_FACTOR = 100D;
	
	// Top Level parameters
	Origin origin;      // Origin of the text when placed at (0,0)
	Origin textOrigin;  // Origin of the text inside the box+/- offset
	int x;
	int y;
	/**
	 * This default never clips the width in getWidth, and with the font path it makes
	 * canDrawString accept any text.
	 */
	int width = Integer.MAX_VALUE;
	int height; // height measured in pt
	float angle;
	String fontName; // either the name of a pre-defined font book or of a custom font
	String alphabetName;
	FontStyle fontStyle = FontStyle.plain;
	boolean shadow;
	Color color;
	boolean limitText;
	// Set during runtime
	@JsonSerializer.Exclude Data data;
	@JsonSerializer.Exclude private Alphabet alphabet;
	
	public void setData(Data data) {
		this.data = data;
	}
	public void setAlphabet(Alphabet alphabet) {
		this.alphabet=alphabet;
	}
    public ScalableTextLine() {
    	this.origin=Origin.corner;
    	this.textOrigin=Origin.corner;
    }

/**
 * Draw ScalableTextLine to offScreen Graphics, optionally with a shadow.
 * @param offScreen graphics to draw on
 * @param text text to be drawn
 */
	public void draw(Graphics2D offScreen, LayerInfo owningLayer, Insets margins, Ratios ratios, String text, Long textsRandomSeed, boolean fullQuality) {
		if (text==null || text.isEmpty()) return;
		if (data.debug) {
			Point2D offset = data.getOffset(new Point(x,y), textOrigin, origin, new Dimension(0, 0), data.referenceDimension, Ratios.RatioTypes.fixedRatio, owningLayer.ratioType, ratios);
			offScreen.setColor(Color.RED);
			offScreen.drawOval((int) (margins.left+ offset.getX() -10), (int) (margins.top + offset.getY() -10), 20, 20);
		}
		
		// Detemine the offset of the Text Group with all parts scales as needed 
		Point2D offset = getOffset(owningLayer,  ratios, text, textsRandomSeed);
		
		// An alphabet takes precedence over the font; fontName is ignored while an alphabet is
		// set.
		if (alphabet!=null) {
			if (text==null || text.isEmpty()) return;
			
			if (shadow) {
				Point2D shadowOffset = Shadows.getImageShadowDrawingOffsetOnScreen(Geometry.degToRad(angle), ratios.getPixelPerPointScale());
				// Both the shadow and the text are rendered at height times the fixed ratio,
				// rounded. For example, 20 pt at ratio 1.5 gives 30.
				BufferedImage textImage  = alphabet.drawTextInImage((int) (height* ratios.getFixedRatio() +0.5), text, 0 , textsRandomSeed, fullQuality);
				//  Create shadow image
				BufferedImage shadowImage = Shadows.createPhotoShadowImageFromAlphaImage(textImage, textImage.getWidth() / ratios.getPixelPerPointScale(), textImage.getHeight() / ratios.getPixelPerPointScale(), ratios.getPixelPerPointScale());
				
				// Draw Shadow image at rotated position ...

				// Save the previous transformation for later Restore
				AffineTransform oldTr = offScreen.getTransform();
				// Origin is upper left corner of Box As we draw relative to the Box, 
				//    we first have to translate to this point
				offScreen.translate(margins.left + offset.getX(), margins.top + offset.getY());
				// To rotate we translate to the center of the image, rotate there and then translate back to the orignal position
				Point2D centerOfRotation = getCenterOfRotation(new Dimension(textImage.getWidth(), textImage.getHeight()));
				// The shadow offset is translated after the rotation, so it applies in the rotated
				// frame. It is derived from the same angle.
				offScreen.rotate(Geometry.degToRad(angle), centerOfRotation.getX(), centerOfRotation.getY());
				// Now add the shadow offset
				offScreen.translate(shadowOffset.getX(), shadowOffset.getY());
				offScreen.drawImage(shadowImage, 0, 0,  null);
				// Restore original transformation fot image drawings
				offScreen.setTransform(oldTr);
			}
			
			// This is drawn after the shadow so the text lies on top of it.
			BufferedImage textImage  = alphabet.drawTextInImage((int) (height* ratios.getFixedRatio() +0.5), text, 0 , textsRandomSeed, fullQuality);
			if (textImage!=null) {
				// Save the previous transformation for later Restore
				AffineTransform oldTr = offScreen.getTransform();
				// Origin is upper left corner of Box As we draw relative to the Box, 
				//    we first have to translate to this point
				offScreen.translate(margins.left + offset.getX(), margins.top + offset.getY());
				// To rotate we translate to the center of the image, rotate there and then translate back to the orignal position
				Point2D centerOfRotation = getCenterOfRotation(new Dimension(textImage.getWidth(), textImage.getHeight()));
				offScreen.rotate(Geometry.degToRad(angle), centerOfRotation.getX(), centerOfRotation.getY());
				offScreen.drawImage(textImage, 0, 0,  null);
				// Restore original transformation fot image drawings
				offScreen.setTransform(oldTr);
			}
		}
		else {
			if (shadow) {
				Dimension effectiveDimension = new Dimension();
				// The shadow is always rendered from black text, whatever the colour.
				// drawTextInImage fills effectiveDimension with the unpadded text size, and the
				// centre of rotation is taken from that size rather than from the padded image.
				BufferedImage  textImage = drawTextInImage(ratios, text, Color.BLACK, fullQuality, effectiveDimension);
				Point2D shadowOffset = Shadows.getTextShadowDrawingOffsetOnScreen(Geometry.degToRad(angle));
				BufferedImage shadowImage = Shadows.createTextShadowImage(textImage, fullQuality);
				// Drawiing Shadow image at rotated position ...

				// Save the previous transformation for later Restore
				AffineTransform oldTr = offScreen.getTransform();
				// Origin is upper left corner of Box As we draw relative to the Box, 
				//    we first have to translate to this point
				offScreen.translate(margins.left + offset.getX(), margins.top + offset.getY());
				// To rotate we translate to the center of the image, rotate there and then translate back to the orignal position
				Point2D centerOfRotation = getCenterOfRotation(effectiveDimension);
				offScreen.rotate(Geometry.degToRad(angle), centerOfRotation.getX(), centerOfRotation.getY());
				// Now add the shadow offset
				offScreen.translate(shadowOffset.getX(), shadowOffset.getY());
				offScreen.drawImage(shadowImage, 0, 0,  null);
				// Restore original transformation fot image drawings
				offScreen.setTransform(oldTr);
			}
			Color actualColor = color!=null ? color : Color.BLACK;
			Dimension effectiveDimension = new Dimension();
			BufferedImage  textImage = drawTextInImage(ratios, text, actualColor, fullQuality, effectiveDimension);
			// Save the previous transformation for later Restore
			AffineTransform oldTr = offScreen.getTransform();
			// Origin is upper left corner of Box As we draw relative to the Box, 
			//    we first have to translate to this point
			offScreen.translate(margins.left + offset.getX(), margins.top + offset.getY());
			// To rotate we translate to the center of the image, rotate there and then translate back to the orignal position
			Point2D centerOfRotation = getCenterOfRotation(effectiveDimension);
			offScreen.rotate(Geometry.degToRad(angle), centerOfRotation.getX(), centerOfRotation.getY());
			if (data.debug) {
				offScreen.setColor(Color.RED);
				offScreen.drawOval((int)centerOfRotation.getX()-5, (int)(centerOfRotation.getY()-5), 10, 10);
			}
			offScreen.drawImage(textImage, 0, 0,  null);
			// Restore original transform for image drawings
			offScreen.setTransform(oldTr);
		}	
	}
	// Determine the top-left offset of the text group in Pixel
	public Point2D getOffset(LayerInfo owningLayer, Ratios ratios, String text, Long textsRandomSeed) {
		// The size here is unscaled and includes the shadow padding, but not the rotation.
		Dimension dimension = getDimension(text, textsRandomSeed);
		Point2D offset = data.getOffset(new Point(x,y), textOrigin, origin, dimension, owningLayer.getAssetDimension(), Ratios.RatioTypes.fixedRatio, owningLayer.ratioType, ratios);
		Point2D owningLayerOffset = owningLayer.getOffset(ratios);
		return new Point2D.Double(offset.getX() + owningLayerOffset.getX(), offset.getY()+ owningLayerOffset.getY());
	}
	public Point2D getCenterOfRotation(Dimension imageDimension) {
		return data.getCenterOfRotation(textOrigin, imageDimension);
	}
	public Point2D getGlobalOffset(LayerInfo owningLayer, Ratios ratios, String text, Long textsRandomSeed) {
		// This uses the shadow-enlarged, rotated bounds, so the result can differ from getOffset
		// for the same text.
		Dimension dimension = getGlobalDimension(text, textsRandomSeed);
		// x,y reference the position of the origin, not the top/left corner where the content is drawn; the offset translates between the two
		Point2D offset = data.getOffset(new Point(x,y), textOrigin, origin, dimension, owningLayer.getAssetDimension(), Ratios.RatioTypes.fixedRatio, owningLayer.ratioType, ratios);
		Point2D owningLayerOffset = owningLayer.getOffset(ratios);
		return new Point2D.Double(offset.getX() + owningLayerOffset.getX(), offset.getY()+ owningLayerOffset.getY());
	}
	
	private Dimension getDimension(String text, Long textsRandomSeed) {
		if (text==null || text.isEmpty()) return new Dimension();
		if (alphabet!=null) {
			int h = alphabet.getDimension(height, text, textsRandomSeed)[0].height;
			if (shadow) {h += 8*data.dpi/72.;}
			return new Dimension(getWidth(text, textsRandomSeed), h);
		}
		return new Dimension(getWidth(text, textsRandomSeed), getHeight(text));
	}
	
	public Dimension getGlobalDimension(String text, Long textsRandomSeed) {
		if (text==null || text.isEmpty()) return new Dimension();
		
		Dimension dimension = getDimension(text, textsRandomSeed);
		double w = dimension.getWidth();
		double h = dimension.getHeight();
		// extra space for the shadow
		if (shadow) {
			// The shadow margin is 8 pt converted to pixels at data.dpi and then enlarged by 1.5.
			// At 300 dpi that is 33.3 × 1.5 = 50. getDimension already holds one 8 pt margin, so
			// the total with a shadow is 2.5 times that amount.
			w += 8*data.dpi/72. * 1.5;
			h += 8*data.dpi/72. * 1.5;
		}

		// Without rotation the box is only rounded to the nearest pixel.
		if (angle==0) return new Dimension((int)(w+0.5), (int)(h+0.5));
		
		// Rotate box
		// We don't need to take care of the offset, because BoningBox returns a Box which is anchored at Position(0,0), and as we need the dimension we do not care about the Position
		BoundingBox bb = new BoundingBox(0, 0, w, h, Geometry.degToRad(angle));
		Rectangle2D rect = bb.globalBoundingBox();
		return new Dimension((int)(rect.getWidth()+0.5), (int)(rect.getHeight()+0.5));	
	}
	
	private int getWidth(String text, Long textsRandomSeed) {
		if (text==null || text.isEmpty()) return 0;
		
		if (alphabet!=null) {
			// Alphabet widths are not clipped to width, unlike the font path below.
			int w = alphabet.getDimension(height, text,textsRandomSeed)[0].width;
			if (shadow) {w += 8*data.dpi/72.;}
			return w;
		}
		Font font = getFont();
		if (font!=null) {
			double w = measureStringWidth(text, font);
			if (shadow) {w += 8*data.dpi/72.;}
			// The result is clipped to width after rounding. The shadow padding counts toward that
			// limit.
			return (int) Math.min(w + 0.5, width);
		}
		return 0;
	}
	
	

	private int getHeight(String text) {
		// A 1×1 scratch image supplies the render context and metrics. It is disposed before
		// returning.
		Graphics2D g = (Graphics2D) GraphicsUtil.createCompatibleImage(1, 1).getGraphics();
		Drawing.setFullQualityRenderingHints(g);
		Font font = getFont();
		if (font==null) {
			g.dispose();
			return 0;
		}
		g.setFont(font);
		final LineMetrics lineMetrics = g.getFontMetrics(font).getLineMetrics(text, g);
		g.dispose();
		double effectiveHeight = lineMetrics.getAscent() + lineMetrics.getDescent(); // height at the reference font size
		// This scales from size 100 to the text height. For example, ascent plus descent of 120
		// with height 20 gives 24.
		double h = height * effectiveHeight / REFERENCE_FONT_SIZE_FACTOR;
		if (shadow) {h += 8*data.dpi/72.;}
		return (int) (h + 0.5);
	}
	
	private double measureStringWidth(final String text, final Font font) {
		if (font!=null) {
			Graphics2D g = (Graphics2D) GraphicsUtil.createCompatibleImage(1, 1).getGraphics();
			Drawing.setFullQualityRenderingHints(g);
			double width = font.getStringBounds(text, g.getFontRenderContext()).getWidth();
			g.dispose();
			return height * width/REFERENCE_FONT_SIZE_FACTOR; // scale from the reference font size to the text height
		}
		return 0;
	}
	
	private Font getFont() { 
		// With no font name there is no font, and getWidth returns 0.
		if (fontName==null || fontName.isEmpty()) return null;
		FontBook fontBook  = FontBook.get(fontName);
		if (fontBook!=null){
			return FontBook.getFont(fontBook, fontStyle.getSwingValue(), (int) REFERENCE_FONT_SIZE_FACTOR);
		}
		else // Custom Font 
		    return FontBook.getFont(FontBook.get(fontName), fontStyle.getSwingValue(), (int) REFERENCE_FONT_SIZE_FACTOR);
	}
	
	@Override
	public Boolean canDrawString(Graphics graphics, String text, Long textsRandomSeed) {
		if (limitText) {
			// The alphabet accepts a width equal to the limit, while the font path needs a
			// strictly smaller one. Neither check includes the shadow padding. Text is also always
			// accepted when limitText is off, or when neither an alphabet nor a font is available.
			if (alphabet!=null) return alphabet.getDimension(height, text, textsRandomSeed)[0].width <= width;
			
			Font font = getFont();
			if (font!=null) {
				double w = measureStringWidth(text, font);
				return w < width;
			}
		}
		return true;
	}

	private BufferedImage drawTextInImage(Ratios ratios, String text, Color color,boolean fullQuality, Dimension outputEffectiveDimension)  {
		if (text==null) return null;
		// Only trailing whitespace is dropped, so the image and effective size cover less than the
		// untrimmed text measured for the offset.
		text = Utilities.trimAtEndOnly(text);
		if (text.isEmpty()) return null;
		
		// The seed only affects alphabet measurement, and this method is reached only when no
		// alphabet is set.
		Dimension dimension = getDimension(text, 0L);
		double w = dimension.getWidth() * ratios.getFixedRatio();
		double h = dimension.getHeight() * ratios.getFixedRatio();
		outputEffectiveDimension.setSize(w, h);
		// The image is padded to 110% of the width and 130% of the height. For example, 200×40
		// gives 220×52.
		BufferedImage textImage = GraphicsUtil.createCompatibleImage((int) (w * 1.1), (int) (h*1.3), Transparency.TRANSLUCENT);
		Graphics2D g = Drawing.createFullQualityGraphics(textImage);
		
		// When drawing with a pen or fillRect/fillRect* below always subtract 1, otherwise the pen will be drawn in an additional line and the image will be larger by 1 than supposed to be
		if (data.debug) {
			// Image outer box in green
			g.setColor(Color.GREEN);
			g.drawRect(0, 0, textImage.getWidth()-1, textImage.getHeight()-1);
			g.drawLine(0, 0, textImage.getWidth()-1, textImage.getHeight()-1);
			g.drawLine(0, textImage.getHeight()-1, textImage.getWidth()-1, 0);
			// Effective text box in orange
			g.setColor(Color.ORANGE);
			g.drawRect(0, 0, (int) (w+0.5), (int) (h+0.5));
			g.drawLine(0, 0, (int) (w+0.5), (int) (h+0.5));
			g.drawLine(0, (int) (h+0.5), (int) (w+0.5), 0);	
		}
		Font font = getFont();
		if (font!=null) {
			g.setFont(font);
			g.setColor(color!=null?color:Color.BLACK);
			double scale =  height * ratios.getFixedRatio() / REFERENCE_FONT_SIZE_FACTOR;
			// The font stays at size 100 and the transform scales it down. For example, height 20
			// at ratio 2 gives a scale of 0.4, so glyphs are 40 px tall.
			g.scale(scale, scale);
			
			final LineMetrics lineMetrics = g.getFontMetrics().getLineMetrics(text, g);
			float ascent = lineMetrics.getAscent(); // refrence point for drawing the string

			// The baseline is placed at the ascent so the top of the line starts at y = 0.
			g.drawString(text, 0f, ascent); 
		}
		g.dispose();
		return textImage;
	}

}
