/*
 * Small working replacement for the kiyut drag gesture recognizer (kiyut.swing.dnd), written from
 * this project's callers: only the members the program uses.
 */
package kiyut.swing.dnd;

import java.awt.dnd.DragSource;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;

/**
 * Added as mouse and mouse motion listener of a component. A press where a drag is possible arms
 * it; moving past the platform drag threshold then starts the drag through the component's
 * TransferHandler, with the press as the drag origin.
 */
public class CustomDragGestureRecognizer extends MouseInputAdapter {

    private MouseEvent armedEvent;

    public CustomDragGestureRecognizer() {
    }

    /**
     * A drag needs a left button press on a JComponent that has a TransferHandler.
     */
    protected boolean isDragPossible(MouseEvent e) {
        Object source = e.getSource();
        return SwingUtilities.isLeftMouseButton(e) && source instanceof JComponent
                && ((JComponent) source).getTransferHandler() != null;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        armedEvent = isDragPossible(e) ? e : null;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        armedEvent = null;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (armedEvent == null) {
            return;
        }
        int threshold = DragSource.getDragThreshold();
        if (Math.abs(e.getX() - armedEvent.getX()) > threshold || Math.abs(e.getY() - armedEvent.getY()) > threshold) {
            JComponent c = (JComponent) armedEvent.getSource();
            TransferHandler handler = c.getTransferHandler();
            int action = getDragAction(handler.getSourceActions(c), e);
            if (action != TransferHandler.NONE) {
                e.consume();
                handler.exportAsDrag(c, armedEvent, action);
            }
            armedEvent = null;
        }
    }

    /** Ctrl asks for a copy, otherwise a move is preferred when the source allows it. */
    private static int getDragAction(int sourceActions, MouseEvent e) {
        boolean copyWanted = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
        if (copyWanted && (sourceActions & TransferHandler.COPY) != 0) {
            return TransferHandler.COPY;
        }
        if ((sourceActions & TransferHandler.MOVE) != 0) {
            return TransferHandler.MOVE;
        }
        return sourceActions & TransferHandler.COPY;
    }
}
