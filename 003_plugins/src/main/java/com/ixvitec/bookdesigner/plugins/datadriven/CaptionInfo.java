/*
 * Holds one caption slot's settings (alignments, starting size, angle, font, color, hue key). When
 * an Alphabet is set, it renders the caption text as an image with it. initCaption copies the
 * settings onto a BasicCaption. getTextImage lays the Alphabet's text image into a layer image
 * from the Decorator, tinted per the user's hue settings. getTextImageMargins reports how far that
 * text image overflows the placeholder width. Rendering needs setData and setAlphabet first, and
 * line height comes from dividing the placeholder height by the number of text lines.
 */
package com.ixvitec.bookdesigner.plugins.datadriven;

import com.jhlabs.image.GrayscaleFilter;
import com.jhlabs.image.PinPHueFilter;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.enums.EnumVertAlignment;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.util.JsonSerializer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.Date;

public class CaptionInfo {
	/**
	 * The style constants 0, 1 and 2 are the alignment codes that Alphabet.drawTextInImage and the
	 * switches below expect.
	 */
	public enum HorizontalAlignment {
		left(0),
		center(1),
		right(2);

		private int styleConstant;

		HorizontalAlignment(int styleConstant) {
			this.styleConstant=styleConstant;
		}

		public int getStyleConstant() {
			return styleConstant;
		}
	}

	public enum VerticalAlignment {
		top(EnumVertAlignment.TOP),
		center(EnumVertAlignment.CENTER),
		bottom(EnumVertAlignment.BOTTOM);

		private EnumVertAlignment vertAlignment;

		VerticalAlignment(EnumVertAlignment vertAlignment) {
			this.vertAlignment=vertAlignment;
		}

		public EnumVertAlignment getVertAlignment() {
			return vertAlignment;
		}
	}

	String alphabetName;
	HorizontalAlignment horizontalAlignment=HorizontalAlignment.left;
	VerticalAlignment verticalAlignment=VerticalAlignment.center;
	/**
	 * -1 and null are the defaults when no initial size, font name or font size is configured;
	 * initCaption skips null font values.
	 */
	int initialWidthInPoints=-1;
	int initialHeightInPoints=-1;
	double initialAngle=0;
	String initialFontName=null;
	Integer initialFontSize=null;
	Color initialColor=Color.BLACK;
	/**
	 * Key used to read the hue, black-and-white and original-color settings from the user data.
	 */
	String hue;

	public void setData(Data data) {
		this.data=data;
	}

	@JsonSerializer.Exclude
	Data data;

	@JsonSerializer.Exclude
	private Alphabet alphabet;

	public void setAlphabet(Alphabet alphabet) {
		this.alphabet=alphabet;
	}

	/**
	 * @return if it can draw a text as an image using {@link #getTextImage(Decorator, BasicCaption, BoundingBox, double, boolean)}.
	 */
	public boolean providesTextImage() {
		return alphabet!=null;
	}

	/**
	 * Requires an alphabet to be set. Measures with a fixed seed of 0 and returns, in pixels, how
	 * much wider the text image is than the placeholder, placed opposite the alignment:
	 * left-aligned text overflows to the right, right-aligned to the left, centered half to each
	 * side. Example: text width 300 and a placeholder 100 points wide at scale 2 give 100, or 50
	 * each side when centered. Narrower text yields negative insets; other alignment codes yield
	 * zero.
	 */
	public Insets getTextImageMargins(BasicCaption caption, BoundingBox placeHolderBB, double pixelPerPointScale) {
		if (caption!=null && !caption.isEmpty()) {
				int lineHeightInPixels=getLineHeightInPixels(caption,
						placeHolderBB, pixelPerPointScale);
				String text=caption.getText();
				Dimension textImageDimension=alphabet.getTextImageDimension(lineHeightInPixels, text, 0L);
				int width=textImageDimension.width;
				double mw=width-placeHolderBB.getWidth()*pixelPerPointScale;

				switch (caption.getAlignment()) {
				case 0: {
					return new Insets(0, 0, 0, (int) (mw+0.5));
				}
				case 2: {
					return new Insets(0, (int) (mw+0.5), 0, 0);
				}
				case 1: {
					return new Insets(0, (int) (mw/2+0.5), 0, (int) (mw/2+0.5));
				}
				}
		}
		return new Insets(0, 0, 0, 0);
	}
	
	/**
	 * @param caption the caption to render. Note: does not take the position, the color, the angle into account,
	 * just the text and the horizontal alignment.
	 * @param abcSilhouette if true and the caption's text is empty, then will draw a text "Abc"
	 * @return an image, or null if there is nothing to draw.
	 */
	public BufferedImage getTextImage(Decorator delegator, BasicCaption caption, BoundingBox placeHolderBB, double pixelPerPointScale, boolean abcSilhouette) {
		if (caption.isEmpty() && !abcSilhouette)
			return null;
		if (!providesTextImage())
			return null;
		BufferedImage image=delegator.createLayerImage(placeHolderBB, pixelPerPointScale);
		Graphics2D offScreen=delegator.createOffscreenGraphics(image, true);
		
		int lineHeight=getLineHeightInPixels(caption,
				placeHolderBB, pixelPerPointScale);
		String text=caption.getText();
		if ((text==null || text.isEmpty()) && abcSilhouette)
			text="Abc";
		// A seed is used only when the alphabet rotates glyphs. A stored seed of 0 means none yet,
		// so the current time is saved under "caption" and later renders repeat the same
		// rotations.
		Long randomSeed=null;
		if (alphabet.maxRotateLeft!=0 || alphabet.maxRotateRight!=0) {
			randomSeed=data.getUserData().getTextsRandomSeed("caption");
			if (randomSeed==0) {
				randomSeed=new Date().getTime();
				data.getUserData().setTextsRandomSeed("caption", randomSeed);
			}
		}
		BufferedImage imageText=alphabet.drawTextInImage(lineHeight, text, caption.getAlignment(), randomSeed, true);
		if (imageText==null) {
			offScreen.dispose();
			return null;
		}
		// Black-and-white takes precedence; otherwise the hue filter applies when a hue value
		// exists and the original-color flag is not true. Both filters write into the text image
		// itself.
		if (hue!=null) {
			Float hueValue=data.getUserData().getHue(hue);
			Boolean hueBlackAndWhite=data.getUserData().getHueIsBlackAndWhite(hue);
			Boolean hueOriginalColor=data.getUserData().getHueIsOriginalColor(hue);
			if (hueBlackAndWhite!=null &&  hueBlackAndWhite) {
				GrayscaleFilter f=new GrayscaleFilter();
				f.filter(imageText, imageText);
			}
			else if (hueOriginalColor==null ||  !hueOriginalColor) {
				if (hueValue!=null) {
					PinPHueFilter f=new PinPHueFilter(hueValue);
					f.filter(imageText, imageText);
				}
			}
		}
		
		// Left places the text at the top-left, right at the bottom-right and center in the middle
		// of the layer; other codes leave the layer empty.
		switch (caption.getAlignment()) {
		case 0: 
			offScreen.drawImage(imageText, 
					0, 
					0,
					null);
			break;
		case 2: 
			offScreen.drawImage(imageText, 
					(int) (image.getWidth()-imageText.getWidth()+0.5), 
					(int) (image.getHeight()-imageText.getHeight()+0.5),
					null);
			break;
		case 1:
			offScreen.drawImage(imageText, 
					(int) ((image.getWidth()-imageText.getWidth())/2.0+0.5), 
					(int) ((image.getHeight()-imageText.getHeight())/2.0+0.5),
					null);
			break;
		}
		if (data.debug) {
			offScreen.setColor(Color.RED);
			offScreen.drawRect(0, 0, image.getWidth()-1, image.getHeight()-1);
		}
		offScreen.dispose();
		return image;
	}

	/**
	 * Example: a box 50 points high at scale 2 with text "a\nb" gives 100 / 2 = 50 pixels per
	 * line.
	 */
	private int getLineHeightInPixels(BasicCaption caption,
			BoundingBox placeHolderBB, double pixelPerPointScale) {
		double bbHeightInPixels=(placeHolderBB.getHeight()*pixelPerPointScale);
		String text=caption.getText();
		int numberoflines=text==null ? 1 : text.split("\n").length;
		return (int) (bbHeightInPixels/numberoflines);
	}

	/**
	 * Initializes the given caption with this info's alignments, color and font.
	 */
	public void initCaption(BasicCaption basicCaption) {
		if (basicCaption!=null) {
			basicCaption.setAlignment(horizontalAlignment.getStyleConstant());
			basicCaption.setVertAlignment(verticalAlignment.getVertAlignment());
			basicCaption.setColor(initialColor);
			if (initialFontName!=null)
				basicCaption.setFontname(initialFontName);
			if (initialFontSize!=null)
				basicCaption.setFontsize(initialFontSize);
		}
	}

	/** @return the desired dimension for this caption.
	 */
	public Dimension initialDimensionsInPoint() {
		// Each side is -1 when no initial size is configured.
		return new Dimension(initialWidthInPoints, initialHeightInPoints);
	}
	
	public double initialAngle() {
		return initialAngle;
	}

}
