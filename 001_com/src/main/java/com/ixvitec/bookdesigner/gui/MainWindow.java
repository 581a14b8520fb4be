/*
 * Main application frame: it creates, opens and switches projects, and forwards page, progress,
 * drag-image and tab requests to the views of the open project. A load runs LOAD_BOOK on the
 * thread pool and ends either in onProjectCreated or in projectLoadFailed. onProjectCreated picks
 * the edit and preview views for the project type, installs them in the tabs and selects the
 * requested view. The loading, pendingNewProject, viewOnBookLoaded and afterLoad fields carry one
 * load from openProject to whichever of those two ends runs. Tab switches go through
 * mainTabChanged, which keeps lastTab, guards leaving the order tab and refreshes the tabs drawer.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.CoverInfo;
import com.ixvitec.bookdesigner.book.CustomCover;
import com.ixvitec.bookdesigner.book.Jacket;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.calendar.NewCalendarDialog;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.enums.EnumMainView;
import com.ixvitec.bookdesigner.enums.EnumPageView;
import com.ixvitec.bookdesigner.events.Event;
import com.ixvitec.bookdesigner.gui.calendar.CalendarPreviewTab;
import com.ixvitec.bookdesigner.gui.calendar.EditCalendarView;
import com.ixvitec.bookdesigner.gui.calendar.ImportCalendarEventsWizard;
import com.ixvitec.bookdesigner.gui.dialog.importpageswizard.ImportPagesWizard;
import com.ixvitec.bookdesigner.gui.dialog.sharepagesonfacebookwizard.SharePagesOnFacebookWizard;
import com.ixvitec.bookdesigner.gui.dialog.textproofreadingexportwizard.TextProofreadingExportWizard;
import com.ixvitec.bookdesigner.gui.dialog.textproofreadingimportwizard.TextProofreadingImportWizard;
import com.ixvitec.bookdesigner.gui.help.SupportTabView;
import com.ixvitec.bookdesigner.gui.ordering.OrderingTabView;
import com.ixvitec.bookdesigner.gui.texteditor.PaginationSettings;
import com.ixvitec.bookdesigner.gui.tocbook.EditTOCBookView;
import com.ixvitec.bookdesigner.plugins.DrawerPanelContent;
import com.ixvitec.bookdesigner.plugins.Plugins;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.ExportBookPages;
import com.ixvitec.bookdesigner.util.ExportProject;
import com.ixvitec.bookdesigner.util.FolderZiper;
import com.ixvitec.bookdesigner.util.ProjectManager;
import com.ixvitec.bookdesigner.util.ImageManager;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.eventbus.EventHandler;
import com.ixvitec.gui.tabsdrawer.TabDrawerPanel;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * The main frame: the tabs (edit, preview, order, help), the photo tray, the tabs drawer, the
 * progress bar and the menu bar. Its content pane is the layered pane that drag images and overlays
 * draw in. Projects open only once the command factories exist (the start dialog opens on
 * windowOpened).
 */
public class MainWindow extends JFrame {
	private static Logger logger = Log.getLogger();

	private static final ResourceBundle GUIFORM = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

	/** Empty-book template in the software app-data dir. */
	private static final String EMPTY_BOOK_TEMPLATE = "pinpeb.dat";

	/**
	 * Indices of the four main tabs in the order the constructor inserts them; setComponentAt,
	 * setEnabledAt and selectView all rely on this order.
	 */
	private static final int EDIT_TAB = 0;
	private static final int PREVIEW_TAB = 1;
	private static final int ORDER_TAB = 2;
	private static final int SUPPORT_TAB = 3;

	/** Drag images, the cover toolbar and the text editors draw in this layer; it is the content pane. */
	public static JLayeredPane dndLayeredPane;

	/** True while the open project is the one just made by newProject. */
	private static boolean newProjectOpen = false;

	/**
	 * Holder of a dragged component (see BackgroundPhotoUITransferHandler).
	 */
	public static class HiddenDragDropPanel extends JComponent {
		public Component realDraggedComponent;
	}

	/**
	 * View used when a load names no mode and when the start dialog reopens; the constructor
	 * replaces null with EDIT_BOOK, so it is never null.
	 */
	private final EnumMainView initialView;
	/**
	 * Written by openProject for each load and read by onProjectCreated when it selects the tab.
	 */
	private EnumMainView viewOnBookLoaded;
	private Project currentProject;
	/**
	 * True from openProject until onProjectCreated or projectLoadFailed. While it is set, a second
	 * openProject is ignored and startDialogClosed does not quit.
	 */
	private boolean loading = false;
	/**
	 * Set by the two project-creating methods just before they load. onProjectCreated copies it
	 * into newProjectOpen and clears it; a failed load clears it as well.
	 */
	private boolean pendingNewProject = false;
	/**
	 * Set when newProject refuses a name or fails to build the project; startDialogClosed reads it
	 * once and clears it.
	 */
	private boolean reopenStartDialog = false;
	/**
	 * Task to run once after the next successful load; onProjectCreated takes it, and
	 * projectLoadFailed drops it.
	 */
	private Runnable afterLoad;

	private JPanel mainPanel;
	private JTabbedPane mainTabs;
	/**
	 * Stands in the edit tab until a project is loaded; it holds the photo tray tabs, which are
	 * later handed to the edit view through editView.show.
	 */
	private JPanel emptyEditPanel = new JPanel(new BorderLayout());
	/**
	 * Tab that mainTabChanged last accepted. The value -1 makes the next mainTabChanged treat the
	 * selected tab as newly entered.
	 */
	private int lastTab = EDIT_TAB;
	/**
	 * True only during selectEditBookTab's tab switch, so that mainTabChanged skips the order
	 * tab's exit check.
	 */
	private boolean leavingOrderAllowed = false;

	/**
	 * Points to one of the three views below. Each is built the first time a project of its type
	 * loads and is reused afterwards.
	 */
	private EditBookViewBase editView;
	private EditBookView editBookView;
	private EditCalendarView editCalendarView;
	private EditTOCBookView editTOCBookView;
	/**
	 * Either bookPreview or calendarPreview; showNewPreview replaces it with a new instance on
	 * every visit to the preview tab.
	 */
	private PreviewTabInterface preview;
	private PreviewTabIncrementalView bookPreview;
	private CalendarPreviewTab calendarPreview;
	private OrderingTabView orderingTab;

	private PhotoTrayViewModel photoTrayModel;
	private PhotoTrayView photoTrayView;
	private JTabbedPane photoTrayTabs;

	private TabDrawerPanel tabsDrawer;
	/**
	 * Set by the show and hide drawer events; updateTabsDrawer combines it with the open project
	 * and the selected tab.
	 */
	private boolean tabsDrawerWanted = false;

	private JPanel progressPanel;
	private JLabel progressImageLabel;
	private JProgressBarPINP progressBar;

	private MovingImageHandler cursorImageHandler;
	private MovingImageHandler movingPhotoHandler;

	private JDialog exportProjectDialog;
	private List<JMenuItem> projectMenuItems = new ArrayList<JMenuItem>();
	private JMenuItem importCalendarEventsItem;

	public MainWindow(EnumMainView initialView) {
		super(Application.LONG_NAME);
		this.initialView = initialView != null ? initialView : EnumMainView.EDIT_BOOK;
		this.viewOnBookLoaded = this.initialView;
		if (Application.APP_ICON_IMAGE != null)
			setIconImage(Application.APP_ICON_IMAGE);
		setMinimumSize(new Dimension(Application.MINIMUM_WIDTH, Application.MINIMUM_HEIGHT));
		// what the screens read and nothing else starts: the covers, the fonts and the medium images
		try {
			// A failure to read the cover list is only logged; the window is still built.
			CoverInfo.readCoverList(FileUtilities.readInputStreamToString(Application.getResource("coverlist.xml"), "UTF-8"));
		} catch (Exception e) {
			Utilities.printStack(e, "MainWindow: reading coverlist.xml");
		}
		if (!Application.fontsFolder.isDirectory())
			Application.setFontFolder(Utilities.getApplicationAbsolutePath() + "fonts");
		// Started here so that the photo components can request medium images once a project shows
		// them.
		ImageManager.startMediumLoadingThread();

		// the layered pane is the content pane, so its coordinates are the content pane's
		dndLayeredPane = new JLayeredPane() {
			@Override
			public void doLayout() {
				layoutLayers();
			}
		};
		setContentPane(dndLayeredPane);

		// photo tray
		photoTrayModel = new PhotoTrayViewModel();
		photoTrayTabs = new JTabbedPane(SwingConstants.BOTTOM);
		setTabbedPaneUI(photoTrayTabs);
		photoTrayView = new PhotoTrayView(photoTrayModel, photoTrayTabs);
		photoTrayView.createTab(0);
		// Width 0 leaves the width to BorderLayout. updatePageViewSize subtracts this preferred
		// height from the page area.
		photoTrayTabs.setPreferredSize(new Dimension(0, PhotoTrayView.PHOTO_TRAY_HEIGHT + 25));
		photoTrayTabs.addChangeListener(e -> photoTrayView.tabChanged());
		// the tray has its width before the first project's photos are loaded into it
		emptyEditPanel.add(photoTrayTabs, BorderLayout.SOUTH);

		// main tabs
		mainTabs = new JTabbedPane(SwingConstants.TOP);
		setTabbedPaneUI(mainTabs);
		// Created here, not on load, because openProject and exit query it even when no project is
		// open.
		orderingTab = new OrderingTabView(this);
		mainTabs.insertTab(Resource.BUNDLE.getString(Resource.TAB_NAME_EDIT_BOOK), null, emptyEditPanel,
				Resource.BUNDLE.getString(Resource.TAB_NAME_EDIT_BOOK_TOOLTIP), EDIT_TAB);
		mainTabs.insertTab(Resource.BUNDLE.getString(Resource.TAB_NAME_PREVIEW), null, new JPanel(),
				Resource.BUNDLE.getString(Resource.TAB_NAME_PREVIEW_TOOLTIP), PREVIEW_TAB);
		mainTabs.insertTab(Resource.BUNDLE.getString(Resource.TAB_NAME_ORDER_BOOK), null, orderingTab,
				Resource.BUNDLE.getString(Resource.TAB_NAME_ORDER_BOOK_TOOLTIP), ORDER_TAB);
		mainTabs.insertTab(Resource.BUNDLE.getString(Resource.TAB_NAME_SUPPORT), null, new SupportTabView().panel,
				Resource.BUNDLE.getString(Resource.TAB_NAME_SUPPORT_TOOLTIP), SUPPORT_TAB);
		// Edit, preview and order stay disabled until onProjectCreated enables them; the support
		// tab is always enabled.
		setProjectTabsEnabled(false);
		mainTabs.addChangeListener(e -> mainTabChanged());
		// Each resize of the tabs recomputes the page area and places the current page again.
		mainTabs.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updatePageViewSize(true);
			}
		});

		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBackground(Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR);
		mainPanel.add(mainTabs, BorderLayout.CENTER);
		dndLayeredPane.add(mainPanel, JLayeredPane.DEFAULT_LAYER);

		// progress bar, centered above everything but drag images
		progressImageLabel = new JLabel();
		progressImageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		progressBar = new JProgressBarPINP();
		progressBar.setPreferredSize(new Dimension(300, 18));
		progressPanel = new JPanel(new BorderLayout(0, 6));
		progressPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		progressPanel.add(progressImageLabel, BorderLayout.CENTER);
		progressPanel.add(progressBar, BorderLayout.SOUTH);
		progressPanel.setVisible(false);
		// The MODAL_LAYER sits above the main panel (DEFAULT_LAYER) and the drawer
		// (PALETTE_LAYER); the panel stays hidden until showProgressBar.
		dndLayeredPane.add(progressPanel, JLayeredPane.MODAL_LAYER);

		// cursor image handlers
		cursorImageHandler = new MovingImageHandler(this, dndLayeredPane, true, "cursor");
		movingPhotoHandler = new MovingImageHandler(this, dndLayeredPane, false, "movingPhoto");

		// tabs drawer, filled once the plugins are loaded
		tabsDrawer = new TabDrawerPanel();
		tabsDrawer.setVisible(false);
		dndLayeredPane.add(tabsDrawer, JLayeredPane.PALETTE_LAYER);
		dndLayeredPane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				placeTabsDrawer();
			}
		});
		// Plugins are listed on the thread pool and the drawer is filled on the Swing thread. If
		// listing fails it is only logged, and the drawer stays empty.
		Application.threadPool().submit(() -> {
			try {
				final Collection<DrawerPanelContent.DrawerPanelContentBuilder> builders = Plugins.instance().listLoadedPluginsSorted(
						DrawerPanelContent.DrawerPanelContentBuilder.class,
						Comparator.comparingInt(DrawerPanelContent.DrawerPanelContentBuilder::getDrawerPanelTabIndex));
				SwingUtilities.invokeLater(() -> fillTabsDrawer(builders));
			} catch (Exception e) {
				logger.error("Cannot list the drawer plugins", e);
			}
		});

		setJMenuBar(createMenuBar());
		// No project is open yet, so this disables every project menu item.
		updateMenuItems();

		// Subscribing is what lets handleEvent receive the drawer show and hide events.
		EventBusService.instance().subscribe(this);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// the command factories exist by now
				showStartDialog(MainWindow.this.initialView);
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// exit() ends the JVM itself once the project is saved, or keeps the window open
				setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				exit();
			}
		});
	}

	/**
	 * If installing the custom UI throws, the error is reported through displayErrorCode and
	 * construction goes on.
	 */
	private static void setTabbedPaneUI(JTabbedPane tabbedPane) {
		try {
			tabbedPane.setUI(new EnhanceTabPaneUI());
		} catch (Exception e) {
			Application.displayErrorCode(Application.ERROR_CODE_SET_DEFAULT_UI_TABBED_PANE, e);
		}
	}

	/** Main panel fills the layered pane; the progress panel is centered. */
	private void layoutLayers() {
		// doLayout can be called before both panels exist; until then there is nothing to place.
		if (mainPanel == null || progressPanel == null)
			return;
		int w = dndLayeredPane.getWidth();
		int h = dndLayeredPane.getHeight();
		mainPanel.setBounds(0, 0, w, h);
		Dimension p = progressPanel.getPreferredSize();
		// The progress panel is centered: in a 1000 x 700 pane, a 320 x 120 panel lands at (340,
		// 290).
		progressPanel.setBounds((w - p.width) / 2, (h - p.height) / 2, p.width, p.height);
	}

	// ---------------------------------------------------------------------------------------
	// Menu bar
	// ---------------------------------------------------------------------------------------

	private JMenuBar createMenuBar() {
		// Platform menu modifier, so undo is that modifier with Z and redo the same with Y.
		int shortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		JMenuBar menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu(GUIFORM.getString("MainWindow_menu_file"));
		fileMenu.add(menuItem(GUIFORM.getString("MainWindow_new_open_project"), false, e -> showStartDialog(EnumMainView.EDIT_BOOK)));
		fileMenu.add(menuItem(GUIFORM.getString("MainWindow_new_calendar"), false, e -> showDialog(new NewCalendarDialog(this))));
		fileMenu.add(menuItem(GUIFORM.getString("MainWindow_save_as"), true, e -> saveProjectAs()));
		fileMenu.add(menuItem(GUIFORM.getString("MainWindow_export_project"), false, e -> showExportProjectDialog()));
		fileMenu.addSeparator();
		fileMenu.add(menuItem(GUIFORM.getString("MainWindow_print_at_home"), true, e -> showDialog(new PrintAtHomeDialog(this, getCurrentBook()))));
		fileMenu.add(menuItem(GUIFORM.getString("MainWindow_save_pages_as_pdf"), true, e -> new ExportBookPages(this, currentProject).showDialog()));
		fileMenu.addSeparator();
		fileMenu.add(menuItem(GUIFORM.getString("MainWindow_quit"), false, e -> exit()));
		fileMenu.add(menuItem(GUIFORM.getString("MainWindow_quit_without_saving"), false, e -> exit(false)));
		menuBar.add(fileMenu);

		JMenu editMenu = new JMenu(GUIFORM.getString("MainWindow_menu_edit"));
		JMenuItem undoItem = menuItem(GUIFORM.getString("MainWindow_undo"), true, e -> CommandFactory.execute(EnumCommand.UNDO));
		undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcut));
		editMenu.add(undoItem);
		JMenuItem redoItem = menuItem(GUIFORM.getString("MainWindow_redo"), true, e -> CommandFactory.execute(EnumCommand.REDO));
		redoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, shortcut));
		editMenu.add(redoItem);
		menuBar.add(editMenu);

		JMenu bookMenu = new JMenu(GUIFORM.getString("MainWindow_menu_book"));
		bookMenu.add(menuItem(com.ixvitec.bookdesigner.gui.dialog.importpageswizard.Resources.ImportPagesWizardBundle.getString("Title"), true,
				e -> new ImportPagesWizard(this).setVisible(true)));
		bookMenu.add(menuItem(com.ixvitec.bookdesigner.gui.dialog.sharepagesonfacebookwizard.Resources.SharePagesOnFacebookWizardBundle.getString("Title"), true,
				e -> new SharePagesOnFacebookWizard(this).setVisible(true)));
		bookMenu.add(menuItem(GUIFORM.getString("MainWindow_text_proofreading_export"), true,
				e -> new TextProofreadingExportWizard(getCurrentBook(), this).setVisible(true)));
		bookMenu.add(menuItem(GUIFORM.getString("MainWindow_text_proofreading_import"), true,
				e -> new TextProofreadingImportWizard(getCurrentBook(), this).setVisible(true)));
		bookMenu.add(menuItem(GUIFORM.getString("pagination_settings_title"), true, e -> showDialog(new PaginationSettings(getCurrentBook()))));
		// Kept in a field because updateMenuItems also switches its visibility, not only its
		// enabled state.
		importCalendarEventsItem = menuItem(GUIFORM.getString("MainWindow_import_calendar_events"), true,
				e -> CommandFactory.execute(EnumCommand.SHOW_IMPORT_CALENDAR_EVENTS_WIZARD));
		bookMenu.add(importCalendarEventsItem);
		menuBar.add(bookMenu);

		return menuBar;
	}

	/**
	 * Items with needsProject are remembered and enabled only while a project is open. New/open,
	 * new calendar, export project and both quit items are always enabled.
	 */
	private JMenuItem menuItem(String label, boolean needsProject, ActionListener action) {
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(action);
		if (needsProject)
			projectMenuItems.add(item);
		return item;
	}

	private void updateMenuItems() {
		boolean open = currentProject != null;
		for (JMenuItem item : projectMenuItems)
			item.setEnabled(open);
		// Short-circuit evaluation keeps currentProject from being read while it is null.
		importCalendarEventsItem.setVisible(open && currentProject.isCalendarProjectType());
	}

	private void showDialog(JDialog dialog) {
		// Packed before centering so that the dialog's final size is used to place it.
		dialog.pack();
		UI.centerComponent(dialog, this);
		dialog.setVisible(true);
	}

	private void showStartDialog(EnumMainView modeOnBookLoaded) {
		showDialog(new StartDialog(this, modeOnBookLoaded));
	}

	/** Copies the open project under a new name (SAVEAS_PROJECT); the copy is not opened. */
	private void saveProjectAs() {
		String source = getProjectName();
		if (source == null)
			return;
		// Proposes the copy prefix followed by the source name; any & is removed from the reused
		// label.
		String target = (String) JOptionPane.showInputDialog(this, GUIFORM.getString("Start_project_name").replace("&", ""),
				GUIFORM.getString("MainWindow_save_as"), JOptionPane.QUESTION_MESSAGE, null, null,
				Resource.BUNDLE.getString(Resource.COPY_OF_PREFIX) + source);
		if (target == null)
			return;
		target = target.trim();
		// The name is trimmed first; an empty name gets its own message, and any other invalid
		// folder name gets the general one.
		if (target.isEmpty() || !ProjectManager.isValidFolderName(target)) {
			JOptionPane.showMessageDialog(this, Resource.BUNDLE.getString(target.isEmpty() ? Resource.START_INVALID_PROJECT_NAME_EMPTY : Resource.START_INVALID_PROJECT_NAME));
			return;
		}
		// the command refuses an existing name and says so itself
		boolean existed = ProjectManager.isProjectExist(target);
		saveCurrentProject();
		CommandFactory.execute(EnumCommand.SAVEAS_PROJECT, source, target);
		if (!existed && ProjectManager.isProjectExist(target))
			JOptionPane.showMessageDialog(this, Resource.BUNDLE.getString(Resource.SAVEAS_COMPLETED).replace("__PROJECTNAME__", target));
	}

	private void showExportProjectDialog() {
		// Kept in a field so that endExportProject can dispose it from the dialog's own buttons.
		exportProjectDialog = new ExportProjectDialog(this, GUIFORM.getString("MainWindow_export_project"), getProjectName());
		showDialog(exportProjectDialog);
	}

	// ---------------------------------------------------------------------------------------
	// Projects
	// ---------------------------------------------------------------------------------------

	public static boolean isNewProject() {
		return newProjectOpen;
	}

	public Project getCurrentProject() {
		return currentProject;
	}

	public Book getCurrentBook() {
		return currentProject != null ? currentProject.getCurrentBook() : null;
	}

	public String getProjectName() {
		return currentProject != null ? currentProject.getName() : null;
	}

	/**
	 * Saves the open project, then loads the named one (LOAD_BOOK) on the pool; onProjectCreated
	 * shows it in the requested view.
	 */
	public void loadProject(String projectName, EnumMainView modeOnBookLoaded) {
		openProject(projectName, modeOnBookLoaded, null);
	}

	private void openProject(String projectName, EnumMainView modeOnBookLoaded, Runnable whenLoaded) {
		// A null name, or a load already in progress, ignores the request; an order tab that
		// refuses to be left also cancels it.
		if (projectName == null || loading)
			return;
		// an upload keeps the order tab open
		if (lastTab == ORDER_TAB && !orderingTab.isOkToExitOrdering())
			return;
		saveCurrentProject();
		final String projectFile = Utilities.getExistingProjectFile(projectName);
		// A null mode falls back to initialView.
		viewOnBookLoaded = modeOnBookLoaded != null ? modeOnBookLoaded : initialView;
		afterLoad = whenLoaded;
		loading = true;
		// The progress bar is reset to 0 with the loading image and shown before the pool task
		// starts.
		prepareProgressBar(Application.getProgressLoadingImage(), 0, Color.white);
		showProgressBar(0);
		Application.threadPool().submit(() -> {
			CommandFactory.execute(EnumCommand.LOAD_BOOK, projectFile);
			// onProjectCreated was queued before this when the load went through
			SwingUtilities.invokeLater(() -> {
				// If loading is still true here, onProjectCreated did not run before this task, so
				// the load counts as failed.
				if (loading)
					projectLoadFailed();
			});
		});
	}

	/**
	 * Makes a project from the empty-book template, then loads it.
	 */
	public void newProject(String projectName) {
		// Every refusal sets reopenStartDialog, so closing the start dialog brings it back instead
		// of quitting.
		if (projectName == null || projectName.trim().isEmpty()) {
			reopenStartDialog = true;
			JOptionPane.showMessageDialog(this, Resource.BUNDLE.getString(Resource.START_INVALID_PROJECT_NAME_EMPTY));
			return;
		}
		if (ProjectManager.isProjectExist(projectName)) {
			reopenStartDialog = true;
			JOptionPane.showMessageDialog(this, Resource.BUNDLE.getString(Resource.START_INVALID_PROJECT_NAME_EXISTS));
			return;
		}
		File projectHome = new File(Utilities.getProjectHomeDir(projectName));
		try {
			String xml;
			try (ZipFile zipFile = new ZipFile(new File(Utilities.getSoftwareAppDataDir(), EMPTY_BOOK_TEMPLATE))) {
				// The template's first zip entry is read as UTF-8 project XML. An empty zip makes
				// nextElement throw, which is caught below like any other failure.
				ZipEntry entry = zipFile.entries().nextElement();
				xml = IOUtils.toString(zipFile.getInputStream(entry), "UTF-8");
			}
			// The home folder is created before createProject receives it.
			projectHome.mkdirs();
			Project project = BookFactory.createProject(xml, projectHome, true);
			if (project == null)
				throw new IOException("Invalid empty-book template");
			project.setName(projectName);
			// A save that returns false is turned into an exception, so it takes the same cleanup
			// path.
			if (!BookFactory.saveProject(project))
				throw new IOException("Cannot save new project " + projectName);
		} catch (Exception e) {
			// Any failure deletes the partly made folder and reopens the start dialog through the
			// flag.
			Utilities.printStack(e, "Cannot create project <" + projectName + ">");
			FileUtilities.deleteFolderContentRecursively(projectHome, true);
			reopenStartDialog = true;
			JOptionPane.showMessageDialog(this, Resource.BUNDLE.getString(Resource.INSTALLATION_PROBLEM));
			return;
		}
		pendingNewProject = true;
		loadProject(projectName, initialView);
	}

	/**
	 * Makes a calendar project from a calendar template (a zipped project with its calendar.json,
	 * as RemoteCalendarsList.downloadCalendar fetches it), starts its months at startMonth, then
	 * loads it. The name is checked by the caller.
	 */
	public void newCalendarProject(String projectName, File templateZip, Calendar startMonth) {
		// The template is unzipped into the new home, must load as a calendar project, and must
		// both save and initialize its months. If any step fails, the folder is deleted and so is
		// the template zip.
		File projectHome = new File(Utilities.getProjectHomeDir(projectName));
		try {
			FolderZiper.unzipFolder(templateZip, projectHome, false);
			String xml = BookFactory.getProjectString(Utilities.getProjectFile(projectName));
			Project project = BookFactory.createProject(xml, projectHome, true);
			if (project == null || !project.isCalendarProjectType())
				throw new IOException("Invalid calendar template " + templateZip);
			project.setName(projectName);
			if (!BookFactory.saveProject(project) || !CalendarProject.initializeProject(projectName, startMonth))
				throw new IOException("Cannot start calendar project " + projectName);
		} catch (Exception e) {
			Utilities.printStack(e, "Cannot create calendar project <" + projectName + ">");
			FileUtilities.deleteFolderContentRecursively(projectHome, true);
			// a damaged download is fetched again next time
			templateZip.delete();
			JOptionPane.showMessageDialog(this, Resource.BUNDLE.getString(Resource.CANNOT_OPEN_PROJECT));
			return;
		}
		pendingNewProject = true;
		// A new calendar always opens in the edit tab, whatever initialView is.
		loadProject(projectName, EnumMainView.EDIT_BOOK);
	}

	/** After the start dialog closes: with no project open, reopen it after a refused name, else quit. */
	public void startDialogClosed() {
		// The flag is read and cleared first, so each close of the start dialog uses it up.
		boolean reopen = reopenStartDialog;
		reopenStartDialog = false;
		if (currentProject != null || loading)
			return;
		if (reopen)
			SwingUtilities.invokeLater(() -> showStartDialog(initialView));
		else
			exit();
	}

	/**
	 * Called after every LOAD_BOOK, maybe on a pool thread: shows the project in the view for its
	 * type.
	 */
	public void onProjectCreated(final Project project) {
		// Load results can arrive on a pool thread, so the method re-posts itself to the Swing
		// thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> onProjectCreated(project));
			return;
		}
		loading = false;
		// A missing project or a project without a base book takes the failure path, which also
		// clears loading.
		if (project == null || project.getBaseBook() == null) {
			projectLoadFailed();
			return;
		}
		currentProject = project;
		newProjectOpen = pendingNewProject;
		pendingNewProject = false;

		// Each project gets its own proxy folder, created here if missing, for the tray's cached
		// images.
		File proxyDir = new File(Utilities.getProjectProxyDir(project.getName()));
		proxyDir.mkdirs();
		photoTrayView.setCacheDirectory(new File(Utilities.getProjectThumbnailDir()), proxyDir);

		String editTab, editTip, orderTab;
		// A calendar project uses the calendar edit and preview views. Other projects use the TOC
		// or plain book edit view with the book preview, and the tab titles follow the type.
		if (project.isCalendarProjectType()) {
			if (editCalendarView == null)
				editCalendarView = new EditCalendarView(this);
			if (calendarPreview == null)
				calendarPreview = new CalendarPreviewTab(this);
			editView = editCalendarView;
			preview = calendarPreview;
			editTab = Resource.TAB_NAME_EDIT_CALENDAR;
			editTip = Resource.TAB_NAME_EDIT_CALENDAR_TOOLTIP;
			orderTab = Resource.TAB_NAME_ORDER_CALENDAR;
		} else {
			if (project.isTOCProjectType()) {
				if (editTOCBookView == null)
					editTOCBookView = new EditTOCBookView();
				editView = editTOCBookView;
				editTab = Resource.TAB_NAME_EDIT_TOC_BOOK;
			} else {
				if (editBookView == null)
					editBookView = new EditBookView();
				editView = editBookView;
				editTab = Resource.TAB_NAME_EDIT_BOOK;
			}
			if (bookPreview == null)
				bookPreview = new PreviewTabIncrementalView(this);
			preview = bookPreview;
			editTip = Resource.TAB_NAME_EDIT_BOOK_TOOLTIP;
			orderTab = Resource.TAB_NAME_ORDER_BOOK;
		}
		SystemCommandFactory.setEditBookView(editView);
		mainTabs.setComponentAt(EDIT_TAB, editView);
		mainTabs.setTitleAt(EDIT_TAB, Resource.BUNDLE.getString(editTab));
		mainTabs.setToolTipTextAt(EDIT_TAB, Resource.BUNDLE.getString(editTip));
		mainTabs.setComponentAt(PREVIEW_TAB, preview.getPanel());
		mainTabs.setTitleAt(ORDER_TAB, Resource.BUNDLE.getString(orderTab));
		setProjectTabsEnabled(true);

		// The order matters: show the view, validate the tabs, size the page area, set the book,
		// go to spread 0, then size again with a reshow.
		editView.show(photoTrayTabs, EnumPageView.TWO_PAGE);
		// the pages are placed from the view's real size, so lay it out first
		mainTabs.validate();
		updatePageViewSize(false);
		editView.setBook(project.getBaseBook());
		// one view serves every project: an opened project starts at its first spread
		editView.goAt(0);
		updatePageViewSize(true);

		setTitle(Application.LONG_NAME + " - " + project.getName());
		updateMenuItems();
		hideProgressBar();
		// the preview or order tab shows the new project even when already selected
		if (lastTab == ORDER_TAB)
			orderingTab.exitingOrdering();
		// With lastTab at -1, selectView's mainTabChanged treats the selected tab as new: the
		// preview is rebuilt, or the order tab receives the new project.
		lastTab = -1;
		selectView(viewOnBookLoaded);
		mainTabs.revalidate();
		mainTabs.repaint();

		// Cleared before it runs, so a load started from inside the task can set its own
		// afterLoad.
		Runnable whenLoaded = afterLoad;
		afterLoad = null;
		if (whenLoaded != null)
			whenLoaded.run();
	}

	/**
	 * Clears the state of this load. The start dialog returns only when no earlier project is
	 * still open.
	 */
	private void projectLoadFailed() {
		loading = false;
		pendingNewProject = false;
		afterLoad = null;
		hideProgressBar();
		JOptionPane.showMessageDialog(this, Resource.BUNDLE.getString(Resource.LOAD_PROJECT_ERROR));
		if (currentProject == null)
			showStartDialog(initialView);
	}

	/** Saves the open project; false when there is none to save or saving failed. */
	private boolean saveCurrentProject() {
		if (currentProject == null)
			return false;
		try {
			// An interrupted save and a refused save both return false; callers such as exit then
			// stop.
			boolean saved = BookFactory.saveProject(currentProject);
			if (!saved)
				logger.error("Project <" + currentProject.getName() + "> was not saved");
			return saved;
		} catch (InterruptedException e) {
			logger.error("Saving interrupted", e);
			return false;
		}
	}

	public void calendarProjectChanged(final CalendarProject calendarProject) {
		// Posted to the Swing thread, like onProjectCreated. The change reaches the calendar view
		// only while it is the active edit view.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> calendarProjectChanged(calendarProject));
			return;
		}
		if (currentProject == null || calendarProject == null)
			return;
		currentProject.setCalendarProject(calendarProject);
		if (editCalendarView != null && editView == editCalendarView)
			editCalendarView.calendarProjectChanged(calendarProject);
	}

	/**
	 * Unzips a cover template project and merges its cover and jacket pages into the current book.
	 * The merge runs on the Swing thread.
	 */
	public void applyCoverFromProjectZip(final File zip, final boolean stockBlank) {
		// the template's photos are read from the project folder of its own name
		final String templateName = "_cover_template_" + System.currentTimeMillis();
		final File templateDir = new File(Utilities.getProjectHomeDir(templateName));
		final Project coverProject;
		try {
			FolderZiper.unzipFolder(zip, templateDir, false);
			String projectFileName = new File(Utilities.getProjectFile(templateName)).getName();
			File projectFile = new File(templateDir, projectFileName);
			// If the project file is not at the top of the unzipped folder, the content of the
			// subfolder that holds it is copied up; the loop stops once the file is in place.
			if (!projectFile.isFile()) {
				// zipped with its folder
				File[] dirs = templateDir.listFiles(File::isDirectory);
				for (int i = 0; dirs != null && i < dirs.length && !projectFile.isFile(); i++) {
					if (new File(dirs[i], projectFileName).isFile()) {
						FileUtils.copyDirectory(dirs[i], templateDir);
					}
				}
			}
			String xml = BookFactory.getProjectString(projectFile.getPath());
			// Rewrites the first Project element's name attribute, e.g. <Project id="3"
			// name="Blue"> becomes name="_cover_template_…". quoteReplacement keeps $ and \ in the
			// name literal.
			xml = xml.replaceFirst("(<Project\\b[^>]*?\\sname=\")[^\"]*\"", "$1" + Matcher.quoteReplacement(templateName) + "\"");
			coverProject = BookFactory.createProject(xml, templateDir, true);
			if (coverProject == null || coverProject.getBaseBook() == null)
				throw new IOException("Invalid cover project");
		} catch (Exception e) {
			logger.error("Cannot read cover project " + zip, e);
			FileUtilities.deleteFolderContentRecursively(templateDir, true);
			// a damaged download is fetched again next time; the stock one belongs to the installation
			if (!stockBlank && zip != null)
				zip.delete();
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
					Resource.BUNDLE.getString(stockBlank ? Resource.INSTALLATION_PROBLEM : Resource.CANNOT_OPEN_PROJECT)));
			return;
		}
		// Only jacket and custom cover pages are merged. The template folder is deleted in the
		// finally block even if the merge fails.
		Runnable merge = () -> {
			try {
				Book coverBook = coverProject.getBaseBook();
				List<Page> coverPages = new ArrayList<Page>();
				for (Page page : coverBook.getPagesIncludingJacketAndCover()) {
					if (page.isJacketPage() || page.isCustomCoverPage())
						coverPages.add(page);
				}
				CommandFactory.execute(EnumCommand.MERGE_PAGES_FROM_EXTERNAL_BOOK, coverBook, coverPages, null, null, null);
			} finally {
				FileUtilities.deleteFolderContentRecursively(templateDir, true);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			merge.run();
		else
			SwingUtilities.invokeLater(merge);
	}

	public void showImportCalendarEventsWizard() {
		new ImportCalendarEventsWizard(this).setVisible(true);
	}

	// ---------------------------------------------------------------------------------------
	// Export
	// ---------------------------------------------------------------------------------------

	/** Asks for the .dat file, then exports the open project into it. */
	public void exportToDatFile(String email, List<Book> books, ActionListener completed) {
		String projectName = getProjectName();
		if (projectName == null)
			return;
		JFileChooser chooser = new JFileChooser(FileSystemView.getFileSystemView().getDefaultDirectory());
		chooser.setFileFilter(new FileNameExtensionFilter("*.dat", "dat"));
		// The chooser starts in the platform default folder, with the project name plus .dat
		// proposed as the file.
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), projectName + ".dat"));
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		new ExportProject(this, chooser.getSelectedFile().getAbsolutePath(), email, books).go(completed);
	}

	/** "Continue" of the export dialog: opens the chosen project if needed, then exports it. */
	public void startExportProject(String projectName) {
		// The dialog is closed first, even when the name is null.
		endExportProject();
		if (projectName == null)
			return;
		String email = Settings.instance().getEmail();
		// A missing saved email is exported as an empty string.
		final String exportEmail = email != null ? email : "";
		// Another project is opened first and exported through afterLoad; if that load fails,
		// afterLoad is dropped and nothing is exported.
		if (projectName.equals(getProjectName()))
			exportToDatFile(exportEmail, null, null);
		else
			openProject(projectName, EnumMainView.EDIT_BOOK, () -> exportToDatFile(exportEmail, null, null));
	}

	/** Closes the export dialog. */
	public void endExportProject() {
		if (exportProjectDialog != null) {
			exportProjectDialog.dispose();
			exportProjectDialog = null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Tabs and views
	// ---------------------------------------------------------------------------------------

	private void setProjectTabsEnabled(boolean enabled) {
		mainTabs.setEnabledAt(EDIT_TAB, enabled);
		mainTabs.setEnabledAt(PREVIEW_TAB, enabled);
		mainTabs.setEnabledAt(ORDER_TAB, enabled);
	}

	/**
	 * PREVIEW_MAPS, ORDER_TAB and SUPPORT_TAB select their tabs; every other value selects the
	 * edit tab.
	 */
	private void selectView(EnumMainView view) {
		if (view == EnumMainView.PREVIEW_MAPS)
			mainTabs.setSelectedIndex(PREVIEW_TAB);
		else if (view == EnumMainView.ORDER_TAB)
			mainTabs.setSelectedIndex(ORDER_TAB);
		else if (view == EnumMainView.SUPPORT_TAB)
			mainTabs.setSelectedIndex(SUPPORT_TAB);
		else
			mainTabs.setSelectedIndex(EDIT_TAB);
		// also when the tab did not change
		mainTabChanged();
	}

	private void mainTabChanged() {
		int tab = mainTabs.getSelectedIndex();
		if (tab != lastTab) {
			if (lastTab == ORDER_TAB) {
				// an upload keeps the order tab open
				if (!leavingOrderAllowed && !orderingTab.isOkToExitOrdering()) {
					mainTabs.setSelectedIndex(ORDER_TAB);
					return;
				}
				orderingTab.exitingOrdering();
			}
			// lastTab is updated before the preview or order work, so a change event fired during
			// that work is treated as no change.
			lastTab = tab;
			if (currentProject != null) {
				if (tab == PREVIEW_TAB)
					showNewPreview();
				else if (tab == ORDER_TAB) {
					// the order reads the open project's files
					saveCurrentProject();
					orderingTab.setProject(currentProject, currentCover(), false);
				}
			}
		}
		// Runs on every call, including when the tab did not change, so the drawer follows the
		// selected tab.
		updateTabsDrawer();
	}

	/** A preview renders each page once and keeps it, so each visit gets a new one: it shows the book as it is now. */
	private void showNewPreview() {
		// A new panel of the same kind as the current one replaces the old one in the tab.
		if (preview == calendarPreview)
			preview = calendarPreview = new CalendarPreviewTab(this);
		else
			preview = bookPreview = new PreviewTabIncrementalView(this);
		mainTabs.setComponentAt(PREVIEW_TAB, preview.getPanel());
		// the pages are rendered at the size of the panel
		mainTabs.validate();
		// With no edit view the page number is -1, which becomes page 0.
		preview.show(getCurrentBook(), Math.max(0, getCurrentPageNo()));
	}

	private CoverInfo currentCover() {
		// The cover that TwoPageView currently shows wins; otherwise the cover is looked up by the
		// book's cover id, and the result may still be null.
		CoverInfo cover = TwoPageView.getCurrentCover();
		if (cover == null && getCurrentBook() != null && getCurrentBook().getCover() != null)
			cover = CoverInfo.getCoverForId(getCurrentBook().getCover());
		return cover;
	}

	public void selectPreviewTab() {
		mainTabs.setSelectedIndex(PREVIEW_TAB);
	}

	/** Leaves the order tab (even during an upload, which the order tab stops) for the edit tab. */
	public void selectEditBookTab() {
		leavingOrderAllowed = true;
		// The change listener runs inside setSelectedIndex, so the flag is set only for that call
		// and reset in finally.
		try {
			mainTabs.setSelectedIndex(EDIT_TAB);
		} finally {
			leavingOrderAllowed = false;
		}
	}

	/** Gives the edit view its page area; with reshow the current page is placed again. */
	private void updatePageViewSize(boolean reshow) {
		if (editView == null)
			return;
		// Before the edit view has been laid out its width is 0, so the tabs' size is used
		// instead. For example, 700 high with a tray preferred height of 150 leaves 550 for the
		// pages.
		Dimension size = editView.getWidth() > 0 ? editView.getSize() : mainTabs.getSize();
		editView.setPageViewPreferredSize(new Dimension(size.width, size.height - photoTrayTabs.getPreferredSize().height));
		editView.validate();
		if (reshow && getCurrentBook() != null)
			editView.showPage(editView.getCurrentPageNo());
	}

	public PageViewInfo getPageViewInfo() {
		if (editView == null)
			return null;
		return new PageViewInfo(editView.getState().pageView, editView.getCurrentPageNo());
	}

	public void showPage(Book book, EnumPageView pageView, Integer pageNo) {
		if (editView == null || book == null)
			return;
		// A different book is installed before the view is shown; a null page number keeps the
		// current page.
		if (book != getCurrentBook())
			editView.setBook(book);
		editView.show(photoTrayTabs, pageView);
		if (pageNo != null)
			editView.goAt(pageNo);
	}

	public int getCurrentPageNo() {
		return editView != null ? editView.getCurrentPageNo() : -1;
	}

	public void goToPage(EnumGoToPage goTo, Integer pageNo) {
		if (editView == null)
			return;
		// Any value other than NEXT or PREVIOUS goes to pageNo.
		if (goTo == EnumGoToPage.NEXT)
			editView.goToNextPage();
		else if (goTo == EnumGoToPage.PREVIOUS)
			editView.goToPreviousPage();
		else
			editView.goAt(pageNo);
	}

	public void bookStructureChanged(Integer from, int to) {
		if (editView != null)
			editView.bookStructureChanged(from, to);
	}

	public void updatePage(Integer pageNo, boolean animateTransition) {
		if (editView != null)
			editView.updatePage(pageNo, animateTransition);
	}

	public void updateUI() {
		if (editView != null) {
			editView.revalidate();
			editView.repaint();
		}
		photoTrayView.repaint();
	}

	public void setBookColor(CoverInfo cover, Jacket.Part jacketPart, CustomCover.Part customCoverPart) {
		if (editView != null)
			editView.setBookColor(cover, jacketPart, customCoverPart);
	}

	public PhotoTrayViewModel getPhotoTray() {
		return photoTrayModel;
	}

	public void goToPhotoTrayLastTab() {
		photoTrayView.goToLastTab();
	}

	public void minimizedApplication() {
		setState(Frame.ICONIFIED);
	}

	// ---------------------------------------------------------------------------------------
	// Tabs drawer
	// ---------------------------------------------------------------------------------------

	private void fillTabsDrawer(Collection<DrawerPanelContent.DrawerPanelContentBuilder> builders) {
		for (DrawerPanelContent.DrawerPanelContentBuilder builder : builders) {
			// Each builder has its own try, so a failing plugin is logged and the remaining
			// drawers are still added.
			try {
				DrawerPanelContent content = (DrawerPanelContent) builder.build(null);
				content.init(tabsDrawer, windowDimension());
				JPanel card = tabsDrawer.addTab(content);
				card.add(content.getContentPanel());
			} catch (Exception e) {
				logger.error("Cannot add drawer " + builder.getSerializationName(), e);
			}
		}
		placeTabsDrawer();
		updateTabsDrawer();
	}

	private Dimension windowDimension() {
		Dimension size = dndLayeredPane.getSize();
		// Before the first layout the layered pane has size 0, so the frame size is used.
		return size.width > 0 ? size : getSize();
	}

	/** Keeps the closed drawer on the left edge, vertically centered. */
	private void placeTabsDrawer() {
		// An open drawer is closed before its bounds are set from its preferred size at the left
		// edge; y is at least 0 when the drawer is taller than the pane.
		tabsDrawer.centerInParent(windowDimension());
		if (tabsDrawer.isOpen())
			tabsDrawer.closeDrawer(false);
		Dimension size = tabsDrawer.getPreferredSize();
		tabsDrawer.setBounds(0, Math.max(0, (dndLayeredPane.getHeight() - size.height) / 2), size.width, size.height);
		tabsDrawer.closeDrawer(false);
	}

	/** The drawer shows on the edit tab when the edit view asked for it. */
	private void updateTabsDrawer() {
		// The drawer shows only when it is wanted, a project is open and the edit tab is selected;
		// hiding it closes it first.
		boolean visible = tabsDrawerWanted && currentProject != null && mainTabs.getSelectedIndex() == EDIT_TAB;
		if (!visible && tabsDrawer.isOpen())
			tabsDrawer.closeDrawer(false);
		tabsDrawer.setVisible(visible);
	}

	@EventHandler
	public void handleEvent(Event event) {
		// Only the two drawer events are handled; all other events are ignored.
		if (event.getEventType() == Event.EventTypes.showDecoratorTabsDrawer) {
			tabsDrawerWanted = true;
			updateTabsDrawer();
		} else if (event.getEventType() == Event.EventTypes.hideDecoratorTabsDrawer) {
			tabsDrawerWanted = false;
			updateTabsDrawer();
		}
	}

	// ---------------------------------------------------------------------------------------
	// Drag images
	// ---------------------------------------------------------------------------------------

	public MovingImageHandler getCursorImageHandler() {
		return cursorImageHandler;
	}

	public void startDnDImageTimer(PhotoUI photo) {
		cursorImageHandler.startTimer(photo.getImage(), photo.getAbsoluteBounds());
	}

	public void startDnDImageTimer(BufferedImage image) {
		cursorImageHandler.startTimer(image);
	}

	public void stopDnDImageTimer(PhotoUI dndSource) {
		cursorImageHandler.stopTimer(dndSource);
	}

	public void dropDnDImageTimer(PhotoUI photoDest, DTPhoto droppedPhoto) {
		cursorImageHandler.dropTimer(photoDest, photoDest.getAbsoluteBounds(), droppedPhoto);
	}

	/** Animates a photo moving from one slot to another; REPLACE_PHOTO runs at the end. */
	public void startMovingPhotoTimer(DTPhoto from, DTPhoto to) {
		Rectangle fromBounds = from.getAbsoluteBounds();
		Rectangle toBounds = to.getAbsoluteBounds();
		// Without bounds for either slot there is nothing to animate, so REPLACE_PHOTO runs at
		// once.
		if (fromBounds == null || toBounds == null) {
			CommandFactory.execute(EnumCommand.REPLACE_PHOTO, to, from);
			return;
		}
		movingPhotoHandler.startTimer(from.getImage(), fromBounds);
		movingPhotoHandler.interpolation(to, toBounds, from, fromBounds);
	}

	// ---------------------------------------------------------------------------------------
	// Progress bar (reached through Utilities, on the Swing thread)
	// ---------------------------------------------------------------------------------------

	public void prepareProgressBar(Image image, int value, Color color) {
		// Each preparation turns off indeterminate mode and the percentage text, so settings from
		// an earlier task do not carry over.
		progressImageLabel.setIcon(image != null ? new ImageIcon(image) : null);
		progressPanel.setBackground(color);
		progressBar.setIndeterminate(false);
		progressBar.setStringPainted(false);
		progressBar.setValue(value);
		// The label's icon can change the panel's preferred size, so the panel is centered again.
		layoutLayers();
	}

	public void showProgressBar(int value) {
		progressBar.setValue(value);
		layoutLayers();
		progressPanel.setVisible(true);
		progressPanel.repaint();
	}

	public void updateProgressBar(int percent) {
		progressBar.setIndeterminate(false);
		// Values outside 0..100 are clamped, e.g. 130 shows as 100 and -5 as 0.
		progressBar.setValue(Math.max(0, Math.min(100, percent)));
	}

	public void updateProgressBar(long current, long total) {
		// The percentage is computed in long arithmetic: 3 of 8 gives 37; a total of 0 or less
		// gives 0.
		updateProgressBar(total > 0 ? (int) (current * 100 / total) : 0);
	}

	/** With showPercent the bar also prints the percentage. */
	public void updateProgressBar(int percent, boolean showPercent) {
		progressBar.setStringPainted(showPercent);
		updateProgressBar(percent);
	}

	public void hideProgressBar() {
		// Indeterminate mode is turned off on hide, so the next showing starts in plain mode.
		progressBar.setIndeterminate(false);
		progressPanel.setVisible(false);
	}

	public void progressUndetermined(boolean undetermined) {
		progressBar.setIndeterminate(undetermined);
	}

	// ---------------------------------------------------------------------------------------
	// Quit
	// ---------------------------------------------------------------------------------------

	/** Quits, saving the open project. */
	public void exit() {
		exit(true);
	}

	/** Quits, saving the open project when save is true; an upload in progress asks first. */
	public void exit(boolean save) {
		// With an upload in progress, only a Yes answer continues the quit.
		if (!orderingTab.isOkToExitOrdering()) {
			int answer = JOptionPane.showConfirmDialog(this, Resource.BUNDLE.getString(Resource.ORDER_UPLOAD_CANCEL_PROMPT), null,
					JOptionPane.YES_NO_OPTION);
			if (answer != JOptionPane.YES_OPTION)
				return;
		}
		// If a requested save fails, the application keeps running with the project still open.
		if (save && currentProject != null && !saveCurrentProject())
			return;
		// The order tab is told, then the application is flagged as closing, and only then does
		// the JVM end.
		orderingTab.aboutToCloseApp();
		Application.setAboutToClose(true);
		System.exit(0);
	}
}
