/*
 * Gives a button a flat, state-coloured background. installUI prepares the button once. It enables
 * rollover so the model reports hovering, sets the font and text colour when they are given, and
 * replaces only a look-and-feel border. On each repaint, paint picks the fill from the button
 * model, then lets BasicButtonUI draw the text and icon on top. A null colour for a state leaves
 * that state unfilled, so the parent shows through.
 */
package com.ixvitec.bookdesigner.util.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Button UI painting a plain rectangle whose color follows the state (normal, rollover,
 * pressed), with an optional font, text color and line border.
 */
public class FlatButtonUI extends BasicButtonUI {

    private final Color background;
    private final Color rolloverBackground;
    private final Color pressedBackground;
    private final Font font;
    private final Color textColor;
    private final Color borderColor;
    /**
     * A line border is drawn only when borderColor is non-null and borderWidth is above 0. The
     * shorter constructors pass null and 0.
     */
    private final int borderWidth;

    public FlatButtonUI(Color background, Color rolloverBackground, Color pressedBackground) {
        this(background, rolloverBackground, pressedBackground, null, null);
    }

    public FlatButtonUI(Color background, Color rolloverBackground, Color pressedBackground, Font font, Color textColor) {
        this(background, rolloverBackground, pressedBackground, font, textColor, null, 0);
    }

    public FlatButtonUI(Color background, Color rolloverBackground, Color pressedBackground, Font font, Color textColor,
            Color borderColor, int borderWidth) {
        this.background = background;
        this.rolloverBackground = rolloverBackground;
        this.pressedBackground = pressedBackground;
        this.font = font;
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        AbstractButton button = (AbstractButton) c;
        button.setRolloverEnabled(true);
        button.setFocusPainted(false);
        // Not opaque, so Swing does not clear the background itself; only the fill in paint covers
        // the area.
        button.setOpaque(false);
        if (font != null)
            button.setFont(font);
        if (textColor != null)
            button.setForeground(textColor);
        // A border set by the caller is kept; only the look-and-feel default is replaced.
        if (button.getBorder() == null || button.getBorder() instanceof UIResource) {
            // Example: with borderWidth 2 the compound border gives insets 6, 14, 6, 14 (top,
            // left, bottom, right).
            Border padding = new EmptyBorder(4, 12, 4, 12);
            if (borderColor != null && borderWidth > 0)
                button.setBorder(new CompoundBorder(new LineBorder(borderColor, borderWidth), padding));
            else
                button.setBorder(padding);
        }
    }

    @Override
    public void update(Graphics g, JComponent c) {
        // Skips ComponentUI.update's background clearing; paint does its own fill.
        paint(g, c);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        ButtonModel model = ((AbstractButton) c).getModel();
        Color fill = background;
        // Pressed takes priority over rollover, and it requires armed. If the mouse is dragged off
        // the button while held, the colour goes back to rollover or normal.
        if (model.isPressed() && model.isArmed())
            fill = pressedBackground;
        else if (model.isRollover() && c.isEnabled())
            fill = rolloverBackground;
        if (fill != null) {
            g.setColor(fill);
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
        }
        super.paint(g, c);
    }
}
