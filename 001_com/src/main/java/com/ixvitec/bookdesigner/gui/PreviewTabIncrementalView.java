package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CoverInfo;
import com.ixvitec.bookdesigner.book.CustomCover;
import com.ixvitec.bookdesigner.book.Jacket;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.tocbook.TOCProject;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.JPanelWithTopShadowGradient;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.gui.ListCellWithSeparatorRenderer;
import com.ixvitec.util.Log;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/*
 * The preview incremental class renders pages on the fly.
 *
 * This class has been named 'Incremental' because the rendering of pages is occurring
 * as the user navigates through the book.
 *
 * The preview pages are rendered once and then saved as JPEG files in the application's temp directory,
 * so that browsing pages that were already rendered only needs to read them back from disk.
 *
 * Because navigating through pages can be done quickly, rendering
 * the pages is done in background threads, triggered by the GUI code that responds
 * to the user's navigation, so that the next pages are usually ready before they are displayed.
 */
public class PreviewTabIncrementalView implements PreviewTabInterface
{
  private static final Logger logger = Log.getLogger();

	/*
	 * we can define if we use a special stitched page with a crop so that we maximize images width
	 */
	public static final boolean CROP_STITCHED_PART = true;
	private static final double PREVIEW_PAGE_RATIO_CROP = 1.2663398692810457;
	public static final double PREVIEW_PAGE_RATIO_NOT_CROP = 1.2941176470588236;
	private static final double PREVIEW_PAGE_RATIO = PREVIEW_PAGE_RATIO_CROP;// we use the cropped page ratio in preview

	private static final double PAGE_WIDTH_PROP = 0.90D; // we use only 90% of the height and width to draw the book with a margin around
	private static final double PAGE_HEIGHT_PROP = 0.90D;// we use only 90% of the height and width to draw the book with a margin around
	private static final int MAX_PAGE_HEIGHT = 600;
	private static final int VERTICAL_SPACE_HEIGHT = 25;
	private static final String LOGO_PREVIEW_FILENAME = "logopreview.jpg"; // looked up in the current working directory

	private JPanel panel, previewPanel, navPanel;
	private MainWindow mainWindow;
	private Book book; // the book to be previewed
	private Hashtable<Integer, String> renderedImageFileList; // contains a file listing of images already converted to JPEG
	private ArrayList<Integer> pagesToShow; /* this cache list avoid us to recompute the list each time we display the pages for
																					 performances
																					 it also contains the cover page which is identified with the reserved page number Integer:0	 */

	/**
	 * Keep tracks of the latest displayed pages so we can pre-render the next pages. This index is 0+ based
	 */
	private int currentPageIndex;

	private JButton previousPageButton, nextPageButton;
	private JComboBox navPageDropList;
	private JWindow syncJWindow;
	private JComboBox customizationsComboBox;
	/**
	 * We define a boolean to let the onCustomizationsItemSelected method know when the combo is being updated
	 * or when it's been modified by the user.
	 */
	private boolean updatingCustomizationsComboBox;
	/**
	 * The index of the selected customization in the customization combo box
	 */
	private int currentCustomizationSelectedItemIndex;

	/* Tells whether the preview has been shown at least once */
	private static boolean hasBeenShown = false;

	/* Tells whether the preview has been shown at least once */
	public static boolean hasBeenShown()
	{
		return hasBeenShown;
	}

	/**
	 * Records whether the preview has been shown at least once
	 *
	 * @param hasBeenShown
	 */
	private static void setHasBeenShown(boolean hasBeenShown)
	{
		PreviewTabIncrementalView.hasBeenShown = hasBeenShown;
	}

	/**
	 * Creates on the fly the image of the requested page.
	 *
	 * <p/>
	 * This is meant to happen in the background as the user looks through pages as this takes too much time.
	 *
	 * <p/>
	 * Remember that to be fast all pre-images of the pages are save in the application's temp directory and read from disk!
	 *
	 * @param pageIndex
	 *            the 0+ index of the page to render in the page list shown
	 */
	private void createBookImage(int pageIndex)
	{
		// Out-of-range indices are ignored, so callers can pre-render currentPageIndex plus or
		// minus a few pages without bounds checks. The blank and logo pages past the end are never
		// rendered here; only addLogoPage creates them.
		if (pageIndex < 0 || pageIndex > pagesToShow.size() - 1)
		{
			return;
		}
		// The pool threads and the AWT thread (through showPage) all render under this lock. That
		// makes the exists check and the JPEG write one step, so a second request for the same
		// page waits and then finds the file. The same window is also the parent handed to
		// createPageProxy.
		synchronized (syncJWindow)
		{
			/*
			 * The cache key contains information about the page index and the customization selected
			 * using a pointer key <customization index selected>-page-<page idx>
			 * i.e. 2-page-0.jpg
			 */
			String tempDir = Utilities.getSoftwareAppTempDir();
			// The file name holds the same two values as makeKey, so the files of different
			// customizations never overwrite each other in the shared temp directory.
			String filename = new StringBuffer(15).append(currentCustomizationSelectedItemIndex).append("-page-").append(pageIndex).append(".jpg").toString();
			File destFile = new File(tempDir, filename);
			// Any file already on disk counts as rendered, and the method then returns without
			// touching the cache map. This relies on the constructor having emptied the temp
			// folder, so no file from an earlier run is mistaken for a fresh one.
			if (destFile.exists())
			{
				return;
			}
			try
			{
				// Pages are rendered at 90% of the panel height, capped at 600 px. For example, a
				// 500 px panel gives 450 x 582, and an 800 px panel gives 600 x 776. Resizing the
				// panel later does not re-render files that already exist.
				int pageHeight = (int) Math.min(previewPanel.getHeight() * PAGE_HEIGHT_PROP, MAX_PAGE_HEIGHT);
				int pageWidth = (int) (pageHeight * PREVIEW_PAGE_RATIO_NOT_CROP);
				Page page = book.getPage(pagesToShow.get(pageIndex));
				if (page != null)
				{
					BufferedImage bimage = null;
					/*
					 * Create a Virtual page so it can be converted to an image,
					 * using the hidden sync window as parent so PagePieces are not added to a real page
					 */
					bimage = Utilities.createPageProxy(bimage, page, pageWidth, pageHeight, syncJWindow, PagePrint.RenderOption.QUALITY);
					// the image is converted to JPEG
					JPEGManipulation.saveAsJPEG(destFile, bimage, 1.0f);
					// we will delete force the temp files to be deleted before we end the JVM!
					destFile.deleteOnExit();
					// add this generated image to the cache
					renderedImageFileList.put(makeKey(pageIndex), destFile.toString());
					logger.debug("Preview - created image for page " + pageIndex);
				}
			}
			catch (Exception ioe)
			{
				logger.error("Exception creating preview page: ", ioe);
				// remove the progress bar
				hideProgressBar(10);
				// The message shows the value from pagesToShow (a page number or TOC ID), not the
				// list index.
				final String message = Resource.BUNDLE.getString("PROBLEM_CREATING_PREVIEW_PAGE").replace("__PAGENO__", Integer.toString(pagesToShow.get(pageIndex))) + "\n\n" + ioe.toString();
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						JOptionPane.showMessageDialog(null, message);
					}
				});
			}
		}
	}

	/**
	 * Creates the cover for the book preview as static image instead of relying on the JComponent
	 */
	private void createCoverImage()
	{
		synchronized (syncJWindow)
		{
			final int COVER_PAGE_INDEX = 0;
			/*
			 * The cache key contains information about the page index and the customization selected
			 * using a pointer key <customization index selected>-page-<page idx>
			 * i.e. 2-page-0.jpg
			 */
			String tempDir = Utilities.getSoftwareAppTempDir();
			String filename = new StringBuffer(15).append(currentCustomizationSelectedItemIndex).append("-page-").append(COVER_PAGE_INDEX).append(".jpg").toString();
			File destFile = new File(tempDir, filename);
			if (destFile.exists())
			{
				return;
			}
			try
			{
				int panelHeight = previewPanel.getHeight();
				int pageHeight = (int) Math.min(panelHeight * PAGE_HEIGHT_PROP, MAX_PAGE_HEIGHT);
				if (book.isCustomCover())
				{
					// we do not rely on he current cover or PAGE_PREVIEW_RATIO, we have no idea of the cover page
					// we compute the cover width using the page ratio
					double ratio = 2.6259780907668233;
					int coverWidth = (int) (pageHeight * ratio);
					int pageWidth = (int) (pageHeight * 1.2863849765258215);
					int spineWidth = (int) (pageHeight * 0.053208137715179966);
					int legendTopHeight = (int) (pageHeight * 0.08); // 8% margin between the top and the top of pages
					int legendBottomHeight = (int) (pageHeight * 0.05); // 5% margin between the bottom of pages and the bottom of preview
					// Width is coverWidth - 2. For example, pageHeight 450 gives 1181 - 2 = 1179,
					// which equals back 578 + spine 23 + front 578. Height is 36 + 450 + 22 = 508.
					BufferedImage im = new BufferedImage(coverWidth - 2, legendTopHeight + pageHeight + legendBottomHeight, BufferedImage.TYPE_INT_RGB);// as BufferedImage.TYPE_INT_RGB, we actually remove lines of 1 pixel on each side
					Graphics2D g = Drawing.createFullQualityGraphics(im);
					g.setColor(Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR);
					g.fillRect(0, 0, im.getWidth(), im.getHeight());
					/*
					 * Create a Virtual page for each cover part so it can be converted to an image
					 */
					BufferedImage tempImage = Utilities.createPageProxy(null, book.getCustomCoverPage(CustomCover.Part.front), pageWidth, pageHeight, syncJWindow, PagePrint.RenderOption.QUALITY);
					g.drawImage(tempImage, pageWidth + spineWidth, legendTopHeight, null);
					tempImage = Utilities.createPageProxy(null, book.getCustomCoverPage(CustomCover.Part.spine), spineWidth, pageHeight, syncJWindow, PagePrint.RenderOption.QUALITY);
					g.drawImage(tempImage, pageWidth, legendTopHeight, null);
					tempImage = Utilities.createPageProxy(null, book.getCustomCoverPage(CustomCover.Part.back), pageWidth, pageHeight, syncJWindow, PagePrint.RenderOption.QUALITY);
					// The back goes at x 0, the spine at pageWidth and the front after the spine,
					// so the cover reads back, spine, front from left to right.
					g.drawImage(tempImage, 0, legendTopHeight, null);
					// draw legend for cover options titles
					g.setFont(FontBook.getFont(FontBook.get("Liberation Sans"), Font.PLAIN, (int) (legendTopHeight * 0.5f)));
					g.setColor(Color.BLACK);
					String title = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("cover_custom_title");
					// image of customisation drawn, put a title at the top of preview
					Drawing.drawStrings(g, new String[] { title }, Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR, 0, 0, pageWidth + spineWidth + pageWidth, legendTopHeight);
					/* draw markers to highlight position of page in cover image */
					g.setColor(Color.BLACK);
					/* we have vertical markers on the sides to indicate position of pages */
					int y1 = (int) (legendTopHeight + pageHeight + legendBottomHeight * 0.2);// 20% margin from the end of pages
					int y2 = (int) (legendTopHeight + pageHeight + legendBottomHeight * 0.8);// 20% margin from the bottom of preview
					// 4 vertical lines
					int x0 = 1; // left side
					int x1 = pageWidth;// left-center
					int x2 = pageWidth + spineWidth;// center-right
					// The outer markers sit 1 px inside the 0 and width-1 edges, so the 2 px
					// strokes are not clipped by the image border.
					int x3 = im.getWidth() - 2;// right side
					// default stroke
					Stroke oldStroke = g.getStroke();
					g.setStroke(new BasicStroke(2.0f));
					// lets draw the vertical lines
					g.drawLine(x0, y1, x0, y2);
					g.drawLine(x1, y1, x1, y2);
					g.drawLine(x2, y1, x2, y2);
					g.drawLine(x3, y1, x3, y2);
					// set back old stroke
					g.setStroke(oldStroke);
					// double arrows to indicate the extent of each part
					// thats the center of the legend
					int y = legendTopHeight + pageHeight + (legendBottomHeight / 2);
					// The arrows come in pairs sharing a part's midpoint, one per edge: the back
					// part first, then the front part.
					Drawing.drawHorizontalLineArrow(g, ((float) pageWidth) * 0.5f, x0, y, legendBottomHeight / 3, legendBottomHeight / 4);
					Drawing.drawHorizontalLineArrow(g, ((float) pageWidth) * 0.5f, x1, y, legendBottomHeight / 3, legendBottomHeight / 4);
					Drawing.drawHorizontalLineArrow(g, x2 + ((float) pageWidth) * 0.5f, x3, y, legendBottomHeight / 3, legendBottomHeight / 4);
					Drawing.drawHorizontalLineArrow(g, x2 + ((float) pageWidth) * 0.5f, x2, y, legendBottomHeight / 3, legendBottomHeight / 4);
					// we draw page titles under each piece of the cover
					g.setFont(FontBook.getFont(FontBook.get("Liberation Sans"), Font.PLAIN, (int) (legendBottomHeight * 0.5f)));
					Drawing.drawStrings(g, new String[] { "  " + CustomCover.Part.back.toShortString() + "  " }, Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR, 0, legendTopHeight + pageHeight, pageWidth, legendBottomHeight);
					Drawing.drawStrings(g, new String[] { "  " + CustomCover.Part.front.toShortString() + "  " }, Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR, pageWidth + spineWidth, legendTopHeight + pageHeight, pageWidth, legendBottomHeight);
					// the image is converted to JPEG
					JPEGManipulation.saveAsJPEG(destFile, im, 1.0f);
					// we will force the temp files to be deleted before we end the JVM!
					destFile.deleteOnExit();
					g.dispose();
					// add this generated image to the cache
					renderedImageFileList.put(makeKey(COVER_PAGE_INDEX), destFile.toString());
					logger.debug("Preview - created image for page " + COVER_PAGE_INDEX);
				}
				else if (book.isJacket())
				{
					// THIS IS A JACKET THAT WE ARE TRYING TO DRAW!
					/* we do not rely on he current cover or PAGE_PREVIEW_RATIO, we have no idea of the cover page
					   we compute the cover width using the page ratio
					  */
					double ratio = 3.4404945904173108;
					int coverWidth = (int) (pageHeight * ratio);
					int pageWidth = (int) (pageHeight * 1.2704791344667696);
					int spineWidth = (int) (pageHeight * 0.05255023183925812);
					int flapWidth = (int) (pageHeight * 0.4234930448222566);
					int legendTopHeight = (int) (pageHeight * 0.1); // 10% margin between the top and the top of pages
					int legendBookCoverHeight = (int) (pageHeight * 0.1); // must be same as cover legend
					int legendBottomHeight = (int) (pageHeight * 0.07); // 7% margin between the bottom of pages and the bottom of preview
					// For example, pageHeight 450 gives flap 190, page 571, spine 23 and legends
					// 45, 45 and 31. The image is then 1546 x 571, while the parts add up to 1545
					// px.
					BufferedImage im = new BufferedImage(coverWidth - 2, legendTopHeight + legendBookCoverHeight + pageHeight + legendBottomHeight, BufferedImage.TYPE_INT_RGB); // as BufferedImage.TYPE_INT_RGB, we actually remove lines of 1 pixel on each side
					Graphics2D g = Drawing.createFullQualityGraphics(im);
					g.setColor(Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR);
					g.fillRect(0, 0, im.getWidth(), im.getHeight());
					/*
					 * Draw the cover image
					 */
					CoverInfo coverInfo = CoverInfo.getCoverForId(book.getCover());
					BufferedImage coverImage = Application.getBufferedImageResource(coverInfo.coverImage, "png");
			/*
				 * Draw the cover image from the center of the spine to each side,
				 * the second drawing being mirrored by its negative width
				 */
			if (coverImage != null)
			{
				// Both draws start at the spine center (190 + 571 + 11 = 772 in the example). The
				// negative width mirrors the second copy to the left. The cover is drawn one
				// legend band higher than the parts, so its top stays visible above them.
				g.setComposite(AlphaComposite.SrcOver);
						// right half, starting at the spine center
						g.drawImage(coverImage, flapWidth + pageWidth + spineWidth / 2, legendTopHeight, pageWidth + spineWidth / 2, pageHeight, null);
						// left half, mirrored from the spine center
						g.drawImage(coverImage, flapWidth + pageWidth + spineWidth / 2, legendTopHeight, -(pageWidth + spineWidth / 2), pageHeight, null);
			}
					// jacket graphics has been drawn, lets draw side pages
					BufferedImage tempImage = Utilities.createPageProxy(null, book.getJacketPage(Jacket.Part.front_flap), flapWidth, pageHeight, syncJWindow, PagePrint.RenderOption.QUALITY);
					// Order of parts from right to left: front flap, front, spine, back, back
					// flap.
					g.drawImage(tempImage, flapWidth + 2 * pageWidth + spineWidth, legendTopHeight + legendBookCoverHeight, null);
					tempImage = Utilities.createPageProxy(null, book.getJacketPage(Jacket.Part.front), pageWidth, pageHeight, syncJWindow, PagePrint.RenderOption.QUALITY);
					g.drawImage(tempImage, flapWidth + pageWidth + spineWidth, legendTopHeight + legendBookCoverHeight, null);
					tempImage = Utilities.createPageProxy(null, book.getJacketPage(Jacket.Part.spine), spineWidth, pageHeight, syncJWindow, PagePrint.RenderOption.QUALITY);
					g.drawImage(tempImage, flapWidth + pageWidth, legendTopHeight + legendBookCoverHeight, null);
					tempImage = Utilities.createPageProxy(null, book.getJacketPage(Jacket.Part.back), pageWidth, pageHeight, syncJWindow, PagePrint.RenderOption.QUALITY);
					g.drawImage(tempImage, flapWidth, legendTopHeight + legendBookCoverHeight, null);
					tempImage = Utilities.createPageProxy(null, book.getJacketPage(Jacket.Part.back_flap), flapWidth, pageHeight, syncJWindow, PagePrint.RenderOption.QUALITY);
					g.drawImage(tempImage, 0, legendTopHeight + legendBookCoverHeight, null);
					// draw legend for cover options titles
					g.setFont(FontBook.getFont(FontBook.get("Liberation Sans"), Font.PLAIN, (int) (legendTopHeight * 0.5f)));
					g.setColor(Color.BLACK);
					String title = String.format("%s + %s", coverInfo.getName(), ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("cover_include_jacket"));
					// put a title at the top of preview
					Drawing.drawStrings(g, new String[] { title }, Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR, 0, 0, flapWidth * 2 + pageWidth * 2 + spineWidth, legendTopHeight);
					/* draw markers to highlight position of each part in the jacket image */
					g.setColor(Color.BLACK);
					/* we have vertical markers on the sides to indicate position of pages */
					int y1 = (int) (legendTopHeight + legendBookCoverHeight + pageHeight + legendBottomHeight * 0.2);// 20% margin from the end of pages
					int y2 = (int) (legendTopHeight + legendBookCoverHeight + pageHeight + legendBottomHeight * 0.8);// 20% margin from the bottom of preview
					// 6 vertical lines
					int x0 = 1; // left side
					int x1 = flapWidth;// back flap / back
					int x2 = flapWidth + pageWidth;// back / spine
					int x3 = flapWidth + pageWidth + spineWidth;// spine / front
					int x4 = flapWidth + pageWidth + spineWidth + pageWidth;// front / front flap
					// x0 through x5 are the edges of the five parts and are used by both the
					// markers and the arrows.
					int x5 = im.getWidth() - 2;// right side
					// default stroke
					Stroke oldStroke = g.getStroke();
					g.setStroke(new BasicStroke(2.0f));
					// lets draw the vertical lines
					g.drawLine(x0, y1, x0, y2);
					g.drawLine(x1, y1, x1, y2);
					g.drawLine(x2, y1, x2, y2);
					g.drawLine(x3, y1, x3, y2);
					g.drawLine(x4, y1, x4, y2);
					g.drawLine(x5, y1, x5, y2);
					// set back old stroke
					g.setStroke(oldStroke);
					// double arrows to indicate the extent of each part
					// thats the center of the legend
					int y = legendTopHeight + legendBookCoverHeight + pageHeight + (legendBottomHeight / 2);
					Drawing.drawHorizontalLineArrow(g, (float) (flapWidth * 0.5), x0, y, legendBottomHeight / 3, legendBottomHeight / 4);
					Drawing.drawHorizontalLineArrow(g, (float) (flapWidth * 0.5), x1, y, legendBottomHeight / 3, legendBottomHeight / 4);
					Drawing.drawHorizontalLineArrow(g, (float) (x1 + pageWidth * 0.5), x1, y, legendBottomHeight / 3, legendBottomHeight / 4);
					Drawing.drawHorizontalLineArrow(g, (float) (x1 + pageWidth * 0.5), x2, y, legendBottomHeight / 3, legendBottomHeight / 4);
					Drawing.drawHorizontalLineArrow(g, (float) (x3 + pageWidth * 0.5), x3, y, legendBottomHeight / 3, legendBottomHeight / 4);
					Drawing.drawHorizontalLineArrow(g, (float) (x3 + pageWidth * 0.5), x4, y, legendBottomHeight / 3, legendBottomHeight / 4);
					Drawing.drawHorizontalLineArrow(g, (float) (x4 + flapWidth * 0.5), x4, y, legendBottomHeight / 3, legendBottomHeight / 4);
					Drawing.drawHorizontalLineArrow(g, (float) (x4 + flapWidth * 0.5), x5, y, legendBottomHeight / 3, legendBottomHeight / 4);
					// we draw page titles under each piece of the jacket
					g.setFont(FontBook.getFont(FontBook.get("Liberation Sans"), Font.PLAIN, (int) (legendBottomHeight * 0.5)));
					Drawing.drawStrings(g, new String[] { "  " + Jacket.Part.back_flap.toShortString() + "  " }, Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR, x0, legendTopHeight + legendBookCoverHeight + pageHeight, flapWidth, legendBottomHeight);
					Drawing.drawStrings(g, new String[] { "  " + Jacket.Part.back.toShortString() + "  " }, Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR, x1, legendTopHeight + legendBookCoverHeight + pageHeight, pageWidth, legendBottomHeight);
					Drawing.drawStrings(g, new String[] { "  " + Jacket.Part.front.toShortString() + "  " }, Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR, x3, legendTopHeight + legendBookCoverHeight + pageHeight, pageWidth, legendBottomHeight);
					Drawing.drawStrings(g, new String[] { "  " + Jacket.Part.front_flap.toShortString() + "  " }, Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR, x4, legendTopHeight + legendBookCoverHeight + pageHeight, flapWidth, legendBottomHeight);
					// the image is converted to JPEG
					JPEGManipulation.saveAsJPEG(destFile, im, 1.0f);
					// we will force the temp files to be deleted before we end the JVM!
					destFile.deleteOnExit();
					g.dispose();
					// add this generated image to the cache
					renderedImageFileList.put(makeKey(COVER_PAGE_INDEX), destFile.toString());
					logger.debug("Preview - created image for page " + COVER_PAGE_INDEX);
				}
				else
				{
					// THIS IS A REGULAR COVER THAT WE ARE TRYING TO DRAW!
					/*
					 * We do not rely on he current cover or PAGE_PREVIEW_RATIO, we have no idea of the cover page
					 * we compute the cover bounds from the page bounds
					 */
					int pageWidth = (int) (pageHeight * PREVIEW_PAGE_RATIO_NOT_CROP);
					// Cover bounds are derived from a page rendered at the not-cropped ratio, as
					// for the inner pages.
					Rectangle coverBounds = TwoPageView.computeCoverBoundsFromPageBounds(new Rectangle(pageWidth, pageHeight));
					int legendTopHeight = (int) (coverBounds.height * 0.07);// 7% margin between the top and the top of pages
					BufferedImage im = new BufferedImage(coverBounds.width, legendTopHeight + coverBounds.height, BufferedImage.TYPE_INT_RGB);
					Graphics2D g = Drawing.createFullQualityGraphics(im);
					g.setColor(Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR);
					g.fillRect(0, 0, im.getWidth(), im.getHeight());
					{
						// draw legend
						g.setFont(FontBook.getFont(FontBook.get("Liberation Sans"), Font.PLAIN, (int) (legendTopHeight * 0.5f)));
						g.setColor(Color.BLACK);
						CoverInfo coverInfo = CoverInfo.getCoverForId(book.getCover());
						Drawing.drawStrings(g, new String[] { coverInfo.getName() + "  " }, Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR, 0, 0, coverBounds.width, legendTopHeight);
						/*
						 * For a diecut cover, the first page is drawn under the cover image so it shows through the cut
						 */
						if (coverInfo.diecut)
						{
							BufferedImage tempImage = Utilities.createPageProxy(null, book.getPage(1), pageWidth, pageHeight, syncJWindow, PagePrint.RenderOption.QUALITY);
							// For a diecut cover, book page 1 is drawn before the cover image so
							// it shows only where the cover image lets it through. This uses
							// book.getPage(1) even for TOC projects.
							g.drawImage(tempImage, -coverBounds.x, legendTopHeight - coverBounds.y + 7, pageWidth, pageHeight, null);
						}
						// draw cover image below the legend
						BufferedImage coverImage = Application.getBufferedImageResource(coverInfo.coverImage, "png");
						if (coverImage != null)
						{
							g.setComposite(AlphaComposite.SrcOver);
							// draw cover full at top
							g.drawImage(coverImage, 0, legendTopHeight, coverBounds.width, coverBounds.height, null);
						}
					}
					// the image is converted to JPEG
					JPEGManipulation.saveAsJPEG(destFile, im, 1.0f);
					// we will force the temp files to be deleted before we end the JVM!
					destFile.deleteOnExit();
					g.dispose();
					// add this generated image to the cache
					renderedImageFileList.put(makeKey(COVER_PAGE_INDEX), destFile.toString());
					logger.debug("Preview - created image for page " + COVER_PAGE_INDEX);
				}
			}
			catch (Exception ioe)
			{
				logger.error("Exception creating preview page: ", ioe);
				// remove the progress bar
				hideProgressBar(10);
				// The cover is reported as page 0 in the error message.
				final String message = Resource.BUNDLE.getString("PROBLEM_CREATING_PREVIEW_PAGE").replace("__PAGENO__", Integer.toString(COVER_PAGE_INDEX)) + "\n\n" + ioe.toString();
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						JOptionPane.showMessageDialog(null, message);
					}
				});
			}
		}
	}

	/**
	 * This custom ImageIcon is scaled according to the preview panel.
	 *
	 */
	private class ScaledImageIcon extends ImageIcon
	{
		private JComponent container;
		private BufferedImage image;

		public ScaledImageIcon(BufferedImage image, JComponent container)
		{
			super(image);
			this.image = image;
			this.container = container;
		}

		@Override
		public synchronized void paintIcon(Component c, Graphics g, int x, int y)
		{
			// The size comes from previewPanel, not from the label. The icon still reports the
			// unscaled image size, since it was built from the image.
			if (container != null)
			{
				Graphics2D g2 = (Graphics2D) g;
				Drawing.setFullQualityRenderingHints(g2);
				int panelWidth = previewPanel.getWidth();
				int panelHeight = previewPanel.getHeight();
				int imageWidth = image.getWidth();
				int imageHeight = image.getHeight();
				double ratioPanel = (double) panelWidth / (double) panelHeight;
				double ratioImage = (double) imageWidth / (double) imageHeight;
				int xx = 0;
				int yy = 0;
				int height = 0;
				int width = 0;
				// Fit inside 90% of the panel, keeping the aspect ratio. For example, a 1000x500
				// panel (ratio 2.0) and a 1179x508 cover (ratio 2.32) give 900x387 drawn at 50,56.
				if (ratioPanel > ratioImage)
				{
					/* available height is 90% of the height */
					yy = (int) (((panelHeight) * (1.0 - PAGE_HEIGHT_PROP)) / 2); // thats the min Y
					height = (int) (panelHeight * PAGE_HEIGHT_PROP);
					// the height is 90% of the height, we determine the width
					width = (int) (ratioImage * height);
					// center image
					xx = (int) ((panelWidth - width) / 2d);
				}
				else
				{
					// image wider than panes
					xx = (int) ((panelWidth) * (1.0 - PAGE_WIDTH_PROP) / 2); // thats the min X
					width = (int) (panelWidth * PAGE_WIDTH_PROP);
					// determine height
					height = (int) (width / ratioImage);
					// center image
					yy = (int) ((panelHeight - height) / 2d);
				}
				/* draw */
				g2.drawImage(image, xx, yy, width, height, null);
			}
		}
	}

	/**
	 * Adds a blank page when the page count is even, then the logo page if the logo preview file exists.
	 *
	 * @param pageCount
	 *            the number of pages in the page list (not pages in the book!)
	 */
	private void addLogoPage(int pageCount)
	{
		// pageCount is the last index in pagesToShow. An even index is a left page, so when the
		// last page is on the left a white right page is added first, which keeps the logo at an
		// even index, a left page. For example, last index 10 gives a blank at 11 and the logo at
		// 12, while last index 9 gives the logo at 10.
		boolean evenNumberOfPages = pageCount % 2 == 0;
		String tempDir = Utilities.getSoftwareAppTempDir();
		// compute a good dimension for our white page to be used in case of logo page
		int pageHeight = (int) Math.min(previewPanel.getHeight() * PAGE_HEIGHT_PROP, MAX_PAGE_HEIGHT);
		int pageWidth = (int) (pageHeight * PREVIEW_PAGE_RATIO_NOT_CROP);
		// if number of pages is even nummber, we need to add blank white page before the logopreview file
		if (evenNumberOfPages)
		{
			String filename = new StringBuffer(15).append("page-").append(++pageCount).append(".jpg").toString();
			File destFile = new File(tempDir, filename);
			// add this generated image to the cache
			renderedImageFileList.put(makeKey(pageCount), destFile.toString());
			destFile.deleteOnExit();
			// create a JPEG image filled with white
			BufferedImage bufimage = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = bufimage.createGraphics();
			try
			{
				g2d.setColor(Color.white);
				g2d.fillRect(0, 0, pageWidth, pageHeight);
			}
			finally
			{
				g2d.dispose();
			}
			// the image is converted to JPEG
			JPEGManipulation.saveAsJPEG(destFile, bufimage, 1.0f);
		}
		// now look for the logopreview file in the current working directory
		File logoPreviewFile = new File(LOGO_PREVIEW_FILENAME);
		if (logoPreviewFile.exists())
		{
			// add the logo image to the cache
			renderedImageFileList.put(makeKey(++pageCount), logoPreviewFile.toString());
		}
	}

	/**
	 * Hide the progress bar from within a timer event
	 *
	 */
	private void hideProgressBar(int msdelay)
	{
		// Swing Timer fires on the AWT thread, so pool threads can call this. Even a 0 delay
		// defers hiding until the current event is done.
		Timer progressbarTimer = new Timer(msdelay, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// show that we completed preparing pages
				Utilities.hideProgressBar();
			}
		});
		progressbarTimer.setRepeats(false);
		/* start the timer once */
		progressbarTimer.start();
	}

	/**
	 * Deletes the content of the temp folder used by the preview rendering engine
	 */
	private void deleteTempFolder()
	{
		/* we are deleting the files we may have created */
		File tempDir = new File(Utilities.getSoftwareAppTempDir());
		// Empties the shared temp directory, including files of every customization.
		Utilities.deleteFolderContent(tempDir, false);
	}

	/**
	 * Renders the first pages in a background thread: logo page, cover, the given page and its side page,
	 * then shows the current page on the AWT thread.
	 *
	 * @param pageIndex
	 *            the 0+ based index of the page to render first.
	 */
	private void createFirstPreviewImages(int pageIndex)
	{
		final int currentPageIdx = pageIndex;
		final int sidePageIdx = getSidePageIndex(pageIndex);
		// Order matters. addLogoPage runs first so the trailing page keys exist before showPage
		// checks them, and the cover and the requested spread are rendered before the AWT thread
		// is asked to show anything.
		Application.threadPool().submit(new Runnable()
		{
			@Override
			public void run()
			{
				// Add logo page - the index of the last page is used for this
				addLogoPage(pagesToShow.size() - 1);
				// background generation of the cover page and book pages
				createCoverImage();
				createBookImage(currentPageIdx);
				createBookImage(sidePageIdx);
				// once rendering pages has been done, show the preview
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						// This shows the page from the currentPageIndex field as it is when the
						// AWT thread gets here, not the index this job started with.
						pagesCreationCompleted();
					}
				});
			}
		});
	}

	/**
	 * Worked completed, display on the AWT thread
	 */
	private void pagesCreationCompleted()
	{
		// the book is finished rendering, we can now show it
		showPage(currentPageIndex);
	}

	/**
	 * Shows the specified page with its facing page, the spread centred in the panel.
	 *
	 * @param pageIndex
	 *            the 0+ index of the page to display
	 */
	private void showPage(int pageIndex)
	{
		try
		{
			// Index 0 is always the cover, shown as one scaled image of the whole cover instead of
			// a page spread.
			if (pageIndex == 0)
			{
				// cover page is displayed from its own rendered image
				showCover();
			}
			else
			{
				// clean up panel
				previewPanel.removeAll();
				// get the index of the page that should be displayed on the other side.
				int sidePageIndex = getSidePageIndex(pageIndex);
				// check if the image files have been created. If not then it should be created now
				boolean pageaReady = renderedImageFileList.containsKey(makeKey(pageIndex)), pagebReady = renderedImageFileList.containsKey(makeKey(sidePageIndex));
				// A missing page is rendered right here on the AWT thread. If a pool thread holds
				// the render lock, this call waits for it to finish first.
				if (!pageaReady || !pagebReady)
				{
					panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					try
					{
						if (!pageaReady)
						{
							// create the buffured image right now
							createBookImage(pageIndex);
						}
						if (!pagebReady)
						{
							// create the buffured image right now
							createBookImage(sidePageIndex);
						}
					}
					finally
					{
						panel.setCursor(Cursor.getDefaultCursor());
					}
				}
				// get constants useful to lay down the images of the pages
				int panelWidth = previewPanel.getWidth();
				int panelHeight = previewPanel.getHeight();
				// lets determine the total page dimension. Both pages are important so that the 2 pages image are centered together
				int pageHeight = (int) Math.min(panelHeight * PAGE_HEIGHT_PROP, MAX_PAGE_HEIGHT);
				// The slot on screen uses the cropped ratio (600 x 759), while the image was
				// rendered with the not-cropped ratio (600 x 776). StitchedPageLabel gets the
				// left/right flag for the narrower slot.
				int pageWidth = (int) (pageHeight * PREVIEW_PAGE_RATIO_CROP);
				/// the spread is centred: a left page ends at the centre, a right page starts there
				int pagex = (pageIndex % 2 == 0) ? (panelWidth / 2) - pageWidth : panelWidth / 2; // the x position of the the image
				int pagey = (int) (panelHeight * (1.0 - PAGE_HEIGHT_PROP) / 2); // thats the min Y
				// draw the original page
				drawPage(pageIndex, pagex, pagey, pageWidth, pageHeight);
				// draw the side page if there is one
				if (sidePageIndex > 0 && sidePageIndex <= pagesToShow.size() - 1 + getAdditionalPagesCount())
				{
					// determine if the current page is a left or right page
					boolean isMainLeftPage = (pageIndex % 2) == 0;
					// if the main page is a left page then the other page has to be drawn on the right side and vica-versa
					// important - pay attention to the coordinates.
					int sidex = isMainLeftPage ? pagex + pageWidth : pagex - pageWidth;
					// Page 1 pairs with side index 0, which the guard above excludes. Page 1 is
					// therefore shown alone, and PreviewPanel paints the inside of the front cover
					// to its left. The upper bound lets the blank and logo pages act as side
					// pages.
					drawPage(sidePageIndex, sidex, pagey, pageWidth, pageHeight);
				}
			}
			// validate so it appears ok
			previewPanel.validate();
			// repaint panel now
			previewPanel.repaint();
		}
		finally
		{
			// make sure we enable back the controls!
			nextPageButton.setEnabled(currentPageIndex < pagesToShow.size() - 1 + getAdditionalPagesCount());
			// The controls disabled by onNavPageItemSelected are re-enabled here even when
			// rendering throws. Next stays enabled up to the last trailing page, e.g. index 12
			// when pagesToShow holds 11 entries.
			navPageDropList.setEnabled(true);
			previousPageButton.setEnabled(currentPageIndex > 0);
			hideProgressBar(0);
		}
	}

	/**
	 * Display the cover image in a scaled label added to the preview panel
	 *
	 */
	private void showCover()
	{
		final int COVER_PAGE_INDEX = 0;
		previewPanel.removeAll();
		boolean pageReady = renderedImageFileList.containsKey(makeKey(COVER_PAGE_INDEX));
		if (!pageReady)
		{
			panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try
			{
				if (!pageReady)
				{
					createCoverImage();
				}
			}
			finally
			{
				panel.setCursor(Cursor.getDefaultCursor());
			}
		}
		// get constants useful to lay down the images of the pages
		int panelWidth = previewPanel.getWidth();
		int panelHeight = previewPanel.getHeight();
		/*
		 * We load the cover from the JPEG in which the cover was drawn
		 */
		String pathname = renderedImageFileList.get(makeKey(COVER_PAGE_INDEX));
		if (pathname != null)
		{
			// now lets see if the path is valid
			File imageFile = new File(pathname);
			if (imageFile != null && imageFile.exists())
			{
				BufferedImage image = JPEGManipulation.readBufferedImage(imageFile);
				JLabel label = new JLabel();
				label.setIcon(new ScaledImageIcon(image, label));
				// add page to the preview panel.
				previewPanel.add(label);
				// thats the x,y, width, height of the bounds for the page to draw
				label.setBounds(0, 0, panelWidth, panelHeight);
			}
		}
	}

	/**
	 * The key allows the page to be rendered with the book customization selected.
	 *
	 * @param pageIndex
	 *            the page index - i.e. cover 0
	 * @return the cache key for the page within the selected customization
	 */
	private int makeKey(int pageIndex)
	{
		// Cache key packs the customization and the page into one int, e.g. customization 2 and
		// page 5 give 2005. Keys stay distinct only while the page index is below 1000. Because
		// the customization is part of the key, switching customization makes every page render
		// again instead of reusing another customization's image.
		return currentCustomizationSelectedItemIndex * 1000 + pageIndex;
	}

	/**
	 * Adds the rendered JPEG of the given page to the preview panel at the given bounds.
	 *
	 * @param pageIndex
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	private void drawPage(int pageIndex, int x, int y, int width, int height)
	{
		String pathname = renderedImageFileList.get(makeKey(pageIndex));
		if (pathname != null)
		{
			// now lets see if the path is valid
			File imageFile = new File(pathname);
			// A key with no file (deleted or not yet written) is only logged, and that page is
			// left blank.
			if (imageFile != null && imageFile.exists())
			{
				/* pages are stitched, an even index being a left page */
				StitchedPageLabel pageLabel = new StitchedPageLabel(imageFile, pageIndex % 2 == 0);
				// An even index is a left page, matching the spread layout in showPage.
				previewPanel.add(pageLabel);
				pageLabel.setBounds(x, y, width, height);
			}
			else
			{
				logger.debug("Preview - file not found... " + imageFile.getAbsolutePath());
			}
		}
		else
		{
			logger.debug("Preview - image not rendered... " + pageIndex);
		}
	}

	/**
	 * Returns the index of the page to sit on the side of the specified page index.
	 * <p/>
	 * <p>
	 * Note that the cover page paired with the page at index 1
	 * </p>
	 *
	 * @param pageIndex
	 *            the page index to pair with a side page.
	 * @return int the 0+ index of the side page.
	 */
	private int getSidePageIndex(int pageIndex)
	{
		// if the page is at an even index then it sits on the left and the next page
		// is displayed on the right. If at an odd index then it is at the right
		// with the previous page on the left.
		int sidePageIndex = 0;
		// first test if the page is the page 1... it should be paired with the cover
		if (pageIndex == 1)
		{
			// For example, 4 pairs with 5, 5 with 4, 1 with 0 (the cover) and 0 with 1.
			sidePageIndex = 0; // cover page
		}
		else
		{
			// determine if the current page is a left or right page
		boolean isMainLeftPage = (pageIndex % 2) == 0;
			// if the main page is a left page then the other page has to be drawn on the right side and vica-versa
			sidePageIndex = isMainLeftPage ? pageIndex + 1 : pageIndex - 1;
		}
		return sidePageIndex;
	}

	/**
	 * Creates the page navigation panel, with the customization selector above the page navigation toolbar.
	 *
	 * @return the new panel
	 */
	private JPanel createNavPanel()
	{
		previousPageButton = UI.createFlatButton(new ImageIcon(Application.getImageResource("24_previous_page", "png")), new ImageIcon(Application.getImageResource("24_previous_page_roll", "png")), new ImageIcon(Application.getImageResource("24_previous_page_click", "png")), Resource.BUNDLE.getString("NAV_TOOLBAR_PREVIOUS_BUTTON"), new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onPreviousPage();
			}
		});
		previousPageButton.setDisabledIcon(new ImageIcon(Application.getImageResource("24_previous_page_disabled", "png")));
		nextPageButton = UI.createFlatButton(new ImageIcon(Application.getImageResource("24_next_page", "png")), new ImageIcon(Application.getImageResource("24_next_page_roll", "png")), new ImageIcon(Application.getImageResource("24_next_page_click", "png")), Resource.BUNDLE.getString("NAV_TOOLBAR_NEXT_BUTTON"), new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onNextPage();
			}
		});
		nextPageButton.setDisabledIcon(new ImageIcon(Application.getImageResource("24_next_page_disabled", "png")));
		// fill up the drop down list
		navPageDropList = new JComboBox<>();
		navPageDropList.setToolTipText(Resource.BUNDLE.getString("NAV_TOOLBAR_PAGE_DROP_LIST"));
		navPageDropList.setMaximumRowCount(24);
		navPageDropList.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				// JComboBox also fires DESELECTED for the previous item, and only the new
				// selection may move the page.
				if (e.getStateChange() == ItemEvent.SELECTED)
				{
					onNavPageItemSelected(e);
				}
			}
		});
		navPageDropList.setRenderer(new ListCellWithSeparatorRenderer(navPageDropList.getRenderer(), false));
		JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		toolbar.setOpaque(false);
		toolbar.add(previousPageButton);
		toolbar.add(navPageDropList);
		toolbar.add(nextPageButton);
		// spacer placed below the toolbar
		JPanel verticalSpacer = new JPanel();
		verticalSpacer.setPreferredSize(new Dimension(25, VERTICAL_SPACE_HEIGHT));
		verticalSpacer.setOpaque(false);
		// we also want to add a drop down list to choose between the customization
		customizationsComboBox = new JComboBox<>();
		customizationsComboBox.setMaximumRowCount(24);
		customizationsComboBox.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				onCustomizationsItemSelected(e);
			}
		});
		customizationsComboBox.setRenderer(new ListCellWithSeparatorRenderer(customizationsComboBox.getRenderer(), false));
		JPanel toolbarCustomization = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		toolbarCustomization.setOpaque(false);
		toolbarCustomization.add(customizationsComboBox);
		// we will add a layout to hold all on this
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.add(toolbarCustomization, BorderLayout.NORTH);
		panel.add(toolbar, BorderLayout.CENTER);
		panel.add(verticalSpacer, BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * Called when the user clicks the 'previous page' button in the toolbar.
	 */
	private void onPreviousPage()
	{
		// The enabled check blocks the left arrow key while a page is being shown, because the
		// buttons stay disabled until showPage finishes.
		if (previousPageButton.isEnabled() && currentPageIndex > 0)
		{
			currentPageIndex--;
			// adjust selection in navigation drop list
			adjustNavPageDropListSelection();
			// restore focus on customization choice so that we can navigate using the keyboard
			this.customizationsComboBox.requestFocusInWindow();
			// pre-render in a new thread
			Application.threadPool().submit(new Runnable()
			{
				// Reads the field when the job runs, as in onNextPage.
				@Override
				public void run()
				{
					// create the previous 3 pages
					createBookImage(currentPageIndex - 1);
					createBookImage(currentPageIndex - 2);
					createBookImage(currentPageIndex - 3);
				}
			});
		}
	}

	/**
	 * Called when the user clicks the 'next page' button in the toolbar.
	 */
	private void onNextPage()
	{
		// The key bindings call this directly, so the button state set by showPage is what stops
		// navigation while a page is loading and past the last trailing page.
		if (nextPageButton.isEnabled() && currentPageIndex < pagesToShow.size() + 2)
		{
			// Changing the drop-list selection fires onNavPageItemSelected, and that is what
			// actually shows the new page.
			currentPageIndex++;
			// adjust selection in navigation drop list
			adjustNavPageDropListSelection();
			// restore focus on customization choice so that we can navigate using the keyboard
			this.customizationsComboBox.requestFocusInWindow();
			// pre-render in a new thread
			Application.threadPool().submit(new Runnable()
			{
				// currentPageIndex is read when the job runs, so a fast user gets pages rendered
				// around the newer position.
				@Override
				public void run()
				{
					// create the next 3 pages
					createBookImage(currentPageIndex + 1);
					createBookImage(currentPageIndex + 2);
					createBookImage(currentPageIndex + 3);
				}
			});
		}
	}

	/**
	 * Selecting a customization from the combo - And choosing a new customization for the book, render and show the book again!
	 *
	 * @param e
	 *            the item event sent when the customization selection changes.
	 */
	private void onCustomizationsItemSelected(ItemEvent e)
	{
		// Events fired while the model is being replaced are ignored, so rebuilding the combo does
		// not re-show the book.
		if (updatingCustomizationsComboBox || book == null)
		{
			return;
		}
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			// we need to find the book from the project and this name
			String selectedName = (String) e.getItem();
			/*
			The item can be prefixed by a bold sequence, to ignore for matching combo item name and preview items
			 */
			selectedName = selectedName.replace(ListCellWithSeparatorRenderer.BOLD_ITEM_PREFIX, "");
			// display this book
			selectBook(selectedName);
			/* after choosing a book customization, we restore focus to this selector so that browsing
			customization is also easy using the keyboard */
			customizationsComboBox.requestFocusInWindow();
		}
	}

	/**
	 * Shows the customization with the given name, or the base book if none matches.
	 *
	 * @param selectedName
	 *            the customization name
	 */
	public void selectBook(String selectedName)
	{
		// do nothing if no book
		if (book == null)
		{
			return;
		}
		try
		{
			setWaitCursor();
			// change the book shown in the preview tab
			Project project = book.getProject();
			for (Iterator iterator = project.getBookCustomizations().iterator(); iterator.hasNext(); )
			{
				Book b = (Book) iterator.next();
				// ok, we found my book!
				if (b.getCustomizationName().equals(selectedName))
				{
					// Keeps the current page position when switching customization. If a
					// customization has the same name as the base book, the customization wins.
					show(b, this.currentPageIndex);
					return;
				}
			}
			// ok, we didnt get more, so we must select the base book project
			show(project.getBaseBook(), this.currentPageIndex);
		}
		finally
		{
			resetCursor();
		}
	}

	/**
	 * Restore the default cursor
	 *
	 */
	public void resetCursor()
	{
		mainWindow.setCursor(Application.DEFAULT_CURSOR);
	}

	/**
	 * Use a wait cursor
	 *
	 */
	public void setWaitCursor()
	{
		mainWindow.setCursor(Application.WAIT_CURSOR);
	}

	/**
	 * Updates the customization combo box content.
	 * <p/>
	 * If no book is selected then nothing is done.
	 * <p/>
	 * The base book customization is first.
	 */
	private void updateCustomizationComboBox()
	{
		// Called during construction before any book is set, so both nulls are expected.
		if (customizationsComboBox == null || book == null)
		{
			return;
		}
		// The base name carries the bold prefix, so onCustomizationsItemSelected strips it before
		// matching names.
		Project project = book.getProject();
		// ok, update list
		String baseProjectName = "";
		// get the name of the base book
		if (project != null && project.getBaseBook() != null)
		{
		String name = project.getBaseBookCustomizationName();
		baseProjectName = name != null ? name : baseProjectName;
		}
		// this is the array that we are going to populate as Strings
		List<String> customizationNames = new ArrayList<>();
		// update the combo box content
		customizationNames.add(ListCellWithSeparatorRenderer.BOLD_ITEM_PREFIX + baseProjectName);
		// populate with customized books
		if (project != null && project.getBookCustomizations() != null)
		{
			for (int i = 0; i < project.getBookCustomizations().size(); i++)
			{
		Book v = (Book) project.getBookCustomizations().get(i);
			customizationNames.add(v.getCustomizationName());
		}
		}
		// be careful, we know we are updating the combo model!
		updatingCustomizationsComboBox = true;
		// set combo box model but indicate that it is being updated so the onCustomizationsItemSelected
		// method does not try to select a customization!
		customizationsComboBox.setModel(new DefaultComboBoxModel(customizationNames.toArray(new String[customizationNames.size()])));
		// Base book is item 0, and customization i of the project is item i + 1. The selected
		// index stored after this becomes the prefix of every cache key and file name, so it must
		// be set before any rendering for the new book.
		if (book != null)
		{
			if (book.isBaseBook())
			{
				customizationsComboBox.setSelectedIndex(0);
			}
			else
			{
				customizationsComboBox.setSelectedItem(book.getCustomizationName());
			}
		}
		// remember this!
		this.currentCustomizationSelectedItemIndex = customizationsComboBox.getSelectedIndex();
		updatingCustomizationsComboBox = false;
	}

	/**
	 * Fills up the drop down list with pages and updates the customization combo box.
	 */
	private void updateNavToolbar()
	{
		// fills the toolbar with page numbers : 1, 2.. until the end of the book
		ListItem[] navPageList = getNavPageDropList();
		navPageDropList.setModel(new DefaultComboBoxModel(navPageList));
		// now update the customization panel
		updateCustomizationComboBox();
	}

	/**
	 * An item of the page drop list, holding its label and the page index it refers to
	 */
	static class ListItem
	{
		// the visual representation of the item
		public final String str;
		// the page index in the page list, not the same index displayed within the text
		public final int pageIndex;

		public ListItem(String str, int pageIndex)
		{
			this.str = str;
			this.pageIndex = pageIndex;
		}

		@Override
		public String toString()
		{
			return str;
		}
	}

	/**
	 * @return a list with the cover, then 'page 1', 'page 2' until
	 * the the last page and then 'flyleaf page 1' and possibly 'flyleaf page 2'
	 */
	private ListItem[] getNavPageDropList()
	{
		int additionalPagesCount = getAdditionalPagesCount();
		ListItem[] list = new ListItem[pagesToShow.size() + additionalPagesCount];
		int p = 0;
		list[p++] = new ListItem(Resource.BUNDLE.getString("NAV_TOOLBAR_COVER"), 0);
		for (int i = 1; i < pagesToShow.size(); i++)
		{
			// The label number i counts visible pages, while the stored index p is the position in
			// the list. For TOC projects the label does not match the page ID in pagesToShow.
			list[p] = new ListItem(String.format("%s %d", Resource.BUNDLE.getString("NAV_TOOLBAR_PAGE"), i), p);
			p++;
		}
		if (additionalPagesCount > 0)
		{
			for (int i = 0; i < additionalPagesCount; i++)
			{
				list[p] = new ListItem(String.format("%s %d", Resource.BUNDLE.getString("NAV_TOOLBAR_FLYLEAF_PAGE"), i + 1), p);
				p++;
			}
		}
		return list;
	}

	/**
	 * Two additional pages are added after an even number of pages, one otherwise.
	 *
	 * @return the number of additional pages to add after the book's ordinary pages
	 */
	private int getAdditionalPagesCount()
	{
		int pageCountWithoutCover = pagesToShow.size() - 1;
		// This must agree with addLogoPage. For example, 10 pages after the cover gives 2 trailing
		// pages (blank and logo), and 9 pages gives 1 (logo). The count includes the logo slot
		// even when no logo file exists. drawPage then finds no key and only logs.
		return (pageCountWithoutCover % 2 == 0) ? 2 : 1;
	}

	/**
	 * Called when a new item is selected in the page drop list.
	 * The selected item is assumed to be a valid page number.
	 *
	 * @param e
	 *            the item event sent when the page selection changes.
	 */
	private void onNavPageItemSelected(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			// get page index associated with the selected item
			ListItem item = (ListItem) e.getItem();
			onNavPageItemSelected(item.pageIndex);
		}
	}

	/**
	 * Called when a new item is selected in the page drop list.
	 * The selected item is assumed to be a valid page number.
	 *
	 */
	private void onNavPageItemSelected(int pageIndex)
	{
		// lets disable the controls while the page is shown
		nextPageButton.setEnabled(false);
		navPageDropList.setEnabled(false);
		previousPageButton.setEnabled(false);
		// Only set here and by the next/previous handlers. PreviewPanel reads it while painting to
		// choose which side page is missing.
		currentPageIndex = pageIndex;
		// now render the page
		showPage(currentPageIndex);
		// set the focus at the preview panel
		previewPanel.requestFocus();
	}

	/**
	 * Adjusts the selection in the page drop down list
	 * a change occured that has modified the current page
	 */
	private void adjustNavPageDropListSelection()
	{
		// List position equals page index (see getNavPageDropList). If the index changes, this
		// fires onNavPageItemSelected, which shows the page at once.
		navPageDropList.setSelectedIndex(currentPageIndex);
	}

	/**
	 * Creates the book preview panel.
	 *
	 * @param mainWindow the MainWindow that contains the preview panel
	 */
	public PreviewTabIncrementalView(MainWindow mainWindow)
	{
		this.mainWindow = mainWindow;
		// Created before any rendering. It is the lock for all page rendering and the hidden
		// parent for page proxies.
		this.syncJWindow = new JWindow();
		// the main panel contains the preview and the page navigation tool bar
		panel = new JPanelWithTopShadowGradient(new BorderLayout());
		panel.setBorder(new EmptyBorder(4, 0, 0, 0));// 4 pixels at the top
		// preview panel
		previewPanel = new PreviewPanel(null);
		previewPanel.setOpaque(false);
		// create nav panel
		navPanel = createNavPanel();
		// add both panels
		panel.add(previewPanel, BorderLayout.CENTER);
		panel.add(navPanel, BorderLayout.NORTH);
		// install the progress bar. The panel will display it as it updates the rendering of the pages
		Utilities.prepareProgressBar(Application.getProgressProcessing(), 0, Color.white);
		// create the list of images
		renderedImageFileList = new Hashtable<Integer, String>();
		// Clears files left from an earlier run, since the render methods treat any existing file
		// as already cached.
		deleteTempFolder();
		/* Register preview keyboard shortcuts (left and right arrows) for the whole focused window */
		panel.registerKeyboardAction(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onPreviousPage();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		panel.registerKeyboardAction(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onNextPage();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// focus on the customization panel
		this.customizationsComboBox.requestFocusInWindow();
	}

	@Override
	public JPanel getPanel()
	{
		return panel;
	}

	/**
	 * Shows the specified page of the given book in the page preview panel.
	 *
	 * @param book
	 *            the Book to preview or null if nothing to show
	 * @param currentPageIndex the current page index to display in the book 0+, or < 0 for the first page (same as 0)
	 */
	@Override
	public void show(Book book, int currentPageIndex)
	{
		// we need the book to get the number of pages
		this.book = book;
		if (this.book == null || previewPanel == null)
		{
			return;
		}
		// remove components from the preview panel first
		this.previewPanel.removeAll();
		// The field is clamped, but createFirstPreviewImages and the pre-render job below receive
		// the raw argument.
		this.currentPageIndex = (currentPageIndex < 0) ? 0 : currentPageIndex;
		// first create the list of pages. Possibly if the project is of the TOC type, we'll need to skip some pages
		pagesToShow = new ArrayList<Integer>();
		// For TOC projects the list holds page IDs, not positions. Index 0 is still the cover, and
		// the pages follow in sorted key order. Integer.parseInt throws on an ID that is not
		// numeric.
		if (book.getProject().isTOCProjectType())
		{// skip pages not visible in the preview and start with the cover page
			pagesToShow.add(0);
			// the keys of pages in the TOC are not sorted, so sort them
			TreeSet<Integer> sortedKeys = new TreeSet<Integer>(book.getProject().getTocProject().getMy_pages().keySet());
			// now add included pages (which have valid ID)
			HashMap<Integer, TOCProject.Page> my_pages = book.getProject().getTocProject().getMy_pages();
			for (Integer key : sortedKeys)
			{
				TOCProject.Page page = my_pages.get(key);
				if (page.getUnselected() == false)
				{
					// use the page ID if it is valid
					Integer pageID = Integer.parseInt(page.getId());
					// IDs of 2000 and above are left out of the preview.
					if (pageID < 2000)
					{
						pagesToShow.add(pageID);
					}
				}
			}
		}
		else
		{
			// Inclusive bound: the list holds 0 (the cover) then 1..pageCount, so its size is
			// pageCount + 1.
			for (int i = 0; i <= book.getPageCount(); i++)
			{
				pagesToShow.add(i);
			}
		}
		// if there are no pages to show then do nothing
		if (pagesToShow.size() > 0)
		{
			// display the progress bar
			Utilities.prepareProgressBar(Application.getProgressProcessing(), 0, Color.white);
			// The progress bar is hidden again in showPage, on success or failure.
			Utilities.showProgressBar(0);
			Utilities.updateProgressBar(0, true);
			// fills up the toolbar with page numbers
			updateNavToolbar();
			// adjust page navigation drop list
			adjustNavPageDropListSelection();
			// render the first pages in a separate thread
			createFirstPreviewImages(currentPageIndex);
			// pre-render the surrounding pages in a new thread
			Application.threadPool().submit(new Runnable()
			{
				// Inside this job, currentPageIndex is the method parameter, captured as passed,
				// not the clamped field.
				@Override
				public void run()
				{
					// create the previous page and the 2 next pages
					createBookImage(currentPageIndex - 1);
					createBookImage(currentPageIndex + 1);
					createBookImage(currentPageIndex + 2);
				}
			});
		}
		// Set only when a book was actually passed. The flag is static and shared by every
		// instance.
		setHasBeenShown(true);
	}

	/**
	 * Page panel
	 * A panel that draws the book borders around the pages displayed on each side of the book, if there is any
	 *
	 */
	protected class PreviewPanel extends JPanel
	{
		// cached images of the custom cover parts used to draw the borders
		private BufferedImage leftCustomCoverImage, rightCustomCoverImage;
		// the book and the page size the cached custom cover images were rendered for
		private Book customCoverBook;
		private Dimension customCoverSize;

		/**
		 * @see javax.swing.JPanel#JPanel(java.awt.LayoutManager)
		 *
		 * @param layout
		 *            layout manager (can be null)
		 */
		public PreviewPanel(LayoutManager layout)
		{
			super(layout);
			setOpaque(false);
		}

		/**
		 * @see javax.swing.JPanel#paintComponent(Graphics g);
		 *
		 * @param g
		 *            Graphics context
		 */
		@Override
		protected void paintComponent(Graphics g)
		{
			Graphics2D g2d = (Graphics2D) g;
			// Paint background
			super.paintComponent(g);
			int componentCount = getComponentCount();
			if (componentCount == 0)
			{
				// no page found, don't continue
				return;
			}
			// left and right bounds
			Rectangle lb = new Rectangle(), rb = new Rectangle();
			// Two labels means a full spread. The left page is whichever label has the smaller x,
			// since add order does not give the side.
			if (componentCount == 2)
			{// if 2 pages, is needs a surround
				// find out which one is the left page and which one is the right
				Component[] components = getComponents();
				if (components[0].getX() < components[1].getX())
				{
					components[0].getBounds(lb);
					components[1].getBounds(rb);
				}
				else
				{
					components[0].getBounds(rb);
					components[1].getBounds(lb);
				}
			}
			else
			{// a single page: first page or flyleaf view, we must paint the missing side anyway
				// Covers the single-page views. Page 1 gets the open front cover on its left. A
				// trailing page with no neighbour gets an end sheet on its right.
				if (getComponentCount() == 1)
				{
					if (currentPageIndex == 1)
					{// the right page, simpler to compute
						Component component = getComponent(0);
						component.getBounds(rb);
						/* the left page has the same size */
						lb.setBounds(rb);
						lb.x -= lb.width;
						// paint the inside of the front cover as left page
						PagePane.drawFrontCoverOpen(g, PagePane.END_SHEETS_COLOR, lb.x, lb.y, lb.width, lb.height, book.isCoverWithWindow() && !book.isLeather());
					}
					else if (currentPageIndex >= pagesToShow.size())
					{// the left page, simpler to compute
						// A trailing page (blank or logo) shown alone sits on the left, so a plain
						// end sheet is painted at its right.
						Component component = getComponent(0);
						component.getBounds(lb);
						/* the right page has the same size */
						rb.setBounds(lb);
						rb.x += rb.width;
						// paint an end sheet as right page
						g.setColor(PagePane.END_SHEETS_COLOR);
						g.fillRect(rb.x, rb.y, rb.width, rb.height);
					}
				} // end of drawing flyleaf fake pages
			}
			// get the cover color in use
			Color borderColor = TwoPageView.getCurrentCover().colorIcon.darker();
			// get border width
			int borderw = TwoPageView.borderWidth(lb.width);
			// increase left, right page
			lb.grow(borderw, borderw);
			rb.grow(borderw, borderw);
			// decide if we draw the borders using the default cover or a customized cover
			if (book.isCustomCover() && currentPageIndex > 0)
			{
				try
				{
					// render the custom cover images only when needed
					if (leftCustomCoverImage == null || rightCustomCoverImage == null || book != customCoverBook || !lb.getSize().equals(customCoverSize))
					{
						// Rendered at the grown page sizes, then reused until the book or the
						// page size changes.
						leftCustomCoverImage = Utilities.createPageProxy(null, book.getCustomCoverPage(CustomCover.Part.front), lb.width, lb.height, new JWindow(), PagePrint.RenderOption.QUALITY);
						rightCustomCoverImage = Utilities.createPageProxy(null, book.getCustomCoverPage(CustomCover.Part.back), rb.width, rb.height, new JWindow(), PagePrint.RenderOption.QUALITY);
						// invert the proxy images of pages injected
						leftCustomCoverImage = Drawing.flipImageHorizontally(leftCustomCoverImage);
						rightCustomCoverImage = Drawing.flipImageHorizontally(rightCustomCoverImage);
						customCoverBook = book;
						customCoverSize = lb.getSize();
					}
					// image buffer for right side of the book
					int w = borderw + 1;
					int h = rb.y + rb.height + 1;
					BufferedImage backgroundRight = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
					// get graphics
					Graphics2D offg2 = (Graphics2D) backgroundRight.createGraphics();
					// Shifts panel coordinates so that the strip starting at rb.x + rb.width -
					// borderw lands at x 0 of the small buffer. The buffer is flipped and then
					// drawn back at that x.
					offg2.translate(-rb.x - rb.width + borderw, -rb.y);
					TwoPageView.drawBookRight(offg2, borderColor, borderw, lb, rb, rightCustomCoverImage);
					// draw image horizontally flipped
					backgroundRight = Drawing.flipImageHorizontally(backgroundRight);
					g2d.drawImage(backgroundRight, rb.x + rb.width - borderw, rb.y, null);
					offg2.dispose();
					// image buffer for top side of the book
					w = lb.width + rb.width;
					h = borderw + 1;
					BufferedImage backgroundTop = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
					// get graphics
					offg2 = (Graphics2D) backgroundTop.createGraphics();
					offg2.translate(0, -rb.y);
					TwoPageView.drawBookTop(offg2, borderColor, borderw, lb, rb, leftCustomCoverImage, rightCustomCoverImage);
					// draw image vertically flipped
					backgroundTop = Drawing.flipImageVertically(backgroundTop);
					g2d.drawImage(backgroundTop, 0, rb.y, null);
					offg2.dispose();
					// image buffer for bottom side of the book
					w = lb.width + rb.width;
					h = borderw + 1;
					BufferedImage backgroundBottom = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
					// get graphics
					offg2 = (Graphics2D) backgroundBottom.createGraphics();
					offg2.translate(0, -rb.y - rb.height + borderw);
					TwoPageView.drawBookBottom(offg2, borderColor, borderw, lb, rb, leftCustomCoverImage, rightCustomCoverImage);
					// draw image vertically flipped
					backgroundBottom = Drawing.flipImageVertically(backgroundBottom);
					g2d.drawImage(backgroundBottom, 0, rb.y + rb.height - borderw, null);
					offg2.dispose();
					// then the left side
					w = borderw + 1;
					h = lb.y + lb.height + 1;
					BufferedImage backgroundLeft = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
					// get graphics
					offg2 = (Graphics2D) backgroundLeft.createGraphics();
					offg2.translate(-lb.x, -rb.y);
					TwoPageView.drawBookLeft(offg2, borderColor, borderw, lb, rb, leftCustomCoverImage);
					// draw image horizontally flipped
					backgroundLeft = Drawing.flipImageHorizontally(backgroundLeft);
					g2d.drawImage(backgroundLeft, lb.x, lb.y, null);
					offg2.dispose();
					this.getParent().repaint();
				}
				catch (Exception e)
				{
					Utilities.printStack(e);
				}
			}
			else
			{// default background
				// draw the closed shadow border
				TwoPageView.drawBookRight(g2d, borderColor, borderw, lb, rb, null);
				TwoPageView.drawBookTop(g2d, borderColor, borderw, lb, rb, null, null);
				TwoPageView.drawBookBottom(g2d, borderColor, borderw, lb, rb, null, null);
				TwoPageView.drawBookLeft(g2d, borderColor, borderw, lb, rb, null);
			}
		}

	}
}
