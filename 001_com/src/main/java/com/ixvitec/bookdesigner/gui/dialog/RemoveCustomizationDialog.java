/*
 * Shows a small confirmation dialog whose message is filled with the version's name, with Cancel
 * and Remove buttons. Remove, Cancel, Escape and the title-bar close each dispose the dialog. Only
 * Remove sets the flag the caller reads through isRemove(), so every other way out counts as
 * "keep".
 */
package com.ixvitec.bookdesigner.gui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Asks to confirm the removal of a version (customization) of the book. The caller shows it
 * modally, then reads isRemove(). Cancel is the default button, since removing can't be undone.
 */
@SuppressWarnings("serial")
public class RemoveCustomizationDialog extends JDialog {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

	/**
	 * Starts false, so closing from the title bar, which only disposes, reads as "do not remove".
	 */
	private boolean remove = false;

	public RemoveCustomizationDialog(String customizationName) {
		setTitle(BUNDLE.getString("customization_remove_title"));

		JButton removeButton = new JButton(BUNDLE.getString("customization_remove_button"));
		JButton cancelButton = new JButton(BUNDLE.getString("dialog_cancel_button"));
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonsPanel.add(cancelButton);
		buttonsPanel.add(removeButton);

		JPanel mainPanel = new JPanel(new BorderLayout(0, 10));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
		// The bundle message is a format pattern, and the version name is substituted into it.
		mainPanel.add(new JLabel(String.format(BUNDLE.getString("customization_remove_message"), customizationName)), BorderLayout.CENTER);
		mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
		setContentPane(mainPanel);
		// Enter presses Cancel rather than Remove.
		getRootPane().setDefaultButton(cancelButton);

		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				remove = true;
				dispose();
			}
		});
		ActionListener cancel = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This is set back to false explicitly, so a Cancel after an earlier Remove on the
				// same instance still reads as "keep".
				remove = false;
				dispose();
			}
		};
		cancelButton.addActionListener(cancel);
		// Escape anywhere in the window runs the same listener as the Cancel button.
		mainPanel.registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// The title-bar close runs neither listener, so remove keeps whatever value it already
		// had.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * True only when the dialog was closed with the remove button.
	 */
	public boolean isRemove() {
		return remove;
	}
}
