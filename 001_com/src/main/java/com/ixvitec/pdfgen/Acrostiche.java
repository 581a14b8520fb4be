/*
 * Draws an acrostic as an image, one quality per line with the name's matching letter in the
 * highlight colour, then centres that image on one letter-size PDF page. The constructor calls
 * createImage, saveTestJpeg and createPdf in that order. createImage and its helpers share one
 * FontMetrics. The widest first and second letters, among qualities that do not start with their
 * name letter, set a column, and each line is shifted so its highlighted letter sits centred in
 * it. The name and the quality list must have the same length: createImage indexes the name by
 * quality position, and getLeftMostQualities indexes the qualities by name position.
 */
package com.ixvitec.pdfgen;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.ixvitec.util.Config;
import com.ixvitec.util.ConfigKeys;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class Acrostiche {
	// CONST
	public static final String FONT_NAME = "Helvetica";
	public static final int FONT_SIZE = 256;
	/**
	 * Margin in points (108 = 1.5 inch at 72 points per inch), kept on the sides of the page the
	 * image is fitted to.
	 */
	public static final int PDF_IMAGE_MARGIN = 108;
	public static final boolean DRAW_DEBUG_LINES = false;

	/**
	 * Any PDF failure reaches the caller as a RuntimeException, after the test JPEG has already
	 * been written.
	 */
	public Acrostiche(String name, String[] qualityList, Color regularColor, Color highlightColor, String outPdfFilename) {
		System.out.println("------------------------------------");
		System.out.println(name);
		for (String quality : qualityList) {
			System.out.println(" * " + quality);
		}
		System.out.println("------------------------------------");
		
		// create image
		BufferedImage acrosticheBufferedImage = createImage(name, qualityList, regularColor, highlightColor);
		
		// save test image
		saveTestJpeg(acrosticheBufferedImage);
		
		// create PDF
		createPdf(outPdfFilename, acrosticheBufferedImage, null);
	}

	private void createPdf(String outPdfFilename, BufferedImage acrosticheBufferedImage, String bottomNote) {
		try {
			// 612 x 792 points is 8.5 x 11 inches; the 36-point margins play no part, because the
			// image is placed at an absolute position.
			Document pdfdoc = new Document(new Rectangle(612, 792), 36, 36, 36, 36);
			String pdfPathname = new File(outPdfFilename).getAbsolutePath();
			PdfWriter.getInstance(pdfdoc, new FileOutputStream(pdfPathname));
			pdfdoc.addCreator("IxviTec (using iText)");
			pdfdoc.addAuthor("Alex Martin");
			pdfdoc.addTitle("");
			pdfdoc.addCreationDate();
			pdfdoc.open();
			
			int yMarginPts = 0;
			int xMarginPts = 0;
			float imageScale = 0.24F;
			int imgWidth = acrosticheBufferedImage.getWidth();
			int imgHeight = acrosticheBufferedImage.getHeight();
			float imgRatio = (float) imgWidth / (float) imgHeight;
			System.out.println("Image PDF scale:");
			if (imgRatio > 8.5F / 11F) { // image is more horizontal than page, so we need to fit width
				// 792 / 2 = 396 equals 612 - 2 x 108, so a width fit also leaves PDF_IMAGE_MARGIN
				// on each side; only the vertical margin is computed.
				int imageWidthPts = 792 / 2;
				imageScale  = imageWidthPts / (float) imgWidth;
				int imageHeightPts = (int) (imageWidthPts / imgRatio);
				yMarginPts = (int) ((792F - imageHeightPts) / 2F);
				xMarginPts = PDF_IMAGE_MARGIN;
				System.out.println(String.format("  width points = %d  - pixels = %d  => scale = %1.2f", imageWidthPts, imgWidth, imageScale));
				System.out.println(String.format("  image height pts = %d  -  height margin = %d", imageHeightPts, yMarginPts));
			} else { // image is more vertical than page, so we need to fit height
				// 792 - 216 = 576 points. A 1000 x 2000 pixel image (ratio 0.5) gets scale 0.288,
				// width 288 points and x margin (612 - 288) / 2 = 162.
				int imageHeightPts = 792 - PDF_IMAGE_MARGIN * 2;
				imageScale = imageHeightPts / (float) imgHeight;
				int imageWidthPts = (int) (imageHeightPts * imgRatio);
				xMarginPts = (int) ((612F - imageWidthPts) / 2F);
				yMarginPts = PDF_IMAGE_MARGIN;
				System.out.println(String.format("  height points = %d  - pixels = %d  => scale = %1.2f", imageHeightPts, imgHeight, imageScale));
				System.out.println(String.format("  image width pts = %d  -  width margin = %d", imageWidthPts, xMarginPts));
			}
			
			// The null argument treats no colour as transparent; scalePercent expects a
			// percentage, hence the factor 100.
			Image image = Image.getInstance(acrosticheBufferedImage, null);
			image.scalePercent(imageScale * 100);
			// PDF coordinates start at the bottom-left, so yMarginPts is measured up from the
			// bottom edge.
			image.setAbsolutePosition(xMarginPts, yMarginPts);
			pdfdoc.add(image);
			
			pdfdoc.close();
		}
		catch (Exception e) {
			throw new RuntimeException("Could not create PDF " + outPdfFilename, e);
		}
	}

	private BufferedImage createImage(String name, String[] qualityList, Color regularColor, Color highlightColor) {
		// The canvas is an oversized estimate at FONT_SIZE pixels per character and 1.5 FONT_SIZE
		// per line (the line height of the fonts that stand for Helvetica, such as SansSerif, is
		// near 1.17 FONT_SIZE). For example, seven qualities of up to 8 characters give
		// 2048 x 3072; it is cropped to the measured text further down.
		int IMAGE_WIDTH = getQualityMaxCharCount(qualityList) * FONT_SIZE;
		int IMAGE_HEIGHT = (qualityList.length + 1) * FONT_SIZE * 3 / 2;
		BufferedImage bi = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = bi.createGraphics();
		// A TYPE_INT_RGB image starts black, so the white background must be painted before the
		// text.
		g2d.setPaint(Color.white);
		g2d.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Font font = new Font(FONT_NAME, Font.BOLD, FONT_SIZE);
		g2d.setFont(font);
		FontMetrics metrics = g2d.getFontMetrics(font);
		int fontHeight = metrics.getHeight();
		int fontDescent = metrics.getDescent();
		// Starting at one descent covers the last line's descenders below its baseline; each line
		// then adds fontHeight, the same step used to move the baseline.
		Dimension allTextDim = new Dimension(0, fontDescent);
		// Index 0 gives the width of the column for letters that hang left of the highlighted one,
		// and index 1 gives the width of the highlighted-letter column.
		int largestFirstLetterWidth = getLargestFirstLetterWidth(name, qualityList, 0, metrics);
		int largestSecondLetterWidth = getLargestFirstLetterWidth(name, qualityList, 1, metrics);
		int y = fontHeight;
		for (int i = 0; i < qualityList.length; i++) {
			String quality = qualityList[i];
			char letter = name.charAt(i);
			int xOffset = getXoffset(letter, quality, largestFirstLetterWidth, largestSecondLetterWidth, metrics);
			Dimension textBounds = drawString(g2d, letter, quality, xOffset, y, regularColor, highlightColor, metrics);
			
			// accumulate total image text dim
			if (textBounds.getWidth() > allTextDim.width)
				allTextDim.width = (int) textBounds.getWidth();
			allTextDim.height += fontHeight;
			
			// move baseline for next string
			y += fontHeight;
		}
		System.out.println("Image bounds:");
		System.out.println(String.format("  original: %dx%d", IMAGE_WIDTH, IMAGE_HEIGHT));
		System.out.println(String.format("   cropped: %dx%d", allTextDim.width + 1, allTextDim.height + 1));
		// The +1 keeps the last pixel row and column; getSubimage shares pixel data with bi rather
		// than copying it.
		BufferedImage croppedImage = bi.getSubimage(0, 0, allTextDim.width + 1, allTextDim.height + 1);
		g2d.dispose();
		bi = null;
		return croppedImage;
	}
	
	/**
	 * An empty list yields 0, and BufferedImage rejects a zero width.
	 */
	private int getQualityMaxCharCount(String[] qualityList) {
		int maxCharCount = 0;
		for (String quality : qualityList) {
			maxCharCount = Math.max(maxCharCount, quality.length());
		}
		return maxCharCount;
	}

	/**
	 * Draws the quality in pieces, advancing x by each piece's stringWidth so the colour changes
	 * mid-word. An indexOf result of 0 highlights the first character. Any other result, including
	 * -1 when the letter is absent, highlights the character at index 1 and needs at least two
	 * characters. The returned width is xOffset plus the whole string's bounds, the line's right
	 * edge that createImage crops to.
	 */
	private Dimension drawString(Graphics2D g2d, char letter,  String quality, int xOffset, int y, Color regularColor, Color highlightColor, FontMetrics metrics) {
		int x = xOffset;
		int highlightLetterIndex = quality.indexOf(letter);
		if (highlightLetterIndex == 0) {
			// letter is at first index
			// highlight color 1st letter
			g2d.setColor(highlightColor);
			String str = quality.substring(0, 1);
			int	previousPartWidth = metrics.stringWidth(str);
			g2d.drawString(str, x, y);
			// regular color 2nd to last letters
			g2d.setColor(regularColor);
			str = quality.substring(1);
			x += previousPartWidth;
			g2d.drawString(str, x, y);
		} else {
			// letter is at second index or more
			// regular color first letter
			g2d.setColor(regularColor);
			String str = quality.substring(0, 1);
			int	previousPartWidth = metrics.stringWidth(str);
			g2d.drawString(str, x, y);
			// highlight color letter
			g2d.setColor(highlightColor);
			str = quality.substring(1, 2);
			x += previousPartWidth;
			previousPartWidth = metrics.stringWidth(str);
			g2d.drawString(str, x, y);
			// regular color third to last letter
			g2d.setColor(regularColor);
			str = quality.substring(2);
			x += previousPartWidth;
			g2d.drawString(str, x, y);
		}
		Rectangle2D textBounds = g2d.getFontMetrics().getStringBounds(quality, g2d);
		return new Dimension((int)(xOffset + textBounds.getWidth()), (int)textBounds.getHeight());
	}

	/**
	 * A quality starting with its letter is shifted right by the whole first column; otherwise its
	 * own first letter is right-aligned against that column. The highlighted character is then
	 * centred in the second column. For example, a first column of 160, an own first letter of
	 * 140, a second column of 213 and a highlighted letter of 71 give 20 + (213 - 71) / 2 = 91.
	 */
	private int getXoffset(char letter,  String quality, int largestFirstLetterWidth, int largestSecondLetterWidth, FontMetrics metrics) {
		int xoffset;
		String secondLetter;
		boolean isQualityNeedOneCharOffset = quality.charAt(0) == letter;
		
		if (isQualityNeedOneCharOffset) {
			xoffset = largestFirstLetterWidth;
			secondLetter = quality.substring(0, 1);
		}
		else {
			String firstLetter = quality.substring(0, 1);
			int firstLetterWidth = metrics.stringWidth(firstLetter);
			xoffset = largestFirstLetterWidth - firstLetterWidth;
			secondLetter = quality.substring(1, 2);
		}
		int secondLetterWidth = metrics.stringWidth(secondLetter);
		int centeringOffset = (int) (((double) largestSecondLetterWidth - secondLetterWidth) / 2.0);
		xoffset += centeringOffset;
		return xoffset;
	}
	
	/**
	 * Returns the widest single character at letterIndex among getLeftMostQualities, or 0 when
	 * every quality starts with its name letter; ties keep the first match, which only affects the
	 * log line.
	 */
	private int getLargestFirstLetterWidth(String name, String[] qualityList, int letterIndex, FontMetrics metrics) {
		String[] leftMostQualityList = getLeftMostQualities(name, qualityList);
		String largestLetter = "";
		int largestLetterWidth = 0;
		for (String quality : leftMostQualityList) {
			String letter = quality.substring(letterIndex, letterIndex + 1);
			int letterWidth = metrics.stringWidth(letter);
			if (letterWidth > largestLetterWidth) {
				largestLetterWidth = letterWidth;
				largestLetter = letter;
			}
		}
		System.out.println("Largest Letter at index " + letterIndex + " -> " + largestLetter + " = " + largestLetterWidth);
		return largestLetterWidth;
	}

	/**
	 * Keeps the qualities whose highlighted letter has a character to its left; it loops over the
	 * name's length, so qualityList must be at least that long.
	 */
	private String[] getLeftMostQualities(String name, String[] qualityList) {
		ArrayList<String> stringArray = new ArrayList<String>();
		for (int i = 0; i < name.length(); i++) {
			String quality = qualityList[i];
			if (quality.charAt(0) != name.charAt(i)) {
				stringArray.add(quality);
			}
		}
		return stringArray.toArray(new String[stringArray.size()]);
	}

	/**
	 * EXIT_ON_CLOSE ends the whole JVM when this window is closed.
	 */
	private void showTestFrame(BufferedImage acrosticheBufferedImage) {
		// Just for displaying image
        JFrame frame = new JFrame();
        frame.setLayout(new FlowLayout());
        frame.setSize(769, 1024);
        JLabel label = new JLabel();
        ImageIcon icon = new ImageIcon(acrosticheBufferedImage);
        label.setIcon(icon);
        frame.add(label);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	
	/**
	 * Overwrites acrostiche_image.jpg in the working directory; an I/O error is only printed and
	 * does not stop the PDF step.
	 */
	private void saveTestJpeg(BufferedImage acrosticheBufferedImage) {
		try {
		    File outputfile = new File("acrostiche_image.jpg");
		    ImageIO.write(acrosticheBufferedImage, "jpg", outputfile);
		} catch (IOException e) {
		    e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		// init config
		Config.load(ConfigKeys.class, "/com/ixvitec/bookdesigner/config.properties");
		Config.initLog(null);
		// start test
		String name = "CAMILLE";
		String[] qualities = { "CURIOUS", 
			"TALENTED", 
			"SMART", 
			"LIVELY", 
			"LOVELY", 
			"LUCKY", 
			"TENDER" };
		// The colours are RGB triples for regular and highlighted letters; the PDF path is
		// relative to the working directory.
		new Acrostiche(name, qualities, new Color(180, 160, 139), new Color(177, 63, 55), "acrostiche.pdf");
	}
}
