/*
 * Lets a photo sit inside one of several image sets: mask, overlay and underlay artwork whose
 * margins mark the photo area within the asset image. Subclasses register sets through the add
 * methods. The field id selects the active set, and lookups fall back to the first set.
 * constrainBoundingBox leaves the placeholder box as it is, or fits it to the set's photo ratio.
 * getScaling then maps that box onto asset pixels. Each layer getter draws the cached artwork at
 * that scale into a fresh layer image. getUIPanel offers one button per set, and a click switches
 * the active set and fires a change event.
 */
package com.ixvitec.bookdesigner.plugins.Kids.Sheep;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanel;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanelAdapter;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

/**
 * This decorator superimposes the photo on a particular asset-decoration with
 * specific dimensions and contraints.
 * 
 */
public class FixedRatioAssetPhotoDecorator extends PhotoDecorator
{
	private static final Logger logger = Log.getLogger();

	/**
	 * NONE_LAYERS_CENTER_X leaves the box unchanged and centres the artwork horizontally in each
	 * layer. RATIO_BASED fits the box to photoRatio and draws the artwork from the left edge.
	 */
	public enum Constrain
	{
		NONE_LAYERS_CENTER_X,
		RATIO_BASED
	}

	/**
	 * Immutable description of one set. imagesWidth and imagesHeight are the artwork size in asset
	 * pixels, and the four margins lie between the artwork edges and the photo area. photoRatio is
	 * the photo width divided by its height.
	 */
	class ImageSetData {
		public final String    name;
		public final Constrain constrain;
		public final String    maskFilename;
		public final String    overlayFilename;
		public final String    underlayFilename;
		public final String    buttonIconFilename;
		public final String    buttonToolTip;
		public final int       imagesWidth;
		public final int       imagesHeight;
		public final int       imagesLeft;
		public final int       imagesRight;
		public final int       imagesTop;
		public final int       imagesBottom;
		public final double    photoRatio;
		
		ImageSetData(String name, Constrain constrain, String maskFilename, String overlayFilename, String underlayFilename, String buttonToolTip, String buttonIconFilename, int imagesWidth, int imagesHeight, int imagesLeft, int imagesRight, int imagesTop, int imagesBottom, double photoRatio) {
			this.name = name;
			this.constrain = constrain;
			this.maskFilename = maskFilename;
			this.overlayFilename = overlayFilename;
			this.underlayFilename = underlayFilename;
			this.buttonIconFilename = buttonIconFilename;
			this.buttonToolTip = buttonToolTip;
			this.imagesWidth = imagesWidth;
			this.imagesHeight = imagesHeight;
			this.imagesLeft = imagesLeft;
			this.imagesRight = imagesRight;
			this.imagesTop = imagesTop;
			this.imagesBottom = imagesBottom;
			this.photoRatio = photoRatio;
		}
		
		/**
		 * Scales along the box's longer side against the photo area's matching extent. For
		 * example, with sheep (height 2186, top 597, bottom 109) and a 300x200 box, the result is
		 * 200/1480 points per asset pixel.
		 */
		public double getScaling(BoundingBox bb){
			if (bb.getWidth()>bb.getHeight())
				return bb.getHeight()/(imagesHeight-imagesBottom-imagesTop);
			return bb.getWidth()/(imagesWidth-imagesLeft-imagesRight);
		}
	}

	// The name of the current image set. If there is no matching name we will
	// just take the first image set.
	protected String id;

	/**
	 * Excluded from JsonSerializer output. Subclass constructors fill the list, and id picks a set
	 * from it.
	 */
	@JsonSerializer.Exclude
	protected ArrayList<ImageSetData> imageSetDataList;

	public FixedRatioAssetPhotoDecorator()
	{
		imageSetDataList = new ArrayList<>();
	}

	public void setActiveImageSet(String name) {
		// Unknown names still resolve to the first set, so the assertion trips only when no set
		// has been added.
		id = name;
		assert(getActiveImageSet()!=null);
	}
	
	private ImageSetData getActiveImageSet() {
		// An exact name match wins. Otherwise the first set added is used, and null is returned
		// only for an empty list.
		for(ImageSetData set:imageSetDataList) {
			if (set.name!=null && set.name.equals(id))
				return set;
		}
		if (imageSetDataList.size()>0)
			return imageSetDataList.get(0);
		return null;
	}
	
	public void addImageSet(String name, Constrain constrain, String maskFilename, String overlayFilename, String underlayFilename, String buttonToolTip, String buttonFilename, int imagesWidth, int imagesHeight, int imagesLeft, int imagesRight, int imagesTop, int imagesBottom, double photoRatio){
		imageSetDataList.add(new ImageSetData(name, constrain, maskFilename, overlayFilename, underlayFilename, buttonToolTip, buttonFilename, imagesWidth, imagesHeight, imagesLeft, imagesRight, imagesTop, imagesBottom, photoRatio));
	}
	
	public void addImageSetCenterX(String name, String maskFilename, String overlayFilename, String underlayFilename, String buttonToolTip, String buttonIconFilename, int imagesWidth, int imagesHeight, int imagesLeft, int imagesRight, int imagesTop, int imagesBottom){
		// The -1 ratio is passed in, but constrainBoundingBox never calls getConstrained for this
		// constraint, so the box stays unchanged.
		addImageSet(name, Constrain.NONE_LAYERS_CENTER_X, maskFilename, overlayFilename, 
				underlayFilename, buttonToolTip, buttonIconFilename, 
				imagesWidth, imagesHeight, imagesLeft, imagesRight, imagesTop, 
				imagesBottom, -1);
	}
	
	public void addImageSetWithPhotoSize(String name, String maskFilename, String overlayFilename, String underlayFilename, String buttonToolTip, String buttonIconFilename, int imagesWidth, int imagesHeight, int photoWidth, int photoHeight, int photoX, int photoY){
		// Turns the photo rectangle into margins. With imagesWidth 1000, photoX 100 and photoWidth
		// 800, the left and right margins are both 100, and the ratio is photoWidth/photoHeight.
		addImageSet(name, Constrain.RATIO_BASED, maskFilename, overlayFilename, 
				underlayFilename, buttonToolTip, buttonIconFilename, 
				imagesWidth, imagesHeight, photoX, (imagesWidth-(photoX + photoWidth)), 
				photoY, (imagesHeight-(photoY + photoHeight)), 
				(double)photoWidth / (double)photoHeight);
	}

	@Override
	public boolean constrainsBoundingBoxToFixedRatio()
	{
		return false;
	}

	/**
	 * Calculates a constrained bounding box
	 * 
	 * @param bb
	 *            the bounding box to constrain
	 * @return the constrained bounding box
	 */
	public BoundingBox constrainBoundingBox(BoundingBox bb)
	{
		// With no image sets at all, the box passes through unchanged.
		ImageSetData activeSet = getActiveImageSet();
		if (activeSet!=null) {
			switch (activeSet.constrain)
			{
				case NONE_LAYERS_CENTER_X:
					return bb;
	
				case RATIO_BASED:
					return getConstrained(bb);
			}
		}
		return bb;
	}

	/**
	 * Shrinks the bounding box to the active image set's photo ratio, keeping
	 * it centred.
	 */
	public BoundingBox getConstrained(BoundingBox bb)
	{
		// Needs at least one image set, because activeSet is dereferenced directly. The angle is
		// kept.
		ImageSetData activeSet = getActiveImageSet();
		double ratio = activeSet.photoRatio;
		// A box wider than the ratio loses width. For a 300x200 box at ratio 1, the new width is
		// 200 and x moves right by 50. Otherwise the height shrinks to width/ratio, centred
		// vertically.
		if (bb.getWidth() / bb.getHeight() > ratio)
		{
			double newWidth = bb.getHeight() * ratio;
			double newHeight = bb.getHeight();
			return new BoundingBox(bb.getX() + (bb.getWidth() - newWidth) / 2.0, bb.getY(), newWidth, newHeight,
					bb.getAngle());
		}
		double newWidth = bb.getWidth();
		double newHeight = bb.getWidth() / ratio;
		return new BoundingBox(bb.getX(), bb.getY() + (bb.getHeight() - newHeight) / 2.0, newWidth, newHeight,
				bb.getAngle());
	}

	/**
	 * The number of control points the constrained rectangle needs.
	 * 
	 * @return request the number of control points to use
	 */
	public int wantMovablePoints()
	{
		// No control points are used, so getMovablePoint returns null and setMovablePoint ignores
		// its input.
		return 0;
	}

	public Point2D getMovablePoint(int index, BoundingBox placeHolderBB)
	{
		return null;
	}

	public void setMovablePoint(int index, Point2D newPoint)
	{
		// nothing to be done
	}

	public void setDecorationTarget(PageElement target)
	{
		// nothing to be done
	}

	public Insets getLayersMarginsInPixels(BoundingBox placeHolderBB,
			double pixelPerPointScale)
	{
		ImageSetData activeSet = getActiveImageSet();
		// The margins are scaled against the constrained box, the same box the layer getters use,
		// so the photo area and the artwork line up.
		BoundingBox bb = constrainBoundingBox(placeHolderBB);		
		double scale = activeSet.getScaling(bb) * pixelPerPointScale;
		
		// Every constraint takes the default branch, so both kinds scale their margins the same
		// way.
		switch (activeSet.constrain)
		{
			default:
				return getScaledMargins(scale, activeSet.imagesLeft, activeSet.imagesRight, activeSet.imagesTop, activeSet.imagesBottom);
		}		
	}

	@Override
	public boolean hasUnderlay() {
		ImageSetData activeSet = getActiveImageSet();
		// This check, and the ones in hasMask and hasOverlay, follow whichever set is active at
		// call time. A null filename means the layer is absent.
		if (activeSet.underlayFilename==null)
			return false;
		return true;
	}
	
	public BufferedImage getUnderlay(BoundingBox placeHolderBB,
			double pixelPerPointScale, boolean fullQuality)
	{
		ImageSetData activeSet = getActiveImageSet();
		if (activeSet.underlayFilename == null)
		{
			return null;
		}
		// The layer image and its graphics come from the PhotoDecorator helpers and are sized from
		// the unconstrained placeholder box.
		BufferedImage image = createLayerImage(placeHolderBB, pixelPerPointScale);
		Graphics2D offScreen = createOffscreenGraphics(image, fullQuality);
		
		// Cached under the set name plus a layer suffix, so each set and layer keeps its own
		// entry.
		BufferedImage imageV = staticImageCache.getLayerImage(
				this, activeSet.name+"-underlay", activeSet.underlayFilename, fullQuality);
		BoundingBox bb = constrainBoundingBox(placeHolderBB);		
		double scale = activeSet.getScaling(bb) * pixelPerPointScale;
		int x = 0;
		if (activeSet.constrain==Constrain.NONE_LAYERS_CENTER_X){
			Insets insets = getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale);
			// Centres the scaled artwork in the box. With insets.left 10, a box 400 px wide and
			// artwork 380 px wide, x = 10 + 10 = 20. The compound assignment truncates to int.
			x += (insets.left+((bb.getWidth()*pixelPerPointScale)-(activeSet.imagesWidth * scale))/2);
		}
		// Drawn from y 0 at imagesWidth and imagesHeight times scale, truncated to whole pixels.
		offScreen.drawImage(imageV, x, 0, (int)((double)activeSet.imagesWidth*scale), (int)((double)activeSet.imagesHeight*scale), null);	
		
		// Releases the graphics context before the image is returned.
		offScreen.dispose();
		return image;
	}

	@Override
	public boolean hasMask() {
		ImageSetData activeSet = getActiveImageSet();
		if (activeSet.maskFilename==null)
			return false;
		return true;
	}
	
	public BufferedImage getMask(BoundingBox placeHolderBB,
			double pixelPerPointScale, boolean fullQuality)
	{
		ImageSetData activeSet = getActiveImageSet();
		if (activeSet.maskFilename == null)
		{
			return null;
		}
		BufferedImage image = createLayerImage(placeHolderBB, pixelPerPointScale);
		Graphics2D offScreen = createOffscreenGraphics(image, fullQuality);
		
		// Repeats the underlay steps with the mask artwork and its cache key.
		BufferedImage imageV = staticImageCache.getLayerImage(
				this, activeSet.name+"mask", activeSet.maskFilename, fullQuality);
		BoundingBox bb = constrainBoundingBox(placeHolderBB);		
		double scale = activeSet.getScaling(bb) * pixelPerPointScale;
		int x = 0;
		if (activeSet.constrain==Constrain.NONE_LAYERS_CENTER_X){
			Insets insets = getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale);
			x += (insets.left+((bb.getWidth()*pixelPerPointScale)-(activeSet.imagesWidth * scale))/2);
		}
		offScreen.drawImage(imageV, x, 0, (int)((double)activeSet.imagesWidth*scale), (int)((double)activeSet.imagesHeight*scale), null);	
		
		offScreen.dispose();
		return image;
	}
	
	@Override
	public boolean hasOverlay() {
		ImageSetData activeSet = getActiveImageSet();
		if (activeSet.overlayFilename==null)
			return false;
		return true;
	}
	
	public BufferedImage getOverlay(BoundingBox placeHolderBB,
			double pixelPerPointScale, boolean fullQuality)
	{
		ImageSetData activeSet = getActiveImageSet();
		if (activeSet.overlayFilename == null)
		{
			return null;
		}
		
		BufferedImage image = createLayerImage(placeHolderBB, pixelPerPointScale);
		Graphics2D offScreen = createOffscreenGraphics(image, fullQuality);
		
		int x=0;
		// Repeats the underlay steps with the overlay artwork.
		BufferedImage imageV = staticImageCache.getLayerImage(
				this, activeSet.name+"-overlay", activeSet.overlayFilename, fullQuality);
		BoundingBox bb = constrainBoundingBox(placeHolderBB);		
		double scale = activeSet.getScaling(bb) * pixelPerPointScale;
		if (activeSet.constrain==Constrain.NONE_LAYERS_CENTER_X){
			Insets insets = getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale);
			x += (insets.left+((bb.getWidth()*pixelPerPointScale)-(activeSet.imagesWidth * scale))/2);
		}
		offScreen.drawImage(imageV, x, 0, (int)((double)activeSet.imagesWidth*scale), (int)((double)activeSet.imagesHeight*scale), null);	
		
		offScreen.dispose();	
		return image;
	}

	/**
	 * Maps a set name to its rectangles in asset pixels. It is excluded from JsonSerializer output
	 * and filled by subclass constructors.
	 */
	@JsonSerializer.Exclude
	private Map<String, List<Rectangle>> uiHotZones = new HashMap<>();

	public void addUIHotZone(String name, int left, int top, int right, int bottom){
		List<Rectangle> uiHotZoneList = uiHotZones.get(name);
		if (uiHotZoneList==null){
			uiHotZoneList = new ArrayList<>();
			uiHotZones.put(name, uiHotZoneList);
		}
		// Converts edges into a Rectangle. For example, 360, 0, 1250, 875 gives x 360, y 0, width
		// 890, height 875. Repeated names add further rectangles to the same list.
		uiHotZoneList.add(new Rectangle(left, top, right-left, bottom-top));
	}
	
	@Override
	public DecoratorUIPanel getUI()
	{
		return new DecoratorUIPanelAdapter(getUIPanel());
	}

	protected JPanel getUIPanel()
	{
		JPanel panel = new JPanel(new FlowLayout());
		// Buttons follow list order, one per set, so the registration order in a subclass sets
		// their order.
		for (final ImageSetData set : imageSetDataList) {
			final String imageSetName = set.name;
			// The same icon file is loaded for all three icon arguments.
			final JButton button = UI.createFlatButton(
					new ImageIcon(GraphicsUtil.loadCompatibleImage(getClass(), set.buttonIconFilename)),
					new ImageIcon(GraphicsUtil.loadCompatibleImage(getClass(), set.buttonIconFilename)),
					new ImageIcon(GraphicsUtil.loadCompatibleImage(getClass(), set.buttonIconFilename)),
					set.buttonToolTip,
					new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent actionEvent)
						{
							// The active set changes before the change event fires, so listeners
							// see the new set.
							setActiveImageSet(imageSetName);
							fireChangedEvent();
						}
					}
					);
			
			// The hover border swaps between two 1-pixel borders, so the button never changes
			// size.
			button.setBorder(new EmptyBorder(1, 1, 1, 1));
			button.addMouseListener(new MouseAdapter() {
			    public void mouseEntered(MouseEvent e) {
			    	button.setBorder(new LineBorder(Color.BLACK, 1));
			    }
			    public void mouseExited(MouseEvent e) {
			    	button.setBorder(new EmptyBorder(1, 1, 1, 1));
			    }
			});
			button.setVerticalTextPosition(SwingConstants.BOTTOM);
			button.setHorizontalTextPosition(SwingConstants.CENTER);
			panel.add(button);
	
			// Queued on the event dispatch thread. It runs after the current work, then focuses
			// the button of the set named by id.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (id.equals(imageSetName)){
						button.requestFocus();
					}
				}
			});
				
		}
		return panel;
	}
}
