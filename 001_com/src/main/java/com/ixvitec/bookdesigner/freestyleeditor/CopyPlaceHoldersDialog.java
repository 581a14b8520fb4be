/*
 * Modal dialog that asks for a copy count and a whole-number vertical step, and keeps them for the
 * caller to read once it has closed. The step field starts at the original box's height rounded
 * up. OK either stores both values and sets success, or shows a warning and stays open. Cancel,
 * Escape and the close box dispose the dialog without setting success. Read isSuccess first:
 * getNCopies and getYStep stay 0 until OK has been accepted.
 */
package com.ixvitec.bookdesigner.freestyleeditor;

import com.ixvitec.bookdesigner.book.BoundingBox;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Design mode: asks how many copies of a place holder to make and the vertical step (points)
 * between them. The step starts at the place holder's height, so the copies stack edge to edge.
 * Modal; after it closes, isSuccess() tells whether the values were accepted.
 */
@SuppressWarnings("serial")
public class CopyPlaceHoldersDialog extends JDialog {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

    private final JTextField copiesField;
    private final JTextField yStepField;

    /**
     * Set to true only by an accepted OK; every other way of closing leaves it false.
     */
    private boolean success;
    private int nCopies;
    private int yStep;

    public CopyPlaceHoldersDialog(BoundingBox original) {
        setModal(true);
        setTitle(BUNDLE.getString("placeholder_copies_title"));

        copiesField = new JTextField("1", 6);
        // The height is rounded up to whole points, so a box 72.3 points high proposes a step of
        // 73.
        yStepField = new JTextField(String.valueOf((int) Math.ceil(original.getHeight())), 6);

        JPanel fieldsPanel = new JPanel(new GridLayout(2, 2, 5, 5));
        fieldsPanel.add(new JLabel(BUNDLE.getString("placeholder_copies_count")));
        fieldsPanel.add(copiesField);
        fieldsPanel.add(new JLabel(BUNDLE.getString("placeholder_copies_ystep")));
        fieldsPanel.add(yStepField);

        JButton okButton = new JButton(BUNDLE.getString("dialog_ok_button"));
        JButton cancelButton = new JButton(BUNDLE.getString("dialog_cancel_button"));
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(cancelButton);
        buttonsPanel.add(okButton);

        JPanel mainPanel = new JPanel(new BorderLayout(0, 5));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        mainPanel.add(fieldsPanel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);
        // Enter in either field runs onOk through the OK button.
        getRootPane().setDefaultButton(okButton);

        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });
        ActionListener cancel = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                success = false;
                dispose();
            }
        };
        cancelButton.addActionListener(cancel);
        // Escape anywhere in the window runs the same listener as Cancel.
        mainPanel.registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /** Accepts a positive number of copies and a whole number step. */
    private void onOk() {
        try {
            // Both fields are trimmed before parsing; text that is not an integer throws and
            // reaches the warning below.
            int copies = Integer.parseInt(copiesField.getText().trim());
            int step = Integer.parseInt(yStepField.getText().trim());
            // Only the count is range-checked: 0 or a negative count falls through to the warning,
            // while any step is kept, including 0 and negative values.
            if (copies > 0) {
                nCopies = copies;
                yStep = step;
                success = true;
                dispose();
                return;
            }
        } catch (NumberFormatException e) {
            // told below
        }
        // The dialog stays open after the warning so the values can be corrected.
        JOptionPane.showMessageDialog(this, BUNDLE.getString("placeholder_invalid_values"), null, JOptionPane.WARNING_MESSAGE);
    }

    public boolean isSuccess() {
        return success;
    }

    public int getNCopies() {
        return nCopies;
    }

    public int getYStep() {
        return yStep;
    }
}
