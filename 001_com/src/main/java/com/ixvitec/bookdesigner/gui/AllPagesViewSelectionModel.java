package com.ixvitec.bookdesigner.gui;

import kiyut.swing.shell.shelllistview.ShellListViewSelectionModel;

/**
 * Selection of spreads in the all-pages view; indices past the book's last spread are never
 * restored. The drop listener saves and restores it as a whole.
 */
@SuppressWarnings("serial")
public class AllPagesViewSelectionModel extends ShellListViewSelectionModel {

    public AllPagesViewSelectionModel(AllPagesViewModel dataModel) {
        super(dataModel);
    }
}
