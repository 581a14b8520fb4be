/*
 * Sizes, selects layouts for and draws the five panels of a book's dust jacket. The Part enum
 * orders the panels back_flap, back, spine, front, front_flap, and its ordinals index the
 * JacketPage array that createEmptyJacket builds. That method derives each panel's width from the
 * book page width through getFlapWidth, getFrontBackWidth and getSpineWidth. Layout filtering
 * keeps jacket-friendly PageLayouts, and getDefaultLayout picks one per part by a name tag.
 * drawDecoration dispatches on Part to paint grey outlines of the neighbouring panels around a
 * given rectangle, mostly outside it.
 */
package com.ixvitec.bookdesigner.book;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

public class Jacket {
    /**
     * Divisor applied to the book page width in getFrontBackWidth; a page width of 1000 gives 982.
     */
    public static final double FRONT_BACK_WIDTH_RATIO_HACK = 1.018605982539001;
    
    // Ratio of book page width to flap width
    private static final double FLAP_WIDTH_RATIO_HACK = 3.02;

    /**
     * Constant order matters. Ordinals index the array from createEmptyJacket and pick entries
     * from the comma-separated resource strings, so reordering the constants changes both.
     */
    public static enum Part {
        back_flap, back, spine, front, front_flap;

        @Override
        public String toString() {
            int partOrdinal = ordinal();
            // The bundle is loaded on every call, and a missing bundle or key throws
            // MissingResourceException. Entries must follow constant order, and split does not
            // trim, so a space after a comma stays in the name.
            String[] partNames = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").
                    getString("jacket_parts_names").split(",");
            // If the string has fewer entries than there are constants, the later parts fall back
            // to their constant name, such as front_flap.
            if (partOrdinal >= 0 && partOrdinal < partNames.length) {
                return partNames[partOrdinal];
            }
            return super.toString();
        }

        public String toShortString() {
            int partOrdinal = ordinal();
            // Same lookup as toString, but on the short-name key, and with the same fallback.
            String[] partNames = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").
                    getString("jacket_parts_names_short").split(",");
            if (partOrdinal >= 0 && partOrdinal < partNames.length) {
                return partNames[partOrdinal];
            }
            return super.toString();
        }
    }

    /**
     * A layout name may hold several comma-separated tags. The first layout in array order with an
     * exact, case-sensitive tag match wins, and null is returned when none matches.
     */
    private static PageLayout getDefaultLayout(PageLayout[] layoutList, String name) {
        for (PageLayout layout : layoutList) {
            String layoutName = layout.getName();
            if (layoutName != null) {
                String[] names = layoutName.split(",");
                for (String n : names) {
                    if (n != null && n.equals(name)) {
                        return layout;
                    }
                }
            }
        }
        return null;
        
    }

    public static JacketPage[] createEmptyJacket(Book book, Collection<PageLayout> allPageLayouts) {
        // Hidden layouts are kept here, so a hidden layout can still serve as a default.
        PageLayout[] jacketLayouts = Jacket.extractJacketLayouts(allPageLayouts);

        PageLayout frontDefault = getDefaultLayout(jacketLayouts, "default_jacket_front");
        PageLayout backDefault = getDefaultLayout(jacketLayouts, "default_jacket_back");
        PageLayout frontFlapDefault = getDefaultLayout(jacketLayouts, "default_jacket_front_flap");
        PageLayout backFlapDefault = getDefaultLayout(jacketLayouts, "default_jacket_back_flap");
        // Each of the five names must match some layout, since the JacketPage constructor reads
        // the placeholder count of the layout it gets.
        PageLayout spineDefault = getDefaultLayout(jacketLayouts, "default_jacket_spine");

        // Example for a page width of 1000: the flaps are 331 wide, back and front 982, and the
        // spine 40, all at the book's height.
        int bookWidth = book.getDimension().getWidth();
        int bookHeight = book.getDimension().getHeight();
        // One slot per Part, filled by ordinal. The array therefore reads back_flap, back, spine,
        // front, front_flap, even though the spine page is built last.
        JacketPage[] pages = new JacketPage[Part.values().length];

        pages[Part.back_flap.ordinal()] = new JacketPage(book, backFlapDefault, Jacket.getFlapWidth(bookWidth), bookHeight, Part.back_flap, null);
        pages[Part.back.ordinal()] = new JacketPage(book, backDefault, Jacket.getFrontBackWidth(bookWidth), bookHeight, Part.back, null);
        pages[Part.front.ordinal()] = new JacketPage(book, frontDefault, Jacket.getFrontBackWidth(bookWidth), bookHeight, Part.front, null);
        pages[Part.front_flap.ordinal()] = new JacketPage(book, frontFlapDefault, Jacket.getFlapWidth(bookWidth), bookHeight, Part.front_flap, null);
        pages[Part.spine.ordinal()] = new JacketPage(book, spineDefault, Jacket.getSpineWidth(bookWidth), bookHeight, Part.spine, null);

        return pages;
    }

    /**
     * Rounds to the nearest int: 1000 / 3.02 = 331.1 gives 331.
     */
    public static int getFlapWidth(int bookPageWidth) {
        return (int) Math.round(bookPageWidth / FLAP_WIDTH_RATIO_HACK);
    }

    public static int getFrontBackWidth(int bookPageWidth) {
        return (int) Math.round(bookPageWidth / FRONT_BACK_WIDTH_RATIO_HACK);
    }

    /**
     * 1000 / 24.75 = 40.4 gives 40.
     */
    public static int getSpineWidth(int bookPageWidth) {
        return (int) Math.round(bookPageWidth / 24.75);
    }

    public static PageLayout[] extractJacketLayouts(Collection<PageLayout> allPageLayouts) {
        // Matches keep the input's iteration order; the list is sized for every layout qualifying.
        ArrayList<PageLayout> jacketLayoutList = new ArrayList<PageLayout>(allPageLayouts.size());
        PageLayout[] jacketLayouts;

        for (PageLayout pageLayout : allPageLayouts) {
            if (pageLayout.isJacketFriendly()) {
                jacketLayoutList.add(pageLayout);
            }
        }

        jacketLayouts = jacketLayoutList.toArray(new PageLayout[jacketLayoutList.size()]);

        return jacketLayouts;
    }

    public static PageLayout[] extractJacketLayouts(Collection<PageLayout> allPageLayouts, Part part) {
        ArrayList<PageLayout> jacketLayoutList = new ArrayList<PageLayout>(allPageLayouts.size());
        PageLayout[] jacketLayouts;

        for (PageLayout pageLayout : allPageLayouts) {
            // Unlike the one-argument overload, this drops hidden layouts and requires each layout
            // to suit the given part.
            if (!pageLayout.isHidden() && pageLayout.isJacketFriendly() && pageLayout.isCorrectForLocation(part)) {
                jacketLayoutList.add(pageLayout);
            }
        }

        jacketLayouts = jacketLayoutList.toArray(new PageLayout[jacketLayoutList.size()]);

        return jacketLayouts;
    }

    public static void drawDecoration(Graphics2D g2d, Rectangle rb, Part part) {
        // The antialiasing hint stays set on the caller's Graphics2D after return.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // A null part is drawn as the front.
        if (part == null || part == Part.front) {
            drawDecorationFront(g2d, rb);
        } else if (part == Part.back) {
            drawDecorationBack(g2d, rb);
        } else if (part == Part.front_flap) {
            drawDecorationFrontFlap(g2d, rb);
        } else if (part == Part.back_flap) {
            drawDecorationBackFlap(g2d, rb);
        } else if (part == Part.spine) {
            drawDecorationSpine(g2d, rb);
        }
    }

    /**
     * Paints a slanted top edge above rb and a one-unit strip down its right side. For width 500,
     * unit is 10 and width3 is 175. top1 then runs from the right corner up to 30 above rb.x + 20.
     * The strip spans rb.x + 500 to rb.x + 510 and stops 2 above rb's bottom.
     */
    private static void drawDecorationBack(Graphics2D g2d, Rectangle rb) {
        int unit = (int) (rb.width * 0.02);
        int width3 = (int) (rb.width * 0.35);

        //top
        Polygon top1 =
                new Polygon(
                new int[]{rb.x + rb.width, rb.x + rb.width + unit, rb.x + 2 * unit, rb.x + 2 * unit},
                new int[]{rb.y, rb.y - unit, rb.y - 3 * unit, rb.y},
                4
                );
        g2d.setPaint(Color.lightGray.darker());
        g2d.fillPolygon(top1);
        g2d.setPaint(Color.darkGray);
        g2d.drawPolygon(top1);
        // Painted after top1 in a lighter grey, so it covers the part of top1 between rb.x + 20
        // and rb.x + width3.
        Polygon top2 =
                new Polygon(
                new int[]{rb.x + width3, rb.x + width3, rb.x + 2 * unit, rb.x + 2 * unit},
                new int[]{rb.y, rb.y - unit, rb.y - 3 * unit, rb.y},
                4
                );
        g2d.setPaint(Color.lightGray);
        g2d.fillPolygon(top2);
        g2d.setPaint(Color.darkGray);
        g2d.drawPolygon(top2);
        Polygon top3 =
                new Polygon(
                new int[]{rb.x + width3 - 2 * unit, rb.x + width3 - 2 * unit, rb.x},
                new int[]{rb.y, rb.y - unit, rb.y},
                3
                );
        g2d.setPaint(Color.lightGray.darker());
        g2d.fillPolygon(top3);
        g2d.setPaint(Color.darkGray);
        g2d.drawPolygon(top3);

        //spine
        Polygon spine =
                new Polygon(
                new int[]{rb.x + rb.width, rb.x + rb.width + unit, rb.x + rb.width + unit, rb.x + rb.width},
                new int[]{rb.y, rb.y - unit, rb.y + rb.height - 2 - unit, rb.y + rb.height - 2},
                4
                );
        g2d.setPaint(Color.lightGray);
        g2d.fillPolygon(spine);
        g2d.setPaint(Color.darkGray);
        g2d.drawPolygon(spine);
    }

    /**
     * Mirror of drawDecorationBack. The top shapes grow from the left corner toward the right, and
     * the strip runs down the left side, from rb.x - unit to rb.x.
     */
    private static void drawDecorationFront(Graphics2D g2d, Rectangle rb) {
        int unit = (int) (rb.width * 0.02);
        int width3 = (int) (rb.width * 0.35);

        //top
        Polygon top1 =
                new Polygon(
                new int[]{rb.x, rb.x - unit, rb.x + rb.width - 2 * unit, rb.x + rb.width - 2 * unit},
                new int[]{rb.y, rb.y - unit, rb.y - 3 * unit, rb.y},
                4
                );
        g2d.setPaint(Color.lightGray.darker());
        g2d.fillPolygon(top1);
        g2d.setPaint(Color.darkGray);
        g2d.drawPolygon(top1);
        Polygon top2 =
                new Polygon(
                new int[]{rb.x + rb.width - width3, rb.x + rb.width - width3, rb.x + rb.width - 2 * unit, rb.x + rb.width - 2 * unit},
                new int[]{rb.y, rb.y - unit, rb.y - 3 * unit, rb.y},
                4
                );
        g2d.setPaint(Color.lightGray);
        g2d.fillPolygon(top2);
        g2d.setPaint(Color.darkGray);
        g2d.drawPolygon(top2);
        // For width 500 this triangle spans rb.x + 345 to rb.x + 500 and is one unit high.
        Polygon top3 =
                new Polygon(
                new int[]{rb.x + rb.width - width3 + 2 * unit, rb.x + rb.width - width3 + 2 * unit, rb.x + rb.width},
                new int[]{rb.y, rb.y - unit, rb.y},
                3
                );
        g2d.setPaint(Color.lightGray.darker());
        g2d.fillPolygon(top3);
        g2d.setPaint(Color.darkGray);
        g2d.drawPolygon(top3);

        // spine
        Polygon spine =
                new Polygon(
                new int[]{rb.x, rb.x - unit, rb.x - unit, rb.x},
                new int[]{rb.y, rb.y - unit, rb.y + rb.height - 2 - unit, rb.y + rb.height - 2},
                4
                );
        g2d.setPaint(Color.lightGray);
        g2d.fillPolygon(spine);
        g2d.setPaint(Color.darkGray);
        g2d.drawPolygon(spine);

    }

    /**
     * score is 2% of the flap width, truncated, so a flap under 50 wide gives score 0 and the fold
     * triangle collapses. For width 100, score is 2, frontwidth 302 and unit 6. The front
     * rectangle reaches right of rb by frontwidth, FLAP_WIDTH_RATIO_HACK flap widths.
     */
    private static void drawDecorationFrontFlap(Graphics2D g2d, Rectangle rb) {
        int score = (int) (rb.width * 0.02);
        int frontwidth = (int) (rb.width * FLAP_WIDTH_RATIO_HACK);
        int unit = (int) (rb.width * 0.02 * 3);

        //top fold
        Polygon top1 =
                new Polygon(
                new int[]{rb.x, rb.x + score, rb.x + score},
                new int[]{rb.y, rb.y - score, rb.y},
                3
                );
        g2d.setPaint(Color.lightGray.darker());
        g2d.fillPolygon(top1);
        g2d.setPaint(Color.darkGray);
        g2d.drawPolygon(top1);

        //front
        g2d.setPaint(Color.lightGray.darker());
        // Offset right and up by score, so the rectangle's top sits score above rb.
        g2d.fillRect(rb.x + score, rb.y - score, frontwidth, rb.height);
        g2d.setPaint(Color.darkGray);
        // The fold line drawn next sits unit left of this rectangle's right edge: rb.x + 298 for
        // width 100.
        g2d.drawRect(rb.x + score, rb.y - score, frontwidth, rb.height);

        //inner fold
        g2d.drawLine(rb.x + score + frontwidth - unit, rb.y - score, rb.x + score + frontwidth - unit, rb.y + rb.height - score);

        //back
        Polygon back =
                new Polygon(
                new int[]{rb.x + score + frontwidth, rb.x + score + frontwidth + rb.width, rb.x + score + frontwidth + rb.width, rb.x + score + frontwidth},
                new int[]{rb.y - score, rb.y - score + rb.width / 2, rb.y - score + rb.width / 2 + rb.height, rb.y - score + rb.height},
                4
                );
        // A parallelogram one flap wide, right of the front rectangle, whose right side drops by
        // half the flap width. For width 100 it spans rb.x + 304 to rb.x + 404 and drops 50.
        g2d.setPaint(Color.lightGray.darker());
        g2d.fillPolygon(back);
        g2d.setPaint(Color.darkGray);
        g2d.drawPolygon(back);
    }

    /**
     * Mirror of drawDecorationFrontFlap, anchored at rb's right edge. For width 100, score is 2,
     * unit 6 and frontwidth 302. The front rectangle then spans rb.x - 204 to rb.x + 98, and the
     * fold sits at rb.x - 198.
     */
    private static void drawDecorationBackFlap(Graphics2D g2d, Rectangle rb) {
        int score = (int) (rb.width * 0.02);
        int unit = (int) (rb.width * 0.02 * 3);
        int frontwidth = (int) (rb.width * FLAP_WIDTH_RATIO_HACK);

        //top fold
        Polygon top1 =
                new Polygon(
                new int[]{rb.x + rb.width, rb.x + rb.width - score, rb.x + rb.width - score},
                new int[]{rb.y, rb.y - score, rb.y},
                3
                );
        g2d.setPaint(Color.lightGray.darker());
        g2d.fillPolygon(top1);
        g2d.setPaint(Color.darkGray);
        g2d.drawPolygon(top1);

        //front
        g2d.setPaint(Color.lightGray.darker());
        g2d.fillRect(rb.x - score - frontwidth + rb.width, rb.y - score, frontwidth, rb.height);
        g2d.setPaint(Color.darkGray);
        g2d.drawRect(rb.x - score - frontwidth + rb.width, rb.y - score, frontwidth, rb.height);

        //inner fold
        g2d.drawLine(rb.x - score - frontwidth + unit + rb.width, rb.y - score, rb.x - score - frontwidth + unit + rb.width, rb.y + rb.height - score);

        //back
        Polygon back =
                new Polygon(
                new int[]{rb.x - score - frontwidth + rb.width, rb.x - score - frontwidth + rb.width - rb.width / 2, rb.x - score - frontwidth + rb.width - rb.width / 2, rb.x - score - frontwidth + rb.width},
                new int[]{rb.y - score, rb.y - score + rb.width / 6, rb.y - score + rb.width / 6 + rb.height, rb.y - score + rb.height},
                4
                );
        // Unlike the front flap, this polygon extends half a flap width to the left and drops only
        // width / 6. For width 100 that is from rb.x - 204 to rb.x - 254, with a drop of 16.
        g2d.setPaint(Color.lightGray.darker());
        g2d.fillPolygon(back);
        g2d.setPaint(Color.darkGray);
        g2d.drawPolygon(back);
    }

    /**
     * Paints the back and front panels on either side of the spine rectangle, each rising by half
     * the spine width at its outer end, with a flap triangle at each far end. For spine width 40,
     * yunit is 20, each panel is 960 wide and each flap 160. The front therefore spans rb.x + 40
     * to rb.x + 1000.
     */
    private static void drawDecorationSpine(Graphics2D g2d, Rectangle rb) {
        int yunit = (int) (rb.width * 0.5);
        int frontwidth = rb.width * 24;
        int flapwidth = rb.width * 4;

        //front flap
        Polygon frontflap =
                new Polygon(
                new int[]{rb.x + rb.width + frontwidth, rb.x + rb.width + frontwidth - flapwidth, rb.x + rb.width + frontwidth - flapwidth},
                new int[]{rb.y - yunit, rb.y - yunit, rb.y + yunit},
                3
                );
        // The flaps are painted first, so the panels drawn after them cover the parts of the
        // triangles that overlap a panel.
        g2d.setPaint(Color.lightGray);
        g2d.fillPolygon(frontflap);
        g2d.setPaint(Color.darkGray);
        g2d.drawPolygon(frontflap);

        //back flap
        Polygon backflap =
                new Polygon(
                new int[]{rb.x - frontwidth, rb.x - frontwidth + flapwidth, rb.x - frontwidth + flapwidth},
                new int[]{rb.y - yunit, rb.y - yunit, rb.y + yunit},
                3
                );
        g2d.setPaint(Color.lightGray);
        g2d.fillPolygon(backflap);
        g2d.setPaint(Color.darkGray);
        g2d.drawPolygon(backflap);

        //front
        Polygon front =
                new Polygon(
                new int[]{rb.x + rb.width, rb.x + rb.width + frontwidth, rb.x + rb.width + frontwidth, rb.x + rb.width},
                new int[]{rb.y, rb.y - yunit, rb.y - yunit + rb.height, rb.y + rb.height},
                4
                );
        g2d.setPaint(Color.lightGray.darker());
        g2d.fillPolygon(front);
        g2d.setPaint(Color.darkGray);
        g2d.drawPolygon(front);

        //back
        Polygon back =
                new Polygon(
                new int[]{rb.x, rb.x - frontwidth, rb.x - frontwidth, rb.x},
                new int[]{rb.y, rb.y - yunit, rb.y - yunit + rb.height, rb.y + rb.height},
                4
                );
        g2d.setPaint(Color.lightGray.darker());
        g2d.fillPolygon(back);
        g2d.setPaint(Color.darkGray);
        g2d.drawPolygon(back);
    }

}
