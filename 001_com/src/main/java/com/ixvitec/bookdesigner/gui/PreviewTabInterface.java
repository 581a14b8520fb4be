/*
 * Preview tab contract: supplies its panel and shows a book from a left page.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.book.Book;

import javax.swing.JPanel;

public interface PreviewTabInterface {

	public JPanel getPanel();
	public void show(Book book, int currentLeftPage);
}
