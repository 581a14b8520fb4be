/*
 * Keeps one flat list of TextHistory entries for the whole book and keeps their page numbers in
 * step when pages are inserted or deleted. Entries are found by page and by exact text match.
 * Adding a text that already exists on that page only adds another layout to the existing entry;
 * otherwise it creates a new entry. The shift and remove-page methods must run whenever the page
 * structure changes, or page lookups miss entries.
 */
package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;

public class TextHistoryManager {
    private ArrayList<TextHistory> textHistoryList = new ArrayList<TextHistory>();

    /**
     * Inserting a page at fromPageNumber moves every entry on that page or later up by one. For
     * example, with fromPageNumber 4, entries on pages 3 and 5 become 3 and 6.
     */
    protected void shiftTextHistoryUp(int fromPageNumber) {
	for (TextHistory item : textHistoryList) {
	    if (item.getPageno() >= fromPageNumber)
		item.setPageno(item.getPageno() + 1);
	}
    }

    protected void removeTextHistoryPage(int pageNumber) {
	// Deleting goes through the iterator so removal during traversal doesn't throw
	// ConcurrentModificationException. The second loop then closes the gap: deleting page 2 moves
	// an entry on page 5 to page 4.
	Iterator<TextHistory> it = textHistoryList.iterator();
	while (it.hasNext()) {
	    if (it.next().getPageno() == pageNumber) {
		it.remove();
	    }
	}

	for (TextHistory item : textHistoryList) {
	    if (item.getPageno() > pageNumber) {
		item.setPageno(item.getPageno() - 1);
	    }
	}
    }

    protected ArrayList<TextHistory> getTextHistory(int pageNumber) {
	ArrayList<TextHistory> list = new ArrayList<TextHistory>();
	for (TextHistory item : textHistoryList) {
	    if (item.getPageno() == pageNumber) {
		list.add(item);
	    }
	}
	return list;
    }

    protected void removeTextHistory(String text, int pageNumber, int layoutid) {
	for (TextHistory item : textHistoryList) {
	    if (item.getPageno() != pageNumber)
		continue;
	    String itemText = item.getText();
	    // A null stored text never matches, and only the first matching entry on the page loses
	    // the layout.
	    if (itemText != null && itemText.equals(text)) {
		item.removeLayoutInfo(layoutid);
		break;
	    }
	}
    }

    protected void removeTextHistory(String text, int pageNumber) {
	for (TextHistory item : textHistoryList) {
	    if (item.getPageno() != pageNumber)
		continue;
	    String itemText = item.getText();
	    if (itemText != null && itemText.equals(text)) {
		// Removing inside the for-each is followed at once by break, which ends the loop before
		// the iterator's next step would see the changed list.
		textHistoryList.remove(item);
		Utilities.print("Text History - removed text from page no " + pageNumber);
		break;
	    }
	}
    }

    protected TextHistory getTextHistory(String text, int pageNumber) {
	for (TextHistory item : textHistoryList) {
	    if (item.getPageno() == pageNumber) {
		String itemText = item.getText();
		if (itemText != null && itemText.equals(text)) {
		    return item;
		}
	    }
	}
	return null;
    }

    /*
     * register an entry, if the text doesn't exist on that page already
     */
    protected void addTextHistory(String text, TextAttr textAttr, int pageNumber, int pageLayoutId, int elementId) {
	TextHistory item = getTextHistory(text, pageNumber);
	if (item != null) {
	    item.addLayoutInfo(pageLayoutId, elementId, null);
	} else {
	    // A null text is never stored, since the text comparison could never find it again.
	    if (text != null)
		textHistoryList.add(new TextHistory(text, textAttr, pageNumber, pageLayoutId, elementId, null));
	}
    }

    protected void clearAllEntries() {
	textHistoryList.clear();
    }

    protected TextHistoryManager() {
    }

}
