/*
 * Connects a free-style page editor to its page layout model. It builds the on-screen manipulators
 * for every placeholder in the layout and picks which of them answers a pointer position. It
 * passes add, remove, reorder and mirror edits straight to the PageLayout, and it pulls points
 * near the page border onto the outer edge of a band around the page (the bleeding zone).
 * fireModelChangedEvent notifies registered listeners and then repaints the PagePane; none of the
 * forwarding methods call it themselves. Snapping is a static flag shared by every instance.
 */
package com.ixvitec.bookdesigner.freestyleeditor;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.CaptionHolder;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.freestyleeditor.guides.Guide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.GuideFactory;
import com.ixvitec.bookdesigner.freestyleeditor.manipulators.Manipulator;
import com.ixvitec.bookdesigner.freestyleeditor.manipulators.MoveManipulator;
import com.ixvitec.bookdesigner.freestyleeditor.manipulators.PointManipulator;
import com.ixvitec.bookdesigner.freestyleeditor.manipulators.RotationManipulator;
import com.ixvitec.bookdesigner.freestyleeditor.manipulators.SideManipulator;
import com.ixvitec.bookdesigner.freestyleeditor.manipulators.ToolbarManipulator;
import com.ixvitec.bookdesigner.freestyleeditor.manipulators.VertexManipulator;
import com.ixvitec.bookdesigner.gui.BasicPhotoUI;
import com.ixvitec.bookdesigner.gui.PageElementUI;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.gui.PhotoUI;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.util.ModifierKeysWatcher;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class FreeStyleController {
    private JComponent editorPanel;
    PageLayout pageLayout;
    private Page page;
    /**
     * Public, static and not final, so changing it moves the bleed band for every controller. It
     * is the half-width of the snapping bands in constrainToBleedingZone and the distance of the
     * outer edge from the page in isInsideBleedingZone.
     */
    public static double BLEEDING_OFFSET = 9;
    private double scale;

    /**
     * used to get in turn the corresponding page element ui, and to repaint after model changes.
     */
    private PagePane pagePane;
    /**
     * Only stored here and exposed through isAllowIsMirrorEditing.
     */
    private boolean allowIsMirrorEditing;
    /**
     * Static, so it is shared by all controllers, and each constructor sets it back to true,
     * discarding an earlier setSnappingEnabled(false).
     */
    private static boolean snappingEnabled = true;

    public JComponent getEditorPanel() {
        return editorPanel;
    }

    public PageLayout getPageLayout() {
        return pageLayout;
    }

    public Page getPage() {
        return page;
    }

    public double getScale() {
        return scale;
    }

    public FreeStyleController(PagePane pagePane, JComponent editorPanel, Page page, PageLayout pageLayout, double scale, boolean allowIsMirrorEditing) {
        this.pagePane = pagePane;
        this.editorPanel = editorPanel;
        this.page = page;
        this.pageLayout = pageLayout;
        this.scale = scale;
        this.allowIsMirrorEditing = allowIsMirrorEditing;
        FreeStyleController.snappingEnabled = true;
    }


    /**
     * Returns a size only when this page's UI for the placeholder is a BasicPhotoUI; it returns
     * null for other element types and when pagePane, page or the placeholder is null.
     */
    public Dimension getAssociatedImageDimension(PlaceHolder placeHolder) {
        if (pagePane != null && page != null && placeHolder != null) {
            PageElementUI pageElementUI = pagePane.getPageElementUI(page.getPageNumber(), placeHolder.getElementId());
            if (pageElementUI != null && pageElementUI instanceof BasicPhotoUI) {
                return ((PhotoUI) pageElementUI).getImageSize();
            }
        }

        return null;
    }

    public List<Manipulator> getManipulators() {
        // Manipulators get true only for odd pages of a mirrored layout. Each one captures the
        // flag when it is built, so after setIsMirrored the list must be rebuilt.
        boolean isMirror = false;
        if (page != null && pageLayout != null) {
            if (pageLayout.isMirror()) {
                isMirror = page.isOddPage();
            }
        }


        List<Manipulator> result = new ArrayList<Manipulator>();
        // For each placeholder the order is toolbar, then vertex and side handles, then decorator
        // points, then move and rotation. For example, no decorator gives 1+4*2+2 = 11
        // manipulators, and a fixed-ratio decorator wanting 2 points gives 1+4+2+2 = 9.
        for(PlaceHolder placeHolder:this.getPageLayout().getPlaceHolders()) {
           result.add(new ToolbarManipulator(this,placeHolder, isMirror));

            Decorator decorator = placeHolder.getDecorator();


            for(int vertexIndex=0;vertexIndex<4;vertexIndex++) {
                result.add(new VertexManipulator(this,placeHolder,isMirror, vertexIndex));
                 // Side handles are left out when the decorator fixes the aspect ratio, so such
                 // boxes can be resized only from their corners.
                 if(decorator  == null || !decorator.constrainsBoundingBoxToFixedRatio())
                     result.add(new SideManipulator(this,placeHolder,isMirror, vertexIndex));
            }

            if(decorator!=null) {
                int nbWantedPoints = decorator.wantMovablePoints();
                for(int i=0;i<nbWantedPoints;i++)
                    result.add(new PointManipulator(this,placeHolder, isMirror, i));
            }

            result.add(new MoveManipulator(this,placeHolder, isMirror));
            result.add(new RotationManipulator(this,placeHolder, isMirror));

        }
        return result;
    }

    /**
     * Any non-move manipulator under the point beats every move manipulator, whatever their list
     * order. If a point is inside one placeholder's move area and a later placeholder's vertex
     * handle, the vertex handle is returned. Among manipulators of the same kind, the earliest in
     * the list wins, and null means nothing was hit.
     */
    public Manipulator movingManipulatorFromPosition(List<Manipulator> manipulators, Point2D globalPoint) {

        // we look for the first manipulator that is not a move manipulator
        Manipulator firstMoveManipulatorEncountered=null;
        Manipulator firstOtherManipulatorEncountered = null;
        for(Manipulator manipulator:manipulators) {
            if(manipulator.contains(globalPoint)) {
                if(manipulator instanceof MoveManipulator) {
                    if(firstMoveManipulatorEncountered ==null)
                        firstMoveManipulatorEncountered = manipulator;
                }
                else {
                    if(firstOtherManipulatorEncountered ==null)
                        firstOtherManipulatorEncountered = manipulator;
                }
            }
        }

        if(firstOtherManipulatorEncountered !=null)
            return firstOtherManipulatorEncountered;

        if(firstMoveManipulatorEncountered !=null)
            return firstMoveManipulatorEncountered;

        return null;
    }

    /**
     * Returns every hit in list order, or an empty list when none contains the point.
     */
    public List<Manipulator> manipulatorsFromPosition(List<Manipulator> manipulators, Point2D globalPoint) {
        ArrayList<Manipulator> returned = new ArrayList<Manipulator>();
        for(Manipulator manipulator:manipulators) {
            if(manipulator.contains(globalPoint))
                returned.add(manipulator);
        }
        return returned;
    }

    public Set<Guide> buildGuides(GuideFactory factory) {
        // Each placeholder adds its guides into one HashSet, so guides that are equal by Guide's
        // equals and hashCode are kept only once.
        Set<Guide> guides = new HashSet<Guide>();
        for(PlaceHolder placeHolder:pageLayout.getPlaceHolders()) {
            factory.buildGuides(placeHolder,guides);
        }
        return guides;
    }

    public void movePlaceHolderUp(PlaceHolder placeHolder) {
        pageLayout.moveUp(placeHolder);
    }

    public void movePlaceHolderDown(PlaceHolder placeHolder) {
        pageLayout.moveDown(placeHolder);
    }

    public PhotoHolder addPhotoPlaceHolder(BoundingBox bb) {
        return pageLayout.addPhotoPlaceHolder(bb);
    }

    public CaptionHolder addCaptionPlaceHolder(BoundingBox bb) {
        return pageLayout.addCaptionPlaceHolder(bb);
    }

    public void removePlaceHolder(PlaceHolder placeHolder) {
        // In design mode a delete without Shift held only shows a message and leaves the layout
        // unchanged.
        if (Application.DESIGN_MODE && !ModifierKeysWatcher.isShiftDown()) {
            JOptionPane.showMessageDialog(null, "En DESIGN MODE, cliquer en maintenant SHIFT pour effacer ;-)");
            return;
        }

        pageLayout.removePlaceHolder(placeHolder);
    }

    public void setIsMirrored(boolean mirror) {
        pageLayout.setMirrored(mirror);
    }

    /**
     * will modify the outPoint parameter in order to ensure it stays under a specific constraint.
     */
    public void constrainToBleedingZone(Point2D outPoint) {
        assert outPoint != null;
        if(page==null)
            return;

        int w = page.getWidth();
        int h = page.getHeight();

        double x = outPoint.getX();
        double y = outPoint.getY();

        // Each band is 2*BLEEDING_OFFSET thick and centred on one page edge. With offset 9 and
        // width 100, the left band spans x from -9 to 9 and the right band x from 91 to 109.
        Rectangle2D top = new Rectangle2D.Double(-BLEEDING_OFFSET,-BLEEDING_OFFSET,w+2*BLEEDING_OFFSET,2*BLEEDING_OFFSET);
        Rectangle2D bottom = new Rectangle2D.Double(-BLEEDING_OFFSET,h-BLEEDING_OFFSET,w+2*BLEEDING_OFFSET,2*BLEEDING_OFFSET);
        Rectangle2D left = new Rectangle2D.Double(-BLEEDING_OFFSET,-BLEEDING_OFFSET,2*BLEEDING_OFFSET,h+2*BLEEDING_OFFSET);
        Rectangle2D right = new Rectangle2D.Double(w-BLEEDING_OFFSET,-BLEEDING_OFFSET,2*BLEEDING_OFFSET,h+2*BLEEDING_OFFSET);

        double newX = x;
        double newY = y;
        // A point inside a band is pushed to that band's outer edge. With width 100, x=4 becomes
        // -9 and x=95 becomes 109, and a point in a corner moves on both axes. Bottom is tested
        // after top, and right after left, so on a page smaller than 2*BLEEDING_OFFSET the later
        // band wins.
        if(top.contains(x,y))
            newY = -BLEEDING_OFFSET;

        if(bottom.contains(x,y))
            newY = h+BLEEDING_OFFSET;


        if(left.contains(x,y))
            newX = -BLEEDING_OFFSET;

        if(right.contains(x,y))
            newX = w+BLEEDING_OFFSET;

        outPoint.setLocation(newX,newY);
    }

    public boolean isInsideBleedingZone(Point2D point) {
        if(page==null)
            return false;

        int w = page.getWidth();
        int h = page.getHeight();

        double x = point.getX();
        double y = point.getY();

        // Each strip is 0.0002 thick and centred on the line where constrainToBleedingZone puts
        // points, so rounding error still counts as on the edge. With width 100 and offset 9, the
        // right strip covers x from 108.9999 up to 109.0001.
        Rectangle2D top = new Rectangle2D.Double(-BLEEDING_OFFSET-0.0001,-BLEEDING_OFFSET-0.0001,w+2*BLEEDING_OFFSET+0.0002,0.0002);
        Rectangle2D bottom = new Rectangle2D.Double(-BLEEDING_OFFSET-0.0001,h+BLEEDING_OFFSET-0.0001,w+2*BLEEDING_OFFSET+0.0002,0.0002);
        Rectangle2D left = new Rectangle2D.Double(-BLEEDING_OFFSET-0.0001,-BLEEDING_OFFSET-0.0001,0.0002,h+2*BLEEDING_OFFSET+0.0002);
        Rectangle2D right= new Rectangle2D.Double(w+BLEEDING_OFFSET-0.0001,-BLEEDING_OFFSET-0.0001,0.0002,h+2*BLEEDING_OFFSET+0.0002);

        return top.contains(x,y) || bottom.contains(x,y) || left.contains(x,y) || right.contains(x,y);

    }

    public void setSnappingEnabled(boolean snappingEnabled) {
        FreeStyleController.snappingEnabled = snappingEnabled;
    }

    public boolean isSnappingEnabled() {
        return snappingEnabled;
    }

    // -------------------------------
    // model changed listener related methods
    //--------------------------------

    public static interface ModelChangedEventListener {
        /**
         * Called with no arguments by fireModelChangedEvent, so listeners must query the
         * controller or model themselves.
         */
        public void changed();

    }

    public boolean isAllowIsMirrorEditing() {
        return allowIsMirrorEditing;
    }

    private List<ModelChangedEventListener> listeners;

    public void addModelChangedListener(ModelChangedEventListener listener) {
        // The list is created on the first add. Until then, removal and firing skip listeners, and
        // all later access locks on this list.
        if(listeners ==null)
            listeners = new ArrayList<ModelChangedEventListener>();

        synchronized (listeners) {
            listeners.add(listener);
        }

    }

    public void removeChangedListener(ModelChangedEventListener listener) {
        if(listeners ==null)
            return;

        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void fireModelChangedEvent(boolean useDistanceAlgorithm) {
        if(listeners !=null) {
            synchronized (listeners) {
                // Listeners run in registration order while the list lock is held. The repaint
                // comes after all of them, and it also happens when no listener was ever added.
                for (ModelChangedEventListener listener : listeners)
                   listener.changed();

            }
        }

        if(pagePane!=null)
            pagePane.repaint();
    }
}
