/*
 * Starts the program through TestProgram, waits until the remote calendars list holds its public
 * holidays, and then checks what the download chain built from the files CatalogueStandIn serves:
 * the configs' repository and list URLs, the clipart, cover and calendar lists, and the cache
 * files the downloads write. Two tests drive the GUI. One applies a remote cover through the
 * choose-cover dialog and its confirmation box. The other drags a catalogue clipart from the tabs
 * drawer onto page 2. One test stops CatalogueStandIn so the lists come from their caches, then
 * restarts it. The last test uses its own ServerSocket to cut a chunked download short. The
 * program and its list singletons stay alive across tests, so each test first calls
 * awaitCatalogue.
 */
package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.CustomCover;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.calendar.CalendarsConfig;
import com.ixvitec.bookdesigner.calendar.RemoteCalendarsList;
import com.ixvitec.bookdesigner.covers.ChooseCoverDialog;
import com.ixvitec.bookdesigner.covers.CoversConfig;
import com.ixvitec.bookdesigner.covers.RemoteCoverDownloadableThumbnail;
import com.ixvitec.bookdesigner.covers.RemoteCoversList;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.events.Event;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.gui.TwoPageView;
import com.ixvitec.bookdesigner.gui.thumbnails.CustomThumbnail;
import com.ixvitec.bookdesigner.gui.thumbnails.DownloadableThumbnailListModel;
import com.ixvitec.bookdesigner.gui.thumbnails.DownloadableThumbnailsList;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PluginsConfig;
import com.ixvitec.bookdesigner.plugins.RemotePluginsList;
import com.ixvitec.bookdesigner.plugins.remoteplugindrawerpanel.RemotePluginsDownloadableThumbnail;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.gui.tabsdrawer.Tab;
import com.ixvitec.gui.tabsdrawer.TabDrawerPanel;
import com.ixvitec.gui.tabsdrawer.TabStrip;
import com.ixvitec.util.Config;
import com.ixvitec.util.FileUtilities;

import java.awt.Color;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;

/**
 * J01's catalogue downloads, J13's remote cover, J17/J19's catalogue clipart: the catalogue the
 * stand-in serves (stubs/catalogue), read by the chain BookDesigner.main starts.
 */
class CatalogueTest {

	/**
	 * The clipart names in the order the download lists them. The drag test indexes into this
	 * list, so the entry it picks must sit at the same place in the drawer.
	 */
	private static final List<String> CLIPARTS = Arrays.asList("cl_circle.png", "cl_star.png", "cl_triangle.png");

	@Test
	void theChainFillsTheConfigsAndTheListsFromTheCatalogue() throws Exception {
		// JUnit fixes no order for these tests, so each one waits for the catalogue itself rather
		// than counting on another test to have done it.
		awaitCatalogue();
		assertEquals("http://127.0.0.1:8741/plugins/plugins_config.json?version=900", RemoteConfig.instance().getPluginsConfigUrl());
		assertEquals("http://127.0.0.1:8741/plugins/repo/", PluginsConfig.instance().getPluginsRepoUrl());
		// The list URL is checked with a pattern that accepts either the en or the fr list, so the
		// assertion holds for either language.
		assertTrue(PluginsConfig.instance().getPluginsListUrl().matches("http://127\\.0\\.0\\.1:8741/plugins/plugins_list_(en|fr)\\.zip\\?mode=prod"),
				PluginsConfig.instance().getPluginsListUrl());
		assertEquals("http://127.0.0.1:8741/covers/repo/", CoversConfig.instance().getCoversRepoUrl());
		assertEquals("http://127.0.0.1:8741/calendars/repo/", CalendarsConfig.instance().getCalendarsRepoUrl());

		// This compares lists, not sets, so the order of the downloaded cliparts counts here; the
		// cache test below compares sets instead.
		assertEquals(CLIPARTS, names(RemotePluginsList.instance().getClipartsDecorators()));
		for (String clipart : CLIPARTS)
			assertTrue(new File(CatalogueStandIn.FOLDER, "plugins/repo/dynamic_assets/" + clipart).isFile(), clipart);
		RemoteCoversList.RemoteCoverInfo cover = RemoteCoversList.instance().getList()[0];
		// The size the cover list advertises must equal the length of the zip in the served
		// folder, so a served zip that changes without its list entry fails here.
		assertEquals(new File(CatalogueStandIn.FOLDER, "covers/repo/" + cover.getCover_project_zip_file_name()).length(), cover.getCover_project_zip_size_bytes());
		assertEquals("http://127.0.0.1:8741/covers/repo/cover_plain.png", cover.getThumbnailURL().toString());
		RemoteCalendarsList.RemoteCalendarInfo calendar = RemoteCalendarsList.instance().getList()[0];
		assertEquals(new File(CatalogueStandIn.FOLDER, "calendars/repo/" + calendar.getCalendar_project_zip_file_name()).length(), calendar.getCalendar_project_zip_size_bytes());
		assertFalse(RemoteCalendarsList.instance().getPublicHolidaysList().isEmpty());

		// These cache files are what withTheStandInStoppedTheCachedListsAreRead reads back once
		// the server is gone.
		assertTrue(new File(Application.PLUGINS_CACHE_DIRECTORY, "plugins_list.json").isFile());
		assertTrue(RemoteCoversList.COVERS_LIST_CACHE_FILE.isFile());
		assertTrue(RemoteCalendarsList.CALENDARS_LIST_CACHE_FILE.isFile());
	}

	@Test
	void aRemoteCoverAppliedToANewBookChangesItsCoverPages() throws Exception {
		awaitCatalogue();
		MainWindow window = TestProgram.newProject("Remote cover book");
		Color templateBlue = new Color(29, 63, 110);
		// The front cover must not already have this colour, so the wait below can only pass once
		// the remote cover has been applied.
		assertFalse(templateBlue.equals(coverPage(window, CustomCover.Part.front).getColor()));

		TwoPageView view = TestProgram.find(window.getContentPane(), TwoPageView.class);
		JButton chooseCover = TestProgram.field(TestProgram.field(view, "coverPanel"), "chooseCoverButton");
		// The click and the list selection go through TestProgram.later because each opens a modal
		// window, first the dialog and then the confirmation box, which would hold the calling
		// step until it closed.
		TestProgram.later(chooseCover::doClick);
		ChooseCoverDialog dialog = TestProgram.waitForWindow(ChooseCoverDialog.class);
		DownloadableThumbnailsList list = TestProgram.field(dialog, "downloadableThumbnailsList");
		// The model is read on the event thread. indexOf picks the first remote cover in the list
		// and fails the test when there is none.
		int remote = TestProgram.onEdt(() -> indexOf((DownloadableThumbnailListModel) list.getModel(), RemoteCoverDownloadableThumbnail.class));
		TestProgram.later(() -> list.setSelectedIndex(remote));
		answerYes();

		TestProgram.waitUntil("the remote cover on the book", () -> templateBlue.equals(coverPage(window, CustomCover.Part.front).getColor()));
		// After the front colour changes, idle lets the rest of the cover work settle before the
		// spine and back pages are checked.
		TestProgram.idle();
		assertEquals(new Color(200, 162, 74), coverPage(window, CustomCover.Part.spine).getColor());
		BasicCaption caption = TestProgram.onEdt(() -> first(coverPage(window, CustomCover.Part.back), BasicCaption.class));
		assertEquals("Our photo book", caption.getText());
	}

	@Test
	void aClipartOfTheCatalogueDroppedOnAPageBecomesAClipartThere() throws Exception {
		awaitCatalogue();
		MainWindow window = TestProgram.newProject("Catalogue clipart book");
		TestProgram.onEdt(() -> {
			// Going to page 2 makes it one of the two panes of the two-page view, which is
			// searched below.
			window.goToPage(EnumGoToPage.AT, 2);
			return null;
		});
		TestProgram.idle();
		List<RemotePluginsDownloadableThumbnail> listed = drawerEntries(window, "ClipartsDrawerPanelContent");
		List<RemotePluginsList.RemotePluginInfo> infos = new ArrayList<>();
		for (RemotePluginsDownloadableThumbnail t : listed)
			infos.add(t.getInfo());
		assertEquals(CLIPARTS, names(infos));
		// The star is picked by its index in CLIPARTS, and this works because the assertion above
		// showed the drawer lists the cliparts in that same order.
		Transferable dragged = drag(window, "ClipartsDrawerPanelContent", listed.get(CLIPARTS.indexOf("cl_star.png")));
		TwoPageView view = TestProgram.find(window.getContentPane(), TwoPageView.class);
		PagePane pagePane = TestProgram.onEdt(() -> {
			// Page 2 can appear in either the left or the right pane, so both are checked.
			for (PagePane p : Arrays.asList(view.leftPagePane, view.rightPagePane))
				if (p.getPage() != null && p.getPage().getPageNumber() == 2)
					return p;
			return null;
		});
		assertNotNull(pagePane, "page 2 shown");
		// importData is called with the dragged payload directly, taking the place of a mouse drop
		// on the pane.
		TestProgram.onEdt(() -> pagePane.getTransferHandler().importData(pagePane, dragged));

		// Polls until page 2 holds a photo with a decorator, because the clipart may not be there
		// yet when importData returns.
		TestProgram.waitUntil("the clipart on page 2", () -> clipart(window.getCurrentBook().getPage(2)) != null);
		PhotoDecorator clipart = clipart(window.getCurrentBook().getPage(2));
		assertEquals("cl_dynamicclipart", clipart.getBuilderSerializationName());
		assertTrue(clipart.getInitData().contains("cl_star.png"), clipart.getInitData());
		// The clipart must also have been written into the program's dynamic assets folder under
		// this name.
		assertTrue(new File(Application.getPluginsDynamicAssetsPath(), "cl_star_4.png").isFile(), "the catalogue's PNG made into a clipart");
	}

	@Test
	void withTheStandInStoppedTheCachedListsAreRead() throws Exception {
		awaitCatalogue();
		// The names are captured while the server still answers, so they can be compared with what
		// the caches give after it stops.
		List<String> cliparts = names(RemotePluginsList.instance().getClipartsDecorators());
		String cover = RemoteCoversList.instance().getList()[0].getCover_project_zip_file_name();
		String calendar = RemoteCalendarsList.instance().getList()[0].getCalendar_project_zip_file_name();
		CatalogueStandIn.stop();
		try {
			downloadCatalogue();
			// With nothing listening, the remote config stays uninitialized, while each list
			// reports that it was filled from its cache file.
			assertFalse(RemoteConfig.isInitialized());
			assertTrue(RemotePluginsList.isInitializedFromCache());
			// in the order of the file; the download sorts them
			assertEquals(new HashSet<>(cliparts), new HashSet<>(names(RemotePluginsList.instance().getClipartsDecorators())));
			assertTrue(RemoteCoversList.isInitializedFromCache());
			assertEquals(cover, RemoteCoversList.instance().getList()[0].getCover_project_zip_file_name());
			assertTrue(RemoteCalendarsList.isInitializedFromCache());
			assertEquals(calendar, RemoteCalendarsList.instance().getList()[0].getCalendar_project_zip_file_name());
		} finally {
			// The finally block restarts the server and downloads again even when an assertion
			// failed, so later tests find the catalogue served and the configs filled from it.
			CatalogueStandIn.start();
			downloadCatalogue();
		}
	}

	@Test
	void aDownloadCutShortGivesNoText() throws Exception {
		// the server sends part of a chunked body, then drops the connection
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The server thread reads at most 1024 bytes of the request. It writes the headers and
			// one chunk whose hex size "a" is 10 bytes, which is exactly the length of {"covers":.
			// It then closes the socket without the closing zero-length chunk.
			new Thread(() -> {
				try (Socket s = server.accept()) {
					s.getInputStream().read(new byte[1024]);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n{\"covers\":\r\n".getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).start();
			// The incomplete body must give null, not the 10 bytes that did arrive.
			assertNull(FileUtilities.downloadFileToString(new URL("http://127.0.0.1:" + server.getLocalPort() + "/covers/covers_config.json")));
		}
	}

	/** Opens a drawer of the tabs drawer (closing one left open), as its tab does, and waits for the catalogue entries it lists. */
	static List<RemotePluginsDownloadableThumbnail> drawerEntries(MainWindow window, String drawerName) throws Exception {
		TabDrawerPanel drawer = TestProgram.field(window, "tabsDrawer");
		// Waits until the drawer is shown and has a tab with this name before publishing the event
		// that opens it.
		TestProgram.waitUntil("the drawer " + drawerName, () -> drawer.isVisible() && drawerTab(window, drawerName) != null);
		TestProgram.onEdt(() -> {
			if (drawer.isOpen())
				drawer.closeDrawer(false);
			// The event is published synchronously on the event thread, so the drawer's state has
			// been changed when the block returns.
			EventBusService.instance().publishSynchronously(new Event(Event.EventTypes.openDecoratorDrawer, drawerName));
			return null;
		});
		TestProgram.waitUntil("the drawer open", drawer::isOpen);

		List<RemotePluginsDownloadableThumbnail> listed = new ArrayList<>();
		// Each poll empties listed and rebuilds it from the current model. Only catalogue entries
		// are kept, and the wait ends once at least one is there.
		TestProgram.waitUntil("the catalogue's entries in the drawer", () -> {
			DownloadableThumbnailsList list = drawerList(window, drawerName);
			listed.clear();
			if (list != null)
				for (CustomThumbnail t : ((DownloadableThumbnailListModel) list.getModel()).getThumbnails())
					if (t instanceof RemotePluginsDownloadableThumbnail)
						listed.add((RemotePluginsDownloadableThumbnail) t);
			return !listed.isEmpty();
		});
		return listed;
	}

	/** What dragging an entry out of the open drawer carries; the drawer closes, as it does when the drag leaves it. */
	static Transferable drag(MainWindow window, String drawerName, RemotePluginsDownloadableThumbnail entry) throws Exception {
		TabDrawerPanel drawer = TestProgram.field(window, "tabsDrawer");
		// A private Clipboard holds what the transfer handler exports, so the drag payload never
		// touches the system clipboard. getContents(null) hands it back below.
		Clipboard dragged = new Clipboard("drag");
		TestProgram.onEdt(() -> {
			entry.getTransferHandler().exportToClipboard(drawerList(window, drawerName), dragged, TransferHandler.COPY);
			drawer.closeDrawer(false);
			return null;
		});
		return dragged.getContents(null);
	}

	private static Tab drawerTab(MainWindow window, String drawerName) {
		try {
			TabDrawerPanel drawer = TestProgram.field(window, "tabsDrawer");
			// Returns null when no tab has this name. Reflection failures become an AssertionError
			// so the method can be called inside waitUntil conditions.
			return TestProgram.find(drawer, TabStrip.class).getTabList().stream().filter(tab -> tab.getName().equals(drawerName)).findFirst().orElse(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static DownloadableThumbnailsList drawerList(MainWindow window, String drawerName) {
		// The thumbnails list is looked up two content-panel levels below the tab.
		return TestProgram.find(drawerTab(window, drawerName).getContentPanel().getContentPanel(), DownloadableThumbnailsList.class);
	}

	/** Starts the program and waits for the downloads it starts (the holidays come last). */
	private static void awaitCatalogue() throws Exception {
		TestProgram.start();
		// Both conditions are needed: the list must be initialized, and its holidays list must no
		// longer be null.
		TestProgram.waitUntil("the catalogue", () -> RemoteCalendarsList.isInitialized() && RemoteCalendarsList.instance().getPublicHolidaysList() != null);
	}

	/** The downloads as BookDesigner.main runs them. */
	private static void downloadCatalogue() {
		// The calls run one after another on the test thread, in the order the doc comment gives
		// for BookDesigner.main.
		RemoteConfig.download(Config.get("remote.config.url"));
		PluginsConfig.download();
		RemotePluginsList.download();
		CoversConfig.download();
		RemoteCoversList.download();
		CalendarsConfig.download();
		RemoteCalendarsList.download();
	}

	private static List<String> names(List<RemotePluginsList.RemotePluginInfo> infos) {
		List<String> names = new ArrayList<>();
		for (RemotePluginsList.RemotePluginInfo info : infos)
			names.add(info.getName());
		return names;
	}

	private static Page coverPage(MainWindow window, CustomCover.Part part) {
		return window.getCurrentBook().getCustomCoverPage(part);
	}

	/**
	 * Returns the first element of that type in page order, or null when the page has none.
	 */
	private static <T> T first(Page page, Class<T> type) {
		for (PageElement element : page.getPageElements())
			if (type.isInstance(element))
				return type.cast(element);
		return null;
	}

	/** The decorator of the first photo of the page that has one. */
	private static PhotoDecorator clipart(Page page) {
		for (PageElement element : page.getPageElements())
			if (element instanceof Photo && ((Photo) element).getDecorator() != null)
				return ((Photo) element).getDecorator();
		return null;
	}

	/**
	 * Returns the first position of a thumbnail of that type, and fails the test instead of
	 * returning -1.
	 */
	private static int indexOf(DownloadableThumbnailListModel model, Class<?> type) {
		List<CustomThumbnail> thumbnails = model.getThumbnails();
		for (int i = 0; i < thumbnails.size(); i++)
			if (type.isInstance(thumbnails.get(i)))
				return i;
		throw new AssertionError("no " + type.getSimpleName() + " listed");
	}

	/** Answers "Yes" in the confirmation box the cover panel asks. */
	private static void answerYes() throws Exception {
		AtomicReference<JOptionPane> pane = new AtomicReference<>();
		TestProgram.waitUntil("the confirmation", () -> {
			// Looks through every window for a showing dialog that holds an option pane. The last
			// one found is kept.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && TestProgram.find((JDialog) w, JOptionPane.class) != null)
					pane.set(TestProgram.find((JDialog) w, JOptionPane.class));
			return pane.get() != null;
		});
		TestProgram.onEdt(() -> {
			// Setting the value of the option pane ends the box with Yes, the same as clicking the
			// button.
			pane.get().setValue(JOptionPane.YES_OPTION);
			return null;
		});
	}
}
