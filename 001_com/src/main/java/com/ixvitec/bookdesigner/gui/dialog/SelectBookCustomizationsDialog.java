/*
 * Builds one ticked checkbox per book of a project, the base book first and then each
 * customization in the project's order. Each checkbox is mapped to its Book in an
 * insertion-ordered map. The private constructor is reached only through show(). show() picks the
 * owner window, packs and centres the dialog, and then blocks in setVisible while the dialog is
 * application-modal. After it closes, getSelectedBooks walks the map and keeps the ticked books,
 * but only if OK set the ok flag.
 */
package com.ixvitec.bookdesigner.gui.dialog;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.util.swing.UI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Modal checklist of a project's books: the base book first, then its customizations, all ticked
 * at the start. Used before ordering or exporting a project that has customizations.
 */
public class SelectBookCustomizationsDialog extends JDialog {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

	/**
	 * The insertion order here becomes the order of the returned list. For example, base, A, B
	 * with A unticked gives [base, B].
	 */
	private final Map<JCheckBox, Book> checkBoxes = new LinkedHashMap<JCheckBox, Book>();
	/**
	 * Only the OK button sets this flag. Cancel, Escape and the title-bar close all leave it
	 * false.
	 */
	private boolean ok = false;

	private SelectBookCustomizationsDialog(Window owner, Project project) {
		// Because the dialog is application-modal, setVisible(true) in show() does not return
		// until dispose() runs.
		super(owner, BUNDLE.getString("SelectCustomizations_title"), ModalityType.APPLICATION_MODAL);

		JPanel booksPanel = new JPanel();
		booksPanel.setLayout(new BoxLayout(booksPanel, BoxLayout.Y_AXIS));
		// A null base book adds no row, because addBook skips null books.
		addBook(booksPanel, project.getBaseBook(), project.getBaseBookCustomizationName());
		// A null customization list is treated as having no customizations.
		if (project.getBookCustomizations() != null) {
			for (Book book : project.getBookCustomizations()) {
				addBook(booksPanel, book, book.getCustomizationName());
			}
		}

		JButton okButton = new JButton(BUNDLE.getString("dialog_ok_button"));
		JButton cancelButton = new JButton(BUNDLE.getString("dialog_cancel_button"));
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonsPanel.add(cancelButton);
		buttonsPanel.add(okButton);

		JPanel mainPanel = new JPanel(new BorderLayout(0, 10));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The heading is a bundle format pattern filled with the project name.
		mainPanel.add(new JLabel(String.format(BUNDLE.getString("SelectCustomizations_label"), project.getName())), BorderLayout.NORTH);
		mainPanel.add(new JScrollPane(booksPanel), BorderLayout.CENTER);
		mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
		setContentPane(mainPanel);
		// Enter confirms with OK.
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
				// ok stays false, so the caller gets an empty list even though boxes are ticked.
				dispose();
			}
		};
		cancelButton.addActionListener(cancel);
		mainPanel.registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	private void addBook(JPanel booksPanel, Book book, String name) {
		if (book != null) {
			// A null name gives an empty label rather than failing. Every box starts ticked.
			JCheckBox checkBox = new JCheckBox(name != null ? name : "", true);
			checkBoxes.put(checkBox, book);
			booksPanel.add(checkBox);
		}
	}

	private List<Book> getSelectedBooks() {
		List<Book> books = new ArrayList<Book>();
		// When the dialog was not confirmed, the ticks are ignored and the list stays empty.
		if (ok) {
			for (Map.Entry<JCheckBox, Book> entry : checkBoxes.entrySet()) {
				if (entry.getKey().isSelected()) {
					books.add(entry.getValue());
				}
			}
		}
		return books;
	}

	/**
	 * Shows the checklist centred on parent and waits until it is closed. Must run on the Swing
	 * thread.
	 * @return the ticked books, base book first; empty when cancelled or when nothing is ticked
	 */
	public static List<Book> show(Project project, Component parent) {
		// A parent that is itself a Window becomes the owner. Otherwise its enclosing window is
		// used, and a null parent means the dialog has no owner.
		Window owner = parent instanceof Window ? (Window) parent : (parent != null ? SwingUtilities.getWindowAncestor(parent) : null);
		SelectBookCustomizationsDialog dlg = new SelectBookCustomizationsDialog(owner, project);
		// The dialog is packed before centring so that UI.centerComponent works with its final
		// size.
		dlg.pack();
		if (parent != null) {
			UI.centerComponent(dlg, parent);
		}
		// Blocks here until the modal dialog is disposed by OK, Cancel, Escape or close.
		dlg.setVisible(true);
		return dlg.getSelectedBooks();
	}
}
