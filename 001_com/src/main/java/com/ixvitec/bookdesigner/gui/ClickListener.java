package com.ixvitec.bookdesigner.gui;

import javax.swing.JComponent;

/**
 * Told when a page element component (caption, photo) is clicked.
 */
public interface ClickListener {

    void componentClicked(JComponent component);

}
