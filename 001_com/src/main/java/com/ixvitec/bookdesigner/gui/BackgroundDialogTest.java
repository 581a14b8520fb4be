package com.ixvitec.bookdesigner.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.ixvitec.bookdesigner.util.HueBackground;
import com.ixvitec.bookdesigner.util.graphics.Drawing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BackgroundDialogTest extends JDialog {
	private JPanel contentPane;
	private JButton buttonQuit;
	private JButton buttonLoad;
	private JSlider hueSlider;
	private JRadioButton radioButtonTint;
	private JRadioButton radioButtonBlackAndWhite;
	private JRadioButton radioButtonColors;
	private JPanel previewPanelHolder;
	private JLabel hueValueLabel;
	
	private static HueBackground currentHueBackground;
	private BufferedImage originalImage;
	private BufferedImage currentFilteredImage;
	private CustomImagePanel previewPanel;
	
	public static final int TEMP_IMAGE_WIDTH = 800;
	public static final int TEMP_IMAGE_HEIGHT = 600;
	
	
	public BackgroundDialogTest() {
		$$$setupUI$$$();
		setContentPane(contentPane);
		setModal(true);
		getRootPane().setDefaultButton(buttonQuit);

		buttonQuit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onQuit();
			}
		});
		
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				onCancel();
			}
		});
		
		contentPane.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		hueSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				JSlider source = (JSlider)e.getSource();
				int value = source.getValue();
				
				hueValueLabel.setText(String.valueOf((int)((value/512.0f)*255.0f)));
				
				float hue  = value/512.0f;
				HueBackground newHueBackground = new HueBackground(
						currentHueBackground.fileName, hue, false, false);
				
				boolean changed = currentHueBackground != newHueBackground;
				
				if (changed) {
					updateSliderColorLabels();
				}
				
				currentHueBackground = newHueBackground;

				radioButtonTint.setSelected(true);
				
				// Update colors after selecting the radio button
				updateSliderColorLabels();
				
				changeHue(hue, false, false);
			}
		});
		
		try {
			// Test png
			String fileName = "splash.png";
			originalImage = (BufferedImage)ImageIO.read(new File(fileName));
			currentHueBackground = new HueBackground(fileName, 0.0f, false, false);
			setTitle(fileName);
		} catch (IOException e) {
			setTitle("ERROR");
			currentHueBackground = new HueBackground(null, 0.0f, false, false);
			e.printStackTrace();
		}
		
		
		previewPanel = new CustomImagePanel();
		previewPanelHolder.add(previewPanel);
		
		radioButtonBlackAndWhite.setSelected(currentHueBackground.blackAndWhite);
		radioButtonColors.setSelected(currentHueBackground.realColors);
		radioButtonTint.setSelected(!currentHueBackground.blackAndWhite && !currentHueBackground.realColors);
		
		radioButtonTint.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeHue(currentHueBackground.hue, false, false);
			}
		});
		
		radioButtonBlackAndWhite.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {				
				changeHue(currentHueBackground.hue, radioButtonBlackAndWhite.isSelected(), false);
			}
		});
		
		radioButtonColors.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {				
				changeHue(currentHueBackground.hue, false, radioButtonColors.isSelected());
			}
		});
		
		changeHue(currentHueBackground.hue, currentHueBackground.blackAndWhite, currentHueBackground.realColors);
		
		buttonLoad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				FileDialog d = new FileDialog((Dialog)null, "", FileDialog.LOAD);
				d.setFilenameFilter(new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".png");
					}
				});
				
				d.setVisible(true);
				
				if (d.getFile() != null) {
					File f = new File(d.getDirectory(), d.getFile());
					
					loadFile(f);
				}
				
			}
		});
		
		hueSlider.setValue((int)(512*currentHueBackground.hue));
	}
	
	
	
	private void loadFile(File f) {
		
		try {
			setTitle(f.getAbsolutePath());
			BufferedImage image = ImageIO.read(f);
			if (image == null) {
				throw new IOException("Unsupported image format: " + f.getName());
			}
			
			double ratio = image.getWidth()/(double)image.getHeight();
			if (ratio > 1.0f) {
				originalImage = Drawing.scaleImage(TEMP_IMAGE_WIDTH, (int)(TEMP_IMAGE_WIDTH/ratio), image);
			} else {
				originalImage = Drawing.scaleImage((int)(TEMP_IMAGE_HEIGHT*ratio), TEMP_IMAGE_HEIGHT, image);
			}

			currentHueBackground = new HueBackground(f.getName(), currentHueBackground.hue, 
					currentHueBackground.blackAndWhite, currentHueBackground.realColors);
			
			
		} catch (IOException e) {
			setTitle("ERROR");
			currentHueBackground = new HueBackground(null, 0.0f, false, false);
			e.printStackTrace();
		}
		
		changeHue(currentHueBackground.hue, currentHueBackground.blackAndWhite, currentHueBackground.realColors);		
	}
	
	private void updateSliderColorLabels() {
		boolean grayOut = currentHueBackground.blackAndWhite || currentHueBackground.realColors;
		
		Dictionary labelTable = hueSlider.getLabelTable();
		for (Enumeration labels = labelTable.elements(); labels.hasMoreElements();) {
			HueColorLabel label = (HueColorLabel)labels.nextElement();
			label.setGrayOut(grayOut);
		}
		
		hueSlider.repaint();
		
	}
	
	private void changeHue(float hue, boolean blackAndWhite, boolean realColors) {
		// Create new background
		HueBackground oldHueBackground = currentHueBackground;
		currentHueBackground = new HueBackground(
				currentHueBackground.fileName, hue, blackAndWhite, realColors);
		
		// Change label colors only if the Black&White / Real Colors has changed
		if ((oldHueBackground.blackAndWhite || oldHueBackground.realColors) ^
				(currentHueBackground.blackAndWhite || currentHueBackground.realColors) ) {
			updateSliderColorLabels();
		}
		
		// Change displayed background
		if (currentHueBackground.fileName != null) {
			changePreview(currentHueBackground.fileName);
		}
	}
	
	private void changePreview(String filename) {
		currentHueBackground = new HueBackground(filename, currentHueBackground.hue, 
				currentHueBackground.blackAndWhite, currentHueBackground.realColors);
		currentFilteredImage = currentHueBackground.filterImage(originalImage);
		previewPanel.setImage(currentFilteredImage);
		
		// Force panel to repaint
		repaint();
	}
	
	
	
	private static class CustomImagePanel extends JPanel {
		private BufferedImage image;

		public void setImage(BufferedImage image) {
			this.image = image;
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			if (image != null) {
				g.drawImage(image, 0, 0, null);
			}
		}
	}
	
	private void onQuit() {
		dispose();
	}

	private void onCancel() {
		dispose();
	}

	public static void main(String[] args) {
		BackgroundDialogTest dialog = new BackgroundDialogTest();
		
		dialog.setSize(1024, 768);
		
		if (args.length > 0) {
			File file = new File(args[0]);
			if (file.exists()) {
				dialog.loadFile(file);
			}
		}

		dialog.setVisible(true);
		System.exit(0);
	}
	
	private class HueColorLabel extends JLabel {
		private double hue;
		private int cwidth;
		private int cheight;
		
		private boolean grayOut;

		private HueColorLabel(double hue, int cwidth, int cheight) {
			this.hue = hue;
			this.cwidth = cwidth;
			this.cheight = cheight;
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(cwidth, cheight);
		}
		
		public void setGrayOut(boolean grayOut) {
			this.grayOut = grayOut;
		}

		@Override
		protected void paintComponent(Graphics g) {
			// Paint only the color swatch
			if (grayOut) {
				g.setColor(new Color(Color.HSBtoRGB((float)hue, 0.5f, 0.5f)));
			}
			else {
				g.setColor(new Color(Color.HSBtoRGB((float)hue, 1.0f, 1.0f)));
			}
			
			g.fillRect(0, 0, cwidth, cheight);
		}
	}

	private void createUIComponents() {
		// Hue slider with a color swatch label on every second step
		hueSlider = new JSlider(0, 512);
		hueSlider.setPaintTicks(true);
		hueSlider.setMajorTickSpacing(16);
		hueSlider.setMinorTickSpacing(4);
		hueSlider.setSnapToTicks(true);
		
		Hashtable<Integer, JLabel> labelTable = new Hashtable<>();
		for (int i = 0; i < 512; i += 2) {
			labelTable.put(i, new HueColorLabel(i/512.0, 3, 5));
		}
		hueSlider.setLabelTable(labelTable);
		hueSlider.setPaintLabels(true);
		hueSlider.setFocusable(false);
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		createUIComponents();
		final JPanel rootPanel = new JPanel();
		contentPane = rootPanel;
		contentPane.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		mainPanel.setMinimumSize(new Dimension(350, 400));
		mainPanel.setPreferredSize(new Dimension(350, 400));
		contentPane.add(mainPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JPanel buttonBar = new JPanel();
		buttonBar.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		mainPanel.add(buttonBar, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		buttonBar.add(new Spacer(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		buttonBar.add(buttonPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JButton quitButton = new JButton();
		buttonQuit = quitButton;
		quitButton.setText("Quit");
		buttonPanel.add(quitButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JButton loadButton = new JButton();
		buttonLoad = loadButton;
		loadButton.setText("Load...");
		buttonPanel.add(loadButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JPanel previewHolder = new JPanel();
		previewPanelHolder = previewHolder;
		previewHolder.setLayout(new BorderLayout(0, 0));
		mainPanel.add(previewHolder, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 1));
		final JPanel tintPanel = new JPanel();
		tintPanel.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
		mainPanel.add(tintPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		tintPanel.setBorder(BorderFactory.createTitledBorder(null, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("background_select_tint"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		tintPanel.add(hueSlider, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JRadioButton tintRadio = new JRadioButton();
		radioButtonTint = tintRadio;
		this.$$$loadButtonText$$$(tintRadio, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("background_radio_tint"));
		tintPanel.add(tintRadio, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JRadioButton grayscaleRadio = new JRadioButton();
		radioButtonBlackAndWhite = grayscaleRadio;
		this.$$$loadButtonText$$$(grayscaleRadio, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("background_radio_grayscale"));
		tintPanel.add(grayscaleRadio, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JRadioButton colorRadio = new JRadioButton();
		radioButtonColors = colorRadio;
		this.$$$loadButtonText$$$(colorRadio, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("background_radio_color"));
		tintPanel.add(colorRadio, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		tintPanel.add(new Spacer(), new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		final JLabel valueLabel = new JLabel();
		hueValueLabel = valueLabel;
		valueLabel.setText("Label");
		tintPanel.add(valueLabel, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final ButtonGroup radioGroup = new ButtonGroup();
		radioGroup.add(radioButtonTint);
		radioGroup.add(radioButtonBlackAndWhite);
		radioGroup.add(radioButtonColors);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return contentPane;
	}

	private void $$$loadButtonText$$$(AbstractButton component, String text) {
		StringBuffer result = new StringBuffer();
		boolean haveMnemonic = false;
		char mnemonic = '\0';
		int mnemonicIndex = -1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '&') {
				i++;
				if (i == text.length()) break;
				if (!haveMnemonic && text.charAt(i) != '&') {
					haveMnemonic = true;
					mnemonic = text.charAt(i);
					mnemonicIndex = result.length();
				}
			}
			result.append(text.charAt(i));
		}
		component.setText(result.toString());
		if (haveMnemonic) {
			component.setMnemonic(mnemonic);
			component.setDisplayedMnemonicIndex(mnemonicIndex);
		}
	}
}
