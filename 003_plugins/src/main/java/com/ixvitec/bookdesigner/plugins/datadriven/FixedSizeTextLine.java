/*
 * Renders one line of text at a fixed size and position onto a page graphics, either with a font
 * looked up by name or, when an alphabet is set, with that alphabet's text images, optionally with
 * a drop shadow and a rotation. Sizes are measured on a font loaded at a 100-point reference size
 * and scaled by fontSize and data.dpi into dpi-based units, which data.getOffset turns into a
 * position that is then shifted by the owning layer's offset. draw renders the line into an
 * offscreen image first, then translates the target graphics by margins plus offset, rotates
 * around the point data.getCenterOfRotation picks for textOrigin, draws the image and restores the
 * previous transform. setData must be called before drawing or measuring non-empty text, because
 * measuring and placing read data.dpi and data's offset logic.
 */
package com.ixvitec.bookdesigner.plugins.datadriven;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.plugins.datadriven.Ratios.RatioTypes;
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
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Can draw a line of text with a fixed size.<br>
 * The text size can be influenced by the angle, which is taken into consideration 
 * when computing the offset.
 */
public class FixedSizeTextLine implements ICanDrawString 
{
	/**
	 * Maps the serialized style names to the AWT Font style constants used when looking up the
	 * font.
	 */
	public static enum FontStyle 
	{
		plain(Font.PLAIN),
		bold(Font.BOLD),
		italic(Font.ITALIC);
		
		private int swingValue;
		
		FontStyle(int swingValue) {
			this.swingValue = swingValue;
		}
		
		public int getSwingValue() {
			return swingValue;
		}
	}
	
	/**
	 * Fonts are always loaded at this point size, and every measurement is scaled by fontSize
	 * divided by this value, so one font instance serves every requested size.
	 */
	private static final double REFERENCE_FONT_SIZE_FACTOR = 100.0d;
	
	Origin origin = Origin.corner;
	Origin textOrigin = Origin.corner;
	int x, y;// position of the text
	float angle; // angle (in degree) with respect to the x axis
	String fontName;
	FontStyle fontStyle = FontStyle.plain;
	int fontSize = 12;//pt
	String alphabetName;//an alphabet can be used instead of the fontName
	boolean shadow;
	Color color;
	boolean limitText;//true to limit the text to width
	/**
	 * A value of -1 disables the width limit in canDrawString even when limitText is true;
	 * otherwise it is compared against getWidth, in the same dpi-based units.
	 */
	int width = -1;
	/**
	 * Excluded from JSON, so after deserialization it has to be supplied again through setData
	 * before any non-empty text is drawn or measured.
	 */
	@JsonSerializer.Exclude
	Data data;

	/**
	 * When non-null, this takes precedence over fontName for drawing and for the width
	 * measurement.
	 */
	@JsonSerializer.Exclude
    private Alphabet alphabet;
	
	public void setData(Data data) {
		this.data = data;
	}
	
	public void setAlphabet(Alphabet alphabet) {
		this.alphabet = alphabet;
	}
	
	public FixedSizeTextLine() {
		this.origin = Origin.corner;
		this.textOrigin = Origin.corner;
	}
	
	public void draw(Graphics2D offScreen, LayerInfo owningLayer, Insets margins, Ratios ratios, String text, Long textsRandomSeed, boolean fullQuality) {
		if(text == null || text.isEmpty())
			return;

		// The debug marker uses a zero dimension and leaves out the layer offset, so it shows the
		// raw anchor point rather than where the text box ends up.
		if(data.debug) {
			Point2D offset = data.getOffset(new Point(x,y), textOrigin, origin, new Dimension(0,0), owningLayer.getAssetDimension(), RatioTypes.fixedSize, owningLayer.ratioType, ratios);
			offScreen.setColor(Color.RED);
			offScreen.drawOval((int)(offset.getX()-10), (int)(offset.getY()-10), 20, 20);
		}

		Point2D offset = getOffset(owningLayer, ratios, text, textsRandomSeed);

		if(this.alphabet!=null) {
			if(text!=null&&!text.isEmpty()) {
				// getHeight gives the line height in dpi-based units; multiplying by the
				// fixed-size Y ratio converts it to pixels, rounded to the nearest whole pixel.
				int fontHeightInPixels = (int)(getHeight(text) * ratios.getRatioY(RatioTypes.fixedSize, data.dpi) + 0.5);
				final int alignment = 0;

				if(shadow) {
					Point2D shadowOffset = Shadows.getTextShadowDrawingOffsetOnScreen(Geometry.degToRad(angle));
					BufferedImage textImage = alphabet.drawTextInImage(
							fontHeightInPixels, text, alignment, textsRandomSeed, fullQuality);
					// The shadow is built from the alpha of a separate rendering that uses the
					// same seed, with the image size converted from pixels back to points for the
					// shadow routine.
					BufferedImage shadowImage = Shadows.createPhotoShadowImageFromAlphaImage(
							textImage, 
							textImage.getWidth()/ratios.getPixelPerPointScale(),
							textImage.getHeight()/ratios.getPixelPerPointScale(),
							ratios.getPixelPerPointScale());

					// The transform is saved and restored around each drawing, so the translations
					// and rotation never leak into later drawing on offScreen.
					AffineTransform oldTr = offScreen.getTransform();
					offScreen.translate(margins.left+offset.getX(), margins.top+offset.getY());
					Point2D centerOfRotation = getCenterOfRotation(new Dimension(textImage.getWidth(), textImage.getHeight()));
					offScreen.rotate(Geometry.degToRad(angle), centerOfRotation.getX(), centerOfRotation.getY());
					// This translation comes after the rotation, so the shadow offset is applied
					// in the text's rotated frame and follows the text's angle.
					offScreen.translate(shadowOffset.getX(), shadowOffset.getY());
					offScreen.drawImage(shadowImage, 0, 0, null);
					offScreen.setTransform(oldTr);
				}

				
				BufferedImage textImage = 
						alphabet.drawTextInImage(
								fontHeightInPixels, 
								text, 
								alignment, 
								textsRandomSeed, fullQuality);

				if(textImage != null) {
					AffineTransform oldTr = offScreen.getTransform();
					offScreen.translate(margins.left+offset.getX(), margins.top+offset.getY());
					Point2D centerOfRotation = getCenterOfRotation(new Dimension(textImage.getWidth(), textImage.getHeight()));
					offScreen.rotate(Geometry.degToRad(angle), centerOfRotation.getX(), centerOfRotation.getY());
					offScreen.drawImage(textImage, 0, 0, null);
					offScreen.setTransform(oldTr);
				}
			}
		} else {
			Font font = getFont();

			if(font!=null) {
				if(shadow) {
					Dimension effectiveDimension = new Dimension();
					// The shadow source is always rendered in black, whatever the configured
					// color, so only its shape feeds createTextShadowImage.
					BufferedImage textImage = drawTextInImage(ratios, text, Color.BLACK, fullQuality, effectiveDimension);
					Point2D shadowOffset = Shadows.getTextShadowDrawingOffsetOnScreen(Geometry.degToRad(angle));
					BufferedImage shadowImage = Shadows.createTextShadowImage(
							textImage,
							fullQuality);
					AffineTransform oldTr = offScreen.getTransform();
					offScreen.translate(margins.left+offset.getX(), margins.top+offset.getY());
					// Rotation uses the effective dimension rather than the padded image size, so
					// the pivot matches the measured text box and not the extra margin of the
					// image.
					Point2D centerOfRotation = getCenterOfRotation(effectiveDimension);
					offScreen.rotate(Geometry.degToRad(angle), centerOfRotation.getX(), centerOfRotation.getY());
					offScreen.translate(shadowOffset.getX(), shadowOffset.getY());
					offScreen.drawImage(shadowImage, 0, 0, null);
					offScreen.setTransform(oldTr);
				}

				Color actualColor = color!=null ? color : Color.BLACK;
				Dimension effectiveDimension = new Dimension();
				BufferedImage textImage = drawTextInImage(ratios, text, actualColor, fullQuality, effectiveDimension);

				AffineTransform oldTr = offScreen.getTransform();
				Point2D centerOfRotation = getCenterOfRotation(effectiveDimension);
				offScreen.translate(margins.left+offset.getX(), margins.top+offset.getY());
				offScreen.rotate(Geometry.degToRad(angle), centerOfRotation.getX(), centerOfRotation.getY());
				if(data.debug) {
					offScreen.setColor(Color.RED);
					offScreen.drawOval((int)centerOfRotation.getX()-5, (int)(centerOfRotation.getY()-5), 10, 10);
				}
				offScreen.drawImage(textImage, 0, 0, null);

				offScreen.setTransform(oldTr);
			}
		}
	}

	/**
	 * Positions the text by its unrotated measured size; getGlobalOffset does the same with the
	 * rotated and shadow-padded bounding box.
	 */
	public Point2D getOffset(LayerInfo owningLayer, Ratios ratios, String text, Long textsRandomSeed) {
		Dimension dimension = getDimension(text, textsRandomSeed);
		Point2D offset = data.getOffset(new Point(x, y),  textOrigin, origin, dimension, owningLayer.getAssetDimension(), RatioTypes.fixedSize, owningLayer.ratioType, ratios);
		Point2D owningLayerOffset = owningLayer.getOffset(ratios);
		return new Point2D.Double(offset.getX()+owningLayerOffset.getX(), offset.getY()+owningLayerOffset.getY());
	}
	
	public Point2D getCenterOfRotation(Dimension imageDimension) {
		return data.getCenterOfRotation(textOrigin, imageDimension);
	}

	public Point2D getGlobalOffset(LayerInfo owningLayer, Ratios ratios, String text, Long textsRandomSeed) {
		Dimension dimension = getGlobalDimension(text, textsRandomSeed);
		Point2D offset = data.getOffset(new Point(x, y), textOrigin, origin, dimension, owningLayer.getAssetDimension(), RatioTypes.fixedSize, owningLayer.ratioType, ratios);
		Point2D owningLayerOffset = owningLayer.getOffset(ratios);
		return new Point2D.Double(offset.getX()+owningLayerOffset.getX(), offset.getY()+owningLayerOffset.getY());

	}

	private Dimension getDimension(String text, Long textsRandomSeed) {
		if(text == null || text.isEmpty())
			return new Dimension();
		return new Dimension(
				getWidth(text, textsRandomSeed), 
				getHeight(text));
	}

	/**
	 * Grows the box by a shadow margin on top of the one getWidth and getHeight already add; at
	 * 300 dpi that is 8*300/72*1.5 = 50 units per side, and for a non-zero angle the rotated box's
	 * axis-aligned bounds are returned.
	 */
	public Dimension getGlobalDimension(String text, Long textsRandomSeed) {
		if(text == null || text.isEmpty())
			return new Dimension();
		final Dimension dimension = getDimension(text, textsRandomSeed);

		double w = dimension.getWidth();
		double h = dimension.getHeight();

		if(this.shadow) {
			final float shadowPhotoThickness = 1.5f;
			final int lowerSize = 8;
			w += lowerSize*data.dpi/72.0*shadowPhotoThickness;
			h += lowerSize*data.dpi/72.0*shadowPhotoThickness;
		}

		if(this.angle==0) {
			return new Dimension((int)(w+0.5), (int)(h+0.5));
		}
		else {
			final BoundingBox bb = new BoundingBox(
					0d, 0d,
					w,
					h,
					Geometry.degToRad(this.angle));

			Rectangle2D rect = bb.globalBoundingBox();
			return new Dimension((int)(rect.getWidth()+0.5), (int)(rect.getHeight()+0.5));
		}
	}

	/**
	 * Text is measured at the 100-point reference size and scaled by fontSize and dpi, so a
	 * reference width of 500 with fontSize 12 at 300 dpi gives 500*12*300/72/100 = 250, plus 33
	 * for a shadow, giving 283 after rounding.
	 */
	private int getWidth(String text, Long textsRandomSeed) {
		if(text == null || text.isEmpty())
			return 0;
		if(alphabet!=null) {
			// The alphabet is asked for the dimension at the font-derived height, so the font
			// settings still drive the alphabet's size.
			int w = alphabet.getDimension(getHeight(text), text, textsRandomSeed)[0].width;
			if(this.shadow) {
				final int lowerSize = 8;
				w += lowerSize*data.dpi/72.0;
			}
			return w;
		}else {
			Font font = getFont();
			if(font!=null) {
				Graphics2D g = (Graphics2D)GraphicsUtil.createCompatibleImage(1, 1).getGraphics();
				Drawing.setFullQualityRenderingHints(g);
				final double width = font.getStringBounds(text, g.getFontRenderContext()).getWidth();
				g.dispose();

				double w = width*fontSize*data.dpi/72/REFERENCE_FONT_SIZE_FACTOR;
				if(this.shadow) {
					final int lowerSize = 8;
					w += lowerSize*data.dpi/72.0;
				}
				return (int)(w+0.5);
			}
			return 0;
		}
	}

	/**
	 * Height is the reference font's ascent plus descent for this text, scaled the same way as the
	 * width, with the same shadow margin added.
	 */
	private int getHeight(String text) {
		Graphics2D g = (Graphics2D)GraphicsUtil.createCompatibleImage(1, 1).getGraphics();
		Drawing.setFullQualityRenderingHints(g);
		Font font = getFont();
		g.setFont(font);
		LineMetrics lineMetrics = g.getFontMetrics(font).getLineMetrics(text, g);
		g.dispose();
		final double height = lineMetrics.getAscent() + lineMetrics.getDescent();
		double h = height*fontSize*data.dpi/72/REFERENCE_FONT_SIZE_FACTOR;
		if(this.shadow) {
			final int lowerSize = 8;
			h += lowerSize*data.dpi/72.0;
		}
		return (int)(h+0.5);
	}

	/**
	 * Returns the font for fontName at the reference size, or null if no font name is set
	 */
	private Font getFont() {
		if(fontName!=null&&!fontName.isEmpty()) {
			FontBook fontBook = FontBook.get(fontName);
			if(fontBook!= null)
				return FontBook.getFont(fontBook, fontStyle.getSwingValue(), (int) REFERENCE_FONT_SIZE_FACTOR);

			return FontBook.getFont(FontBook.get(fontName), fontStyle.getSwingValue(), (int) REFERENCE_FONT_SIZE_FACTOR);
		}
		return null;
	}

	@Override
	public Boolean canDrawString(Graphics graphics, String text, Long textsRandomSeed) {
		if(!limitText || width==-1)
			return true;

		// The seed is fixed at 0 here, so the fit check does not depend on the caller's seed, and
		// a width equal to the limit counts as not fitting.
		return getWidth(text, 0l) < width;
	}

	private BufferedImage drawTextInImage(Ratios ratios,
			String string, Color color, boolean fullQuality, Dimension outputEffectiveDimension) {
		assert outputEffectiveDimension!=null;
		if(string == null)
			return null;

		// Trailing whitespace is dropped before measuring, so blank text yields no image and
		// trailing spaces take up no width.
		string = Utilities.trimAtEndOnly(string);
		if(string.isEmpty())
			return null;

		final Dimension dimension = this.getDimension(string, 0l);
		// The dimension is divided by data.dpi per inch to get points and then converted to pixels. For
		// example, at 300 dpi 600 becomes 144 pt, which is 288 px at scale 2.
		final double w = (dimension.width/(double)data.dpi*72)*ratios.getPixelPerPointScale();
		final double h = (dimension.height/(double)data.dpi*72)*ratios.getPixelPerPointScale();
		// The caller receives the pixel size of the text itself, which is smaller than the
		// returned image.
		outputEffectiveDimension.setSize(w, h);

		//textImage is slightly larger than the effective dimension

		BufferedImage textImage = GraphicsUtil.createCompatibleImage((int)(w*1.1), (int)(h*1.3), BufferedImage.TRANSLUCENT);

		Graphics2D g = Drawing.createFullQualityGraphics(textImage);

		if(data.debug) {
			g.setColor(Color.GREEN);
			g.drawRect(0, 0, textImage.getWidth()-1, textImage.getHeight()-1);
			g.drawLine(0, 0, textImage.getWidth()-1, textImage.getHeight()-1);
			g.drawLine(0, textImage.getHeight()-1, textImage.getWidth()-1, 0);
			g.setColor(Color.ORANGE);
			g.drawRect(0, 0, (int)(w+0.5), (int)(h+0.5));
			g.drawLine(0, 0, (int)(w+0.5), (int)(h+0.5));
			g.drawLine(0, (int)(h+0.5), (int)(w+0.5), 0);
		}

		Font font = getFont();
		if(font != null) {
			g.setFont(font);
			g.setColor(color!=null ? color : Color.BLACK);
			final float ascent;
			// The reference-size font is scaled down to fontSize points times the pixel-per-point
			// scale; for example fontSize 12 at scale 2 gives 0.24, so the 100-point font is drawn
			// 24 pixels tall.
			final double scale = fontSize*ratios.getPixelPerPointScale()/REFERENCE_FONT_SIZE_FACTOR;
			g.scale(scale, scale);
			// The ascent is read in the scaled coordinate system and used as the baseline, so the
			// top of the text touches the top edge of the image.
			ascent = g.getFontMetrics().getLineMetrics(string, g).getAscent();
			g.drawString(string, 0, ascent);
		}
		g.dispose();
		return textImage;
	}
}
