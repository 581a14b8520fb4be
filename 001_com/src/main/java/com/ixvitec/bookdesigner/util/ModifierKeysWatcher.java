/*
 * Tracks whether Ctrl, Alt and Shift are held by binding press and release keystrokes on a
 * component's input map to actions that set static flags. The accessors report those flags. They
 * stay false until setup has been called on some component and a key event has reached it. Because
 * the bindings use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, they fire only while focus is inside that
 * component's hierarchy. Every component passed to setup writes the same shared flags.
 */
package com.ixvitec.bookdesigner.util;

import com.ixvitec.util.Log;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

public class ModifierKeysWatcher {

    private static Logger logger = Log.getLogger();
    /**
     * Written only by the key-binding actions, which Swing runs on the event dispatch thread.
     */
    private static boolean ctrlDown;
    private static boolean altDown;
    private static boolean shiftDown;

    /**
     * Private so the class is used only through its static members.
     */
    private ModifierKeysWatcher() {
    }

    public static void setup(JComponent rootPane) {
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // A key's own press event already carries its modifier mask, so the pressed stroke
        // includes that mask. The release event has it cleared, so the released stroke uses 0.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, KeyEvent.CTRL_DOWN_MASK, false), "ctrl_pressed");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, 0, true), "ctrl_released");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, KeyEvent.ALT_DOWN_MASK, false), "alt_pressed");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, 0, true), "alt_released");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, KeyEvent.SHIFT_DOWN_MASK, false), "shift_pressed");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0, true), "shift_released");

        ActionMap actionMap = rootPane.getActionMap();
        actionMap.put("ctrl_pressed", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                ctrlDown = true;
                logger.trace("ctrl_pressed");
            }
        });
        actionMap.put("ctrl_released", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                ctrlDown = false;
                logger.trace("ctrl_released");
            }
        });
        actionMap.put("alt_pressed", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                altDown = true;
                logger.trace("alt_pressed");
            }
        });
        actionMap.put("alt_released", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                altDown = false;
                logger.trace("alt_released");
            }
        });
        actionMap.put("shift_pressed", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                shiftDown = true;
                logger.trace("shift_pressed");
            }
        });
        actionMap.put("shift_released", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                shiftDown = false;
                logger.trace("shift_released");
            }
        });

    }

    /**
     * Returns the last recorded state. If the key is released while focus is outside the bound
     * component, no release action runs and this stays true.
     */
    public static boolean isCtrlDown() {
        return ctrlDown;
    }

    public static boolean isAltDown() {
        return altDown;
    }

    public static boolean isShiftDown() {
        return shiftDown;
    }
}
