/*
 * Small working replacement for the kiyut shell list view (kiyut.swing.shell.shelllistview),
 * written from this project's callers: only the members the program uses.
 */
package kiyut.swing.shell.shelllistview;

import javax.swing.ListSelectionModel;

/**
 * A component that shows the entries of a view model with a selection.
 */
public interface ViewComponent {

    ShellListViewModel getViewModel();

    ListSelectionModel getSelectionModel();
}
