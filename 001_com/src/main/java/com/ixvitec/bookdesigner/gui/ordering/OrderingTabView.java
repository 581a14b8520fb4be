/*
 * Runs a three-step ordering screen: step 1 lists the projects and customizations to order, step 2
 * takes an e-mail address and runs the upload, step 3 reports the outcome. setProject must come
 * first; it stores the project, picks the regular or alternative process and fills
 * projectsToSelectedBooksMap, which the add-project link, the checks and the upload loop share.
 * Start validates the input, then either exports and uploads each project on a worker thread,
 * building one shopping cart, or runs one export command. As export listener and upload monitor,
 * the view fills the bar's first half while preparing files and the second while sending.
 */
package com.ixvitec.bookdesigner.gui.ordering;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.CoverInfo;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PreviewTabIncrementalView;
import com.ixvitec.bookdesigner.gui.calendar.CalendarPreviewTab;
import com.ixvitec.bookdesigner.gui.dialog.SelectBookCustomizationsDialog;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.IMissingDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.ProgressListener;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.util.Config;
import com.ixvitec.util.ConfigKeys;
import com.ixvitec.util.Log;
import com.ixvitec.util.ProgressInfo;
import com.ixvitec.util.ProgressMonitor;
import com.ixvitec.util.Stopwatch;
import com.ixvitec.ws.client.BookUpload;
import com.ixvitec.ws.ordering.CreateShoppingCartResult;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Extends JPanel for display and implements both progress interfaces, so the export
 * (progressUpdate) and the byte upload (setProgressInfo) report into the same bar. Both callbacks
 * throw InterruptedException once uploadThread has been interrupted, which is how a cancel reaches
 * code running inside the export and upload calls.
 */
public class OrderingTabView extends JPanel implements ProgressListener, ProgressMonitor {

	private static final Logger logger = Log.getLogger();

	//------------------ DEV CONTROLS ---------------------------

	private static boolean TEST_EXPORT_FAILED = false; // simulates a failure of the export project for print operation
	/**
	 * These switches are static and not final; while they stay false, the branches that read them
	 * in the upload thread and in openCartInBrowser change nothing.
	 */
	private static boolean TEST_UPLOAD_INTERRUPTED = false; // interrupts the upload operation
	private static boolean TEST_UPLOAD_EXCEPTION = false; // causes an exception in the upload operation
	private static boolean TEST_UPLOAD_SESSION_NULL = false; // simulates a null sessionID after upload
	private static boolean TEST_CREATE_SHOPPING_CART_FAILED = false; // simulates a ShoppingCart creation failure
	private static boolean TEST_FAIL_TO_LAUNCH_BROWSER = false; // simulates a failure to launch the browser after shopping cart creation

	//-----------------------------------------------------------

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

	/**
	 * Supplies the project name that keys the current project in projectsToSelectedBooksMap, and
	 * the base book used by the page-count and overflow checks; main passes null.
	 */
	private MainWindow mainWindow;

	/**
	 * Set by setProject before either init method runs. initCommon, onAddProjectClicked and
	 * getDisplayName dereference it, and the upload loop reuses this in-memory object instead of
	 * reloading when a map key matches its name.
	 */
	private Project currentProject;

	// layout sizes
	private static final int OUTER_WIDTH = 760;
	/**
	 * Each step panel is 700 wide inside the 760-wide main panel, so its FlowLayout cannot fit two
	 * side by side and stacks them one per row.
	 */
	private static final int INNER_WIDTH = 700;

	private static final Color ENABLED_BORDER_COLOR = Application.COLOR_PHOTO_IN_PRESS_ORANGE_LIGHT;
	private static final Color DISABLED_BORDER_COLOR = Color.GRAY;

	private static final Color ENABLED_TEXT_COLOR = Color.BLACK;
	private static final Color DISABLED_TEXT_COLOR = Color.GRAY;

	private static final Color PALE_INFO_TEXTS_COLOR = Color.GRAY;

	private static final Color OK_PROGRESS_TEXT_COLOR = new Color(0, 128, 0); // dark green

	private static final Color ERROR_PROGRESS_TEXT_COLOR = new Color(128, 0, 0); // dark red

	/**
	 * The main panel's preferred height is the sum of these three, 130 + 200 + 150 = 480.
	 */
	private static final int PROJECT_SELECTION_PANEL_HEIGHT = 130;
	private static final int UPLOADING_PANEL_HEIGHT = 200;
	private static final int INFO_PANEL_HEIGHT = 150;

	/**
	 * Instance fields shared by all three step panels; swapping between them marks a step as
	 * active or inactive, together with the number label's background colour.
	 */
	private final Border ENABLED_BORDER = new LineBorder(ENABLED_BORDER_COLOR, 2);
	private final Border DISABLED_BORDER = new LineBorder(DISABLED_BORDER_COLOR, 2);

	/**
	 * Non-null from the start of a regular upload until the thread's finally block clears it.
	 * onCancel and exitOrderTab interrupt it, the progress callbacks poll its interrupted flag,
	 * and isOkToExitOrdering tests it for null.
	 */
	private Thread uploadThread = null;

	/** True if this is a regular order, false if redirecting the user to an external site for alternative ordering */
	private boolean regularProcess;

	/**
	 * Written by upload and read by the upload loop right after it: a non-null value means the
	 * session started, the files were sent and the session ended; null means one of these steps
	 * failed or a retry was declined.
	 */
	private String sessionID;

	/**
	 * Created when a regular upload starts; its elapsed time goes into the first successful
	 * endUploadSession message, after which it is set to null, so later projects in the same run
	 * end their session with a null message.
	 */
	Stopwatch uploadExperienceStopWatch = null;

	/**
	 * Null until the first project's cart is created; each later successful cart call replaces it.
	 * initCommon and the three browser-result display methods reset it, so openCartInBrowser does
	 * nothing when called a second time.
	 */
	private CreateShoppingCartResult createShoppingCartResult;

	// GUI Components declaration

	private JPanel mainPanel;

	private JPanel projectSelectionPanel;
	private JLabel projectSelectionTitle;
	/**
	 * Shows the strings built by updateProjectSelectionInfo; its renderer casts every value to
	 * String.
	 */
	private JList projectSelectionInfo;
	private JLabel projectSelectionPanelNumberLabel;

	private JPanel uploadPanel;
	private JLabel uploadPanelTitle;
	private JLabel uploadPanelNumberLabel;

	private JLabel emailLabel;
	private JLabel emailLabel2;
	private JTextField emailTextField;

	/**
	 * A JLabel acting as a link: the mouse listener colours it on hover and opens the add-project
	 * dialog on release. It is hidden once an upload starts and in the alternative process.
	 */
	private JLabel addProjectButton;
	private JButton startButton;
	private JButton cancelButton;

	private JPanel progressPanel;
	private JLabel progressLabel;
	private JProgressBar progressBar;

	private JPanel infoPanel;
	private JLabel infoPanelTitle;
	private JLabel infoPanelNumberLabel;
	private JLabel info;
	private JButton infoCartOpenedButton;
	private JButton infoCancelButton;

	private JLabel projectSelectionTitleInfo;

	/**
	 * Key is a project name; value is the list of its books to order, or null for a project
	 * without customizations, which counts as one book wherever books are counted. initCommon
	 * replaces the whole map, and the upload thread walks it in HashMap order.
	 */
	private Map<String, List<Book>> projectsToSelectedBooksMap = new HashMap<String, List<Book>>();
	/**
	 * 1-based position of the project being uploaded in the current run; the value 1 makes the
	 * loop create the cart, and the progress prefixes show it next to the map size.
	 */
	private int uploadingProjectNumber;

	//-----------------------------------------------
	// builds the GUI and attaches the button handlers
	//-----------------------------------------------
	public OrderingTabView(final MainWindow mainWindow_) {

		// May be null, as main passes; the constructor itself only stores it.
		mainWindow = mainWindow_;

		// initUI creates the buttons, so it has to run before the listeners below are attached to
		// them.
		initUI();

		//------------------------------------------
		// attach events to buttons
		//------------------------------------------
		startButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				onStart();
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				onCancel();
			}
		});

		// Both info buttons only leave the tab; which one is visible is decided by the display
		// methods.
		infoCartOpenedButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				exitOrderTab();
			}
		});

		infoCancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exitOrderTab();
			}
		});
	}

	/**
	 * Builds the three step panels and stacks them in a transparent FlowLayout panel, which glue
	 * on all four sides keeps centred in this view whatever its size.
	 */
	private void initUI() {

		setBackground(Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR);

		projectSelectionPanel = createProjectSelectionPanel();
		uploadPanel = createUploadComponents();
		infoPanel = createInfoPanel();

		mainPanel = new JPanel(new FlowLayout());
		// Fully transparent and not opaque, so the view's background colour shows between the step
		// panels.
		mainPanel.setBackground(new Color(0, 0, 0, 0));
		mainPanel.setOpaque(false);
		mainPanel.setPreferredSize(new Dimension(OUTER_WIDTH, PROJECT_SELECTION_PANEL_HEIGHT + UPLOADING_PANEL_HEIGHT + INFO_PANEL_HEIGHT));

		mainPanel.add(projectSelectionPanel);
		mainPanel.add(uploadPanel);
		mainPanel.add(infoPanel);

		Box horizontalBox = Box.createHorizontalBox();
		horizontalBox.add(Box.createHorizontalGlue());
		horizontalBox.add(mainPanel);
		horizontalBox.add(Box.createHorizontalGlue());

		Box verticalBox = Box.createVerticalBox();
		verticalBox.add(Box.createVerticalGlue());
		verticalBox.add(horizontalBox);
		verticalBox.add(Box.createVerticalGlue());

		setLayout(new BorderLayout());
		add(verticalBox);

		// Start shown and cancel hidden until the init methods set the real state for the chosen
		// process.
		startButton.setVisible(true);
		startButton.setEnabled(true);
		cancelButton.setVisible(false);
		cancelButton.setEnabled(false);
	}

	/**
	 * Step 1: the number label "1" on the left and, to its right, nested BorderLayout panels
	 * stacking the title, the book-count line, the scrollable list of chosen books and the
	 * add-project link, top to bottom.
	 */
	private JPanel createProjectSelectionPanel() {

		// init number label
		projectSelectionPanelNumberLabel = new JLabel("1");
		Font font = projectSelectionPanelNumberLabel.getFont();
		// Same font face and style, five points larger; the other two step numbers follow the same
		// rule.
		projectSelectionPanelNumberLabel.setFont(new Font(font.getName(), font.getStyle(), font.getSize() + 5));
		projectSelectionPanelNumberLabel.setOpaque(true);
		projectSelectionPanelNumberLabel.setHorizontalAlignment(JLabel.CENTER);
		// Fixed width of 30 pixels, keeping the height the label computed for its text.
		projectSelectionPanelNumberLabel.setPreferredSize(new Dimension(30, (int) projectSelectionPanelNumberLabel.getPreferredSize().getHeight())); // width

		// init panel title
		projectSelectionTitle = new JLabel();
		projectSelectionTitle.setHorizontalAlignment(JLabel.CENTER);
		projectSelectionTitle.setBorder(new EmptyBorder(10, 10, 5, 10));

		// init project details and add project
		projectSelectionTitleInfo = new JLabel(" ");
		// Starts as one space rather than empty so the label keeps a text line's height before any
		// count is shown; updateProjectSelectionInfo uses the same single space.
		projectSelectionTitleInfo.setHorizontalAlignment(JLabel.CENTER);

		projectSelectionInfo = new JList();
		projectSelectionInfo.setBackground(Color.WHITE);
		// The default renderer is kept as delegate so selection colours and font stay those of the
		// installed look.
		projectSelectionInfo.setCellRenderer(new CenteredWhenOneElementListCellRenderer(projectSelectionInfo.getCellRenderer()));
		JScrollPane projectSelectionInfoScrollPane = new JScrollPane(projectSelectionInfo);
		// A 300 by 50 pixel viewport; more books scroll vertically, and long names never get a
		// horizontal bar.
		projectSelectionInfoScrollPane.setPreferredSize(new Dimension(300, 50));
		projectSelectionInfoScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		projectSelectionInfoScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		addProjectButton = new JLabel(BUNDLE.getString("Order2_add_project_button"));
		addProjectButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Only mouseReleased acts; pressing does nothing, so a click triggers the dialog once, on
		// release.
		addProjectButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(MouseEvent e) {
				addProjectButton.setForeground(Color.BLUE);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				addProjectButton.setForeground(Color.BLACK);
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				onAddProjectClicked();
			}
		});
		addProjectButton.setHorizontalAlignment(JLabel.CENTER);
		addProjectButton.setBorder(new EmptyBorder(0, 0, 0, 0));

		JPanel right = new JPanel(new BorderLayout());
		JPanel right2 = new JPanel(new BorderLayout());
		JPanel right3 = new JPanel(new BorderLayout());
		JPanel right4 = new JPanel(new BorderLayout());

		right.setBackground(Color.WHITE);
		right2.setBackground(Color.WHITE);
		right3.setBackground(Color.WHITE);
		right4.setBackground(Color.WHITE);

		right.add(projectSelectionTitle, BorderLayout.NORTH);
		right.add(right2);
		right2.add(projectSelectionTitleInfo, BorderLayout.NORTH);
		right2.add(right3, BorderLayout.CENTER);
		// A plain JPanel uses FlowLayout, so the scroll pane keeps its 300-pixel preferred width
		// instead of being stretched by the surrounding BorderLayout.
		JPanel p = new JPanel();
		p.setBackground(Color.WHITE);
		p.add(projectSelectionInfoScrollPane);
		right3.add(p, BorderLayout.NORTH);
		right3.add(right4);
		right4.setBorder(new EmptyBorder(0, 0, 0, 0));
		right4.add(addProjectButton, BorderLayout.NORTH);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setPreferredSize(new Dimension(INNER_WIDTH, PROJECT_SELECTION_PANEL_HEIGHT));
		panel.add(projectSelectionPanelNumberLabel, BorderLayout.WEST);
		panel.setBackground(Color.WHITE);
		panel.add(right);

		return panel;
	}

	// helper class to center a jlist item, provided it has only one item
	private static class CenteredWhenOneElementListCellRenderer implements ListCellRenderer {

		private ListCellRenderer delegate;

		private CenteredWhenOneElementListCellRenderer(ListCellRenderer delegate) {
			this.delegate = delegate;
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component actualItem = delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// The cast needs String values, which is what updateProjectSelectionInfo puts into the
			// list.
			JLabel itemLabel = new JLabel((String) value);
			itemLabel.setOpaque(true);
			itemLabel.setFont(actualItem.getFont());
			itemLabel.setForeground(actualItem.getForeground());
			itemLabel.setBackground(actualItem.getBackground());
			if (list.getModel().getSize() <= 1) {
				itemLabel.setHorizontalAlignment(JLabel.CENTER);
			}
			return itemLabel;
		}
	};

	/**
	 * Opens the add-project dialog and merges the chosen projects into projectsToSelectedBooksMap.
	 * A project of the other kind (calendar versus book) is skipped and reported once after the
	 * loop. One with customizations goes through the customization picker and keeps only books
	 * without missing decorator plugins; one without is stored as a null entry if its base book
	 * passes the same check. The list is refreshed at the end even when nothing was added.
	 */
	private void onAddProjectClicked() {
		final AddProjectDialog dlg = new AddProjectDialog();
		// Application-modal, so setVisible below blocks until the dialog closes and getSelection
		// is read only afterwards.
		dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		dlg.setSize(new Dimension(500, 400));
		dlg.setMinimumSize(new Dimension(500, 400));
		// center on parent
		UI.centerComponent(dlg, this);
		dlg.setVisible(true);

		// Needs currentProject, so setProject must have run; books and calendars are never mixed
		// in one order.
		boolean currentProjectIsCalendar = currentProject.isCalendarProjectType();
		boolean allProjectsAreSameType = true;

		for (String selectedProjectName : dlg.getSelection()) {
			// Every chosen name is loaded again from its project file, also when it is already in
			// the map.
			Project partiallyLoadedProject = BookFactory.createProjectFromFile(Utilities.getExistingProjectFile(selectedProjectName));
			boolean addedProjectIsSameType = currentProjectIsCalendar == partiallyLoadedProject.isCalendarProjectType();
			// A single mismatch is enough to show the type message once after the loop.
			allProjectsAreSameType = allProjectsAreSameType && addedProjectIsSameType;
			if (addedProjectIsSameType) { // books and calendars are not mixed in one order
				List<Book> bookCustomizations = partiallyLoadedProject.getBookCustomizations();
				if (bookCustomizations != null && bookCustomizations.size() > 0) {

					List<Book> selectedBooks = SelectBookCustomizationsDialog.show(partiallyLoadedProject, this.getParent());

					// check that each book that was selected has no missing decorator plugins
					List<Book> books = new ArrayList<Book>();
					// Books with a missing plugin are dropped one by one, each with its own
					// message listing the affected pages.
					for (Book book : selectedBooks) {
						Set<Page> pagesWithMissingDeco = pagesWithMissingDecoratorPlugins(book);
						if (pagesWithMissingDeco.isEmpty()) {
							books.add(book); // add it to final list
						} else {
							displayMissinDecoPluginsMessage(pagesWithMissingDeco, book);
						}
					}

					// Empty when the picker returned nothing or every choice was dropped; the user
					// is then told to pick at least one customization.
					if (books != null && books.size() > 0) {

						// Merges into the list already in the map, changing it in place. A new
						// book counts as a duplicate when both it and an existing one are base
						// books, both have no customization name, or the names are equal. Example:
						// existing [base, "Book 1"], new ["Book 1", "Book 2"]: "Book 1" is found
						// and skipped, "Book 2" is appended.
						if (projectsToSelectedBooksMap.containsKey(selectedProjectName)) {
							List<Book> existingBookList = projectsToSelectedBooksMap.get(selectedProjectName);
							for (Book book : books) {
								boolean found = false;
								for (Book existingBook : existingBookList) {
									// weed out duplicate selections
									if (book.isBaseBook() && existingBook.isBaseBook()) {
										found = true;
										break;
									} else if (book.getCustomizationName() == null && existingBook.getCustomizationName() == null) {
										found = true;
										break;
									} else if (book.getCustomizationName() != null && book.getCustomizationName().equals(existingBook.getCustomizationName())) {
										found = true;
										break;
									}
								}
								if (!found) {
									existingBookList.add(book);
								}
							}
						} else {
							projectsToSelectedBooksMap.put(selectedProjectName, books);
						}
					} else {
						JOptionPane.showMessageDialog(this, BUNDLE.getString("Order2_check_at_least_one_customization_when_adding_project"), null, JOptionPane.INFORMATION_MESSAGE);
					}
				} else {

					Set<Page> pagesWithMissingDeco = pagesWithMissingDecoratorPlugins(partiallyLoadedProject.getBaseBook());
					if (pagesWithMissingDeco.isEmpty()) {
						// A null value means the base book alone; it overwrites any earlier entry
						// for the same name.
						projectsToSelectedBooksMap.put(selectedProjectName, null);
					} else {
						displayMissinDecoPluginsMessage(pagesWithMissingDeco, partiallyLoadedProject.getBaseBook());
					}
				}
			}
		}

		// some selected projects were not of the current project's type
		if (!allProjectsAreSameType) {
			if (currentProjectIsCalendar) {
				JOptionPane.showMessageDialog(null, BUNDLE.getString("Order2_projects_are_not_all_calendar_type"), null, JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(null, BUNDLE.getString("Order2_projects_are_not_all_book_type"), null, JOptionPane.INFORMATION_MESSAGE);
			}
		}

		updateProjectSelectionInfo();
	}

	/**
	 * Shows one information dialog for a book whose pages use a decorator plugin that is not
	 * available. Page numbers are sorted and joined with commas, e.g. pages {12, 3, 7} give "3, 7,
	 * 12"; the singular or plural text is chosen by the page count and filled with the book's
	 * display name, the page list and the project name.
	 */
	private void displayMissinDecoPluginsMessage(Set<Page> pagesWithMissingDeco, Book book) {
		// Precondition: callers only pass a non-empty set.
		assert !pagesWithMissingDeco.isEmpty();
		SortedSet<Integer> pageNos = new TreeSet<Integer>();
		for (Page page : pagesWithMissingDeco) {
			pageNos.add(page.getPageNumber());
		}

		StringBuilder sb = new StringBuilder();
		for (Integer pageNo : pageNos) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(pageNo);
		}

		// A customization is shown as "project - customization", the base book by its project name
		// alone.
		String name = book.isBaseBook() ? book.getProjectName() :
			book.getProjectName() + " - " + book.getCustomizationName();

		JOptionPane.showMessageDialog(this,
				String.format(pagesWithMissingDeco.size() > 1 ? BUNDLE.getString("Order2_missing_deco_plugins")
						: BUNDLE.getString("Order2_missing_deco_plugin"),
						name,
						sb.toString(),
						book.getProjectName()),
				null,
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Returns the pages that use a decorator which is not in the current plugin list.
	 */
	private Set<Page> pagesWithMissingDecoratorPlugins(Book book) {

		Set<Page> pagesWithMissingDecos = new HashSet<Page>();

		for (Page page : book.getPages()) {

			for (PageElement pageElement : page.getPageElements()) {

				PlaceHolder placeHolder = pageElement.getPlaceHolder();
				if (placeHolder != null) {

					Decorator decorator = placeHolder.getDecorator();
					if (decorator != null && decorator instanceof IMissingDecorator) {
						pagesWithMissingDecos.add(page);
						break;
					} else if (placeHolder instanceof PhotoHolder) {
						PhotoHolder photoHolder = (PhotoHolder) placeHolder;
						PhotoTitleDecorator titleDecorator = photoHolder.getTitleDecorator();
						if (titleDecorator != null && titleDecorator instanceof IMissingDecorator) {
							pagesWithMissingDecos.add(page);
							break;
						}
					}
				} else {
					// A null placeholder is only logged; the empty catch keeps a failure while
					// building the log text from stopping the scan.
					try {
						logger.error("Strange.. a page element with null place holder: page number = " + page.getPageNumber() + " - element = " + pageElement.getElementId());
					} catch (Exception e) {
					}
				}
			}
		}

		return pagesWithMissingDecos;
	}

	/**
	 * Rebuilds step 1's list and count line from projectsToSelectedBooksMap. A null value counts
	 * as one book, so {A: null, B: [base, Book 1]} gives 3 and shows the multiple-books text,
	 * while a total of 0 or 1 leaves a single space. Projects are listed by name, and each
	 * project's books by customization name.
	 */
	private void updateProjectSelectionInfo() {

		int count = 0;
		for (List<Book> books : projectsToSelectedBooksMap.values()) {
			if (books != null) {
				count += books.size();
			} else {
				++count;
			}
		}

		if (count > 1) {
			projectSelectionTitleInfo.setText(String.format(BUNDLE.getString("Order2_title_details_multiple_books"), count));
		} else {
			projectSelectionTitleInfo.setText(" ");
		}

		List<String> list = new ArrayList<String>();

		String[] projectNames = projectsToSelectedBooksMap.keySet().toArray(new String[projectsToSelectedBooksMap.size()]);
		// Keys are copied and sorted alphabetically, since HashMap iteration order follows no
		// useful rule.
		Arrays.sort(projectNames);

		for (String projectName : projectNames) {
			List<Book> books = projectsToSelectedBooksMap.get(projectName);
			if (books != null && books.size() > 0) {

				// sort the books by customization name
				Collections.sort(books, new Comparator<Book>() {
					@Override
					public int compare(Book o1, Book o2) {
						if (o1.getCustomizationName() != null && o2.getCustomizationName() != null) {
							return o1.getCustomizationName().compareTo(o2.getCustomizationName());
						} else {
							return 0; // not comparable without customization names (usually the base book)
						}
					}
				});

				for (Book book : books) {
					list.add(getDisplayName(book, projectName));
				}
			} else {
				list.add(projectName);
			}
		}

		// The entries are all Strings, as the cell renderer expects.
		projectSelectionInfo.setListData(list.toArray());
	}

	/**
	 * Example with project "Birthday": customization "Book 2" gives "Birthday - Book 2"; a base
	 * book without a customization name gives just "Birthday", unless its project has
	 * customizations, in which case the base-book customization name of currentProject is
	 * appended.
	 */
	private String getDisplayName(Book book, String projectName) { // e.g. Birthday - Book 1, Birthday - Book 2 ...
		if (book.getCustomizationName() == null) {
			// the base book of a project with customizations is shown with the base book customization name
			if (book.isBaseBook() && book.isProjectHasSomeCustomizations()) {
				return String.format("%s - %s", projectName, currentProject.getBaseBookCustomizationName());
			} else {
				return projectName;
			}
		} else {
			return String.format("%s - %s", projectName, book.getCustomizationName());
		}
	}

	/**
	 * Step 2: the title, an e-mail row laid out with SpringLayout, the progress bar and label, and
	 * the start and cancel buttons, stacked through nested BorderLayout panels next to the number
	 * label "2".
	 */
	private JPanel createUploadComponents() {
		uploadPanelTitle = new JLabel(BUNDLE.getString("Order2_upload_panel_title"));
		uploadPanelTitle.setHorizontalAlignment(JLabel.CENTER);
		uploadPanelTitle.setBorder(new EmptyBorder(10, 10, 10, 10));

		// -------------------------------------------------
		// init email textfield
		// -------------------------------------------------

		emailLabel = new JLabel(BUNDLE.getString("Order2_shipping_email"));
		emailLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
		emailLabel.setBackground(Color.WHITE);
		emailTextField = new JTextField();
		emailLabel.setLabelFor(emailTextField);
		emailLabel2 = new JLabel(BUNDLE.getString("Order2_shipping_email2"));
		emailLabel2.setForeground(PALE_INFO_TEXTS_COLOR);
		emailLabel2.setHorizontalAlignment(JLabel.LEFT);
		SpringLayout layout = new SpringLayout();
		JPanel emailPanel = new JPanel();
		emailPanel.setLayout(layout);
		emailPanel.setBorder(new EmptyBorder(0, 100, 0, 100));
		emailPanel.add(emailLabel);
		emailPanel.add(emailLabel2);
		emailPanel.add(emailTextField);
		// The label sits at the left edge 4 pixels down, the text field starts 5 pixels to its
		// right at the top, and the hint label goes 2 pixels under the field, aligned with the
		// field's left edge.
		layout.putConstraint(SpringLayout.WEST, emailLabel, 0, SpringLayout.WEST, emailPanel);
		layout.putConstraint(SpringLayout.NORTH, emailLabel, 4, SpringLayout.NORTH, emailPanel);
		layout.putConstraint(SpringLayout.WEST, emailLabel2, 0, SpringLayout.WEST, emailTextField);
		layout.putConstraint(SpringLayout.NORTH, emailLabel2, 2, SpringLayout.SOUTH, emailTextField);
		layout.putConstraint(SpringLayout.WEST, emailTextField, 5, SpringLayout.EAST, emailLabel);
		layout.putConstraint(SpringLayout.NORTH, emailTextField, 0, SpringLayout.NORTH, emailPanel);
		// The label's height becomes the field's vertical centre plus the label's top offset of 4;
		// for a 20-pixel-high field that is 10 + 4 = 14 pixels.
		Spring cons = layout.getConstraint(SpringLayout.NORTH, emailLabel);
		layout.putConstraint(SpringLayout.HEIGHT, emailLabel, cons, SpringLayout.VERTICAL_CENTER, emailTextField);
		// Pinning the panel's east edge to the field and its south edge to the hint lets
		// SpringLayout derive the panel's preferred size from those two children.
		layout.putConstraint(SpringLayout.EAST, emailPanel, 0, SpringLayout.EAST, emailTextField);
		layout.putConstraint(SpringLayout.SOUTH, emailPanel, 0, SpringLayout.SOUTH, emailLabel2);

		emailPanel.setBackground(Color.WHITE);

		// -------------------------------------------------
		// init buttons and progress panel
		// -------------------------------------------------

		startButton = new JButton(BUNDLE.getString("Order2_start_upload_button"));
		cancelButton = new JButton(BUNDLE.getString("Order2_cancel_upload_button"));

		progressLabel = new JLabel(" ");

		progressLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		progressLabel.setBackground(Color.WHITE);
		progressLabel.setHorizontalAlignment(JLabel.CENTER);

		// Range 0 to 100: preparing files fills 0 to 50, sending bytes 49 to 99, and 100 is set
		// only when the cart is ready or has failed.
		progressBar = new JProgressBar(0, 100);
		progressBar.setBackground(Color.WHITE);
		progressBar.setVisible(true);

		JPanel buttonsPanel = new JPanel(new FlowLayout());
		buttonsPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
		buttonsPanel.add(startButton);
		buttonsPanel.add(cancelButton);
		buttonsPanel.setBackground(Color.WHITE);

		JPanel p2 = new JPanel(new BorderLayout());
		p2.setBackground(Color.WHITE);
		p2.add(progressBar, BorderLayout.NORTH);
		p2.add(progressLabel, BorderLayout.CENTER);

		progressPanel = new JPanel(new BorderLayout());
		// Same 100-pixel side insets as the e-mail panel above it.
		progressPanel.setBorder(new EmptyBorder(20, 100, 0, 100));
		progressPanel.add(p2);

		progressPanel.setBackground(Color.WHITE);
		progressPanel.setVisible(true);

		JPanel right1 = new JPanel(new BorderLayout());
		JPanel right2 = new JPanel(new BorderLayout());
		JPanel right3 = new JPanel(new BorderLayout());

		right1.setBorder(new EmptyBorder(0, 0, 0, 0));
		right2.setBorder(new EmptyBorder(0, 0, 0, 0));
		right3.setBorder(new EmptyBorder(0, 0, 0, 0));

		right1.setBackground(Color.WHITE);
		right2.setBackground(Color.WHITE);
		right3.setBackground(Color.WHITE);

		right1.add(uploadPanelTitle, BorderLayout.NORTH);
		right1.add(right2);

		right2.add(emailPanel, BorderLayout.NORTH);
		right2.add(right3);

		right3.add(progressPanel, BorderLayout.CENTER);
		right3.add(buttonsPanel, BorderLayout.SOUTH);

		JPanel uploading = new JPanel(new BorderLayout());
		uploading.setPreferredSize(new Dimension(INNER_WIDTH, UPLOADING_PANEL_HEIGHT));
		uploadPanelNumberLabel = new JLabel("2");
		Font font = uploadPanelNumberLabel.getFont();
		uploadPanelNumberLabel.setFont(new Font(font.getName(), font.getStyle(), font.getSize() + 5));
		uploadPanelNumberLabel.setBackground(ENABLED_BORDER_COLOR);
		uploadPanelNumberLabel.setOpaque(true);
		uploadPanelNumberLabel.setHorizontalAlignment(JLabel.CENTER);
		uploadPanelNumberLabel.setPreferredSize(new Dimension(30, (int) uploadPanelNumberLabel.getPreferredSize().getHeight())); // width

		uploading.add(uploadPanelNumberLabel, BorderLayout.WEST);
		uploading.add(right1);

		return uploading;
	}

	/**
	 * Step 3: number label "3", the info text and two buttons that both leave the tab; the display
	 * methods switch the text and which button is visible.
	 */
	private JPanel createInfoPanel() {
		// -------------------------------------------------
		// init info panel
		// -------------------------------------------------

		infoPanelTitle = new JLabel(BUNDLE.getString("Order2_info_panel_title"));
		infoPanelTitle.setHorizontalAlignment(JLabel.CENTER);
		infoPanelTitle.setBorder(new EmptyBorder(10, 10, 10, 10));

		// init number label
		infoPanelNumberLabel = new JLabel("3");
		Font font = infoPanelNumberLabel.getFont();
		infoPanelNumberLabel.setFont(new Font(font.getName(), font.getStyle(), font.getSize() + 5));
		infoPanelNumberLabel.setBackground(ENABLED_BORDER_COLOR);
		infoPanelNumberLabel.setOpaque(true);
		infoPanelNumberLabel.setHorizontalAlignment(JLabel.CENTER);
		infoPanelNumberLabel.setPreferredSize(new Dimension(30, (int) infoPanelNumberLabel.getPreferredSize().getHeight())); // width

		// init info text
		info = new JLabel();
		info.setBackground(Color.WHITE);
		info.setBorder(new EmptyBorder(0, 10, 0, 10));

		// init buttons
		infoCartOpenedButton = new JButton(BUNDLE.getString("Order2_info_cart_opened_button"));
		infoCancelButton = new JButton(BUNDLE.getString("Order2_info_cancel_button"));

		// init layout
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(infoCartOpenedButton);
		buttonPanel.add(infoCancelButton);
		buttonPanel.setBackground(Color.WHITE);

		JPanel right1 = new JPanel(new BorderLayout());
		JPanel right2 = new JPanel(new BorderLayout());

		right1.setBackground(Color.WHITE);
		right2.setBackground(Color.WHITE);

		right1.add(infoPanelTitle, BorderLayout.NORTH);
		right1.add(right2);
		right2.add(info, BorderLayout.NORTH);
		right2.add(buttonPanel, BorderLayout.SOUTH);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setPreferredSize(new Dimension(INNER_WIDTH, INFO_PANEL_HEIGHT));
		panel.add(infoPanelNumberLabel, BorderLayout.WEST);
		panel.setBackground(Color.WHITE);
		panel.add(right1);

		return panel;
	}

	/** Regular process: the project files are uploaded here and a shopping cart is created for them. */

	private void initForRegularOrderProcess() {

		regularProcess = true;

		projectSelectionTitle.setText(BUNDLE.getString("Order2_title"));
		projectSelectionTitle.setForeground(Color.BLACK);

		startButton.setText(BUNDLE.getString("Order2_start_upload_button"));
		cancelButton.setText(BUNDLE.getString("Order2_cancel_upload_button"));

		setInfoText(BUNDLE.getString("Order2_info_before"));
		info.setForeground(DISABLED_TEXT_COLOR);

		displayBeforeInfo();

		initCommon();

	}

	private void setInfoText(String text) {
		info.setText(text);
	}

	//---------------------------------
	// used when the user gives up on the regular upload
	//---------------------------------

	private void initForAlternativeOrderProcess() {

		regularProcess = false;

		projectSelectionTitle.setText(BUNDLE.getString("Order2_title_alternate"));
		projectSelectionTitle.setForeground(Application.COLOR_PHOTO_IN_PRESS_ORANGE_LIGHT);

		uploadPanelTitle.setText(BUNDLE.getString("Order2_upload_panel_title"));

		startButton.setText(BUNDLE.getString("Order2_start_upload_button_alternate"));
		cancelButton.setText("Cancel");

		addProjectButton.setVisible(false);

		setInfoText(BUNDLE.getString("Order2_info_before_alternate"));
		info.setForeground(DISABLED_TEXT_COLOR);

		// displayBeforeAlternateInfo disables start; initCommon, called next, enables it again.
		displayBeforeAlternateInfo();

		initCommon();
	}

	/**
	 * Shared reset: unlocks and pre-fills the e-mail, hides the bar, clears the cart result, then
	 * rebuilds projectsToSelectedBooksMap with the current project only. With customizations the
	 * picker chooses the books, otherwise the base book is used; books with missing plugins are
	 * dropped. If none are left the user is told and the tab is left.
	 */
	private void initCommon() {
		// reset controls status (coming from either process)
		emailTextField.setEnabled(true);
		emailTextField.setEditable(true);
		String email = Settings.instance().getEmail();
		// Falls back to the registered address; when both are null the field keeps its current
		// text.
		if (email == null) {
			// resort to getting the registered email instead
			email = Application.getRegisteredEmail();
		}
		if (email != null) {
			emailTextField.setText(email);
			// Selecting all lets typing replace the pre-filled address.
			emailTextField.selectAll();
		}

		progressBar.setVisible(false);

		startButton.setEnabled(true);
		cancelButton.setEnabled(false);

		createShoppingCartResult = null;

		// set cursors to default
		setCursor(Application.DEFAULT_CURSOR);

		projectsToSelectedBooksMap = new HashMap<String, List<Book>>();
		List<Book> selectedBooks = new ArrayList<Book>();

		List<Book> customizations = currentProject.getBookCustomizations();
		if (customizations != null && customizations.size() > 0) {
			selectedBooks = SelectBookCustomizationsDialog.show(currentProject, this.getParent());
		} else {
			selectedBooks.add(currentProject.getBaseBook()); // add selected base book for that project
		}

		// check that each book that was selected has no missing decorator plugins
		List<Book> books = new ArrayList<Book>();
		for (Book book : selectedBooks) {
			Set<Page> pagesWithMissingDeco = pagesWithMissingDecoratorPlugins(book);
			if (pagesWithMissingDeco.isEmpty()) {
				books.add(book); // add it to final list
			} else {
				displayMissinDecoPluginsMessage(pagesWithMissingDeco, book);
			}
		}

		// Keyed by the main window's project name; the upload loop compares keys with
		// currentProject.getName() to reuse the loaded project.
		projectsToSelectedBooksMap.put(mainWindow.getProjectName(), books);
		updateProjectSelectionInfo();

		// books is never null here; it is empty when nothing was chosen or every choice had a
		// missing plugin.
		if (books == null || books.size() == 0) {
			JOptionPane.showMessageDialog(this, BUNDLE.getString("Order2_check_at_least_one_customization"), null, JOptionPane.INFORMATION_MESSAGE);
			exitOrderTab();
		}
	}

	/**
	 * Only the main window project's base book is counted. Under 20 pages the user must pick the
	 * first option to go on, e.g. 16 pages shows the continue text formatted with 16; the second
	 * button or closing the dialog returns false.
	 */
	private boolean checkMinimumPageCount() {
		int pageCount = mainWindow.getCurrentProject().getBaseBook().getPageCount();
		if (pageCount < 20) {
			Object[] options = {
					String.format(BUNDLE.getString("Order2_check_min_page_count_continue"), pageCount),
					BUNDLE.getString("Order2_check_min_page_count_cancel")
			};
			int value = JOptionPane.showOptionDialog(mainPanel, BUNDLE.getString("Order2_check_min_page_count"), "", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
			return value == JOptionPane.YES_OPTION;
		}
		return true;
	}

	/**
	 * For every selected book, collects its empty pages and asks whether to go on, once per book
	 * that has any. Projects stored with a null list are skipped. Only the second button
	 * (NO_OPTION) stops and returns false; closing a dialog gives CLOSED_OPTION and the loop goes
	 * on.
	 */
	private boolean checkEmptyPages() {

		for (Map.Entry<String, List<Book>> entry : projectsToSelectedBooksMap.entrySet()) {

			String selectedProjectName = entry.getKey();
			List<Book> selectedBooks = entry.getValue();

			if (selectedBooks != null) {
				for (Book selectedBook : selectedBooks) {
					Page[] pages = selectedBook.getPages();
					StringBuffer emptyPagesStrBuf = null;
					int count = 0;

					Project selectedBookProject = selectedBook.getProject();
					CalendarProject selectedBookProjectCalendarProject = selectedBookProject.getCalendarProject();

					// Calendar pages are named by month or cover, book pages by their 1-based
					// index, e.g. empty pages at indexes 2 and 6 give "3, 7" and the plural text
					// because count is 2.
					for (int i = 0; i < pages.length; i++) {
						Page page = pages[i];

						int pageNumber = page.getPageNumber();

						// calendar pages are reported by month name
						if (selectedBookProject.isCalendarProjectType()) {
							if (CalendarProject.isEmptyPage(page)) {
								count++;
								String monthName;
								// Page 1 of a calendar is its cover; any other page number is
								// mapped to a month index and then to that month's date string.
								if (pageNumber == 1) {
									monthName = Resource.BUNDLE.getString("CALENDAR_COVER_STRING");
								} else {
									int monthIndex = selectedBookProjectCalendarProject.getMonthIndexFromPageNumber(pageNumber);
									monthName = CalendarProject.getMonthDateString(selectedBookProjectCalendarProject.getDateFromMonthIndex(monthIndex));
								}
								if (emptyPagesStrBuf == null) {
									emptyPagesStrBuf = new StringBuffer(50).append(monthName);
								} else {
									emptyPagesStrBuf.append(", ").append(monthName);
								}
							}
						} else {
							if (page.isEmpty()) {
								count++;
								if (emptyPagesStrBuf == null) {
									emptyPagesStrBuf = new StringBuffer(50).append((i + 1));
								} else {
									emptyPagesStrBuf.append(", ").append((i + 1));
								}
							}
						}
					}

					if (emptyPagesStrBuf != null) {

						String emptyPagesMsg;

						// Counted the same way as in updateProjectSelectionInfo; with more than
						// one book the message also names the book it is about.
						int bookCount = 0;
						for (List<Book> books : projectsToSelectedBooksMap.values()) {
							if (books != null) {
								bookCount += books.size();
							} else {
								++bookCount;
							}
						}

						if (bookCount > 1) {
							emptyPagesMsg = String.format(BUNDLE.getString(count == 1 ? "Order2_check_empty_pages_singular_many_books" : "Order2_check_empty_pages_plural_many_books"), getDisplayName(selectedBook, selectedProjectName), emptyPagesStrBuf.toString());
						} else {
							emptyPagesMsg = String.format(BUNDLE.getString(count == 1 ? "Order2_check_empty_pages_singular" : "Order2_check_empty_pages_plural"), emptyPagesStrBuf.toString());
						}

						Object[] options = {
								BUNDLE.getString("Order2_check_empty_pages_continue"),
								BUNDLE.getString("Order2_check_empty_pages_cancel")
						};
						int value = JOptionPane.showOptionDialog(mainPanel, emptyPagesMsg, "", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
						if (value == JOptionPane.NO_OPTION) {
							return false;
						}
					}

				}
			}
		}
		return true;
	}

	/**
	 * Scans every caption of the main window project's base book, from last element to first, and
	 * lists the 1-based page of each overflowing one. A page with two overflowing captions is
	 * listed twice, e.g. "4, 4", and count becomes 2, so the plural text is used. Only the first
	 * option (YES_OPTION) continues.
	 */
	private boolean checkTextOverflow() {
		StringBuffer pagesWithOverflowStrBuf = null;
		int count = 0;
		Page[] pages = mainWindow.getCurrentProject().getBaseBook().getPages();
		for (int i = 0; i < pages.length; i++) {

			PageElement[] elements = pages[i].getPageElements();
			for (int j = elements.length; --j >= 0;) {
				if (elements[j] instanceof BasicCaption) {
					if (((BasicCaption) elements[j]).isOverflow()) {
						count++;
						if (pagesWithOverflowStrBuf == null) {
							pagesWithOverflowStrBuf = new StringBuffer(50).append((i + 1));
						} else {
							pagesWithOverflowStrBuf.append(", ").append((i + 1));
						}
					}
				}
			}
		}

		if (pagesWithOverflowStrBuf != null) {
			String emptyPagesMsg = String.format(BUNDLE.getString(count == 1 ? "Order2_check_text_overflow_singular" : "Order2_check_text_overflow_plural"), pagesWithOverflowStrBuf.toString());
			Object[] options = {
					BUNDLE.getString("Order2_check_text_overflow_continue"),
					BUNDLE.getString("Order2_check_text_overflow_cancel")
			};
			int value = JOptionPane.showOptionDialog(mainPanel, emptyPagesMsg, "", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
			return value == JOptionPane.YES_OPTION;
		}
		return true;
	}

	//--------------------------------------------------------------------
	// validates e-mail and that the book has been reviewed by the user
	//--------------------------------------------------------------------
	private boolean validateControls() {

		String trimmedEmailAddress = emailTextField.getText().trim();
		boolean emailIsValid = Utilities.validateEmailAddress(trimmedEmailAddress);
		boolean reviewIsChecked = false;

		if (emailIsValid) {
			emailLabel.setForeground(Color.BLACK);
		} else {
			emailLabel.setForeground(Color.RED);
		}

		if (!emailIsValid) {
			JOptionPane.showMessageDialog(this, BUNDLE.getString("Order2_email_address_invalid"), null, JOptionPane.WARNING_MESSAGE);
			emailTextField.requestFocus();
		} else {
			Object[] options = {
					BUNDLE.getString("Order2_review_unchecked_yes"),
					BUNDLE.getString("Order2_review_unchecked_no")
			};
			int value = JOptionPane.showOptionDialog(mainPanel, BUNDLE.getString("Order2_review_unchecked"), "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			if (value == JOptionPane.YES_OPTION) {
				reviewIsChecked = true;
			}
		}

		if (emailIsValid) {
			Application.setRegisteredEmail(trimmedEmailAddress);
		}

		return emailIsValid && reviewIsChecked;
	}

	// ------ this is called from worker thread ---------

	private void setProgress(final String text, final int value, final Color color) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressLabel.setText(text);
				progressLabel.setForeground(color);
				progressBar.setValue(value);
				repaint(); // the progressbar seems to have a possible stale drawing, so this forces a repaint.
			}
		});
	}

	// ------ this is called from worker thread ---------

	private void setProgress(final String text, final int value) {
		// Default black text, used for normal progress steps.
		setProgress(text, value, Color.BLACK);
	}

	//-----------------------------------------------------------------------------
	// handler for clicking on [upload now] button
	//-----------------------------------------------------------------------------

	private void onStart() {
		if (validateControls()) {
			if (checkMinimumPageCount() && checkTextOverflow() && checkEmptyPages()) {
				if (regularProcess) {

					displayOnStartInfo();
					uploadExperienceStopWatch = new Stopwatch();

					final ProgressListener listener = this;
					final OrderingTabView progressMonitor = this;

					// Worker thread: checks the internet connection, connects with retries, then
					// for each map entry exports the project for print, uploads the print folder
					// and creates or extends the cart; the cart-ready display is posted once after
					// the loop. An interruption lands in interrupted(), and the finally clears
					// uploadThread.
					uploadThread = new Thread(new Runnable() {

						@Override
						public void run() {
							boolean success;

							try {
								setProgress(BUNDLE.getString("Order2_progress_connecting_to_internet"), 0); // Searching for internet connection...
								// The configured ping server decides whether the internet is
								// reachable; otherwise the error is shown and no connection to the
								// service is tried.
								if (Utilities.checkInternetConnection(Config.get(ConfigKeys.EXTERNAL_PING_SERVER_URL))) {
									BookUpload bookUpload = new BookUpload(progressMonitor);

									// connect to the service, retrying as long as the user wants to
									do {
										// Disconnecting before every attempt, the first included,
										// starts each try from a closed connection;
										// userWantsToContinue asks the user after each failure.
										bookUpload.disconnect();
										success = bookUpload.connect();
									} while (!success && userWantsToContinue(bookUpload));
									// By now userWantsToContinue has called onCancel and scheduled
									// the alternative process, so the thread just ends and the
									// outer finally clears uploadThread.
									if (!success) { // user says no, so end the thread
										return;
									}

									try {

										// Reset per run; progressUpdate and setProgressInfo read
										// it for their project prefix.
										uploadingProjectNumber = 0; // for tracking what project we are uploading in the order tab
										Project projectToUpload = null;
										Iterator<Map.Entry<String, List<Book>>> projectsToSelectedBooksMapIterator = projectsToSelectedBooksMap.entrySet().iterator();
										while (projectsToSelectedBooksMapIterator.hasNext()) {
											Map.Entry<String, List<Book>> entry = projectsToSelectedBooksMapIterator.next();
											String selectedProjectName = entry.getKey();
											List<Book> selectedBooks = entry.getValue();

											++uploadingProjectNumber;

											// The current project is used as the object already in
											// memory; any other name is loaded from its project
											// file.
											if (selectedProjectName != null && selectedProjectName.equals(currentProject.getName())) {
												projectToUpload = currentProject;
											} else {
												Project partiallyLoadedProject = BookFactory.createProjectFromFile(Utilities.getExistingProjectFile(selectedProjectName));
												projectToUpload = partiallyLoadedProject;
											}
											// A project that failed to load is skipped; the assert
											// makes this visible when assertions are enabled.
											if (projectToUpload == null) {
												assert false; // failed?
												continue;
											}

											// Prepare all the files for upload.
											setProgress(BUNDLE.getString("Order2_progress_preparing_files"), 0);
											try {
												// test
												if (TEST_EXPORT_FAILED) { // set at top for testing
													throw new Exception("TEST");
												}

												// calendar projects need their calendar data loaded before the export
												if (projectToUpload.isCalendarProjectType()) {
													// Calendar data is kept in a separate JSON file,
													// read as UTF-8 and applied to the project before
													// the export.
													File calendarProjectFile = new File(Utilities.getCalendarProjectFile(selectedProjectName));
													String calendarProjectJSON = FileUtils.readFileToString(calendarProjectFile, "UTF-8");
													CalendarProject.createFromJson(calendarProjectJSON, projectToUpload);
												}

												// Exports the project for print, with selectedBooks
												// null for a base-only project; export progress
												// reaches progressUpdate through listener, and the
												// project's print folder is what upload sends
												// afterwards.
												BookFactory.exportProjectForPrint(projectToUpload, selectedBooks, emailTextField.getText().trim(), true, null, "PHOTOBOOK", listener);
											} catch (InterruptedException e) {
												throw e;
											} catch (Exception e) {
												// tell the user we failed
												displayExceptionExportingProjectForPrint(e);
												return;
											}

											try {
												if (TEST_UPLOAD_INTERRUPTED) { // set at top for testing
													onCancel();
													throw new InterruptedException(); // purposely interrupted for testing
												}
												if (TEST_UPLOAD_EXCEPTION) { // set at the top for testing
													throw new Exception("TEST");
												}
												// upload leaves its outcome in sessionID; it may
												// also have switched to the alternative process if
												// the user declined a retry.
												upload(bookUpload, projectToUpload);
												// A set interrupt flag stops the run here, before
												// any cart call.
												if (uploadThread.isInterrupted()) {
													uploadThread = null;
													return;
												}
												if (TEST_UPLOAD_SESSION_NULL) {
													sessionID = null;
												}
												// Only the first project creates the shopping cart,
												// passing a null cart ID. Every later project is
												// added to that cart through its ID. If the first
												// project ends with a null sessionID, no cart is
												// made, the upload problem message is shown and
												// the loop stops.
												if (uploadingProjectNumber == 1) {
													if (sessionID != null && createShoppingCartResult == null) {
														// create the shopping cart for the first project
														setProgress(BUNDLE.getString("Order2_progress_creating_shopping_cart"), 99);
														CreateShoppingCartResult result = bookUpload.createShoppingCart(null);

														if (TEST_CREATE_SHOPPING_CART_FAILED) { // set at top for testing
															result = null;
														}

														// A null result and an unsuccessful one are treated
														// alike: the failure is shown on the event thread
														// and the loop ends.
														if (result != null && result.isSuccess()) {
															createShoppingCartResult = result;
														} else {
															SwingUtilities.invokeLater(new Runnable() {
																public void run() {
																	displayCartFailed();
																}
															});
															break;
														}
													} else if (sessionID == null) {
														displayProblemUploading();
														break;
													}

												} else {
													// Later projects pass the stored cart ID, and the
													// returned result replaces the stored one.
													if (sessionID != null && createShoppingCartResult != null) {
														// add this project to the existing shopping cart
														CreateShoppingCartResult result = bookUpload.createShoppingCart(createShoppingCartResult.getShoppingCartID());
														if (result != null && result.isSuccess()) {
															createShoppingCartResult = result;
														} else {
															SwingUtilities.invokeLater(new Runnable() {
																public void run() {
																	displayCartFailed();
																}
															});
															break;
														}
													} else {
														displayProblemUploading();
														break;
													}
												}

												// clear the print folder after the upload
												File printDir = new File(Utilities.getProjectPrintDir(projectToUpload.getName()));
												Utilities.deleteFolderContent(printDir, false);
											} catch (InterruptedException e) {
												throw e;

											} catch (Exception e) {
												displayExceptionUploading(e);
											}
										}

										// Checked once after the loop, so the cart is opened once
										// for all uploaded projects.
										if (createShoppingCartResult != null && createShoppingCartResult.isSuccess()) {
											SwingUtilities.invokeLater(new Runnable() {
												public void run() {
													displayCartReady();
												}
											});
										}

									} finally {
										// Runs on every exit from the upload part, including
										// return, break and exceptions, so the connection is
										// closed on each of them.
										if (bookUpload != null) {
											bookUpload.disconnect();
											bookUpload = null;
										}
									}
								} else {
									displayCantConnectToInternet();
								}
							} catch (InterruptedException e) {
								// interrupted() resets the progress text and the cursor that
								// onCancel set to waiting.
								interrupted();
							} finally {
								// Clearing it here lets isOkToExitOrdering report true again
								// however the thread ended.
								uploadThread = null;
							}
						}
					});

					uploadThread.start();
				} else {
					displayOnStartAlternateInfo();

					// initCommon leaves exactly one entry and the add link is hidden in this
					// process, so the first entry is the current project's book list.
					Iterator<List<Book>> selecteBooksIterator = projectsToSelectedBooksMap.values().iterator();
					if (selecteBooksIterator.hasNext()) {
						List<Book> selectedBooks = selecteBooksIterator.next();
						// Passes the trimmed e-mail, the books and a listener that, when the
						// command calls it, shows in step 3 that the external site has been
						// opened.
						SystemCommandFactory.execute(EnumSystemCommand.EXPORT_PROJECT, new Object[] { emailTextField.getText().trim(), selectedBooks, new ActionListener() { // only the first book is exported for the external website

									@Override
									public void actionPerformed(ActionEvent e) {
										displayAlternateOpenedInBrowser("http://www.albumshop.example/upload");
									}
								}
								});
					}
				}
			} else {
				// A declined page-count, overflow or empty-pages check leaves the tab instead of
				// staying on it.
				exitOrderTab();
			}
		}
	}

	/**
	 * Logs the error with its stack, then on the event thread turns the progress text red and
	 * shows a warning; the info panel gets the same message and code.
	 */
	private void displayExceptionExportingProjectForPrint(Exception e) {
		Utilities.print(BUNDLE.getString("Order2_error_preparing_files") + e.toString() + '\n' + Utilities.getStackTrace(e));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setProgress(BUNDLE.getString("Order2_progress_error"), 0, ERROR_PROGRESS_TEXT_COLOR);
				JOptionPane.showMessageDialog(mainPanel, BUNDLE.getString("Order2_error_preparing_files") + "\n\n(Code " + 35 + ")", null, JOptionPane.WARNING_MESSAGE);
			}
		});
		displayErrorInfo(BUNDLE.getString("Order2_info_panel_title_error"), BUNDLE.getString("Order2_error_preparing_files") + "\n\n(Code " + 35 + ")");
	}

	/**
	 * The message is logged and shown from the event thread, and the info panel switches to its
	 * error state.
	 */
	private void displayCantConnectToInternet() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String msg = BUNDLE.getString("Order2_error_cant_connect_internet");
				Utilities.print(msg);
				JOptionPane.showMessageDialog(mainPanel, msg, null, JOptionPane.WARNING_MESSAGE);
			}
		});
		displayErrorInfo(BUNDLE.getString("Order2_info_panel_title_error"), BUNDLE.getString("Order2_error_cant_connect_internet"));
	}

	//-----------------------------------------------------------------------------
	// these methods control the states on the various gui parts of the process
	//-----------------------------------------------------------------------------

	private void displayBeforeInfo() {
		projectSelectionPanel.setBorder(ENABLED_BORDER);
		projectSelectionPanelNumberLabel.setBackground(ENABLED_BORDER_COLOR);
		uploadPanel.setBorder(DISABLED_BORDER);
		uploadPanelTitle.setForeground(DISABLED_TEXT_COLOR);
		uploadPanelNumberLabel.setBackground(DISABLED_BORDER_COLOR);
		emailLabel.setForeground(DISABLED_TEXT_COLOR);
		emailTextField.setEnabled(true);
		emailTextField.setEditable(true);
		// Posted through invokeLater like every progress change, so text and bar are cleared after
		// the queued events.
		setProgress("", 0);
		infoPanelTitle.setText(BUNDLE.getString("Order2_info_panel_title"));
		infoPanelTitle.setForeground(DISABLED_TEXT_COLOR);
		infoPanel.setBorder(DISABLED_BORDER);
		infoPanelNumberLabel.setBackground(DISABLED_BORDER_COLOR);
		setInfoText(BUNDLE.getString("Order2_info_before"));
		info.setForeground(DISABLED_TEXT_COLOR);
		infoCartOpenedButton.setVisible(false);
		infoCancelButton.setVisible(false);
		revalidate();
	}

	/**
	 * Initial alternative state: like the regular one, but start is disabled (initCommon enables
	 * it again) and the bar is hidden.
	 */
	private void displayBeforeAlternateInfo() {
		projectSelectionPanel.setBorder(ENABLED_BORDER);
		projectSelectionPanelNumberLabel.setBackground(ENABLED_BORDER_COLOR);
		uploadPanel.setBorder(DISABLED_BORDER);
		uploadPanelTitle.setForeground(DISABLED_TEXT_COLOR);
		uploadPanelNumberLabel.setBackground(DISABLED_BORDER_COLOR);
		emailLabel.setForeground(Color.BLACK);
		emailTextField.setEnabled(true);
		emailTextField.setEditable(true);
		startButton.setVisible(true);
		startButton.setEnabled(false);
		cancelButton.setVisible(false);
		infoPanelTitle.setText(BUNDLE.getString("Order2_info_panel_title_alternate"));
		infoPanelTitle.setForeground(DISABLED_TEXT_COLOR);
		infoPanel.setBorder(DISABLED_BORDER);
		infoPanelNumberLabel.setBackground(DISABLED_BORDER_COLOR);
		setInfoText(BUNDLE.getString("Order2_info_before_alternate"));
		info.setForeground(DISABLED_TEXT_COLOR);
		infoCartOpenedButton.setVisible(false);
		infoCancelButton.setVisible(false);
		progressBar.setVisible(false); // the alternate process has no upload progress
		revalidate();
	}

	/**
	 * Upload state: all three steps active, e-mail locked, start disabled and cancel enabled, add
	 * link hidden.
	 */
	private void displayOnStartInfo() {
		projectSelectionPanel.setBorder(ENABLED_BORDER);
		uploadPanel.setBorder(ENABLED_BORDER);
		uploadPanelTitle.setForeground(ENABLED_TEXT_COLOR);
		emailLabel.setForeground(ENABLED_TEXT_COLOR);
		emailTextField.setEnabled(false);
		emailTextField.setEditable(false);
		startButton.setVisible(true);
		startButton.setEnabled(false);
		cancelButton.setVisible(true);
		cancelButton.setEnabled(true);
		addProjectButton.setVisible(false);
		infoPanelTitle.setText(BUNDLE.getString("Order2_info_panel_title"));
		infoPanelTitle.setForeground(ENABLED_TEXT_COLOR);
		infoPanel.setBorder(ENABLED_BORDER);
		infoPanelNumberLabel.setBackground(ENABLED_BORDER_COLOR);
		setInfoText(BUNDLE.getString("Order2_info_before"));
		info.setForeground(ENABLED_TEXT_COLOR);
		infoCartOpenedButton.setVisible(false);
		infoCancelButton.setVisible(false);
		uploadPanelNumberLabel.setBackground(ENABLED_BORDER_COLOR);
		progressBar.setVisible(true); // an earlier alternate display may have hidden it
		revalidate();
	}

	/**
	 * Alternative start state: all steps active, e-mail locked, start disabled and no cancel
	 * button.
	 */
	private void displayOnStartAlternateInfo() {
		projectSelectionPanel.setBorder(ENABLED_BORDER);
		uploadPanel.setBorder(ENABLED_BORDER);
		emailLabel.setForeground(ENABLED_TEXT_COLOR);
		emailTextField.setEnabled(false);
		emailTextField.setEditable(false);
		startButton.setVisible(true);
		startButton.setEnabled(false);
		cancelButton.setVisible(false); // not showing it
		infoPanelTitle.setText(BUNDLE.getString("Order2_info_panel_title_alternate"));
		infoPanelTitle.setForeground(ENABLED_TEXT_COLOR);
		infoPanel.setBorder(ENABLED_BORDER);
		infoPanelNumberLabel.setBackground(ENABLED_BORDER_COLOR);
		setInfoText(BUNDLE.getString("Order2_info_before_alternate"));
		info.setForeground(ENABLED_TEXT_COLOR);
		infoCartOpenedButton.setVisible(false);
		infoCancelButton.setVisible(false);
		progressBar.setVisible(false); // the alternate process has no upload progress
		revalidate();
	}

	/**
	 * Used when sessionID is null after upload: logs, then on the event thread sets an error
	 * progress text, switches step 3 to its error state and shows an error dialog.
	 */
	private void displayProblemUploading() {

		Utilities.print(BUNDLE.getString("Order2_error_upload"));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setProgress(BUNDLE.getString("Order2_progress_error"), 0);
				displayErrorInfo(BUNDLE.getString("Order2_info_panel_title_error"), BUNDLE.getString("Order2_error_upload") + "\n\n(Code " + 37 + ")");
				JOptionPane.showMessageDialog(mainPanel, BUNDLE.getString("Order2_error_upload") + "\n\n(Code " + 37 + ")", null, JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Like displayProblemUploading, but logs the exception with its stack and shows the cancel
	 * progress text.
	 */
	private void displayExceptionUploading(Exception e) {

		Utilities.print(BUNDLE.getString("Order2_error_upload") + e.toString() + '\n' + Utilities.getStackTrace(e));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setProgress(BUNDLE.getString("Order2_progress_cancel"), 0);
				displayErrorInfo(BUNDLE.getString("Order2_info_panel_title_error"), BUNDLE.getString("Order2_error_upload") + "\n\n(Code " + 36 + ")");
				JOptionPane.showMessageDialog(mainPanel, BUNDLE.getString("Order2_error_upload") + "\n\n(Code " + 36 + ")", null, JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Ends the run in step 3: start and cancel disabled, the given title and message shown, and
	 * only the leave button visible. onCancel re-enables start afterwards.
	 */
	private void displayErrorInfo(String title, String message) {
		uploadPanel.setEnabled(false);
		startButton.setEnabled(false);
		cancelButton.setEnabled(false);
		infoPanel.setBorder(ENABLED_BORDER);
		infoPanelNumberLabel.setBackground(ENABLED_BORDER_COLOR);
		infoPanelTitle.setText(title);
		infoPanelTitle.setForeground(ENABLED_TEXT_COLOR);
		setInfoText(message);
		info.setForeground(ENABLED_TEXT_COLOR);
		infoCartOpenedButton.setVisible(false);
		infoCancelButton.setVisible(true);
	}

	/**
	 * Runs on the event thread. Fills the bar to 100 in green, shows the cart-ready message with
	 * one button, and opens the cart only after that dialog is closed, since showOptionDialog
	 * blocks.
	 */
	private void displayCartReady() {

		setProgress(BUNDLE.getString("Order2_progress_complete"), 100, OK_PROGRESS_TEXT_COLOR);
		uploadPanel.setEnabled(false);
		startButton.setEnabled(false);
		cancelButton.setEnabled(false);

		infoPanel.setBorder(ENABLED_BORDER);
		infoPanelNumberLabel.setBackground(ENABLED_BORDER_COLOR);

		String msg = String.format(BUNDLE.getString("Order2_info_cart_ready"), emailTextField.getText());

		infoPanelTitle.setForeground(ENABLED_TEXT_COLOR);
		setInfoText(msg);
		info.setForeground(ENABLED_TEXT_COLOR);
		infoCartOpenedButton.setVisible(false);
		infoCancelButton.setVisible(false);

		String[] options = new String[1];
		options[0] = BUNDLE.getString("Order2_info_cart_ready_button");

		// With a one-element options array the dialog shows one button, whatever option type is
		// passed.
		JOptionPane.showOptionDialog(mainPanel, msg, "", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);

		openCartInBrowser();
	}

	/**
	 * Shows the cart failure both in step 3 and in an error dialog, each formatted with the typed
	 * e-mail address.
	 */
	private void displayCartFailed() {

		setProgress(BUNDLE.getString("Order2_progress_error"), 100, ERROR_PROGRESS_TEXT_COLOR);

		infoPanel.setBorder(ENABLED_BORDER);
		infoPanelNumberLabel.setBackground(ENABLED_BORDER_COLOR);
		infoPanelTitle.setText(BUNDLE.getString("Order2_info_panel_title_error"));
		infoPanelTitle.setForeground(ENABLED_TEXT_COLOR);
		String msg = String.format(BUNDLE.getString("Order2_error_cant_create_shopping_cart"), emailTextField.getText());
		setInfoText(msg);
		info.setForeground(ENABLED_TEXT_COLOR);
		infoCartOpenedButton.setVisible(false);
		infoCancelButton.setVisible(true);

		String msgDialog = String.format(BUNDLE.getString("Order2_error_cant_create_shopping_cart_dialog"), emailTextField.getText());

		JOptionPane.showMessageDialog(mainPanel, msgDialog, null, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows the continue button, hides the leave one, and clears the cart result so the cart is
	 * not opened a second time.
	 */
	private void displayCartOpenedInBrowser(String url) {
		infoPanel.setBorder(ENABLED_BORDER);
		infoPanelNumberLabel.setBackground(ENABLED_BORDER_COLOR);
		infoPanelTitle.setForeground(ENABLED_TEXT_COLOR);
		setInfoText(String.format(BUNDLE.getString("Order2_info_cart_opened"), emailTextField.getText()));
		info.setForeground(ENABLED_TEXT_COLOR);
		infoCartOpenedButton.setVisible(true);
		infoCancelButton.setVisible(false);

		createShoppingCartResult = null;
	}

	/**
	 * Same panel state as displayCartOpenedInBrowser, with the info text formatted with the given
	 * url.
	 */
	private void displayAlternateOpenedInBrowser(String url) {
		infoPanel.setBorder(ENABLED_BORDER);
		infoPanelNumberLabel.setBackground(ENABLED_BORDER_COLOR);
		infoPanelTitle.setForeground(ENABLED_TEXT_COLOR);
		setInfoText(String.format(BUNDLE.getString("Order2_info_alternate_opened"), url));
		info.setForeground(ENABLED_TEXT_COLOR);
		infoCartOpenedButton.setVisible(true);
		infoCancelButton.setVisible(false);

		createShoppingCartResult = null;
	}

	/**
	 * Shows the browser error text; like the success case it offers only the continue button and
	 * clears the cart result.
	 */
	private void displayErrorOpeningBrowser(String url) {
		infoPanel.setBorder(ENABLED_BORDER);
		infoPanelNumberLabel.setBackground(ENABLED_BORDER_COLOR);
		infoPanelTitle.setForeground(ENABLED_TEXT_COLOR);
		setInfoText(String.format(BUNDLE.getString("Order2_error_opening_browser")));
		info.setForeground(ENABLED_TEXT_COLOR);
		infoCartOpenedButton.setVisible(true);
		infoCancelButton.setVisible(false);

		createShoppingCartResult = null;
	}

	//------------------------------------------------------------------
	// called when the user cancels the upload
	//------------------------------------------------------------------
	private void onCancel() {
		setCursor(Application.WAIT_CURSOR);

		startButton.setEnabled(true);
		cancelButton.setEnabled(false);
		emailTextField.setEnabled(true);
		emailTextField.setEditable(true);

		infoPanel.setBorder(ENABLED_BORDER);
		infoPanelNumberLabel.setBackground(ENABLED_BORDER_COLOR);

		displayErrorInfo(BUNDLE.getString("Order2_info_panel_title_cancel"), BUNDLE.getString("Order2_info_order_cancelled"));

		// displayErrorInfo disables start, so it is enabled again afterwards to allow a new
		// attempt.
		startButton.setEnabled(true);

		if (uploadThread != null) {
			uploadThread.interrupt();
		}
	}

	/**
	 * Undoes onCancel's wait cursor once the upload thread has stopped.
	 */
	private void interrupted() { // a short string about the end state
		setProgress(BUNDLE.getString("Order2_progress_cancel"), 0);
		setCursor(Application.DEFAULT_CURSOR);
	}

	/**
	 * Does nothing unless a cart was created successfully. The launch result is logged, then step
	 * 3 shows either the opened state or the error state.
	 */
	private void openCartInBrowser() {
		if (createShoppingCartResult != null && createShoppingCartResult.isSuccess()) {
			String url = createShoppingCartResult.getShoppingCartURL();

			Utilities.print("external browser - launching: " + url);
			boolean launchSuccessful = Utilities.launchBrowser(url);

			Utilities.print("external browser - launched = " + launchSuccessful);

			if (TEST_FAIL_TO_LAUNCH_BROWSER) { // set at the top of the program for testing
				launchSuccessful = false;
			}
			if (launchSuccessful) {
				displayCartOpenedInBrowser(url);
			} else {
				displayErrorOpeningBrowser(url);
			}

		}
	}

	//-----------------------------------------------------
	// changes tab to editbook.
	//-----------------------------------------------------
	private void exitOrderTab() {
		if (uploadThread != null) {
			uploadThread.interrupt();
		}
		SystemCommandFactory.execute(EnumSystemCommand.SELECT_EDITBOOK_TAB, null);
	}

	//--------------------------------------------
	// these methods do the actual upload process
	//--------------------------------------------

	private void upload(BookUpload bookUpload, Project project) throws InterruptedException {

		// initialize session
		setProgress(BUNDLE.getString("Order2_progress_connecting_to_servers"), PROGRESS_BAR_UPLOAD_SPLIT);

		boolean success = false;
		do {
			// The session is opened with the project name, its base book's page count and the
			// trimmed e-mail; a null ID counts as failure.
			sessionID = bookUpload.startUploadSession(project.getName(), project.getBaseBook().getPageCount(), emailTextField.getText().trim());
			success = sessionID != null;
		} while (!success && userWantsToContinue(bookUpload));

		if (!success) {
			sessionID = null; // same as initialized
			return;
		}

		// send the print files in this session
		success = sendToWebService(bookUpload, sessionID, project);

		if (success) {
			String miscMessage = null;

			if (uploadExperienceStopWatch != null) {
				// Milliseconds become seconds with two decimals, e.g. 83450 ms gives "Total upload
				// experience time: 83.45s".
				miscMessage = String.format("Total upload experience time: %.2fs", uploadExperienceStopWatch.elapsed() / 1000.0);

			}

			success = bookUpload.endUploadSession(miscMessage);
			if (!success) {
				sessionID = null; // signals that ending the session failed

				return;

			} else {
				uploadExperienceStopWatch = null; // no longer needed
			}
		} else {
			sessionID = null;
		}
	}

	/**
	 * Returns whether the print folder was sent. The byte totals are reset first, a failed upload
	 * is resumed in the same session while the user wants to retry, and any exception other than
	 * interruption is logged and counts as failure.
	 */
	private boolean sendToWebService(BookUpload bookUpload, String sessionID, Project project) throws InterruptedException {
		boolean success = false;

		String printDir = null;
		try {
			printDir = Utilities.getProjectPrintDir(project.getName()); // directory with files and data
		} catch (Exception e) {
			Utilities.printStack(e);
			return false;
		}

		try {
			File printDirFile = new File(printDir);

			// Must run before the upload so setProgressInfo has the folder's total byte count.
			prepareProgressMonitor(printDirFile);

			// upload the print folder, resuming the session while the user wants to retry
			success = bookUpload.upload(printDirFile);

			while (!success && userWantsToContinue(bookUpload)) {
				success = attemptContinueUpload(bookUpload, sessionID, printDirFile);
			}
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			Utilities.printStack(e);
		}
		return success;
	}

	/**
	 * Asks how the connection failed, shows a matching message with retry and alternative buttons,
	 * and returns true only for the first one. Any other answer, closing the dialog included,
	 * cancels the upload and switches to the alternative process after a two-second pause on a
	 * pool thread.
	 */
	private boolean userWantsToContinue(BookUpload bookUpload) {
		BookUpload.Status status = bookUpload.investigateConnectionProblem(); // status is one of BookUpload.Status enum's

		String[] options = new String[2];
		options[0] = BUNDLE.getString("Order2_retry_choice"); // retry
		options[1] = BUNDLE.getString("Order2_retry_alternate"); // quit & go alternate

		String msg;
		switch (status) {
		case InternetConnectionFailure:
			// No internet connection retry question
			msg = BUNDLE.getString("Order2_retry_internet_connection_failure");
			Utilities.print(msg);
			break;

		case OrderingServiceServerFailure:
		case OrderingServiceFailure:
			// Server connection failure retry question
			msg = BUNDLE.getString("Order2_retry_server_connection_failure");
			Utilities.print(msg);
			break;

		default: //General upload and WebService failure, server error, etc..
			msg = BUNDLE.getString("Order2_retry_upload_server_general_failure");
			Utilities.print(msg);
			break;
		}

		// showOptionDialog returns 0 for the first option and -1 when the dialog is closed.
		boolean result = (0 == JOptionPane.showOptionDialog(mainPanel, msg, "", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]));
		if (result) {
			return true;
		}

		//-----------------------------------------------------------------------------------
		// else no to continue, so switch to the alternative order process
		//-----------------------------------------------------------------------------------
		onCancel();
		// An interruption of the sleep is ignored, so the switch happens anyway.
		Application.threadPool().submit(new Runnable() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				initForAlternativeOrderProcess();
			}
		});
		return false;
	}

	/**
	 * Reconnects from scratch, then resumes the session by ID and, if allowed, continues sending
	 * the folder; a failed connect returns false at once.
	 */
	private boolean attemptContinueUpload(BookUpload bookUpload, String sessionID, File printDirFile) throws InterruptedException {

		// Connecting is shown at the halfway mark, where the byte-transfer part of the bar starts.
		setProgress(BUNDLE.getString("Order2_progress_connecting_to_servers"), PROGRESS_BAR_UPLOAD_SPLIT);
		bookUpload.disconnect();
		boolean success = false;

		success = bookUpload.connect();
		if (success) {
			// resume the existing upload session
			boolean canContinue = false;

			canContinue = bookUpload.continueUploadSession(sessionID);

			if (canContinue) {
				success = bookUpload.continueUpload(printDirFile);
			}
		}
		return success;
	}

	//-----------------------------------------------------------------
	// preps and displays either regular order process or alternate (redirect user to other page for gui process)
	//-----------------------------------------------------------------

	public void setProject(final Project currentProject, final CoverInfo currentCover, final boolean alternateOrderProcess) {
		this.currentProject = currentProject;
		if (alternateOrderProcess) {
			this.initForAlternativeOrderProcess();
		} else {
			this.initForRegularOrderProcess();
		}
		checkDieCutOrdersHaveSeenThePreviewTab(currentProject, currentCover);
	}

	/**
	 * A book project with a die-cut cover, when neither preview tab has been shown, gets a
	 * one-button notice and is then sent to the preview tab; calendars are never checked.
	 */
	private void checkDieCutOrdersHaveSeenThePreviewTab(Project currentProject, CoverInfo currentCover) {
		if (currentProject.isCalendarProjectType()) {
			return; // calendar projects don't care
		}

		if (currentCover.diecut && !PreviewTabIncrementalView.hasBeenShown() && !CalendarPreviewTab.hasBeenShown()) {

			String msg = BUNDLE.getString("Order2_should_view_preview_before_diecut_orders_msg");
			String okButton = BUNDLE.getString("Order2_should_view_preview_before_diecut_orders_button");
			JOptionPane.showOptionDialog(this, msg, null, JOptionPane.OK_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[] { okButton }, okButton);

			CommandFactory.execute(EnumCommand.SHOW_PREVIEW_TAB, null);
		}
	}

	//-----------------------------------------------
	// maintenance
	//-----------------------------------------------

	//---------------------------------------------------------------------
	// true as long as no upload thread is running
	//---------------------------------------------------------------------
	public boolean isOkToExitOrdering() {
		// uploadThread is cleared in the thread's finally block, so this turns true again however
		// the run ended.
		return uploadThread == null;
	}

	public void exitingOrdering() { // call only when isOkToExitOrdering returned true

		// Resets the cursor onCancel may have left as waiting and blanks the progress text.
		setCursor(Application.DEFAULT_CURSOR);

		setProgress(" ", 0);
	}

	public void aboutToCloseApp() {
	}

	/**
	 * Stored only for callers of ProgressListener; progressUpdate does not read the group values.
	 */
	private int currentProgressGroup;
	private int progressListenerNumberOfProgressGroups = 1;

	@Override
	public int getCurrentProgressGroup() {
		return currentProgressGroup;
	}

	@Override
	public void setCurrentProgressGroup(int currentProgressGroup) {
		this.currentProgressGroup = currentProgressGroup;
	}

	@Override
	public int getNumberOfProgressGroups() {
		return progressListenerNumberOfProgressGroups;
	}

	@Override
	public void setNumberOfProgressGroups(int numberOfProgressGroups) {
		this.progressListenerNumberOfProgressGroups = numberOfProgressGroups;
	}

	/**
	 * Maps export progress, a fraction from 0 to 1, onto the bar's first half: 0.5 gives 25. The
	 * project prefix appears only with more than one map entry and counts projects, not books. The
	 * interrupt check lets a cancel abort the export from inside.
	 */
	@Override
	public void progressUpdate(int page, int totalPages, double progress) throws InterruptedException {
		// progress [0, 1]
		String prefix = "";
		if (projectsToSelectedBooksMap.size() > 1) {
			prefix = String.format(BUNDLE.getString("Order2_progress_project_number"), uploadingProjectNumber, projectsToSelectedBooksMap.size());
		}

		String msg = String.format("%s %s (Page %d/%d)", prefix, BUNDLE.getString("Order2_progress_preparing_files"), page, totalPages);
		setProgress(msg, (int) (PROGRESS_BAR_UPLOAD_SPLIT * progress));
		if (uploadThread != null && uploadThread.isInterrupted()) {
			throw new InterruptedException();
		}
	}

	@Override
	public void progressComplete() {
	}

	//-------------------------------------------------------------
	// progress monitor

	private int bytesTransferred;
	private int bytesTotal;
	private static int PROGRESS_BAR_UPLOAD_SPLIT = 50; // percent of the bar used for preparing files; the upload fills the rest

	/**
	 * Sums the sizes of the files directly in the print folder and resets the transferred count,
	 * so each project's upload is measured on its own.
	 */
	private void prepareProgressMonitor(File printDirFile) {

		bytesTransferred = 0;
		bytesTotal = 0;
		for (File file : printDirFile.listFiles()) {
			bytesTotal += file.length();
		}
	}

	@Override
	public void setProgressInfo(ProgressInfo pi) throws InterruptedException {

		bytesTransferred += pi.getLastIncrement();

		String prefix = "";
		if (projectsToSelectedBooksMap.size() > 1) {
			prefix = String.format(BUNDLE.getString("Order2_progress_project_number"), uploadingProjectNumber, projectsToSelectedBooksMap.size());
		}

		String text = String.format("%s %s", prefix, pi.getOperation());

		setProgress(text, (int) (((float) bytesTransferred / (float) bytesTotal) * PROGRESS_BAR_UPLOAD_SPLIT + PROGRESS_BAR_UPLOAD_SPLIT - 1));

		if (uploadThread != null && uploadThread.isInterrupted()) {
			throw new InterruptedException();
		}
	}

	// -------------------------------------------------------------------------------

	public static void main(String[] args) { // unit test
		Frame f = null;
		Dialog dlg = new Dialog(f);
		OrderingTabView view = new OrderingTabView(null);
		view.initForRegularOrderProcess();

		view.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		dlg.setSize(800, 600);
		dlg.add(view);
		dlg.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
		dlg.setVisible(true);
		System.exit(0);
	}

}
