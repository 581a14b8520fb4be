/*
 * A transparent overlay draws and drives manipulators over the place holders of the page layout
 * supplied by a FreeStyleController. edit sets the controller and a scale from model points to
 * panel pixels, and every hit test, drag and forwarded event maps panel pixels back to model
 * points through the inverse of that scale. Mouse movement picks the moving manipulator and the
 * manipulators under the pointer; press and drag start and continue a move that returns snapped
 * guides; release applies the move and reloads the manipulators. paintComponent reads that shared
 * state to draw start-of-move ghosts, the hovered place holder's manipulators, snapped guides and
 * green outlines. edit must run before mouse events arrive, because processMouseEvent iterates
 * manipulators and inverts scaleTransform, and both are set there.
 */
package com.ixvitec.bookdesigner.freestyleeditor;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.freestyleeditor.guides.Guide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.PageDesignModeGuide;
import com.ixvitec.bookdesigner.freestyleeditor.manipulators.Manipulator;
import com.ixvitec.bookdesigner.freestyleeditor.manipulators.RotationManipulator;
import com.ixvitec.bookdesigner.freestyleeditor.manipulators.ToolbarManipulator;
import com.ixvitec.bookdesigner.util.ModifierKeysWatcher;
import com.ixvitec.util.Log;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class FreeStylePanel extends JPanel implements MouseMotionListener, MouseListener {

    private static final Logger logger = Log.getLogger();

    private FreeStyleController controller = null;

    /**
     * Manipulators from the controller, reloaded by refresh and after each release; paint walks
     * them from the end, so the first element is drawn last, on top.
     */
    private List<Manipulator> manipulators;
    /**
     * Maps model points to panel pixels, built by edit from the panel size at that moment.
     */
    private AffineTransform scaleTransform;
    /**
     * The manipulator under the pointer, chosen by the controller in currentManipulatorHitTest; it
     * gets drags and is forwarded events last, and is null when nothing was hit.
     */
    private Manipulator movingManipulator = null;
    /**
     * All manipulators at the pointer, set only while movingManipulator is non-null and null
     * otherwise; paint uses it to pick which place holder shows its manipulators.
     */
    private List<Manipulator> currentManipulators = null;
    /**
     * Guides returned by startMove or moveTo after pruning, highlighted during a move and cleared
     * on release.
     */
    private java.util.Set<Guide> snappedGuides;

    private Cursor defaultMouseCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);


    /**
     * The panel listens to its own mouse events and stays hidden until edit; it is not opaque, so
     * the page under it shows through.
     */
    public FreeStylePanel() {

        addMouseMotionListener(this);
        addMouseListener(this);

        setOpaque(false);
        setVisible(false);
    }

    @Override
    protected void paintComponent(Graphics g) {

        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g.create();

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // Without a controller, a cross from corner to corner is drawn instead of the layout.
        if (controller == null) {
            g2d.drawLine(0, 0, (int) getBounds().getWidth(), (int) getBounds().getHeight());
            g2d.drawLine((int) getBounds().getWidth(), 0, 0, (int) getBounds().getHeight());
        } else {
            List<PlaceHolder> placeHolders = controller.getPageLayout().getPlaceHolders();

            ListIterator<PlaceHolder> listIterator = placeHolders.listIterator(placeHolders.size());

            //iterate in reverse order to have bottom-most draw first
            while (listIterator.hasPrevious()) {

                PlaceHolder placeHolder = listIterator.previous();

                BoundingBox bb = placeHolder.getBoundingBox();

                // Each box is drawn in its own frame, panel transform times scale times box
                // transform, so (0,0) is the box's origin and widths are in model points.
                AffineTransform oldTransform = g2d.getTransform();
                g2d.setTransform(scaledTransform(bb, oldTransform));

                if (currentManipulators != null) {
                    for (Manipulator currentManipulator : currentManipulators) {
                        if (currentManipulator.isAssociatedPlaceHolder(placeHolder) && !(currentManipulator instanceof ToolbarManipulator)) {

                            // A start-of-move box exists only while a move is under way; a faded
                            // ghost marks where the box began, except for toolbar manipulators.
                            if (currentManipulator.getStartOfMovePlaceHolderBoundingBox() != null) {
                                BoundingBox initialBB = currentManipulator.getStartOfMovePlaceHolderBoundingBox();

                                AffineTransform oldTr = g2d.getTransform();
                                // Built from oldTransform rather than the per-box transform, so
                                // the ghost sits at its start position in page space.
                                g2d.setTransform(scaledTransform(initialBB, oldTransform));

                                //draw semi-transparent background
                                int w = (int) initialBB.getWidth();
                                int h = (int) initialBB.getHeight();
                                // White with alpha 0x66, about 40% opaque, so the box's current
                                // content shows through the ghost.
                                g2d.setColor(new Color(0x66FFFFFF, true));
                                g2d.fillRect(0, 0, w, h);

                                //Start draw rectangle outline around the initial bounding box
                                g2d.setColor(new Color(0x66FFFFFF, true));
                                Stroke oldStroke = g2d.getStroke();
                                g2d.setStroke(new BasicStroke(5));
                                // Width and height minus one keep the 5-pixel outline's path
                                // inside the ghost's own area.
                                g2d.drawRect(0, 0, w - 1, h - 1);
                                g2d.setStroke(oldStroke);
                                //End draw rectangle outline around the initial bounding box
                                g2d.setTransform(oldTr);
                            }
                        }
                    }
                }

                g2d.setTransform(oldTransform);

                oldTransform = g2d.getTransform();
                // Manipulators draw in model coordinates, scale only, not in the box frame used
                // for the ghost.
                g2d.setTransform(scaledTransform(oldTransform));

                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);

                // The first current manipulator tied to this place holder is the one drawn
                // highlighted; place holders with none show no manipulators at all.
                Manipulator foundCurrentManipulator = null;

                if (currentManipulators != null) {
                    for (Manipulator currentManipulator : currentManipulators) {
                        if (currentManipulator.isAssociatedPlaceHolder(placeHolder)) {
                            foundCurrentManipulator = currentManipulator;
                            break;
                        }
                    }
                }

                if (foundCurrentManipulator != null) { //only draw manipulators for the one containing the highlighted item

                    ListIterator<Manipulator> manipulatorsIterator = manipulators.listIterator(manipulators.size());

                    //loop in reverse order to get lowest order z manipulator drawn first
                    while (manipulatorsIterator.hasPrevious()) {
                        Manipulator manipulator = manipulatorsIterator.previous();
                        if (manipulator.isAssociatedPlaceHolder(placeHolder)) {

                            // Toolbar manipulators are hidden while Ctrl is held.
                            if (!(manipulator instanceof ToolbarManipulator && ModifierKeysWatcher.isCtrlDown())) {

                                // A copy of the graphics keeps each manipulator's colour, stroke
                                // or clip changes from reaching the next one.
                                Graphics2D scratchGraphics = (Graphics2D) g2d.create();
                                boolean highlight = (manipulator == foundCurrentManipulator);

                                manipulator.draw(scratchGraphics, highlight ? Guide.HighlightState.highlighted : Guide.HighlightState.normal);

                                scratchGraphics.dispose();
                            }
                        }
                    }
                }

                g2d.setTransform(oldTransform);
            }

            List<PlaceHolder> placeHoldersToHighlight = new ArrayList<PlaceHolder>();
            boolean shouldHighlightPageBleeding = false;

            // A guide tied to a place holder outlines that box; a PageDesignModeGuide with none
            // outlines the page edge instead.
            if (movingManipulator != null && snappedGuides != null) {
                for (Guide snappedGuide : snappedGuides) {
                    PlaceHolder placeHolder = snappedGuide.getAssociatedPlaceHolder();
                    if (placeHolder != null) {
                        placeHoldersToHighlight.add(placeHolder);
                    } else if (snappedGuide instanceof PageDesignModeGuide) {
                        shouldHighlightPageBleeding = true;
                    }

                    Graphics2D scratchGraphics = (Graphics2D) g2d.create();
                    AffineTransform scaledTransform = scaledTransform(scratchGraphics.getTransform());
                    scratchGraphics.setTransform(scaledTransform);

                    snappedGuide.draw(scratchGraphics, Guide.HighlightState.highlighted);

                    scratchGraphics.dispose();
                }
            }

            java.awt.Stroke oldStroke = g2d.getStroke();

            if (movingManipulator != null) {
                g2d.setStroke(new BasicStroke(1.5f));
                g2d.setColor(Color.GREEN);
                for (PlaceHolder placeHolder : placeHoldersToHighlight) {
                    BoundingBox bb;
                    // The moving manipulator's own box is outlined at its start-of-move position
                    // unless it rotates; other boxes use whatever flip returns, and a null result
                    // is skipped.
                    if (movingManipulator.isAssociatedPlaceHolder(placeHolder) && !(movingManipulator instanceof RotationManipulator)) {
                        bb = movingManipulator.getStartOfMovePlaceHolderBoundingBox();
                    } else {
                        bb = movingManipulator.flip(placeHolder.getBoundingBox());
                    }

                    if (bb != null) {
                        AffineTransform oldTransform = g2d.getTransform();
                        g2d.setTransform(scaledTransform(bb, oldTransform));

                        g2d.drawRect(0, 0, (int) bb.getWidth() - 1, (int) bb.getHeight() - 1);

                        g2d.setTransform(oldTransform);
                    }
                }
            }

            // The page outline reuses the green colour but the original stroke, one pixel inside
            // the panel edges.
            g2d.setStroke(oldStroke);

            if (shouldHighlightPageBleeding) {
                g2d.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            }
        }

        g2d.dispose();
    }

    /**
     * Order is graphics, then scale, then box, so a box-local point goes to model space, then to
     * panel pixels, then through the device transform.
     */
    private AffineTransform scaledTransform(BoundingBox bb, AffineTransform graphicsTransform) {
        AffineTransform tr = new AffineTransform();
        tr.concatenate(graphicsTransform);
        tr.concatenate(scaleTransform);
        tr.concatenate(bb.affineTransform());
        return tr;
    }

    /**
     * A null graphics transform gives the model-to-panel scale alone.
     */
    private AffineTransform scaledTransform(AffineTransform graphicsTransform) {
        AffineTransform tr = new AffineTransform();
        if (graphicsTransform != null) {
            tr.concatenate(graphicsTransform);
        }
        tr.concatenate(scaleTransform);
        return tr;
    }

    private AffineTransform scaledTransform() {
        return scaledTransform(null);
    }

    /**
     * Maps panel pixels to model points; with scale 2.0 on both axes, pixel (100, 50) becomes (50,
     * 25). A zero scale factor cannot be inverted, and null is returned.
     */
    private AffineTransform invertedScaledTransform() {
        AffineTransform transform = scaledTransform();
        try {
            transform.invert();
            return transform;
        } catch (NoninvertibleTransformException e) {
            assert false;
            return null;
        }
    }

    /**
     * The scale is panel size over page size, so a 400-pixel-wide panel for a 200-point page gives
     * 2.0 horizontally; width and height scale separately, so their ratio can differ.
     */
    public void edit(FreeStyleController controller, int widthInPoints, int heightInPoints) {

        this.controller = controller;

        //scale from model to panel coordinates
        scaleTransform = AffineTransform.getScaleInstance((double) getWidth() / widthInPoints,
                (double) getHeight() / heightInPoints);

        // refresh reads from the controller, so it must follow the assignment above.
        refresh();
        setVisible(true);

        repaint();
    }

    /**
     * Requires a controller, which only edit sets.
     */
    public void refresh() {
        manipulators = controller.getManipulators();
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        // Forward the event to every manipulator, the moving one last

        AffineTransform tr = invertedScaledTransform();

        // The panel point is converted to model space once, then forwardMouseEvent converts it
        // again into each manipulator's own frame.
        Point2D point = tr.transform(e.getPoint(), null);

        for (Manipulator manipulator : manipulators) {
            if (manipulator != movingManipulator) {
                forwardMouseEvent(e, point, manipulator, false);
            }
        }

        forwardMouseEvent(e, point, movingManipulator, true);
        // The panel's own listeners run from super, so manipulators see each press and release
        // before mousePressed and mouseReleased update the move.
        super.processMouseEvent(e);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        // Forward the event to every manipulator, the moving one last

        AffineTransform tr = invertedScaledTransform();

        Point2D point = tr.transform(e.getPoint(), null);

        for (Manipulator manipulator : manipulators) {
            if (manipulator != movingManipulator) {
                forwardMouseEvent(e, point, manipulator, false);
            }
        }

        // This reaches the moving manipulator from the previous hit test, since mouseMoved picks a
        // new one only after super dispatches.
        forwardMouseEvent(e, point, movingManipulator, true);
        super.processMouseMotionEvent(e);
    }

    /**
     * Maps the model point into the manipulator's bounding box frame, truncating to whole units,
     * and sends a copy carrying the original id, time, modifiers and button; a null manipulator,
     * such as no moving one, is skipped.
     */
    private void forwardMouseEvent(MouseEvent e, Point2D point, Manipulator manipulator, boolean isCurrentManipulator) {
        if (manipulator != null) {
            Point2D localPoint = manipulator.boundingBox().inverseAffineTransform().transform(point, null);
            MouseEvent localEvent = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(), (int) localPoint.getX(),
                    (int) localPoint.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
            manipulator.processMouseEvent(localEvent, isCurrentManipulator);
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {

        if (controller != null && movingManipulator != null) {

            AffineTransform tr = invertedScaledTransform();

            Point2D point = tr.transform(e.getPoint(), null);

            // If the press did not start a move, the first drag starts it; later drags move it,
            // each replacing the snapped guides.
            if (movingManipulator.isMoving()) {
                snappedGuides = movingManipulator.moveTo(point);
            } else {
                snappedGuides = movingManipulator.startMove(point, e);
            }

            Manipulator.PruneGuides(snappedGuides);

            repaint();
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {

        if (controller != null) {
            // Hit testing updates the cursor and hover state; the repaint happens even without a
            // controller.
            currentManipulatorHitTest(e.getPoint());
        }

        repaint();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }


    @Override
    public void mousePressed(MouseEvent e) {
        if (controller != null && movingManipulator != null) {
            AffineTransform tr = invertedScaledTransform();

            Point2D point = tr.transform(e.getPoint(), null);

            // The move starts at the press point, so a later drag continues it through moveTo.
            snappedGuides = movingManipulator.startMove(point, e);

            Manipulator.PruneGuides(snappedGuides);

            repaint();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (controller != null && movingManipulator != null) {
            movingManipulator.applyMove();
            snappedGuides = null;
            // The manipulator list is reloaded after applyMove, and the hit test is redone at the
            // release point so cursor and hover match the new layout.
            manipulators = controller.getManipulators();
            currentManipulatorHitTest(e.getPoint());
            repaint();
        }
    }

    public void currentManipulatorHitTest(Point p) {

        AffineTransform tr = invertedScaledTransform();

        Point2D point = tr.transform(p, null);

        // The controller picks the moving manipulator from the model point; its cursor replaces
        // the default, and currentManipulators is filled only when one was found.
        movingManipulator = controller.movingManipulatorFromPosition(manipulators, point);

        Cursor cursor = defaultMouseCursor;
        if (movingManipulator != null) {
            cursor = movingManipulator.getCursor();
            currentManipulators = controller.manipulatorsFromPosition(manipulators, point);
        } else {
            currentManipulators = null;
        }
        setCursor(cursor);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // Leaving the panel cancels the move and drops the moving manipulator only when no mouse
        // button is held.
        if ((e.getModifiersEx() & (MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON2_DOWN_MASK
                | MouseEvent.BUTTON3_DOWN_MASK)) == 0) {
            // cancelMove runs before the reference is dropped, so a move left when the pointer
            // exits ends without applyMove; with a button down, Swing keeps sending drags here.
            if (movingManipulator != null) {
                movingManipulator.cancelMove();
            }
            movingManipulator = null;
        }
        repaint();
    }
}
