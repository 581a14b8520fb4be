/*
 * Draws a hint over an empty text field after the normal painting. The UI registers itself as the
 * field's focus listener when it is installed and removes itself when it is uninstalled. A focus
 * change only repaints when hideOnFocus is set, because only then does the hint depend on focus.
 */
package com.ixvitec.bookdesigner.util.swing;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * Text field UI that paints a hint text in hintColor while the field is empty. With
 * hideOnFocus the hint also disappears while the field has the focus.
 */
public class TextFieldWithHintTextUI extends BasicTextFieldUI implements FocusListener {

    private final String hintText;
    private final boolean hideOnFocus;
    private final Color hintColor;

    public TextFieldWithHintTextUI(String hintText, boolean hideOnFocus, Color hintColor) {
        this.hintText = hintText;
        this.hideOnFocus = hideOnFocus;
        this.hintColor = hintColor;
    }

    @Override
    protected void paintSafely(Graphics g) {
        super.paintSafely(g);
        JTextComponent component = getComponent();
        // The hint is drawn only for empty text, and not while the field is focused if hideOnFocus
        // is set.
        if (hintText != null && component.getText().length() == 0 && !(hideOnFocus && component.hasFocus())) {
            Insets insets = component.getInsets();
            FontMetrics metrics = g.getFontMetrics(component.getFont());
            // Centres the text line vertically. Example: height 30, insets 5 and 5, font height
            // 16, ascent 12 give baseline 5 + (30 - 10 - 16) / 2 + 12 = 19.
            int baseline = insets.top + (component.getHeight() - insets.top - insets.bottom - metrics.getHeight()) / 2
                    + metrics.getAscent();
            g.setColor(hintColor);
            g.setFont(component.getFont());
            // The 2 px indent after the left inset places the hint near where typed text begins.
            g.drawString(hintText, insets.left + 2, baseline);
        }
    }

    @Override
    protected void installListeners() {
        super.installListeners();
        getComponent().addFocusListener(this);
    }

    @Override
    protected void uninstallListeners() {
        super.uninstallListeners();
        getComponent().removeFocusListener(this);
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (hideOnFocus)
            getComponent().repaint();
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (hideOnFocus)
            getComponent().repaint();
    }
}
