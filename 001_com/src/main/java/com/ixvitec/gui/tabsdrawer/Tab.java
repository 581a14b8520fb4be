/*
 * Models one tab of a vertical tab strip. The tab sizes itself once, from its content panel's tab
 * image or from its text, and then paints either that image or a rotated gradient box holding the
 * text. It also turns mouse input routed to it into change and click notifications. Its vertical
 * origin is the parent strip's firstTabOffset() plus offsetX, and draw, isInside and the
 * constructor's transform all rely on that same origin. Hovering sets highlighted, fires a change
 * event on each transition and arms a one-shot 500 ms timer that clicks the tab if the pointer
 * stays still; mouseClicked cancels that timer before firing its own click.
 */
package com.ixvitec.gui.tabsdrawer;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.plugins.DrawerPanelContent;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class Tab {

    public static final int TAB_MIN_WIDTH = 75;

    public static final int TAB_HEIGHT = 24;

    public static final int TAB_ROUND_CORNER_RADIUS = 10;

    /**
     * One font is shared by every tab, both for measuring text in the constructor and for drawing
     * it.
     */
    private static final Font FONT = FontBook.getFont(FontBook.get("Liberation Sans"), Font.PLAIN, 14);

    private TabStrip parentTabStrip;

    private final String name;
    private final String text;

    /**
     * Extent of the tab along the strip's vertical axis; a text tab is drawn rotated, so this is
     * the length of its text box rather than its horizontal size on screen.
     */
    private final int width;

    /**
     * Fixed placement for text tabs: a rotation by π/2 followed by a translation of (offsetX,
     * -TAB_HEIGHT). Local point (x, y) lands at (24 - y, offsetX + x), so the box fills device
     * columns 0 to 24 and runs downward from offsetX.
     */
    private final AffineTransform affineTransform;


    private final DrawerPanelContent contentPanel;

    public DrawerPanelContent getContentPanel() {
        return contentPanel;
    }

    public Tab(TabStrip parentTabStrip,
               String name, String text, int offsetX,
               DrawerPanelContent contentPanel) {
        this.parentTabStrip = parentTabStrip;

        this.name = name;
        this.text = text;
        this.offsetX = offsetX;
        this.contentPanel = contentPanel;

        // Calculate width
        BufferedImage img = GraphicsUtil.createCompatibleImage(1, 1);
        Graphics2D g2d = img.createGraphics();
        FontRenderContext frc = g2d.getFontRenderContext();
        BufferedImage tabImage = contentPanel.getTabImage(false);
        // An image tab takes its length from the image height minus 5. A text tab uses the
        // measured text plus 10 px, never less than TAB_MIN_WIDTH: 40 px of text gives max(75, 50)
        // = 75, and 100 px gives 110.
        if (tabImage != null) {
            width = tabImage.getHeight() - 5;
        }
        else {
            width = Math.max(TAB_MIN_WIDTH, (int) FONT.getStringBounds(text, frc).getWidth() + 10);
        }
        g2d.dispose();
        g2d = null;

        AffineTransform tr = new AffineTransform();
        tr.rotate(Math.PI / 2);
        tr.translate(offsetX, -TAB_HEIGHT);
        affineTransform = tr;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Breadth across the strip: the width of the unhighlighted image for image tabs, otherwise 26,
     * which is two more than the painted TAB_HEIGHT; isInside uses it as the x bound.
     */
    public int getHeight() {
        BufferedImage tabImage = contentPanel.getTabImage(false);
        if (tabImage != null) {
            return tabImage.getWidth();
        }
        else {
            return TAB_HEIGHT + 2;
        }
    }

    private boolean visible = true;
    private boolean highlighted = false;
    private boolean selected = false;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean opened) {
        visible = opened;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Position of this tab along the strip, measured from parentTabStrip.firstTabOffset(); it is
     * fixed at construction and also built into affineTransform.
     */
    private final int offsetX;

    public void draw(final Graphics2D g2d) {
        if (!visible) {
            return;
        }

        AffineTransform oldTr = g2d.getTransform();
        // Image tabs use the highlighted image when the tab is hovered or selected, and they are
        // drawn unrotated at the tab's position.
        BufferedImage tabImage = contentPanel.getTabImage(highlighted | selected);
        if (tabImage != null) {
            AffineTransform tr = new AffineTransform(oldTr);
            tr.translate(0, parentTabStrip.firstTabOffset());
            tr.translate(0, offsetX);
            g2d.setTransform(tr);
            g2d.drawImage(tabImage, 0, 0, null);
            g2d.setTransform(oldTr);
        }
        else {
            g2d.setFont(FONT);
            AffineTransform tr = new AffineTransform(oldTr);
            tr.translate(0, parentTabStrip.firstTabOffset());
            // Text tabs put the strip offset in front of the constructor's fixed rotation, so
            // everything below is drawn in tab-local coordinates of width by TAB_HEIGHT.
            tr.concatenate(affineTransform);
            g2d.setTransform(tr);

            if (highlighted) {
                g2d.setColor(Application.COLOR_TAB_BACKGROUND_ROLLOVER_1);
            }
            else if (selected) {
                g2d.setColor(Application.COLOR_TAB_BACKGROUND_SELECTED_1);
            }
            else {
                g2d.setColor(Application.COLOR_TAB_BACKGROUND_NORMAL_1);
            }
            Color c1;
            Color c2;
            // Selected and highlighted tabs share the rollover gradient; only tabs that are
            // neither use the normal colours.
            if (isSelected()) {
                c1 = Application.COLOR_TAB_BACKGROUND_ROLLOVER_1;
                c2 = Application.COLOR_TAB_BACKGROUND_ROLLOVER_2;
            }
            else if (highlighted) {
                c1 = Application.COLOR_TAB_BACKGROUND_ROLLOVER_1;
                c2 = Application.COLOR_TAB_BACKGROUND_ROLLOVER_2;
            }
            else {
                c1 = Application.COLOR_TAB_BACKGROUND_NORMAL_1;
                c2 = Application.COLOR_TAB_BACKGROUND_NORMAL_2;
            }

            drawDoubleGradient(g2d, 0, 0, width - 2, TAB_HEIGHT, c1, c2, 0.2F);

            g2d.setColor(Color.BLACK);
            g2d.drawRect(0, 0, width - 2, TAB_HEIGHT);

            if (highlighted) {
                g2d.setColor(Application.COLOR_TAB_TEXT_ROLLOVER);
            }
            else if (selected) {
                g2d.setColor(Application.COLOR_TAB_TEXT_ROLLOVER);
            }
            else {
                g2d.setColor(Application.COLOR_TAB_TEXT_NORMAL);
            }
            Drawing.drawStrings(g2d, new String[]{text}, null, 0, 0, width, TAB_HEIGHT);

            // The caller's transform must be restored because the rotation was set directly on the
            // shared Graphics2D.
            g2d.setTransform(oldTr);
        }
    }

    /**
     * Fills a w by h box with two gradients that meet at fraction * h. For h = 24 and fraction 0.2
     * the split is at 4.8, so the top fill covers rows 0 to 3 and the bottom fill covers rows 4 to
     * 23.
     */
    private void drawDoubleGradient(Graphics2D g2d, final int x, final int y, final int w, final int h, Color c1, Color c2, final float fraction) {
        drawTopGradient(g2d, x, y, w, h, c1, c2, fraction);
        drawBottomGradient(g2d, x, y, w, h, c1, c2, fraction);
    }

    private void drawTopGradient(Graphics2D g2d, final int x, final int y, final int w, final int h, Color c1, Color c2, final float fraction) {
        g2d.setPaint(new GradientPaint(x, y + fraction * h, c2, x, y, c1));
        g2d.fillRect(x, y, w, (int) (fraction * h));
    }

    private void drawBottomGradient(Graphics2D g2d, final int x, final int y, final int w, final int h, Color c1, Color c2, final float fraction) {
        // The gradient runs from c2 at the split to c1 at y + h, mirroring the top band; the +1
        // restores the row lost when the start and height are both truncated, giving 19 + 1 = 20
        // rows in the example above.
        g2d.setPaint(new GradientPaint(x, y + fraction * h, c2, x, y + h, c1));
        g2d.fillRect(x, (int) (y + fraction * h), w, (int) ((1 - fraction) * h) + 1);
    }

    public void mouseMoved(MouseEvent mouseEvent) {
        boolean oldMouseOver = highlighted;
        // A selected tab is never highlighted, so hovering over it neither fires a change nor arms
        // the auto-click; listeners hear only about transitions.
        highlighted = isInside(mouseEvent.getPoint()) && !isSelected();
        if (oldMouseOver != highlighted) {
            fireChangeEvent();
        }

        // Start timer for auto-click while hovering
        if (highlighted) {
            // Each move over the tab restarts the timer, so the auto-click fires 500 ms after the
            // last movement, not the first.
            startAutoClickTimer(mouseEvent);
        }
    }

    private javax.swing.Timer autoClickTimer;

    private void startAutoClickTimer(final MouseEvent event) {
        // The pointer's screen position is captured now and compared again when the timer fires,
        // so both readings come from MouseInfo in the same screen coordinates.
        final Point autoClickTimerStartMousePosition = MouseInfo.getPointerInfo().getLocation();
        // Each tab keeps at most one pending auto-click; any earlier timer is stopped before being
        // replaced.
        if (autoClickTimer != null) {
            autoClickTimer.stop();
        }
        autoClickTimer = new javax.swing.Timer(500, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // The check runs on the Swing event thread. For example, a start of (100, 200) and
                // a current position of (103, 196) still clicks, but (104, 200) does not. The
                // click passes on the mouse-move event that armed the timer.
                if (highlighted) {
                    // Click only if the mouse has not moved more than 3 pixels in either direction
                    Point point2 = MouseInfo.getPointerInfo().getLocation();
                    if (Math.abs(autoClickTimerStartMousePosition.x - point2.x) < 4 &&
                            Math.abs(autoClickTimerStartMousePosition.y - point2.y) < 4) {
                        fireTabClickedEvent(event);
                    }
                }
            }
        });
        autoClickTimer.setRepeats(false);
        autoClickTimer.start();
    }

    public void mouseClicked(MouseEvent mouseEvent) {
        // Cancelling the pending timer keeps a real click from being followed by a second,
        // automatic one.
        if (autoClickTimer != null) {
            autoClickTimer.stop();
        }

        if (isInside(mouseEvent.getPoint())) {
            fireTabClickedEvent(mouseEvent);
        }
    }

    private boolean isInside(final Point point) {
        // Converts the point to tab-local coordinates by removing the strip offset and offsetX
        // from y. Because the tab lies rotated, x is checked against getHeight() and y against
        // getWidth().
        Point pt = new Point(point.x, point.y - parentTabStrip.firstTabOffset() - offsetX);
        if (pt.getX() >= 0 && pt.getX() < getHeight() &&
                pt.getY() >= 0 && pt.getY() < getWidth()) {
            BufferedImage tabImage = contentPanel.getTabImage(false);
            // For image tabs, GraphicsUtil.hitTestImage against the unhighlighted image decides
            // any point that falls inside the bounding box.
            if (tabImage != null) {
                return GraphicsUtil.hitTestImage(tabImage, pt);
            }
            return true;
        }
        else {
            return false;
        }
    }


    private EventListenerList changedEventListenerList = new EventListenerList();
    /**
     * Created on the first notification and reused for every later one, since its only content is
     * this tab as source.
     */
    private ChangeEvent changeEvent = null;

    public void addChangeListener(ChangeListener l) {
        changedEventListenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        changedEventListenerList.remove(ChangeListener.class, l);
    }

    /**
     * EventListenerList stores alternating class and listener entries. Walking backwards and
     * matching each class entry notifies listeners in reverse order of registration.
     */
    protected void fireChangeEvent() {
        Object[] listeners = changedEventListenerList.getListenerList();
        for (int i = listeners.length - 1; i >= 0; --i) {
            if (listeners[i] == ChangeListener.class) {
                if (changeEvent == null) {
                    changeEvent = new ChangeEvent(this);
                }
                ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }

    public interface TabEventListener extends EventListener {

        void clicked(TabEvent event);

    }

    /**
     * Its source is always the Tab that created it, which getTab and getTabName cast back.
     */
    public static class TabEvent extends EventObject {

        public static enum TabEventKind {
            Click
        }

        private TabEventKind eventKind;
        private MouseEvent mouseEvent;

        public TabEvent(Tab tab, TabEventKind eventKind, MouseEvent mouseEvent) {
            super(tab);
            this.eventKind = eventKind;
            this.mouseEvent = mouseEvent;
        }

        public Tab getTab() {
            return (Tab) getSource();
        }

        public String getTabName() {
            return ((Tab) getSource()).getName();
        }

        public TabEventKind getEventKind() {
            return eventKind;
        }

        public MouseEvent getMouseEvent() {
            return mouseEvent;
        }
    }

    private EventListenerList tabEventListenerList = new EventListenerList();

    public void addTabEventListener(TabEventListener l) {
        tabEventListenerList.add(TabEventListener.class, l);
    }

    public void removeTabEventListener(TabEventListener l) {
        tabEventListenerList.remove(TabEventListener.class, l);
    }

    /**
     * Unlike change events, each click gets a new TabEvent carrying the triggering mouse event;
     * the loop steps backwards over class and listener pairs.
     */
    protected void fireTabClickedEvent(MouseEvent mouseEvent) {
        Object[] listeners = tabEventListenerList.getListenerList();
        TabEvent tabClickedEvent = new TabEvent(this, TabEvent.TabEventKind.Click, mouseEvent);
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TabEventListener.class) {
                ((TabEventListener) listeners[i + 1]).clicked(tabClickedEvent);
            }
        }
    }


}
