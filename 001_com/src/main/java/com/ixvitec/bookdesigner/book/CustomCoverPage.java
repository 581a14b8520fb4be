/*
 * Represents one page of a custom cover as a Page tagged with the CustomCover.Part it occupies. A
 * page can be built from a PageLayout with the book attached, from stored field values, or as a
 * scaled copy of another cover page. Each path turns off layout changes for a spine page after the
 * superclass is set up. Static helpers read a page count from an invoice number and decide whether
 * a page count makes the cover oversized.
 */
package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.enums.EnumBorder;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.plugins.Decorator;

import java.awt.Color;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public class CustomCoverPage extends Page {
    /**
     * Threshold used by isOverSized(int) when no spinetest.width property is set: 59 pages gives
     * false, 60 gives true.
     */
    public static final int OVERSIZED_JACKET_PAGE_COUNT = 60;

    /**
     * Fixed at construction; only the spine value changes behaviour here, through isSpine and the
     * layout-change lock.
     */
    private final CustomCover.Part part;

    public CustomCoverPage(Book book, PageLayout pagelayout, int width, int height, CustomCover.Part part, Map<String, String> metadata)
            throws IndexOutOfBoundsException {
        // pagelayout is dereferenced before any field is set, so it must be non-null; its
        // placeholder count goes to the superclass.
        super(width, height, pagelayout.getPlaceHolderCount(), metadata);
        this.part = part;

        // A fresh page takes the layout's id and the default paper colour, and starts with no
        // background, no allowed-layout list and no photo border.
        pageLayoutId = pagelayout.getId();
        pageColor = DEFAULT_PAPER_COLOR;
        pageBackground = null;
        layoutsAllowed = null;
        photosBorder = null;

        // This runs after super, so a spine page ends up locked whatever the superclass defaulted
        // to.
        if (part == CustomCover.Part.spine) {
            setLayoutChangesAllowed(false);
        }

        fillWithDropInPageElements(pagelayout);
        assignPlaceHoldersToPageElements(pagelayout);
        setBook(book);
    }

    public CustomCoverPage(
            final int pageLayoutId,
            Collection<PageElement> page_elements,
            final int width, final int height,
            final Color pageColor,
            final int[] layoutsAllowed,
            final String background,
            ImageBackgroundType pageBackgroundType,
            EnumBorder photosBorder,
            Decorator photoDecorator,
            final EnumPageShadow shadowStyle,
            final CustomCover.Part part,
            UUID uuid,
            Map<String, String> metadata,
            boolean layoutChangesAllowed) throws IllegalArgumentException {

        super(pageLayoutId,
                page_elements,
                width, height,
                pageColor,
                layoutsAllowed,
                background,
                pageBackgroundType,
                photosBorder,
                photoDecorator,
                shadowStyle,
                uuid,
                metadata,
                layoutChangesAllowed);

        this.part = part;

        // Overrides the layoutChangesAllowed argument: a stored spine page passed true still ends
        // up false.
        if (part == CustomCover.Part.spine) {
            setLayoutChangesAllowed(false);
        }
    }

    public CustomCoverPage(Book book, CustomCoverPage srcpage, double scale) {
        super(book, srcpage, scale);
        // The copy keeps the source page's part; scale is used only by the superclass constructor.
        part = srcpage.part;
        if (part == CustomCover.Part.spine) {
            setLayoutChangesAllowed(false);
        }
    }

    public CustomCover.Part getPart() {
        return part;
    }

    public boolean isOverSized() {
        // Dereferences the inherited book, so a book must be attached. The first and third
        // constructors attach one, but the second does not.
        return isOverSized(book.getPageCount());
    }

    /**
     * Returns the pagecount embedded in the invoicenr.
     * @param invoiceNumber
     *   The invoice number, whose last three characters hold the pagecount.
     * @return the pagecount, or -1 if it cannot be read.
     */
    public static int getPageCountFromInvoiceNumber(String invoiceNumber) {
        int pageCount = -1;
        // Examples: "INV060" gives 60, and "X-12" gives -12 because parseInt accepts a sign. "AB"
        // is too short and gives -1, and "ABCxyz" fails to parse and gives -1.
        if (invoiceNumber != null && invoiceNumber.length() >= 3) {
            String pageCountStr = invoiceNumber.substring(invoiceNumber.length() - 3);
            try {
                pageCount = Integer.parseInt(pageCountStr);
            } catch (Exception ignored) {
            }
        }
        return pageCount;
    }

    public static boolean isOverSized(int pageCount) {
        // A set spinetest.width system property overrides the page count. Only the value "2" gives
        // true, any other value gives false, and each call prints the value to standard output.
        String SPINE_WIDTH = System.getProperty("spinetest.width");
        if(SPINE_WIDTH != null) {
            System.out.println("********************** Spine Test !!!! SPINE_WIDTH = " + SPINE_WIDTH);
            return (SPINE_WIDTH.equals("2")) ? true : false;
        } else {
            return pageCount >= OVERSIZED_JACKET_PAGE_COUNT;
        }
    }

    @Override
    public boolean isSpine() {
        return (part == CustomCover.Part.spine);
    }
}
