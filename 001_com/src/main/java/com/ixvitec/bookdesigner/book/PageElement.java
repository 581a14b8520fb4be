package com.ixvitec.bookdesigner.book;

/**
 * Any elements inside a pages is a page element. These page elements are
 * defined by their placeholder and page. Usually it is possible for a page
 * element to return it placeholder.
 * 
 * 
 */
public abstract class PageElement implements Comparable {

    /**
     * Automatic page elements ids starts at this value (like for captions)
     */
    public static final int AUTOMATIC_ELEMENTS_START_ID = 1000000;

    /**
     * Page element id for a custom page element added to pagination page.
     */
    public static final int PAGINATION_ELEMENT_ID = AUTOMATIC_ELEMENTS_START_ID + 1;

    /**
     * The page that onws this page element
     */
    private Page page;

    /**
     * The id of this page element
     */
    private final Integer elementId;

    /**
     * The page element place holder when part of a page in a layout
     */
    protected PlaceHolder placeHolder;

    /**
     * Compares this object to the specified object. PageElement objects are
     * comparable by ID.
     * 
     * @param o
     * @return the value 0 if the argument is equal to this object or null; a
     *         value less than 0 if this object is less than the argument; and
     *         a value greater than 0 if this object is greater than the
     *         argument.
     */
    @Override
    public int compareTo(Object o) {
        // A null argument compares as equal, and any other argument that is not a PageElement
        // throws ClassCastException. Elements are ordered by element id.
        if (o != null) { return getElementId().compareTo(
                ((PageElement) o).getElementId()); }
        return 0;
    }

    /**
     * Gets the bounding box of the page element's place holder.
     * 
     * @return The bounding box of the page element.
     * @exception BookNotInitialized
     *                No place holder has been assigned to this element yet.
     */
    public BoundingBox getBoundingBox() {
        try {
            // A missing place holder surfaces as BookNotInitialized. Any NullPointerException
            // raised inside the place holder's getBoundingBox is converted the same way.
            return placeHolder.getBoundingBox();
        } catch (NullPointerException e) {
            throw new BookNotInitialized(
                    "Can't tell the location of the page element: place holder not assigned to element"); //$NON-NLS-1$
        }
    }
    
    /**
     * Gets the bounding box of the page element's place holder. Final flag
     * will make sure overriden subclasses always return only the Placeholder's
     * BB (ignoring their own BB).
     * 
     * @return The bounding box of the place holder.
     * @exception BookNotInitialized
     *                No place holder has been assigned to this element yet.
     */
    public final BoundingBox getPlaceHolderBoundingBox() {
        try {
            return placeHolder.getBoundingBox();
        } catch (NullPointerException e) {
            throw new BookNotInitialized(
                    "Can't tell the location of the page element: place holder not assigned to element"); //$NON-NLS-1$
        }
    }

    public double getAngle() {
        // Unlike getBoundingBox, a missing place holder here throws a plain NullPointerException.
        return placeHolder.getAnglerad();
    }

    /**
     * This method attempts to return the place holder associated with this page
     * element
     * @return could return null for element that are not part of the normal
     *         content (like drop shadow)
     */
    public PlaceHolder getPlaceHolder() {
        return this.placeHolder;
    }

    /**
     * This method make sure this page element is on in the correct place of the
     * layout. Warning do not call this method from outside of Page constructor
     */
    protected void setPlaceHolder(PlaceHolder placeholder) {
        this.placeHolder = placeholder;

        // Points the decorator back at this element. The field is assigned first so that the
        // decorator already sees the place holder in place.
        if ((placeholder != null) && (placeholder.getDecorator() != null)) {

            /**
             * Not ideal to have 2 step construction ... decorator should be
             * attatched to the thing being decorated, not the other way round.
             */
            placeHolder.getDecorator().setDecorationTarget(this);
        }
    }

    /**
     * Returns the page that this page element is on. For use by decorators to
     * get a peek elsewhere on the page.
     * 
     * @return the page that this page element is on
     */
    public Page getPage() {
        return this.page;
    }

    /**
     * Returns the page that this page element is on. For use by decorators to
     * get a peek elsewhere on the page.<br>
     * <b>Renamed because of possible conflict with getPage in sub class until
     * all that code get refactored</b>
     * 
     * @return the page that this page element is on
     */
    public Page getPageHackHack() {
        return this.page;
    }

    /**
     * Set's the page that this Page Element belongs to.
     * 
     * @param page
     *            Page object that will hold this page element.
     */
    public void setPage(Page page) {

        this.page = page;
    }

    /**
     * Receives notifications when this page element has changed and passes
     * them on to the page that owns it, if any.
     * 
     * @param hint
     */
    protected void elementChanged(BookChangedEvent.Hint hint) {

        if (this.page != null) {
            this.page.pageChanged(hint);
        }

    }

    /**
     * Creates a new page element with the specified id.
     * 
     * @param elementId
     */
    PageElement(int elementId) {
        // The id is fixed for the life of the element, and Page keys its element map by it.
        this.elementId = new Integer(elementId);
    }

    /**
     * Copy constructor. The copy keeps the page and id but has no place
     * holder.
     * 
     * @param other
     *            The PageElement that you wish to copy.
     */
    PageElement(PageElement other, double scale) {
        this.page = other.page;
        this.elementId = other.elementId;
        // The scale is not applied here. The copy has no place holder, so its bounding-box calls
        // throw BookNotInitialized until Page assigns one. The old page reference stays until the
        // new page re-links the copy.
        this.placeHolder = null; // No place holder initially
                                    }

    PageElement(PageElement other, int newElementID) {
        this.page = other.page;
        // Like the copy above but with a new id. The id must stay unique within the page, because
        // Page's full constructor rejects duplicates.
        this.elementId = newElementID;
        this.placeHolder = null;
    }

    /**
     * Creates a copy of this page element of the same kind, scaled by the
     * specified amount.
     * 
     * @return a new element with the same properties as this one.
     */
    public abstract PageElement getScaledCopy(double scale);

    /**
     * Gets the x location of the top left corner of this page element on the
     * page. This will also return the borders and other pieces that may affect
     * the position (like shadow).
     * 
     * @return the x location of the top left corner of the page element
     */
    public double getX() {
        return getBoundingBox().getX();
    }

    /**
     * Gets the y location of the top left corner of this page element on the
     * page. This will also return the borders and other pieces that may affect
     * the position (like shadow).
     * 
     * @return the y location of the top left corner of the page element
     */
    public double getY() {
        return getBoundingBox().getY();
    }

    /**
     * Gets the width of this page element. Border and shadow will be added.
     * 
     * @return the page element's width
     */
    public double getWidth() {
        return getBoundingBox().getWidth();
    }

    /**
     * Gets the height of this page element. Border and shadow will be added.
     * 
     * @return the page element's height
     */
    public double getHeight() {
        return getBoundingBox().getHeight();
    }

    /**
     * Gets the x location of the top left corner of this page element on the
     * page.
     * 
     * @return the x location of the top left corner of the page element
     */
    public final double getUndecoratedX() {
        return getPlaceHolderBoundingBox().getX();
    }

    /**
     * Gets the y location of the top left corner of this page element on the
     * page.
     * 
     * @return the y location of the top left corner of the page element
     */
    public final double getUndecoratedY() {
        return getPlaceHolderBoundingBox().getY();
    }

    /**
     * Gets the width of this page element. No Border and shadow will be added.
     * 
     * @return the page element's width
     */
    public final double getUndecoratedWidth() {
        return getPlaceHolderBoundingBox().getWidth();
    }

    /**
     * Gets the height of this page element. No Border and shadow will be added.
     * 
     * @return the page element's height
     */
    public final double getUndecoratedHeight() {
        return getPlaceHolderBoundingBox().getHeight();
    }

    /**
     * Gets the page number of the page that owns this page element.
     * 
     * @return the page number of the page that owns this page element.
     */
    public Integer getPageNumber() {
        // Throws NullPointerException if the element is not on a page.
        return this.page.getPageNumber();
    }

    /**
     * This method return the id of this page element
     * 
     * @return the current elementID
     */
    public final Integer getElementId() {
        return this.elementId;
    }

    /**
     * Check if the page element hold anything of use.<br>
     * <b>By default this method return true. All subclass SHOULD reimplement
     * this method</b>
     * 
     * @return if the page element hold anything of use or not
     */
    public boolean isEmpty() {
        // Assume element empty (implementation of this method should know
        // better)
        return true;
    }

    public boolean isAutomatic() {
        return isIdInAutomaticRange(getElementId());
    }

    public static boolean isIdInAutomaticRange(int elementID) {
        // Ids from 1000000 upwards are automatic, for example PAGINATION_ELEMENT_ID 1000001;
        // 999999 is not.
        return elementID >= AUTOMATIC_ELEMENTS_START_ID;
    }

    /**
     * @return true if the project of the owning book is a TOC project type;
     *         false if it is not or can't be determined
     */
    public boolean isTOCProjectType() {
        boolean isTocProjectType = false;
        try {
            // Any failure, including a missing page, book or project, yields false.
            isTocProjectType = this.getPage().getBook().getProject().isTOCProjectType();
        } catch (Exception ex) {
            // No logging here
        }

        return isTocProjectType;
    }

}
