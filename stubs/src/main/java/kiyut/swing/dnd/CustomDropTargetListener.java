/*
 * Small working replacement for the kiyut drop target listener (kiyut.swing.dnd), written from
 * this project's callers: only the members the program uses.
 */
package kiyut.swing.dnd;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.swing.JComponent;

/**
 * Extra listener on a component's drop target that shows where a drop would go. The component's
 * state is saved when a drag enters, the insertion cue follows the pointer, and the state is
 * restored when the drag leaves or drops. Accepting the drop is left to the TransferHandler.
 */
public abstract class CustomDropTargetListener extends DropTargetAdapter {

    public CustomDropTargetListener() {
    }

    protected abstract void saveComponentState(JComponent comp);

    protected abstract void restoreComponentState(JComponent comp);

    protected abstract void updateInsertionLocation(JComponent comp, Point p);

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        JComponent comp = getComponent(dtde.getDropTargetContext().getComponent());
        if (comp != null) {
            saveComponentState(comp);
            updateInsertionLocation(comp, dtde.getLocation());
        }
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        JComponent comp = getComponent(dtde.getDropTargetContext().getComponent());
        if (comp != null) {
            updateInsertionLocation(comp, dtde.getLocation());
        }
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
        JComponent comp = getComponent(dte.getDropTargetContext().getComponent());
        if (comp != null) {
            restoreComponentState(comp);
        }
    }

    public void drop(DropTargetDropEvent dtde) {
        JComponent comp = getComponent(dtde.getDropTargetContext().getComponent());
        if (comp != null) {
            restoreComponentState(comp);
        }
    }

    private static JComponent getComponent(Component c) {
        return (c instanceof JComponent) ? (JComponent) c : null;
    }
}
