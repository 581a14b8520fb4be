/*
 * Places sticker images into PDFs with iText, scaling each to 24 percent and setting an absolute
 * position, so page size comes from a nominal sticker diameter in inches rather than from the
 * images. The constructor uses the two-per-row layout, which puts every image on one tall page.
 * The one-per-page layout makes square pages and starts a new page after each image. main takes an
 * output path and image files from its arguments, or else writes two twelve-image sample sheets.
 */
package com.ixvitec.pdfgen;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.ixvitec.util.Config;
import com.ixvitec.util.ConfigKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class MonthByMonth {

	/**
	 * Gap in points between stickers and between stickers and page edges.
	 */
	public static final int PDF_IMAGE_MARGIN = 18;

	/**
	 * A 4-inch diameter gives cells of 4.0 x 72 = 288 points.
	 */
	public MonthByMonth(String outPdfFilename, String[] srcImageFilenameList) {
		// create PDF 2 wide
		createPdf2WidthOneSheet(outPdfFilename, srcImageFilenameList, 4.0);
	}

	/**
	 * Page side is the diameter plus half an inch, so a 4-inch sticker gives 36 + 288 = 324
	 * points, with 18 points around an image placed at (18, 18).
	 */
	private void createPdfSquareOnePerSheet(String outPdfFilename, String[] srcImageFilenameList, Double diameterInch) {
		try {
			// get page dimensions
			int docWidth = (int) (36 + diameterInch * 72);
			int docHeight = (int) (36 + diameterInch * 72);
			// create PDF doc
			Document pdfdoc = new Document(new Rectangle(docWidth, docHeight), 0, 0, 0, 0);
			String pdfPathname = new File(outPdfFilename).getAbsolutePath();
			PdfWriter.getInstance(pdfdoc, new FileOutputStream(pdfPathname));
			System.out.println(pdfPathname);
			pdfdoc.addCreator("IxviTec (using iText)");
			pdfdoc.addAuthor("Alex Martin");
			pdfdoc.addTitle("");
			pdfdoc.addCreationDate();
			pdfdoc.open();
			// for each image
			for (String filename : srcImageFilenameList) {
				System.out.println(filename);
				// create PDF image
				Image image = Image.getInstance(filename);
				// scale image to pdf scaling
				image.scalePercent(24F);
				// add image to pdf
				image.setAbsolutePosition(PDF_IMAGE_MARGIN, PDF_IMAGE_MARGIN);
				pdfdoc.add(image);
				// begin new page
				pdfdoc.newPage();
			}
			pdfdoc.close();
		}
		catch (Exception e) {
			throw new RuntimeException("Could not create PDF " + outPdfFilename, e);
		}
	}
	
	private void createPdf2WidthOneSheet(String outPdfFilename, String[] srcImageFilenameList, Double diameterInch) {
		try {
			// get page dimensions
			int diameterPoint = (int) (diameterInch * 72);
			// Rows round up: 12 images give 6 rows, and 5 give 3 because (5 + 1) / 2.0 = 3.0.
			int lineCount = (int) ((srcImageFilenameList.length + 1) / 2.0);
			// Three gaps plus two cells make 54 + 576 = 630 points across; 12 images give a height
			// of 18 + 6 x 306 = 1854 points.
			int docWidth = PDF_IMAGE_MARGIN * 3 + 2 * diameterPoint;
			int docHeight = PDF_IMAGE_MARGIN + lineCount * (diameterPoint + PDF_IMAGE_MARGIN);
			// create PDF doc
			Document pdfdoc = new Document(new Rectangle(docWidth, docHeight), 0, 0, 0, 0);
			String pdfPathname = new File(outPdfFilename).getAbsolutePath();
			PdfWriter.getInstance(pdfdoc, new FileOutputStream(pdfPathname));
			System.out.println(pdfPathname);
			pdfdoc.addCreator("IxviTec (using iText)");
			pdfdoc.addAuthor("Alex Martin");
			pdfdoc.addTitle("");
			pdfdoc.addCreationDate();
			pdfdoc.open();
			// This finally closes the document even when an image fails to load, before the outer
			// catch wraps the error.
			try {
			// for each stickers (2 per line)
			int y = docHeight - diameterPoint - PDF_IMAGE_MARGIN;
			for (int i = 0; i < srcImageFilenameList.length; i++) {
				// left
				String filename = srcImageFilenameList[i];
				System.out.println(filename);
				Image image = Image.getInstance(filename);
				// 24 percent turns 300 pixels per inch into 72 points per inch, so a 1200-pixel
				// image prints at 4 inches (288 points) and fills one cell.
				image.scalePercent(24F);
				image.setAbsolutePosition(PDF_IMAGE_MARGIN, y);
				pdfdoc.add(image);
				// right
				i++;
				if (i < srcImageFilenameList.length) {
					filename = srcImageFilenameList[i];
					System.out.println(filename);
					image = Image.getInstance(filename);
					image.scalePercent(24F);
					// The right column starts after two gaps and one cell: 36 + 288 = 324 points.
					image.setAbsolutePosition(PDF_IMAGE_MARGIN * 2 + diameterPoint, y);
					pdfdoc.add(image);
				}
				// new line
				y -= diameterPoint + PDF_IMAGE_MARGIN;
			}
			} finally {
				pdfdoc.close();
			}
		}
		catch (Exception e) {
			throw new RuntimeException("Could not create PDF " + outPdfFilename, e);
		}
	}
	
	public static void main(String[] args) {
		// init config
		Config.load(ConfigKeys.class, "/com/ixvitec/bookdesigner/config.properties");
		Config.initLog(null);
		// arguments: the PDF to write, then the sticker images; without them, the sample sheets
		if (args.length >= 2) {
			// copyOfRange drops the output path, so only image files are passed on.
			new MonthByMonth(args[0], Arrays.copyOfRange(args, 1, args.length));
			return;
		}
		// start test
		new MonthByMonth("MonthByMonth-01.pdf", new String[]{
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_01/autocollants_modele_01-01.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_01/autocollants_modele_01-02.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_01/autocollants_modele_01-03.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_01/autocollants_modele_01-04.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_01/autocollants_modele_01-05.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_01/autocollants_modele_01-06.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_01/autocollants_modele_01-07.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_01/autocollants_modele_01-08.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_01/autocollants_modele_01-09.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_01/autocollants_modele_01-10.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_01/autocollants_modele_01-11.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_01/autocollants_modele_01-12.png"
		});
		new MonthByMonth("MonthByMonth-02.pdf", new String[]{
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_02/autocollants_modele_02-01.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_02/autocollants_modele_02-02.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_02/autocollants_modele_02-03.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_02/autocollants_modele_02-04.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_02/autocollants_modele_02-05.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_02/autocollants_modele_02-06.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_02/autocollants_modele_02-07.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_02/autocollants_modele_02-08.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_02/autocollants_modele_02-09.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_02/autocollants_modele_02-10.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_02/autocollants_modele_02-11.png",
		"/Users/jdoe/Documents/IxviTec/autocollants/autocollants_modele_02/autocollants_modele_02-12.png"
		});
	}
}
