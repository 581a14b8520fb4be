package com.ixvitec.bookdesigner.gui.thumbnails;

import java.awt.Component;

import javax.swing.JList;

/**
 * A thumbnail in the loading list (or a loaded thumbnail in local book lists).
 * 
 */
public interface CustomThumbnail {

    /**
     * Returns the component drawn for this thumbnail in a list cell.
     */
    Component getRenderComponent(JList list, final boolean isSelected, final boolean cellHasFocus);

}
