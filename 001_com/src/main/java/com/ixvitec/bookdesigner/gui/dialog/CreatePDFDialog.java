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
 * Asks for confirmation before the book pages are saved as PDF. The caller sets modality and
 * position, shows it, then reads isOk(); the folder and the books are chosen afterwards.
 */
public class CreatePDFDialog extends JDialog {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

	private boolean ok = false;

	public CreatePDFDialog() {
		setTitle(BUNDLE.getString("CreatePDF_title"));
		setResizable(false);

		JButton okButton = new JButton(BUNDLE.getString("CreatePDF_ok_button"));
		JButton cancelButton = new JButton(BUNDLE.getString("dialog_cancel_button"));
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonsPanel.add(cancelButton);
		buttonsPanel.add(okButton);

		JPanel mainPanel = new JPanel(new BorderLayout(0, 10));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
		mainPanel.add(new JLabel(BUNDLE.getString("CreatePDF_message")), BorderLayout.CENTER);
		mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
		setContentPane(mainPanel);
		getRootPane().setDefaultButton(okButton);

		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ok = true;
				dispose();
			}
		});
		ActionListener cancel = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ok = false;
				dispose();
			}
		};
		cancelButton.addActionListener(cancel);
		mainPanel.registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * True only when the dialog was closed with the OK button.
	 */
	public boolean isOk() {
		return ok;
	}
}
