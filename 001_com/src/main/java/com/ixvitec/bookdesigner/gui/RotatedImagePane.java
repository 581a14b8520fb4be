package com.ixvitec.bookdesigner.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import kiyut.ekspos.ImagePane;

/**
 * An ImagePane whose painting is rotated by a JComponentRotator. Hit tests map points back through
 * the inverse rotation.
 */
public class RotatedImagePane extends ImagePane {
    private static final boolean DEBUG_DISPLAY = false;
    
    private JComponentRotator rotator;

    public RotatedImagePane() {
        super();
        rotator = new JComponentRotator(this);
        // Not opaque, so the corners outside the rotated image stay transparent.
        setOpaque(false);
    }

    /**
     *  Set the rotation angle.
     */
    public void setAngle(double angle) {
        rotator.setAngle(angle);
    }

    /**
     *  Set the global cursor rotation center.
     *  
     *  Using rotatePoint and inverseRotatePoint will give you the correct rotation & inverseRotation.
     */
    public void setGlobalRotationCenter(Point2D globalCenter) {
        rotator.setGlobalRotationCenter(globalCenter);
    }

    public Point inverseRotatePoint(int x, int y) {                
        return rotator.inverseRotatePoint(x, y);
    }
    
    //  Calculate the bounds for the rotated image
    @Override
    public Rectangle getBounds(Rectangle rv) {
        return rotator.getBounds(rv);        
    }

    //  Calculate the bounds for the rotated image
    @Override
    public Rectangle getBounds() {
        return rotator.getBounds();
    }

    /**
     * Clicks are tested in the unrotated frame, so they match the rotated image.
     */
    @Override
    public boolean contains(final int x, final int y) {
        final Point localPoint = rotator.inverseRotatePoint(x, y);
        
        return super.contains((int)localPoint.getX(), (int)localPoint.getY());
    }

    @Override
    public Rectangle getImageBounds(Rectangle rv) {
        return super.getImageBounds(rv);
    }
    
    /**
     *  Rotate the image before painting
     */
    @Override
    public void paintComponent(Graphics g) {

        // The pane paints into the off-screen buffer, and the rotator draws the result rotated
        // onto g.
        Graphics2D offScreen = rotator.offScreenGraphics();

        super.paintComponent( offScreen );

        rotator.paintOffScreenGraphics(g);
    }
}
