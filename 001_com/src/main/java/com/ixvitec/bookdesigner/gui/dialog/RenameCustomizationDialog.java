package com.ixvitec.bookdesigner.gui.dialog;

import com.ixvitec.bookdesigner.resources.Resource;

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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Asks a new name for the current version (customization) of the book. setName(current) fills
 * the field; after the modal dialog getName() gives the new name, or null when cancelled or left
 * unchanged. The caller checks that the name is valid and unique.
 */
@SuppressWarnings("serial")
public class RenameCustomizationDialog extends JDialog {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

	private final JTextField nameField = new JTextField(25);
	private String currentName;
	private String newName;

	public RenameCustomizationDialog() {
		setTitle(BUNDLE.getString("customization_rename_title"));

		JLabel nameLabel = new JLabel(BUNDLE.getString("customization_rename_label"));
		nameLabel.setLabelFor(nameField);

		JButton okButton = new JButton(BUNDLE.getString("dialog_ok_button"));
		JButton cancelButton = new JButton(BUNDLE.getString("dialog_cancel_button"));
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonsPanel.add(cancelButton);
		buttonsPanel.add(okButton);

		JPanel mainPanel = new JPanel(new BorderLayout(0, 5));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
		mainPanel.add(nameLabel, BorderLayout.NORTH);
		mainPanel.add(nameField, BorderLayout.CENTER);
		mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
		setContentPane(mainPanel);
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
				newName = null;
				dispose();
			}
		};
		cancelButton.addActionListener(cancel);
		mainPanel.registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	private void onOk() {
		String name = nameField.getText().trim();
		if (name.length() == 0) {
			JOptionPane.showMessageDialog(this, Resource.BUNDLE.getString(Resource.CUSTOMIZATION_PLEASE_ENTER_A_NAME), null, JOptionPane.INFORMATION_MESSAGE);
			nameField.requestFocusInWindow();
			return;
		}
		// the same name again renames nothing
		newName = name.equals(currentName) ? null : name;
		dispose();
	}

	/**
	 * Fills the field with the current name of the version, selected so typing replaces it.
	 */
	@Override
	public void setName(String name) {
		currentName = name;
		nameField.setText(name);
		nameField.selectAll();
	}

	/**
	 * The new name, or null when the dialog was cancelled or the name left unchanged.
	 */
	@Override
	public String getName() {
		return newName;
	}
}
