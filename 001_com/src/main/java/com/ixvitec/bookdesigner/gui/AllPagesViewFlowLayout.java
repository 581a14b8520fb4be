package com.ixvitec.bookdesigner.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;

/**
 * Flow layout of the all-pages view that knows the insert bar shown while a spread is dragged.
 * When the pointer is past the end of a row, the bar is meant to follow the last cell of that
 * row; a plain flow layout would wrap it to the start of the next row instead. With
 * enableInsertBarAtEndOfRow(true) such a wrapped bar is hung after the previous cell and the rest
 * of its row closes the gap.
 */
@SuppressWarnings("serial")
public class AllPagesViewFlowLayout extends FlowLayout {

    private final JLabel insertBar;
    private boolean insertBarAtEndOfRow;

    public AllPagesViewFlowLayout(JLabel insertBar, int align, int hgap, int vgap) {
        super(align, hgap, vgap);
        this.insertBar = insertBar;
    }

    public void enableInsertBarAtEndOfRow(boolean flag) {
        insertBarAtEndOfRow = flag;
    }

    @Override
    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            super.layoutContainer(target);
            if (!insertBarAtEndOfRow || insertBar.getParent() != target || !insertBar.isVisible()) {
                return;
            }
            int index = indexOf(target, insertBar);
            if (index <= 0) {
                return;
            }
            Component previous = target.getComponent(index - 1);
            if (insertBar.getY() < previous.getY() + previous.getHeight()) {
                return; // same row as the previous cell already
            }

            // close the gap the bar leaves at the start of its row
            int shift = insertBar.getWidth() + getHgap();
            int rowTop = insertBar.getY();
            int rowBottom = rowTop + insertBar.getHeight();
            for (int i = index + 1; i < target.getComponentCount(); i++) {
                Component c = target.getComponent(i);
                if (c.getY() >= rowBottom || c.getY() + c.getHeight() <= rowTop) {
                    break; // next row
                }
                c.setLocation(c.getX() - shift, c.getY());
            }

            // after the previous cell, but still inside the container
            Dimension size = insertBar.getPreferredSize();
            int x = Math.min(previous.getX() + previous.getWidth() + getHgap(),
                    target.getWidth() - target.getInsets().right - size.width);
            insertBar.setBounds(x, previous.getY() + (previous.getHeight() - size.height) / 2, size.width, size.height);
        }
    }

    private static int indexOf(Container target, Component component) {
        for (int i = 0; i < target.getComponentCount(); i++) {
            if (target.getComponent(i) == component) {
                return i;
            }
        }
        return -1;
    }
}
