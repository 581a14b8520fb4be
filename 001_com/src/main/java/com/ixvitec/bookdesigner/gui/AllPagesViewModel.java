package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.book.Book;

import javax.swing.AbstractListModel;

/**
 * The spreads of a book for the all-pages view: entry i is the spread whose left page is 2*i
 * (0 is the open front cover with page 1). With 20 pages there are 11 spreads, 0 to 20.
 */
@SuppressWarnings("serial")
public class AllPagesViewModel extends AbstractListModel<Integer> {

    private final Book book;

    public AllPagesViewModel(Book book) {
        this.book = book;
    }

    public int getSize() {
        return (book == null) ? 0 : book.getPageCount() / 2 + 1;
    }

    public Integer getElementAt(int index) {
        return getLeftPageNo(index);
    }

    public Integer getLeftPageNo(int index) {
        return Integer.valueOf(index * 2);
    }

    /**
     * Tells the view that the spread holding the page changed; null means every spread.
     */
    public void updatePage(Integer pageno) {
        if (pageno == null) {
            refresh();
            return;
        }
        int index = pageno.intValue() / 2;
        if (pageno.intValue() >= 0 && index < getSize()) {
            fireContentsChanged(this, index, index);
        }
    }

    /**
     * Pages were added, removed or moved: (-1, -1) makes the view rebuild all its cells.
     */
    public void refresh() {
        fireContentsChanged(this, -1, -1);
    }
}
