package com.ixvitec.bookdesigner.util.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Combo box renderer that shows a grey hint text in the closed combo box while nothing is
 * selected (selected index -1).
 */
public class ComboxBoxWithHintTextRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    private final String hintText;

    public ComboxBoxWithHintTextRenderer(String hintText) {
        this.hintText = hintText;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // index -1 is the closed combo box's own display; null there means no selection.
        if (index == -1 && value == null) {
            setText(hintText);
            setForeground(Color.GRAY);
        }
        return this;
    }
}
