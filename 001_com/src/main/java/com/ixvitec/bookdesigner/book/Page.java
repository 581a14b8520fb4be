package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.enums.EnumBorder;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Pages hold all the book content of a single page. A page has two dimensions,
 * a page landscape layout (a-la PageLayout) and a list of page elements, such
 * as photos, captions.
 * 
 */
public class Page {

    /**
     * Fallback paper color. setBackground also resets the user color to this value every time it
     * runs.
     */
    public static final Color DEFAULT_PAPER_COLOR = Color.white;

    /**
     * Jacket pages use the numbers -100 to -95, this value plus 0 to 5; see isJacketPageNumber.
     */
    public static final int JACKET_PAGE_OFFSET_NUMBER = -100;

    /**
     * Custom cover pages use -200 to -197, this value plus 0 to 3; see isCustomCoverPageNumber.
     */
    public static final int CUSTOM_COVER_PAGE_OFFSET_NUMBER = -200;

    /**
     * The book that own this page.
     */
    protected Book book;

    /**
     * The layout that will control this page page element positions
     */
    protected Integer pageLayoutId;

    /**
     * All the page elements for this page. The HashMap holds the elementId as
     * key with the element
     */
    protected final HashMap<Integer, PageElement> pageElements;

    /**
     * The dimension of this page
     */
    protected final int width;

    /**
     * The dimension of this page
     */
    protected final int height;

    /**
     * The style of photo borders
     */
    protected EnumBorder photosBorder;

    /**
     * The style of the page shadow (drop shadow) around the page content.
     */
    protected EnumPageShadow shadowStyle;

    /**
     * A null or empty value means all layouts are allowed for this page.<br>
     * Or, a list of the layout for this page to use
     */
    protected int[] layoutsAllowed;

    /**
     * -1 means no override, and getPageNumber then asks the book. Because of that, -1 itself can
     * never serve as a fake number.
     */
    private int fakePageNumber = -1;

    /**
     * The predefined color set by the user
     */
    protected Color pageColor;

    /**
     * The image to set as background
     */
    protected String pageBackground;

    /**
     * Tell if we use Hue background image
     */
    protected ImageBackgroundType pageBackgroundType;

    /**
     * Backgrounds may be flipped horizontally.
     */
    private boolean backgroundFlipped;

    /**
     * Types of background image supported
     */
    public enum ImageBackgroundType {

        /**
         * For hue thumbnails
         */
        PINP_HUE_THUMBNAIL,

        /**
         * For user shots
         */
        USER_IMAGE
    }

    /**
     * This variable determines if the user can change the selected layout of
     * this page or not.<br>
     * Usage: for example, books with limited number of page layouts as an
     * option for selection. When true it will allow user changes also.
     */
    private boolean layoutChangesAllowed = true;

    private PhotoDecorator photosDecorator;

    private UUID uuid;

    private Map<String, String> metadata;

    /**
     * Sets whether the background should be flipped horizontally.
     * @param backgroundFlipped true if the background is flipped.
     */
    public void setBackgroundFlipped(boolean backgroundFlipped) {

        this.backgroundFlipped = backgroundFlipped;
    }

    /**
     * Indicates whether the backgrounds is flipped.
     * @return true if the backgrounds is flipped.
     */
    public boolean isBackgroundFlipped() {

        return this.backgroundFlipped;
    }

    /**
     * Flips the background if it's unflipped; unflips it if it's already
     * flipped.
     */
    public void flipBackground() {

        this.backgroundFlipped = !this.backgroundFlipped;
    }

    /**
     * Gets whether the user can change the selected layout <br>
     * Usage: useful for books where a small selection of templates is offered
     * to the user
     * 
     * @see #setLayoutChangesAllowed(boolean)
     * @return true if user can select any other layout
     */
    public boolean isLayoutChangesAllowed() {

        return this.layoutChangesAllowed;
    }

    /**
     * Sets whether the user is allowed to change the layout of this page or
     * not.<br>
     * It might be needed when few layouts are avail for this page
     * 
     * @param layoutChangesAllowed
     */
    public void setLayoutChangesAllowed(boolean layoutChangesAllowed) {

        this.layoutChangesAllowed = layoutChangesAllowed;
    }

    /**
     * This method assign placeholders to all page elements
     * 
     * @param pagelayout
     *            the layout where from where to take the place holders
     */
    public void assignPlaceHoldersToPageElements(PageLayout pagelayout) {

        for (PageElement element : this.pageElements.values()) {

            // Find this page elements place holder
            PlaceHolder placeHolder = pagelayout.getPlaceHolder(element
                    .getElementId());

            // An element with no matching place holder keeps its previous place holder; only an
            // error is printed and nothing is thrown.
            if (placeHolder != null) {

                // Apply this place holder on the element
                element.setPlaceHolder(placeHolder);
            } else {
                Utilities
                        .print("ERROR - No place holder id=" + element.getElementId() + " in page layout id=" //$NON-NLS-1$ //$NON-NLS-2$
                                + this.pageLayoutId);
            }
        }
    }

    /**
     * Tries to find a page element for empty drop in place holders
     * 
     * @param pagelayout
     */
    void fillWithDropInPageElements(PageLayout pagelayout) {

        List<PlaceHolder> placeHolderList = pagelayout.getPlaceHolders();

        for (PlaceHolder placeHolder : placeHolderList) {

            PageElement element = this.pageElements.get(placeHolder
                    .getElementId());

            // Only place holders with no element of the same id get a drop-in; existing elements
            // are never replaced.
            if (element == null) {

                // The empty area is a drop in place holder and we need to
                // fill it with some drop in base on the drop in place holder
                PageElement dropIn = BookFactory.createDropIn(placeHolder);

                // Linked to this page so that its change events reach the book.
                dropIn.setPage(this);

                this.pageElements.put(dropIn.getElementId(), dropIn);
            }

        }
    }

    /**
     * Receives notifications when this page has changed. Say a page element
     * changed (like changing the paragraph of a caption). This will result of
     * the page element changing event to propagate to the owner of the page
     * (the book).
     * 
     * @param hint
     */
    protected void pageChanged(BookChangedEvent.Hint hint) {

        // A page that is not yet in a book drops change events.
        if (this.book != null) {
            this.book.bookChanged(hint);
        }
    }

    /**
     * @param width the width of the page
     * @param height the height of the page
     * @param pageElementsInitCount
     * @param metadata
     */
    protected Page(int width, int height, int pageElementsInitCount,
            Map<String, String> metadata) {

        this.width = width;
        this.height = height;
        // Sized to the expected number of elements.
        this.pageElements = new HashMap<Integer, PageElement>(
                pageElementsInitCount);

        // Random identity by default. The full constructor replaces it with the uuid it is given,
        // and the copy constructors reuse the source's uuid.
        this.uuid = UUID.randomUUID();

        // A null map gets an empty one. Otherwise the caller's map is stored as is, not copied, so
        // later changes on either side are shared.
        if (metadata == null) {
            this.metadata = new HashMap<String, String>();
        } else {
            this.metadata = metadata;
        }
    }

    /**
     * @param pageLayoutId
     * @param page_elements
     * @param width
     * @param height
     * @param pageColor
     * @param metadata
     * @param layoutChangesAllowed
     * @throws IllegalArgumentException if there's a page ID conflict.
     */
    public Page(final int pageLayoutId, final Collection<PageElement> page_elements, final int width,
            final int height, final Color pageColor, final Map<String, String> metadata,
            final boolean layoutChangesAllowed) throws IllegalArgumentException {
        // A fresh random UUID. Allowed layouts, background, border, decorator and shadow start as
        // null.
        this(pageLayoutId, page_elements, width, height, pageColor, null, null, null,
                null, null, null, UUID.randomUUID(), metadata, layoutChangesAllowed);
    }

    /**
     * @param pageLayoutId
     * @param page_elements
     * @param width
     * @param height
     * @param pageColor
     * @param layoutsAllowed
     * @param pageBackground
     * @param pageBackgroundType
     * @param photosBorder
     * @param photoDecorator
     * @param shadowStyle
     * @param uuid
     * @param metadata
     * @param layoutChangesAllowed
     * @throws IllegalArgumentException if there's a page ID conflict.
     */
    public Page(final int pageLayoutId, final Collection<PageElement> page_elements,
            final int width, final int height, final Color pageColor,
            final int[] layoutsAllowed, final String pageBackground,
            final ImageBackgroundType pageBackgroundType,
            final EnumBorder photosBorder, final Decorator photoDecorator,
            final EnumPageShadow shadowStyle, final UUID uuid,
            final Map<String, String> metadata, final boolean layoutChangesAllowed)
            throws IllegalArgumentException {
        // Also sizes the element map, so page_elements must not be null.
        this(width, height, page_elements.size(), metadata);
        // Must run before pageColor is assigned below, because setBackground resets the color to
        // DEFAULT_PAPER_COLOR and clears the flip. No book is set yet, so no change event is
        // raised here.
        this.setBackground(pageBackground, pageBackgroundType);
        this.pageLayoutId = pageLayoutId;
        this.pageColor = pageColor;
        this.layoutsAllowed = layoutsAllowed;
        this.photosBorder = photosBorder;
        // A Decorator that is not a PhotoDecorator fails here with ClassCastException; null passes
        // through.
        this.photosDecorator = (PhotoDecorator) photoDecorator;
        this.shadowStyle = shadowStyle;
        this.uuid = uuid;
        this.layoutChangesAllowed = layoutChangesAllowed;

        for (PageElement page_element : page_elements) {
            // A duplicate element id aborts construction with IllegalArgumentException instead of
            // silently replacing the earlier element.
            final Object oldValue = this.pageElements.put(page_element.getElementId(),
                    page_element);
            if (oldValue != null) {
                throw new IllegalArgumentException("page element id isn't unique: "
                        + page_element.getElementId());
            }
        }
    }

    /**
     * Creates an empty page of width/height as specified in the Book object
     * that owns this page.
     * 
     * @param book
     *            The Book object that owns this page
     * @exception IndexOutOfBoundsException
     *                One or more page elements were not added to this page at
     *                the specified indexes.
     */
    public Page(Book book) throws IndexOutOfBoundsException {
        // Layout id -1 means no layout. The page starts with no elements and white paper.
        this(-1, Collections.<PageElement> emptyList(), book.getDimension()
                .getWidth(), book.getDimension().getHeight(),
                DEFAULT_PAPER_COLOR, null, true);

        // The book is only read for its dimensions above; linking it here raises no change event.
        this.setBook(book);
    }

    /**
     * This constructor will create a copy of the supplied Page. It has a
     * specified scale factor that will scale the page and all its contents by
     * the specified amount. This version passes the scale parameter on to the
     * scaled copy of each PageElement, which will affect the way it scales
     * itself.
     * 
     * @param book
     *            The Book object that will own this page.
     * @param srcpage
     *            The page that you want to copy.
     * @param scale
     *            The scaling factor (e.g. 1.2 will be 120%).
     */
    public Page(Book book, Page srcpage, double scale) {
        this.book = book;
        this.pageLayoutId = srcpage.pageLayoutId;
        // The cast truncates, so 333 * 1.5 = 499.5 becomes 499. Repeated scaling can therefore
        // drift by a pixel.
        this.width = (int) (srcpage.width * scale);
        this.height = (int) (srcpage.height * scale);
        this.pageColor = srcpage.pageColor;
        this.pageBackground = srcpage.pageBackground;
        this.pageBackgroundType = srcpage.pageBackgroundType;
        // This array and the decorator below are shared with the source page, not duplicated.
        this.layoutsAllowed = srcpage.layoutsAllowed;
        this.photosBorder = srcpage.photosBorder;
        this.shadowStyle = srcpage.shadowStyle;
        this.photosDecorator = srcpage.photosDecorator;
        // The copy keeps the source's identity, so both pages report the same UUID.
        this.uuid = srcpage.uuid;
        this.backgroundFlipped = srcpage.backgroundFlipped;
        this.layoutChangesAllowed = srcpage.layoutChangesAllowed;

        this.pageElements = new HashMap<Integer, PageElement>(
                srcpage.pageElements.size());

        for (PageElement srcPageElement : srcpage.pageElements.values()) {

            // Copy and scale the page element
            PageElement scaledCopy = srcPageElement.getScaledCopy(scale);

            this.pageElements.put(srcPageElement.getElementId(), scaledCopy);

            // Link the new page element to this page
            scaledCopy.setPage(this);

        }

        // Now we need to set the drop in on the new scaled page according to
        // the current page layout

        // Skip this if there is no page layout
        if (this.pageLayoutId != -1) {

            // The book must not be null when the source page has a layout.
            PageLayout pagelayout = book.getPageLayout(this.pageLayoutId);

            if (pagelayout != null) {

                // Drop-ins go in first so that the assign pass below covers them as well as the
                // copies, whose place holders were cleared when they were copied.
                fillWithDropInPageElements(pagelayout);

                assignPlaceHoldersToPageElements(pagelayout);

            } else {
                Utilities.print("Unknown layout id=" + this.pageLayoutId); //$NON-NLS-1$
            }
        }// End Skip this if there is no page layout

        // Set Metadata
        copyMetadata(srcpage);
    }// End function

    private void copyMetadata(Page srcPage) {

        this.metadata = new HashMap<String, String>();

        for (Map.Entry<String, String> entry : srcPage.getMetadata().entrySet()) {

            this.metadata.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Creates an unscaled copy of the supplied Page.
     * 
     * @param book
     *            The Book object that will own this page.
     * @param other
     *            The Page that you would like to copy.
     */
    public Page(Book book, Page other) {
        this(book, other, 1.0);
    }

    /**
     * Sets the book object that owns this page. A book is compose of many page
     * and other part of the book (like cover and spine).
     * 
     * @param book
     *            sets the book
     */
    public void setBook(Book book) {

        /**
         * Remember our parent
         */
        this.book = book;

        /**
         * Make sure that our page elements know about us
         */
        for (PageElement element : this.pageElements.values()) {

            // Re-linking is needed after elements are copied or loaded. No change event is raised.
            if (element != null) {
                element.setPage(this);
            }
        }

    }

    /**
     * Return the page number of this page in the book
     * 
     * @return the page number of this page
     */
    public int getPageNumber() {

        // A fake number wins over the book. Otherwise the page must belong to a book, or this
        // throws NullPointerException.
        if (this.fakePageNumber != -1) {
            return this.fakePageNumber;
        }

        return this.book.getPageNumber(this);
    }

    /**
     * @return Book object that owns this page. Or null if this page is not part
     *         of a book.
     */
    public Book getBook() {

        return this.book;
    }

    /**
     * @return layout id
     */
    public Integer getPageLayoutId() {

        return this.pageLayoutId;
    }

    /**
     * @return layout
     */
    public PageLayout getPageLayout() {

        if (this.getBook() != null) {
            return this.getBook().getPageLayout(this.getPageLayoutId());
        } else {
            return null;
        }
    }

    /**
     * @return true if pageLayoutId is -1 and pageBackground is null.
     */
    public boolean isLayoutNullAndNoBackground() {
        return this.pageLayoutId == -1 && this.pageBackground == null;
    }

    /**
     * @param id
     * @return page element
     */
    public PageElement getPageElement(Integer id) {

        return this.pageElements.get(id);
    }

    /**
     * @return page elements array
     */
    public PageElement[] getPageElements() {

        // The order follows HashMap iteration, not element id. Use the sorted variants when order
        // matters.
        return this.pageElements.values().toArray(new PageElement[this.pageElements.size()]);
    }

    /**
     * Copies the new caption's fields into the existing caption instead of swapping objects, so
     * the element keeps its id, page and place holder. Returns false when the id is unknown, the
     * element is not a BasicCaption, or newCaption is null.
     */
    public boolean replaceCaption(BasicCaption newCaption, int elementId) {

        PageElement currentCaption = getPageElement(elementId);

        if (currentCaption != null && newCaption != null && currentCaption instanceof BasicCaption) {

            BasicCaption bc = (BasicCaption) currentCaption;

            bc.setText(newCaption.getText());
            bc.setFontname(newCaption.getFontName());
            bc.setFontsize(newCaption.getFontSize());
            bc.setAlignment(newCaption.getAlignment());
            bc.setVertAlignment(newCaption.getVertAlignment());
            bc.setColor(newCaption.getColor());
            bc.setLines(newCaption.getLines());
            // The lines are wrapped again to fit the updated text, font and size.
            CaptionLine.wordWrap(bc, null);

            return true;
        }

        return false;
    }

    /**
     * This method is used to get the page elements sorted by their ID (e.g.
     * Photo1={id=0}, Caption1={id=1}, Photo2={id=2}, Text={id=3}, Caption2={id=
     * 4}, Photo3={id=5}, Photo4={id=6}.
     * */
    public PageElement[] getPageElementsSortedByElementID() {

        ArrayList<PageElement> list = new ArrayList<PageElement>(this.pageElements.values());

        Collections.sort(list, new Comparator<PageElement>() {

            @Override
            public int compare(PageElement e1, PageElement e2) {

                // Ascending by element id: for example 0, 1, 2, then automatic ids from 1000000.
                return e1.getElementId().intValue()
                        - e2.getElementId().intValue();
            }
        });

        return list.toArray(new PageElement[list.size()]);
    }

    /**
     * This method is used to get the page elements sorted by the order of the
     * place holders in the current page layout (e.g. Text={id=0},
     * Photo1={id=1}, Caption1={id=2}, Photo2={id=3}, Photo3={id=4},
     * Caption2={id=5}, Photo4={id=6}.
     * 
     * The elements in the layout correspond to the PlaceHolder ID, not the
     * PageElement ID.
     * 
     * @return the page elements sorted by the current page layout
     **/
    public PageElement[] getPageElementsSortedByPageLayoutOrder() {

        ArrayList<PageElement> list = new ArrayList<PageElement>(this.pageElements.size());

        // Requires a book. Elements with no place holder in the layout are left out, and an
        // unknown layout gives an empty array. The result can therefore be shorter than
        // getPageElementCount.
        PageLayout pageLayout = this.book.getPageLayout(this.pageLayoutId);

        if (pageLayout != null) {

            List<PlaceHolder> placeHolders = pageLayout.getPlaceHolders();

            for (PlaceHolder placeHolder : placeHolders) {

                PageElement pageElement = this.pageElements.get(placeHolder
                        .getElementId());

                if (pageElement != null) {

                    list.add(pageElement);
                }
            }
        }

        return list.toArray(new PageElement[list.size()]);
    }

    /**
     * @return page elements count
     */
    public int getPageElementCount() {

        return this.pageElements.size();
    }

    /**
     * Tells if a page is really empty and of no use or not
     * 
     * @return page is empty or not
     */
    public boolean isEmpty() {

        /**
         * No elements?
         */
        if (this.getPageElementCount() == 0) {

            /**
             * No background either
             */
            if (this.getBackground() == null) {

                return true;
            }
        }

        /**
         * Background set?
         */
        if (this.getBackground() != null) {

            /**
             * If there is a background assume user wants one single background,
             * so user doesn't care to fill the empty areas (which will be
             * automatically covered by the background)
             */

            return false;

        }

        /**
         * Check each page elements
         */
        for (PageElement element : this.pageElements.values()) {

            // Relies on each element's isEmpty. The base PageElement answers true, so an element
            // type that does not override it never keeps the page from being empty.
            if (element.isEmpty() == false) {

                return false;
            }
        }

        return true;
    }

    /**
     * @return width
     */
    public int getWidth() {

        return this.width;
    }

    /**
     * @return height
     */
    public int getHeight() {

        return this.height;
    }

    /**
     * Use this method to set a background image instead of plain color
     * 
     * @param pageBackground
     *            the background image
     * @param pageBackgroundType
     *            type of background image
     */
    public void setBackground(String pageBackground,
            ImageBackgroundType pageBackgroundType) {

        this.pageBackground = pageBackground;
        this.pageBackgroundType = pageBackgroundType;
        // Setting or clearing an image always resets the user color to white and the flip. A
        // caller that wants a color must set it afterwards, as setColor does.
        this.pageColor = DEFAULT_PAPER_COLOR;
        this.setBackgroundFlipped(false);

        // Signal the book that something changed
        if (this.book != null) {
            // The same event kind is raised even when the background is cleared with null.
            this.book.bookChanged(new BookChangedEvent.Hint(this.getPageNumber(),
                    BookChangedEvent.Kind.PHOTO_ADDED_TO_BACKGROUND));
        }

    }

    /**
     * @return the background image
     */
    public String getBackground() {

        return this.pageBackground;
    }

    public File getBackgroundFile() {

        return getBackgroundFile(this.book, this.pageBackground, this.pageBackgroundType);
    }

    public static File getBackgroundFile(Book book, String pageBackground,
            ImageBackgroundType pageBackgroundType) {

        File file = null;

        if (pageBackground != null) {
            if (pageBackgroundType == ImageBackgroundType.USER_IMAGE) {
                // In Tomcat mode the stored value is used as a path on its own. Otherwise it is
                // resolved inside the project's proxy folder.
                if (Application.isTomcatMode()) {
                    file = new File(pageBackground);
                } else {
                    File path = new File(
                            Utilities.getProjectProxyDir(book.getProjectName()));
                    file = new File(path, pageBackground);
                }
            } else {
                // Hue thumbnails, and any background with no type, resolve in the project's
                // background folder. The book must not be null on this path.
                File path = Utilities.getProjectBackgroundDir(book.getProjectName());
                file = new File(path, pageBackground);
            }
        }

        return file;
    }

    /**
     * @return pageBackgroundType
     */
    public ImageBackgroundType getBackgroundType() {

        return this.pageBackgroundType;
    }

    /**
     * Use this method to get whether background for this page is a hue
     * or not
     * 
     * @return true if a background is set and that's a hue
     * */
    public boolean isHueBackground() {

        return this.pageBackgroundType == ImageBackgroundType.PINP_HUE_THUMBNAIL
                && this.pageBackground != null;
    }

    /**
     * Use this method to get whether this page has a background image type
     * set or not
     * 
     * @return true if a background image type is set
     * */
    public boolean isImageBackground() {

        // Checks only the type. The full constructor can set a type with a null background name,
        // so this can be true with no image.
        return this.pageBackgroundType != null;
    }

    /**
     * Use this method to get the photos border <br>
     * Note: DO NOT use this method to check if border is enabled or not.
     * 
     * @return the EnumBorder
     */
    public EnumBorder getPhotosBorder() {

        return this.photosBorder;
    }

    /**
     * @param photosBorder
     * @see #getPhotosBorder()
     */
    public void setPhotosBorder(EnumBorder photosBorder) {

        this.photosBorder = photosBorder;
    }

    /**
     * The shadow is the page border shadow.
     * 
     * @return the EnumPageShadow
     */
    public EnumPageShadow getShadow() {

        return this.shadowStyle;
    }

    public void setShadow(EnumPageShadow style) {

        this.shadowStyle = style;
    }

    /**
     * Sets the background color of this page. The background image is
     * cleared.
     * 
     * @param color
     *            the color that will be set as the color of this page.
     */
    public void setColor(Color color) {

        // We set the background to null first to make sure we will get
        // signal for our color to be set
        this.setBackground(null, null);

        // Must come after setBackground, which resets pageColor to white.
        this.pageColor = color;

        // After changing the page color we validate if there is no auto color
        // text
        for (PageElement element : this.pageElements.values()) {
            // Empty elements and non-caption elements are skipped.
            if (element != null && element.isEmpty() == false
                    && element instanceof BasicCaption) {
                ((BasicCaption) element).validateTextColor(color);
            }
        }
    }

    /**
     * Gets the color of the page page.
     * 
     * @return The color of this page.
     */
    public Color getColor() {

        if (this.pageColor != null) {

            // We have a color assign to this page so
            return this.pageColor;
        } else {

            // Return the default page color
            return DEFAULT_PAPER_COLOR;

        }
    }

    /**
     * Note: this method returns the color set by the user/selected by the user,
     * not the default one. For the default page color use #getColor()
     * 
     * @see #getColor()
     * @return color set by the user
     */
    Color getUserSelectedColor() {

        return this.pageColor;
    }

    /**
     * Null response means all layouts allowed
     * 
     * @return layouts allowed
     */
    public int[] getAllowedLayouts() {
        return this.layoutsAllowed;
    }

    /**
     * Use this method to know if this page use the actual layout in mirror
     * format<br>
     * ie: the page need to be display or printed mirror image
     * 
     * @return true if this page uses current layout in mirror mode
     */
    public boolean isMirrorLayout() {

        return isMirrorLayout(this.pageLayoutId.intValue());
    }

    public boolean isMirrorLayout(int layoutId) {

        // The book must be set and must know layoutId. A missing layout throws
        // NullPointerException on the next line.
        PageLayout layout = this.book.getPageLayout(layoutId);

        if (layout.isMirror()) {

            // Mirror layouts are mirrored only on odd page numbers.
            return isOddPage();
        } else {

            return false;
        }
    }

    /**
     * @return if page number is odd
     */
    public boolean isOddPage() {

        // Java's % keeps the sign, so -99 % 2 is -1 and a negative number never counts as odd.
        // Jacket and cover pages therefore count as even.
        return getPageNumber() % 2 == 1;
    }

    public static boolean isJacketPageNumber(int pageno) {

        // Inclusive on both ends: -100 and -95 match, -94 does not.
        return pageno >= JACKET_PAGE_OFFSET_NUMBER
                && pageno <= JACKET_PAGE_OFFSET_NUMBER + 5;
    }

    public static boolean isCustomCoverPageNumber(int pageno) {

        return pageno >= CUSTOM_COVER_PAGE_OFFSET_NUMBER
                && pageno <= CUSTOM_COVER_PAGE_OFFSET_NUMBER + 3;
    }

    /**
     * @return true if this page is a jacket page
     */
    public boolean isJacketPage() {

        int pageno = getPageNumber();

        return isJacketPageNumber(pageno);
    }

    /**
     * @return true if this page is a custom cover page
     */
    public boolean isCustomCoverPage() {

        int pageno = getPageNumber();

        return isCustomCoverPageNumber(pageno);
    }

    /**
     * Returns the number of photos available for use
     * 
     * @return the number of photos available for use
     */
    public int getPhotoCount() {

        int photoCount = 0;

        // Only photos with a file or in clipart mode count. Empty photo frames and other element
        // types do not.
        for (PageElement element : this.pageElements.values()) {

            if (element != null) {

                // Do we have a photo?
                if (element instanceof Photo) {

                    Photo photo = (Photo) element;

                    // Is this photo available for use?
                    if (photo.getFile() != null || photo.isClipartMode()) {

                        // At this point, we know that this is a photo available
                        // for use (it has a file associated with it or is clipart)
                        photoCount++;
                    }
                }
            }
        }

        return photoCount;
    }

    /**
     * Overrides the page number returned by getPageNumber(); -1 turns it off
     * 
     * @param number
     */
    public void setFakePageNumber(int number) {

        this.fakePageNumber = number;
    }

    public PhotoDecorator getPhotosDecorator() {

        return this.photosDecorator;
    }

    public void setPhotosDecorator(PhotoDecorator decorator) {

        this.photosDecorator = decorator;
    }

    public UUID getUUID() {

        return this.uuid;
    }

    public Map<String, String> getMetadata() {

        return this.metadata;
    }

    public boolean isSpine() {

        return false;
    }

}
