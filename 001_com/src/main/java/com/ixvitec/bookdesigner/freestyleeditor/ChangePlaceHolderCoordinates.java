/*
 * Copies a BoundingBox into five editable text fields, rounded to two decimals, and on OK parses
 * them back into the new* fields. setVisible(true) blocks the caller until a close path calls
 * dispose. OK disposes only after all five fields parse and the size check passes, while Cancel,
 * Escape and the window close button dispose with success false. The getters therefore hold
 * entered values only when isSuccess returns true, and read 0 otherwise.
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
 * Design mode: edits a place holder's position, size (points) and angle (shown in degrees) by
 * hand. Modal; after it closes, isSuccess() tells whether the values were accepted and the
 * getNew* methods give them, the angle in radians as BoundingBox keeps it.
 */
@SuppressWarnings("serial")
public class ChangePlaceHolderCoordinates extends JDialog {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

    private final JTextField xField;
    private final JTextField yField;
    private final JTextField widthField;
    private final JTextField heightField;
    private final JTextField angleField;

    /**
     * Set true only by an accepted OK; the new* values stay 0 until then.
     */
    private boolean success;
    private double newX, newY, newWidth, newHeight, newAngle;

    public ChangePlaceHolderCoordinates(BoundingBox original) {
        setModal(true);
        setTitle(BUNDLE.getString("placeholder_coordinates_title"));

        xField = new JTextField(format(original.getX()), 7);
        yField = new JTextField(format(original.getY()), 7);
        widthField = new JTextField(format(original.getWidth()), 7);
        heightField = new JTextField(format(original.getHeight()), 7);
        // BoundingBox keeps radians but the field shows degrees, so an angle of π/2 appears as
        // 90.0.
        angleField = new JTextField(format(Math.toDegrees(original.getAngle())), 7);

        // Two rows of five: the labels added first fill the top row, so each label sits above the
        // field added at the same position below.
        JPanel fieldsPanel = new JPanel(new GridLayout(2, 5, 5, 2));
        fieldsPanel.add(new JLabel(BUNDLE.getString("placeholder_coordinates_x")));
        fieldsPanel.add(new JLabel(BUNDLE.getString("placeholder_coordinates_y")));
        fieldsPanel.add(new JLabel(BUNDLE.getString("placeholder_coordinates_width")));
        fieldsPanel.add(new JLabel(BUNDLE.getString("placeholder_coordinates_height")));
        fieldsPanel.add(new JLabel(BUNDLE.getString("placeholder_coordinates_angle")));
        fieldsPanel.add(xField);
        fieldsPanel.add(yField);
        fieldsPanel.add(widthField);
        fieldsPanel.add(heightField);
        fieldsPanel.add(angleField);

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
        // Enter anywhere in the dialog runs onOk.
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
                // Cleared here so a cancel never reports success.
                success = false;
                dispose();
            }
        };
        cancelButton.addActionListener(cancel);
        // WHEN_IN_FOCUSED_WINDOW makes Escape cancel whichever field has the focus.
        mainPanel.registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The title bar close disposes without running cancel; success is still false then,
        // because an accepted OK disposes the dialog itself.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    private static String format(double value) {
        // Rounds to two decimals: 3.14159 becomes round(314.159) = 314, then 3.14. A whole number
        // such as 7 prints as 7.0.
        return String.valueOf(Math.round(value * 100) / 100.0);
    }

    /** Accepts the values when all are numbers and the size is positive. */
    private void onOk() {
        // Any field that does not parse jumps to the warning, as does a width or height of zero or
        // less. x, y and the angle may be negative.
        try {
            double x = Double.parseDouble(xField.getText().trim());
            double y = Double.parseDouble(yField.getText().trim());
            double width = Double.parseDouble(widthField.getText().trim());
            double height = Double.parseDouble(heightField.getText().trim());
            double angle = Double.parseDouble(angleField.getText().trim());
            if (width > 0 && height > 0) {
                newX = x;
                newY = y;
                newWidth = width;
                newHeight = height;
                // Back to radians for BoundingBox: 90 degrees gives about 1.5708.
                newAngle = Math.toRadians(angle);
                success = true;
                dispose();
                return;
            }
        } catch (NumberFormatException e) {
            // told below
        }
        // The dialog stays open after the warning, with the entered text kept for correction.
        JOptionPane.showMessageDialog(this, BUNDLE.getString("placeholder_invalid_values"), null, JOptionPane.WARNING_MESSAGE);
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Holds an entered value only after isSuccess returns true; 0 before that, as for the other
     * getters.
     */
    public double getNewX() {
        return newX;
    }

    public double getNewY() {
        return newY;
    }

    public double getNewWidth() {
        return newWidth;
    }

    public double getNewHeight() {
        return newHeight;
    }

    /** In radians. */
    public double getNewAngle() {
        return newAngle;
    }
}
