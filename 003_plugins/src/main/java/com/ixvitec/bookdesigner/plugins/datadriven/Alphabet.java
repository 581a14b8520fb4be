/*
 * Renders text as an image built from glyph rectangles cut out of one asset image, so a picture of
 * letters works as a font. A measuring pass, fillUVMapCoordinatesAndComputeLineDimensions, splits
 * the text into lines, maps each character to its source rectangle and sums each line's width in
 * source pixels. fillUVMapCoordinates scales those widths to the requested line height, and
 * drawTextInImage reuses the same rectangles to copy, scale and optionally rotate each glyph. Both
 * passes create a Random from the same seed and take one rotation per character in the same order,
 * so measured widths and drawn advances agree. The Data link from setData must be set before
 * drawing.
 */
package com.ixvitec.bookdesigner.plugins.datadriven;

import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

public class Alphabet {
	private static final org.apache.log4j.Logger logger= Log.getLogger();

	String assetName;

	/**
	 * Maps a one-character string to {x, y, width, height} of its glyph in the asset image; sizes
	 * kept in this class are in these source pixels.
	 */
	public HashMap<String, int[]> characters=new HashMap<String, int[]>();

	/**
	 * spacing is the gap between glyphs in source pixels; lineSpacing is added to the tallest
	 * glyph height when deriving the scale ratio; a spaceWidth of 0 means the average glyph width
	 * is used for unknown characters.
	 */
	int spacing=0;
	int lineSpacing=0;
	int spaceWidth=0;
	/**
	 * Rotation limits in degrees; when a seed is given, each glyph gets a random angle between
	 * maxRotateLeft and maxRotateRight.
	 */
	int maxRotateLeft;
	int maxRotateRight;

	public void setData(Data data) {
		this.data=data;
	}

	@JsonSerializer.Exclude
	Data data=null;
	@JsonSerializer.Exclude
	int cachedMaxHeight;

	/**
	 * -1 marks both cached values as not yet computed.
	 */
	public Alphabet() {
		cachedMaxHeight=-1;
		cachedAverageCharactersWidth=-1;
	}

	public Alphabet(String assetName, HashMap<String, int[]> characters,
			int maxRotateLeft,
			int maxRotateRight) {
		this();
		this.assetName = assetName;
		this.characters = characters;
		this.maxRotateLeft=maxRotateLeft;
		this.maxRotateRight=maxRotateRight;
	}


	/** returns the size in pixels needed for drawing the text with
	 * {@link #drawTextInImage(int, String, int, Long, boolean)}.
	 * @param desiredLineHeight the desired height of a line of text
	 * @return if text is null or empty, will return (0, desiredLineHeight)
	 */
	public Dimension getTextImageDimension(int desiredLineHeight, String text, Long textsRandomSeed) {
		// Passing null for the coordinate list only measures, without collecting glyph rectangles.
		Dimension[] dimensions=fillUVMapCoordinates(desiredLineHeight, text, textsRandomSeed, null);
		int maxWidth=0;
		if (dimensions!=null)
			for (Dimension dimension : dimensions)
				maxWidth=Math.max(maxWidth, dimension.width);
		return new Dimension(maxWidth, desiredLineHeight*(dimensions==null ? 1 : Math.max(1, dimensions.length)));
	}

	/** draw the text in image
	 * @param desiredLineHeight height of each line of text in the image
	 * @param text the text to be drawn
	 * @param alignment 0 (left), 1 (center) or 2 (right). Lines are aligned inside the width of the widest line.
	 * @return an image containing all lines of the text, or null if there is nothing to draw.
	 */
	public BufferedImage drawTextInImage(int desiredLineHeight, String text, int alignment, Long textsRandomSeed, boolean fullQuality) {
		if (assetName==null || assetName.isEmpty())
			return null;
		BufferedImage assetImageMap=data.getAssetImage(assetName, true, true);
		// This is the same ratio fillUVMapCoordinates applies, so the per-line widths it returns
		// match the advances computed below.
		double ratio=getRatioForFixedHeight(desiredLineHeight);
		List<List<int[]>> coords=new ArrayList<List<int[]>>();
		Dimension[] dimensions=fillUVMapCoordinates(desiredLineHeight, text, textsRandomSeed, coords);
		if (dimensions==null || dimensions.length==0)
			return null;
		int maxWidth=0;
		for (Dimension dimension : dimensions)
			maxWidth=Math.max(maxWidth, dimension.width);
		BufferedImage image=GraphicsUtil.createCompatibleImage(maxWidth, (int) (desiredLineHeight*dimensions.length+0.5), Transparency.TRANSLUCENT);
		Graphics2D g;
		if (fullQuality)
			g=Drawing.createFullQualityGraphics(image);
		else
			g=Drawing.createMediumQualityGraphics(image);
		int maxHeight=getMaxHeight();

		double startOfLineOffsetX=0;
		// Each measured line width includes the horizontal extent of the tallest glyph at the
		// largest angle; half of it, scaled, shifts the glyphs right so that margin is split
		// between both ends of the line.
		if (maxRotateLeft!=0 || maxRotateRight!=0) {
			AffineTransform tr=Geometry.rotationTransform(Geometry.degToRad(Math.max(Math.abs(maxRotateLeft), Math.abs(maxRotateRight))));
			Point2D vec=tr.transform(new Point2D.Double(0, maxHeight), null);
			startOfLineOffsetX=Math.abs(vec.getX()/2)*ratio+0.5;
		}

		// A fresh Random with the same seed replays the rotation sequence used while measuring.
		Random r=null;
		if (textsRandomSeed!=null)
			r=new Random(textsRandomSeed);
		
		double x=0;
		double y=0;
		int lineCounter=0;
		for (List<int[]> lineCoords : coords) {
			x=startOfLineOffsetX;
			if (alignment==1) // center
				x+=(maxWidth-dimensions[lineCounter].width)/2.0;
			else if (alignment==2) // right
				x+=(maxWidth-dimensions[lineCounter].width);
			for (int[] coord : lineCoords) {
				int sx1=coord[0];
				int sy1=coord[1];
				int sx2=sx1+coord[2];
				int sy2=sy1+coord[3];
				
				double dx1=x;
				double dy1=y;
				double deltaWidth=coord[2]*ratio;
				double deltaHeight=coord[3]*ratio;
				
				// -1 marks the space rectangle returned for characters absent from the map:
				// nothing is drawn for it, but the pen still advances.
				boolean fakeCoordinates=coord[0]==-1 || coord[1]==-1;
				
				BufferedImage temp=null;
				// Glyphs that scale to one pixel or less in either direction are not rendered.
				if (!fakeCoordinates && deltaWidth>1 && deltaHeight>1) {
					// When shrinking in both directions, the glyph is first copied at source size
					// and then reduced with createThumbnail; otherwise it is scaled in a single
					// drawImage call. Filling with AlphaComposite.Clear makes each new image fully
					// transparent before the glyph is copied in.
					if (deltaWidth<(sx2-sx1) && deltaHeight<(sy2-sy1)) {
						BufferedImage sameSizeExtractedCharacterImage=GraphicsUtil.createCompatibleImage(sx2-sx1, sy2-sy1, Transparency.TRANSLUCENT);
						// Create a graphics which can be used to draw into the buffered image
						Graphics2D gg = Drawing.createFullQualityGraphics(sameSizeExtractedCharacterImage);
						Composite oldComposite=gg.getComposite();
						gg.setComposite(AlphaComposite.Clear);
						gg.fillRect(0,0,sameSizeExtractedCharacterImage.getWidth(), sameSizeExtractedCharacterImage.getHeight());
						gg.setComposite(oldComposite);
						gg.drawImage(assetImageMap, 0, 0, sameSizeExtractedCharacterImage.getWidth(), sameSizeExtractedCharacterImage.getHeight(), sx1, sy1, sx2, sy2, null);
						// Disposes of this graphics context and releases any system resources that it is using.
						gg.dispose();
						temp=GraphicsUtil.createThumbnail(sameSizeExtractedCharacterImage, (int) deltaWidth, (int) deltaHeight);
					}
					else {
						// Create an image that supports transparent pixels
						temp = GraphicsUtil.createCompatibleImage((int)deltaWidth,(int) deltaHeight, Transparency.TRANSLUCENT);
						// Create a graphics which can be used to draw into the buffered image
						Graphics2D gg = Drawing.createFullQualityGraphics(temp);
						Composite oldComposite=gg.getComposite();
						gg.setComposite(AlphaComposite.Clear);
						gg.fillRect(0,0,temp.getWidth(), temp.getHeight());
						gg.setComposite(oldComposite);
						gg.drawImage(assetImageMap,0,0,(int) deltaWidth, (int) deltaHeight,sx1,sy1,sx2,sy2,null);
						// Disposes of this graphics context and releases any system resources that it is using.
						gg.dispose();
					}
				}

				// A rotation is taken for every glyph, blank or not, to stay in step with the
				// measuring pass.
				double rotation=r==null ? 0 : getNextRandomRotation(r);
				if (rotation==0) {
					if (!fakeCoordinates) 
						g.drawImage(temp,(int) dx1,(int) dy1,null);
					x+=deltaWidth+spacing*ratio;
				}
				else {
					AffineTransform tr=Geometry.rotationTransform(rotation);
					Point2D vec=tr.transform(new Point2D.Double(0, deltaHeight), null);
					if (!fakeCoordinates) {
						AffineTransform oldTransform=g.getTransform();
						// Moves the glyph down by half the difference between the tallest scaled
						// glyph and this one, then rotates about the glyph centre; restoring the
						// saved transform makes the next glyph start unrotated.
						g.translate(0,(maxHeight*ratio-deltaHeight)/2.0);
						g.rotate(rotation, dx1+deltaWidth/2.0, dy1+deltaHeight/2.0);
						g.drawImage(temp,(int) dx1,(int) dy1,null);
						g.setTransform(oldTransform);
					}
					// The extra advance is the horizontal extent of the glyph height after
					// rotation, matching the width added for it in the measuring pass.
					x+=deltaWidth + Math.abs(vec.getX())+spacing*ratio;
				}
			}
			y+=desiredLineHeight;
			lineCounter++;
		}
		
		g.dispose();

		return image;
	}

	/**
	 * Returns an angle in radians drawn uniformly between maxRotateLeft and maxRotateRight
	 * degrees; with both limits at 5 it is always 5 degrees.
	 */
	private double getNextRandomRotation(Random r) {
		if (maxRotateLeft==0 && maxRotateRight==0)
			return 0;
		return Geometry.degToRad(r.nextDouble()*(maxRotateRight-maxRotateLeft)+maxRotateLeft);
	}

	/**
	 * Lookup order is exact string, upper case, lower case, then the accent-stripped form in the
	 * original case and in lower case. An uppercase character is lowered before removeAccents and
	 * raised again afterwards. Characters still not found render as blank space.
	 */
	private int[] getCharacterCoordinates(String character) {
		int[] coords=characters.get(character);
		if (coords==null)
			coords=characters.get(character.toUpperCase());
		if (coords==null)
			coords=characters.get(character.toLowerCase());
		if (coords==null) {
			boolean isUpperCase=Character.isUpperCase(character.charAt(0));
			String c=character;
			if (isUpperCase)
				c=character.toLowerCase();
			String withoutAccent=Utilities.removeAccents(c);
			if (isUpperCase)
				withoutAccent=withoutAccent.toUpperCase();

			coords=characters.get(withoutAccent);
			if (coords==null)
				coords=characters.get(withoutAccent.toLowerCase());
		}
		if (coords==null)
			return getSpaceFakeCoordinates();
		return coords;
	}

	/**
	 * Tallest glyph height plus the vertical extent of its width rotated by the largest allowed
	 * angle, rounded. Example: with no rotation limits, glyphs 20×30 and 20×25 give 30. The value
	 * is computed once and reused; while the map is empty it stays -1.
	 */
	public int getMaxHeight() {
		if (cachedMaxHeight==-1) {
			double maxRotation=Geometry.degToRad(Math.max(Math.abs(maxRotateLeft), Math.abs(maxRotateRight)));
			for (int[] coords : characters.values()) {
				double deltaYCausedByRotation=0;
				if (maxRotation!=0) {
					AffineTransform tr=Geometry.rotationTransform(maxRotation);
					Point2D vec=tr.transform(new Point2D.Double(coords[2], 0), null);
					deltaYCausedByRotation=Math.abs(vec.getY());
				}
				cachedMaxHeight=(int) Math.max(cachedMaxHeight, coords[3]+deltaYCausedByRotation+0.5);
			}
		}
		return cachedMaxHeight;
	}

	/**
	 * Scale factor from source pixels to output pixels. Example: height 60, tallest glyph 30 and
	 * lineSpacing 0 give 2.0.
	 */
	public double getRatioForFixedHeight(int height) {
		return (height)/(double) (getMaxHeight()+lineSpacing);
	}

	/**
	 * @return dimension of each line's image
	 */
	public Dimension[] getDimension(int height, String text, Long textsRandomSeed) {
		return fillUVMapCoordinates(height, text, textsRandomSeed, null);
	}

	/**
	 * Scales the raw line sizes by the ratio, rounding widths and truncating heights. Example: a
	 * raw width of 42 at ratio 2.0 becomes 84.
	 */
	private Dimension[] fillUVMapCoordinates(int lineHeight, String text, Long textsRandomSeed, List<List<int[]>> coords) {
		Dimension[] rawDimensions=fillUVMapCoordinatesAndComputeLineDimensions(text, textsRandomSeed, coords);
		if (rawDimensions==null)
			return null;
		double ratio=getRatioForFixedHeight(lineHeight);
		Dimension[] result=new Dimension[rawDimensions.length];
		for (int i=0; i<rawDimensions.length; i++) {
			Dimension rawDimension=rawDimensions[i];
			result[i]=new Dimension((int) (rawDimension.width*ratio+0.5), (int) (rawDimension.height*ratio));
		}
		return result;
	}

	/**
	 * Returns null for null or empty text. When coords is not null, one list of glyph rectangles
	 * per line is appended to it, in the order drawTextInImage draws them. Every line gets the raw
	 * tallest height.
	 */
	private Dimension[] fillUVMapCoordinatesAndComputeLineDimensions(String text, Long textsRandomSeed, List<List<int[]>> coords) {
		if (text==null || text.isEmpty())
			return null;
		Random r=null;
		if (textsRandomSeed!=null)
			r=new Random(textsRandomSeed);
		int width=0;
		int height=getMaxHeight();
		
		// String.split drops trailing empty strings, so trailing newlines add no lines.
		String[] textLines=text.split("\n");
		Dimension[] result=new Dimension[textLines.length];

		for (int i=0; i<textLines.length; i++) {
			String textLine=textLines[i];
			width=0;
			ArrayList<int[]> lineCoords=new ArrayList<int[]>();
			if (coords!=null)
				coords.add(lineCoords);
			for (int j=0; j<textLine.length(); j++) {
				int[] coord=getCharacterCoordinates(textLine.substring(j, j+1));
				lineCoords.add(coord);
				// Example: "ab" with glyph widths 20, spacing 2 and no rotation gives 20 + 2 + 20
				// = 42.
				if (j!=0 && j<textLine.length()+1)
					width+=spacing;
				width+=coord[2];
				double rotation=r==null ? 0 : getNextRandomRotation(r);
				if (rotation!=0) {
					AffineTransform tr=Geometry.rotationTransform(rotation);
					Point2D vec=tr.transform(new Point2D.Double(0, coord[3]), null);
					width+=(int) (Math.abs(vec.getX())+0.5);
				}
			}
			// Adds, once per line, the horizontal extent of the tallest height rotated by the
			// largest angle, leaving room for rotated glyphs at the line ends.
			if (maxRotateLeft!=0 || maxRotateRight!=0) {
				AffineTransform tr=Geometry.rotationTransform(Geometry.degToRad(Math.max(Math.abs(maxRotateLeft), Math.abs(maxRotateRight))));
				Point2D vec=tr.transform(new Point2D.Double(0, height), null);
				width+=(int) (Math.abs(vec.getX())+0.5);
			}

			result[i]=new Dimension(width, height);
		}
		return result;
	}

	@JsonSerializer.Exclude
	private int cachedAverageCharactersWidth;

	/**
	 * Returns spaceWidth when set, otherwise the integer average glyph width, computed once.
	 * Example: widths 20, 20 and 23 give 21.
	 */
	private int getSpaceWidth() {
		if (spaceWidth!=0)
			return spaceWidth;
		if (cachedAverageCharactersWidth==-1) {
			int sum=0;
			for (int[] coords : characters.values())
				sum+=coords[2];
			cachedAverageCharactersWidth=sum/characters.size();
		}
		return cachedAverageCharactersWidth;
	}

	/**
	 * The -1 source coordinates tell drawTextInImage to skip drawing; the width and height still
	 * count when measuring and advancing.
	 */
	private int[] getSpaceFakeCoordinates() {
		return new int[]{-1, -1, getSpaceWidth(), getMaxHeight()};
	}

	/**
	 * Builds a three-glyph alphabet with both rotation limits at 5 and prints its JSON form.
	 */
	public static void main(String[] args) {
		HashMap<String, int[]> characters=new HashMap<String, int[]>();
		characters.put("a", new int[]{0,0,20,30});
		characters.put("b", new int[]{20,0,20,30});
		characters.put("c", new int[]{40,0,20,30});
		Alphabet alphabet=new Alphabet("image1", characters, 5, 5);
		System.out.println(JsonSerializer.toJSONPrettyPrint(alphabet));
	}

}
