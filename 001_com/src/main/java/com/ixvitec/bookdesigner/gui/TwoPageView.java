package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CoverInfo;
import com.ixvitec.bookdesigner.book.CustomCover;
import com.ixvitec.bookdesigner.book.Jacket;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.enums.EnumPageType;
import com.ixvitec.bookdesigner.util.StretchedImageIcon;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.Shadows;
import com.ixvitec.bookdesigner.util.swing.UI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A class used to display a pair of {@link PagePane}s; i.e. this is an
 * open book.
 */
public class TwoPageView extends JPanel  {
	
	/**
	 * The inset of the {@link PagePane}s within the {@link TwoPageView}.
	 */
	public static final int PAGE_INSET_X = 140;
	
	/**
	 * The inset of the {@link PagePane}s within the {@link TwoPageView}.
	 */
	public static final int PAGE_INSET_Y = 20;
	
	private static final double BORDER_WIDTH_FACTOR = 0.01;
	
	public static final int COVER_LAYER_ID = JLayeredPane.PALETTE_LAYER.intValue() - 5;

	/**
	 * The width of the book shadow.
	 */
	final static int BOOK_SHADOW_WIDTH = 2;

	/**
	 * The radius of the shadow surrounding a page.
	 */
	final static int BOOK_SHADOW_RADIUS = 8;

	/**
	 * The {@link Book} to display.
	 */
	private Book book;

	/**
	 * The left page backing the displayed left (even) page.
	 */
	public final PagePane leftPagePane;


	/**
	 * The right page backing the displayed right (odd) page.
	 */
	public final PagePane rightPagePane;

	/**
	 * Lets the first showPage accept any page number, even one out of range.
	 */
	private boolean hasNeverBeenDisplayed;

	/**
	 * Specifies the current left page being viewed. This value is the
	 * 0-based index of the {@link Page} to display. The default is 0.
	 * 
	 */
	private int leftPageNo = 0;

	/**
	 * Specifies the current right page being viewed.
	 */
	private int rightPageNo = 1;

	/**
	 * The background top {@link Image} of the {@link TwoPageView}. This is an
	 * off screen image generated as the background of the two page view.
	 */
	private BufferedImage backgroundTop;

	/**
	 * The background bottom {@link Image} of the {@link TwoPageView}. This is
	 * an off screen image generated as the background of the two page view.
	 */
	private BufferedImage backgroundBottom;

	/**
	 * The background left {@link Image} of the {@link TwoPageView}. This is an
	 * off screen image generated as the background of the two page view. Note:
	 * this is for the page edge shadow and not the page itself.
	 */
	private BufferedImage backgroundLeft;

	/**
	 * The background right {@link Image} of the {@link TwoPageView}. This is an
	 * off screen image generated as the background of the two page view. Note:
	 * this also includes the page contribution to the shadow of the book.
	 */
	private BufferedImage backgroundRight;

	/**
	 * The background shadow {@link Image} of the {@link TwoPageView}. This is
	 * an off screen image generated as the background of the two page view.
	 * Note: this is the rectangular page shadow alone.
	 */
	private BufferedImage backgroundShadow;

	/**
	 * The shadow for the cover image
	 */
	private BufferedImage backgroundShadowForCover;
	private MouseMotionAdapter photoMouseMovedListener;
	
	/**
	 * These are static, so all TwoPageView instances share one cover toolbar, cover photo label
	 * and current cover.
	 */
	private static CoverPanel coverPanel;
	protected static JLabel coverPhotoLabel;
	private static CoverInfo[] coverList;
	private static CoverInfo currentCover;
	private static Image coverImage; // Book cover image
	private Jacket.Part currentJacketPartView;
	private CustomCover.Part currentCustomCoverPartView;
	private boolean isDraggingPhoto;
	private PageDropTargetToolbar dropToolbarLeft;
	private PageDropTargetToolbar dropToolbarRight;


	


	private CoverPanel createCoverSelectionToolbar(CoverInfo[] coverList) {
		return new CoverPanel(coverList);
	}

	
	/**
	 * Returns null until this view is at least two levels deep in a hierarchy. The page bounds are
	 * offset by the parent's position and, inside an EditBookView, by the height of its page and
	 * customization toolbars.
	 */
	private Rectangle computeCoverBound() {
		Container parent = getParent();
		if (parent == null || parent.getParent() == null) 
			return null;
		
		Rectangle pageBounds = rightPagePane.getBounds();
		Rectangle bounds = computeCoverBoundsFromPageBounds(pageBounds);
		
		int toolbarHeight = 0;
		if (parent instanceof EditBookView) {
			EditBookView editBookView = (EditBookView)parent;
			toolbarHeight = editBookView.getPageToolbarMgr().getHeight() + editBookView.getCustomizationToolbar().getHeight();
		}
		bounds.translate(parent.getX(), parent.getY() + toolbarHeight);
		return bounds;
	}

	public static Rectangle computeCoverBoundsFromPageBounds(Rectangle pageBounds) {
		Rectangle bounds = new Rectangle(pageBounds);
		
		int borderw = borderWidth(bounds.getWidth());
		
		double ratio = pageBounds.getWidth() / pageBounds.getHeight();
		
		// The cover overhangs the page by seven border widths on each side horizontally.
		int growX = 2 * borderw + 5 * borderw;
		// growY keeps the page's aspect ratio: the new height h + 2*growY works out to (w +
		// 2*growX) / ratio. For example, a 400x500 page with borderw 4 gives growX 28 and growY
		// 35, so the cover is 456x570, still 0.8.
		int growY = (int) Math.round((bounds.getWidth() + growX - ratio * bounds.getHeight()) / ratio);
		bounds.grow(growX, growY);
		
		bounds.translate(0, borderw);
		// Combined with the line above, a borderw of 4 shifts the cover 8 px left and 5 px down (4
		// plus round(0.8) = 1).
		bounds.translate(-Math.round((float)(borderw * 2)), (int) Math.round(borderw *0.2));
		
		return bounds;
	}


	/**
	 * Returns the book border width
	 * @param pagePaneWidth the page pane width
	 * @return the book border width
	 */
	public static int borderWidth(double pagePaneWidth) {
		return (int) (pagePaneWidth * BORDER_WIDTH_FACTOR);
	}

	
	/**
	 * Places the cover toolbar left of the closed cover, centred between a 24 px margin and the
	 * cover's left edge: a cover at x 300 with a 200 px panel gives x 62. The chooser dialog opens
	 * on its own only once per new project with a custom cover.
	 */
	private void showCoverToolbar(Rectangle coverImageBounds, Jacket.Part currentJacketPartView, CustomCover.Part currentCustomCoverPartView) {
		boolean jacketStatus = (book != null && book.isJacket());
		boolean customCoverStatus = (book != null && book.isCustomCover());
		
		
		
		// If the view is no taller than the panel, half the height difference is not positive, so
		// the panel sits 20 px below the view's top.
		coverPanel.showToolbar((coverImageBounds.x - 24 - coverPanel.getWidth()) / 2 + 24,
								getHeight() > coverPanel.getHeight() 
								? getY() + 20 + (getHeight() - coverPanel.getHeight()) / 2  
								: getY() + Math.max(20, (getHeight() - coverPanel.getHeight()) / 2), 
								
								jacketStatus, customCoverStatus, currentJacketPartView, currentCustomCoverPartView);
		MainWindow.dndLayeredPane.add(coverPanel.mainPanel, COVER_LAYER_ID, 0);
		if (customCoverStatus && MainWindow.isNewProject() && !coverPanel.didShowChooseCoverDialog() )
			coverPanel.chooseCoverDesign(false);
	}

	private void addCoverPhotoOnTop(Image coverImage) {

		Rectangle bounds = computeCoverBound();
		if (bounds != null) {
			coverPhotoLabel = new JLabel();
			StretchedImageIcon imageIcon = new StretchedImageIcon(coverImage, coverPhotoLabel, null, null);
			coverPhotoLabel.setIcon(imageIcon);
			coverPhotoLabel.setBounds(bounds);

			// Remove cover picture previously showed if any
			removeCoverPhotoOnTop();
			// Reset after the old label is gone so paintComponent rebuilds the cover shadow for
			// the new label's size.
			backgroundShadowForCover = null;
			MainWindow.dndLayeredPane.add(coverPhotoLabel, COVER_LAYER_ID, 0);
		}
	}


	private boolean isJacketOn() {
		return book != null ? book.isJacket() : false;
	}


	private boolean isCustomCoverOn() {
		return book != null? book.isCustomCover(): false;
	}
	
	public void setBookColor(CoverInfo coverInfo, Jacket.Part jacketpart, CustomCover.Part customCoverPart) {

		// reset background images so they are regenerated
		backgroundTop = null;
		backgroundBottom = null;
		backgroundLeft = null;
		backgroundRight = null;
		backgroundShadow = null;
		backgroundShadowForCover = null;

		// Update the cover color
		if ((coverInfo != currentCover) || (coverImage == null)) {
			// The panes are still null when the constructor calls this, so the colour is pushed
			// only once they exist. The null-to-first-cover fallback sits inside this check, so it
			// applies only when both panes exist.
			if (leftPagePane != null && rightPagePane != null) {
				if (coverInfo == null) 
					coverInfo = CoverInfo.COVER_LIST[0];
				
			
				leftPagePane.setBookColor(coverInfo.colorIcon);
				rightPagePane.setBookColor(coverInfo.colorIcon);
			}
		}

		currentCover = coverInfo;
		// -2 marks the closed-cover view. A missing custom cover part falls back to the last
		// viewed part, then to front; a null jacket part just re-fits the pane to its current
		// page.
		if (leftPageNo == -2) {
			if (coverInfo.isCustomCover()) {
				if (coverInfo.isCustomCover() && customCoverPart == null)
					customCoverPart = (currentCustomCoverPartView != null) ? currentCustomCoverPartView : CustomCover.Part.front;
				if (customCoverPart == CustomCover.Part.front || customCoverPart == CustomCover.Part.back) {
					makePagePaneFitJacketFrontBack(book.getCustomCoverPage(customCoverPart));
				} else if (customCoverPart == CustomCover.Part.spine) {
					makePagePaneFitSpine(book.getCustomCoverPage(customCoverPart));
				} else {
					checkPagePaneSize();
				}				
			} else if (jacketpart == Jacket.Part.front || jacketpart == Jacket.Part.back) {
				makePagePaneFitJacketFrontBack(book.getJacketPage(jacketpart));
			} else if (jacketpart == Jacket.Part.front_flap || jacketpart == Jacket.Part.back_flap) {
				makePagePaneFitFlap(book.getJacketPage(jacketpart));
			} else if (jacketpart == Jacket.Part.spine) {
				makePagePaneFitSpine(book.getJacketPage(jacketpart));
			} else {
				checkPagePaneSize();
			}
			
			displayCloseCover(coverInfo, jacketpart, customCoverPart);
			
		} 
		
		repaint();
	}

	public void changeCover(CoverInfo cover, Jacket.Part jacketPart, CustomCover.Part customCoverPart) {
		if (coverPanel != null)
			coverPanel.change(cover, jacketPart, customCoverPart);
	}
	
	private void displayCloseCover(CoverInfo coverInfo, Jacket.Part jacketpart, CustomCover.Part customCoverPart) {
		
		// The chosen part is remembered so later calls with a null part reopen it. Jacket and
		// custom cover parts are shown in the right pane itself, so any cover photo overlay is
		// removed.
		if (isJacketOn()) {
			if (jacketpart != null)
				currentJacketPartView = jacketpart;
			else {
				jacketpart = (currentJacketPartView != null) ? currentJacketPartView : Jacket.Part.front;
			}

			Page jacketPage = book.getJacketPage(jacketpart);
			checkPagePaneSize(jacketPage);
			rightPagePane.setCoverPage(EnumPageType.FRONT_COVER_CLOSE, jacketPage);
			rightPagePane.validate();
			removeCoverPhotoOnTop();
		} else if (isCustomCoverOn()) {
			if (customCoverPart != null)
				currentCustomCoverPartView = customCoverPart;
			else {
				customCoverPart = (currentCustomCoverPartView != null) ? currentCustomCoverPartView : CustomCover.Part.front;
			}
		
			Page customCoverPage = book.getCustomCoverPage(customCoverPart);
			checkPagePaneSize(customCoverPage);
			rightPagePane.setCoverPage(EnumPageType.FRONT_COVER_CLOSE, customCoverPage);
			rightPagePane.validate();
			removeCoverPhotoOnTop();
		} else {
			
			// A plain cover shows page 1 in the right pane, with the cover image laid over it on
			// the layered pane.
			rightPagePane.setCoverPage(EnumPageType.FRONT_COVER_CLOSE, book.getPage(1));
			coverImage = Application.getImageResource(coverInfo.coverImage, "png");
			if (coverImage != null) {
				addCoverPhotoOnTop(coverImage);
			}
		}
		
		// The toolbar is shown after the layer was cleared above, so it survives; showing it first
		// would remove it together with the cover photo.
		Rectangle bounds = computeCoverBound();
		if (bounds != null) {
			showCoverToolbar(bounds, currentJacketPartView, currentCustomCoverPartView);
		}
		
		
	}

	private void checkPagePaneSize() {
		checkPagePaneSize(rightPagePane.getPage());
		
	}

	/**
	 * Page numbers above 0 are regular pages; the others are cover parts. With no jacket or custom
	 * cover, a width/height ratio under 0.1 counts as a spine and under 0.25 as a flap; anything
	 * wider leaves the size unchanged. With a jacket or custom cover on, every such part is fitted
	 * as front or back.
	 */
	private void checkPagePaneSize(Page rightPage) {
		if (rightPage != null) {
			int pagewidth = rightPage.getWidth();
			int pageheight = rightPage.getHeight();
			rightPagePane.getSize();
			if (rightPage.getPageNumber() > 0) {
				makePagePaneFitPage(rightPage.getWidth(), rightPage.getHeight());
			} else if (!isJacketOn() && !isCustomCoverOn()){
				double ratio = (double) pagewidth / pageheight;
				if (ratio < 0.1) {
					makePagePaneFitSpine(rightPage);
				} else if (ratio < 0.25) {
					makePagePaneFitFlap(rightPage);
				}
			} else {
				makePagePaneFitJacketFrontBack(rightPage);
			}
		}
		
	}

	private void makePagePaneFitPage(double width, double height) {
		double ratio = width / height;
		setPagesSize(getPreferredSize(), ratio);
	}


	private void makePagePaneFitJacketFrontBack(Page page) {
		double ratio = (double) page.getWidth() / page.getHeight();
		setPagesSize(getPreferredSize(), ratio);		
	}

	/**
	 * Only the right pane is resized; its location stays. The height follows the book's page ratio
	 * over half the inset width, and Jacket.getFlapWidth gives the width.
	 */
	private void makePagePaneFitFlap(Page page) {
		double ratio = (double) book.getDimension().getWidth() / book.getDimension().getHeight();
		Dimension twoPagesDim = getPreferredSize();
		int bookpagewidth = (twoPagesDim.width - PAGE_INSET_X);
		bookpagewidth = bookpagewidth / 2;
		int pageheight = (int)(bookpagewidth / ratio);
	
		int flapWidth = Jacket.getFlapWidth(bookpagewidth);
		rightPagePane.setSize(flapWidth, pageheight);
		validate();	
	}

	/**
	 * Same as the flap case but with the spine width.
	 */
	private void makePagePaneFitSpine(Page page) {
		double ratio = (double) book.getDimension().getWidth() / book.getDimension().getHeight();
		Dimension twoPagesDim = getPreferredSize();
		int bookpagewidth = (twoPagesDim.width - PAGE_INSET_X);
		bookpagewidth = bookpagewidth / 2;
		int pageheight = (int)(bookpagewidth / ratio);
		int spineWidth = Jacket.getSpineWidth(bookpagewidth);
		rightPagePane.setSize(spineWidth, pageheight);
		validate();
		
	}
	
	/**
	 * Sizes the panes from the preferred size but centres them using the actual size. The +1 on x
	 * and width makes the panes overlap by one pixel at the spine.
	 */
	protected void setPagesSize(Dimension twoPagesDim, double ratio) {
		int pageToolbarHeight = 0;
		if (getParent() instanceof EditBookView) {
			pageToolbarHeight = ((EditBookView)getParent()).getPageToolbarMgr().getHeight();
		}
		
		// r is the aspect ratio of one page slot: half the width left after the 140 px inset, over
		// the height left after the 20 px inset and the page toolbar. If the slot is wider than
		// the page, height limits. For example, a 1000x600 preferred size with no toolbar gives r
		// = 860/580/2 ≈ 0.74, so a 0.8 page is width-bound at 430x537.
		double r = ((double) (twoPagesDim.width - PAGE_INSET_X)) / (twoPagesDim.height - PAGE_INSET_Y - pageToolbarHeight) / 2;
		double pageheight, pagewidth;
		if (r > ratio) {
			// Use height
			pageheight = twoPagesDim.height - PAGE_INSET_Y - pageToolbarHeight;
			pagewidth = pageheight * ratio;
		} else {
			// Use width
			pagewidth = (twoPagesDim.width - PAGE_INSET_X) / 2.0;
			pageheight = (pagewidth) / ratio;
		}
		double leftx = (getWidth() - 2 * pagewidth) / 2;
		double rightx = leftx + pagewidth;
		// Centres the pages vertically in the space below the page toolbar.
		double y = (getHeight() - pageheight - PAGE_INSET_Y + pageToolbarHeight) / 2;
		
		leftPagePane.setBounds((int)(leftx + 1),  (int)(y + 1), (int)(pagewidth + 1), (int)(pageheight));
		rightPagePane.setBounds((int)(rightx + 1), (int)(y + 1), (int)(pagewidth + 1), (int)(pageheight));
		validate();
	}

	private void makeLeft(int height, int borderw, Color borderColor, Rectangle lb, Rectangle rb, boolean drawCover, BufferedImage leftCustomCoverImage) {
		// The image is borderw+1 wide and as tall as the page bottom plus one. paintComponent
		// compares that height to detect a resize, so both must change together. The translation
		// assumes lb.y equals rb.y, which setPagesSize keeps.
		int w = borderw+1;
		int h = lb.y + lb.height + 1;

		// if width or height are invalid
		if (w <= 0 || h <= 0) 
			return;

		// create offscreen image
		backgroundLeft = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D offg2 = backgroundLeft.createGraphics();

		// draw color rectangle
		offg2.translate(-lb.x, -rb.y);
		drawLeft(offg2, borderw, borderColor, lb, rb, drawCover, leftCustomCoverImage);
		offg2.dispose();
		
		if (book.isCustomCover()) {
			backgroundLeft = Drawing.flipImageHorizontally(backgroundLeft);
		}

	}

	private void makeBottom(int width, int height, int borderw, Color borderColor, Rectangle lb, Rectangle rb, boolean drawCover, 
			BufferedImage leftCustomCoverImage, BufferedImage rightCustomCoverImage) {
		int h = borderw+1;

		// if width or height are invalid
		if (width <= 0 || h <= 0)
			return;

		// create offscreen image
		backgroundBottom = new BufferedImage(width, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D offg2 = backgroundBottom.createGraphics();

		// draw picture, color etc..
		offg2.translate(0, -rb.y - rb.height + borderw);
		drawBottom(offg2, borderw, borderColor, lb, rb, drawCover, leftCustomCoverImage, rightCustomCoverImage);
		offg2.dispose();
		
		if (book.isCustomCover()) {
			backgroundBottom = Drawing.flipImageVertically(backgroundBottom);
		}
	}

	private void makeTop(int width, int height, int borderw, Color borderColor, Rectangle lb, Rectangle rb, boolean drawCover, 
			BufferedImage leftCustomCoverImage, BufferedImage rightCustomCoverImage) {
		
		int h;
		if (book.isCustomCover()) {
			h = borderw+1;
		} else {
			h = rb.y + borderw;
		}
		
		// if width or height are invalid
		if (width <= 0 || h <= 0)
			return;

		// create offscreen image
		backgroundTop = new BufferedImage(width, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D offg2 = backgroundTop.createGraphics();

		// draw picture, color etc..
		if (book.isCustomCover()) {
			offg2.translate(0, -rb.y);
		}
		drawTop(offg2, width, height, borderw, borderColor, lb, rb, drawCover, leftCustomCoverImage, rightCustomCoverImage);
		offg2.dispose();
		
		if (book.isCustomCover()) {
			backgroundTop = Drawing.flipImageVertically(backgroundTop);
		}
	}

	private void makeRight(int width, int height, int borderw, Color borderColor, Rectangle lb, Rectangle rb, boolean drawCover, BufferedImage rightCustomCoverImage) {
		int w  = borderw + 1;
		int h = rb.y + rb.height + 1;
		if (w <= 0 || h <= 0)
			return;

		// create offscreen image
		backgroundRight = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D offg2 = backgroundRight.createGraphics();

		// draw color rectangle
		offg2.translate(-rb.x - rb.width + borderw, -rb.y);
		drawRight(offg2, borderw, borderColor, lb, rb, drawCover, rightCustomCoverImage);

		offg2.dispose();
		
		if (book.isCustomCover()) {
			backgroundRight = Drawing.flipImageHorizontally(backgroundRight);
		}
		
	}


	private void makeShadowForBook(int borderw, Rectangle lb, Rectangle rb) {

		// The grown panes overlap by about 2*borderw at the spine, which is subtracted. For
		// example, 408-wide grown panes with borderw 4 give 824, including the 16 px blur margin.
		int w = lb.width + rb.width - 2 * borderw + 2 * BOOK_SHADOW_RADIUS;
		int h = lb.height + 2 * BOOK_SHADOW_RADIUS;

		// if width or height are invalid
		if (w <= 0 || h <= 0) 
			return;

		// create offscreen image
		backgroundShadow = Shadows.createShadowFrame(w, h, BOOK_SHADOW_RADIUS, BOOK_SHADOW_WIDTH);
	}	
	
	private void makeShadowForCover() {
		if (coverPhotoLabel != null) {
			int w = coverPhotoLabel.getWidth() + 2 * BOOK_SHADOW_RADIUS;
			int h = coverPhotoLabel.getHeight() + 2 * BOOK_SHADOW_RADIUS;

			// if width or height are invalid
			if (w <= 0 || h <= 0) 
				return;

			// create offscreen image
			backgroundShadowForCover = Shadows.createShadowFrame(w, h, BOOK_SHADOW_RADIUS, BOOK_SHADOW_WIDTH);
		}
	}	


	private void drawRight(Graphics2D g2d, int borderw, Color borderColor, Rectangle lb, Rectangle rb, boolean drawCover, BufferedImage rightCustomCoverImage) {
		if (drawCover) {
			drawBookRight(g2d, borderColor, borderw, lb, rb, rightCustomCoverImage);
			
		} 
	}

	/**
	 * This is static so other views can draw the same edge; it reads the shared currentCover,
	 * which must already be set.
	 */
	public static void drawBookRight(Graphics2D g2d, Color borderColor,
			int borderw, Rectangle lb, Rectangle rb, BufferedImage rightCustomCoverImage) {
		if (rightCustomCoverImage != null) {
			g2d.drawImage(rightCustomCoverImage, rb.x, rb.y, rb.width + 1, rb.height + 1, null);
			g2d.setColor(Color.LIGHT_GRAY);
			g2d.drawLine(rb.x + rb.width, lb.y + borderw, rb.x + rb.width, lb.y + lb.height - borderw);
			
		} else {
			// Draw the page shadow
			g2d.setPaint(currentCover.colorIcon); 
			g2d.fillRect(rb.x+rb.width - 1 * borderw, lb.y, borderw, lb.height - borderw);
	
			// Draw the border (its the page outline actually)
			g2d.setPaint(borderColor);
			g2d.drawLine(rb.x + rb.width, lb.y, rb.x + rb.width, lb.y + lb.height-1);
		}
	}

	private void drawLeft(Graphics2D g2d, int borderw, Color borderColor, Rectangle lb, Rectangle rb, boolean drawCover, BufferedImage leftCustomCoverImage) {
		if (drawCover) {
			drawBookLeft(g2d, borderColor, borderw, lb, rb, leftCustomCoverImage);
		} 
	}

	public static void drawBookLeft(Graphics2D g2d, Color borderColor, 	int borderw, Rectangle lb, Rectangle rb, BufferedImage leftCustomCoverImage) {
		if (leftCustomCoverImage != null) {
			g2d.drawImage(leftCustomCoverImage, lb.x, lb.y, lb.width + 1, lb.height + 1, null);
			g2d.setColor(Color.LIGHT_GRAY);
			g2d.drawLine(lb.x + 1, lb.y + borderw, lb.x + 1, lb.y + lb.height - borderw);
			g2d.drawLine(lb.x, lb.y + lb.height - borderw, lb.x + 1, lb.y + lb.height - borderw);
			g2d.drawLine(lb.x + 1, lb.y + borderw - 1, lb.x - 2, lb.y + borderw - 1 );
		} else {
			g2d.setPaint(currentCover.colorIcon);                                         
			g2d.fillRect(lb.x, lb.y + 1, borderw, lb.height - borderw); 

			// Draw the border (its the page outline actually)
			g2d.setPaint(borderColor);
			g2d.drawLine(lb.x, lb.y + 1, lb.x, lb.y + lb.height-1);
		}
	}

	private void drawBottom(Graphics2D g2d, int borderw, Color borderColor, Rectangle lb, Rectangle rb, boolean drawCover, BufferedImage leftCustomCoverImage,
								BufferedImage rightCustomCoverImage) {
		if (drawCover) {
			drawBookBottom(g2d, borderColor, borderw, lb, rb, leftCustomCoverImage, rightCustomCoverImage);
		}
	}

	public static void drawBookBottom(Graphics2D g2d, Color borderColor, int borderw, Rectangle lb, Rectangle rb, BufferedImage leftCustomCoverImage,
								BufferedImage rightCustomCoverImage) {
		
		
		
		// Spine shading along the bottom: the cover colour darkens toward rb.x + borderw, then
		// brightens again over the next 4*borderw.
		g2d.setPaint(new GradientPaint(rb.x - 3 * borderw, rb.y + rb.height - borderw,
				currentCover.colorIcon, rb.x - 3 * borderw + 4 * borderw,rb.y + rb.height - borderw,Color.darkGray));
		g2d.fillRect(rb.x - 3 * borderw + 1, rb.y + rb.height - borderw, 4 * borderw, borderw + 1);
		g2d.setPaint(new GradientPaint(rb.x + borderw, rb.y + rb.height - borderw, Color.darkGray, rb.x + 5 * borderw,rb.y + rb.height - borderw,currentCover.colorIcon));
		g2d.fillRect(rb.x + borderw + 1, rb.y + rb.height - borderw, 4 * borderw, borderw + 1);
		
		if (leftCustomCoverImage != null) {
			g2d.drawImage(leftCustomCoverImage, lb.x + borderw, lb.y, lb.width - borderw - 1, lb.height + 1, null);
			g2d.drawImage(rightCustomCoverImage, rb.x + borderw, rb.y, rb.width - borderw - 1, rb.height + 1, null);
			g2d.setColor(Color.LIGHT_GRAY);
			g2d.drawLine(lb.x + borderw, lb.y + lb.height, lb.x + lb.width - borderw, lb.y + lb.height);
			g2d.drawLine(rb.x + borderw, rb.y + rb.height, rb.x + rb.width - borderw, rb.y + rb.height);
		} else {
		
		
			// Draw the page shadow -- the main rectangle.
			g2d.setPaint(currentCover.colorIcon);                                         
			g2d.fillRect(lb.x, lb.y + lb.height - borderw, lb.width - 2 * borderw + 1, borderw);                             
			g2d.setPaint(currentCover.colorIcon);
			g2d.fillRect(rb.x + 2 * borderw, rb.y + rb.height - borderw, rb.width - 2 * borderw, borderw);

			// Draw the border (its the page outline actually)
			g2d.setPaint(borderColor);
			g2d.drawLine(lb.x, lb.y + lb.height, lb.x + lb.width - 2 * borderw, lb.y + lb.height);
			g2d.drawLine(rb.x + 2 * borderw, rb.y + rb.height, rb.x + rb.width, rb.y + rb.height);
		}
		
	}

	private void drawTop(Graphics2D g2d, int width, int height, int borderw, Color borderColor, Rectangle lb, Rectangle rb, boolean drawCover,
			BufferedImage leftCustomCoverImage, BufferedImage rightCustomCoverImage) {
		// Fill with transparency
		g2d.setColor(new Color(0,0,0,0));
		g2d.fillRect(0, 0, width, rb.y);

		if (drawCover) { 
			drawBookTop(g2d, borderColor, borderw, lb, rb, leftCustomCoverImage, rightCustomCoverImage);
		} 
	}

	public static void drawBookTop(Graphics2D g2d, Color borderColor, int borderw, Rectangle lb, Rectangle rb, BufferedImage leftCustomCoverImage,
			BufferedImage rightCustomCoverImage) {
		if (leftCustomCoverImage != null) {
			g2d.drawImage(leftCustomCoverImage, lb.x + borderw + 1, lb.y , lb.width - borderw, lb.height, null);
			g2d.drawImage(rightCustomCoverImage, rb.x + borderw + 1, rb.y , rb.width - borderw, rb.height, null);
			g2d.setColor(Color.LIGHT_GRAY);
			g2d.drawLine(lb.x + borderw, lb.y + 1, lb.x + lb.width - borderw, lb.y + 1);
			g2d.drawLine(rb.x + borderw, rb.y + 1, rb.x + rb.width - borderw, rb.y + 1);
			g2d.drawLine(rb.x + rb.width - borderw, rb.y + 1, rb.x + rb.width - borderw, rb.y);
		} else {
		
		
			// Draw page shadow -- the main rectangle.
			g2d.setPaint(new GradientPaint(rb.x - 2 * borderw, rb.y,currentCover.colorIcon,rb.x , rb.y,Color.darkGray));		
			// This is the raised band over the spine. It starts int(1.15*borderw) above the page
			// top and is int(2.25*borderw) tall: 4 and 9 px for borderw 4.
			g2d.fillRect(rb.x - 2 * borderw + 1, rb.y - (int)(1.15 * borderw), 3 * borderw, (int)(2.25 * borderw));                     
			
			g2d.setPaint(new GradientPaint(rb.x + borderw, rb.y, Color.darkGray, rb.x + 5 * borderw,rb.y,currentCover.colorIcon));
			g2d.fillRect(rb.x + borderw + 1, rb.y - (int)(1.15 * borderw), 3 * borderw, (int)(2.25 * borderw));

			//// DRAW TOP BORDER (cover top extended border)
			g2d.setPaint(borderColor);
			g2d.drawLine(rb.x - 2 * borderw, rb.y - (int)(1.15 * borderw), rb.x + 4 * borderw, rb.y- (int)(1.15 * borderw));     

			g2d.drawLine(rb.x - 2 * borderw, rb.y - (int)(1.15 * borderw), rb.x - 2 * borderw, rb.y);     
			g2d.drawLine(rb.x + 4 * borderw, rb.y - (int)(1.15 * borderw), rb.x + 4 * borderw, rb.y);     

			g2d.drawLine(rb.x - 2 * borderw, rb.y - (int)(1.15 * borderw), rb.x - 1 * borderw, rb.y);     
			g2d.drawLine(rb.x + 4 * borderw, rb.y - (int)(1.15 * borderw), rb.x + 3 * borderw, rb.y );     

			// Draw page shadow -- the main rectangle.
			g2d.setPaint(currentCover.colorIcon);                                         
			g2d.fillRect(lb.x, lb.y + 1, lb.width - 2 * borderw, borderw - 1);

			// Draw the border (its the page outline actually)
			g2d.setPaint(borderColor);
			g2d.drawLine(lb.x, lb.y, lb.x + lb.width - 3 * borderw, lb.y);
			
			g2d.setPaint(currentCover.colorIcon);
			g2d.fillRect(rb.x + 2 * borderw, rb.y + 1, rb.width - 2 * borderw, borderw - 1);
			g2d.setPaint(borderColor);
			g2d.drawLine(rb.x + 3 * borderw, rb.y, rb.x + rb.width, rb.y);
		}
	}

	/**
	 * Create a {@link TwoPageView} to display a user's {@link Book}.
	 */
	public TwoPageView() {
		hasNeverBeenDisplayed = true;
		setLayout(null);

		coverList = CoverInfo.COVER_LIST;
		// The first view builds the shared cover panel; each new view resets its dialog flag.
		if (coverPanel == null) 
			coverPanel = createCoverSelectionToolbar(coverList);
		coverPanel.setDidShowChooseCoverDialog(false);
		
		// Set a default cover photo at index 0
		setBookColor(coverList[0], null, null);

		// Relies on setBookColor above having set the static currentCover. leftPageNo is still 0
		// at that point, so the closed-cover branch does not run.
		leftPagePane = new PagePane(currentCover.colorIcon, true);
		rightPagePane = new PagePane(currentCover.colorIcon, true);

		// visual hierarchy seems to be top to bottom, i.e all children of this
		// component are behind @see PagePane
		add(leftPagePane);
		add(rightPagePane);

		// so the background shadows etc. are copied onto this panel
		UI.setOpaqueOnAllChildComponents(this, false);
	}

	/**	
	 * Set the {@link Book} whose pages to display.
	 * 
	 * @param book
	 *            the {@link Book} to display
	 */
	public void setBook(Book book) {
		// Setting the same book again does nothing. When choosing the initial part, a custom cover
		// takes precedence over a jacket.
		if (this.book != book) {
			this.book = book;	
			
			if (this.book != null) {
				
				com.ixvitec.bookdesigner.book.Dimension bookDimension = book.getDimension();
				makePagePaneFitPage(bookDimension.getWidth(), bookDimension.getHeight());
				 
				CoverInfo cover = CoverInfo.getCoverForId(book.getCover());
				if (book.isCustomCover()) {
					changeCover(cover, null, CustomCover.Part.front);	
				} else if (book.isJacket()) {
					changeCover(cover, Jacket.Part.front, null);
				} else {
					changeCover(cover, null, null);
				}
			}
		}
		
	}

	public static CoverInfo getCurrentCover() {
		return currentCover;
	}
	
	public static void removeCoverPhotoOnTop() {
		// Remove cover picture previously showed if any
		JLayeredPane dndLayeredPane = MainWindow.dndLayeredPane;
		if (dndLayeredPane != null) {
			// This clears every component in the cover layer, not just the photo label, so the
			// cover toolbar panel added by showCoverToolbar goes too.
			Component[] comps = dndLayeredPane.getComponentsInLayer(TwoPageView.COVER_LAYER_ID);
			for (int i = comps.length; --i >= 0;) {
				dndLayeredPane.remove(comps[i]);
			}
			dndLayeredPane.repaint();
		}
	}	

	/**
	 * Show the pair of {@link Page}s starting at the <b>even</b> page number
	 * provided. In the event that page is out-of-range, no action is performed.
	 * 
	 * @param leftPageNo
	 *            the 0-based even numbered {@link Page} number
	 * @return the requested page number
	 */
	public int showPage(int leftPageNo) {
		if (book == null) {
			leftPagePane.setVisible(false);
			rightPagePane.setVisible(false);
			return leftPageNo;
		}

		if (leftPagePane.getSize().width == 0) {
			Utilities.print("*** TwoPageView - can't display pages because size(0,0) ***");
		}

		// -2 is the closed-cover view: both numbers become -2 and the left pane is hidden.
		if (leftPageNo == -2) {
			
			this.leftPageNo = -2;
			this.rightPageNo = -2;
			leftPagePane.setVisible(false);	
			setBookColor(currentCover, null, null);
			repaint();
			return leftPageNo;
		}
			
			
		removeCoverPhotoOnTop();
		
		leftPagePane.setVisible(true);
		int pageCount = book.getPageCount();
		// The upper bound is inclusive, so pageCount itself is accepted. A rejected number leaves
		// the view unchanged but is still returned.
		if (leftPageNo >= 0 && leftPageNo <= pageCount || hasNeverBeenDisplayed) {
			this.leftPageNo = leftPageNo;
			hasNeverBeenDisplayed = false;
			
			// Check for front cover special case
			if (leftPageNo == 0) {
				EnumPageType coverType = EnumPageType.FRONT_COVER_OPEN_PLAIN;
				if (book.isCoverWithWindow()) {
					coverType = EnumPageType.FRONT_COVER_OPEN_DIECUT;
				}
				leftPagePane.setCoverPage(coverType, null);
			} else if (leftPageNo > 0 && leftPageNo <= pageCount) {
				Page page = book.getPage(leftPageNo);
				leftPagePane.setPage(page);
			}

			// We are interested in the right page
			rightPageNo = leftPageNo + 1;
			if (rightPageNo > 0 && rightPageNo <= pageCount) {
				Page page = book.getPage(rightPageNo);
				checkPagePaneSize(page);
				rightPagePane.setPage(page);
			} else {
				// -1 marks the back cover shown open in the right pane when no page follows.
				rightPageNo = -1;
				checkPagePaneSize();
				rightPagePane.setCoverPage(EnumPageType.BACK_COVER_OPEN, null);
			}
			repaint();
		}
		return leftPageNo;
	}

	/**
	 * Update the specified page if it is currently displayed, on the left
	 * or the right {@link PagePane}.
	 * 
	 * @param pageno
	 *            the page to update
	 * 
	 */
	public boolean updatePage(Integer pageno) {
		return updatePage(pageno , true);
	}
	
	/**
	 * pageno is unboxed, so it must not be null. Returns false when the page is not displayed.
	 */
	public boolean updatePage(Integer pageno, boolean animateTransition) {
		if (book == null) {
			return false; // Sanity check

		}
		int no = pageno.intValue();
		
		// Each branch also refreshes the facing page so both sides of the spread stay in step; a
		// right number of -1 or -2 has no page to refresh.
		if (no == leftPageNo) {
			boolean res = true;
			res &= leftPagePane.updatePage(book.getPage(no), animateTransition);
			if (rightPageNo != -1 && rightPageNo != -2) {
				res &= rightPagePane.updatePage(book.getPage(no + 1), animateTransition);
			}
			return res;
		} else if (no != -1 && no == rightPageNo) {
			boolean res = true;
			res &= rightPagePane.updatePage(book.getPage(no), animateTransition);
			if (leftPageNo != -2) {
				res &= leftPagePane.updatePage(book.getPage(no - 1), animateTransition);
			}
			return res;
		} else 	if (rightPageNo == -2) {
			if (no == 1) {
				rightPagePane.setCoverPage(EnumPageType.FRONT_COVER_CLOSE, book.getPage(1));
				return true;
			} else {
				return rightPagePane.updatePage(book.getPage(no), animateTransition);
			}
		}
		return false;
	}

	/**
	 * Get the current (left) page number.
	 * 
	 * @return the current even 0-based page number
	 */
	public int getCurrentPageNo() {
		return leftPageNo;
	}

	/**
	 * Advance to the next two {@link Page}s. @see {@link #showPage(int)}.
	 * 
	 * @return the current page number
	 */
	public int goToNextPage() {
		int numberOfPages = book.getPageCount();
		// Allows leftPageNo + 2 to equal the page count, which shows that page with the back cover
		// on the right.
		if (leftPageNo + 2 <= numberOfPages) {
			showPage(leftPageNo + 2);
		}
		return leftPageNo;
	}

	/**
	 * Advance to the previous two {@link Page}s. @see {@link #showPage(int)}.
	 * 
	 * @return the current page number
	 */
	public int goToPreviousPage() {
		// From 0 this steps to -2, the closed cover; from -2 it does nothing.
		if (leftPageNo - 2 >= 0 || leftPageNo - 2 == -2) {
			showPage(leftPageNo - 2);
		}
		return leftPageNo;
	}

	/**
	 * Reset the mouse over flags on the {@link PagePane}s.
	 */
	public void resetMouseOverFlags() {

		if (leftPagePane != null) {
			leftPagePane.mouseOverPage(false);
		}

		if (rightPagePane != null) {
			rightPagePane.mouseOverPage(false);
		}
	}



	/**
	 * Get the position at which the left page toolbar of given <code>size</code> should be placed.
	 * Think of "left" in relation to the position of the book on the screen (not to its spine).
	 * 
	 * @param toolbarSize the size of the toolbar
	 * @return the best placement
	 */
	public Point getLeftPageToolbarLocation(Dimension toolbarSize) {
		int borderw = borderWidth(leftPagePane.getWidth());
		Point pos = new Point(leftPagePane.getX() - borderw, 
									getPageToolbarY(leftPagePane, toolbarSize, borderw));
		return pos;			
	}

	/** 
	 * Get the position at which the right page toolbar of given <code>size</code> should be placed.
	 * Think of "right" in relation to the position of the book on the screen (not to its spine).
	 * 
	 * @param toolbarSize the size of the toolbar
	 * @return the best location
	 */
	public Point getRightPageToolbarLocation(Dimension toolbarSize) {
		int borderw = borderWidth(leftPagePane.getWidth());
		Point pos = new Point(rightPagePane.getX() + rightPagePane.getWidth() - toolbarSize.width + borderw, 
									getPageToolbarY(rightPagePane, toolbarSize, borderw));
		return pos;
	}

	public boolean showCenterPageToolbar(Dimension toolbarSize) {
		// The centre toolbar is shown only when it is narrower than one page.
		return (toolbarSize.getWidth() < leftPagePane.getWidth());
	}

	/** 
	 * Get the position at which the center page toolbar of given <code>size</code> should be placed.
	 * 
	 * @param centerToolbarSize the size of the toolbar
	 * @return the best location
	 */
	public Point getCenterPageToolbarLocation(Dimension toolbarSize, Dimension centerToolbarSize) {
		int borderw = borderWidth(leftPagePane.getWidth());
		int toolbarY = getPageToolbarY(rightPagePane, toolbarSize, borderw);
		// Centred horizontally on the spine (the right pane's left edge) and vertically on the row
		// of page toolbars.
		Point pos = new Point(rightPagePane.getX() - centerToolbarSize.width / 2,
						(int)(toolbarY + (toolbarSize.getHeight() - centerToolbarSize.getHeight()) / 2));
		return pos;
	}


	private int getPageToolbarY(PagePane pagePane, Dimension toolbarSize, int borderw) {
		// Leaves 1 px, the border width and 3 px of edge shadow between the toolbar and the page
		// top.
		return pagePane.getY() - toolbarSize.height - 1 - borderw - 3/*edge shadow */;
	}

	public boolean isCurrentLeftPage(PagePane page) {
		return page == leftPagePane;
	}
	
	public boolean isCurrentRightPage(PagePane page) {
		return page == rightPagePane;
	}

	/**
	 * Returns null when the page is on neither side.
	 */
	public PageElementUI getPageElementUI(int pageNumber, int elementId) {
		if (leftPageNo == pageNumber) {
			return leftPagePane.getPageElementUI(pageNumber, elementId);
		} else if (rightPageNo == pageNumber) {
			return rightPagePane.getPageElementUI(pageNumber, elementId);
			
		} else {
			return null;
		}
	}
	


	/**
	 * Paint method. The JComponent paint method is overridden so we can 
	 * properly render our images rather then using local BufferedImage
	 * methods.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;	
		if (book == null) {
			g2d.setPaint(Drawing.getBackgroundPaint());
			g2d.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		
		boolean isDrawJacket = leftPageNo == -2 && isJacketOn();
		boolean isDrawCustomCover = leftPageNo == -2 && isCustomCoverOn();
		int width = getWidth();
		int height = getHeight();
		Color borderColor = currentCover.colorIcon.darker();
		
		Rectangle lb = leftPagePane.getBounds();
		Rectangle rb = rightPagePane.getBounds();
		
		int borderw = borderWidth(lb.width);

		// if a jacket or custom cover is drawn, dont grow background box
		if (!isDrawJacket && !isDrawCustomCover) {
			lb.grow(borderw, borderw);
			rb.grow(borderw, borderw);
		}


		try {
			// Only generate these images as necessary!
			final boolean resized = ((backgroundTop == null) || (backgroundBottom == null)
					|| (backgroundRight == null) || (backgroundLeft == null) || (backgroundShadow == null)
					|| (backgroundTop.getWidth() != width) || (backgroundLeft.getHeight() != rb.y + rb.height + 1));
			// Strips are rebuilt only when one is missing, the width changed or the page bottom
			// moved; setBookColor nulls them to force this. In the closed jacket or custom cover
			// view they are left as they are, and inside this branch drawCover is always true.
			if (resized && !isDrawCustomCover && !isDrawJacket) {

				// Create background for spine of open cover
				BufferedImage leftCustomCoverImage = null;
				BufferedImage rightCustomCoverImage = null;
				if (book.isCustomCover()) {
					// The custom cover front and back are rendered at the grown page sizes and
					// mirrored; the make methods mirror their strips again.
					leftCustomCoverImage = Utilities.createPageProxy(null, book.getCustomCoverPage(CustomCover.Part.front), lb.width, lb.height, new JWindow(), PagePrint.RenderOption.QUALITY);
					rightCustomCoverImage = Utilities.createPageProxy(null, book.getCustomCoverPage(CustomCover.Part.back), rb.width, rb.height, new JWindow(), PagePrint.RenderOption.QUALITY);
					leftCustomCoverImage = Drawing.flipImageHorizontally(leftCustomCoverImage);
					rightCustomCoverImage = Drawing.flipImageHorizontally(rightCustomCoverImage);
				}
				
				
				makeRight(
						width, 
						height, 
						borderw, 
						borderColor, 
						lb, 
						rb, 
						!isDrawJacket && !isDrawCustomCover, 
						rightCustomCoverImage);
				
					makeTop(
						width, 
						height, 
						borderw, 
						borderColor, 
						lb, 
						rb, 
						!isDrawJacket && !isDrawCustomCover, 
						leftCustomCoverImage, 
						rightCustomCoverImage);
				
					makeBottom(
						width, 
						height, 
						borderw, 
						borderColor, 
						lb, 
						rb, 
						!isDrawJacket && !isDrawCustomCover, 
						leftCustomCoverImage, 
						rightCustomCoverImage);
				
					
				makeLeft(
						height, 
						borderw, 
						borderColor, 
						lb, 
						rb, 
						!isDrawJacket && !isDrawCustomCover, 
						leftCustomCoverImage);
			
				makeShadowForBook(borderw, lb, rb);
				
				
				getParent().repaint();
			}
		} catch (Exception e) {
			// A failure while rebuilding is logged, and painting goes on with whatever strips
			// exist.
			Utilities.printStack(e);
		}	
		
		// Built lazily; addCoverPhotoOnTop and setBookColor null it to force a rebuild.
		if (backgroundShadowForCover == null) {
			makeShadowForCover();
		}

		// if the book is open...
		if (leftPageNo != -2) {
			// Make sure to draw using offsets to handle partial draw invalidations!!!
			
			// Draw shaddow for the page
			if (backgroundShadow != null) {
				g2d.drawImage(backgroundShadow, lb.x - 5, lb.y - 5, null);
			}
			
			// Draw open page right edge
			if (backgroundRight != null) {
				// Each strip is drawn at the point its make method translated to the origin.
				g2d.drawImage(backgroundRight, rb.x + rb.width - borderw, rb.y, null);
			}
			
			// Draw top of the cover 
			if (backgroundTop != null) {
				if (book.isCustomCover()) {
					// This matches makeTop: a custom cover top is a borderw+1 strip at the page
					// top; otherwise it covers everything from the panel top down.
					g2d.drawImage(backgroundTop, 0, rb.y, null);
				} else {
					g2d.drawImage(backgroundTop, 0, 0, null);
				}
			}
			
			// Draw bottom of the cover
			if (backgroundBottom != null) {
				g2d.drawImage(backgroundBottom, 0, rb.y + rb.height - borderw, null);
			}
			
			// Draw spine shaddow
			if (backgroundLeft != null) {
				g2d.drawImage(backgroundLeft, lb.x, lb.y, null);
			}
			

			if (leftPageNo == 0 && book != null && book.isCoverWithWindow()) {
				// Undoes the earlier grow so the die-cut window fills exactly the left pane with
				// the background.
				lb.grow(-borderw, -borderw);
				g2d.setPaint(Drawing.getBackgroundPaint());
				g2d.fillRect(lb.x, lb.y, lb.width, lb.height);
			}
			
		// else draw the shadow of the closed cover photo...
		} else if (!isDrawJacket && !isDrawCustomCover) {
			
			if (backgroundShadowForCover != null) {	
				int x = coverPhotoLabel.getX();
				// The label lives in the layered pane, so its vertical offset is converted through
				// screen positions.
				int y = (int) (coverPhotoLabel.getLocationOnScreen().getY() - getLocationOnScreen().getY());
				g2d.drawImage(backgroundShadowForCover, x - 5, y - 5, null);
			}
		}
		
		if (isDrawJacket) {
			Jacket.drawDecoration(g2d, rb, currentJacketPartView);
		}

		if (isDrawCustomCover) {
			CustomCover.drawDecoration(g2d, rb, currentCustomCoverPartView);
		}
		
		if (Application.DESIGN_MODE) {
			if (leftPagePane != null  && leftPagePane.getPage() != null) {
				MetadataEditor.drawDesignModePageIsFavorite(leftPagePane.getPage().getMetadata(), g2d, 
						lb.x + leftPagePane.getWidth() / 3, lb.y + lb.height + 5, lb.width);
				MetadataEditor.drawDesignModePageTitle(leftPagePane.getPage().getMetadata(), g2d, lb.x, lb.y + lb.height, lb.width);
			}
			if (rightPagePane != null && rightPagePane.getPage() != null) {
				MetadataEditor.drawDesignModePageIsFavorite(rightPagePane.getPage().getMetadata(), g2d, 
						rb.x + rightPagePane.getWidth() / 3, rb.y + rb.height + 5, rb.width);
				MetadataEditor.drawDesignModePageTitle(rightPagePane.getPage().getMetadata(), g2d, rb.x, rb.y + rb.height, rb.width);
			}
		}
		
	}

	public void mouseMovedOverPhoto(MouseEvent mousePhotoEvent) {
		if (getParent() instanceof EditBookView) {
			EditBookView editBookView = (EditBookView)getParent();
			// Converts the event to EditBookView coordinates; outside an EditBookView the move is
			// ignored.
			MouseEvent bookEvent = SwingUtilities.convertMouseEvent((Component)mousePhotoEvent.getSource(), mousePhotoEvent, editBookView);
			editBookView.onMouseMoved(bookEvent.getX(), bookEvent.getY());
		}
	}

	public void showEmptyCaption(boolean show) {
		if (leftPagePane != null) {
			leftPagePane.showEmptyCaption(show);
		}
		if (rightPagePane != null) {
			rightPagePane.showEmptyCaption(show);
		}
	}
	

	public void onDragPhotoStart() {
		if (!isDraggingPhoto) {
			isDraggingPhoto = true;
			if (leftPageNo != 0 && leftPageNo != -2) {
				try {
					// A drop toolbar is offered only for real pages, not the front cover (0), the
					// back cover (-1) or the closed view (-2). If the constructor throws
					// IllegalArgumentException, that side simply has no toolbar.
					dropToolbarLeft = new PageDropTargetToolbar(leftPagePane);
					dropToolbarLeft.setOpaque(false);
					// Index 0 puts the toolbar in front of the panes; it is clamped to stay inside
					// the view's bottom edge.
					add(dropToolbarLeft, 0);
					Rectangle lb = leftPagePane.getBounds();
					int y = lb.y + lb.height + 5;
					int height = (int)dropToolbarLeft.getPreferredSize().getHeight();
					if (y + height > getHeight()) {
						y = getHeight() - height;
					}
					dropToolbarLeft.setBounds(
							lb.x, y, (int)dropToolbarLeft.getPreferredSize().getWidth(), height);
				} catch (IllegalArgumentException e) {
					dropToolbarLeft = null;
				}
			}
			if (rightPageNo != 0 && rightPageNo != -1 && rightPageNo != -2) {
				try {
					dropToolbarRight = new PageDropTargetToolbar(rightPagePane);
					dropToolbarRight.setOpaque(false);
					add(dropToolbarRight, 0);
					Rectangle rb = rightPagePane.getBounds();
					int y = rb.y + rb.height + 5;
					int height = (int)dropToolbarRight.getPreferredSize().getHeight();
					if (y + height > getHeight()) {
						y = getHeight() - height;
					}
					dropToolbarRight.setBounds(
							rb.x + rb.width - (int)dropToolbarRight.getPreferredSize().getWidth(), y,
							(int)dropToolbarRight.getPreferredSize().getWidth(), height);
				} catch (IllegalArgumentException e) {
					dropToolbarRight = null;
				}
			}
			repaint();
		}
	}
	

	
	public void onDragPhotoEnd() {
		if (isDraggingPhoto) {
			// The flag pairs start with end, so repeated calls add or remove the toolbars only
			// once.
			isDraggingPhoto = false;
			if (dropToolbarLeft != null) {
				remove(dropToolbarLeft);
			}
			if (dropToolbarRight != null) {
				remove(dropToolbarRight);
			}
			repaint();	
		}
	}	
}
