/*
 * Models one panel of a dust jacket as a Page that remembers its Jacket.Part. A page can be built
 * from a PageLayout with the book attached, from saved field values, or as a scaled copy of
 * another jacket page. Each constructor turns off layout changes for the spine once the superclass
 * is initialised. Static helpers extract a page count from an invoice number and decide whether
 * that count needs an oversized jacket.
 */
package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.enums.EnumBorder;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.plugins.Decorator;

import java.awt.Color;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public class JacketPage extends Page {
    /**
     * Threshold for isOverSizedJacket(int) when spinetest.width is unset: 59 gives false, 60 gives
     * true.
     */
    public static final int OVERSIZED_JACKET_PAGE_COUNT = 60;
    /**
     * Set once per page; only the spine value is treated specially, by isSpine and the
     * layout-change lock.
     */
    private final Jacket.Part part;

    public JacketPage(Book book, PageLayout pagelayout, int width, int height, Jacket.Part part, Map<String, String> metadata) 
            throws IndexOutOfBoundsException {
        // pagelayout must be non-null, because it is read here before any field is assigned.
        super(width, height, pagelayout.getPlaceHolderCount(), metadata);
        this.part = part;

        // A new page takes the layout's id and the default paper colour, and starts with
        // background, allowed layouts and photo border null.
        pageLayoutId = pagelayout.getId();
        pageColor = DEFAULT_PAPER_COLOR;
        pageBackground = null;
        layoutsAllowed = null;
        photosBorder = null;

        // This runs after super, so the spine's flag ends up false whatever the superclass
        // defaulted to.
        if (part == Jacket.Part.spine) {
            setLayoutChangesAllowed(false);
        }

        fillWithDropInPageElements(pagelayout);
        assignPlaceHoldersToPageElements(pagelayout);
        setBook(book);
    }

    public JacketPage(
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
            final Jacket.Part part,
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

        // A stored spine page loses any true layoutChangesAllowed passed in.
        if (part == Jacket.Part.spine) {
            setLayoutChangesAllowed(false);
        }
    }

    public JacketPage(Book book, JacketPage srcpage, double scale) {
        super(book, srcpage, scale);
        // The copy keeps the source's part; scaling happens only in the superclass constructor.
        part = srcpage.part;
        if (part == Jacket.Part.spine) {
            setLayoutChangesAllowed(false);
        }
    }

    public Jacket.Part getPart() {
        return part;
    }

    public boolean isOverSizedJacket() {
        // Needs the inherited book to be set. The first and third constructors supply it, but the
        // second does not.
        return isOverSizedJacket(book.getPageCount());
    }

    /**
     * Returns the pagecount embedded in the invoicenr.
     *
     * @param invoiceNumber
     *          The invoice number, whose last three characters hold the pagecount.
     * @return the pagecount, or -1 if it cannot be read.
     */
    public static int getPageCountFromInvoiceNumber(String invoiceNumber) {
        int pageCount = -1;
        // Examples: "A0123" gives 123, and "Q+75" gives 75 because parseInt accepts a sign. "77"
        // is too short and gives -1, and "INVabc" fails to parse and gives -1.
        if (invoiceNumber != null && invoiceNumber.length() >= 3) {
            String pageCountStr = invoiceNumber.substring(invoiceNumber.length() - 3);
            try {
                pageCount = Integer.parseInt(pageCountStr);
            } catch (Exception ignored) {
            }
        }
        return pageCount;
    }

    public static boolean isOverSizedJacket(int pageCount) {
        // When spinetest.width is set it decides alone: "2" means oversized and any other value
        // means not. The value is printed on each call.
        String SPINE_WIDTH = System.getProperty("spinetest.width");
        if (SPINE_WIDTH != null) {
            System.out.println("********************** Spine Test !!!! SPINE_WIDTH = " + SPINE_WIDTH);
            return (SPINE_WIDTH.equals("2")) ? true : false;
        } else {
            return pageCount >= OVERSIZED_JACKET_PAGE_COUNT;
        }
    }

    @Override
    public boolean isSpine() {
        return (part == Jacket.Part.spine);
    }
}
