/*
 * Builds the Swing settings panel for the sport-card decorator. It holds a hue slider that tints
 * the overlay, four text fields (name, number, position, team) and a slot for a buttons component
 * supplied by the caller. The constructor must run setupUI first, because that creates mainPanel,
 * the text fields, labelTint and the panels the rest of the constructor fills. Slider moves are
 * sent to the decorator as a hue between 0 and 1. Each text field is handed to its own
 * TextInputManager under a key string, and the panel listens for the decorator's image-set changes
 * to show or hide the tint controls.
 */
package com.ixvitec.bookdesigner.plugins.Sports.Card;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanel;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanelHost;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UIPanel implements DecoratorUIPanel {
	private static final String PACKAGE_PATH = "com.ixvitec.bookdesigner.plugins.Sports";
	/**
	 * Slider range 0..512; a value maps to hue value/512, so 256 is hue 0.5.
	 */
	static final int NUMBER_OF_HUE_IN_SLIDER = 512;
	/**
	 * Created in the constructor, not in setupUI, then placed inside hueSliderPanel.
	 */
	private JSlider hueSlider;
	private JPanel mainPanel;
	private JPanel buttonsPanelPlaceHolder;
	private JPanel hueSliderPanel;
	/**
	 * Filled by setupUI across the whole top row; the constructor adds the caller's buttons
	 * component into it.
	 */
	private JPanel buttonsPanel;
	private JTextField textFieldName;
	private JTextField textFieldNumber;
	private JTextField textFieldTeam;
	private JLabel labelTint;
	private JTextField textFieldPosition;

	private SportCardPhotoDecorator decorator;
	private DecoratorUIPanelHost host;
	/**
	 * One manager per text field, each tied to the decorator with the key passed at construction.
	 */
	private TextInputManager inputManagerName;
	private TextInputManager inputManagerNumber;
	private TextInputManager inputManagerPosition;
	private TextInputManager inputManagerTeam;

	public UIPanel(SportCardPhotoDecorator decorator, JComponent buttonsPanel) {
		this.decorator = decorator;

		setupUI();

		hueSlider = new JSlider(0, NUMBER_OF_HUE_IN_SLIDER);
		hueSlider.setPaintTicks(true);
		// Major ticks every 16 units and minor every 4; with snapping on, released values settle
		// on tick marks.
		hueSlider.setMajorTickSpacing(NUMBER_OF_HUE_IN_SLIDER/32);
		hueSlider.setMinorTickSpacing(NUMBER_OF_HUE_IN_SLIDER/128);
		hueSlider.setSnapToTicks(true);

		Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
		// A 3x5 swatch every 2 units, from 0 to 510, gives 256 labels; the end value 512 gets
		// none.
		for (int i=0; i<NUMBER_OF_HUE_IN_SLIDER; i+=2) {
			labelTable.put(new Integer(i), new HueColorLabel(((double)i)/NUMBER_OF_HUE_IN_SLIDER, 3, 5));
		}
		hueSlider.setLabelTable(labelTable);
		hueSlider.setPaintLabels(true);
		hueSlider.setFocusable(false);

		//setup hue slider
		hueSlider.setValue((int)(decorator.getOverlayHue() * NUMBER_OF_HUE_IN_SLIDER));
		hueSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				JSlider source = (JSlider)e.getSource();
				int value = source.getValue();
				// e.g. value 128 becomes hue 0.25.
				float hue = ((float)value)/NUMBER_OF_HUE_IN_SLIDER;
				decorator.setOverlayHue(hue);
			}
		});

		hueSlider.setBorder(new EmptyBorder(0, 0, 0, 0)); 
		hueSliderPanel.setLayout(new BorderLayout());
		hueSliderPanel.add(hueSlider);
		// Keeps the grid layout from squeezing the slider below its preferred size.
		hueSliderPanel.setMinimumSize(hueSlider.getPreferredSize());

		// this.buttonsPanel is the field built in setupUI; the bare name is the constructor
		// parameter that shadows it.
		this.buttonsPanel.add(buttonsPanel);

		//setup the manager for the text fields
		final DecoratorUIPanel decoratorUIPanel = this;
		inputManagerName = new TextInputManager(decoratorUIPanel, decorator, textFieldName, "name");
		inputManagerNumber = new TextInputManager(decoratorUIPanel, decorator, textFieldNumber, "number");
		inputManagerPosition = new TextInputManager(decoratorUIPanel, decorator, textFieldPosition, "position");
		inputManagerTeam = new TextInputManager(decoratorUIPanel, decorator, textFieldTeam, "team");

		// Registered last, so the slider and labelTint already exist when imageSetChanged runs.
		decorator.addImageSetChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				imageSetChanged();
			}
		});
	}

	/**
	 * card1 and card2 show the tint controls and card3 hides them. Other names, or no active set,
	 * leave visibility as it was.
	 */
	private void imageSetChanged() {
		FixedRatioHueAssetPhotoDecorator.ImageSetData activeImageSet = decorator.getActiveImageSet();
		if (activeImageSet!=null) {
			if (activeImageSet.name.equals("card1")) {
				hueSlider.setVisible(true);
				labelTint.setVisible(true);
			} else if (activeImageSet.name.equals("card2")) {
				hueSlider.setVisible(true);
				labelTint.setVisible(true);
			} else if(activeImageSet.name.equals("card3")) {
				//do not allow tint
				hueSlider.setVisible(false);
				labelTint.setVisible(false);
			}
		}
	}

	public void setHost(DecoratorUIPanelHost host) {
		this.host = host;
	}

	public DecoratorUIPanelHost getHost() {
		return host;
	}


	/**
	 * Returns whatever mainPanel gives, which Swing leaves null while the panel is not
	 * displayable.
	 */
	public Graphics getGraphics() {
		return mainPanel.getGraphics();
	}

	public JComponent getPanel() {
		return mainPanel;
	}


	
	/**
	 * Lays out a 5x6 grid. Row 0 holds the buttons panel across all columns. Row 1 holds the tint
	 * label and slider panel (columns 2 to 4). Rows 2 and 3 hold label/field pairs for name,
	 * number, position and team in columns 1 to 4. Spacers in row 4 absorb extra space. Label text
	 * comes from the resource bundle and goes through loadLabelText for mnemonics.
	 */
	private void setupUI()
    {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(5, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(158, 14), null));
        buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BorderLayout(0, 0));
        // Colour -1 is 0xFFFFFFFF, opaque white.
        buttonsPanel.setBackground(new Color(-1));
        mainPanel.add(buttonsPanel, new GridConstraints(0, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JLabel label1 = new JLabel();
        this.loadLabelText( label1, ResourceBundle.getBundle("com/ixvitec/bookdesigner/plugins/Sports/Card/resources").getString( "uipanel_label_name" ));
        mainPanel.add(label1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label2 = new JLabel();
        this.loadLabelText( label2, ResourceBundle.getBundle("com/ixvitec/bookdesigner/plugins/Sports/Card/resources").getString( "uipanel_label_number" ));
        mainPanel.add(label2, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(19, 16), null));
        final JLabel label3 = new JLabel();
        this.loadLabelText( label3, ResourceBundle.getBundle("com/ixvitec/bookdesigner/plugins/Sports/Card/resources").getString( "uipanel_label_team" ));
        mainPanel.add(label3, new GridConstraints(3, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(19, 16), null));
        final JLabel label4 = new JLabel();
        this.loadLabelText( label4, ResourceBundle.getBundle("com/ixvitec/bookdesigner/plugins/Sports/Card/resources").getString( "uipanel_label_position" ));
        mainPanel.add(label4, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        textFieldNumber = new JTextField();
        textFieldNumber.setText("");
        mainPanel.add(textFieldNumber, new GridConstraints(2, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        textFieldName = new JTextField();
        mainPanel.add(textFieldName, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        textFieldTeam = new JTextField();
        mainPanel.add(textFieldTeam, new GridConstraints(3, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        hueSliderPanel = new JPanel();
        hueSliderPanel.setLayout(new BorderLayout(0, 0));
        hueSliderPanel.setBackground(new Color(-1));
        mainPanel.add(hueSliderPanel, new GridConstraints(1, 2, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(150, -1), null));
        textFieldPosition = new JTextField();
        textFieldPosition.setEditable(true);
        mainPanel.add(textFieldPosition, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        labelTint = new JLabel();
        this.loadLabelText( labelTint, ResourceBundle.getBundle("com/ixvitec/bookdesigner/plugins/Sports/Card/resources").getString( "uipanel_label_hue" ));
        mainPanel.add(labelTint, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer2 = new Spacer();
        mainPanel.add(spacer2, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final Spacer spacer3 = new Spacer();
        mainPanel.add(spacer3, new GridConstraints(4, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        // Linking each label to its field makes the label's mnemonic move focus to that field.
        label1.setLabelFor(textFieldName);
        label2.setLabelFor(textFieldNumber);
        label3.setLabelFor(textFieldTeam);
        label4.setLabelFor(textFieldPosition);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() { return mainPanel; }

	/**
	 * Sets label text and mnemonic. Label text can contain "&" which
	 * indicates next symbol should be used as mnemonic.
	 */
	private void loadLabelText( final JLabel component, final String text )
	{
		final StringBuffer result = new StringBuffer();
		boolean haveMnemonic = false;
		char mnemonic = '\0';
		int mnemonicIndex = -1;
		// "&X" marks X as mnemonic at its position in the output, and "&&" yields a literal "&".
		// e.g. "&Name" gives "Name" with mnemonic N at index 0, and "R&&D" gives "R&D" with no
		// mnemonic.
		for( int i = 0; i < text.length(); i++ )
		{
			if( text.charAt( i ) == '&' )
			{
				i++;
				// A lone trailing "&" is dropped.
				if( i == text.length() )
				{
					break;
				}
				// Only the first marker counts; later "&X" pairs just append X, and "&&" falls
				// through to append the second "&".
				if( !haveMnemonic && text.charAt( i ) != '&' )
				{
					haveMnemonic = true;
					mnemonic = text.charAt( i );
					mnemonicIndex = result.length();
				}
			}
			result.append( text.charAt( i ) );
		}
		component.setText( result.toString() );
		if( haveMnemonic )
		{
			component.setDisplayedMnemonic( mnemonic );
			component.setDisplayedMnemonicIndex( mnemonicIndex );
		}
	}


	/**
	 * Fixed-size swatch used as a slider label, painted in its hue at full saturation and
	 * brightness.
	 */
	private static class HueColorLabel extends JLabel {
		private double hue;
		private int cwidth;
		private int cheight;

		private HueColorLabel(double hue, int cwidth, int cheight) {
			this.hue = hue;
			this.cwidth = cwidth;
			this.cheight = cheight;
		}

		public Dimension getPreferredSize() {
			return new Dimension(cwidth, cheight);
		}

		protected void paintComponent(Graphics g) {
			// The whole cwidth x cheight area is filled, ignoring the label's text and border.
			g.setColor(new Color(Color.HSBtoRGB((float)hue, 1, 1)));
			g.fillRect(0, 0, cwidth, cheight);
		}
	}
}
