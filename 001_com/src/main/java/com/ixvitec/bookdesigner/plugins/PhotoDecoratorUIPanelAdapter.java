/*
 * Wraps a plain component as a decorator settings panel with no host link: setHost discards its
 * argument, so getHost and getGraphics always return null.
 */
package com.ixvitec.bookdesigner.plugins;

import java.awt.Graphics;

import javax.swing.JComponent;

public class PhotoDecoratorUIPanelAdapter implements PhotoDecoratorUIPanel {
    private JComponent uiComponent;

    public PhotoDecoratorUIPanelAdapter(JComponent uiComponent) {
        this.uiComponent = uiComponent;
    }

    public void setHost(PhotoDecoratorUIPanelHost host) {

    }

    public PhotoDecoratorUIPanelHost getHost() {
        return null;
    }

    public Graphics getGraphics() {
        return null;
    }

    public JComponent getPanel() {
        return uiComponent;
    }
}
