/*
 * Builds Swing controls for a decorator's user values from the JSON definition that an
 * IDecoratorUserValuesExchange supplies, and wires each control back to that exchange so user
 * edits are written as current values. createUI parses and sorts the definitions, adds non-choice
 * controls straight into the container, then appends choice controls grouped into an exclusive box
 * and a non-exclusive box. addUserValueUIElement picks the control by value type: a gradient hue
 * slider with optional mode radios, a text field, radios, a combo or checkboxes, or a flip button.
 * Most created controls are reported through uiCreatedForUserValue. Hue is kept as a float in [0,
 * 1] and shown as an integer slider position.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.Application;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedMap;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

public class DecoratorUserValuesExchangeUI
{
  /**
   * Slider maximum; a hue h in [0, 1] maps to position (int)(h * 512), so 0.25 becomes 128, and
   * position 256 reads back as hue 0.5.
   */
  static final int NUMBER_OF_HUE_IN_SLIDER = 512;
  
  /**
   * Returns without adding anything when the definition JSON or its parsed form is null, and also
   * when there are no entries, in which case even the two choice boxes are not added.
   */
  public static void createUI( final IDecoratorUserValuesExchange valuesExchange, final JComponent container )
  {
    // Get the user values definitions
    String userValuesJson = valuesExchange.getUserValuesDefinitionJSON();
    if ( userValuesJson == null )
      return;
    DecoratorUserValues values = DecoratorUserValues.fromJson( userValuesJson );
    if ( values == null )
      return;

    // Both passes below iterate this sorted map, so controls within each group appear in the map's
    // key order.
    SortedMap<String, DecoratorUserValue> sortedMap = DecoratorUserValue.sortUserValues(values);
    
    // Create the UI elements
    Set<Map.Entry<String, DecoratorUserValue>> entries = sortedMap.entrySet();
    if ( entries.size() > 0 )
    {
      // Add first the non choice elements
      for ( Map.Entry<String, DecoratorUserValue> entry : entries )
      {
        // First pass: non-choice controls go directly into the container, so they sit above the
        // choice boxes added after both loops.
        if ( entry.getValue().type != DecoratorUserValueTypes.choice )
        {
          final String name = entry.getKey();
          final DecoratorUserValue userValue = entry.getValue();
          addUserValueUIElement( valuesExchange, container, name, userValue );
        }
      }

      Box nonExclusiveBox = Box.createVerticalBox();
      Box exclusiveBox = Box.createVerticalBox();
      
      // Add the choice elements, they will be added last, either in the exclusive panel or in the non exclusive panel
      for ( Map.Entry<String, DecoratorUserValue> entry : entries )
      {
        final String name = entry.getKey();
        final DecoratorUserValue userValue = entry.getValue();
        if ( userValue.type == DecoratorUserValueTypes.choice )
        {
          // A missing exclusive setting counts as true, the same default addUserValueUIElement
          // uses, so the box a choice lands in matches whether it is built as radios or combo
          // versus checkboxes.
          Boolean exclusive = userValue.getBooleanSetting(DecoratorUserValue.SettingsKeys.exclusive);
          if ( exclusive == null )
            exclusive = true;
          if ( exclusive )
            addUserValueUIElement(valuesExchange, exclusiveBox, name, userValue);
          else
            addUserValueUIElement(valuesExchange, nonExclusiveBox, name, userValue);
        }
      }

      // Add the boxes, leave an empty line between the 2 boxes
      container.add( exclusiveBox );
      // Exclusive choices come first, then a 10 pixel gap, then the non-exclusive ones.
      container.add( Box.createVerticalStrut(10) );
      container.add( nonExclusiveBox );
    }
  }

  private static void addUserValueUIElement( final IDecoratorUserValuesExchange valuesExchange, final JComponent box, final String name, final DecoratorUserValue userValue )
  {
    // The label text is looked up for the application language; the text and choice branches skip
    // the label when this is null.
    String uiString = userValue.getUiStrings().get( Application.getLanguage() );
    if ( userValue.getType() == DecoratorUserValueTypes.hue )
    {
      Box panelBox = Box.createHorizontalBox();
      // Inserted at index 0, so a hue row goes to the top of the box, ahead of controls added
      // earlier, unlike the other types which are appended.
      box.add(panelBox, 0);
      
      JLabel label = new JLabel(uiString + ":");
      panelBox.add(label);
   
      Box panelLines = Box.createVerticalBox();
      panelBox.add(panelLines);
      
      final JSlider hueSlider = createHueSlider( valuesExchange, name );
      hueSlider.setAlignmentX(0.0f);
      label.setLabelFor( hueSlider );

      // Flat color mode counts as on only when the exchange returns Boolean true; null or any
      // other object is treated as off. It only changes the radio labels here.
      Object flatColorMode = valuesExchange.getCurrentUserValue(name, "FlatColorMode");
      final boolean isFlatColorMode = flatColorMode instanceof Boolean && (Boolean)flatColorMode;  
      
      // Mode radios are built only when settings exist and at least one of the two allow flags is
      // true; otherwise the row holds just the label and the slider.
      if ( userValue.settings != null )
      {
        Boolean allowBlackAndWhite = userValue.getBooleanSetting(DecoratorUserValue.SettingsKeys.allowBlackAndWhite);
        if ( allowBlackAndWhite == null )
          allowBlackAndWhite = false;
        Boolean allowOriginalColor = userValue.getBooleanSetting(DecoratorUserValue.SettingsKeys.allowOriginalColor);
        if ( allowOriginalColor == null )
          allowOriginalColor = false;
        
        if ( allowBlackAndWhite || allowOriginalColor )
        {
          // Add the radio buttons
          Box panelLine1 = Box.createHorizontalBox();
          panelLines.add(panelLine1);
          
          JRadioButton radioBlackAndWhite = null;
          JRadioButton radioOriginalColor = null;
          final JRadioButton radioHue = new JRadioButton( ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("deco_radio_tint") );
          
          Object blackAndWhite = valuesExchange.getCurrentUserValue(name, "BlackAndWhite");
          Object originalColor = valuesExchange.getCurrentUserValue(name, "OriginalColor");

          // Tint starts selected only when neither BlackAndWhite nor OriginalColor is currently
          // true; a null value counts as false.
          radioHue.setSelected( (blackAndWhite == null || !(boolean)blackAndWhite) && (originalColor == null || !(boolean)originalColor) );
          panelLine1.add(radioHue);
          
          if ( allowBlackAndWhite )
          {
            String s = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("deco_radio_grayscale");
            if ( isFlatColorMode )
            {
              s = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("deco_radio_white");
            }
            radioBlackAndWhite = new JRadioButton( s );
            Object value = valuesExchange.getCurrentUserValue(name, "BlackAndWhite");
            radioBlackAndWhite.setSelected( value != null && (boolean)value );
            // If a special mode is already on when the UI is built, the slider track is drawn in
            // the dimmed disabled colors to show the hue is not in use.
            if ( value != null && (boolean)value )
              updateSliderColorLabels(hueSlider, true);
            panelLine1.add(radioBlackAndWhite);
          }
          if ( allowOriginalColor )
          {
            String s = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("deco_radio_color");
            if ( isFlatColorMode )
            {
              s = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("deco_radio_black");
            }
            radioOriginalColor = new JRadioButton( s );
            Object value = valuesExchange.getCurrentUserValue(name, "OriginalColor");
            radioOriginalColor.setSelected( value != null && (boolean)value );
            if ( value != null && (boolean)value )
              updateSliderColorLabels(hueSlider, true);
            panelLine1.add(radioOriginalColor);
          }
          
          // Final copies let the anonymous listeners capture them; either stays null when its
          // option is not allowed, which is why every listener checks before touching it.
          final JRadioButton radioBW = radioBlackAndWhite;
          final JRadioButton radioOC = radioOriginalColor;
          
          // These radios are not in a ButtonGroup, so each listener clears the others by hand.
          // Choosing tint also resets colorChoice, restores the colored track and resends the
          // slider's current hue, because the hue was not sent while another mode was active.
          radioHue.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e )
            {
              if ( radioBW != null )
                radioBW.setSelected(false);
              if ( radioOC != null )
                radioOC.setSelected(false);
              setColorChoiceToDefault(valuesExchange);              
              updateSliderColorLabels(hueSlider, false);
              applyHueSlider(hueSlider, valuesExchange, name);
            }
          });
          if ( allowBlackAndWhite )
          {
            // Black and white: colorChoice is reset before the BlackAndWhite flag is sent to the
            // exchange, and the track is then dimmed.
            radioBlackAndWhite.addActionListener( new ActionListener() {
              @Override
              public void actionPerformed( ActionEvent e )
              {
                if ( radioHue != null )
                  radioHue.setSelected(false);
                if ( radioOC != null )
                  radioOC.setSelected(false);
                setColorChoiceToDefault(valuesExchange);
                radioBW.setSelected(true);
                valuesExchange.setCurrentUserValue(name, true, "BlackAndWhite");  
                updateSliderColorLabels(hueSlider, radioBW.isSelected());
              }
            });
          }

          if ( allowOriginalColor )
          {
            // Original color follows the same steps as black and white, but sends the
            // OriginalColor flag instead.
            radioOriginalColor.addActionListener( new ActionListener() {
              @Override
              public void actionPerformed( ActionEvent e )
              {
                if ( radioHue != null )
                  radioHue.setSelected(false);
                if ( radioBW != null )
                  radioBW.setSelected(false);
                setColorChoiceToDefault(valuesExchange);
                radioOC.setSelected(true);
                valuesExchange.setCurrentUserValue(name, true, "OriginalColor");
                updateSliderColorLabels(hueSlider, radioOC.isSelected());
            }
          });
          }
          
          // Add a listener to the hueslider so as to switch to tint mode when the slider is selected
          hueSlider.addChangeListener( new ChangeListener() {
            @Override
            public void stateChanged( ChangeEvent e )
            {
              radioHue.setSelected(true);
              if ( radioBW != null )
                radioBW.setSelected(false);
              if ( radioOC != null )
                radioOC.setSelected(false);
              setColorChoiceToDefault(valuesExchange);              
              updateSliderColorLabels(hueSlider, false);
            }
          });
          
          // Trailing glue keeps the radios packed to the left of the row.
          panelLine1.add(Box.createHorizontalGlue());
        }
      }
      
      // The slider box
      Box panelLine2 = Box.createHorizontalBox();
      panelLines.add(panelLine2);
      
      panelLine2.add(hueSlider);
      
      // Inform the exchange that the ui for the user value has been created
      valuesExchange.uiCreatedForUserValue(name, hueSlider);
    }
    else if ( userValue.getType() == DecoratorUserValueTypes.text || userValue.getType() == DecoratorUserValueTypes.scalableTextLine || userValue.getType() == DecoratorUserValueTypes.fixedSizeTextLine )
    {
      Box panelBox = Box.createHorizontalBox();
      box.add(panelBox);

      if ( uiString != null )
      {
        JLabel label = new JLabel(uiString + ":");
        label.setAlignmentX(0.0f);
        panelBox.add(label);
      }
      else
        panelBox.add( Box.createHorizontalGlue() );
      
      // The current value is cast to String, so the exchange must hold a String (or null) for text
      // types. No listener is attached here; the field itself is handed to uiCreatedForUserValue.
      final JTextField textField = new JTextField( (String)valuesExchange.getCurrentUserValue(name, null) );
      
      // Caps the width at 400 pixels and pins the height to the preferred height so the box layout
      // cannot stretch the field vertically.
      textField.setMaximumSize( new Dimension( 400, (int)textField.getPreferredSize().getHeight() ) );
      textField.setAlignmentX( 0.0f );
      panelBox.add(textField);
      
      // Inform the exchange that the ui for the user value has been created
      valuesExchange.uiCreatedForUserValue(name, textField);
     }
    else if ( userValue.getType() == DecoratorUserValueTypes.choice )
    {
      // Choices are taken for the application language; when there are none, nothing at all is
      // added for this value.
      String[] choices = userValue.getChoices().get( Application.getLanguage() );
      if ( choices != null )
      {
        Integer[] defaultSelection = userValue.getIntegerArraySetting(DecoratorUserValue.SettingsKeys.defaultSelection);
        Boolean exclusive = userValue.getBooleanSetting(DecoratorUserValue.SettingsKeys.exclusive);
        if ( exclusive == null )
          exclusive = true;
        
        Box panelBox = Box.createHorizontalBox();
        box.add(panelBox);
          
        if ( uiString != null )
        {
          JLabel label = new JLabel(uiString + ":");
          label.setAlignmentX(0.0f);
          panelBox.add(label);
        }
        
        Box panelChoices = Box.createHorizontalBox();
        panelBox.add( panelChoices );
        panelBox.add( Box.createHorizontalGlue() );
        
        Box vBox = Box.createVerticalBox();
        panelChoices.add(vBox);

        // Current indices, like the index counter below, are positions in the full choices array,
        // counting null and empty entries that get no control.
        int[] choiceIndices = valuesExchange.getCurrentChoiceIndices(name);
        
        if ( exclusive ) // Radios or combo
        {
          // Eight or fewer entries become radio buttons, more become a combo box; the count
          // includes null and empty entries even though they are skipped.
          if ( choices.length <= 8 ) // Radio Buttons
          {
            // Radios, add a button group
            ButtonGroup buttonGroup = new ButtonGroup();
          
            int index = 0;
            for ( String choice : choices )
            {
              if ( choice != null && !choice.isEmpty() )
              {
                JRadioButton radio = new JRadioButton(choice);
                buttonGroup.add(radio);
                valuesExchange.uiCreatedForUserValue(name, radio);
                vBox.add(radio);
              
                // The current choice is applied after the default, and the ButtonGroup keeps only
                // one radio selected, so the current choice wins: with default [1] and current
                // [3], radio 3 ends up selected.
                if ( defaultSelection != null  && defaultSelection.length > 0 && defaultSelection[0] == index )
                  radio.setSelected(true);
                
                if ( choiceIndices != null && choiceIndices.length > 0 && choiceIndices[0] == index )
                  radio.setSelected(true);
                
                final int finalIndex = index;
                radio.addActionListener(new ActionListener()
                {
                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                    if ( radio.isSelected() )
                    {
                      // Sends the array index rather than the radio's visible position, then sets
                      // OriginalColor on the value named hue1.
                      valuesExchange.setCurrentUserValue(name, finalIndex, null);
                      valuesExchange.setCurrentUserValue("hue1", true, "OriginalColor"); // Select the original color by default
                    }
                  }
                  
                });
              }
              index ++;
            }
          }
          else // Combobox
          {
            // Combo positions differ from array indices when entries are skipped, so each match
            // selects getItemCount() - 1, the item just added: for choices {A, empty, C} with
            // current [2], combo item 1 is selected.
            final JComboBox<String> combo = new JComboBox<String>();
            
            int index = 0;
            for ( String choice : choices )
            {
              if ( choice != null && !choice.isEmpty() )
              {
                combo.addItem(choice);

                if ( defaultSelection != null && defaultSelection.length > 0 && defaultSelection[0] == index )
                  combo.setSelectedIndex(combo.getItemCount() - 1);
                
                if ( choiceIndices != null && choiceIndices.length > 0 && choiceIndices[0] == index )
                  combo.setSelectedIndex(combo.getItemCount() - 1);
              }
              index ++;
            }
  
            // The selection above is set before the action listener is added, so building the
            // combo sends no value to the exchange.
            valuesExchange.uiCreatedForUserValue(name, combo);
          
            combo.addActionListener(new ActionListener()
            {
              
              @Override
              public void actionPerformed(ActionEvent e)
              {
                // An index of -1 means nothing is selected; otherwise the combo position is mapped
                // back to its array index before sending.
                int selectedIndex = combo.getSelectedIndex();
                if ( selectedIndex != -1 )
                  valuesExchange.setCurrentUserValue(name, choiceIndexOfItem(choices, selectedIndex), null);
              }
            });
            
            vBox.add( combo );
          }
        }
        else // Checkboxes
        {
          int index = 0;
          for ( String choice : choices )
          {
            if ( choice != null && !choice.isEmpty() )
            {
              final JCheckBox checkBox = new JCheckBox(choice);
              
              if ( defaultSelection != null  && defaultSelection.length > 0 )
              {
                // Every default index is checked, so several boxes can start ticked, as every
                // current index is below.
                for ( Integer def : defaultSelection)
                  if ( def == index )
                    checkBox.setSelected(true);
              }

              // Unlike radios, every current index is applied, so several boxes can start ticked.
              if ( choiceIndices != null )
                for ( int current : choiceIndices )
                  if ( current == index )
                    checkBox.setSelected(true);

              valuesExchange.uiCreatedForUserValue(name, checkBox);

              final int finalIndex = index;
              checkBox.addActionListener(new ActionListener()
              {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                  // Sends the checked state with the array index as the third argument, so each
                  // box updates only its own entry.
                  valuesExchange.setCurrentUserValue(name, checkBox.isSelected(), finalIndex);
                }
              });

              vBox.add(checkBox);
            }
            index ++;
          }
        }
      }
    }
    else if ( userValue.getType() == DecoratorUserValueTypes.horizontalFlip )
    {
      // The flip button reads the current Boolean on each click and sends its negation. It is not
      // passed to uiCreatedForUserValue.
      Box horiz = Box.createHorizontalBox();
      JButton button = new JButton(uiString);
      button.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent actionEvent)
        {
          Boolean current = (Boolean) valuesExchange.getCurrentUserValue(name, null);
          valuesExchange.setCurrentUserValue(name, !current, null);
        }
      });
      
      // A 20 pixel gap above, and glue on both sides of the button, center it on its own row.
      box.add( Box.createVerticalStrut(20) );
      
      horiz.add( Box.createHorizontalGlue() );
      horiz.add( button );
      horiz.add( Box.createHorizontalGlue() );
      
      box.add( horiz );
    }
  }
  
  /**
   * Returns the position in the choices array of the given combo item, skipping null or empty entries.
   */
  private static int choiceIndexOfItem(String[] choices, int itemPosition)
  {
    // Position counts only non-empty entries; the short-circuit means it is incremented only for
    // those. For choices {A, null, B, empty, C}, item 2 returns 4. Returns -1 when itemPosition is
    // beyond the non-empty entries.
    int position = -1;
    for ( int i = 0; i < choices.length; i++ )
    {
      if ( choices[i] != null && !choices[i].isEmpty() && ++position == itemPosition )
        return i;
    }
    return -1;
  }

  private static void setColorChoiceToDefault(IDecoratorUserValuesExchange valuesExchange)
  {
    // colorChoice is reset to -1 only when the exchange reports indices for it, so nothing is sent
    // when that value is absent.
    int[] colorChoices = valuesExchange.getCurrentChoiceIndices("colorChoice");
    if ( colorChoices != null )
    {
      valuesExchange.setCurrentUserValue("colorChoice", -1, null);
    }
  }
  
  private static void updateSliderColorLabels(JSlider hueSlider, boolean disabled)
  {
    // The cast holds for sliders built by createHueSlider. setColorMode drops the cached gradient,
    // so the repaint rebuilds the track in the new mode.
    HueSliderUI ui = (HueSliderUI) hueSlider.getUI();
    ui.setColorMode( disabled ? HueSliderUI.ColorMode.disabled : HueSliderUI.ColorMode.color );
    hueSlider.repaint();
  }

  private static JSlider createHueSlider( final IDecoratorUserValuesExchange valuesExchange, final String valueName )
  {
    JSlider hueSlider = new JSlider(0, NUMBER_OF_HUE_IN_SLIDER);
    hueSlider.setUI(new HueSliderUI(hueSlider));

    Object value = valuesExchange.getCurrentUserValue(valueName, null);
    // Anything other than a Float, including null, starts the slider at hue 0.
    Float hue = 0f;
    if ( value instanceof Float )
      hue = (Float)value;
    // The value is set before the listener is added, so building the slider sends nothing to the
    // exchange. The fraction is truncated: hue 0.3 gives (int)153.6 = 153.
    hueSlider.setValue((int)(hue * NUMBER_OF_HUE_IN_SLIDER)); // [0, 1]
    hueSlider.addChangeListener( new ChangeListener() {
      @Override
      public void stateChanged( ChangeEvent e )
      {
        JSlider source = (JSlider) e.getSource();
        applyHueSlider( source, valuesExchange, valueName );
      }
    });
    return hueSlider;
  }

  private static void applyHueSlider( JSlider slider, IDecoratorUserValuesExchange valuesExchange, String valueName )
  {
    int value = slider.getValue();
    // Converts the position back to [0, 1] and sends it under Hue; in flat color mode it also
    // sends the fully saturated, full-brightness RGB color for that hue under flatColor.
    float hue = value / (float) NUMBER_OF_HUE_IN_SLIDER;  // [0, 1]
    valuesExchange.setCurrentUserValue(valueName, hue, "Hue");
    Object flatColorMode = valuesExchange.getCurrentUserValue(valueName, "FlatColorMode");
    if ( flatColorMode != null && (boolean)flatColorMode )
    {
      Color c = new Color( Color.HSBtoRGB(hue, 1f, 1f) );
      valuesExchange.setCurrentUserValue(valueName, c, "flatColor");
    }
  }

  /**
   * Slider look that paints the track as a horizontal gradient in one of three modes and draws a
   * beveled gradient thumb. The track gradient is cached between paints.
   */
  private static class HueSliderUI extends BasicSliderUI
  {
    /**
     * Number of gradient stops, placed at fractions i / 10, so 0, 0.1 up to 0.9.
     */
    private static int GRADIENT_STEPS = 10;
    private LinearGradientPaint gradientPaint;
    private Rectangle gradientRect;

    public enum ColorMode {grayscale, color, disabled};
    private ColorMode colorMode = ColorMode.color;
    public void setColorMode(ColorMode colorMode)
    {
      this.colorMode = colorMode;
      // Clearing the cached paint forces initGradientPaint to rebuild it on the next paintTrack.
      gradientPaint = null;
    }

    public HueSliderUI( JSlider slider )
    {
      super( slider );
    }

    private void initGradientPaint()
    {
      // trackRect is null before layout, so no gradient is built yet. Once built, it is reused
      // until setColorMode clears it or the track geometry changes.
      if ( this.trackRect != null && ( gradientPaint == null || !this.trackRect.equals(gradientRect) ) )
      {
        Rectangle t = this.trackRect;
        // A copy of the track bounds is kept so a later resize is detected by the equals check
        // above.
        gradientRect = new Rectangle(t);
        Point2D start = new Point2D.Float(t.x, t.y);
        Point2D end = new Point2D.Float(t.x + t.width, t.y);
        Color[] colors = new Color[GRADIENT_STEPS];
        float[] floats = new float[GRADIENT_STEPS];
        for ( int i = 0; i < GRADIENT_STEPS; i++ )
        {
          switch ( colorMode )
          {
            case color:
              // Color mode sweeps hue from 0 to 0.9 at full saturation and brightness.
              colors[i] = new Color( Color.HSBtoRGB((float) i / GRADIENT_STEPS, 1f, 1f) );
              break;
            case grayscale:
              // Grayscale mode runs brightness from 0 to 0.9 with no saturation.
              colors[i] = new Color( Color.HSBtoRGB(0f, 0f, (float) i / GRADIENT_STEPS) );
              break;
            case disabled:
              // Disabled mode keeps the hue sweep but at saturation and brightness 0.25, giving a
              // dim version of the color track.
              colors[i] = new Color( Color.HSBtoRGB((float) i / GRADIENT_STEPS, 0.25f, 0.25f) );
              break;
          }
          floats[i] = (float) i / GRADIENT_STEPS;
        }
        gradientPaint = new LinearGradientPaint(start, end, floats, colors);
      }
    }

    @Override
    public void paintTrack(Graphics g)
    {
      Graphics2D g2d = (Graphics2D) g;
      initGradientPaint();
      g2d.setPaint( this.gradientPaint );
      // Fills only the middle third of the track height, shifted by one pixel: a 30 pixel high
      // track at y is filled from y + 10 with height 9.
      g2d.fillRect(this.trackRect.x + 1, (int)(this.trackRect.y + this.trackRect.height * 0.33) + 1, this.trackRect.width, (int)(this.trackRect.height * 0.33));
    }

    @Override
    public void paintThumb( Graphics g )
    {
      Graphics2D g2d = (Graphics2D) g;

      int w = this.thumbRect.width;
      int h = this.thumbRect.height;

      // Moves the origin to the thumb's corner so the drawing below uses coordinates local to the
      // thumb.
      g.translate( this.thumbRect.x, this.thumbRect.y );

      Color highlightColor = getHighlightColor();
      Color shadowColor = getShadowColor();
      // In disabled mode both thumb colors are darkened to match the dimmed track.
      if ( colorMode == ColorMode.disabled )
      {
        highlightColor = highlightColor.darker();
        shadowColor = shadowColor.darker();
      }

      Point2D start = new Point2D.Float(0f, 0f);
      Point2D end = new Point2D.Float(w, h);
      Color[] colors = new Color[] { highlightColor, shadowColor };
      float[] floats = new float[] { 0f, 1f };
      // Diagonal gradient from highlight at the top-left corner to shadow at the bottom-right
      // corner; the previous paint is restored afterwards.
      Paint p = new LinearGradientPaint(start, end, floats, colors);
      Paint oldPaint = g2d.getPaint();
      g2d.setPaint(p);
      g2d.fillRect(0, 0, w, h);
      g2d.setPaint(oldPaint);

      // Lighter top and left edges and shadow-colored bottom and right edges give the thumb a
      // raised bevel.
      g.setColor( shadowColor.brighter() );
      g.drawLine( 0, 0, 0, h - 2);
      g.drawLine( 1, 0, w - 2, 0);

      g.setColor( shadowColor );
      g.drawLine( 0, h - 1, w - 1, h - 1);
      g.drawLine( w - 1, 0, w - 1, h - 1);
    }
  }
}
