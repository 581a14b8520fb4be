package com.ixvitec.bookdesigner.gui;

/**
 * The two page view drawn inside each cell of the all-pages view. PagePane recognises it as its
 * parent and then shows no photo or background toolbars, so the cells are for viewing and
 * reordering only.
 */
@SuppressWarnings("serial")
public class TwoPageViewAllPages extends TwoPageView {

    public TwoPageViewAllPages() {
        super();
    }
}
