/*
 * Shows floating toolbars over photos and text captions on a page pane, and runs a crop-and-zoom
 * mode for one photo at a time. Each show call rebuilds a RotatedCustomToolbar. It places the
 * toolbar 5 px inside the element's top-left corner, rotates it with the element and adds it at
 * index 0 of the pane. Button handlers act on the element recorded in cursorOverPhotoUI or
 * cursorOverTextUI and send their edits through CommandFactory or SystemCommandFactory. Crop mode
 * keeps all its state in one CroppingComponentData, draws an overlay image that follows drags and
 * zoom steps, and reports the result with CROP_ZOOM_PHOTO. add must supply the pane before any
 * show or crop call, because those dereference it.
 */
package com.ixvitec.bookdesigner.gui;

import static com.ixvitec.bookdesigner.Application.DESIGN_MODE;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.CaptionHolder;
import com.ixvitec.bookdesigner.book.CaptionLine;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.book.TextAttr;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.gui.RotatedCustomToolbar.FakeButton;
import com.ixvitec.bookdesigner.gui.texteditor.TextUI;
import com.ixvitec.bookdesigner.plugins.CaptionDecorator;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.tocbook.TOCProject;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.ModifierKeysWatcher;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FilenameUtils;

public class PhotoToolbar {

	/**
	 * Pane that receives every toolbar and the crop overlay; it is set only by add, and the hide
	 * methods skip their work while it is null.
	 */
	private PagePane pagepane;
	/**
	 * Paired with the pane's pixel width to convert between pixels and the units stored in the
	 * model: scale = pane width / widthPoint, so a 600 px pane with widthPoint 300 gives 2 px per
	 * unit.
	 */
	private int widthPoint;

	/**
	 * Constructor flag; on its own it does not decide editability, see isEditableLayout.
	 */
	private boolean editableLayout;

	/**
	 * Delay of the one-shot toolbar timer.
	 */
	private static final int TOOLBAR_TIMER_DELAY_MS = 250;
	/**
	 * Step of one zoom click: zoom in multiplies by 1.05 and zoom out by 0.95.
	 */
	private static final double ZOOM_INCREMENT = 0.05;
	
	/**
	 * True only when the constructor enabled editing and the current page either is absent or
	 * allows layout changes. Most toolbar builders read it when they build, so the set of buttons
	 * reflects the page shown at that moment.
	 */
	public boolean isEditableLayout() {
		Page page = pagepane!=null? pagepane.getPage() : null;
		return editableLayout && (page==null || page.isLayoutChangesAllowed()); 
	}

	/**
	 * State of one crop session; a non-null cropData field means crop mode is active, and
	 * showToolbar refuses to show photo toolbars while it exists.
	 */
	private class CroppingComponentData {

		/**
		 * Photo being cropped; its position, size and angle drive the overlay.
		 */
		private PhotoUI croppingPhoto;

		/**
		 * Overlay pane that shows the whole scaled photo above the page while cropping.
		 */
		private RotatedImagePane cropComponent;
		
		/**
		 * Last rendered overlay image, kept so getCropComponentImage can redraw into it instead of
		 * allocating a new one when the size is unchanged.
		 */
		private BufferedImage croppingComponentImage;

		/**
		 * Last drag position, in the overlay's unrotated coordinates.
		 */
		private int dragLastX;
		private int dragLastY;
		
		/**
		 * Pixel offset of the scaled image's top-left corner from the photo frame's top-left
		 * corner; clamping keeps it at or below zero.
		 */
		private double relativeX;
		private double relativeY;
		/**
		 * Current zoom, and the zoom at session start; their ratio scales the overlay size.
		 */
		private double zoomFactor;
		private double zoomFactorInitial;

		/**
		 * Overlay size computed by getCropComponentImage from the draw size and the zoom ratio.
		 */
		private int componentWidth;
		private int componentHeight;

	}

	/**
	 * Builds the three reusable toolbars up front and prepares a one-shot timer; no pane is
	 * attached until add is called.
	 */
	public PhotoToolbar(boolean editableLayout) {
		
		this.editableLayout = editableLayout;
		
		photoToolbar = createPhotoToolbar();
		emptyPhotoToolbar = createEmptyPhotoToolbar();
		cropToolbar = createCropToolbar();
		
		// delayed display of the photo toolbar
		toolbarTimer = new Timer(TOOLBAR_TIMER_DELAY_MS, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (displayToolbarOnPhotoUI != null) {
					showToolbar(displayToolbarOnPhotoUI); 
					displayToolbarOnPhotoUI = null;
				}
			}
		});
		
		// One-shot, so each start produces a single display.
		toolbarTimer.setRepeats(false);
		
	}
	
	/**
	 * Attaches the pane and width reference, then ends any running crop session without committing
	 * it.
	 */
	public void add(PagePane pagepane, int widthPoint) {

		this.pagepane = pagepane;
		this.widthPoint = widthPoint;
		
		exitCropPhotoMode(false);

	}
	
	/**
	 * Places the crop toolbar 5 px inside the photo's top-left corner, clamped to the pane origin,
	 * so a photo at (-20, 40) puts it at (0, 45). It rotates by the photo's angle around the
	 * photo's centre.
	 */
	public void showCropToolbar(BasicPhotoUI photoUI) {
		pagepane.add(cropToolbar, 0);
		int x = photoUI.getX();
		int y = photoUI.getY();
		cropToolbar.setLocation(Math.max(0, x + 5), Math.max(0, y + 5));
		cropToolbar.setAngle(photoUI.getAngle());
		cropToolbar.setGlobalRotationCenter(new Point2D.Double(x + photoUI.getWidth() / 2., y + photoUI.getHeight() / 2.));
		cropToolbar.setVisible(true);
	}
	
	/**
	 * Removes the crop toolbar from the pane and hides it; without a pane it does nothing.
	 */
	public void hideCropToolbar() {
		if (pagepane != null) {
			pagepane.remove(cropToolbar);
			cropToolbar.setVisible(false);
		}
	}
	
	/**
	 * Builds the crop toolbar with three buttons: accept, zoom in and zoom out.
	 */
	public RotatedCustomToolbar createCropToolbar() {

		RotatedCustomToolbar toolbar = new RotatedCustomToolbar();
		FakeButton button;
		
		// valid
		button = toolbar.addButton(
				Application.getBufferedImageResource("20_ok",	"png"),
				Application.getBufferedImageResource("20_ok_roll",	"png"),
				Application.getBufferedImageResource("20_ok_click",	"png"),
				Resource.BUNDLE.getString("CROP_TOOLBAR_ACCEPT_BUTTON"),
				2, 2);
		// Accept commits the crop with a UI update and then leaves crop mode.
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitCropPhotoMode(true);
			}
		});
		
		// zoom +
		button = toolbar.addButton(
				Application.getBufferedImageResource("20_zoom_in",	"png"),
				Application.getBufferedImageResource("20_zoom_in_roll",	"png"),
				Application.getBufferedImageResource("20_zoom_in_click",	"png"),
				Resource.BUNDLE.getString("PHOTO_TOOLBAR_ZOOMIN_BUTTON"),
				32, 2);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onZoomPhotoPressed(1.+ZOOM_INCREMENT);
			}
		});
		
		// zoom -
		button = toolbar.addButton(
				Application.getBufferedImageResource("20_zoom_out",	"png"),
				Application.getBufferedImageResource("20_zoom_out_roll",	"png"),
				Application.getBufferedImageResource("20_zoom_out_click",	"png"),
				Resource.BUNDLE.getString("PHOTO_TOOLBAR_ZOOMOUT_BUTTON"),
				2, 2);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onZoomPhotoPressed(1.-ZOOM_INCREMENT);
			}
		});

		// White at alpha 102 of 255, so about 40 % opaque over the page.
		toolbar.setBackground(new Color(255,255,255,102));
		toolbar.setVisible(false);
		// Callers place this toolbar only with setLocation, so it is given its preferred size
		// here.
		toolbar.setSize(toolbar.getPreferredSize());
		toolbar.setCursor(Cursor.getDefaultCursor());
		return toolbar;
		
	}
	
	/**
	 * Shows the photo toolbar for the given photo unless a crop session is active, first removing
	 * any toolbars already shown.
	 */
	public void showToolbar(PhotoUI photoui) {
		
		if (cropData == null) {
			
			hideToolbar();
			
			RotatedCustomToolbar effectiveToolbar = null;
			// A photo with a file that is visible in the photo tray (or any photo with a file in
			// design mode) gets the full toolbar. Otherwise, on an editable layout, the empty-slot
			// toolbar is used; otherwise no toolbar is shown.
			if (photoui.getFile() != null
					&&
					(!photoui.getPhoto().isHiddenInPhotoTray() || DESIGN_MODE)) {
				// Rebuilt on every show so the editable-layout buttons match the current page.
				photoToolbar = createPhotoToolbar();
				effectiveToolbar = photoToolbar;

				// The field holds the button from the toolbar built last; background photos do not
				// get the set-as-background action.
				if (setAsBackgroundToolbarButton != null) {
					setAsBackgroundToolbarButton.setVisible(!(photoui instanceof BackgroundPhotoUI));
				}
				
			} else if (isEditableLayout()) {
				emptyPhotoToolbar = createEmptyPhotoToolbar();
				effectiveToolbar = emptyPhotoToolbar;
			}
			
			if (effectiveToolbar != null) {
				
				effectiveToolbar.setVisible(true);
				pagepane.add(effectiveToolbar, 0);
				int x = photoui.getX();
				int y = photoui.getY();
				// Same placement rule as the crop toolbar: 5 px inset, clamped at 0, rotated about
				// the photo's centre.
				effectiveToolbar.setLocation(Math.max(0, x + 5), Math.max(0, y + 5));
				effectiveToolbar.setAngle(photoui.getAngle());
				effectiveToolbar.setGlobalRotationCenter(new Point2D.Double(x + photoui.getWidth()/2., y + photoui.getHeight()/2.));
				effectiveToolbar.reset();
				// Every button handler acts on this recorded photo; hideToolbar clears it.
				cursorOverPhotoUI = photoui;
				
				// The decorator toolbar appears only when the photo's placeholder, cast to
				// PhotoHolder, has a decorator or a title decorator.
				if (((PhotoHolder)photoui.getPhoto().getPlaceHolder()).getDecorator() != null
						|| 
						((PhotoHolder)photoui.getPhoto().getPlaceHolder()).getTitleDecorator() != null) {
					
					boolean isPhotoDecorator = false;
					boolean isPhotoTitleDecorator = false;
					if (cursorOverPhotoUI != null) {
						Photo photo = cursorOverPhotoUI.getPhoto(); 
						isPhotoDecorator = ((PhotoHolder)photo.getPlaceHolder()).getDecorator() != null;
						isPhotoTitleDecorator = ((PhotoHolder)photo.getPlaceHolder()).getTitleDecorator() != null;
					} 
					photoDecoratorToolbar = createPhotoDecoratorToolbar(isPhotoDecorator, isPhotoTitleDecorator);
					photoDecoratorToolbar.setVisible(true);
					pagepane.add(photoDecoratorToolbar, 0);
					// Right-aligned 5 px from the photo's right edge, but never closer than 2 px
					// to the main toolbar. Main toolbar at x=105, width 60 gives a minimum of 167;
					// a photo at x=100 of width 400 with a 40 px decorator toolbar gives 455, so
					// 455 is used.
					photoDecoratorToolbar.setLocation(Math.max(effectiveToolbar.getX()+effectiveToolbar.getWidth()+2, x + photoui.getWidth() - photoDecoratorToolbar.getWidth() - 5), Math.max(0, y + 5));
					photoDecoratorToolbar.setAngle(photoui.getAngle());
					photoDecoratorToolbar.setGlobalRotationCenter(new Point2D.Double(x + photoui.getWidth()/2., y + photoui.getHeight()/2.));
					photoDecoratorToolbar.reset();
				}
				
			}
			
		}
		
	}
	
	/**
	 * Shows the caption toolbar, always rebuilding it, and adds a decorator toolbar when the
	 * caption's holder has a decorator.
	 */
	public void showTextToolbar(TextUI textui) {
		
		hideTextToolbar();

		textUIToolbar = createTextUIToolbar(textui);
		textUIToolbar.setVisible(true);
		pagepane.add(textUIToolbar, 0);
		int x = textui.getX();
		int y = textui.getY();
		CaptionDecorator decorator = textui.getCaption().getDecorator(); 
		// When the decorator draws the text image itself and has no underlay or overlay, the
		// anchor moves up and left by the layer margins so the toolbar lines up with the decorated
		// area. A left margin of 12 px turns x=100 into 88 before the 5 px inset.
		if (decorator!=null
				&& decorator.providesTextImage()
				&& decorator.getUnderlay(textui.getCaption().getBoundingBox(), 1.0, false)==null
				&& decorator.getOverlay(textui.getCaption().getBoundingBox(), 1.0, false)==null) {
			Insets layersMarginsInPixels = decorator.getLayersMarginsInPixels(textui.getCaption().getBoundingBox(), textui.getScale()); 
			x -= layersMarginsInPixels.left;
			y -= layersMarginsInPixels.top;
		}
		textUIToolbar.setLocation(Math.max(0, x + 5), Math.max(0, y + 5));
		textUIToolbar.setAngle(textui.getAngle());
		textUIToolbar.setGlobalRotationCenter(new Point2D.Double(x + textui.getWidth()/2., y + textui.getHeight()/2.));
		textUIToolbar.reset();
		cursorOverTextUI = textui;
		
		// The decorator toolbar is placed with the same right-aligned, non-overlapping rule as the
		// photo decorator toolbar.
		if (((CaptionHolder)textui.getCaption().getPlaceHolder()).getDecorator() != null) {
			boolean isDecorator = false;
			if (cursorOverTextUI != null) {
				BasicCaption caption = cursorOverTextUI.getCaption(); 
				isDecorator = ((CaptionHolder)caption.getPlaceHolder()).getDecorator() != null;
			}
			textUIDecoratorToolbar = createTextDecoratorToolbar(isDecorator);
			textUIDecoratorToolbar.setVisible(true);
			pagepane.add(textUIDecoratorToolbar, 0);
			textUIDecoratorToolbar.setLocation(
					Math.max(
							textUIToolbar.getX()+textUIToolbar.getWidth()+2, 
							x + textui.getWidth() - textUIDecoratorToolbar.getWidth() - 5)
							, 
							Math.max(0, y + 5));
			textUIDecoratorToolbar.setAngle(textui.getAngle());
			textUIDecoratorToolbar.setGlobalRotationCenter(new Point2D.Double(x + textui.getWidth()/2., y + textui.getHeight()/2.));
			textUIDecoratorToolbar.reset();
		}

		cursorOverTextUI = textui;
		
	}
	
	
	/**
	 * Photo toolbar for photos that have a file; replaced on every showToolbar.
	 */
	protected RotatedCustomToolbar photoToolbar;

	/**
	 * Decorator toolbar for photos; null whenever it is not on screen.
	 */
	protected RotatedCustomToolbar photoDecoratorToolbar;

	/**
	 * Toolbar for photo slots without a visible file.
	 */
	protected RotatedCustomToolbar emptyPhotoToolbar;
	
	/**
	 * Caption toolbar; null until the first showTextToolbar.
	 */
	protected RotatedCustomToolbar textUIToolbar;

	/**
	 * Decorator toolbar for captions; null whenever it is not on screen.
	 */
	protected RotatedCustomToolbar textUIDecoratorToolbar;

	/**
	 * Crop toolbar, created once and reused for every crop session.
	 */
	protected RotatedCustomToolbar cropToolbar;

	/**
	 * Removes both photo toolbars; Container.remove does nothing for a component that is not a
	 * child. It also drops the decorator toolbar and clears the recorded photo and the pending
	 * timer target, so later button handlers find no photo.
	 */
	public void hideToolbar() {
		if (pagepane != null) {
			pagepane.remove(photoToolbar);
			pagepane.remove(emptyPhotoToolbar);
			if (photoDecoratorToolbar!=null) {
				pagepane.remove(photoDecoratorToolbar);
				photoDecoratorToolbar = null;
			}
			cursorOverPhotoUI = null;
			displayToolbarOnPhotoUI = null;
			pagepane.repaint();
		}
	}

	/**
	 * Removes the caption toolbars and clears the recorded caption; it needs a pane and a built
	 * caption toolbar.
	 */
	public void hideTextToolbar() {
		if (pagepane != null && textUIToolbar != null) {
			pagepane.remove(textUIToolbar);
			if (textUIDecoratorToolbar!=null) {
				pagepane.remove(textUIDecoratorToolbar);
				textUIDecoratorToolbar = null;
			}
			cursorOverTextUI = null;
			textUIToolbar.setVisible(false);
			pagepane.repaint();
		}
	}
	
	/**
	 * Builds the photo toolbar: remove and crop/zoom always, flip and set-as-background only on an
	 * editable layout, and a design-mode button that opens the metadata popup.
	 */
	protected RotatedCustomToolbar createPhotoToolbar() {
		
		RotatedCustomToolbar toolbar = new RotatedCustomToolbar();
		FakeButton button;
		
		button = toolbar.addButton(
				Application.getBufferedImageResource("20_remove", "png"),
				Application.getBufferedImageResource("20_remove_roll", "png"),
				Application.getBufferedImageResource("20_remove_click", "png"),
				Resource.BUNDLE.getString("PHOTO_TOOLBAR_REMOVE_BUTTON"),
				2, 2);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onRemovePhotoPressed();
			}
		});
		
		button = toolbar.addButton(
				Application.getBufferedImageResource("20_zoom", "png"),
				Application.getBufferedImageResource("20_zoom_roll", "png"),
				Application.getBufferedImageResource("20_zoom_click", "png"),
				Resource.BUNDLE.getString("PHOTO_TOOLBAR_CROP_ZOOM_BUTTON"),
				8, 2);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCropPhotoPressed();
			}
		});
		
		if (isEditableLayout()) {

			button = toolbar.addButton(
					Application.getBufferedImageResource("20_flip", "png"),
					Application.getBufferedImageResource("20_flip_roll", "png"),
					Application.getBufferedImageResource("20_flip_click", "png"),
					Resource.BUNDLE.getString("PHOTO_TOOLBAR_FLIP_BUTTON"),
					2, 2);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onFlipPhotoPressed();
				}
			});
			
			button = toolbar.addButton(
					Application.getBufferedImageResource("20_make-background", "png"),
					Application.getBufferedImageResource("20_make-background_roll", "png"),
					Application.getBufferedImageResource("20_make-background_click", "png"),
					Resource.BUNDLE.getString("PHOTO_TOOLBAR_SET_AS_BACKGROUND_BUTTON"),
					2, 2);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onSetAsBackgroundPressed();
				}
			});
			// Kept so showToolbar can hide this action for background photos.
			setAsBackgroundToolbarButton = button;
		}
		
		// design mode menu
		if (DESIGN_MODE) {
			FakeButton devButton = toolbar.addButton("DM", null, 2, 2);
			devButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (cursorOverPhotoUI != null) {
						// Targets whichever photo is recorded when the button is clicked, not the
						// photo the toolbar was built for.
						createDesignModePhotoPopupMenu(toolbar, cursorOverPhotoUI.getPhoto());
					}
				}
			});
		}
		
		toolbar.setBackground(new Color(255,255,255,102));
		toolbar.setVisible(false);
		toolbar.setSize(toolbar.getPreferredSize());
		return toolbar;
		
	}

	/**
	 * Returns a toolbar with one options button when the layout is editable and either flag is
	 * set; otherwise it returns an empty toolbar, which the caller still adds and shows.
	 */
	protected RotatedCustomToolbar createPhotoDecoratorToolbar(
			boolean isPhotoDecorator, 
			boolean isPhotoTitleDecorator
			) {
		
		RotatedCustomToolbar toolbar = new RotatedCustomToolbar();

		// Fixed suffix that selects the image variants used for the options button.
		String languageSuffix = "_en";
		
		if (isEditableLayout()) {
			if (isPhotoDecorator || isPhotoTitleDecorator) {
				editPhotoDecoratorParametersButton = toolbar.addButton(
						Application.getBufferedImageResource("20_photodecorator_options_button" + languageSuffix, "png"),				
						Application.getBufferedImageResource("20_photodecorator_options_button_roll" + languageSuffix,	"png"),
						Application.getBufferedImageResource("20_photodecorator_options_button_click" + languageSuffix,	"png"),
						Resource.BUNDLE.getString("PHOTO_TOOLBAR_DECORATOR_OPTIONS"),
						2, 2);
				editPhotoDecoratorParametersButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						onEditPhotoDecoratorParameters();
					}
				});
			}
		}
		
		toolbar.setBackground(new Color(255,255,255,102));
		toolbar.setVisible(false);
		toolbar.setSize(toolbar.getPreferredSize());
		return toolbar;
		
	}

	/**
	 * Caption counterpart of createPhotoDecoratorToolbar, with one options button when the layout
	 * is editable and the caption holder has a decorator.
	 */
	protected RotatedCustomToolbar createTextDecoratorToolbar(
			boolean isDecorator) {
		
		RotatedCustomToolbar toolbar = new RotatedCustomToolbar();

		String languageSuffix = "_en";
		
		if (isEditableLayout()) {
			if (isDecorator) 
			{
				editTextDecoratorParametersButton = toolbar.addButton(
						Application.getBufferedImageResource("20_photodecorator_options_button" + languageSuffix, "png"),                            
						Application.getBufferedImageResource("20_photodecorator_options_button_roll" + languageSuffix, "png"),           
						Application.getBufferedImageResource("20_photodecorator_options_button_click" + languageSuffix, "png"),     
						Resource.BUNDLE.getString("PHOTO_TOOLBAR_DECORATOR_OPTIONS"),
						2, 2);
				editTextDecoratorParametersButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						onEditTextDecoratorParameters(e.getModifiers());
					}
				});
			}
		}
		
		toolbar.setBackground(new Color(255,255,255,102));
		toolbar.setVisible(false);
		toolbar.setSize(toolbar.getPreferredSize());
		return toolbar;
		
	}

	/**
	 * Null outside crop mode; enterCropPhotoMode creates it and exitCropPhotoMode clears it.
	 */
	private CroppingComponentData cropData;


	/**
	 * The set-as-background button of the latest photo toolbar, or null if no editable toolbar has
	 * been built.
	 */
	private RotatedCustomToolbar.FakeButton setAsBackgroundToolbarButton;
	/**
	 * Options buttons of the latest decorator toolbars;
	 * highlightEditPhotoDecoratorParametersButton uses the photo one.
	 */
	private RotatedCustomToolbar.FakeButton editPhotoDecoratorParametersButton;
	private RotatedCustomToolbar.FakeButton editTextDecoratorParametersButton;

	
	/**
	 * Requests a flip of the recorded photo by page number and element id; it needs a photo under
	 * the cursor.
	 */
	private void flipPhoto() {
		CommandFactory.execute(
				EnumCommand.FLIP_PHOTO,
				new Object[] {
						cursorOverPhotoUI.getPageNumber(),
						cursorOverPhotoUI.getElementId()
				});
	}

	/**
	 * Makes the photo's file the page background, passing only its file name, and then removes the
	 * photo from its slot. On layout id 1002 the placeholder is removed as well.
	 */
	private void setPhotoAsBackground(PhotoUI photoUI) {
		if (photoUI!=null && photoUI.getFile()!=null) {
			CommandFactory.execute(
					EnumCommand.CHANGE_PAGE_BACKGROUND_IMAGE,
					new Object[] {
							cursorOverPhotoUI.getPageNumber(),
							photoUI.getFile().getName(),
							Page.ImageBackgroundType.USER_IMAGE
					});
			boolean forceRemovePlaceHolder = false;
			if (pagepane!=null && pagepane.getPageLayoutId()==1002) {
				forceRemovePlaceHolder = true;
			}
			onRemovePhotoPressed(forceRemovePlaceHolder);
		}
	}
	
	/**
	 * Builds the toolbar for a slot without a visible photo: a remove button only on an editable
	 * layout, plus the design-mode button; it can end up with no buttons.
	 */
	private RotatedCustomToolbar createEmptyPhotoToolbar() {
		
		RotatedCustomToolbar toolbar = new RotatedCustomToolbar();
		FakeButton button;
		
		if (isEditableLayout()) {
			button = toolbar.addButton(
					Application.getBufferedImageResource("20_remove", "png"),
					Application.getBufferedImageResource("20_remove_roll", "png"),
					Application.getBufferedImageResource("20_remove_click", "png"),
					Resource.BUNDLE.getString("PHOTO_TOOLBAR_REMOVE_EMPTY_PHOTO_BUTTON"),
					2, 2);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onRemovePhotoPressed();
				}
			});
		}

		// design mode menu
		if (DESIGN_MODE) {
			FakeButton devButton = toolbar.addButton("DM", null, 2, 2);
			devButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (cursorOverPhotoUI != null) {
						createDesignModePhotoPopupMenu(toolbar, cursorOverPhotoUI.getPhoto());
					}
				}
			});
		}
		
		toolbar.setBackground(new Color(255,255,255,102));
		toolbar.setVisible(false);
		toolbar.setSize(toolbar.getPreferredSize());
		return toolbar;
		
	}

	/**
	 * Builds the caption toolbar. The remove button is shown when the caption text is null or
	 * non-empty and the layout is editable, so an empty caption gets no remove button.
	 */
	private RotatedCustomToolbar createTextUIToolbar(TextUI textui) {
		
		RotatedCustomToolbar toolbar = new RotatedCustomToolbar();
		FakeButton button;
		
		String realText = textui.getCaption().getText(true);
		if (realText==null || !realText.isEmpty()) {
			if (isEditableLayout()) {
				button = toolbar.addButton(
						Application.getBufferedImageResource("20_remove", "png"),
						Application.getBufferedImageResource("20_remove_roll", "png"),
						Application.getBufferedImageResource("20_remove_click", "png"),
						Resource.BUNDLE.getString("PHOTO_TOOLBAR_REMOVE_TEXT_BUTTON"),
						2, 2);
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						onRemoveTextPressed();
					}
				});
			}
		} 
		
		// design mode menu
		if (DESIGN_MODE) {
			FakeButton devButton = toolbar.addButton("DM", null, 2, 2);
			devButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (cursorOverTextUI != null) {
						createDesignModeCaptionPopupMenu(toolbar, cursorOverTextUI.getCaption());
					}
				}
			});
		}
		
		toolbar.setBackground(new Color(255,255,255,102));
		toolbar.setVisible(false);
		toolbar.setSize(toolbar.getPreferredSize());
		return toolbar;
		
	}

	/**
	 * Static design-mode popup that edits a caption's metadata, default-text state, grouping and
	 * element id, and opens below the parent component. Writes go straight to the map returned by
	 * getMetadata.
	 */
	@SuppressWarnings("unchecked")
	public static void createDesignModeCaptionPopupMenu(final JComponent parent, final BasicCaption caption) {
		
		JPopupMenu menu = new JPopupMenu();
		if (caption != null) {
			final Map<String, String> metadata = caption.getMetadata();
			String default_text = metadata.get("default_text");
			// The default-text flag is set only for the value "true", in any letter case.
			boolean isDefaultText = default_text!=null && default_text.equalsIgnoreCase("true"); 
			final JMenuItem menuItem = new JCheckBoxMenuItem("Is default text", isDefaultText);
			menu.add(menuItem);
			menuItem.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Hands the new check state to the caption, which swaps its text and default
					// text.
					caption.swapTextAndDefaultText(menuItem.isSelected());
				}
			});

			JMenu groupingMenu = new JMenu("Grouping...");
			menu.add(groupingMenu);
			// Ten items store grouping ids "1" to "10"; "None" removes the key.
			for (int i=0; i<10; i++) {
				JMenuItem groupingItem = new JMenuItem(String.valueOf(i+1));
				groupingMenu.add(groupingItem);
				final int finalI = i;
				groupingItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						metadata.put("grouping_id", String.valueOf(finalI+1));
					}
				});
			}
			JMenuItem groupingItem = new JMenuItem("None");
			groupingMenu.add(groupingItem);
			groupingItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					metadata.remove("grouping_id");
				}
			});
			
			menu.addSeparator();
			
			JMenuItem setIDMenuItem = new JMenuItem("Change ID...");
			menu.add(setIDMenuItem);
			setIDMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The suggested id is one above the larger of 99 and the highest element id on
					// the layout, so it is always at least 100: ids 3, 7, 102 give 103, and ids 3,
					// 7 give 100.
					PageLayout pageLayout = caption.getPage().getPageLayout();
					Integer oldID = caption.getElementId();
					int smallestFakeID = 99;
					for (PlaceHolder placeHolder : pageLayout.getPlaceHolders()) {
						smallestFakeID = Math.max(placeHolder.getElementId(), smallestFakeID);
					}
					smallestFakeID++;
					String result = JOptionPane.showInputDialog(
							parent, 
							String.format(
									"Le ID actuel est %d \n(La valeur suggérée est la prochaine valeur libre >= 100)\n\nEntrer la nouvelle valeur:\n", 
									oldID), 
							smallestFakeID);
					// A cancelled dialog returns null and changes nothing.
					if (result != null) {
						try {
							Integer newID = Integer.parseInt(result);
							boolean newIDIsOK = true;
							// An id already used by any placeholder on the layout is rejected with
							// a message.
							for (PlaceHolder placeHolder : pageLayout.getPlaceHolders()) {
								if (placeHolder.getElementId().equals(newID)) {
									newIDIsOK = false;
									break;
								}
							}
							if (newIDIsOK) {
								// Rewrites the private elementId field on the first placeholder
								// with the old id and on the caption through a reflection helper.
								// If no placeholder has the old id, nothing changes.
								for (PlaceHolder placeHolder : pageLayout.getPlaceHolders()) {
									if (placeHolder.getElementId().equals(oldID)) {
										Utilities.setPrivateField(PlaceHolder.class, "elementId", placeHolder, newID);
										Utilities.setPrivateField(BasicCaption.class, "elementId", caption, newID);
										break;
									}
								}
							} else {
								JOptionPane.showMessageDialog(
										null, 
										String.format(
												"Le ID %d existe déjà sur cette page...", 
												newID)
										);
							}
						} catch(NumberFormatException e1) {
							JOptionPane.showMessageDialog(
									null, 
									String.format(
											"Erreur: %s n'est pas un nombre...", 
											result)
									);
						}
					}
				}
			});
			
			menu.addSeparator();
			
			JMenuItem editMetaDataMenuItem = new JMenuItem("Edit Metadata...");
			menu.add(editMetaDataMenuItem);
			editMetaDataMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MetadataEditor editor = new MetadataEditor(metadata);
					editor.open(parent);
				}
			});
		}
		// Shown at the parent's bottom-left corner; with a null caption the menu is empty.
		menu.show(parent, 0, parent.getHeight());
	}

	/**
	 * Photo counterpart of the caption popup: grouping (with "None" listed first), an extra flag
	 * for clipart photos, change ID and metadata editing.
	 */
	@SuppressWarnings("unchecked")
	public static void createDesignModePhotoPopupMenu(final JComponent parent, final Photo photo) {
		final JPopupMenu menu = new JPopupMenu();
		if (photo != null) {
			final Map<String, String> metadata = photo.getMetadata();
			final JMenu groupingMenu = new JMenu("Grouping...");
			menu.add(groupingMenu);
			JMenuItem groupingItem;
			groupingItem = new JMenuItem("None");
			groupingMenu.add(groupingItem);
			groupingItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					metadata.remove("grouping_id");
				}
			});
			for (int i=0; i<10; i++) {
				groupingItem = new JMenuItem(String.valueOf(i+1));
				groupingMenu.add(groupingItem);
				final int finalI = i;
				groupingItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						metadata.put("grouping_id", String.valueOf(finalI+1));
					}
				});
			}
			
			// Only clipart-mode photos get the mobile-app flag, stored as "true" or "false".
			if (photo.isClipartMode()) {

				menu.addSeparator();

				String currentMetaDataString = metadata.get("can_be_modified_by_mobile_app");
				boolean canBeModifiedByApp = currentMetaDataString!=null && currentMetaDataString.equalsIgnoreCase("true");
				final JMenuItem canBeModifiedMenuItem = new JCheckBoxMenuItem("Can be modified by mobile App", canBeModifiedByApp);
				menu.add(canBeModifiedMenuItem);
				canBeModifiedMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						metadata.put("can_be_modified_by_mobile_app", canBeModifiedMenuItem.isSelected()? "true" : "false");
					}
				});
			}
			
			menu.addSeparator();
			
			JMenuItem setIDMenuItem = new JMenuItem("Change ID...");
			menu.add(setIDMenuItem);
			setIDMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Same id rules as the caption version: suggest at least 100, reject ids in
					// use, rewrite the placeholder and the photo by reflection.
					PageLayout pageLayout = photo.getPage().getPageLayout();
					Integer oldID = photo.getElementId();
					int smallestFakeID = 99;
					for (PlaceHolder placeHolder : pageLayout.getPlaceHolders()) {
						smallestFakeID = Math.max(placeHolder.getElementId(), smallestFakeID);
					}
					smallestFakeID++;
					String result = JOptionPane.showInputDialog(
							parent, 
							String.format(
									"Le ID actuel est %d \n(La valeur suggérée est la prochaine valeur libre >= 100)\n\nEntrer la nouvelle valeur:\n", 
									oldID), 
							smallestFakeID);
					if (result != null) {
						try {
							Integer newID = Integer.parseInt(result);
							boolean newIDIsOK = true;
							for (PlaceHolder placeHolder : pageLayout.getPlaceHolders()) {
								if (placeHolder.getElementId().equals(newID)) {
									newIDIsOK = false;
									break;
								}
							}
							if (newIDIsOK) {
								for (PlaceHolder placeHolder : pageLayout.getPlaceHolders()) {
									if (placeHolder.getElementId().equals(oldID)) {
										Utilities.setPrivateField(PlaceHolder.class, "elementId", placeHolder, newID);
										Utilities.setPrivateField(Photo.class, "elementId", photo, newID);
										break;
									}
								}
							} else {
								JOptionPane.showMessageDialog(
										null, 
										String.format(
												"Le ID %d existe déjà sur cette page...", 
												newID)
										);
							}
						} catch(NumberFormatException e1) {
							JOptionPane.showMessageDialog(
									null, 
									String.format(
											"Erreur: %s n'est pas un nombre...", 
											result)
									);
						}
					}
				}
			});
			
			menu.addSeparator();
			
			JMenuItem editMetaDataMenuItem = new JMenuItem("Edit Metadata...");
			menu.add(editMetaDataMenuItem);
			editMetaDataMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MetadataEditor editor = new MetadataEditor(metadata);
					editor.open(parent);
				}
			});
		}
		// Shown below the parent; with a null photo the menu is empty.
		menu.show(parent, 0, parent.getHeight());
	}
	
	/**
	 * Button handlers log the action and delegate to the recorded photo.
	 */
	public void onSetAsBackgroundPressed() {
		Utilities.print("[ENHANCE] set photo as background");
		setPhotoAsBackground(cursorOverPhotoUI);
	}
	
	public void onFlipPhotoPressed() {
		Utilities.print("[ENHANCE] flip photo");
		flipPhoto();
	}
	
	public void onCropPhotoPressed() {
		Utilities.print("[ENHANCE] move photo mode");
		enterCropPhotoMode(cursorOverPhotoUI);
	}

	public void onRemovePhotoPressed() {
		onRemovePhotoPressed(false);
	}
	
	/**
	 * Removes the recorded photo, or in a TOC project resets it to the element's empty drawing. In
	 * design mode it works only with Shift held and otherwise shows a hint.
	 */
	public void onRemovePhotoPressed(boolean alwaysRemovePlaceHolder) {
		if (DESIGN_MODE && !ModifierKeysWatcher.isShiftDown()) {
			JOptionPane.showMessageDialog(null, 
					"En DESIGN MODE, cliquer en maintenant SHIFT pour effacer ;-)"
					);
			return;
		}
		// The placeholder is removed when the slot is empty or removal is forced, and never on a
		// layout that is not editable. An editable empty slot gives true; a photo with a file
		// gives false unless forced.
		boolean removePlaceHolderOnNull = true;
		if (!alwaysRemovePlaceHolder && cursorOverPhotoUI != null && cursorOverPhotoUI.getFile() != null) {
			removePlaceHolderOnNull = false;
		}
		if (!isEditableLayout()) {
			removePlaceHolderOnNull = false;
		}
		
		// for TOC projects, a removed photo is replaced by the element's empty drawing
		if (cursorOverPhotoUI != null) {
			boolean removePhoto = true;
			Project project = cursorOverPhotoUI.getPhoto().getPage().getBook().getProject();
			if (project.isTOCProjectType()) {
				int pageNumber = cursorOverPhotoUI.getPageNumber();
				// These two page numbers are remapped to other keys before the TOC page lookup;
				// all others are used as given.
				if (pageNumber==-198) {
					pageNumber = 2003;
				} else if (pageNumber==-200) {
					pageNumber = 2001;
				}
				TOCProject.Page page = (TOCProject.Page) project.getTocProject().getMy_pages().get(pageNumber);
				if (page != null) {
					// Finds the TOC element whose bookdesigner id equals the recorded photo's
					// element id.
					TOCProject.Element element = (TOCProject.Element) CollectionUtils.find(page.getElements(), new Predicate() {
						public boolean evaluate(Object o) {
							Integer bookdesignerid = ((TOCProject.Element)o).getBookdesigner_id();
							return bookdesignerid != null && bookdesignerid.intValue() == cursorOverPhotoUI.getElementId();
						}
					});
					if (element != null) {
						
						// Photo elements are not removed: the file becomes the empty drawing from
						// the project proxy directory, is hidden from the tray, and the page
						// content is redrawn.
						if (element.getType().equals("photo") || element.getType().equals("photo_dyn")) {
							// getName drops any directory part, so only the file name is joined to
							// the proxy directory.
							String fileName = FilenameUtils.getName(element.getEmpty_drawing());
							removePlaceHolderOnNull = false;
							File file = new File(Utilities.getProjectProxyDir(project.getName()), fileName);
							cursorOverPhotoUI.getPhoto().setFile(file);
							cursorOverPhotoUI.getPhoto().setHiddenInPhotoTray(true);
							CommandFactory.execute(
									EnumCommand.UPDATE_UI_PAGE_CONTENT,
									new Object[] {
											new Integer(cursorOverPhotoUI.getPageNumber()),
									});
							removePhoto = false;
						}
						
					}
				}
			}
			
			// Otherwise REPLACE_PHOTO runs with a transferable that names the same page and
			// element, together with the placeholder flag.
			if (removePhoto) {
				CommandFactory.execute(
						EnumCommand.REPLACE_PHOTO,
						new Object[] {
								cursorOverPhotoUI, 
								new DTPhotoTransferable(
										cursorOverPhotoUI.getPageNumber(), 
										cursorOverPhotoUI.getElementId()), 
								false,
								removePlaceHolderOnNull
						});
			}
		}
		Utilities.print("[ENHANCE] remove photo");
	}
	
	/**
	 * With Shift held in design mode, an editable layout deletes the caption outright. A fixed
	 * layout instead replaces it with empty text, no lines, and the same attributes and metadata,
	 * so the box stays.
	 */
	public void onRemoveTextPressed() {
		if (cursorOverTextUI != null) {
			if (DESIGN_MODE && !ModifierKeysWatcher.isShiftDown()) {
				JOptionPane.showMessageDialog(null, 
						"En DESIGN MODE, cliquer en maintenant SHIFT pour effacer ;-)"
						);
				return;
			} else {
				if (isEditableLayout()) {
					CommandFactory.execute(
							EnumCommand.REMOVE_CAPTION,
							new Object[] {
									cursorOverTextUI.getPageNumber(), 
									cursorOverTextUI.getElementId()
								});
				} else {
					BasicCaption caption = cursorOverTextUI.getCaption();
					TextAttr textAttr = new TextAttr(
							caption.getFontName(), 
							caption.getFontSize(), 
							caption.getColor(), 
							caption.getAlignment(), 
							caption.getVertAlignment(), 
							caption.getBoxAttr());
					CommandFactory.execute(
							EnumCommand.REPLACE_CAPTION,
							new Object[] {
									caption.getPageNumber(),
									caption.getElementId(),
									"",
									textAttr,
									new CaptionLine[] {},
									caption.getMetadata()
							});
				}
			}
		}
		Utilities.print("[ENHANCE] remove photo");
	}
	
	/**
	 * Photo the one-shot timer will show a toolbar for; cleared when it fires, on hide and on
	 * click.
	 */
	private PhotoUI displayToolbarOnPhotoUI;  
	
	private Timer toolbarTimer;
	
	public void onMouseEnteredPhoto(PhotoUI photoui) {
		showToolbar(photoui);
	}
	
	/**
	 * Hides the toolbar only when the point no longer passes the photo's contains test.
	 */
	public void onMouseExitedPhoto(PhotoUI photoui, int x, int y) {
		if (!photoui.contains(x, y)) {
			hideToolbar();
		}
	}
	
	/**
	 * Shows the toolbar at once and cancels any pending timed display.
	 */
	public void onMouseClickedPhoto(PhotoUI photoui) {
		displayToolbarOnPhotoUI = null;
		showToolbar(photoui); 
	}
	/**
	 * Captions on the jacket spine never get a toolbar.
	 */
	public void onMouseEnteredTextUI(TextUI textui) {
		if (!textui.getCaption().isOnJacketSpine()) {
			showTextToolbar(textui);
		}
	}
	
	public void onMouseExitedTextUI(TextUI textui, int x, int y) {
		if (!textui.contains(x, y)) {
			hideTextToolbar();
		}
	}
	
	protected PhotoUI cursorOverPhotoUI;
	protected TextUI cursorOverTextUI;
	
	/**
	 * Hides the crop toolbar. If a session exists it commits it when accept is true, then removes
	 * the overlay and clears the session. The finally block clears it even if removal throws, so
	 * crop mode always ends.
	 */
	public void exitCropPhotoMode(boolean accept) {
		
	    hideCropToolbar();
	    
		if (cropData != null) {
	        if (accept) {
	        	// The final commit asks for a UI update; intermediate commits during the session
	        	// do not.
	        	applyCroppingData(true);
			}
			
			// Checked again after the commit; cleanup runs only if the session still exists.
			if (cropData != null) {
				try {
					cropData.cropComponent.setCursor(Cursor
							.getDefaultCursor());
					cropData.cropComponent.remove(cropToolbar);
					pagepane.remove(cropData.cropComponent);
					pagepane.validate();
					pagepane.repaint();
				} catch (Exception e) {
					Utilities.printStack(e);
				} finally {
					cropData.cropComponent = null;
					cropData.croppingPhoto = null;
					cropData.croppingComponentImage = null;
					cropData = null;
				}
			}
		}
		
	}

	/**
	 * Starts a crop session on the photo. It takes the aspect ratio from the model photo, or from
	 * the UI when there is no photo, builds the overlay with drag handling, renders it at the
	 * current offset, and swaps the photo toolbar for the crop toolbar.
	 */
	public void enterCropPhotoMode(PhotoUI photoUI) {
		
		// Set first, so showToolbar is blocked for the whole session.
		cropData = new CroppingComponentData();

		Photo photo = photoUI.getPhoto();
		double width;
		double height;
		if (photo!=null) {
			width = photo.getWidth();
			height = photo.getHeight();
		} else {
			width = photoUI.getWidth();
			height = photoUI.getHeight();
		}
		double aspectRatio = Utilities.getAspectRatio(width, height);
		
		cropData.zoomFactor = photoUI.getPhotoZoomFactor(aspectRatio);
		cropData.zoomFactorInitial = cropData.zoomFactor;
		cropData.croppingPhoto = photoUI;
				
		Insets insets = photoUI.getInsets();
		int componentWidth = photoUI.getDrawWidth();
		int componentHeight = photoUI.getDrawHeight();
		
		cropData.cropComponent = new RotatedImagePane();
		cropData.cropComponent.setRenderingHints(RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		cropData.cropComponent.setLayout(null);
		// Provisional size; setCropPhotoLocation resizes the overlay to the zoom-scaled size.
		cropData.cropComponent.setSize(componentWidth, componentHeight-insets.top-insets.bottom);
		cropData.cropComponent.setUseImageSize(false);
		cropData.cropComponent.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Press stores the start point in unrotated coordinates so drags on a rotated
				// photo move along its own axes.
				Point point = cropData.cropComponent.inverseRotatePoint(e.getX(), e.getY());
				cropData.dragLastX = (int)point.getX();
				cropData.dragLastY = (int)point.getY();
			}
			public void mouseReleased(MouseEvent e) {
				// Each release reports the current crop without a UI update.
				applyCroppingData(false);
			}
		});
		
		cropData.cropComponent.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				Point point = cropData.cropComponent.inverseRotatePoint(e.getX(), e.getY());
				int startX = cropData.cropComponent.getX();
				int startY = cropData.cropComponent.getY();
				int x = (int)point.getX();
				int y = (int)point.getY();
				// Moves by the delta since the last point. The overlay itself moves under the
				// pointer, so the stored point is shifted by that movement to keep the next delta
				// relative to the image.
				setCropPhotoLocation(x - cropData.dragLastX, y - cropData.dragLastY);
				cropData.dragLastX = x - (cropData.cropComponent.getX()-startX);
				cropData.dragLastY = y - (cropData.cropComponent.getY()-startY);
			}
		});

		// Index 0 places the overlay above the other children of the pane.
		pagepane.add(cropData.cropComponent, 0);
		double scale = (double) pagepane.getSize().width / widthPoint;
		PhotoUI croppingUI = cropData.croppingPhoto;
		// Converts the photo's stored relative offset into negative pixels: offset 50 with a 600
		// px pane and widthPoint 300 gives scale 2 and relativeX -100.
		cropData.relativeX = -croppingUI.getPhotoRelativeX(aspectRatio)*scale;
		cropData.relativeY = -croppingUI.getPhotoRelativeY(aspectRatio)*scale;
		setCropPhotoLocation(0, 0);
		cropData.cropComponent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		
		hideToolbar();
		showCropToolbar(photoUI);
		
		pagepane.validate();
		pagepane.repaint();

	}
	
	/**
	 * Converts the session back to model units with the inverse scale (relativeX -100 at scale 0.5
	 * gives -50) and sends offset, overlay size, zoom and the update flag.
	 */
	private void applyCroppingData(boolean updateUI) {
		double scale = (double) widthPoint / pagepane.getSize().width;
		CommandFactory.execute(
				EnumCommand.CROP_ZOOM_PHOTO,
				new Object[] {
						cropData.croppingPhoto.getPageNumber(),
						cropData.croppingPhoto.getElementId(),
						cropData.relativeX*scale,
						cropData.relativeY*scale,
						cropData.cropComponent.getWidth()*scale, 
						cropData.cropComponent.getHeight()*scale,
						cropData.zoomFactor,
						updateUI
				});
	}

	/**
	 * Redraws the overlay after moving the image by (dx, dy). getCropComponentImage runs first
	 * because it clamps the offsets and computes the size used below. The overlay's top-left then
	 * sits at the photo position plus the offset, rotated about the photo's centre.
	 */
	public void setCropPhotoLocation(int dx, int dy) {
		if (cropData!=null) {
			cropData.croppingComponentImage = getCropComponentImage(dx, dy, cropData.croppingComponentImage);
			int x = cropData.croppingPhoto.getX() + (int)Math.round(cropData.relativeX);
			int y = cropData.croppingPhoto.getY() + (int)Math.round(cropData.relativeY);
			cropData.cropComponent.setLocation(x, y);
			cropData.cropComponent.setAngle(cropData.croppingPhoto.getAngle());
			cropData.cropComponent.setGlobalRotationCenter(new Point2D.Double(
					cropData.croppingPhoto.getX() + cropData.croppingPhoto.getWidth()/2., 
					cropData.croppingPhoto.getY() + cropData.croppingPhoto.getHeight()/2.));
			cropData.cropComponent.setSize(cropData.componentWidth, cropData.componentHeight);
			cropData.cropComponent.setImage(cropData.croppingComponentImage);
			cropData.cropComponent.repaint();
		}
	}

	/**
	 * Zooming out at exactly 1 is ignored. A result below 1 is clamped to 1 and the offsets reset
	 * to 0, so 1.02 * 0.95 = 0.969 becomes 1. It then redraws and reports without a UI update; it
	 * assumes an active session.
	 */
	public void onZoomPhotoPressed(double factor) {
		if (cropData.zoomFactor==1. && factor<1.) {
			return;
		}
		cropData.zoomFactor *= factor;
		if (cropData.zoomFactor<1.) {
			cropData.zoomFactor = 1.;
			cropData.relativeX = 0;
			cropData.relativeY = 0;
		}
		setCropPhotoLocation(0, 0);
		applyCroppingData(false);
	}

	/**
	 * Sets the mouse-over look of the latest photo options button, if one exists.
	 */
	public void highlightEditPhotoDecoratorParametersButton(boolean highlight) {
		if (editPhotoDecoratorParametersButton!=null) {
			editPhotoDecoratorParametersButton.setMouseOver(highlight);
		}
	}
	
	/**
	 * Opens the photo decorator options on an editable layout. With Shift held it instead renders
	 * the decorated frame at print resolution with a grey fill, copies it to the clipboard and
	 * saves it as decorator.png in the home directory.
	 */
	public void onEditPhotoDecoratorParameters() {
		if (!isEditableLayout()) {
			return;
		}
		if (cursorOverPhotoUI != null) {
			// Photo and UI are saved before hideToolbar, which clears cursorOverPhotoUI.
			final Photo photo = cursorOverPhotoUI.getPhoto();
			final PhotoUI ui = cursorOverPhotoUI;
			hideToolbar();
			
			if (!ModifierKeysWatcher.isShiftDown()) {
			
				if (photo.getDecorator() != null || photo.getTitleDecorator() != null) {
					SystemCommandFactory.execute(
							EnumSystemCommand.EDIT_PHOTO_DECORATOR_OPTIONS, 
							new Object[] {
									pagepane, 
									photo});
				}
				
			} else {
				
				Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
				ui.setCursor(Application.WAIT_CURSOR);
				PlaceHolder ph = photo.getPlaceHolder();
				BoundingBox phBB = ph.getBoundingBox();
				//TODO: optimize bounding box and image copy to only cover the decorated zone 
				BoundingBox dimensionInPixels = Decorator.getDecorationsLayersDimensionInPixels(
						photo.getDecorator(), 
						photo.getTitleDecorator(), 
						phBB, 
						Application.getDefaultDpiForPrintOutput()/72.);
				BoundingBox dimensionInPoints = Decorator.getDecorationsLayersDimensionInPixels(
						photo.getDecorator(), 
						photo.getTitleDecorator(), 
						phBB,
						1.0);
				// Pixels per point at the print dpi; at 300 dpi the ratio is 300/72 ≈ 4.17, and
				// scaledBounds is the placeholder size times it.
				double ratio = dimensionInPixels.getWidth()/dimensionInPoints.getWidth();
				final Rectangle scaledBounds = new Rectangle((int)(phBB.getWidth()*ratio), (int)(phBB.getHeight()*ratio));
				
				BufferedImage image = GraphicsUtil.createCompatibleImage(
						(int)dimensionInPixels.getWidth(), 
						(int)dimensionInPixels.getHeight(), 
						BufferedImage.TYPE_INT_ARGB_PRE);
				Graphics2D g = Drawing.createFullQualityGraphics(image);
				Insets margins = Decorator.getDecorationsLayersMarginsInPixels(
						photo.getDecorator(), 
						photo.getTitleDecorator(), 
						phBB, 
						Application.getDefaultDpiForPrintOutput()/72.);
				
				// Shifts by the layer margins so decorations that extend past the photo still fall
				// inside the image.
				g.translate(margins.left, margins.top);
				BoundingBox constrainedBB = phBB;
				if (photo.getDecorator()!=null) {
					constrainedBB = photo.getDecorator().constrainBoundingBox(phBB);
				}
				// Grey fill size in print pixels: a 144-point box at 300 dpi gives 600 px.
				final int w = (int) (constrainedBB.getWidth()*Application.getDefaultDpiForPrintOutput()/72.);
				final int h = (int) (constrainedBB.getHeight()*Application.getDefaultDpiForPrintOutput()/72.);
				PhotoUI.paintDecoratedPhotoInternal(
						g, 
						photo.getDecorator(), 
						photo.getTitleDecorator(), 
						scaledBounds, 
						photo.getPlaceHolder(), 
						phBB, 
						null, 
						Application.getDefaultDpiForPrintOutput()/72., 
						new PhotoUI.PainterDelegate() 
						{
							public void paint(Graphics2D g) {								
								g.setColor(new Color(0xCDCDCD));
								g.fillRect(0, 0, w, h);
							};
						}
						, 
						null, 
						null, 
						image, 
						false, 
						false);
				g.dispose();
				
				// copy image to clipboard
				Drawing.setClipboard(image);
				
				FileSystemView fileSystemView = FileSystemView.getFileSystemView();
				File outputFile = new File(fileSystemView.getHomeDirectory(), "decorator.png");
				JPEGManipulation.saveAsPNG(image, outputFile);
				
				final JDialog dialog = new JDialog((Dialog)null, "", true);
				final JTextArea label = new JTextArea("Image copiée dans le Presse-Papier et " 
						+ "\r\n"
						+ "sauvegardée sous : " 
						+  outputFile.getAbsolutePath());
				label.setBorder(new EmptyBorder(20, 20, 20, 20));
				dialog.add(label, 0);
				// Started before setVisible because a modal dialog's setVisible(true) blocks until
				// the dialog is hidden; the timer closes it after 2 s, and then the cursor is
				// restored.
				Timer timer = new Timer(2000, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						dialog.setVisible(false);
						dialog.dispose();
					}
				});
				timer.setRepeats(false);
				timer.start();
				dialog.pack();
				dialog.setLocation(mouseLocation.x-dialog.getWidth()/2, mouseLocation.y-dialog.getHeight()/2);
				dialog.setVisible(true);
				
				ui.setCursor(Application.DEFAULT_CURSOR);
			}
		}
	}
	
	/**
	 * Opens the caption options when the caption has a decorator. It saves the UI first because
	 * hideTextToolbar clears cursorOverTextUI, and passes the editable state to the command.
	 */
	public void onEditTextDecoratorParameters(int modifiers) {
		if (cursorOverTextUI != null) {
			final TextUI ui = cursorOverTextUI;
			hideTextToolbar();
			BasicCaption caption = ui.getCaption();
			if (caption!=null && caption.getDecorator()!=null) {
				SystemCommandFactory.execute(
						EnumSystemCommand.EDIT_CAPTION_OPTIONS, 
						new Object[] {
								pagepane, 
								ui,
								isEditableLayout()
						});
			}
		}
	}
	
	/**
	 * Renders the overlay image for an offset change and updates the session's clamped offsets and
	 * overlay size. It returns resultImage unchanged when there is no session.
	 */
	public BufferedImage getCropComponentImage(double dx, double dy, BufferedImage resultImage) {
		
		if (cropData != null) {
			
			// A positive offset would leave a gap at the frame's left or top, so it is pinned to 0
			// and that axis's delta dropped.
			if (cropData.relativeX + dx > 0) {
				cropData.relativeX = 0;
				dx = 0;
			}
			if (cropData.relativeY + dy > 0) {
				cropData.relativeY = 0;
				dy = 0;
			}
			
			BufferedImage image = cropData.croppingPhoto.getImage();
	
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			
			// Overlay size follows the zoom ratio: draw width 400 at zoom 1.2 over an initial 1.0
			// gives 480.
			cropData.componentWidth = (int) (cropData.croppingPhoto.getDrawWidth()*cropData.zoomFactor/cropData.zoomFactorInitial);
			cropData.componentHeight = (int) (cropData.croppingPhoto.getDrawHeight()*cropData.zoomFactor/cropData.zoomFactorInitial);
			
			// The image is scaled to the overlay width, keeping its aspect: 2000x1500 at width 480
			// gives scale 0.24 and 480x360.
			double scale = (double) cropData.componentWidth / imageWidth; 
			double resultWidth = imageWidth*scale;
			double resultHeight = imageHeight*scale;
			
			int clipWidth = cropData.croppingPhoto.getWidth();
			int clipHeight = cropData.croppingPhoto.getHeight();
			
			// Keeps the image's right and bottom edges from entering the frame. With frame 400 and
			// image 480 the minimum relativeX is -80; from -70 a delta of -20 would give -90, so
			// it is pinned to -80.
			if (cropData.relativeX + dx - clipWidth < -resultWidth) {
				cropData.relativeX = clipWidth-resultWidth;
				dx = 0;
			}
			if (cropData.relativeY + dy - clipHeight < -resultHeight) {
				cropData.relativeY = clipHeight-resultHeight;
				dy = 0;
			}

			cropData.relativeX += dx;
			cropData.relativeY += dy;
			// Final clamp to zero after the delta is applied.
			if (cropData.relativeX>0) cropData.relativeX = 0;
			if (cropData.relativeY>0) cropData.relativeY = 0;
			// Frame origin inside the image, the negated offset.
			int x = (int) Math.round(-cropData.relativeX);
			int y = (int) Math.round(-cropData.relativeY);
			
			// Reallocated only when the integer size changes, so drags at a fixed zoom redraw into
			// the same image.
			if (resultImage!=null && resultImage.getWidth()==(int) resultWidth && resultImage.getHeight()==(int) resultHeight) {
				// reuse the existing image
			} else {
				resultImage = new BufferedImage((int) resultWidth, (int) resultHeight, BufferedImage.TYPE_3BYTE_BGR);
			}
			Graphics2D g2d = resultImage.createGraphics();
			g2d.setColor(Color.white);
			g2d.fillRect(0, 0, (int)resultWidth-1, (int)resultHeight-1);
			
			Composite oldComposite = g2d.getComposite();
			// Areas outside the frame appear at 50 % opacity over white.
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f));
			g2d.drawImage(image, 0, 0, (int) resultWidth, (int) resultHeight, null);
			g2d.setComposite(oldComposite);
			
			// superpose the clipped full opaque image
			g2d.setClip(x-1, y, clipWidth+1, clipHeight);
			g2d.drawImage(image, 0, 0, (int) resultWidth, (int) resultHeight, null);
			
			// Blue vertical lines mark the frame's left and right edges over the overlay's full
			// height.
			g2d.setColor(Color.blue);
			g2d.drawLine(x-1, 0, x-1, cropData.componentHeight-1);
			g2d.drawLine(x+clipWidth-1, 0, x+clipWidth-1, cropData.componentHeight-1);
			
			g2d.dispose();
		}
		
		return resultImage;
		
	}
	
}
