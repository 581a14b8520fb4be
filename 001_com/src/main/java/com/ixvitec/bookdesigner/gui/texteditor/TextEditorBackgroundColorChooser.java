/*
 * Keeps the box as three separate parts: an opaque RGB colour in color, an alpha on the slider,
 * and the outline checkbox. getBoxAttr combines these parts on demand. Swatches, None, Other, the
 * slider and the checkbox each notify the changing listeners. OK, Cancel and the title-bar close
 * all go through close(), which on cancel restores the starting parts and then notifies the change
 * listeners and disposes. Events carry only the dialog as their source, so listeners read the
 * value through getBoxAttr.
 */
package com.ixvitec.bookdesigner.gui.texteditor;

import com.ixvitec.bookdesigner.book.BasicCaption;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Picks the caption box: a background colour (or none), its opacity, and a black outline.
 * "Changing" listeners hear every value the user tries, for a live preview. "Change" listeners
 * hear the value kept: the last one tried on OK, the starting one on Cancel or close.
 */
public class TextEditorBackgroundColorChooser extends JDialog {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.ixvitec.bookdesigner.resources.textmenu");

	/**
	 * Thirty colours laid out ten per row in the swatch grid, giving three rows in this order.
	 */
	private static final FontColor[] PALETTE = { FontColor.BLANC, FontColor.GRIS_50, FontColor.BLACK, FontColor.CREME,
			FontColor.ROSE_PALE, FontColor.BLEU_PALE, FontColor.VERT_CLAIR, FontColor.JAUNE_FONCE, FontColor.CORAIL,
			FontColor.BLEU_DUR, FontColor.VERT, FontColor.ORANGE, FontColor.ROSE_TROPICAL, FontColor.BLEU_ELECT,
			FontColor.VERT_AVOCAT, FontColor.ROUGE, FontColor.ROUGE_RUBIS, FontColor.BLEU_FONCE, FontColor.VERT_FONCE,
			FontColor.MARRON_FONCE, FontColor.LILAS, FontColor.TURQUOISE, FontColor.ROSE_VIF, FontColor.VERT_LIME,
			FontColor.BLEU_VERT, FontColor.ROUGE_CLASSIQUE, FontColor.VERT_OLIVE, FontColor.BLEU_SARCELLE,
			FontColor.ROUGE_BRIQUE, FontColor.BLEU_OCEAN };
	/**
	 * Width and height, in pixels, of each swatch icon.
	 */
	private static final int SWATCH_SIZE = 20;

	/**
	 * Kept so that Cancel can restore it. Null means the caption started with no box.
	 */
	private final BasicCaption.BoxAttr initialBoxAttr;
	private final List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
	private final List<ChangeListener> changingListeners = new ArrayList<ChangeListener>();

	/** Opaque colour of the box, null for none. The opacity is kept apart. */
	private Color color;
	private final JSlider opacitySlider;
	private final JCheckBox outlineCheckBox;

	public TextEditorBackgroundColorChooser(Dialog owner, BasicCaption.BoxAttr boxAttr) {
		super(owner, BUNDLE.getString("BackgroundChooser.Title"));
		this.initialBoxAttr = boxAttr;
		Color initialColor = boxAttr != null ? boxAttr.color : null;
		// The mask drops the alpha byte: for example, 0x80FF0000 becomes opaque red 0xFF0000,
		// while its alpha of 128 goes to the slider below.
		color = initialColor != null ? new Color(initialColor.getRGB() & 0xFFFFFF) : null;

		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		setContentPane(content);

		// Zero rows means as many rows as needed, with ten columns each.
		JPanel swatches = new JPanel(new GridLayout(0, 10, 3, 3));
		for (FontColor fontColor : PALETTE) {
			final Color swatchColor = fontColor.getColor();
			JButton swatch = new JButton(new SwatchIcon(swatchColor));
			swatch.setName(fontColor.getName());
			swatch.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			swatch.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Each listener captures its own swatch colour.
					setColor(swatchColor);
				}
			});
			swatches.add(swatch);
		}
		content.add(swatches, BorderLayout.NORTH);

		Box options = Box.createVerticalBox();
		JPanel colorButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		JButton noneButton = new JButton(BUNDLE.getString("BackgroundChooser.None"));
		noneButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setColor(null);
			}
		});
		JButton otherButton = new JButton(BUNDLE.getString("BackgroundChooser.Other"));
		otherButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The standard chooser opens on the current colour and returns null on cancel,
				// which leaves the colour untouched.
				Color chosen = JColorChooser.showDialog(TextEditorBackgroundColorChooser.this, getTitle(), color);
				if (chosen != null) {
					setColor(chosen);
				}
			}
		});
		colorButtons.add(noneButton);
		colorButtons.add(Box.createHorizontalStrut(8));
		colorButtons.add(otherButton);
		colorButtons.setAlignmentX(Component.LEFT_ALIGNMENT);
		options.add(colorButtons);

		JPanel opacityPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		opacityPanel.add(new JLabel(BUNDLE.getString("BackgroundChooser.Opacity") + " "));
		// The range 0 to 255 matches a colour's alpha. It starts at the initial alpha, or at 255
		// (fully opaque) when there is no colour.
		opacitySlider = new JSlider(0, 255, initialColor != null ? initialColor.getAlpha() : 255);
		opacitySlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// A slider notifies during a drag as well, so the preview follows every
				// intermediate value.
				fire(changingListeners);
			}
		});
		opacityPanel.add(opacitySlider);
		opacityPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		options.add(opacityPanel);

		outlineCheckBox = new JCheckBox(BUNDLE.getString("BackgroundChooser.BlackOutline"), boxAttr != null && boxAttr.blackOutline);
		outlineCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fire(changingListeners);
			}
		});
		outlineCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		options.add(outlineCheckBox);
		content.add(options, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		JButton okButton = new JButton(BUNDLE.getString("BackgroundChooser.OK"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// OK keeps the current parts and reports them as the final value.
				close(false);
			}
		});
		JButton cancelButton = new JButton(BUNDLE.getString("BackgroundChooser.Cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close(true);
			}
		});
		buttons.add(okButton);
		buttons.add(cancelButton);
		content.add(buttons, BorderLayout.SOUTH);
		// Enter presses OK.
		getRootPane().setDefaultButton(okButton);

		// The window is not closed automatically, so the windowClosing handler below can treat the
		// title-bar close as Cancel. The change listeners are then still notified.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close(true);
			}
		});
		// The slider starts disabled when there is no starting colour.
		updateOpacityEnabled();
	}

	/**
	 * The box chosen so far: null when there is neither a colour nor an outline (no box).
	 */
	public BasicCaption.BoxAttr getBoxAttr() {
		// Alpha comes from the slider: colour (255,0,0) with the slider at 128 gives
		// (255,0,0,128). With no colour but the outline ticked, the result is a box with a null
		// colour and an outline.
		Color boxColor = color != null ? new Color(color.getRed(), color.getGreen(), color.getBlue(), opacitySlider.getValue()) : null;
		if (boxColor == null && !outlineCheckBox.isSelected()) {
			return null;
		}
		return new BasicCaption.BoxAttr(boxColor, outlineCheckBox.isSelected());
	}

	/**
	 * Called with the value kept, when the dialog closes.
	 */
	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	/**
	 * Called with each value the user tries.
	 */
	public void addChangingListener(ChangeListener listener) {
		changingListeners.add(listener);
	}

	private void setColor(Color newColor) {
		// Chosen colours may carry their own alpha, so it is stripped here to keep opacity set by
		// the slider alone.
		color = newColor != null ? new Color(newColor.getRGB() & 0xFFFFFF) : null;
		updateOpacityEnabled();
		fire(changingListeners);
	}

	private void updateOpacityEnabled() {
		// Opacity has no effect without a colour, so the slider is enabled only when a colour is
		// set.
		opacitySlider.setEnabled(color != null);
	}

	/**
	 * Cancel puts the starting values back before the change listeners hear them.
	 */
	private void close(boolean cancel) {
		if (cancel) {
			Color initialColor = initialBoxAttr != null ? initialBoxAttr.color : null;
			color = initialColor != null ? new Color(initialColor.getRGB() & 0xFFFFFF) : null;
			// If this value differs, the slider notifies the changing listeners with the restored
			// opacity before the final change event.
			opacitySlider.setValue(initialColor != null ? initialColor.getAlpha() : 255);
			// setSelected raises no action event, so this restore does not notify the changing
			// listeners.
			outlineCheckBox.setSelected(initialBoxAttr != null && initialBoxAttr.blackOutline);
		}
		// Listeners are notified while the dialog still exists, so getBoxAttr can still read the
		// slider and checkbox.
		fire(changeListeners);
		setVisible(false);
		dispose();
	}

	private void fire(List<ChangeListener> listeners) {
		ChangeEvent event = new ChangeEvent(this);
		// The list is iterated over a copy so that a listener can add or remove listeners during
		// notification.
		for (ChangeListener listener : new ArrayList<ChangeListener>(listeners)) {
			listener.stateChanged(event);
		}
	}

	/**
	 * A square of one colour with a grey edge.
	 */
	private static class SwatchIcon implements Icon {
		private final Color color;

		SwatchIcon(Color color) {
			this.color = color;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(color);
			g.fillRect(x, y, SWATCH_SIZE, SWATCH_SIZE);
			g.setColor(Color.GRAY);
			// The outline is drawn one pixel smaller because drawRect covers width plus one pixel,
			// which keeps the grey edge inside the 20×20 square.
			g.drawRect(x, y, SWATCH_SIZE - 1, SWATCH_SIZE - 1);
		}

		public int getIconWidth() {
			return SWATCH_SIZE;
		}

		public int getIconHeight() {
			return SWATCH_SIZE;
		}
	}
}
