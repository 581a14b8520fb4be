/*
 * Small working replacement for the kiyut shell list view (kiyut.swing.shell.shelllistview),
 * written from this project's callers: only the members the program uses.
 */
package kiyut.swing.shell.shelllistview;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;

/**
 * Selection of a list model's entries that can be read and restored as a whole.
 */
public class ShellListViewSelectionModel extends DefaultListSelectionModel {

    protected final ListModel<?> dataModel;

    public ShellListViewSelectionModel(ListModel<?> dataModel) {
        this.dataModel = dataModel;
    }

    /** The selected indices in ascending order (empty when nothing is selected). */
    public int[] getSelectedIndices() {
        int min = getMinSelectionIndex();
        int max = getMaxSelectionIndex();
        if (min < 0) {
            return new int[0];
        }
        int[] buffer = new int[max - min + 1];
        int n = 0;
        for (int i = min; i <= max; i++) {
            if (isSelectedIndex(i)) {
                buffer[n++] = i;
            }
        }
        int[] indices = new int[n];
        System.arraycopy(buffer, 0, indices, 0, n);
        return indices;
    }

    /**
     * Replaces the selection with the given indices, in one change event. Indices outside the
     * model are skipped; null clears the selection.
     */
    public void setSelectedIndices(int[] indices) {
        setValueIsAdjusting(true);
        try {
            clearSelection();
            if (indices != null) {
                for (int index : indices) {
                    if (index >= 0 && (dataModel == null || index < dataModel.getSize())) {
                        addSelectionInterval(index, index);
                    }
                }
            }
        } finally {
            setValueIsAdjusting(false);
        }
    }
}
