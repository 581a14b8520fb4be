package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;

/**
 * Shows one page of the book (1 to the page count) in a PagePane sized to the page's
 * width/height ratio and centred with a margin on each side.
 */
@SuppressWarnings("serial")
public class SinglePageView extends JPanel {

    public static final int PAGE_MARGIN = 25;

    private Book book;
    private final PagePane pagePane;
    private int pageNo = 1;

    public SinglePageView() {
        pagePane = new PagePane(Color.WHITE, true);
        // no layout manager: fitPage places the pane
        setLayout(null);
        add(pagePane);
        setOpaque(false);

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // the page elements were laid out for the old size
                if (fitPage() && pagePane.getPage() != null) {
                    pagePane.setPage(pagePane.getPage());
                }
            }
        });
    }

    public void setBook(Book book) {
        if (this.book != book) {
            this.book = book;
            pageNo = 1;
        }
    }

    /**
     * Shows the page, clamped to 1..page count; returns the page shown. Without a book or pages
     * the pane is hidden.
     */
    public int showPage(int pageno) {
        if (book == null || book.getPageCount() < 1) {
            pagePane.setVisible(false);
            return pageNo;
        }
        pageNo = Math.max(1, Math.min(pageno, book.getPageCount()));
        pagePane.setVisible(true);
        fitPage();
        if (pagePane.getWidth() == 0) {
            Utilities.print("*** SinglePageView - can't display page because size(0,0) ***");
        }
        pagePane.setPage(book.getPage(pageNo));
        repaint();
        return pageNo;
    }

    /**
     * Redraws the page if it is the one shown; false otherwise.
     */
    public boolean updatePage(Integer pageno, boolean animateTransition) {
        if (book == null || pageno == null || pageno.intValue() != pageNo || pageNo > book.getPageCount()) {
            return false;
        }
        return pagePane.updatePage(book.getPage(pageNo), animateTransition);
    }

    public int getCurrentPageNo() {
        return pageNo;
    }

    public int goToNextPage() {
        if (book != null && pageNo + 1 <= book.getPageCount()) {
            showPage(pageNo + 1);
        }
        return pageNo;
    }

    public int goToPreviousPage() {
        if (book != null && pageNo - 1 >= 1) {
            showPage(pageNo - 1);
        }
        return pageNo;
    }

    /**
     * Gives the pane the largest rectangle of the page's ratio inside the view minus the margins,
     * centred. Returns true when its bounds changed.
     */
    private boolean fitPage() {
        if (book == null || pageNo > book.getPageCount()) {
            return false;
        }
        Page page = book.getPage(pageNo);
        if (page == null || page.getWidth() <= 0 || page.getHeight() <= 0) {
            return false;
        }
        double ratio = (double) page.getWidth() / page.getHeight();
        int w = getWidth() - 2 * PAGE_MARGIN;
        int h = getHeight() - 2 * PAGE_MARGIN;
        if (w <= 0 || h <= 0) {
            return false;
        }
        double pageWidth = w;
        double pageHeight = w / ratio;
        if (pageHeight > h) {
            pageHeight = h;
            pageWidth = h * ratio;
        }
        int x = (int) ((getWidth() - pageWidth) / 2);
        int y = (int) ((getHeight() - pageHeight) / 2);
        if (pagePane.getX() == x && pagePane.getY() == y
                && pagePane.getWidth() == (int) pageWidth && pagePane.getHeight() == (int) pageHeight) {
            return false;
        }
        pagePane.setBounds(x, y, (int) pageWidth, (int) pageHeight);
        return true;
    }
}
