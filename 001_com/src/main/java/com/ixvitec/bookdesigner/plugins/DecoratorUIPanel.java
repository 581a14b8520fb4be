/*
 * Contract for a decorator's settings panel: a host is attached with setHost and the Swing
 * component is read from getPanel.
 */
package com.ixvitec.bookdesigner.plugins;

import java.awt.Graphics;

import javax.swing.JComponent;

public interface DecoratorUIPanel {

    public void setHost(DecoratorUIPanelHost host);

    public DecoratorUIPanelHost getHost();

    public Graphics getGraphics();

    public JComponent getPanel();

}
