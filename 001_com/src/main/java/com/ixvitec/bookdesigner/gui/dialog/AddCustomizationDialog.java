package com.ixvitec.bookdesigner.gui.dialog;

import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.ProjectManager;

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
 * Asks the name of a new version (customization) of the book. The name must be a valid folder
 * name not used yet in the project; the dialog stays open until it is, or until cancelled. The
 * caller shows it modally, then reads getName(): the accepted name, or null when cancelled.
 */
@SuppressWarnings("serial")
public class AddCustomizationDialog extends JDialog {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

	private final Project project;
	private final JTextField nameField = new JTextField(25);
	private String acceptedName;

	public AddCustomizationDialog(Project project) {
		this.project = project;

		JLabel messageLabel = new JLabel(BUNDLE.getString("customization_add_message"));
		JLabel nameLabel = new JLabel(BUNDLE.getString("customization_add_label"));
		nameLabel.setLabelFor(nameField);
		JPanel namePanel = new JPanel(new BorderLayout(0, 5));
		namePanel.add(nameLabel, BorderLayout.NORTH);
		namePanel.add(nameField, BorderLayout.CENTER);

		JButton okButton = new JButton(BUNDLE.getString("dialog_ok_button"));
		JButton cancelButton = new JButton(BUNDLE.getString("dialog_cancel_button"));
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonsPanel.add(cancelButton);
		buttonsPanel.add(okButton);

		JPanel mainPanel = new JPanel(new BorderLayout(0, 15));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
		mainPanel.add(messageLabel, BorderLayout.NORTH);
		mainPanel.add(namePanel, BorderLayout.CENTER);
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
				acceptedName = null;
				dispose();
			}
		};
		cancelButton.addActionListener(cancel);
		mainPanel.registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * Closes the dialog with the typed name, or tells why the name is refused.
	 */
	private void onOk() {
		String name = nameField.getText().trim();
		String refusal = null;
		if (name.length() == 0) {
			refusal = Resource.BUNDLE.getString(Resource.CUSTOMIZATION_PLEASE_ENTER_A_NAME);
		} else if (!ProjectManager.isValidFolderName(name)) {
			refusal = Resource.BUNDLE.getString(Resource.START_INVALID_BOOK_VERSION_NAME);
		} else if (project != null && !project.isCustomizationNameUnique(name)) {
			refusal = Resource.BUNDLE.getString(Resource.CUSTOMIZATION_NAME_ALREADY_EXISTS);
		}
		if (refusal != null) {
			JOptionPane.showMessageDialog(this, refusal, null, JOptionPane.INFORMATION_MESSAGE);
			nameField.requestFocusInWindow();
			return;
		}
		acceptedName = name;
		dispose();
	}

	/**
	 * The name of the new version, or null when the dialog was cancelled.
	 */
	@Override
	public String getName() {
		return acceptedName;
	}
}
