package com.ixvitec.bookdesigner.util.graphics;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel with a short shadow at its top edge, as if the component above cast it. The shadow is
 * painted over the background and under the children.
 */
public class JPanelWithTopShadowGradient extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final int SHADOW_HEIGHT = 8;
    private static final Color SHADOW_TOP = new Color(0, 0, 0, 90);
    private static final Color SHADOW_BOTTOM = new Color(0, 0, 0, 0);

    public JPanelWithTopShadowGradient() {
        super();
    }

    public JPanelWithTopShadowGradient(LayoutManager layout) {
        super(layout);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setPaint(new GradientPaint(0, 0, SHADOW_TOP, 0, SHADOW_HEIGHT, SHADOW_BOTTOM));
        g2d.fillRect(0, 0, getWidth(), SHADOW_HEIGHT);
        g2d.dispose();
    }
}
