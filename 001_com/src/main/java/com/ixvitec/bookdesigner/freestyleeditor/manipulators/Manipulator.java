/*
 * Base class for editor objects that drag and reshape one place holder on a page and offer
 * snapping guides while they do. A move starts with startMove, which records a MoveState, asks the
 * controller for guides, marks the place holder as moving and hands the first point to the
 * subclass's moveTo. Subclasses write each new position through movePlaceHolder. The move then
 * ends with applyMove, which keeps the new box, or cancelMove, which restores the saved one; both
 * clear moveState, the shared flag that isMoving reads. When isMirror is set, each box is flipped
 * across the page width between the place holder's coordinates and the coordinates the user sees,
 * and each guide receives that width.
 */
package com.ixvitec.bookdesigner.freestyleeditor.manipulators;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.freestyleeditor.FreeStyleController;
import com.ixvitec.bookdesigner.freestyleeditor.guides.AngleGuide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.DimensionGuide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.Guide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.GuideFactory;
import com.ixvitec.bookdesigner.freestyleeditor.guides.LineGuide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.PageDesignModeGuide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.PageMarginLineGuide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.PlaceHolderMarginLineGuide;
import com.ixvitec.bookdesigner.plugins.Decorator;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public abstract class Manipulator implements GuideFactory {
    private static double INCH_IN_POINTS = 72.0;
    /// Margins to the print edge in points
    private static double[]  pageMargins = {
        28.0,
        54.0 };

    /**
     * Gaps, in points, around another place holder's edges; addBoxAlignedMarginGuides builds one
     * ring of margin guides for each value.
     */
    private static double[] interPlaceHoldersMargins = {
        10.0,
        28.0 };

    /** State attached to each move */
    protected class MoveState {
        /**
         * Takes the place holder box in unflipped form and keeps it twice: a flipped copy for
         * subclasses to compute against, and the unflipped instance that cancelMove writes back.
         */
        protected MoveState(BoundingBox initialBoundingBox,
                            BoundingBox initialPlaceHolderBoundingBox,
                            Set<Guide> guides,
                            Point2D initialMousePosition) {
            this.initialBoundingBox             = initialBoundingBox;
            // Copying before flipping keeps the unflipped box passed in separate from the flipped
            // one.
            this.initialPlaceHolderBoundingBox  = flip(new BoundingBox(initialPlaceHolderBoundingBox));
            this.initialPlaceHolderBoundingBoxNonFlippedForCancel = initialPlaceHolderBoundingBox;
            this.guides                         = guides;
            this.initialMousePosition           = initialMousePosition;
        }

        /// User's bounding box before move starts
        protected BoundingBox     initialBoundingBox;
        /// Place holder bounding box before move starts
        protected BoundingBox   initialPlaceHolderBoundingBox;
        /**
         * Kept unflipped because setBoundingBox on the place holder expects place-holder
         * coordinates, so cancelMove can restore it without another flip.
         */
        protected BoundingBox   initialPlaceHolderBoundingBoxNonFlippedForCancel; // bounding box doesn't flip for dokcedit.
        /**
         * Null when the manipulator has no controller; PruneGuides and subclasses must allow for
         * that.
         */
        protected Set<Guide>      guides;
        protected Point2D        initialMousePosition;
    }

    public BoundingBox getStartOfMovePlaceHolderBoundingBox()
    {
        // Null outside a move, so callers must check before using the result.
        if( isMoving() ) return moveState.initialPlaceHolderBoundingBox;
        return null;
    }

    /**At the moment the unit tests have no way of creating guides from a controller, so provide a way to bypass it.
     */
    void setMoveStateGuidesForTestingWithoutAController(Set<Guide> guides)
    {
        // Requires a move in progress; with assertions disabled a null moveState makes the
        // assignment below throw.
        assert( isMoving() ) ;

        moveState.guides = guides;
    }

    public boolean isAssociatedPlaceHolder(PlaceHolder placeHolder) {
        return this.placeHolder == placeHolder;
    }

    public BoundingBox getPlaceHolderBoundingBox() {
        // Converts the place holder's stored box into the coordinates the user sees, which on a
        // mirrored page are reflected across the page width.
        return flip(placeHolder.getBoundingBox() );
    }

    public Dimension getAssociatedImageDimension() {
        return controller.getAssociatedImageDimension(placeHolder);
    }

    protected void RemovePlaceHolderFromLayout() {
        controller.removePlaceHolder(placeHolder);
    }

    protected void MovePlaceHolderUp() {
        controller.movePlaceHolderUp(placeHolder);
        }

    protected void MovePlaceHolderDown() {
        controller.movePlaceHolderDown(placeHolder);
    }

    /** Constructor. Not exposed as only actual subclass of the object require to call it
    * @param controller free style controller
    * @param placeHolder place holder that desribe the 2D rendering
    * @param isMirror whether the 2D rendering has to be mirrored
    */
    protected Manipulator(FreeStyleController controller, PlaceHolder placeHolder, boolean isMirror) {
        // moveState stays null until startMove, so a new manipulator reports isMoving false.
        this.controller = controller;
        this.placeHolder = placeHolder;
        this.isMirror = isMirror;
    }

    /* Returns user's bounding box. Subclass must override boundingBoxInternal() instead */
    public final BoundingBox boundingBox() {
        // Subclasses return the box in the place holder's local, unflipped frame; mirroring is
        // applied here so that all callers see page coordinates.
        BoundingBox bb = boundingBoxInternal();
        flip(bb);
        return bb;
    }

    /* Computes the non flipped bounding box in the local coordinate
    of the place holder */
    public abstract BoundingBox boundingBoxInternal();

    /* flip to geneate bb on real page() */
    public BoundingBox flip(BoundingBox bb) {
        // Without mirroring the same instance is returned unchanged, so callers must not assume
        // they get a copy.
        if( isMirror )
            return BoundingBox.flip(bb, getMirroredWidth());
        return bb;
    }

    /* Returns the page width when mirrored, -1 otherwise */
    protected double getMirroredWidth() {
        // The page width is read on every call, so a change to the page size is picked up by the
        // next guide or flip.
        if( isMirror )
            return controller.getPage().getWidth();
        return -1.0;
    }

    /** Starts a move. Is free to return some guides which will be snapped to when the move is ongoing
     * i.e. when moveTo is called.
     */
    public Set<Guide> startMove(
        Point2D initialMousePosition,
        MouseEvent e) {

        // Both boxes are copied so that later moveTo calls, which rewrite the place holder's box,
        // cannot change the recorded start state.
        moveState =
        new MoveState(
            new BoundingBox(boundingBox()),
            new BoundingBox(placeHolder.getBoundingBox()),
            controller!=null ? controller.buildGuides(this) : null,
            initialMousePosition);
        placeHolder.setMoving(true);
        // The first moveTo runs at the press point itself, so the place holder is placed and the
        // returned guides are valid before any drag.
        return moveTo(initialMousePosition);
    }

    /**
     * Removes redundant line guides in place: among guides that are parallel, one is kept,
     * preferring the one for which isLeftOf holds. Other guide types are never touched, and a null
     * set is ignored.
     */
    public static void PruneGuides(Set<Guide> guides)
    {
        if( guides==null) return;

        // Groups line guides by their place holder; a null place holder is a valid HashMap key.
        // The comparison below checks against kept guides from all groups, so the grouping only
        // sets the order of visits, and HashMap order is unspecified.
        HashMap<PlaceHolder, ArrayList<LineGuide>>    guidesAssoc =
            new HashMap<PlaceHolder, ArrayList<LineGuide>>();
        for( Guide guide: guides ) {
            if( !(guide instanceof LineGuide) ) continue;
            PlaceHolder placeHolder = guide.getAssociatedPlaceHolder();
            ArrayList<LineGuide> list
            = guidesAssoc.get(placeHolder);
            if( list!=null)
                list.add((LineGuide) guide);
            else
            {
                list = new ArrayList<LineGuide>();
                list.add((LineGuide) guide);
                guidesAssoc.put(placeHolder, list);
            }
        }
        ArrayList<LineGuide> toKeepLineGuides = new ArrayList<LineGuide>();
        ArrayList<LineGuide> toRemoveLineGuides = new ArrayList<LineGuide>();
        for( ArrayList<LineGuide> list: guidesAssoc.values() ) {
            for( LineGuide lineGuide: list ) {
                boolean keepIt = true;
                for( LineGuide keptLineGuide: toKeepLineGuides ) {
                    // Only the first kept guide parallel to this one is compared. For two parallel
                    // guides A then B where B isLeftOf A, A is dropped and B kept; otherwise B is
                    // dropped.
                    if( keptLineGuide.isParallelTo(lineGuide) ) {
                        if( lineGuide.isLeftOf(keptLineGuide) ) {
                            // Changing the list inside the loop is allowed only because the break
                            // below ends the iteration straight away.
                            toKeepLineGuides.remove(keptLineGuide);
                            toKeepLineGuides.add(lineGuide);
                            toRemoveLineGuides.add(keptLineGuide);
                        }
                        else {
                            toRemoveLineGuides.add(lineGuide);
                        }
                        keepIt = false;
                        break;
                    }
                }
                if( keepIt ) {
                    toKeepLineGuides.add(lineGuide);
                }
            }
        }
        // Removal waits until the scan is done because the set is also the source of the guides in
        // the kept list.
        for( LineGuide toRemove: toRemoveLineGuides ) {
            guides.remove(toRemove);
        }
    }

    public boolean isMoving() {
        return moveState != null;
    }

    public abstract Set<Guide> moveTo(Point2D globalPoint);

    protected void movePlaceHolder(
        double x,
        double y,
        double width,
        double height,
        double angle) {
        // The arguments are in the coordinates the user sees; flip maps them back to place-holder
        // coordinates before storing. A photo that is moved or resized stops being full bleed.
        placeHolder.setBoundingBox(flip(new BoundingBox(x, y, width, height, angle)));
        if( placeHolder instanceof PhotoHolder )
            ((PhotoHolder)placeHolder).setFullBleed(false);
    }

    /**
     * Does nothing by default; subclasses that react to mouse input override it.
     */
    public void processMouseEvent(MouseEvent e, boolean isCurrentManipulator)
    {

    }

    /**
     * Ends a move and keeps the place holder's current box. A decorator's movable points are
     * shifted by minus the move offset: if x went from 10 to 30, each point read against the new
     * box has 20 subtracted from its x.
     */
    public void applyMove()
    {
        assert( isMoving() ) ;
        // The start box comes from the place holder, not from moveState, so it is in the same
        // place-holder coordinates as newBoundingBox.
        BoundingBox oldBoundingBox = placeHolder.getInitialBoundingBoxAtStartOfMove();
        BoundingBox   newBoundingBox = placeHolder.getBoundingBox();
        Decorator decorator = placeHolder.getDecorator();
        if( decorator!=null ) {
            int nbWantedPoints = decorator.wantMovablePoints();
            if( nbWantedPoints>0 ) {
                double offsetX = newBoundingBox.getX()-oldBoundingBox.getX();
                double offsetY = newBoundingBox.getY()-oldBoundingBox.getY();
                for(int i=0; i<nbWantedPoints; i++ ) {
                    Point2D p = decorator.getMovablePoint(i, newBoundingBox);
                    decorator.setMovablePoint(i,
                        new Point2D.Double(p.getX()-offsetX, p.getY()-offsetY));
                }
            }
        }
        // Clearing the state last keeps isMoving true while the decorator is updated.
        moveState = null;
        placeHolder.setMoving(false);
    }

    public void cancelMove()
    {
        // Restores the box only during a move; outside one it still resets the state and the
        // moving flag, so calling it twice does no harm.
        if( isMoving() ) placeHolder.setBoundingBox(moveState.initialPlaceHolderBoundingBoxNonFlippedForCancel);
        moveState=null;
        placeHolder.setMoving(false);
    }

    public boolean contains(Point2D globalPoint) {
        // The box is in page coordinates, so hit tests work on mirrored pages too; a null box
        // trips the assertion and otherwise counts as a miss.
        BoundingBox bb = boundingBox();
        if( bb != null ) return bb.contains(globalPoint);
        assert(false);
        return false;
    }

    /** Draw manipulator using Graphics2D interface
     * @param gc Graphic Context
     */
    public abstract void draw(Graphics2D gc, Guide.HighlightState highlightState);

    /**
     * Null means no specific cursor; subclasses override to show one.
     */
    public java.awt.Cursor getCursor() {
        return null;
    }

    /**
     * Adds the four edges of the box as line guides, so snapping follows the box's rotation.
     * Corners are taken in order 0 to 3, closing back to 0.
     */
    protected void addBoxAlignedVertexGuides(
        PlaceHolder placeHolder,
        Set<Guide> guides) {
        BoundingBox bb = placeHolder.getBoundingBox();
        Point2D corner0 = bb.globalCoordinate(0);
        Point2D corner1 = bb.globalCoordinate(1);
        Point2D corner2 = bb.globalCoordinate(2);
        Point2D corner3 = bb.globalCoordinate(3);
        guides.add(new LineGuide(placeHolder, corner0, corner1, getMirroredWidth()));
        guides.add(new LineGuide(placeHolder, corner1, corner2, getMirroredWidth()));
        guides.add(new LineGuide(placeHolder, corner2, corner3, getMirroredWidth()));
        guides.add(new LineGuide(placeHolder, corner3, corner0, getMirroredWidth()));
    }

    /**
     * Builds the box's two local axes through its center: a point 1000 units along local x or
     * local y is passed through the box's transform, and the line runs from it to the global
     * center.
     */
    protected void addBoxAlignedCenterGuides(
        PlaceHolder placeHolder,
        Set<Guide> guides) {
        BoundingBox bb = placeHolder.getBoundingBox();
        Point2D localCenter = bb.localCenter();
        Point2D globalCenter = bb.globalCenter();
        AffineTransform transform = bb.affineTransform();
        Point2D.Double point = new Point2D.Double();
        transform.transform(
            new Point2D.Double(localCenter.getX()+1000,
                localCenter.getY()),
            point);
        guides.add(new LineGuide(placeHolder, point, globalCenter, getMirroredWidth()));
        transform.transform(
            new Point2D.Double(localCenter.getX(),
                localCenter.getY()+1000),
            point);
        guides.add(new LineGuide(placeHolder, point, globalCenter, getMirroredWidth()));
    }

    /**
     * Adds a horizontal and a vertical page-axis line through each of the four corners, eight
     * guides in all, whatever the box's rotation. The offset of 1000 only sets the second point of
     * each line.
     */
    protected void addAxisAlignedVertexGuides(
        PlaceHolder placeHolder,
        Set<Guide> guides) {
        BoundingBox bb = placeHolder.getBoundingBox();
        for(int i=0; i<4; i++) {
            Point2D point = bb.globalCoordinate(i);
            guides.add(new LineGuide(
                placeHolder,
                point,
                new Point2D.Double(point.getX()+1000, point.getY()),
                getMirroredWidth()));
            guides.add(new LineGuide(
                placeHolder,
                point,
                new Point2D.Double(point.getX(), point.getY()+1000),
                getMirroredWidth()));
        }
    }

    /**
     * Like addBoxAlignedCenterGuides but along the page axes: one horizontal and one vertical line
     * through the global center.
     */
    protected void addAxisAlignedCenterGuides(
        PlaceHolder placeHolder,
        Set<Guide> guides) {
        BoundingBox  bb                = placeHolder.getBoundingBox();
        Point2D     globalCenter    = bb.globalCenter();
        guides.add(new LineGuide(
            placeHolder,
            new Point2D.Double(globalCenter.getX() + 1000, globalCenter.getY()),
            globalCenter, getMirroredWidth()));
        guides.add(new LineGuide(
            placeHolder,
            new Point2D.Double(globalCenter.getX(), globalCenter.getY() + 1000),
            globalCenter, getMirroredWidth()));
    }

    /**
     * Corners 0 to 2 and 1 to 3 are opposite, giving the box's two diagonals.
     */
    protected void addDiagonalGuides(PlaceHolder placeHolder, Set<Guide> guides) {
        BoundingBox boundingBox = placeHolder.getBoundingBox();
        guides.add(
            new LineGuide(
                placeHolder,
                boundingBox.globalCoordinate(0),
                boundingBox.globalCoordinate(2),
                getMirroredWidth()));
        guides.add(
            new LineGuide(
                placeHolder,
                boundingBox.globalCoordinate(1),
                boundingBox.globalCoordinate(3),
                getMirroredWidth()));
    }

    /**
     * With the two gaps of 10 and 28 this adds eight margin guides, four per gap.
     */
    protected void addBoxAlignedMarginGuides(
        PlaceHolder placeHolder,
        Set<Guide> guides
    ) {
        for(double margin: interPlaceHoldersMargins) {
            addBoxAlignedPlaceHolderMarginGuides(placeHolder, guides, margin);
        }
    }

    /**
     * Pushes each local corner outward by margin, with signs that treat corner 0 as min x and min
     * y, 1 as max x and min y, 2 as max x and max y, and 3 as min x and max y. For margin 10, a
     * corner 0 at (0,0) becomes (-10,-10). The result goes through the box's transform, so the
     * ring rotates with the box.
     */
    private void addBoxAlignedPlaceHolderMarginGuides(
        PlaceHolder placeHolder,
        Set<Guide> guides,
        double margin
    ) {
        BoundingBox boundingBox = placeHolder.getBoundingBox();
        Point2D corner0 = boundingBox.localCoordinate(0);
        Point2D corner1 = boundingBox.localCoordinate(1);
        Point2D corner2 = boundingBox.localCoordinate(2);
        Point2D corner3 = boundingBox.localCoordinate(3);

        AffineTransform tr = boundingBox.affineTransform();
        Point2D marginCorner0 = tr.transform(
            new Point2D.Double(corner0.getX()-margin, corner0.getY()-margin), null);
        Point2D marginCorner1 = tr.transform(
            new Point2D.Double(corner1.getX()+margin, corner1.getY()-margin), null);
        Point2D marginCorner2 = tr.transform(
            new Point2D.Double(corner2.getX()+margin, corner2.getY()+margin), null);
        Point2D marginCorner3 = tr.transform(
            new Point2D.Double(corner3.getX()-margin, corner3.getY()+margin), null);
        guides.add(new PlaceHolderMarginLineGuide(
            placeHolder, marginCorner0, marginCorner1, margin, getMirroredWidth()));
        guides.add(new PlaceHolderMarginLineGuide(
            placeHolder, marginCorner1, marginCorner2, margin, getMirroredWidth()));
        guides.add(new PlaceHolderMarginLineGuide(
            placeHolder, marginCorner2, marginCorner3, margin, getMirroredWidth()));
        guides.add(new PlaceHolderMarginLineGuide(
            placeHolder, marginCorner3, marginCorner0, margin, getMirroredWidth()));
    }

    /**
     * For each print-edge margin it adds a top, right, bottom and left line: eight guides for the
     * two values 28 and 54. On a page 600 wide the right lines fall at x 572 and 546.
     */
    protected void addPageMarginGuides(
        Page page,
        Set<Guide> guides
    ) {
        // Without a page there is no size to measure from, so no guides are added.
        if( page == null ) return;
        double w = page.getWidth();
        double h = page.getHeight();
        for(double pageMargin: pageMargins) {
            // The second point, 100 units away, only sets the line's direction; each guide also
            // keeps its margin value.
            guides.add(
                new PageMarginLineGuide(
                    new Point2D.Double(0,pageMargin),
                    new Point2D.Double(100,pageMargin),
                    pageMargin,
                    getMirroredWidth()));
            guides.add(
                new PageMarginLineGuide(
                    new Point2D.Double(w - pageMargin, 0),
                    new Point2D.Double(w - pageMargin, 100),
                    pageMargin,
                    getMirroredWidth()));
            guides.add(
                new PageMarginLineGuide(
                    new Point2D.Double(0, h - pageMargin),
                    new Point2D.Double(100, h - pageMargin),
                    pageMargin,
                    getMirroredWidth()));
            guides.add(
                new PageMarginLineGuide(
                    new Point2D.Double(pageMargin, 0),
                    new Point2D.Double(pageMargin, 100),
                    pageMargin,
                    getMirroredWidth()));
        }
    }

    protected void addPageDesignModeGuides(Page page, Set<Guide> guides) {

        // Extra guides from the project metadata are offered only when design mode is on and the
        // page exists.
        if( Application.DESIGN_MODE)  {
            if( page == null ) return;
            PageDesignModeGuide.addGuides(
                page.getBook().getProject().getMetadata(),
                guides,
                getMirroredWidth());
        }
    }

    protected void addAngleGuides(
        PlaceHolder placeHolder,
        Set<Guide> guides) {
        // Records the place holder's current angle as a guide for snapping rotation.
        guides.add(new AngleGuide(placeHolder,
                placeHolder.getBoundingBox().getAngle(), getMirroredWidth()));
    }

    protected void addDimensionGuides(
        PlaceHolder placeHolder,
        Set<Guide> guides) {
        // One horizontal and one vertical dimension guide for the place holder; unlike the line
        // guides, these are built without the mirrored width.
        guides.add(new DimensionGuide(
            placeHolder, DimensionGuide.Orientation.horizontal));
        guides.add(new DimensionGuide(
            placeHolder, DimensionGuide.Orientation.vertical));
    }

    /// Associated controller
    protected FreeStyleController controller;

    /// Associated place holder that this manipulator will modify
    protected PlaceHolder        placeHolder;

    /// whether it is mirrored to dokcedit
    protected boolean isMirror;

    /// State attached to the on going move
    protected MoveState         moveState;

}
