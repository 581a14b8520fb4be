package com.ixvitec.bookdesigner.plugins;

import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * UI panel for a plugin decorator settings
 */
public interface PhotoDecoratorUIPanel  {

    /**
     * The host gets the apply, remove and cancel calls.
     */
    void setHost(PhotoDecoratorUIPanelHost host);

    PhotoDecoratorUIPanelHost getHost();

    Graphics getGraphics();

    JComponent getPanel();
}
