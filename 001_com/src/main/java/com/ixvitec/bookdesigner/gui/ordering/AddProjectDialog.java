/*
 * Loads the existing project names into a multi-selection list. OK is enabled only while at least
 * one row is selected. OK or a double click copies the selected names, in list order, into a fresh
 * selection list and disposes the dialog. Cancel and Escape replace selection with an empty list
 * before disposing. A title-bar close only disposes, leaving the initial empty list.
 */
package com.ixvitec.bookdesigner.gui.ordering;

import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the existing projects so that more of them can be added to an order. Several projects
 * can be chosen; the caller sets modality, size and position, and reads getSelection() once the
 * dialog is closed.
 */
public class AddProjectDialog extends JDialog {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

	private final JList<String> projectsList;
	/**
	 * Kept as a field because the list's selection listener toggles it.
	 */
	private final JButton okButton;
	/**
	 * Replaced, not modified, on each close, so a list returned earlier is never altered
	 * afterwards.
	 */
	private List<String> selection = new ArrayList<String>();

	public AddProjectDialog() {
		setTitle(BUNDLE.getString("AddProject_title"));

		String[] projects = Utilities.getExistingProjectList();
		// A null project list shows an empty list, where OK can never become enabled.
		projectsList = new JList<String>(projects != null ? projects : new String[0]);
		projectsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		okButton = new JButton(BUNDLE.getString("dialog_ok_button"));
		// Disabled at the start because nothing is selected yet.
		okButton.setEnabled(false);
		JButton cancelButton = new JButton(BUNDLE.getString("dialog_cancel_button"));

		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonsPanel.add(cancelButton);
		buttonsPanel.add(okButton);

		JPanel mainPanel = new JPanel(new BorderLayout(0, 10));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.add(new JLabel(BUNDLE.getString("AddProject_label")), BorderLayout.NORTH);
		mainPanel.add(new JScrollPane(projectsList), BorderLayout.CENTER);
		mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
		setContentPane(mainPanel);
		// Enter fires OK only while OK is enabled, so an empty selection cannot be confirmed from
		// the keyboard.
		getRootPane().setDefaultButton(okButton);

		projectsList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Keeps the OK button's state in step with the selection after every change.
				okButton.setEnabled(!projectsList.isSelectionEmpty());
			}
		});

		// A double click chooses the clicked project along with any others already selected.
		projectsList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click on an empty selection, for example one left after a Ctrl-click
				// deselect, does nothing.
				if (e.getClickCount() > 1 && !projectsList.isSelectionEmpty()) {
					onOk();
				}
			}
		});

		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onOk();
			}
		});

		ActionListener cancel = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		};
		cancelButton.addActionListener(cancel);
		// Escape anywhere in the window has the same effect as Cancel.
		mainPanel.registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * The chosen project names in list order; empty when the dialog was cancelled or closed.
	 */
	public List<String> getSelection() {
		return selection;
	}

	private void onOk() {
		// getSelectedValuesList gives the selected names in index order, and they are copied into
		// a new list.
		selection = new ArrayList<String>(projectsList.getSelectedValuesList());
		dispose();
	}

	private void onCancel() {
		// A new empty list, so a cancel discards any earlier confirmed selection on this instance.
		selection = new ArrayList<String>();
		dispose();
	}
}
