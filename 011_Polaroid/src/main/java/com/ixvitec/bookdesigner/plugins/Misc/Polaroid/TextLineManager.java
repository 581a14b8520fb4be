/*
 * Binds a Swing text component to a String property of an owner object, which it finds by
 * reflection, and keeps that property in step with every document edit while limiting typing so
 * the line still fits its drawing area. The constructor stores its arguments and wires the
 * listeners at once. The getter seeds the field, then a document filter checks each insert or
 * replace against the owner's canDrawString, and a document listener copies the accepted text into
 * the setter. Enter and Escape are forwarded to the panel host's apply and cancel. TextLine holds
 * a line's position, width and rotation in asset pixels and scales them to the layer size when
 * drawing.
 */
package com.ixvitec.bookdesigner.plugins.Misc.Polaroid;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanel;
import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * A manager object for each of the line text fields.
 *
 */
public class TextLineManager
{
    private JTextComponent textField;
    private String propertyName;
    private DecoratorUIPanel decoratorUIPanel;
    private TextLineOwner textLineOwner;
    private int lineIndex;

    public TextLineManager(int lineIndex, DecoratorUIPanel decoratorUIPanel, TextLineOwner textLineOwner, JTextComponent textField, String propertyName)
    {
        this.lineIndex = lineIndex;
        this.decoratorUIPanel = decoratorUIPanel;
        this.textLineOwner = textLineOwner;
        this.textField = textField;
        this.propertyName = propertyName;

        registerDocumentListeners();
    }

    private void registerDocumentListeners()
    {
        try
        {
            // A property name such as "caption" becomes "Caption", so the owner must expose
            // getCaption() and setCaption(String); if either is missing, getMethod throws, the
            // outer catch logs it and no filter or listeners are installed.
            String capitalizedPropertyName = propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1, propertyName.length());

            final Method propertyGet = textLineOwner.getClass().getMethod("get" + capitalizedPropertyName);
            final Method propertySet = textLineOwner.getClass().getMethod("set" + capitalizedPropertyName, new Class[]{String.class});

            // get initial value
            String currentValue = (String)propertyGet.invoke(textLineOwner);

            // The initial value is set before the filter and the listener are added, so it is
            // neither checked for fit nor written back through the setter.
            textField.setText(currentValue);

            // set filter now
            ((AbstractDocument)textField.getDocument()).setDocumentFilter(new LineDocumentFilter());

            // add document listener
            textField.getDocument().addDocumentListener(new DocumentListener()
            {
                // Every document event writes the whole field text rather than the change, so the
                // owner always holds the complete current line.
                public void insertUpdate(DocumentEvent documentEvent)
                {
                    try
                    {
                        propertySet.invoke(textLineOwner, new Object[]{textField.getText()});
                    }
                    catch (Exception e)
                    {
                        Utilities.printStack(e, "Exception while setting property " + propertyName);
                    }
                }

                public void removeUpdate(DocumentEvent documentEvent)
                {
                    try
                    {
                        propertySet.invoke(textLineOwner, new Object[]{textField.getText()});
                    }
                    catch (Exception e)
                    {
                        Utilities.printStack(e, "Exception while setting property " + propertyName);
                    }
                }

                public void changedUpdate(DocumentEvent documentEvent)
                {
                    try
                    {
                        propertySet.invoke(textLineOwner, new Object[]{textField.getText()});
                    }
                    catch (Exception e)
                    {
                        Utilities.printStack(e, "Exception while setting property " + propertyName);
                    }
                }
            });

            // Key handling is separate from the document: Enter applies and Escape cancels through
            // the panel's host, and does nothing when no host is attached.
            textField.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyPressed(KeyEvent e)
                {
                    int key = e.getKeyCode();

                    if (key == KeyEvent.VK_ENTER)
                    {
                        // apply
                        if (decoratorUIPanel.getHost() != null)
                            decoratorUIPanel.getHost().apply();
                    }
                    else if (key == KeyEvent.VK_ESCAPE)
                    {
                        // cancel
                        if (decoratorUIPanel.getHost() != null)
                            decoratorUIPanel.getHost().cancel();
                    }
                }
            });
        }
        catch (Exception e)
        {
            Utilities.printStack(e, "Exception while registering document listener for property: " + propertyName);
        }
    }

    /**
     * Rejects or trims edits that would make the line too wide, using the owner's fit test on the
     * text the document would contain after the edit.
     */
    private class LineDocumentFilter extends DocumentFilter
    {
        @Override
        public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
        {
            TextLine textLine = textLineOwner.getTextLineDimensions(lineIndex);

            // Without line dimensions or a graphics context the fit cannot be measured, so the
            // edit passes through unchecked.
            if (textLine == null || decoratorUIPanel.getGraphics() == null)
            {
                super.replace(fb, offset, length, text, attrs);
                return;
            }
            
            String currentText = textField.getText();

            // removing a range, or replacing it with nothing, only shortens the text
            if (text == null || text.length() == 0)
            {
                super.replace(fb, offset, length, text, attrs);
                return;
            }

            // try shorter and shorter prefixes of the text until one can be drawn
            if (text.length() > 0)
            {
                // A paste is trimmed rather than refused. For example, with current text "abc",
                // offset 3, length 0 and pasted "defg", it tests "abcdefg", "abcdef", "abcde" and
                // "abcd" in turn and keeps the longest one that fits.
                for (int len = text.length(); len > 0; len--)
                {
                    String shorterText = text.substring(0, len);

                    // Builds the text the document would hold after replacement: everything before
                    // offset, the candidate prefix, then everything after the replaced range.
                    String newShorterText = currentText.substring(0, offset) + shorterText + currentText.substring(offset + length, currentText.length());

                    if (textLineOwner.canDrawString(decoratorUIPanel.getGraphics(), newShorterText, textLine))
                    {
                        super.replace(fb, offset, length, shorterText, attrs);

                        return;
                    }
                }
            }

            // Reached when no non-empty prefix fits.
            Toolkit.getDefaultToolkit().beep();
        }

        @Override
        public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
        {
            TextLine textLine = textLineOwner.getTextLineDimensions(lineIndex);

            if (textLine == null || decoratorUIPanel.getGraphics() == null)
            {
                super.insertString(fb, offset, string, attr);
                return;
            }

            // Unlike replace, the whole inserted string is either accepted or refused with a beep.
            // The fit test uses the current text with the string appended at the end.
            String newText = textField.getText() + string;

            if (textLineOwner.canDrawString(decoratorUIPanel.getGraphics(), newText, textLine))
            {
                super.insertString(fb, offset, string, attr);
            }
            else
                Toolkit.getDefaultToolkit().beep();
        }
    }
    
    /**
     * Geometry of one text line in the coordinate space of an asset of assetWidth by assetHeight
     * pixels. draw scales it proportionally onto the layer's bounding box, and angle is in
     * degrees.
     */
    public static class TextLine
    {
        public final int top;
        public final int left;
        public final int width;
        public final int angle;

        public final int assetWidth;
        public final int assetHeight;

        public final double fontScale;

        public TextLine(int left, int top, int width, int angle, int assetWidth, int assetHeight, double fontScale)
        {
            this.left = left;
            this.top = top;
            this.width = width;
            this.angle = angle;
            this.assetWidth = assetWidth;
            this.assetHeight = assetHeight;
            this.fontScale = fontScale;
        }

        public void draw(Graphics2D offScreen, Font font, String text, BoundingBox layersDimension)
        {
            BufferedImage textImage = drawTextInImage(font, text, layersDimension, offScreen.getFontRenderContext());
            AffineTransform oldTr = offScreen.getTransform();
            // Maps the asset-space corner to layer space. For example, left 50 with assetWidth 500
            // and a layer 1000 wide gives an x offset of 100.
            offScreen.translate((double)left / (double)assetWidth * layersDimension.getWidth(), (double)top / (double)assetHeight * layersDimension.getHeight());
            // Rotates about the centre of the text image in the translated coordinates, so the
            // line turns around its own middle rather than its corner.
            offScreen.rotate(Geometry.degToRad(angle), textImage.getWidth() / 2.0, textImage.getHeight() / 2.0);
            offScreen.drawImage(textImage, 0, 0, null);
            // Restoring the saved transform keeps later drawing on offScreen from inheriting this
            // line's translation and rotation.
            offScreen.setTransform(oldTr);
        }

        private BufferedImage drawTextInImage(Font font, String text, BoundingBox layersDimension, FontRenderContext frc)
        {
            final Rectangle2D stringBounds = font.getStringBounds(text, frc);
            int height = (int)Math.round(stringBounds.getHeight());
            // The image is the line width scaled to the layer, and its height is the rounded
            // string-bounds height. Text wider than this image is cut off at its right edge.
            BufferedImage textImage = GraphicsUtil.createCompatibleImage((int)((double)width / (double)assetWidth * layersDimension.getWidth()), height, BufferedImage.TYPE_INT_ARGB_PRE);

            Graphics2D g = Drawing.createFullQualityGraphics(textImage);

            g.setFont(font);
            g.setColor(Color.BLUE);
            int maxAscent = Drawing.getTextMaxAscent(g);
            // Placing the baseline at the maximum ascent keeps the tallest glyphs inside the top
            // of the image.
            g.drawString(text, 0, maxAscent);
            g.dispose();
            return textImage;
        }
    }

    /**
     * Implemented by the object that owns the lines. It supplies each line's geometry and decides
     * whether a candidate text fits; the property getter and setter are found separately by name.
     */
    public interface TextLineOwner
    {
        public TextLine getTextLineDimensions(int lineIndex);

        /**
         * The filter uses the result directly in an if, which unboxes it, so implementations must
         * return a non-null value.
         */
        public Boolean canDrawString(Graphics g, String text, TextLine textLine);
    }

}
