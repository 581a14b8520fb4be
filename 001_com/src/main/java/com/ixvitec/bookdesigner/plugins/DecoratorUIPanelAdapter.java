/*
 * Wraps a plain JPanel as a DecoratorUIPanel that has no host; setHost does nothing, getHost and
 * getGraphics return null, and only getPanel returns real content.
 */
package com.ixvitec.bookdesigner.plugins;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DecoratorUIPanelAdapter implements DecoratorUIPanel {

    private JPanel uiComponent;

    public DecoratorUIPanelAdapter(JPanel uiComponent) {
        this.uiComponent = uiComponent;
    }

    @Override
    public void setHost(DecoratorUIPanelHost host) {
        // Noop
    }

    @Override
    public DecoratorUIPanelHost getHost() {
        return null; // No host
    }

    @Override
    public Graphics getGraphics() {
        return null;
    }

    @Override
    public JComponent getPanel() {
        return uiComponent;
    }

}
