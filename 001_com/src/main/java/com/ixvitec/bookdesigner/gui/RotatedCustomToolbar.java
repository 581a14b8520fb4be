/*
 * Draws a horizontal row of lightweight painted buttons and can show the row rotated by an angle.
 * FakeButtonList places each button after the previous one, shifted by its margins. Painting and
 * mouse dispatch recompute the same running x, so a button is hit exactly where it is drawn. The
 * panel paints unrotated into the off-screen graphics of a JComponentRotator, which then draws the
 * result, and incoming mouse coordinates are inverse-rotated before they reach the buttons. While
 * an event falls inside the panel, a Toolkit-wide mouse listener is installed so buttons keep
 * seeing moves and releases elsewhere; buttons track press and roll-over state, set the panel's
 * tooltip and fire ActionEvents.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.util.graphics.Drawing;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * The panel itself is transparent. Painting, bounds, hit testing and tooltip placement all go
 * through the rotator, so callers see the rotated shape.
 */
public class RotatedCustomToolbar extends JPanel {
    private static final boolean DEBUG_DISPLAY = false;
            
    /**
     * Created once in the constructor for this panel. It supplies coordinate conversion both ways,
     * the rotated bounds and the off-screen buffer used by paint.
     */
    private JComponentRotator rotator;
    /**
     * Cached tooltip position, recomputed only when the tooltip text differs from
     * currentButtonToolLocationTipText, so the tip stays put while the pointer moves within one
     * button.
     */
    private Point buttonToolTipLocation;
    private String currentButtonToolLocationTipText;
    
    /**
     * Lays buttons out in one row. offsetX and offsetY shift painting, event dispatch and
     * contains, but not getPreferredSize.
     */
    public static class FakeButtonList {
        private List<FakeButton> buttons = new ArrayList<>();
        private int offsetX;
        private int offsetY;
        
        public FakeButtonList(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
        
        public void add(final FakeButton button) {
            buttons.add(button);
        }
        
        /**
         * Width is the sum of each button's marginX plus its width, so two buttons with margin 4
         * and width 30 give 68. Height is the tallest marginY plus height, as paint places them.
         * The list's own offsets are not included.
         */
        public Dimension getPreferredSize() {
            int x = 0;
            int y = 0;
            for (final FakeButton button: buttons) {
                x += button.getMarginX();

                final Dimension buttonSize = button.getPreferredSize();
                x += buttonSize.width;
                y = Math.max(y, button.getMarginY() + buttonSize.height);
            }
            
            return new Dimension(x, y);
        }
        
        public void paint(final Graphics2D offScreen) {
            // Running x, the same sum as in processMouseEvent: with offsetX 0 and two buttons of
            // margin 4 and width 30, the first is drawn at x 4 and the second at x 38.
            int x = offsetX;
            for (final FakeButton button: buttons) {
                x += button.getMarginX();

                // A copy of the graphics, so the translate and clip for one button do not carry
                // over to the next; dispose releases the copy.
                Graphics2D scratchGraphics = (Graphics2D)offScreen.create();
                scratchGraphics.translate(x, offsetY + button.getMarginY());
                // Clipping to the button's own box also trims the outer half of the 4-pixel
                // highlight stroke.
                scratchGraphics.clipRect(0, 0, button.getWidth(), button.getHeight());
                button.paint(scratchGraphics);
                scratchGraphics.dispose();

                x += button.getWidth();
            }        
        }
        
        /**
         * Every button receives moves, drags and releases wherever the pointer is, so it can clear
         * its roll-over or pressed state after the pointer leaves. Only the button under the point
         * receives a press.
         */
        public void processMouseEvent(MouseEvent e, boolean isActive) {
            int x = offsetX;
            for (final FakeButton button: buttons) {
                x += button.getMarginX();
                // Converts the event to button-local coordinates. For example, an event x of 40
                // over a second button starting at x 38 gives a local x of 2.
                final Point buttonLocalPoint = new Point(e.getX() - x, e.getY() - offsetY - button.getMarginY());
                
                if (e.getID() == MouseEvent.MOUSE_MOVED) {
                    button.mouseMoved(buttonLocalPoint, isActive);
                }
                else if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
                    button.mouseDragged(buttonLocalPoint, isActive);
                }
                else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                    button.mouseReleased(buttonLocalPoint, isActive, e.getModifiers());
                }
                
                // A press is delivered only while active and only to the button whose bounds
                // contain the local point.
                if (isActive && button.contains(buttonLocalPoint) && e.getID() == MouseEvent.MOUSE_PRESSED) {
                    button.mousePressed(buttonLocalPoint);
                }
                
                x += button.getWidth();
            }                                
        }
        
        /**
         * Hit area is the preferred size placed at the list offsets.
         */
        public boolean contains(Point2D point) {
            final Dimension d = getPreferredSize();
            final Rectangle r = new Rectangle(offsetX, offsetY, (int)d.getWidth(), (int)d.getHeight());
            return r.contains(point);
        }
        
        /**
         * Clears each button's state and re-checks roll-over against the current pointer, passing
         * each button its origin from the running sum of margins and widths.
         */
        public void reset() {
            int x = 0;
            for (final FakeButton button: buttons) {
                x += button.getMarginX();
                final int y = button.getMarginY();

                button.reset(new Point(x, y));
                x += button.getWidth();
            }
        }
        
        /**
         * The collection is read-only, but the buttons in it stay mutable.
         */
        public Collection<FakeButton> getFakeButtons() {
            return Collections.unmodifiableCollection(buttons);
        }
    }
    
    /**
     * A painted button that is not a Swing component. It is either image based, with normal,
     * roll-over and click images, or text based with a drawn background. The parent is used for
     * repaint, tooltips and font metrics.
     */
    public static class FakeButton {
        private JComponent parent;
        private String text;
        private BufferedImage image;
        private BufferedImage imageRoll;
        private BufferedImage imageClick;
        private int marginX;
        private int marginY;
        /**
         * Origin at 0,0 with the preferred size, replaced by every setPreferredSize. contains
         * relies on it, and every constructor sets it.
         */
        private Rectangle bounds;
        private String toolTipText;
        private Dimension preferredSize;
        
        private boolean enabled = true;
        private boolean highlighted = false;
        private boolean visible = true;
        private boolean mousePressed;
        private boolean mouseOver;
        
        protected EventListenerList listenerList = new EventListenerList();
        
        /**
         * With no parent, the button neither repaints itself nor sets tooltips, and reset does not
         * check the pointer.
         */
        public FakeButton(final BufferedImage image, final BufferedImage imageRoll, final BufferedImage imageClick, final String toolTipText, final int marginX, final int marginY) {
            this(null, image, imageRoll, imageClick, toolTipText, marginX, marginY);
        }
        
        public FakeButton(final JComponent parent, final BufferedImage image, final BufferedImage imageRoll, final BufferedImage imageClick, final String toolTipText, final int marginX, final int marginY) {
            this.parent = parent;
            this.image = image;
            this.imageRoll = imageRoll;
            this.imageClick = imageClick;
            this.toolTipText = toolTipText;
            this.marginX = marginX;
            this.marginY = marginY;
            // The normal image must be non-null, and its size becomes the button size.
            setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
        }

        public FakeButton(final JComponent parent, final String text, final String toolTipText, final int marginX, final int marginY) {
            this.parent = parent;
            this.text = text;
            this.image = null;
            this.imageRoll = null;
            this.imageClick = null;
            this.toolTipText = toolTipText;
            this.marginX = marginX;
            this.marginY = marginY;
            // The width is measured at 15 pt while paint draws at 10 pt. The height is fixed at
            // 20, so a text measuring 42.7 wide gives a 42 by 20 button.
            final Font f = new Font("Liberation Sans", Font.PLAIN, 15);
            final FontMetrics fontMetrics = parent.getFontMetrics(f);
            final Rectangle2D stringBounds = fontMetrics.getStringBounds(text, parent.getGraphics());
            setPreferredSize(new Dimension((int)stringBounds.getWidth(), 20));
        }

        /**
         * The preferred size is not changed here, so new images are scaled to the existing size
         * when drawn.
         */
        public void setImages(final BufferedImage image, final BufferedImage imageRoll, final BufferedImage imageClick) {
            this.image = image;
            this.imageRoll = imageRoll;
            this.imageClick = imageClick;
        }
        
        public void paint(final Graphics2D g) {
            if (visible) {
                if (text != null) {
                    // The click look needs both the pressed state and the pointer over the button.
                    // Dragging off a pressed button therefore shows the normal background until
                    // the pointer returns.
                    if (mousePressed && mouseOver) {
                        g.setColor(Application.COLOR_BUTTONS_BACKGROUND_CLICK);
                    } else if (mouseOver) {
                        g.setColor(Application.COLOR_BUTTONS_BACKGROUND_ROLL);
                    } else {
                        g.setColor(Application.COLOR_BUTTONS_BACKGROUND);
                    }
                    // The fill is inset by one pixel on each side so the border drawn later at 0
                    // to width-1 stays on top of it.
                    g.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
                    g.setColor(Color.BLACK);
                    g.setFont(new Font("Liberation Sans", Font.PLAIN, 10));
                    Drawing.drawStrings(g, text, null, getWidth(), getHeight());
                    g.setColor(Application.COLOR_BUTTONS_BORDER);
                    // Turns antialiasing off for a crisp rounded border. The hint stays set on
                    // this graphics, which is the per-button copy made by FakeButtonList.paint.
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                    g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 3, 3);
                } else {
                    if (mousePressed && mouseOver) {
                        // The images are drawn scaled to the button's width and height, whatever
                        // their own size.
                        g.drawImage(imageClick, 0, 0, getWidth(), getHeight(), null);
                    } else if (mouseOver) {
                        g.drawImage(imageRoll, 0, 0, getWidth(), getHeight(), null);
                    } else {
                        g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
                    }
                }
                
                // A disabled button is covered with 75 percent light gray. The composite is then
                // reset so that the highlight drawn after it is opaque.
                if ((!enabled)) {
                    AlphaComposite comp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f);
                    g.setComposite(comp);
                    g.setColor(Color.LIGHT_GRAY);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.setComposite(AlphaComposite.SrcOver); // restore default
                }

                // A 4-pixel stroke centred on the edge, so half of it lies outside the button.
                if(highlighted) {
                    g.setColor(Application.COLOR_PHOTO_IN_PRESS_ORANGE_DARK);
                    g.setStroke(new BasicStroke(4.0f));
                    g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                }
            }
        }
        
        /**
         * Asks the parent's container to repaint, not the parent itself. It does nothing when the
         * button has no parent or the parent is not attached.
         */
        private void repaint() {
            if (parent != null && parent.getParent() != null) {
                parent.getParent().repaint();
            }
        }
        
        /**
         * Preferred size first, then the normal image, else 0. getHeight follows the same order.
         */
        private int getWidth() {
            if (preferredSize != null) {
                return preferredSize.width;
            } else if (image != null) {
                return image.getWidth();
            }
            return 0;
        }
        
        private int getHeight() {
            if (preferredSize != null) {
                return preferredSize.height;
            } else if (image != null) {
                return image.getHeight();
            }
            return 0;
        }

        public int getMarginX() {
            return marginX;
        }
        
        public int getMarginY() {
            return marginY;
        }
        
        /**
         * Expects button-local coordinates, since bounds start at 0,0.
         */
        public boolean contains(Point point) {
            return bounds.contains(point);
        }
        
        /**
         * Only marks the button pressed. The action is fired on release.
         */
        public void mousePressed(Point point) {
            if (enabled) {
                mousePressed = true;
                repaint();
            }
        }
        
        /**
         * The action fires only if the press began on this button and the release is over it while
         * active. The pressed flag is cleared either way, so dragging off and releasing cancels. A
         * disabled button ignores releases entirely.
         */
        public void mouseReleased(Point point, boolean isActive, final int modifiers) {
            if (enabled) {
                final boolean contains = isActive && contains(point);
                if (mousePressed && contains) {
                    // The action command is empty, and the release modifiers are passed on.
                    fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "", modifiers));
                }
                mousePressed = false;
                if (contains != mouseOver) {
                    mouseOver = contains;
                }
                repaint();
            }
        }
        
        /**
         * The tooltip is set on entering and cleared on leaving, but only if the parent still
         * shows this button's text, so another button's tooltip is not wiped. This runs even when
         * the button is disabled.
         */
        public void mouseMoved(Point point, boolean isActive) {
            final boolean contains = isActive && contains(point);
            if (contains && !mouseOver) {
                if (parent != null) {
                    parent.setToolTipText(this.toolTipText);
                }
            } else if (!contains && mouseOver) {
                // autoclean the tooltipText
                if (parent != null && (this.toolTipText != null && this.toolTipText.equals(parent.getToolTipText()))) {
                    parent.setToolTipText(null);
                }
            }
            setMouseOver(contains);
        }
        
        /**
         * Disabled buttons keep their roll-over flag. A repaint happens only when the flag
         * actually changes.
         */
        public void setMouseOver(boolean newMouseOver) {
            if (enabled && newMouseOver != mouseOver) {
                mouseOver = newMouseOver;
                repaint();
            }
        }
        
        /**
         * Updating roll-over during a drag toggles the click look as the pointer leaves and
         * returns.
         */
        public void mouseDragged(Point point, boolean isActive) {
            if (!enabled) return;
            
            final boolean contains = isActive && contains(point);
            setMouseOver(contains);
        }
        
        public void addActionListener(final ActionListener l) {
            listenerList.add(ActionListener.class, l);
        }
        
        public void removeActionListener(final ActionListener l) {
            listenerList.remove(ActionListener.class, l);
        }
        
        /**
         * EventListenerList stores class and listener in pairs. Walking from the end notifies the
         * most recently added listener first. The event is rebuilt once, lazily, with this button
         * as its source.
         */
        protected void fireActionPerformed(final ActionEvent event) {
            Object[] listeners = listenerList.getListenerList();
            ActionEvent e = null;
            for (int i = listeners.length-2; i>=0; i-=2) {
                if (listeners[i]==ActionListener.class) {
                    if (e == null) {
                        e = new ActionEvent(this,
                                         ActionEvent.ACTION_PERFORMED,
                                         event.getActionCommand(),
                                         event.getWhen(),
                                         event.getModifiers());
                    }
                    ((ActionListener)listeners[i+1]).actionPerformed(e);
                }          
            }
        }
        
        /**
         * location is the button's origin in parent coordinates. Both state flags are cleared
         * first, and roll-over is then set from where the pointer actually is.
         */
        public void reset(Point location) {
            mouseOver = false;
            mousePressed = false;
            
            if (parent != null) {
                final Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
                SwingUtilities.convertPointFromScreen(mouseLocation, parent);
                // The pointer is converted from screen to parent to button-local. For example, a
                // pointer at 50,10 in the parent with the button at 38,4 gives 12,6.
                final Point point = new Point((int)(mouseLocation.getX() - location.getX()), (int)(mouseLocation.getY() - location.getY()));
                mouseOver = contains(point);
            }
            repaint();
        }
        
        /**
         * Falls back to the image or zero size when no preferred size is set.
         */
        public Dimension getPreferredSize() {
            Dimension dim = preferredSize;
            if (dim == null) {
                // instead of NPE
                dim = new Dimension(getWidth(), getHeight());
            }
            return dim;
        }
        
        /**
         * Hit bounds follow the new size.
         */
        public void setPreferredSize(final Dimension prefSize) {
            this.preferredSize = prefSize;
            this.bounds = new Rectangle(0, 0, prefSize.width, prefSize.height);
        }
        
        /**
         * There is no repaint here. The change shows on the next paint, and the pressed and
         * roll-over flags are left as they are.
         */
        public void setEnabled(final boolean enabled) {
            this.enabled = enabled;
        }
        
        public void setHighlighted(final boolean highlighted) {
            this.highlighted = highlighted;
        }
        
        /**
         * An invisible button is not drawn, but it still takes layout space and still receives
         * mouse events.
         */
        public void setVisible(final boolean enabled) {
            this.visible = enabled;
        }
    }
    
    /**
     * The toolbar's single row, with no offset.
     */
    private FakeButtonList buttons = new FakeButtonList(0, 0);

    public RotatedCustomToolbar() {
        rotator = new JComponentRotator(this);
        setOpaque(false);
        // These masks make the process methods below run even when no mouse listeners are
        // registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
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

    @Override
    public Dimension getPreferredSize() {
        // The size comes only from the button layout, before rotation.
        return buttons.getPreferredSize();
    }

    public FakeButton addButton(final BufferedImage image, final BufferedImage imageRoll, final BufferedImage imageClick, final String toolTipText, final int marginX, final int marginY) {
        final FakeButton button = new FakeButton(this, image, imageRoll, imageClick, toolTipText, marginX, marginY);
        this.buttons.add(button);
        
        // Resizing after each add keeps the size and maximum size in step with the growing row.
        setSize(getPreferredSize());
        setMaximumSize(getPreferredSize());
        
        return button;
    }

    public FakeButton addButton(final String text, final String toolTipText, final int marginX, final int marginY) {
        final FakeButton button = new FakeButton(this, text, toolTipText, marginX, marginY);
        this.buttons.add(button);

        setSize(getPreferredSize());
        setMaximumSize(getPreferredSize());
        
        return button;
    }
    
    @Override
    protected void processMouseEvent(MouseEvent e) {
        // Buttons are updated first. The rest of Swing's handling, such as tooltips, then sees the
        // inverse-rotated coordinates.
        MouseEvent localEvent = processMouseEventInternal(e);

        super.processMouseEvent(localEvent);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        MouseEvent localEvent = processMouseEventInternal(e);

        super.processMouseMotionEvent(localEvent);
    }

    
    /**
     * Installed while the pointer is within the toolbar. It converts application-wide mouse events
     * to coordinates relative to this toolbar's screen position, so buttons still see moves and
     * releases that are targeted elsewhere. getLocationOnScreen requires the component on screen,
     * so the hook removes itself once the toolbar is no longer showing.
     */
    private AWTEventListener awtEventListener = new AWTEventListener() {
        @Override
        public void eventDispatched(AWTEvent awte) {
            if (awte instanceof MouseEvent) {
                if (isShowing()) {
                    MouseEvent e = (MouseEvent)awte;
                    Point pe = e.getLocationOnScreen();
                    Point p = getLocationOnScreen();
                    MouseEvent localEvent = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(),
                            e.getModifiers(), pe.x - p.x, pe.y - p.y,
                            e.getClickCount(), e.isPopupTrigger(), e.getButton());
                    processMouseEvent(localEvent);
                } else {
                    // no longer showing: drop the global hook
                    Toolkit.getDefaultToolkit().removeAWTEventListener(this);
                    globalHookEnabled = false;
                }
            }        
        }
    };
    /**
     * Tracks whether the Toolkit listener is registered, so it is added once and removed once.
     */
    boolean globalHookEnabled = false;
    
    /**
     * Buttons are always notified as active. The global hook is added when the event falls within
     * the toolbar and removed otherwise.
     */
    private MouseEvent processMouseEventInternal(MouseEvent e) {
        // Maps the event from the panel's rotated frame back into the unrotated frame the buttons
        // are laid out in.
        Point point = rotator.inverseRotatePoint(e.getX(), e.getY());

        MouseEvent localEvent = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(),
                 e.getModifiers(), point.x, point.y,
                 e.getClickCount(), e.isPopupTrigger(), e.getButton());

        buttons.processMouseEvent(localEvent, true);
        
        // instead of passing all mouse events to the toolbar, only pass them when the toolbar is active
        if (contains(e.getX(), e.getY())) {
            if (!globalHookEnabled) {
                long eventMask = AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK;
                Toolkit.getDefaultToolkit().addAWTEventListener(awtEventListener, eventMask);
                globalHookEnabled = true;
            }
        } else {
            if (globalHookEnabled) {
                Toolkit.getDefaultToolkit().removeAWTEventListener(awtEventListener);
                globalHookEnabled = false;
            }
        }
        
        return localEvent;
    }
    
    @Override
    public Point getToolTipLocation(MouseEvent e) {
        // Returning null leaves the placement to Swing's default.
        if (getToolTipText() == null) {
            return null;
        }
        
        if (currentButtonToolLocationTipText == null || !currentButtonToolLocationTipText.equals(getToolTipText())) {
            Point point = rotator.rotatePoint(e.getX(), e.getY());
            // The tip is placed 20 pixels below the rotated pointer position.
            buttonToolTipLocation = new Point((int)point.getX(), (int)point.getY() + 20);
            currentButtonToolLocationTipText = getToolTipText();
        }
        return buttonToolTipLocation;
    }

    /**
     *  Mouse locations have to be checked in the rotated reference frame,
     *  so we override the contains method.
     */
    @Override
    public boolean contains(int x, int y) {
        // The point is inverse-rotated first, so hits are tested against the unrotated rectangle.
        Point point = rotator.inverseRotatePoint(x, y);
        return super.contains(point.x, point.y);
    }
    
    /**
     *  Calculate the bounds for the rotated image
     */
    @Override
    public Rectangle getBounds() {
        // The rotated bounds from the rotator are what layout and repaint regions see.
        return rotator.getBounds();
    }

    @Override
    public Rectangle getBounds(Rectangle rv) {
        return rotator.getBounds(rv);        
    }

    /**
     *  Rotate the image before painting
     */
    @Override
    public void paint(Graphics g) {
        // The panel background is drawn first and the buttons on top, both unrotated, into the
        // rotator's buffer. The rotator then draws the buffer onto g.
        Graphics2D offScreen = rotator.offScreenGraphics();
        super.paint(offScreen); // transparent toolbar
        buttons.paint(offScreen);
        
        rotator.paintOffScreenGraphics(g);
    }
    
    /**
     * Re-syncs button hover and pressed state, for example after the toolbar has moved under a
     * stationary pointer.
     */
    public void reset() {
        buttons.reset();
    }

    public Collection<FakeButton> getFakeButtons() {
        return buttons.getFakeButtons();
    }
}
