/*
 * Small working replacement for the kiyut shell list view (kiyut.swing.shell.shelllistview),
 * written from this project's callers: only the members the program uses.
 */
package kiyut.swing.shell.shelllistview;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.filechooser.FileSystemView;

/**
 * A list model of files. Subclasses fill data and fire the matching events.
 */
public class ShellListViewModel extends AbstractListModel<Object> {

    protected List<File> data = new ArrayList<File>();

    private final FileSystemView fileSystemView = FileSystemView.getFileSystemView();

    public ShellListViewModel() {
    }

    public int getSize() {
        return data.size();
    }

    public Object getElementAt(int index) {
        return data.get(index);
    }

    public File getFile(int index) {
        return data.get(index);
    }

    public FileSystemView getFileSystemView() {
        return fileSystemView;
    }

    /** Index of the file (by equals), or -1. */
    public int indexOf(Object file) {
        return data.indexOf(file);
    }

    /** Removes the entry and tells the listeners. */
    public Object remove(int index) {
        File file = data.remove(index);
        fireIntervalRemoved(index, index);
        return file;
    }

    /**
     * Tells the views that the whole content may have changed, so they rebuild.
     */
    public synchronized void refresh() {
        fireContentsChanged(-1, -1);
    }

    protected void fireIntervalAdded(int index0, int index1) {
        fireIntervalAdded(this, index0, index1);
    }

    protected void fireIntervalRemoved(int index0, int index1) {
        fireIntervalRemoved(this, index0, index1);
    }

    protected void fireContentsChanged(int index0, int index1) {
        fireContentsChanged(this, index0, index1);
    }
}
