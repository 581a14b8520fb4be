/*
 * Immutable pair of a page view type and the page number it refers to.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.enums.EnumPageView;

public class PageViewInfo {
    public final EnumPageView pageViewType;
    public final int pageno;
    public PageViewInfo(EnumPageView pageViewType, int pageno) {
        this.pageViewType = pageViewType;
        this.pageno = pageno;
    }
}
