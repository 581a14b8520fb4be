package com.ixvitec.bookdesigner.gui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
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
 * Explains what the versions (customizations) of a book are and how to use them.
 */
@SuppressWarnings("serial")
public class CustomizationLearnMore extends JDialog {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

	/**
	 * @param owner the window to stay above; may be null
	 */
	public CustomizationLearnMore(Window owner) {
		super(owner);
		setTitle(BUNDLE.getString("customization_learn_more_title"));
		setResizable(false);

		// the text is HTML, so it wraps at the width it sets itself
		JLabel textLabel = new JLabel(BUNDLE.getString("customization_learn_more_text"));
		JButton closeButton = new JButton(BUNDLE.getString("dialog_ok_button"));
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonsPanel.add(closeButton);

		JPanel mainPanel = new JPanel(new BorderLayout(0, 10));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
		mainPanel.add(textLabel, BorderLayout.CENTER);
		mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
		setContentPane(mainPanel);
		getRootPane().setDefaultButton(closeButton);

		ActionListener close = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		closeButton.addActionListener(close);
		mainPanel.registerKeyboardAction(close, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
}
