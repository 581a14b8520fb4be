/*
 * Draws one page region onto a shared iText PDF: background fills, full-bleed and placed images
 * (optionally rotated, with PNG drop shadows), hairline borders, tabbed and aligned text, side
 * strips, barcodes, and cut, fold and score marks. Callers give positions in a top-left, y-down
 * page space; each drawing method adds the page offset (ox, oy) and flips y against the page
 * height to get PDF points. setOrigin must run before drawing, since it sets that offset and
 * resets the custom clip values that clipToPage and the clip getters read. Fonts are loaded once
 * per name and size into a static cache shared by all instances. Text is split at tabs and space
 * runs into chunks, aligned as one line, and each chunk is drawn rotated about its caption's
 * center.
 */
package com.ixvitec.xmltopdf.pdflib;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfWriter;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.enums.EnumBorder;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.bookdesigner.util.InvoiceCodec;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Shadows;
import com.ixvitec.util.Log;
import com.ixvitec.xmltopdf.CustomCoverEconoPDFImposition;
import com.ixvitec.xmltopdf.CustomCoverPDFImposition;
import com.ixvitec.xmltopdf.XmlToPDFImposition;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.log4j.Logger;

public class iText_Page implements Page {
	private static final Logger logger = Log.getLogger();

	private static final boolean DEBUG_DISPLAY = false;
	
	// reference text used to measure font ascent and descent
	private static final String REFERENCE_TEXT = 
		"ABCDEFGHIJKLMOPQRSTUVWXYZabcdefghijklmnopqstuvwxyz" +
		"\u00e9\u00e0\u00e7\u00ea\u00eb" ;     // accented characters

	private static final float MARQUE_WIDTH = 28;        			// width in points of marque de coupe
	private static final float MARQUE_HEIGHT = 14;       			// height in points of marque de coupe
	private static final boolean PRINT_SIDE_TEXT = true;			// print invoice number rotated like subway sign on left side of digital pages 
	private static final boolean PRINT_MARQUE_DE_COUPE = false;		// print marque de coupe outside the cut area - for debugging/calibrating picture frames

	/**
	 * getTabDistance scales this by tabScaling for left-aligned text and uses a quarter of it for
	 * centered or right-aligned text.
	 */
	private static final double TAB_DIST = 71; // tab distance in points for left aligned text

	/**
	 * When null, isInit reports the page as not created and the guarded drawing methods do
	 * nothing.
	 */
	private com.lowagie.text.Document pdfdoc;
	private PdfWriter writer;

	/**
	 * oy is the PDF y of the page's bottom edge: setOrigin stores document height minus page
	 * height minus the caller's top offset, so drawing methods convert a top-down y with oy +
	 * height - y - itemHeight.
	 */
	private double ox, oy;          // page offset in document
	private double width, height;   // page dimensions
	private final double bleed;                  // full bleed safe margin distance
	private final boolean isJacketPage;          // jacket page?
	private final boolean isCustomCoverPage;     // custom cover page?
	private final boolean doNotClipTextSpineHack; // when true, text and text boxes are not clipped to the page
    private Color pageColor; 

	/**
	 * A value of -1 means no custom clip, and the matching getClip* method falls back to the page
	 * rectangle grown by the bleed; setOrigin resets all four to -1. The constructor sets only the
	 * two size fields, so the origins stay 0 until setOrigin runs.
	 */
	private float customClipOriginX;
	private float customClipOriginY;
	private float customClippingWidth;
	private float customClippingHeight;
	
	/**
	 * The constructor stores 1234, the same value getTextPdfImage passes to setOrigin.
	 */
	private int  quarter; // positional quarter of page on spread

	/**
	 * Static cache shared by every instance, keyed by the font name followed by the float size,
	 * e.g. "Times" at 12 gives the key "Times12.0"; a font used at two sizes is stored and
	 * measured once per size.
	 */
	private static HashMap<String, BaseFontInfo> fontList = new HashMap<String, BaseFontInfo>(); 
	/**
	 * Used by pageSideText, writePageNumber and drawBarcode for their small labels.
	 */
	private static Font sideTextFont = new Font(Font.HELVETICA, 8f, Font.NORMAL);
	/**
	 * drawDocInfo writes the file name with the 36-point font and the section name with the
	 * 64-point font.
	 */
	private static Font docInfoTextFont1 = new Font(Font.HELVETICA, 36f, Font.NORMAL);
	private static Font docInfoTextFont2 = new Font(Font.HELVETICA, 64f, Font.NORMAL);

	private static int  captionShadowFileId = 1;
	
	/**
	 * fontHeight is the ascent minus descent of REFERENCE_TEXT at the cached size, in points;
	 * addTextNoLeadingSpaces lowers the baseline by this amount below the top of the text line.
	 */
	private class BaseFontInfo {
		BaseFont font;
		double   fontHeight;
		public BaseFontInfo(BaseFont font, double fontHeight) {
			this.font = font;
			this.fontHeight = fontHeight;
		}
	}

	/**
	 * Returns the cached font and line height for a name and size, loading and measuring it on the
	 * first request. Loading or measuring failures propagate as DocumentException or IOException
	 * and nothing is cached, so a later call tries again.
	 */
	private BaseFontInfo getFont(String fontname, float fontsize) throws DocumentException, IOException {
		String  fontkey = fontname + fontsize;
		if (fontList.containsKey(fontkey)) {
			return fontList.get(fontkey);
		} else {
			String fontPathname = null;
			// On macOS, unless the LOCAL_TOMCAT_DEV system property is set, the FontBook file name
			// is used directly; every other case resolves the file through
			// XmlToPDFImposition.fontAbsPath.
			if (Application.isMacOSX() && System.getProperty("LOCAL_TOMCAT_DEV") == null) {
				FontBook fontBook = FontBook.get(fontname);
				fontPathname = fontBook.getFilename();
				// A file name not ending in .ttf is swapped for a TrueType file in the user's
				// Library/Fonts folder for the listed FontBook entries; any other entry keeps its
				// original file name.
				if (!fontPathname.endsWith(".ttf")) {
					if (fontBook == FontBook.PALATINO) {
						fontPathname = System.getProperty("user.home") + "/Library/Fonts/pala.ttf";
					} else if (fontBook == FontBook.ARIAL) {
						fontPathname = System.getProperty("user.home") + "/Library/Fonts/arial.ttf";
					} else if (fontBook == FontBook.COMIC) {
						fontPathname = System.getProperty("user.home") + "/Library/Fonts/comic.ttf";
					} else if (fontBook == FontBook.TIMES) {
						fontPathname = System.getProperty("user.home") + "/Library/Fonts/times.ttf";
					} else if (fontBook == FontBook.DOSIS) {
						fontPathname = System.getProperty("user.home") + "/Library/Fonts/Dosis-Regular.ttf";
					} else if (fontBook == FontBook.SACRAMENTO) {
						fontPathname = System.getProperty("user.home") + "/Library/Fonts/Sacramento-Regular.ttf";
					} else if (fontBook == FontBook.LIBERATION_SANS) {
						fontPathname = System.getProperty("user.home") + "/Library/Fonts/LiberationSans-Regular.ttf";
					} else if (fontBook == FontBook.LIBERATION_SERIF) {
						fontPathname = System.getProperty("user.home") + "/Library/Fonts/LiberationSerif-Regular.ttf";
					} else if (fontBook == FontBook.AMATIC_SC_SANS) {
						fontPathname = System.getProperty("user.home") + "/Library/Fonts/AmaticSC-Regular.ttf";
					} else if (fontBook == FontBook.AMATIC_SC_SANS_BOLD) {
						fontPathname = System.getProperty("user.home") + "/Library/Fonts/AmaticSC-Bold.ttf";
					} else if (fontBook == FontBook.HANDLEE) {
						fontPathname = System.getProperty("user.home") + "/Library/Fonts/Handlee-Regular.ttf";
					}
				} 
				Utilities.print("iText font: " + fontPathname);
			} else {
				fontPathname = FontBook.get(fontname).getFilename(XmlToPDFImposition.fontAbsPath);
			}
			// IDENTITY_H with embedding lets any glyph of the font be shown and stores the glyphs
			// in the PDF, so the output does not depend on fonts installed where it is printed.
			BaseFont font = BaseFont.createFont(fontPathname, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
			float ascentPoint = font.getAscentPoint(REFERENCE_TEXT, fontsize);
			float descentPoint = font.getDescentPoint(REFERENCE_TEXT, fontsize);
			// Descent is normally negative, so subtracting it adds the depth below the baseline:
			// an ascent of 9.1 and a descent of -2.4 give a line height of 11.5 points.
			double fontHeight = ascentPoint - descentPoint;
			BaseFontInfo fontInfo = new BaseFontInfo(font, fontHeight);
			fontList.put(fontkey, fontInfo);
			return fontInfo;
		}
	}
	
	/**
	 * Guard used by most drawing methods; the message is printed on every call made while no
	 * document is attached.
	 */
	private boolean isInit() {
		if (pdfdoc != null) {
			return true;
		} else {
			System.out.println("Page not created");
			return false;
		}
	}
	
	// intermediate text structure used to split text at tabs and runs of spaces
	private class TextChunk {
		String text;
		String fontname;
		double fontsize;
		/**
		 * x is the chunk's left edge in page space (box x plus the advance so far); width and
		 * height are the whole caption box's and are the same for every chunk of a line.
		 */
		double x, y, width, height;
		/**
		 * Right end of this chunk measured from the box's left edge, including leading spaces and
		 * tab advances; computeAlignmentOffset reads it from the last chunk as the width of the
		 * whole line.
		 */
		double relEndX;
		/**
		 * 0 left, 1 center, 2 right, as read by computeAlignmentOffset and addTextNoLeadingSpaces.
		 */
		int alignment;
		public TextChunk(String text, String fontname, double fontsize, double x, double y, double width, double height, double relEndX, int alignment) {
			this.text = text;
			this.fontname = fontname;
			this.fontsize = fontsize;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.relEndX = relEndX;
			this.alignment = alignment;
		}
	}

	/**
	 * Shifts a whole line as one unit, using the alignment and box width of the first chunk and
	 * the end position of the last. With a 200-point box and a line ending at 120, center gives 40
	 * and right gives 80; left or any other value gives 0. A line wider than the box gives a
	 * negative shift. The list must not be empty, which addText checks.
	 */
	private double computeAlignmentOffset(ArrayList<TextChunk> chunkList) {
		double offset = 0;
		TextChunk first = chunkList.get(0);
		TextChunk last = chunkList.get(chunkList.size()-1);
		int alignment = first.alignment;
		if (alignment != 0) {      
			double boxWidth = first.width;
			double textWidth = last.relEndX;         //consider the final text dimension
			switch (alignment) {
			case 1 :   // center
				offset = boxWidth/2 - textWidth/2;
				break;
			case 2 :   // right
				offset = boxWidth - textWidth;
				break;
			}
		}
		return offset;
	}

	
	/**
	 * With tabScaling 1, left-aligned text gets tab stops every 71 points and centered or
	 * right-aligned text every 17.75 points; tabScaling 0.5 halves both.
	 */
	private double getTabDistance(int alignment, double tabScaling) {
		return tabScaling * ((alignment == 0) ? TAB_DIST : 0.25 * TAB_DIST);
	}

	/** accounts for custom clipping when the *custom values are supplied;
	 * for full bleed printing, removes bleed to get left-side bleed safe clipping area origin x
	 */
	private float getClipOriginX() {
		// For example, ox 36 and bleed 9 give a clip origin of 27 when no custom origin is set.
		return (customClipOriginX != -1) ? customClipOriginX : (float)(ox - bleed);
	}
	
	/** accounts for custom clipping when the *custom values are supplied;
	 * for full bleed printing, removes bleed to get left-side bleed safe clipping area origin y
	 */
	private float getClipOriginY() {
		return (customClipOriginY != -1) ? customClipOriginY : (float)(oy - bleed);
	}
	
	/** accounts for custom clipping when the *custom values are supplied;
	 * for full bleed printing, adds bleeds to get bleed safe clipping area width
	 */
	private float getClipWidth() {
		// A 432-point page with a 9-point bleed gives 450; the width comes from the last setOrigin
		// or the document default.
		return (customClippingWidth != -1) ? customClippingWidth : (float)(getWidth() + 2*bleed);
	}
	
	/** accounts for custom clipping when the *custom values are supplied;
	 * for full bleed printing, adds bleeds to get bleed safe clipping area height
	 */
	private float getClipHeight() {
		return (customClippingHeight != -1) ? customClippingHeight : (float)(getHeight() + 2*bleed);
	}
	
	/**
	 * Takes the default page size from the document; setOrigin can replace it later. The first
	 * page draws on the page the document already opened, while every other page starts a new PDF
	 * page.
	 */
	public iText_Page(iText_Document document, boolean isFirstPage, double bleed, boolean isJacketPage, boolean isCustomCoverPage, boolean doNotClipTextSpineHack) {
		this.pdfdoc = document.getDocument();
		this.writer = document.getWriter();
		this.width = document.getPageWidth();
		this.height = document.getPageHeight();
		this.bleed = bleed; 
		this.quarter = 1234;

		this.isJacketPage = isJacketPage;
		this.isCustomCoverPage = isCustomCoverPage;
		this.doNotClipTextSpineHack = doNotClipTextSpineHack;
		
		this.customClippingWidth = -1;
		this.customClippingHeight = -1;
		if (!isFirstPage) {
			// Marking the current page non-empty makes iText's newPage start a new page even when
			// nothing has been drawn on the previous one, so pages are not merged.
			writer.setPageEmpty(false);
			if(!pdfdoc.newPage()){
				logger.error("iText_Page - " + "Page was not added");
			}
		}
	}
	
	// initial offset (x,y of the top-left page dimension from canvas origin)
	@Override
	public void setOrigin(double originx, double originy, int quarter) {
		// Turns the top offset into the PDF y of the page bottom: with a 1224-point document and a
		// 612-point page, originy 0 gives oy 612 and originy 612 gives oy 0. Custom clips are
		// cleared, so clipping uses the page plus the bleed until custom values are set again.
		this.ox = originx;
		this.oy = pdfdoc.getPageSize().getHeight() - height - originy;
		this.quarter = quarter;
		this.customClipOriginX = -1;
		this.customClipOriginY = -1;
		this.customClippingWidth = -1;
		this.customClippingHeight = -1;
	}
	
	/**
	 * Uses the page size given here and passes -1 for every custom clip value, so clipping falls
	 * back to the page plus the bleed.
	 */
	@Override
	public void setOrigin(double originx, double originy, double pagewidth, double pageheight, int quarter) {
		setOrigin(originx, originy, pagewidth, pageheight, quarter, -1, -1, -1, -1);
	}
	
	@Override
	public void setOrigin(double originx, double originy, double pagewidth, double pageheight, int quarter, float customClipOriginX, float customClipOriginY, float customClipWidth, float customClipHeight) {
		// The size must be set before the three-argument setOrigin because oy is computed from the
		// height, and the custom clip values must be stored after it because it resets them to -1.
		this.width = pagewidth;
		this.height = pageheight;
		setOrigin(originx, originy, quarter);
		this.customClipOriginX = customClipOriginX;
		this.customClipOriginY = customClipOriginY;
		this.customClippingWidth = customClipWidth;
		this.customClippingHeight = customClipHeight;
	}
	
	/**
	 * Paints on the under-content layer, so anything drawn in the direct content appears above it.
	 * Only the Color.white constant itself, compared by reference, skips the fill. Custom covers
	 * pick a panel from the page number; other pages are clipped to the page plus the bleed and
	 * filled over the whole bleed area.
	 */
	@Override
	public void setBackgroundColor(Color pageColor, boolean isCustomCover, int pageNumber, double bookSizeScaling) {
		if (isInit()) {
			this.pageColor = pageColor;
			if (pageColor != Color.white) { 
				PdfContentByte cb = null;
				try {
					cb = writer.getDirectContentUnder();
					cb.saveState();
					if (isCustomCover) {
						int index = pageNumber + 200; 	// custom cover page numbers start at -200
						final int foldX = 72;
						final int foldY = 40;
						// The econo scaling factor selects a 580-point panel width, any other
						// value 822.
						final int pageWidth = (bookSizeScaling == CustomCoverEconoPDFImposition.ECONO_FACTOR) ? 580 : 822;
						// Page number -200 gives index 0: the fill runs from 72 points left of the
						// page to the panel's right edge, 40 points beyond the top and bottom.
						// Index 1 covers only the page width and index 2 runs from the page's left
						// edge to 72 points past the panel; other indexes paint nothing.
						if (index == 0) {
							fillRectangle(-foldX, -foldY, pageWidth+foldX, height+2*foldY, pageColor, 0);
						} else if (index == 1) {
							fillRectangle(0, -foldY, getWidth(), height+2*foldY, pageColor, 0);
						} else if (index == 2) {
							fillRectangle(0, -foldY, pageWidth+foldX, height+2*foldY, pageColor, 0);
						}
					} else {
						// This clip starts at ox - bleed and oy - bleed even when custom origins
						// are set, while its width and height do honor custom values. The saved
						// state keeps the clip from reaching later drawings.
						cb.rectangle((float)(ox - bleed), (float)(oy - bleed), getClipWidth(), getClipHeight());
						cb.clip();
						cb.newPath();
						// Negative page coordinates plus the doubled size extend the fill by the
						// bleed on every side; a 432 by 648 page with bleed 9 is filled as 450 by
						// 666.
						fillRectangle(-bleed, -bleed, getWidth() + 2*bleed, height + 2*bleed, pageColor, 0);						
					}
				} finally {
					if (cb != null) {
						cb.restoreState();
					}
				}
			}
		}		
	}

	

	/**
	 * Intersects the current clip with the page clip rectangle; a clip can only shrink until
	 * restoreState, so each caller wraps it in saveState and restoreState. newPath drops the
	 * rectangle so it is not also painted.
	 */
	private void clipToPage(PdfContentByte cb) {
		cb.rectangle(getClipOriginX(), getClipOriginY(), getClipWidth(), getClipHeight());
		cb.clip();
		cb.newPath();
	}

	/**
	 * Fills a fixed 792 by 612 point area, 11 by 8.5 inches, from the page's top-left corner,
	 * regardless of the page's own size and bleed.
	 */
	@Override
	public void setBackgroundColorLetterSize(Color pageColor) {
		if (isInit()) {
			this.pageColor = pageColor;
			if (pageColor != Color.white) { 
				fillRectangle(0, 0, 792, 612, pageColor, 0);
			}
		}		
	}	

	
	//other than custom cover, all other products are bleed safe and have offset corresponding to position on the paper, so one by one they are clipped or they are consistent for clipping with multiple pages
	@Override
	public void addFullBleedImage(String imagePathname, double scale, boolean isCustomCover, int pageNumber, boolean horizontalFlip) {
		// Loads the image, preferring the in-memory copy when files are kept in memory, and scales
		// it to cover the page plus the bleed. Custom covers take position and extra scale from
		// CustomCoverPDFImposition and clip with clipToPage; other pages anchor at the bleed
		// corner. Any failure is printed and the image is skipped; the finally block restores the
		// graphics state either way.
		if (isInit()) {
			PdfContentByte cb = null;
			try {
				Image image = null;
				if (Application.isSavingFilesToMemoryMap()) {
					// The in-memory lookup uses only the file name of the path, while the other
					// image methods use the full path string as the key; a missing entry falls
					// back to reading the file.
					byte[] imageInMemory = (byte[]) Application.getInMemoryFiles().getImages().get(new File(imagePathname).getName());
					if (imageInMemory != null) {
						image = Image.getInstance(imageInMemory);
					} else {
						image = Image.getInstance(imagePathname);
					}
				} else {
					image = Image.getInstance(imagePathname);
				}
				cb = writer.getDirectContent();
				cb.saveState();
				if (isCustomCover) {
					double bleedScale = CustomCoverPDFImposition.getBleedScale();
					scale *= bleedScale;
					BoundingBox bb = CustomCoverPDFImposition.getFullBleedImageBoundingBox(pageNumber, bleedScale);
					float x = (float)(ox + bb.getX());
					float y = (float)(oy + bb.getY());
					if (horizontalFlip) {
						// A negative horizontal scale mirrors the image leftward from its anchor,
						// so the anchor is moved right by the scaled width to keep the mirrored
						// image over the same area.
						image.setAbsolutePosition((float)(x + scale*image.getWidth()), y);
						image.scalePercent((float)(-scale*100), (float)(scale * 100));
					} else {
						image.setAbsolutePosition(x, y);
						image.scalePercent((float)(scale * 100));
					}
					clipToPage(cb);
					cb.addImage(image);
				} else {
					double bookWidth = getWidth();
					// The image grows so its width covers the bleed on both sides: a 432-point
					// page with a 9-point bleed gives 450 / 432, about 1.042, on top of the
					// caller's scale.
					double bleedScale = (bookWidth + 2*bleed) / bookWidth;
					scale *= bleedScale;
					float x = (float)(ox - bleed);
					float y = (float)(oy - bleed);
					if (horizontalFlip) {
						image.setAbsolutePosition((float)(x + scale*image.getWidth()), y);
						image.scalePercent((float)(-scale*100), (float)(scale * 100));
					} else {
						image.setAbsolutePosition(x, y);
						image.scalePercent((float)(scale * 100));
					}
					// The clip starts at the bleed corner, but its size honors custom clip values
					// through getClipWidth and getClipHeight.
					cb.rectangle(x, y, getClipWidth(), getClipHeight());
					cb.clip();
					cb.newPath();
					cb.addImage(image);
				}
			} catch (Exception e) {
				System.out.println("************* iText_Page - " + e.toString());
			} finally {
				if (cb != null) {
					cb.restoreState();
				}
			}		
		}
	}
	
	// add full image
	@Override
	public void addImageNoClipping(String imagePathname, double x, double y, double width, double height, double scale) {
		// Adds the image through the document rather than the direct content, so no clip or saved
		// state applies. Its bottom is the top-down box converted to PDF space: page height 612, y
		// 100 and height 200 put it at oy + 312. Failures are printed and skipped.
		if (isInit()) {
			try {
				Image image;
				if (Application.isSavingFilesToMemoryMap()) {
					image = Image.getInstance((byte[]) Application.getInMemoryFiles().getImages().get(imagePathname));
				} else {
					image = Image.getInstance(imagePathname);
				}
				image.setAbsolutePosition((float)(ox + x), (float)(oy + this.height -y - height));
				image.scalePercent((float)(scale * 100));
				pdfdoc.add(image);
			} catch (Exception e){
				System.out.println("iText_Page (image no clipping) - " + e.toString());
			}
		}		
	}

	/** convert BufferedImage to PNG to have access to io.Image.getInstance() and hence to iText
	 * when io.Image.getInstance(BufferedImage) miss the alpha channel !!!!
	 * @param shadowBufferedImage
	 * @return byte array with the png
	 * @throws IOException
	 */
	private byte[] convertToPNG(BufferedImage shadowBufferedImage) throws IOException {
		// Uses the first PNG writer ImageIO offers; if none is registered, next() throws
		// NoSuchElementException and the caller prints it. The 16 KB buffer grows as needed.
		Iterator writers = ImageIO.getImageWritersByFormatName("png");
		ImageWriter writer = (ImageWriter)writers.next();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(16384); //start with 16K buffer
		ImageOutputStream ios = ImageIO.createImageOutputStream(bos);
		writer.setOutput(ios);
		IIOImage iioImage = new IIOImage(shadowBufferedImage, null, null);
		writer.write(null, iioImage, null);
		ios.close(); //Important to flush the buffer
		return bos.toByteArray();
	}
	
	/** Add image, preceded by a drop shadow image when shadow is true
	 */
	@Override
	public void addImage(String imagePathname, double x, double y, double width, double height, double scale, double anglerad, boolean shadow) {
		// The shadow is added first so the photo drawn afterwards covers it. The shadow raster
		// covers the box grown by 8 points on each side, is placed at 0.48 scale, shifted by the
		// offset from Shadows and rotated like the photo.
		if (shadow) {
			// make an image with the drop shadow effect
			BufferedImage shadowFilteredImage = Shadows.createPhotoShadowImage(width, height, Shadows.PHOTO_SHADOW_IMAGE_RESOLUTION_FOR_PDF);

			Point offset = Shadows.getImageShadowDrawingOffsetForPDF();
			addImagePNG(shadowFilteredImage, x-8, y-8, width+16, height+16,
					0.48, anglerad, offset.x, offset.y);
			
		}
		addImage(imagePathname, x, y, width, height, scale, anglerad);
	}

	/** Add image into the box defined by (x y, width, height) and rotated by angle anglerad
	 * @param imagePathname
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param scale
	 * @param anglerad
	 */
	private void addImage(String imagePathname, double x, double y, double width, double height, double scale, double anglerad) {
		// Loads by the full path string from the in-memory map or from the file, then places the
		// image with no extra offset. Any failure, including a missing in-memory entry, is printed
		// and the image is skipped.
		try {
			Image image;
			if (Application.isSavingFilesToMemoryMap()) {
				image = Image.getInstance((byte[]) Application.getInMemoryFiles().getImages().get(imagePathname));
			} else {
				image = Image.getInstance(imagePathname);
			} 
			addImage(image, x, y, width, height, scale, anglerad, 0, 0);
		} catch (Exception e){
			Utilities.print(e.toString());
		}
	}

	/**
	 * Add image to page
	 * @param bufimage
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param scale
	 * @param anglerad
	 */
	@Override
	public void addImagePNG(BufferedImage bufimage, double x, double y, double width, double height, double scale, double anglerad, double offsetX, double offsetY) {
		// Encoding or placement failures are printed and nothing is drawn.
		try {
			byte[] pngByteArray = convertToPNG(bufimage);
			if (pngByteArray != null) {
				Image image = Image.getInstance(pngByteArray);
				addImage(image, x, y, width, height, scale, anglerad, offsetX, offsetY);
			} else {
				Utilities.print("*** addImagePNG() error encoding the image to png");
			}
		} catch (Exception e){
			Utilities.print("*** addImagePNG() - " + e.toString());
		}
	}

	/**
	 * Add layered image to page
	 * @param bufimage
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param scale
	 * @param anglerad
	 */
	@Override
	public void addLayeredImagePNG(BufferedImage bufimage, double x, double y, double width, double height, double scale, double anglerad, double offsetX, double offsetY, double layerOffsetX, double layerOffsetY, double layerWidth, double layerHeight) {
		try {
			// Same encoding path as addImagePNG, then placed by the layer geometry instead of the
			// photo box.
			byte[] pngByteArray = convertToPNG(bufimage);
			if (pngByteArray != null) {
				Image image = Image.getInstance(pngByteArray);
				addLayeredImage(image, x, y, width, height, scale, anglerad, offsetX, offsetY, layerOffsetX, layerOffsetY, layerWidth, layerHeight);
			} else {
				Utilities.print("*** addImagePNG() error encoding the image to png");
			}
		} catch (Exception e){
			Utilities.print("*** addImagePNG() - " + e.toString());
		}
	}

	
	/**
	 * Places an iText image at a top-down box on the page, clipped to the page or custom clip,
	 * inside a saved graphics state that is restored even on failure. Errors are printed and the
	 * image is skipped.
	 */
	private void addImage(Image image, double x, double y, double width, double height, double scale, double anglerad, double offsetX, double offsetY) {
		if (isInit()) {
			PdfContentByte cb = null;
			try {
				double effectiveX = x;
				double effectiveY = y;
				double effectiveHeight = height;
				if (anglerad != 0) {
					// The angle is negated because page space has y pointing down while PDF y
					// points up. A rotated image is placed by the top-left and height of the
					// axis-aligned rectangle around the rotated box.
					image.setRotation(-(float)anglerad);
					BoundingBox boundingBox = new BoundingBox(x, y, width, height, anglerad);
					Rectangle2D axisAlignedRec = boundingBox.globalBoundingBox();
					effectiveX = axisAlignedRec.getX();
					effectiveY = axisAlignedRec.getY();
					effectiveHeight = axisAlignedRec.getHeight();
				}
				// The extra offset is added in top-down page space after rotation, so it moves the
				// image without changing its angle; the shadow callers pass the shadow's
				// displacement here.
				effectiveX += offsetX;
				effectiveY += offsetY;
				// Top-down to PDF conversion: page height 612, effectiveY 100 and effectiveHeight
				// 200 put the image bottom at oy + 312.
				image.setAbsolutePosition((float)(ox + effectiveX), (float)(oy + this.height -effectiveY - effectiveHeight));
				image.scalePercent((float)(scale * 100));
				cb = writer.getDirectContent();
				cb.saveState();
				clipToPage(cb);
				cb.addImage(image);
			} catch (Exception e){
				System.out.println("iText_Page - " + e.toString());
			} finally {
				if (cb != null) {
					cb.restoreState();
				}
			}
		}
	}

	/**
	 * Add layered image to page
	 * @param image
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param scale
	 * @param anglerad
	 * @param offsetX
	 * @param offsetY
	 * @param layerOffsetX
	 * @param layerOffsetY
	 * @param layerWidth
	 * @param layerHeight
	 */
	private void addLayeredImage(Image image, double x, double y, double width, double height, double scale, double anglerad, double offsetX, double offsetY, double layerOffsetX, double layerOffsetY, double layerWidth, double layerHeight) {
		// Places a layer image that is a sub-rectangle of a photo box, given by its offset and
		// size relative to the photo, so that after rotation it lines up with where it sits inside
		// the rotated photo. Errors are printed and the image is skipped.
		if (isInit()) {
			// Rounds half up for positive sizes, so 99.5 becomes 100 and 99.4 becomes 99; the cast
			// truncates toward zero, so negative sizes round toward zero.
			layerWidth = (int)(layerWidth+0.5); // round to nearest int
			layerHeight = (int)(layerHeight+0.5); // round to nearest int

			PdfContentByte cb = null;
			try {
				double effectiveX = x - layerOffsetX; //adjust for the offset of the layer relative to the bounding box x, y
				double effectiveY = y - layerOffsetY; //adjust for the offset of the layer relative to the bounding box x, y
				double effectiveHeight = layerHeight;
				if (anglerad != 0) {
					image.setRotation(-(float)anglerad);
					// Layer corners in the photo's local frame, whose origin is the photo's own
					// top-left; the layer starts at the negated offset.
					Point2D lp0 = new Point2D.Double(-layerOffsetX, -layerOffsetY); 	//layer p0
					Point2D lp1 = new Point2D.Double(-layerOffsetX + layerWidth, -layerOffsetY); 	//layer p1
					Point2D lp2 = new Point2D.Double(-layerOffsetX + layerWidth, -layerOffsetY + layerHeight); 	//layer p2
					Point2D lp3 = new Point2D.Double(-layerOffsetX, -layerOffsetY + layerHeight); 	//layer p3

					BoundingBox photoBoundingBox = new BoundingBox(x, y, width, height, anglerad);
					AffineTransform tr = photoBoundingBox.affineTransform();
					Point2D p0 = tr.transform(lp0, null);			//transform to global coordinates 
					Point2D p1 = tr.transform(lp1, null);			//..... 
					Point2D p2 = tr.transform(lp2, null);			//..... 
					Point2D p3 = tr.transform(lp3, null);			//..... 
					// The axis aligned rectangle around the rotated layer
					Rectangle2D axisAlignedRec = new Rectangle2D.Double(p0.getX(), p0.getY(), 0, 0);
					axisAlignedRec.add(p1);
					axisAlignedRec.add(p2);
					axisAlignedRec.add(p3);
					effectiveX = axisAlignedRec.getX();
					effectiveY = axisAlignedRec.getY();
					effectiveHeight = axisAlignedRec.getHeight();
				}
				effectiveX += offsetX;
				effectiveY += offsetY;
				image.setAbsolutePosition((float)(ox + effectiveX), (float)(oy + this.height - effectiveY - effectiveHeight));
				image.scalePercent((float)(scale * 100));
				cb = writer.getDirectContent();
				cb.saveState();
				clipToPage(cb);
				cb.addImage(image);
			} catch (Exception e){
				System.out.println("iText_Page - " + e.toString());
			} finally {
				if (cb != null) {
					cb.restoreState();
				}
			}
			
		}
	}

	/**
	 * Draws a small circle at the box's bottom-left and outlines the box in page coordinates, for
	 * visual checks.
	 */
	@SuppressWarnings("unused")
	private void debugDrawRec(PdfContentByte cb, Color color, double x, double y, double w, double h) {
		cb.setLineWidth(1);
		cb.setColorStroke(color);
		cb.circle((float)(ox + x), (float)(oy + height - y - h), 3);		//debug circle bottom left
		cb.closePathStroke();                                                                
		cb.moveTo((float)(ox + x), (float)(oy + height - y));                                 
		cb.lineTo((float)(ox + x), (float)(oy + height - y - h));
		cb.lineTo((float)(ox + x + w), (float)(oy + height - y - h));
		cb.lineTo((float)(ox + x + w), (float)(oy + height - y));
		cb.lineTo((float)(ox + x), (float)(oy + height - y));
		cb.closePathStroke();
	}
	
	/**
	 * Only BLACK_HAIRLINE produces output, and only when the page color is not the Color.black
	 * constant; other border values draw nothing. The clip and drawing run in a saved state that
	 * the finally block restores. A null border or writer prints a message and returns.
	 */
	@Override
	public void addBorder(EnumBorder border, double x, double y, double width, double height, double classicEconoScale) {
		if (isInit()) {
			if (border == null || writer == null) {
				System.out.println("iText_Page - null border");
				return;
			}
			PdfContentByte cb = writer.getDirectContent();
			try {
				cb.saveState();
				clipToPage(cb);
				float xx = (float) (ox + x);
				// Bottom-left of the box in PDF space, the same conversion the image methods use.
				float yy = (float) (oy + this.height - y - height);
				// do not draw black frame on black background
				if (border == EnumBorder.BLACK_HAIRLINE && pageColor != Color.black) {
					iText_Border.drawHairLine(cb, xx, yy, (float) width, (float) height, Color.BLACK);
				}
			} catch (Exception e)	{
				System.out.println("iText_Page - " + e.toString());
			} finally {
				cb.restoreState();
			}
		}
	}

	/**
	 * Fills a possibly rotated, possibly translucent rectangle behind text; page clipping is
	 * skipped when doNotClipTextSpineHack is set. Opacity and rotation are set inside the saved
	 * state, so both end at restoreState; an opacity of 1 or more keeps the default opaque fill.
	 * The optional outline is drawn by addBorder while the rotation is still active, so it turns
	 * with the box.
	 */
	@Override
	public void addTextBoxBackground(double x, double y, double width, double height, double angle, Color boxColor, double boxOpacity, boolean blackOutline, double scaling) {
		if (isInit()) {
			PdfContentByte cb = writer.getDirectContent(); 
			cb.saveState();
			if (!doNotClipTextSpineHack) {
				cb.rectangle(getClipOriginX(), getClipOriginY(), getClipWidth(), getClipHeight());
				cb.clip();
				cb.newPath();
			}
			if (boxOpacity < 1.0) {
				PdfGState gs1 = new PdfGState();
				gs1.setFillOpacity((float)boxOpacity);
				cb.setGState(gs1);
			}
			try {
				// Rotates by the negated angle about the box center in PDF space, because the
				// caller's angle is measured in y-down page space.
				AffineTransform tr = AffineTransform.getRotateInstance(-angle, ox + x + width / 2, oy + this.height - y - height / 2);
				cb.transform(tr);
				cb.setColorFill(new Color(boxColor.getRed(), boxColor.getGreen(), boxColor.getBlue(), boxColor.getAlpha()));
				cb.rectangle((float)(ox + x), (float)(oy + this.height - y - height), (float)width, (float)height); 
				cb.fill();
				if (blackOutline) {
					addBorder(EnumBorder.BLACK_HAIRLINE, x, y, width, height, scaling);
				}
			} finally {
				cb.restoreState();
			}
		}

	}

	/**
	 * Paints on the under-content layer, so the rectangle lies below everything in the direct
	 * content whenever it is called; among under-layer fills, later ones cover earlier ones. The
	 * fill color is set without saving state, so it stays set on that layer.
	 */
	@Override
	public void fillRectangle(double x, double y, double width, double height, Color color, double angle) {
		if (isInit()) {
			PdfContentByte cb = writer.getDirectContentUnder();        
			cb.setColorFill(new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));
			cb.rectangle((float)(ox + x), (float)(oy + this.height - y - height), (float)width, (float)height);
			cb.fill();
		}
	}

	//for DEBUG 
	@Override
	public void drawRectangle(double x, double y, double width, double height, Color color, double angle) {
		// Strokes a 3-point outline on the direct content; stroke color and width stay set
		// afterwards.
		if (isInit()) {
			PdfContentByte cb = writer.getDirectContent();
			cb.setColorStroke(new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));
			cb.setLineWidth(3);
			cb.rectangle((float)(ox + x), (float)(oy + this.height - y - height), (float)width, (float)height);
			cb.stroke();
		}
	}
	
	// renders the text into a temporary PDF page and rasterizes the text region to an image
	private BufferedImage getTextPdfImage(int imageWidth, int imageHeight, String text, String fontname, double fontsize, double x, double y, double width, double height, int alignment, Color color, double tabScaling, boolean forPDF) {
		// The temporary document is three letter pages wide and high (2376 by 1836 points), and
		// the text is shifted by 792 and 612 points so it lies away from that page's edges. The
		// inner call passes shadow false, so it does not recurse. Any failure is printed and null
		// is returned.
		BufferedImage result = null;
		try {
			ByteBuffer buf = null;
			java.awt.Image img = null;
			ByteArrayOutputStream outstream = new ByteArrayOutputStream(5120);
			iText_Document pdfdoc = new iText_Document(outstream, 792 * 3, 612 * 3, 792 * 3, 612 * 3);
			Page pdfpage = new iText_Page(pdfdoc, true, 0, false, false, doNotClipTextSpineHack);
			pdfpage.setOrigin(0, 0, 792 * 3, 612 * 3, 1234);
			x += 792;
			y += 612;
			pdfpage.addText(text, fontname, fontsize, new BoundingBox(x, y, width, height), x, y, width, height, alignment, color, tabScaling, 0, false, forPDF);
			pdfdoc.addPage(pdfpage);
			pdfdoc.write();
			buf = ByteBuffer.wrap(outstream.toByteArray());
			PDFFile pdffile = new PDFFile(buf);
			PDFPage pdfpagereader = pdffile.getPage(1);
			if (pdfpage != null) {
				// The reader's clip rectangle is in bottom-up page units, so y is flipped: text at
				// (10, 20) with a 100 by 30 box is drawn at (802, 632) and read back from y = 1836
				// - 632 - 30 = 1174.
				double ry = pdfpagereader.getBBox().getHeight() - y - height;
				Rectangle rect = new Rectangle((int)x, (int)ry, (int)width, (int)height);
				img = pdfpagereader.getImage(imageWidth, imageHeight, rect, null, false, true);
				pdfpagereader.finish();
				result = (BufferedImage)img;                        
			}
		} catch (Exception e){
			Utilities.print("iText_Page::getTextPdfImage() can't create image for text <" + text + ">\ncatched exceptio is: " + e.toString());
		}
		return result;
	}
	
	/**
	 * With shadow set, renders the text to an image, turns it into a shadow image and adds it,
	 * then always draws the vector text on top. A null text image skips only the shadow.
	 * resolution is pixels per point, so the raster is the box size times resolution.
	 */
	@Override
	public void addText(String text, String fontname, double fontsize, BoundingBox captionBoundingBox, double x, double y, double width, double height, int alignment, Color color, double tabScaling, double angle, boolean shadow, boolean forPDF) throws IOException, DocumentException {
		if (shadow) {
			double resolution = forPDF ? Shadows.TEXT_SHADOW_IMAGE_RESOLUTION_FOR_PDF : Shadows.TEXT_SHADOW_IMAGE_RESOLUTION_FOR_SCREEN;
			BufferedImage bufferedImage = getTextPdfImage((int)(width*resolution), (int)(height*resolution), text, fontname, fontsize, x, y, width, height, alignment, color, tabScaling, forPDF);
			
			if (bufferedImage != null) {
				BufferedImage shadowImage = Shadows.createTextShadowImage(bufferedImage, forPDF);              //create shadow and add image
				// page y axis points down while PDF y axis points up, so positions are converted to PDF coordinates here
				double relativeX = x; 
				double relativeY = y;
				double absoluteDeltaX = ox;
				// absoluteY is the PDF y of the box bottom: oy + page height - box height - y.
				double absoluteDeltaY = oy + this.height - height;
				double absoluteX = absoluteDeltaX + relativeX;
				double absoluteY = absoluteDeltaY - relativeY;
				// We need to apply the same transfo as for the caption to rotate the text
				AffineTransform tr = captionRotationTransform(captionBoundingBox, angle);
				Point2D absoluteRotatedCaptionPos = tr.transform(new Point2D.Double(absoluteX, absoluteY), null);
				BoundingBox bb = BoundingBox.fromRotatedCoordinates(absoluteRotatedCaptionPos, width, height, -angle);
				Point2D center = bb.globalCenter();
				bb.globalBoundingBox();

				AffineTransform tr2 = new AffineTransform();
				tr2.rotate(angle, center.getX(), center.getY());

				Point2D unrotatedAbsolutePos = tr2.transform(absoluteRotatedCaptionPos, null);
				double unrotatedAbsoluteX = unrotatedAbsolutePos.getX();
				double unrotatedAbsoluteY = unrotatedAbsolutePos.getY();
				double unrotatedRelativeX = unrotatedAbsoluteX - absoluteDeltaX;
				// Negation reverses the flip done for absoluteY, giving a top-down page y again.
				double unrotatedRelativeY = -(unrotatedAbsoluteY - absoluteDeltaY);
				Point offset = Shadows.getTextShadowDrawingOffsetForPDF();
				// The box grows by 8 points on each side like the photo shadow, and a scale of 1 /
				// resolution maps pixels back to points: a resolution of 4 shows the raster at 25
				// percent.
				addImagePNG(shadowImage, unrotatedRelativeX - 8, unrotatedRelativeY - 8, width + 16, height + 16, 1/resolution, angle, offset.x, offset.y); 	//scale to caption region size on PDF  
			} else {
				Utilities.print("*** iText cannot write text shadow - text image received is null ***");
			}
		}
		addText(text, fontname, fontsize, captionBoundingBox, x, y, width, height, alignment, color, tabScaling, angle);
    }

	private void debugDrawCaptionBoundingBox(BoundingBox captionBoundingBox, AffineTransform tr) {
	}

	/**
	 * Splits the text into chunks, computes one alignment shift for the whole line and draws each
	 * chunk left-aligned at its own x plus that shift, so gaps from tabs and space runs keep their
	 * width. Null or empty text produces no chunks and draws nothing.
	 */
	private void addText(String text, String fontname, double fontsize, BoundingBox captionBoundingBox, double x, double y, double width, double height, int alignment, Color color, double tabScaling, double angle) throws IOException, DocumentException {
		ArrayList<TextChunk> chunkList = new ArrayList<TextChunk>();
		chunkText(text, fontname, fontsize, color, x, 0, y, width, height, alignment, chunkList, tabScaling);
		if (!chunkList.isEmpty()) {
			// we need to compute the alignment offset with last being the effective end (taking into account trailing tab if applicable)
			double alignmentOffset = computeAlignmentOffset(chunkList);
			for (TextChunk chunk : chunkList) {
				addTextNoLeadingSpaces(chunk.text, chunk.fontname, chunk.fontsize, color, captionBoundingBox, chunk.x + alignmentOffset, chunk.y, chunk.width, chunk.height, 0, angle);
			}
		}
	}
	
	/**
	 * Recursive splitter: leading spaces become an advance of space width times tabScaling, a tab
	 * moves the advance to the next tab stop, and a run of six spaces or the spaces ending the
	 * text close a chunk. dx is the advance from the box's left edge and the return value is the
	 * end of the text just placed, measured the same way. Null or empty text, or an uninitialized
	 * page, adds nothing and returns dx.
	 */
	private double chunkText(String text, String fontname, double fontsize, Color color, double x, double dx, double y, double width, double height, int alignment, ArrayList<TextChunk> chunkList, double tabScaling) throws IOException, DocumentException {
		assert(chunkList != null);
		double endPos = dx;
		if (isInit()) {
			if (text != null && text.length() > 0) {
				FontBook fontbook = FontBook.get(fontname);
				float leadingSpaceDX = 0;
				// first, skip leading spaces here
				int leadingSpaceCount = getLeadingSpaceCount(text);
				if (leadingSpaceCount > 0) {
					float fontSpaceSize = (float) (fontbook.getSpaceSize((int)fontsize) * tabScaling);
					leadingSpaceDX = leadingSpaceCount * fontSpaceSize;
					text = text.substring(leadingSpaceCount, text.length());
				}
				// then, find first TAB so that there is not two cases
				int tabIndex = text.indexOf('\t');
				if (tabIndex != -1) {
					// get string before tab and process it
					String textBeforeTab = text.substring(0, tabIndex);
					endPos = chunkText(textBeforeTab,  fontname, fontsize, color, x, dx + leadingSpaceDX, y, width, height, alignment, chunkList, tabScaling);
					// displace dx (not x) to next tab
					double tabDistance = getTabDistance(alignment, tabScaling);
					// Advances to the first tab stop strictly after the text: with stops every 71
					// points, text ending at 100 gives tabCount 2 and dx 142, and text ending
					// exactly at 142 moves on to 213.
					int tabCount = (int)(endPos / tabDistance) + 1;
					dx = tabCount * tabDistance;
					// then process string after tab
					if (tabIndex+1 < text.length()) {
						String textAfterTab = text.substring(tabIndex+1);
						return chunkText(textAfterTab,  fontname, fontsize, color, x, dx, y, width, height, alignment, chunkList, tabScaling);
					}
					// A tab as the last character adds no chunk, so the line's alignment width
					// ends at the text before it; the call returns 0.
					return 0;
				} else { // no TAB
					int intraStartIndex = getIntraStartIndex(text);
					String intraText = null;
					// A positive index splits off a space run; the remainder, spaces included, is
					// processed recursively and its leading spaces turn into an advance.
					if (intraStartIndex > 0) {
						intraText = text.substring(intraStartIndex);
						text = text.substring(0,intraStartIndex);
					}
					float textWidth = computeTextWidth(fontname, fontsize, text);
					endPos += leadingSpaceDX + textWidth;
					double newdx = dx + leadingSpaceDX;
					// The chunk's x is the box x plus the advance, and its relEndX is the end just
					// computed.
					chunkList.add(new TextChunk(text, fontname, fontsize, x + newdx, y, width, height, endPos, alignment));
					if (intraText != null) {
						// Measures the same first part again, so textWidth2 equals textWidth and
						// the remainder starts right after it.
						float textWidth2 = computeTextWidth(fontname, fontsize, text);
						double newdx2 = dx + leadingSpaceDX + textWidth2;
						endPos = chunkText(intraText,  fontname, fontsize, color, x, newdx2, y, width, height, alignment, chunkList, tabScaling);
					}
				}
			}
		}
		return endPos;
	}

	/** compute text width as displayed in PDF
	 */
	private float computeTextWidth(String fontname, double fontsize, String text) {
		float textWidth = 0;
		try {
			BaseFontInfo fontInfo = getFont(fontname, (float)fontsize);
			textWidth = fontInfo.font.getWidthPoint(text, (float)fontsize);
		} catch (com.lowagie.text.DocumentException e) {
			Utilities.print(e.toString());
		} catch (Exception e) {
			Utilities.print(e.toString());		
		}
		return textWidth;
	}
	
	/**
	 * Returns where the first part of a line ends: the start of the first run of six spaces, or of
	 * the spaces ending the text; 0 when there is neither, and -1 for empty text or text starting
	 * with a space. Since the first character is never a space past that check, 0 also means no
	 * run has started. "ab" plus six spaces plus "cd" gives 2; with five spaces the run resets at
	 * 'c' and the result is 0, so the spaces stay inside the drawn text.
	 */
	private int getIntraStartIndex(String text) {
		int length = text.length();
		if ((length == 0) || (text.charAt(0) == ' ')) return -1;
		// search for start of a run of spaces
		int intraStart = 0;
		int intraCount = 0;
		for (int i = 0; i < length; i++) {
			if (text.charAt(i) == ' ') {
				if (intraStart != 0) {
					if (++intraCount == 5) {
						return intraStart;
					}
				} else {
					intraStart = i;
				}
			} else {
				intraStart = 0;
				intraCount = 0;
			}
		}
		return intraStart;
	}
	
	/**
	 * Counts only space characters; a tab stops the count. A string of spaces only returns its
	 * length, and chunkText then measures an empty string.
	 */
	private int getLeadingSpaceCount(String text) {
		int start = 0;
		int length = text.length();
		while (start < length && text.charAt(start) == ' ') {
			start++;
		}
		return start;
	}

	/**
	 * Draws one chunk as a single text line whose top is at y, rotated with its caption, with page
	 * clipping skipped when doNotClipTextSpineHack is set. addText passes alignment 0, so the
	 * alignment branch adds nothing there.
	 */
	private void addTextNoLeadingSpaces(String text, String fontname, double fontsize, Color color, BoundingBox captionBoundingBox, double x, double y, double width, double height, int alignment, double angle) throws IOException, DocumentException {
		if (isInit()) {
			double alignmentDX = 0;
			if (alignment != 0) {
				double textWidth = computeTextWidth(fontname, fontsize, text); 
				switch (alignment) {
				case 1 :   // center
					alignmentDX = width/2 - textWidth/2;
					break;
				case 2 :   // right
					alignmentDX = width - textWidth;
					break;
				}
			}
            BaseFontInfo fontInfo = getFont(fontname, (float)fontsize); 
			float tx = (float)(ox + x + alignmentDX);
			// The baseline is placed fontHeight below the top of the line in PDF space.
			float ty = (float)(oy + this.height - y - fontInfo.fontHeight);		//adjustment by height of line
            
            PdfContentByte cb = writer.getDirectContent();
            AffineTransform tr = captionRotationTransform(captionBoundingBox, angle);
            // The baseline origin is rotated about the caption center and showTextAligned turns
            // the glyphs by the same angle in degrees, so the whole line rotates as part of the
            // caption.
            Point2D rotatedLineOrigin = tr.transform(new Point2D.Double(tx, ty), null);
			try {
				cb.saveState();
				if (!doNotClipTextSpineHack) {
					clipToPage(cb);
				}

				cb.beginText();
				cb.setColorFill(new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));
				cb.setFontAndSize(fontInfo.font, (float) fontsize);
				cb.showTextAligned(Element.ALIGN_LEFT, text, (float)rotatedLineOrigin.getX(), (float)rotatedLineOrigin.getY(), (float)Geometry.radToDeg(-angle));
				cb.endText();
			} finally {
				if (cb != null) {
					cb.restoreState();
				}
			}
        }
	}

	/**
	 * Rotation by the negated angle about the caption center in PDF space; the negation matches
	 * the y flip between page and PDF coordinates.
	 */
	private AffineTransform captionRotationTransform(BoundingBox captionBoundingBox, double angle) {
		AffineTransform tr = new AffineTransform();
		Point2D center = centerOfCaptionBoundingBox(captionBoundingBox);
		tr.rotate(-angle, center.getX(), center.getY());
		return tr;
	}

	/**
	 * Example: page height 612, box y 100 and height 50 give a center y of oy + 487.
	 */
	private Point2D centerOfCaptionBoundingBox(BoundingBox captionBoundingBox) {
		return new Point2D.Double(ox + captionBoundingBox.getX() + captionBoundingBox.getWidth()/2, oy + this.height - (captionBoundingBox.getY() + captionBoundingBox.getHeight()/2));		// convert from top left to bottom left origin
	}

	/**
	 * Draws the vertical strip at one side of a page: a light gray band, the side text turned 90
	 * degrees, an optional colored block at the band's bottom, the encoded invoice prefix near the
	 * top and, on 612-point-high pages only, gray bands outside the page edges. Any failure is
	 * printed with its stack trace.
	 */
	@Override
	public void pageSideText(boolean leftSide, String sideText, Color coverColor) {
		if (isInit()) {
			try {
				PdfContentByte cb = writer.getDirectContent();
				float x;
				float y;
				float angle;
				// Left-side text reads downward from two thirds up the page; right-side text reads
				// upward from a quarter up.
				if (leftSide) {
					x = (float)(ox + 2);
					y = (float)(oy + 2 * height / 3);
					angle = -90;
				} else {
					x = (float)(ox + getWidth() - 2);
					y = (float)(oy + height / 4);
					angle = 90;
				}
				cb.setColorFill(Color.LIGHT_GRAY);
				// The band is 8 points wide, starts one bleed above the page bottom and stops 120
				// points plus one bleed below the top.
				cb.rectangle(leftSide ? x - 2 : x - 6, (float)(oy + bleed), 8, (float)(height - 2 * bleed - 120));
				cb.fill();
				cb.setColorFill(Color.BLACK);
				ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(sideText, sideTextFont), x, y, angle);
				if (coverColor != null) {
					cb.setColorFill(new Color(coverColor.getRed(), coverColor.getGreen(), coverColor.getBlue(), coverColor.getAlpha()));
					// A 72-point block in the cover color overlays the bottom of the band.
					cb.rectangle(leftSide ? x - 2 : x - 6, (float)(oy + bleed), 8, 72);
					cb.fill();
					// When the text contains any of these three codes, 5-point light gray ticks
					// are drawn 24, 36 and 48 points above the band start.
					if (sideText.indexOf("-0170-") != -1 || sideText.indexOf("-0171-") != -1 || sideText.indexOf("-0172-") != -1) {
						cb.setColorFill(Color.LIGHT_GRAY);
						cb.rectangle(leftSide ? x - 2 : x - 6, (float)(oy + bleed) + 24, 8, 5);
						cb.fill();
						cb.rectangle(leftSide ? x - 2 : x - 6, (float)(oy + bleed) + 36, 8, 5);
						cb.fill();
						cb.rectangle(leftSide ? x - 2 : x - 6, (float)(oy + bleed) + 48, 8, 5);
						cb.fill();
					}
				}
				// sideText needs at least 29 characters, or 33 when it starts with PRO or CJ.
				// Shorter text gets no encoded invoice text.
				if (sideText.length() >= 15) {
					int invoiceStrLenght = 29;
					if (sideText.startsWith("PRO") || sideText.startsWith("CJ")) {
						invoiceStrLenght = 33;
					}
					if (sideText.length() >= invoiceStrLenght) {
						// The encoded prefix is drawn 130 points below the page top, with the same
						// x and angle as the side text.
						String invoiceNumber = sideText.substring(0, invoiceStrLenght);
						String encoded = InvoiceCodec.encode(invoiceNumber);
						y = (float)(oy + height - 130);
						cb.setColorFill(Color.BLACK);
						ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(encoded, sideTextFont), x, y, angle);
					}
				}
				// Exact comparison, so only pages exactly 612 points high get the outer bands.
				if (height == 612) {
					PdfContentByte cbunder = null;
					try {
						cbunder = writer.getDirectContentUnder();
						cbunder.saveState();
						float xbleed = 44;
						// The clip runs from 44 points left of the page to 44 points past the
						// right bleed: with width 432 and bleed 9 it is 529 wide and ends at ox +
						// 485.
						cbunder.rectangle((float)(ox - xbleed), (float)(oy - bleed), getClipWidth() + (2 * xbleed - (float)bleed), getClipHeight());
						cbunder.clip();
						cbunder.newPath();
						// 30 percent black in CMYK.
						cbunder.setCMYKColorFillF(0, 0, 0, 0.3f);
						// Left pages get a band left of the page and one past the right bleed;
						// right pages get one right of the page and one past the left bleed, which
						// the clip trims to start at ox - 44.
						if (leftSide) {
							cbunder.rectangle((float)(ox - xbleed), (float)oy, xbleed, (float)height);
							cbunder.rectangle((float)(ox + getWidth() + bleed), (float)oy, (float)(xbleed - bleed), (float)height);
						} else {
							cbunder.rectangle((float)(ox + getWidth()), (float)oy, xbleed, (float)height);
							cbunder.rectangle((float)(ox - xbleed - bleed), (float)oy, xbleed, (float)height);
						}
						cbunder.fill();
						cbunder.setRGBColorFill(0, 0, 0);
					} catch (Exception e) {
						// side bands are optional
					} finally {
						if (cbunder != null) {
							cbunder.restoreState();
						}
					}
				}
			} catch (Exception e) {
				Utilities.printStack(e);
			}
		}
	}
	
	@Override
	public boolean isJacketPage() {
		return isJacketPage;
	}

	@Override
	public boolean isCustomCoverPage() {
		return isCustomCoverPage;
	}

	@Override
	public void marqueDeCoupe() {
		// unused
	}

	/**
	 * Writes the file name 75 points above and the section name 75 points below the page center,
	 * both centered. There is no isInit check; any failure is printed with its stack trace.
	 */
	@Override
	public void drawDocInfo(String pdfFilename, String sectionname) {
		try {
			float x = (float) (ox + width / 2);
			float y = (float) (oy + height / 2);
			PdfContentByte cb = writer.getDirectContent();
			cb.setColorFill(Color.BLACK);
			ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, new Phrase(pdfFilename, docInfoTextFont1), x, y + 75, 0);
			ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, new Phrase(sectionname, docInfoTextFont2), x, y - 75, 0);
		} catch (Exception e) {
			Utilities.printStack(e);
		}		
	}
	
	@Override
	public double getWidth() {
		return width;
	}

	@Override
	public double getHeight() {
		return height;
	}

	/**
	 * Writes a small label at (-100, -100) in absolute PDF coordinates, left of and below the
	 * lower-left corner of the page box. An unembedded Helvetica font is created on each call;
	 * failures are printed.
	 */
	@Override
	public void drawFakeMarkings() {
		try {
			PdfContentByte cb = writer.getDirectContent();
			cb.setColorStroke(Color.BLACK);
			cb.moveTo(-100, -100);
			cb.setFontAndSize(BaseFont.createFont(BaseFont.HELVETICA, "Cp1252", false), 8);
			cb.beginText();
			cb.showTextAligned(Element.ALIGN_LEFT, "BookDesigner UI Rendering", -100, -100, 0);
			cb.endText();	
			cb.stroke();
		} catch (Exception e) {
			System.out.println("iText_Page.drawFakeMarkings - " + e.toString());
		}
	}

	/**
	 * Writes the number at absolute (30, 25), not relative to the page offset, so it lands near
	 * the lower-left corner of the whole PDF page.
	 */
	@Override
	public void writePageNumber(int pageNumber) {
		try {
			PdfContentByte cb = writer.getDirectContent();
			cb.setColorFill(Color.BLACK);
			ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(Integer.toString(pageNumber), sideTextFont), 30, 25, 0);
		} catch (Exception e) {
			System.out.println("iText_Page.writePageNumber - " + e.toString());
		}		
	}

	/**
	 * Encodes the invoice number and checks that decoding returns it; a null encoding or a
	 * mismatch prints an error and draws nothing, while a null decoding is accepted. The Code 128
	 * image is centered on the page with a caption centered above it, both shifted 28 points left
	 * on left pages and 6 on right pages.
	 */
	@Override
	public void drawBarcode(String invoiceNumber, boolean leftSide) {
		try {
			String encoded = InvoiceCodec.encode(invoiceNumber);
			String decoded = InvoiceCodec.decode(encoded);
			if (encoded == null || decoded != null && !decoded.equals(invoiceNumber)) {
				Utilities.print("-- ERROR -- bad encoded invoice number");
				return;
			}
			PdfContentByte cb = writer.getDirectContent();
			Barcode128 codeEAN = new Barcode128();
			codeEAN.setCode(encoded);
			Image image = codeEAN.createImageWithBarcode(cb, null, null);
			float barcodeWidth = image.getWidth();
			float x;
			if (leftSide) {
				x = (float)(ox + width / 2 - barcodeWidth / 2);
			} else {
				x = (float)(ox + width / 2 - barcodeWidth / 2);
			}
			float barx = leftSide ? x - 28 : x - 6;
			// The barcode bottom is 36 points above the page bottom and the caption baseline 72
			// points above it.
			float bary = (float)(oy + 36);
			image.setAbsolutePosition(barx, bary);
			pdfdoc.add(image);
			x = (float)(ox + width / 2);
			x = leftSide ? x - 28 : x - 6;
			float y = (float)(oy + 72);
			cb.setColorFill(Color.DARK_GRAY);
			ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, new Phrase("Printed in Canada", sideTextFont), x, y, 0);
		} catch (Exception e) {
			Utilities.printStack(e);
		}
	}

	/**
	 * Same round-trip check as drawBarcode, then places the barcode 18 points in from the page's
	 * bottom-left over a white 150 by 37 point box painted on the under-content layer, starting 5
	 * points to its left.
	 */
	@Override
	public void drawJacketBarcode(String invoiceNumber) {
		try {
			String encoded = InvoiceCodec.encode(invoiceNumber);
			String decoded = InvoiceCodec.decode(encoded);
			if (encoded == null || decoded != null && !decoded.equals(invoiceNumber)) {
				Utilities.print("-- ERROR -- bad encoded invoice number");
				return;
			}
			PdfContentByte cb = writer.getDirectContent();
			float barx = (float)(ox + 18);
			float bary = (float)(oy + 18);
			// white background behind the barcode
			PdfContentByte cbunder = writer.getDirectContentUnder();
			cbunder.setColorFill(Color.WHITE);
			cbunder.rectangle(barx - 5, bary, 150, 37);
			cbunder.fill();
			Barcode128 codeEAN = new Barcode128();
			codeEAN.setCode(encoded);
			Image image = codeEAN.createImageWithBarcode(cb, null, null);
			image.setAbsolutePosition(barx, bary);
			pdfdoc.add(image);
		} catch (Exception e) {
			Utilities.printStack(e);
		}
	}

	/** Draw the cut and fold marks of a jacket
	 */
	@Override
	public void marqueDeCoupeJacket(int spineWidth, String invoiceNumber, String batchNameToPrint) {
		// Marks use fixed document x values (left edge 36, jacket width 2226, 9-point jacket
		// bleed) and take only y from oy and the page height. Black cut ticks go at both document
		// edges 4 points inside the page top and bottom, and above and below the jacket's left and
		// right ends; the right end moves by spineWidth - 34.
		try {
			float docwidth = pdfdoc.getPageSize().getWidth();
			final float jbleed = 9;
			final float jox = 36;
			final float jwidth = 2226;
			 
			PdfContentByte cb = writer.getDirectContent();
			//draw marque de coupe
			final int SMALL_BLEED=4;
			//left side markers
			cb.setColorStroke(Color.BLACK);
			cb.setLineWidth(1);
			cb.moveTo(0, (float)(oy + height - SMALL_BLEED));
			cb.lineTo(MARQUE_WIDTH, (float)(oy + height - SMALL_BLEED));
			cb.stroke();
			cb.moveTo(0, (float)(oy + SMALL_BLEED));
			cb.lineTo(MARQUE_WIDTH, (float)(oy + SMALL_BLEED));
			cb.stroke();
            //right side markers
			cb.moveTo(docwidth, (float)(oy + height - SMALL_BLEED));
			cb.lineTo(docwidth - MARQUE_WIDTH, (float)(oy + height - SMALL_BLEED));
			cb.stroke();
			cb.moveTo(docwidth, (float)(oy + SMALL_BLEED));
			cb.lineTo(docwidth - MARQUE_WIDTH, (float)(oy + SMALL_BLEED));
			cb.stroke();
			//top and bottom markers
			final int SPINEWIDTH = 34;
            cb.moveTo(jox + SMALL_BLEED, (float)(oy + height + jbleed));
            cb.lineTo(jox + SMALL_BLEED, (float)(oy + height + jbleed + MARQUE_WIDTH));
            cb.stroke();
            cb.moveTo(jox + SMALL_BLEED, (float)(oy - jbleed));
            cb.lineTo(jox + SMALL_BLEED, (float)(oy - jbleed - MARQUE_WIDTH));
            cb.stroke();
            cb.moveTo(jox + jwidth - SMALL_BLEED - (SPINEWIDTH - spineWidth), (float)(oy + height + jbleed));
            cb.lineTo(jox + jwidth - SMALL_BLEED - (SPINEWIDTH - spineWidth), (float)(oy + height + jbleed + MARQUE_WIDTH));
            cb.stroke();
            cb.moveTo(jox + jwidth - SMALL_BLEED - (SPINEWIDTH - spineWidth), (float)(oy - jbleed));
            cb.lineTo(jox + jwidth - SMALL_BLEED - (SPINEWIDTH - spineWidth), (float)(oy - jbleed - MARQUE_WIDTH));
            cb.stroke();
            //interior fold markers in light gray
			final int FLAPWIDTH=274;
			final int FRONTWIDTH=822;
            cb.setColorStroke(Color.LIGHT_GRAY);
			// Gray fold ticks sit at cumulative offsets from x 36: flap 274, front 822, spine,
			// front 822. With spineWidth 40 they fall at 310, 1132, 1172 and 1994, and the right
			// cut ticks at 2264.
			int x = FLAPWIDTH;
            cb.moveTo(jox + x, (float)(oy + height + jbleed));
            cb.lineTo(jox + x, (float)(oy + height + jbleed + MARQUE_HEIGHT));
            cb.stroke();
            x += FRONTWIDTH;
            cb.moveTo(jox + x, (float)(oy + height + jbleed));
            cb.lineTo(jox + x, (float)(oy + height + jbleed + MARQUE_HEIGHT));
            cb.stroke();
            x += spineWidth;
            cb.moveTo(jox + x, (float)(oy + height + jbleed));
            cb.lineTo(jox + x, (float)(oy + height + jbleed + MARQUE_HEIGHT));
            cb.stroke();
            x += FRONTWIDTH;
            cb.moveTo(jox + x, (float)(oy + height + jbleed));
            cb.lineTo(jox + x, (float)(oy + height + jbleed + MARQUE_HEIGHT));
            cb.stroke();
            
            x = FLAPWIDTH;
            cb.moveTo(jox + x, (float)(oy - jbleed));
            cb.lineTo(jox + x, (float)(oy - jbleed - MARQUE_HEIGHT));
            cb.stroke();
            x += FRONTWIDTH;
            cb.moveTo(jox + x, (float)(oy - jbleed));
            cb.lineTo(jox + x, (float)(oy - jbleed - MARQUE_HEIGHT));
            cb.stroke();
            x += spineWidth;
            cb.moveTo(jox + x, (float)(oy - jbleed));
            cb.lineTo(jox + x, (float)(oy - jbleed - MARQUE_HEIGHT));
            cb.stroke();
            x += FRONTWIDTH;
            cb.moveTo(jox + x, (float)(oy - jbleed));
            cb.lineTo(jox + x, (float)(oy - jbleed - MARQUE_HEIGHT));
            cb.stroke();
			drawVerticalInkSpotZone(cb, docwidth, invoiceNumber, batchNameToPrint);
		} catch (Exception e) {
			Utilities.printStack(e);
		}
	}

	@Override
	public void marqueDeCoupeCustomCover(int spineWidth, String invoiceNumber, String batchNameToPrint) {
		try {
			float CUT_MARK = 36;							//standard bleed size
			float SCORE_MARK = MARQUE_HEIGHT;
			// The local ox of 18 hides the page offset field; all marks use fixed document
			// coordinates for a 720-point-high cover, and only the gray edge ticks and the spine
			// stroke take y from oy and the page height.
			float ox = CUT_MARK / 2;
			PdfContentByte cb = writer.getDirectContent();
			cb.setLineWidth(1);
			cb.setColorStroke(Color.BLACK);
			cb.saveState();
			// Width 3 applies only to the SAFE guide lines between saveState and restoreState; the
			// CUT marks keep the width 1 set above.
			cb.setLineWidth(3);
			//SAFE guide line

			dashedLineYellowBlack(cb, ox, 719, ox + CUT_MARK * 2, 719, CUT_MARK, CUT_MARK);
			cb.setColorStroke(Color.WHITE);
			cb.restoreState();

			//CUT mark
			dashedLineYellowBlack(cb, ox * 3 - 4, 720, ox * 3 - 4, 648, CUT_MARK, CUT_MARK);
			cb.saveState();
			cb.setLineWidth(3);		//SAFE guide line
			dashedLineYellowBlack(cb, ox, 1, ox + CUT_MARK * 2, 1, CUT_MARK, CUT_MARK);
			cb.restoreState();

			//CUT mark
			dashedLineYellowBlack(cb, ox * 3 - 4, 0, ox * 3 - 4, 72, CUT_MARK, CUT_MARK);

			cb.saveState();
			cb.setLineWidth(3);
			// Right-hand marks move with the spine: spineWidth 40 runs the right SAFE line from
			// 1846 back to 1774 and puts the CUT mark at 1814.
			dashedLineYellowBlack(cb, 1806 + spineWidth, 719, 1806 + spineWidth - (CUT_MARK * 2), 719, CUT_MARK, CUT_MARK);
			cb.restoreState();

			//CUT mark
			dashedLineYellowBlack(cb, 1734 + spineWidth + 40, 720, 1734 + spineWidth + 40, 648, CUT_MARK, CUT_MARK);

			cb.saveState();
			cb.setLineWidth(3);
			dashedLineYellowBlack(cb, 1806 + spineWidth, 1, 1806 + spineWidth - (CUT_MARK * 2), 1, CUT_MARK, CUT_MARK);
			cb.restoreState();

			//CUT mark
			dashedLineYellowBlack(cb, 1734 + spineWidth + 40, 0, 1734 + spineWidth + 40, 72, CUT_MARK, CUT_MARK);
			// Top scoring marks run from 720 down to 706 and bottom ones from 0 up to 14.
			drawCustomCoverVerticalScoringMarks(cb, spineWidth, ox, 720, 720 - SCORE_MARK, 720, 684);
			drawCustomCoverVerticalScoringMarks(cb, spineWidth, ox, 0, SCORE_MARK, 0, 36);

			cb.setColorStroke(Color.LIGHT_GRAY);
			line(cb, 0, (float)(oy + height), MARQUE_HEIGHT, (float)(oy + height));
			line(cb, 0, (float)oy, MARQUE_HEIGHT, (float)oy);
			line(cb, 1858, (float)(oy + height), 1858 - MARQUE_HEIGHT, (float)(oy + height));
			line(cb, 1858, (float)oy, 1858 - MARQUE_HEIGHT, (float)oy);
			
			cb.setColorStroke(Color.BLUE);
			float tStrokeY = (float)(oy + height + 30.4724409);
			// Spine midline stroke with integer division: spineWidth 40 gives x 922 to 942 with
			// 10-point dashes, and spineWidth 30 gives 920 to 934 with 7-point dashes.
			dashedLineYellowBlack(cb, 912 /*spine offset */ + spineWidth/2 - spineWidth/4, tStrokeY, 912 /*spine offset */ + spineWidth/2 + spineWidth/4 , tStrokeY, spineWidth/4, spineWidth/4);
			drawCustomCoverInkSpotZone(cb, invoiceNumber, batchNameToPrint);
		} catch (Exception e) {
			Utilities.printStack(e);
		}
	}

	@Override
	public void marqueDeCoupeEconoCustomCover(int spineWidth, String invoiceNumber, String batchNameToPrint) {
		try {
			// Econo layout for a 560-point-high cover: local ox is 12, the right marks sit at 1316
			// + spineWidth, the document right edge at 1362, the spine offset at 664 and the
			// midline stroke 35 points above the page top.
			float CUT_MARK = 36;							//standard bleed size
			float SCORE_MARK = MARQUE_HEIGHT;
			float ox = CUT_MARK / 3;
			PdfContentByte cb = writer.getDirectContent();
			cb.setLineWidth(1);
			cb.setColorStroke(Color.BLACK);
			cb.saveState();
			cb.setLineWidth(3);
			//SAFE guide line

			dashedLineYellowBlack(cb, ox, 559, ox + CUT_MARK * 2, 559, CUT_MARK, CUT_MARK);
			cb.setColorStroke(Color.WHITE);
			cb.restoreState();

			//CUT mark
			dashedLineYellowBlack(cb, 30, 560, 30, 488, CUT_MARK, CUT_MARK);
			cb.saveState();
			cb.setLineWidth(3);		//SAFE guide line
			dashedLineYellowBlack(cb, ox, 1, ox + CUT_MARK * 2, 1, CUT_MARK, CUT_MARK);
			cb.restoreState();

			//CUT mark
			dashedLineYellowBlack(cb, 30, 0, 30, 72, CUT_MARK, CUT_MARK);

			cb.saveState();
			cb.setLineWidth(3);
			dashedLineYellowBlack(cb, 1316 + spineWidth, 559, 1316 + spineWidth - (CUT_MARK * 2), 559, CUT_MARK, CUT_MARK);
			cb.restoreState();

			//CUT mark
			dashedLineYellowBlack(cb, 1244 + spineWidth + 54, 560, 1244 + spineWidth + 54, 488, CUT_MARK, CUT_MARK);

			cb.saveState();
			cb.setLineWidth(3);
			dashedLineYellowBlack(cb, 1316 + spineWidth, 1, 1316 + spineWidth - (CUT_MARK * 2), 1, CUT_MARK, CUT_MARK);
			cb.restoreState();

			//CUT mark
			dashedLineYellowBlack(cb, 1244 + spineWidth + 54, 0, 1244 + spineWidth + 54, 72, CUT_MARK, CUT_MARK);
			// Scoring marks run from 560 down to 546 at the top and from 0 up to 14 at the bottom.
			drawCustomCoverEconoVerticalScoringMarks(cb, spineWidth, ox, 560, 560 - SCORE_MARK, 560, 524);
			drawCustomCoverEconoVerticalScoringMarks(cb, spineWidth, ox, 0, SCORE_MARK, 0, 36);

			cb.setColorStroke(Color.LIGHT_GRAY);
			line(cb, 0, (float)(oy + height), MARQUE_HEIGHT, (float)(oy + height));
			line(cb, 0, (float)oy, MARQUE_HEIGHT, (float)oy);
			line(cb, 1362, (float)(oy + height), 1362 - MARQUE_HEIGHT, (float)(oy + height));
			line(cb, 1362, (float)oy, 1362 - MARQUE_HEIGHT, (float)oy);
			
			cb.setColorStroke(Color.BLUE);
			float tStrokeY = (float)(oy + height + 35);
			dashedLineYellowBlack(cb, 664 /*spine offset */ + spineWidth/2 - spineWidth/4, tStrokeY, 664 /*spine offset */ + spineWidth/2 + spineWidth/4 , tStrokeY, spineWidth/4, spineWidth/4);
			drawCustomCoverEconoInkSpotZone(cb, invoiceNumber, batchNameToPrint);
		} catch (Exception e) {
			Utilities.printStack(e);
		}
	}

	/**
	 * Saves and restores so nothing set here leaks, while the stroke color and width the caller
	 * set beforehand still apply.
	 */
	private void line(PdfContentByte cb, float x1, float y1, float x2, float y2) {
		cb.saveState();
		cb.moveTo(x1, y1);
		cb.lineTo(x2, y2);
		cb.stroke();
		cb.restoreState();
	}

	private void dashedLine(PdfContentByte cb, float x1, float y1, float x2, float y2, float l1, float l2, float off) {
		cb.saveState();
		// setLineDash(on, off, phase): the phase shifts where the dash pattern starts along the
		// line.
		cb.setLineDash(l1, l2, off);
		cb.moveTo(x1, y1);
		cb.lineTo(x2, y2);
		cb.stroke();
		cb.restoreState();
	}

	/**
	 * Draws the same line twice with different dash phases so black and yellow alternate: with on
	 * and off both 36, black covers 0-36 and 72-108 while yellow, starting at phase 36, fills
	 * 36-72.
	 */
	private void dashedLineYellowBlack(PdfContentByte cb, float x1, float y1, float x2, float y2, float l1, float l2) {
		cb.saveState();
		cb.setColorStroke(Color.BLACK);
		dashedLine(cb, x1, y1, x2, y2, l1, l2, 0);
		cb.setColorStroke(Color.YELLOW);
		dashedLine(cb, x1, y1, x2, y2, l1, l2, l1);
		cb.restoreState();
	}

	/**
	 * Light gray ticks mark panel edges at ox + 72, then + 822, + spineWidth and + 822; three
	 * black-and-yellow marks sit at the spine center and spineWidth / 2 + 34.015748 either side,
	 * each dash half the mark length. The center uses integer division while offsetX does not:
	 * spineWidth 41 gives a center offset of 20 but an offsetX of 54.515748.
	 */
	private void drawCustomCoverVerticalScoringMarks(PdfContentByte cb, int spineWidth, float ox, float y1, float y2h, float y1b, float y2b) {
		cb.setColorStroke(Color.LIGHT_GRAY);
		line(cb, ox + 72, y1, ox + 72, y2h);
		line(cb, ox + 72 + 822, y1, ox + 72 + 822, y2h);
		line(cb, ox + 72 + 822 + spineWidth, y1, ox + 72 + 822 + spineWidth, y2h);
		line(cb, ox + 72 + 1644 + spineWidth, y1, ox + 72 + 1644 + spineWidth, y2h);

		cb.setColorStroke(Color.BLACK);
		dashedLineYellowBlack(cb, ox + 72 + 822 + spineWidth / 2, y1, ox + 72 + 822 + spineWidth / 2, y2h, Math.abs(y2h - y1)/2, Math.abs(y2h - y1)/2);
		float offsetX = (float)(spineWidth / 2.0 + 34.015748);
		dashedLineYellowBlack(cb, ox + 72 + 822 + spineWidth / 2 + offsetX, y1, ox + 72 + 822 + spineWidth / 2 + offsetX, y2h, Math.abs(y2h - y1)/2, Math.abs(y2h - y1)/2);
		dashedLineYellowBlack(cb, ox + 72 + 822 + spineWidth / 2 - offsetX, y1, ox + 72 + 822 + spineWidth / 2 - offsetX, y2h, Math.abs(y2h - y1)/2, Math.abs(y2h - y1)/2);
	}

	/**
	 * Same layout as drawCustomCoverVerticalScoringMarks with 580-point panels: ticks at ox + 72,
	 * then + 580, + spineWidth and + 580 again.
	 */
	private void drawCustomCoverEconoVerticalScoringMarks(PdfContentByte cb, int spineWidth, float ox, float y1, float y2h, float y1b, float y2b) {
		cb.setColorStroke(Color.LIGHT_GRAY);
		line(cb, ox + 72, y1, ox + 72, y2h);
		line(cb, ox + 72 + 580, y1, ox + 72 + 580, y2h);
		line(cb, ox + 72 + 580 + spineWidth, y1, ox + 72 + 580 + spineWidth, y2h);
		line(cb, ox + 72 + 1160 + spineWidth, y1, ox + 72 + 1160 + spineWidth, y2h);

		cb.setColorStroke(Color.BLACK);
		dashedLineYellowBlack(cb, ox + 72 + 580 + spineWidth / 2, y1, ox + 72 + 580 + spineWidth / 2, y2h, Math.abs(y2h - y1)/2, Math.abs(y2h - y1)/2);
		float offsetX = (float)(spineWidth / 2.0 + 34.015748);
		dashedLineYellowBlack(cb, ox + 72 + 580 + spineWidth / 2 + offsetX, y1, ox + 72 + 580 + spineWidth / 2 + offsetX, y2h, Math.abs(y2h - y1)/2, Math.abs(y2h - y1)/2);
		dashedLineYellowBlack(cb, ox + 72 + 580 + spineWidth / 2 - offsetX, y1, ox + 72 + 580 + spineWidth / 2 - offsetX, y2h, Math.abs(y2h - y1)/2, Math.abs(y2h - y1)/2);
	}

	private void drawVerticalInkSpotZone(PdfContentByte cb, float docwidth, String invoiceNumber, String batchNameToPrint) throws DocumentException, IOException {
	}

	private void drawCustomCoverInkSpotZone(PdfContentByte cb, String invoiceNumber, String batchNameToPrint) throws DocumentException, IOException {
	}

	private void drawCustomCoverEconoInkSpotZone(PdfContentByte cb, String invoiceNumber, String batchNameToPrint) throws DocumentException, IOException {
	}

	private void drawHorizontalInkSpotZone(PdfContentByte cb, float docwidth, String invoiceNumber) throws DocumentException, IOException {
	}

}
