/*
 * Swing combo box look that replaces the default painting with a flat style. It uses a borderless
 * transparent down arrow and a minimum height of 24. The current value is drawn as plain text in a
 * fixed 12-point font, and the background is only a thin rounded outline.
 */
package com.ixvitec.bookdesigner.util.swing;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.util.graphics.Drawing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

public class FlatComboBoxUI extends BasicComboBoxUI {

    /**
     * The arrow gets an empty border and is not opaque, so it draws only the triangle over
     * whatever lies behind it.
     */
    protected JButton createArrowButton() {
        JButton button = new BasicArrowButton(BasicArrowButton.SOUTH);
        button.setBorder(new EmptyBorder(0, 0, 0, 0));
        button.setOpaque(false);
        return button;
    }

    @Override
    public Dimension getMinimumSize(JComponent c) {
        final Dimension size = super.getMinimumSize(c);
        // The height is replaced while the width computed by the superclass is kept.
        size.height = 24;
        return size;
    }

    @Override
    public void paintCurrentValue(final Graphics g, final Rectangle bounds, final boolean hasFocus) {

        g.setColor(Color.BLACK);
        final Font font = FontBook.getFont(FontBook.get("Liberation Sans"), Font.PLAIN, 12);
        g.setFont(font);
        // Nothing is drawn when there is no selected item. The list cell renderer
        // and hasFocus are not used.
        final Object selected = comboBox.getSelectedItem();
        if (selected != null) {
            // Only the bounds' width and height are passed, not bounds.x or bounds.y.
            Drawing.drawStrings(g, selected.toString(), null, bounds.width, bounds.height);
        }

    }

    @Override
    public void paintCurrentValueBackground(final Graphics g, final Rectangle bounds, final boolean hasFocus) {

        final Color t = g.getColor();
        g.setColor(Application.COLOR_APPLICATION_BACKGROUND);
        // Only an outline is drawn, with no fill. The caller's colour is saved and restored so
        // later painting with g is unaffected.
        g.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, 3, 3);
        g.setColor(t);

    }
}
