/*
 * Records one text placed on a page, with its attributes, its page number and the layouts it
 * appears in. Layout entries are keyed by layout id within this entry's current page. Adding a
 * known layout id only updates its element id. The manager moves pageno as pages are inserted or
 * deleted, and lookups for any other page find nothing.
 */
package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.util.Utilities;

import java.util.ArrayList;

public class TextHistory {

    public class LayoutInfo {
	public int layoutid;
	public int elementid;
	public String[] photos;

	public LayoutInfo(int layoutid, int elementid, String[] photos) {
	    super();
	    this.layoutid = layoutid;
	    this.elementid = elementid;
	    this.photos = photos;
	}
    }

    private String text;
    private TextAttr textAttr;
    private int pageno;
    private ArrayList<LayoutInfo> layoutInfo;

    public TextHistory(String text, TextAttr textAttr, int pageno, int layoutid, int elementid, String[] photos) {
	super();
	this.text = text;
	this.textAttr = textAttr;
	this.pageno = pageno;
	layoutInfo = new ArrayList<LayoutInfo>();
	this.addLayoutInfo(layoutid, elementid, photos);
    }

    public String getText() {
	return text;
    }

    public TextAttr getTextAttr() {
	return textAttr;
    }

    public void updateText(String text, TextAttr textAttr) {
	this.text = text;
	this.textAttr = textAttr;
    }

    public int getPageno() {
	return pageno;
    }

    public void setPageno(int pageno) {
	this.pageno = pageno;
    }

    public void addLayoutInfo(int layoutid, int elementid, String[] photos) {
	// The lookup passes this entry's own pageno, so the page check always passes and only the
	// layout id decides. On a match the stored photos are kept and only elementid changes.
	LayoutInfo old = getLayoutInfo(pageno, layoutid);
	if (old == null) {
	    layoutInfo.add(new LayoutInfo(layoutid, elementid, photos));
	} else {
	    old.elementid=elementid;
	}
    }

    public void removeLayoutInfo(int layoutid) {
	LayoutInfo old = getLayoutInfo(pageno, layoutid);
	if (old != null) {
	    layoutInfo.remove(old);
	    Utilities.print("Text History - removed layout");
	}
    }

    /**
     * Returns null whenever pageno differs from this entry's page, so a caller holding an old page
     * number never gets a match.
     */
    public LayoutInfo getLayoutInfo(int pageno, int layoutid) {
	if (pageno != this.pageno)
	    return null;
	for (LayoutInfo layout : layoutInfo) {
	    if (layout.layoutid == layoutid)
		return layout;
	}
	return null;
    }

}
