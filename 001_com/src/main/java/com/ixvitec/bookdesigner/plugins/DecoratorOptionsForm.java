/*
 * Builds a Swing form for editing a photo's frame decorator and title decorator. It shows a scaled
 * live preview in the centre, one bordered options panel for each decorator that is present, and
 * Apply/Cancel buttons. The form listens for changes on each decorator, and every change rebuilds
 * the preview. Apply, cancel and the two remove actions first call dispose to detach those
 * listeners and then forward to the host given to setGlassPaneHost; with no host they only detach.
 * Each options panel gets an IconBorder, which paints a thumbnail of the decorator and a remove
 * button whose click is routed by decorator type.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.gui.PhotoRotateUI;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class DecoratorOptionsForm extends JPanel implements DecoratorUIPanelHost, ChangeListener {

	private static final Logger logger = Log.getLogger(); // NOI18N
	/**
	 * True whenever the PINP_DECORATOR_TESTING system property is defined, whatever its value.
	 */
	private static final boolean testing = System.getProperty("PINP_DECORATOR_TESTING") != null; // NOI18N


	/**
	 * Both decorators come from the photo at construction and either may be null; each non-null
	 * one keeps this form as a change listener until dispose runs.
	 */
	private Decorator decorator;
	private Decorator titleDecorator;
	/**
	 * Receives apply, cancel and remove requests after the form detaches; while null, those
	 * actions only detach the listeners.
	 */
	DecoratorUIPanelHost glassPaneHost;

	private PreviewPanel previewPanel;
	private JComponent panelTitleDecorator;
	private JComponent panelDecorator;
	private Image removeButtonImage;
	private Image removeButtonOverImage;
	/**
	 * Measured from the normal remove image once loading finishes, and shared by both icon borders
	 * for painting and hit testing.
	 */
	private Dimension removeButtonDimension;

	public DecoratorOptionsForm(Photo photo, Rectangle applicationDimension) {
		
		

		decorator = photo.getDecorator();
		titleDecorator = photo.getTitleDecorator();


		setLayout(new BorderLayout());
		setOpaque(true);
		
		//Load icons
		removeButtonImage = Application.getImageResource("remove_deco", "png", true);
		removeButtonOverImage = Application.getImageResource("remove_deco_over", "png", true);

		// Waiting on both IDs ensures the images are loaded before getWidth(null) and
		// getHeight(null) are read; an unloaded image reports -1.
		MediaTracker mt = new MediaTracker(new JLabel());
		mt.addImage(removeButtonImage, 0);
		mt.addImage(removeButtonOverImage, 1);
		try {
			mt.waitForID(0);
			mt.waitForID(1);
		} catch (InterruptedException ex) {
		}
		removeButtonDimension = new Dimension(removeButtonImage.getWidth(null),
			removeButtonImage.getHeight(null));


		previewPanel = new PreviewPanel(photo);
		add(previewPanel, BorderLayout.CENTER);

		JPanel bottom = new JPanel();
		bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
		add(bottom, BorderLayout.SOUTH);

		JPanel group = new JPanel();
		group.setLayout(new BoxLayout(group, BoxLayout.X_AXIS));
		group.add(Box.createHorizontalGlue());

		// A decorator with options gets a panel at least a third of the application width (1200 px
		// gives 396). One without options gets a narrow panel 1.5 times the remove-button width,
		// with a 70 px strut for the centred icon.
		if (decorator != null) {
			panelDecorator = createDecoratorUI(decorator);

			JPanel p;
			if (panelDecorator != null) {

				p = new MinimumWidthPanel((int) (applicationDimension.getWidth() * 0.33), panelDecorator);
				panelDecorator.setOpaque(false);

				p.add(panelDecorator, BorderLayout.CENTER);
			} else {
				p = new MinimumWidthPanel((int) (removeButtonDimension.getWidth() * 1.5), panelDecorator);
				p.add(Box.createVerticalStrut(70));
			}

			// The icon is centred only when there is no options UI; otherwise it sits at the right
			// edge below the remove button.
			addIconBorder(p, decorator, panelDecorator == null);

			group.add(p);
		}


		// The 20 px gap appears only when both panels are shown; the glue on each side centres the
		// group.
		if (decorator != null && titleDecorator != null) {
			group.add(Box.createHorizontalStrut(20));
		}

		if (titleDecorator != null) {
			panelTitleDecorator = createDecoratorUI(titleDecorator);
			JPanel p;
			if (panelTitleDecorator != null) {

				p = new MinimumWidthPanel((int) (applicationDimension.getWidth() * 0.33), panelDecorator);
				panelTitleDecorator.setOpaque(false);

				p.add(panelTitleDecorator, BorderLayout.CENTER);
			} else {
				p = new MinimumWidthPanel((int) (removeButtonDimension.getWidth() * 1.5), panelDecorator);
				p.add(Box.createVerticalStrut(70));
			}

			addIconBorder(p, titleDecorator, panelTitleDecorator == null);

			group.add(p);
		}

		group.add(Box.createHorizontalGlue());

		bottom.add(group);

		Box buttonsPanel = Box.createHorizontalBox();
		buttonsPanel.add(Box.createHorizontalGlue());

		JButton okButton = new JButton(ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("photo_decorator_options_apply"));
		buttonsPanel.add(okButton);
		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				apply();
			}
		});

		JButton cancelButton = new JButton(ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("photo_decorator_options_cancel"));
		buttonsPanel.add(cancelButton);
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});

		buttonsPanel.add(Box.createHorizontalGlue());
		buttonsPanel.setBorder(new EmptyBorder(20, 5, 5, 5));
		buttonsPanel.setOpaque(true);

		bottom.add(buttonsPanel);

		// Listeners are registered last, after previewPanel exists, because stateChanged
		// dereferences it.
		if (decorator != null) {
			decorator.addChangeListener(this);
		}
		if (titleDecorator != null) {
			titleDecorator.addChangeListener(this);
		}

		
		//Make all components' background consistent
		UI.setBackgroundOnAllChildComponents(this, Application.COLOR_DECORATOR_OPTIONS_FORM_BACKGROUND);
	}
	
	
	/**
	 * Looks for a cached thumbnail keyed by the decorator's builder serialization name and builds
	 * the border from it. When no icon results and plugins dev mode is on, it renders a thumbnail
	 * from the decorator's own layers instead. When neither yields an icon, p keeps no border.
	 * ImageIO.read returns null for an unsupported format; the border is then built without an
	 * icon, and in dev mode the rendered one below replaces it.
	 */
	private void addIconBorder(JComponent p, final Decorator decorator, boolean centerIcon) {
		//load icon from cache, or render one in plugins dev mode
		BufferedImage icon = null;

		File file = null;

		if (decorator != null) {
			file = RemotePluginsList.RemotePluginInfo.getThumbnailCacheFile(decorator.getBuilderSerializationName());
		}

		if (file != null && file.exists()) {
			try {
				icon = ImageIO.read(file);

				p.setBorder(IconBorder.build(p, icon,
					new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							if (decorator instanceof PhotoDecorator) {
								removePhotoDecorator();
							} else if (decorator instanceof PhotoTitleDecorator) {
								removePhotoTitleDecorator();
							}
						}
					}, removeButtonImage, removeButtonOverImage, removeButtonDimension, centerIcon));
			} catch (IOException e) {
				logger.error("Error loading image: " + file.getPath(), e);
			}
		}


		// Renders a 160x120 sample by compositing underlay, then the photo area, then overlay into
		// an image the size of all layers.
		if (icon == null && Application.PLUGINS_DEV_MODE && decorator != null) {
			final int SIZE_X = 160, SIZE_Y = 120;
			BoundingBox bb = new BoundingBox(0, 0, SIZE_X, SIZE_Y);
			// The decorator may reshape the box, and its aspect ratio later picks the icon
			// orientation.
			bb = decorator.constrainBoundingBox(bb);

			BufferedImage overlay = decorator.getOverlay(bb, 1, false);
				BufferedImage underlay = decorator.getUnderlay(bb, 1, false);
			BufferedImage mask = decorator.getMask(bb, 1, false);


			BoundingBox dimensionInPixels = decorator.getLayersDimensionInPixels(bb, 1);
			Insets marginsInPixels = decorator.getLayersMarginsInPixels(bb, 1);

			BufferedImage composite = GraphicsUtil.createCompatibleImage((int) dimensionInPixels.getWidth(), (int) dimensionInPixels.getHeight(), Transparency.TRANSLUCENT);

			Graphics2D g = Drawing.createFullQualityGraphics(composite);
			
			if (underlay != null) {
				g.drawImage(underlay, 0, 0, null);
			}


			BufferedImage temp = GraphicsUtil.createCompatibleImage((int) dimensionInPixels.getWidth(), (int) dimensionInPixels.getHeight(), Transparency.TRANSLUCENT);
			Graphics2D tempG = Drawing.createMediumQualityGraphics(temp);

			tempG.setColor(Color.WHITE);
			// The white rectangle marks the photo area, offset by the layer margins so it lines up
			// under the overlay.
			tempG.fillRect(marginsInPixels.left, marginsInPixels.top, SIZE_X, SIZE_Y);

			// When a mask exists, it shapes the white photo area before that area is drawn over
			// the underlay.
			if (mask != null) {
				Drawing.maskImage(temp, mask, temp);
			}
			
			g.drawImage(temp, 0, 0, null);

			if (overlay != null) {
				g.drawImage(overlay, 0, 0, null);
			}

			g.dispose();


			// A landscape or square box gives a 64x48 icon and a portrait box gives 48x64 (160x120
			// is ratio 1.33, so 64x48); the composite is stretched to fill it.
			double ratio = bb.getWidth() / bb.getHeight();
			if (ratio >= 1) {
				icon = GraphicsUtil.createCompatibleImage(64, 48, Transparency.TRANSLUCENT);
			} else {
				icon = GraphicsUtil.createCompatibleImage(48, 64, Transparency.TRANSLUCENT);
			}
			Graphics2D iconG = Drawing.createFullQualityGraphics(icon);
			
			iconG.drawImage(composite, 0, 0, icon.getWidth(), icon.getHeight(), null);
			
			iconG.dispose();


			p.setBorder(IconBorder.build(p, icon,
				new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						if (decorator instanceof PhotoDecorator) {
							removePhotoDecorator();
						} else if (decorator instanceof PhotoTitleDecorator) {
							removePhotoTitleDecorator();
						}
					}
				}, removeButtonImage, removeButtonOverImage, removeButtonDimension, centerIcon));
		}
	}

	/**
	 * Collects text fields from the frame panel first, then the title panel, and focuses the first
	 * one found; nothing happens if there are none.
	 */
	public void setInitialFocus() {
		List<JTextField> jTextFields = new ArrayList<JTextField>();
		UI.harvestComponents(panelDecorator, JTextField.class, jTextFields);
		UI.harvestComponents(panelTitleDecorator, JTextField.class, jTextFields);
		if (jTextFields.size() > 0) {
			jTextFields.get(0).requestFocusInWindow();
		}

	}

	/**
	 * Reports a preferred and maximum width of max(minimum width, maxWidth) while keeping the
	 * superclass heights, so the horizontal BoxLayout neither shrinks nor stretches it past that
	 * width. For example, minimum 250 and maxWidth 396 give 396.
	 */
	private static class MinimumWidthPanel extends JPanel {

		private final int maxWidth;
		private final JComponent comp;

		private MinimumWidthPanel(int maxWidth, JComponent comp) {
			this.maxWidth = maxWidth;
			this.comp = comp;

			setLayout(new BorderLayout());
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension minimumSize = super.getMinimumSize();

			return new Dimension(Math.max(minimumSize.width, maxWidth), super.getPreferredSize().height);
		}

		@Override
		public Dimension getMaximumSize() {
			Dimension minimumSize = super.getMinimumSize();

			return new Dimension(Math.max(minimumSize.width, maxWidth), super.getMaximumSize().height);
		}
	}

	public void setGlassPaneHost(DecoratorUIPanelHost glassPaneHost) {
		this.glassPaneHost = glassPaneHost;
	}

	/**
	 * Decorators exposing user values get a generated vertical box, and an empty box yields null
	 * so the caller builds the narrow icon-only panel. Any other decorator is cast to
	 * IDecoratorUI, so it must implement that interface. Its panel gets this form as host, so its
	 * actions pass through the form.
	 */
	private JComponent createDecoratorUI(Decorator deco) {
		if (deco != null) {

			if (deco instanceof IDecoratorUserValuesExchange) {
				Box ui = Box.createVerticalBox();
				DecoratorUserValuesExchangeUI.createUI((IDecoratorUserValuesExchange) deco, ui);
				if (ui.getComponentCount() > 0) {
					ui.add(Box.createVerticalGlue());
					return ui;
				} else {
					return null;
				}
			} else {
				DecoratorUIPanel uiPanel = ((IDecoratorUI) deco).getUI();
				if (uiPanel != null) {

					uiPanel.setHost(this);

					return uiPanel.getPanel();
				}
			}

		}
		return null;
	}

	@Override
	public void apply() {
		// Detaching first stops further preview rebuilds from changes the host makes while
		// applying.
		dispose();
		if (glassPaneHost != null) {
			glassPaneHost.apply();
		}
	}

	/**
	 * Left empty: this form has no caption decorator to remove.
	 */
	@Override
	public void removeCaptionDecorator() {
	}

	@Override
	public void removePhotoDecorator() {
		dispose();
		if (glassPaneHost != null) {
			glassPaneHost.removePhotoDecorator();
		}
	}

	@Override
	public void removePhotoTitleDecorator() {
		dispose();
		if (glassPaneHost != null) {
			glassPaneHost.removePhotoTitleDecorator();
		}
	}

	@Override
	public void cancel() {

		dispose();
		if (glassPaneHost != null) {
			glassPaneHost.cancel();
		}

	}

	/**
	 * Rebuilds the preview from the decorators' current state on every change.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		previewPanel.replacePhotoRotateUI();
		repaint();
	}

	/**
	 * Detaches the form from both decorators; apply, cancel and both remove actions call it before
	 * notifying the host.
	 */
	public void dispose() {
		if (decorator != null) {
			decorator.removeChangeListener(this);
		}
		if (titleDecorator != null) {
			titleDecorator.removeChangeListener(this);
		}
	}

	/**
	 * A TitledBorder with an empty title that also paints an icon and a remove button. Hit testing
	 * uses the button position saved at the last paint, so a click before the first paint is
	 * tested against 0,0.
	 */
	public static class IconBorder extends TitledBorder {

		private static final Logger logger = Log.getLogger(); // NOI18N
		public static final int ICON_SPACE = 70;
		/**
		 * Icons larger than this in both width and height are thumbnailed down to it.
		 */
		public static final int ICON_RESIZE_DIMENSION = 90;
		private final BufferedImage icon;
		private boolean insideRemoveButton;
		private int lastPaintButtonX;
		private int lastPaintButtonY;
		private boolean mouseDown;
		private Image removeButtonImage;
		private Image removeButtonOverImage;
		private Dimension removeButtonDimension;
		private final boolean centerIcon;

		/**
		 * Wraps the icon border in a 10 px top margin outside and a 10 px top inset inside, plus
		 * an 80 px right inset when there is an icon, so content stays clear of the icon.
		 */
		public static Border build(final JComponent container, final BufferedImage icon, final ActionListener removeButtonListener,
			Image removeButtonImage, Image removeButtonOverImage, Dimension removeButtonDimension, boolean centerIcon) {

			return new CompoundBorder(new EmptyBorder(10, 0, 0, 0),
				new CompoundBorder(
				new IconBorder(container, icon, removeButtonListener, removeButtonImage, removeButtonOverImage, removeButtonDimension, centerIcon),
				new EmptyBorder(10, 0, 0, icon != null ? 80 : 0)));
		}

		private IconBorder(final JComponent container, BufferedImage icon, final ActionListener removeButtonListener,
			Image removeButtonImage, Image removeButtonOverImage, final Dimension removeButtonDimension, boolean centerIcon) {
			super("");

			this.removeButtonImage = removeButtonImage;
			this.removeButtonOverImage = removeButtonOverImage;


			this.removeButtonDimension = removeButtonDimension;

			this.centerIcon = centerIcon;

			if (icon != null) {
				if (icon.getWidth() > ICON_RESIZE_DIMENSION
					&& icon.getHeight() > ICON_RESIZE_DIMENSION) {
					icon = GraphicsUtil.createThumbnail(icon, ICON_RESIZE_DIMENSION);
				}

				this.icon = icon;
			} else {
				this.icon = null;
			}

			// The mouse listeners are attached only under the same condition that paintBorder uses
			// to draw the button.
			if (removeButtonImage != null && removeButtonOverImage != null) {

				container.addMouseMotionListener(new MouseAdapter() {

					@Override
					public void mouseMoved(MouseEvent e) {
						mouseDown = e.getButton() != MouseEvent.NOBUTTON;
						Point p = e.getPoint();
						// The comparisons are strict, so the button's edge pixels count as
						// outside.
						boolean inside = p.x > lastPaintButtonX
							&& p.x < lastPaintButtonX + removeButtonDimension.getWidth()
							&& p.y > lastPaintButtonY
							&& p.y < lastPaintButtonY + removeButtonDimension.getHeight();

						// Repaint only when hover state flips, so the over image is swapped
						// without repainting on every move.
						if (inside != insideRemoveButton) {
							container.repaint();
						}

						insideRemoveButton = inside;
					}
				});

				container.addMouseListener(new MouseAdapter() {

					@Override
					public void mousePressed(MouseEvent e) {
						mouseDown = true;
						container.repaint();
					}

					// Removal fires on a click, meaning press and release at one spot, when the
					// last move left the pointer over the button.
					@Override
					public void mouseClicked(MouseEvent e) {
						mouseDown = false;
						container.repaint();

						if (insideRemoveButton) {
							logger.debug("REMOVE!");
							if (removeButtonListener != null) {
								removeButtonListener.actionPerformed(new ActionEvent(IconBorder.this, 0, "remove")); // NOI18N
							}
						}
					}
				});

			}
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			// The superclass paints the titled frame first, so the icon and button are drawn on
			// top of it.
			super.paintBorder(c, g, x, y, width, height);

			if (removeButtonImage != null && removeButtonOverImage != null) {

				Graphics2D g2d = (Graphics2D) g.create();

				Drawing.setFullQualityRenderingHints(g2d);

				double buttonW = removeButtonDimension.getWidth();
				double buttonH = removeButtonDimension.getHeight();
				double buttonWidthPlusRightPadding = buttonW * 1.05;

				if (icon != null) {
					int w = icon.getWidth();
					int h = icon.getHeight();
					if (centerIcon) {
						// Off centre, the icon is centred on the button's column and starts half a
						// button height down. With width 400, a 20x20 button and a 64 px icon, it
						// is drawn at x+357, y+10.
						g2d.drawImage(icon, x + (width - w) / 2, y + (height - h) / 2, null);
					} else {
						g2d.drawImage(icon, (int) (x + width - (buttonWidthPlusRightPadding + w) / 2), (int) (y + buttonH / 2), null);
					}
				}


				// The button straddles the top edge: in the same example it lands at x+379, y-10.
				// These values also feed mouseMoved's hit test.
				lastPaintButtonX = (int) (x + width - buttonWidthPlusRightPadding);
				lastPaintButtonY = (int) (y - buttonH / 2);

				AffineTransform oldTransform = g2d.getTransform();

				g2d.translate(lastPaintButtonX, lastPaintButtonY);


				// The over image shows only while hovering with no mouse button held.
				if (insideRemoveButton && !mouseDown) {
					g2d.drawImage(removeButtonOverImage, 0, 0, null);
				} else {
					g2d.drawImage(removeButtonImage, 0, 0, null);
				}

				g2d.setTransform(oldTransform);
				g2d.dispose();
			}
		}
	}

	/**
	 * Uses a null layout holding one PhotoRotateUI, which is rebuilt whenever the panel is resized
	 * or the form reports a decorator change.
	 */
	private static class PreviewPanel extends JPanel {

		private final PhotoDecorator decorator;
		private final PhotoTitleDecorator titleDecorator;
		private final Photo photo;

		private PreviewPanel(Photo photo) {
			this.photo = photo;
			this.decorator = photo.getDecorator();
			this.titleDecorator = photo.getTitleDecorator();

			setLayout(null);
			addComponentListener(new ComponentAdapter() {

				@Override
				public void componentResized(ComponentEvent e) {
					replacePhotoRotateUI();
					repaint();
				}
			});
		}

		private void replacePhotoRotateUI() {
			// Clears the previous preview so only one PhotoRotateUI is ever present.
			removeAll();

			BoundingBox boundingBox = photo.getPlaceHolderBoundingBox();

			Insets layersMarginsInPoints = Decorator.getDecorationsLayersMarginsInPixels(decorator, titleDecorator, boundingBox, 1);
			BoundingBox layersDimensionsInPoints = Decorator.getDecorationsLayersDimensionInPixels(decorator, titleDecorator, boundingBox, 1);

			// The scale fits all decoration layers inside the panel less a margin on each side,
			// and the smaller axis scale keeps the aspect. With 560x360 available and layers of
			// 280x240, scaleW is 2, scaleH is 1.5, and 1.5 is used.
			double scaleW = (getWidth() - Application.GLASSPANES_MARGIN * 2.0) / layersDimensionsInPoints.getWidth();
			double scaleH = (getHeight() - Application.GLASSPANES_MARGIN * 2.0) / layersDimensionsInPoints.getHeight();

			double scale = Math.min(scaleW, scaleH);
			PhotoRotateUI photoRotateUI = new PhotoRotateUI(photo.getFile(), photo, scale,
				photo.getPage().isMirrorLayout() ? photo.getPage().getWidth() : 0);
			// The preview is display-only, so the shadow and drag-and-drop are switched off.
			photoRotateUI.disableShadow();
			photoRotateUI.enableDnD(false);

			// The layers are centred in the panel, then shifted by the scaled left and top margins
			// so the photo sits at its place inside its decorations.
			photoRotateUI.setLocation(
				(int) ((int) (layersMarginsInPoints.left * scale) + (getWidth() - layersDimensionsInPoints.getWidth() * scale) / 2),
				(int) ((int) (layersMarginsInPoints.top * scale) + (getHeight() - layersDimensionsInPoints.getHeight() * scale) / 2));

			add(photoRotateUI);
		}
	}

}
