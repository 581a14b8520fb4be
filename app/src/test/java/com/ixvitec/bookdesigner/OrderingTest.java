/*
 * Runs the photo-book order, the calendar order and page sharing end to end, against an ordering
 * service and a ping server that are started once for the whole class on their default ports. The
 * service writes its session, cart and sharing records under a data folder beside the user home.
 * Each test drives the Swing screens, answers the question dialogs in turn through answer, and
 * then finds what arrived by scanning the JSON records for the project name or the newest time.
 * The test for a down service stops the service and restarts it in a finally block, so the service
 * is running again for any later test.
 */
package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.gui.DTPhotoTransferable;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.dialog.sharepagesonfacebookwizard.ChoosePagesStep;
import com.ixvitec.bookdesigner.gui.dialog.sharepagesonfacebookwizard.Resources;
import com.ixvitec.bookdesigner.gui.dialog.sharepagesonfacebookwizard.SharePagesOnFacebookWizard;
import com.ixvitec.bookdesigner.gui.ordering.OrderingTabView;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.standin.ordering.ExternalPingStandIn;
import com.ixvitec.standin.ordering.OrderingServiceStandIn;
import com.ixvitec.util.Security;
import com.ixvitec.ws.client.BookUpload;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J21 (order from the order tab), J29's calendar order and J24 (share pages from the Facebook wizard), against the
 * ordering service stand-in on 127.0.0.1:8742 and the outside ping host on 8743, as ./run starts them.
 */
class OrderingTest {

	private static final ResourceBundle GUIFORM = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");
	/**
	 * The index of the order tab within mainTabs; startOrder selects it.
	 */
	private static final int ORDER_TAB = 2;

	private static File data;
	private static OrderingServiceStandIn orderingService;
	private static ExternalPingStandIn ping;

	@BeforeAll
	static void startStandIns() throws Exception {
		// The test later reads the orders, carts and sharing subfolders under this directory to
		// see what the service received.
		data = new File(new File(System.getProperty("user.home")).getParentFile(), "ordering-service-data");
		orderingService = OrderingServiceStandIn.start(OrderingServiceStandIn.DEFAULT_PORT, data);
		ping = ExternalPingStandIn.start(ExternalPingStandIn.DEFAULT_PORT);
	}

	@AfterAll
	static void stopStandIns() {
		orderingService.stop();
		ping.stop();
	}

	@Test
	void orderTabUploadsThePrintFilesAndOpensAnUnpaidCart() throws Exception {
		MainWindow window = TestProgram.newProject("Ordered book");
		// The 1200x800 gradient is saved as a JPEG in the temp folder, and is then handed over
		// both as a file and as the image to be placed on page 2.
		BufferedImage image = new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.ORANGE, 1200, 800, Color.BLUE));
		g.fillRect(0, 0, 1200, 800);
		g.dispose();
		File photo = new File(System.getProperty("java.io.tmpdir"), "ordered-photo.jpg");
		ImageIO.write(image, "jpg", photo);
		TestProgram.execute(EnumCommand.ADD_PHOTO_TO_PAGE, new DTPhotoTransferable(photo, image, image), 2);
		startOrder(window);
		OrderingTabView tab = TestProgram.field(window, "orderingTab");
		// This is the third question, after startOrder has answered the review warning and the
		// empty-pages list: it confirms the cart is ready for the typed e-mail, and option 0
		// accepts it.
		assertEquals(String.format(GUIFORM.getString("Order2_info_cart_ready"), "buyer@example.com"), answer(0));
		JLabel info = TestProgram.field(tab, "info");
		TestProgram.waitUntil("the cart step", () -> tab.isOkToExitOrdering());
		TestProgram.idle();
		String opened = String.format(GUIFORM.getString("Order2_info_cart_opened"), "buyer@example.com");
		String text = TestProgram.onEdt(info::getText);
		// Either text passes: the label says the cart was opened, or it says no browser could be
		// opened, depending on the machine that runs the test.
		assertTrue(text.equals(opened) || text.equals(GUIFORM.getString("Order2_error_opening_browser")), text);

		File session = sessionOf("orders", "Ordered book");
		TreeMap<String, String> arrived = md5s(session);
		// The session folder on the service must hold at least a book JSON file, a print XML file
		// and a JPEG photo.
		assertTrue(arrived.keySet().stream().anyMatch(n -> n.endsWith(".json")), "book json " + arrived.keySet());
		assertTrue(arrived.keySet().stream().anyMatch(n -> n.endsWith(".xml")), "print xml " + arrived.keySet());
		assertTrue(arrived.keySet().stream().anyMatch(n -> n.endsWith(".jpg")), "photo " + arrived.keySet());
		// the tab empties the print folder once the cart is made: export the same book again and compare
		BookFactory.exportProjectForPrint(window.getCurrentProject(), null, "buyer@example.com", false, null, "PHOTOBOOK", null);
		// Both maps pair file names with MD5 digests, so the upload must match a fresh export file
		// for file and byte for byte.
		assertEquals(md5s(new File(Utilities.getProjectPrintDir("Ordered book"))), arrived);

		// The cart page served by the service must name the project and still show it as unpaid.
		try (InputStream in = new URL(cartURLOf(session)).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page.contains("Ordered book") && page.contains("unpaid"), page);
		}
	}

	@Test
	void calendarOrderSendsTheEventsAsEditedAndTheOpenCalendarKeepsThem() throws Exception {
		MainWindow window = CalendarTest.newCalendar("Ordered calendar", Calendar.MARCH, 2027);
		File photo = CalendarTest.addToPhotoTray(window, CalendarTest.photo("ordered-march.jpg", Color.ORANGE));
		CalendarTest.dropPhoto(window, photo, 2);
		Calendar day = new GregorianCalendar(2027, Calendar.MARCH, 14);
		CalendarTest.addDayEvent(window, CalendarTest.calendarPageView(window), day, "Grandma turns 80", photo);

		// ordered without saving first; the order tab names the months that still have no photo, not March
		String emptyPages = startOrder(window);
		// Months are compared by the names CalendarTest.month displays; the list of empty months
		// must name April and February but not March, where the photo was dropped.
		assertTrue(emptyPages.contains(CalendarTest.month(Calendar.APRIL)) && emptyPages.contains(CalendarTest.month(Calendar.FEBRUARY)), emptyPages);
		assertFalse(emptyPages.contains(CalendarTest.month(Calendar.MARCH)), emptyPages);
		assertEquals(String.format(GUIFORM.getString("Order2_info_cart_ready"), "buyer@example.com"), answer(0));
		OrderingTabView tab = TestProgram.field(window, "orderingTab");
		TestProgram.waitUntil("the cart step", () -> tab.isOkToExitOrdering());
		TestProgram.idle();

		File session = sessionOf("orders", "Ordered calendar");
		// The uploaded calendar.json must carry the event text and the photo's file name.
		String uploaded = Files.readString(new File(session, "calendar.json").toPath());
		assertTrue(uploaded.contains("Grandma turns 80") && uploaded.contains(photo.getName()), uploaded);
		CalendarProject calendar = window.getCurrentProject().getCalendarProject();
		// Ordering must leave the open calendar as it was: one user event on March 14, with the
		// same photo file for that date.
		assertEquals(1, calendar.getUserEventsForDate(day).size(), "the open calendar keeps its event");
		assertEquals(photo.getName(), calendar.getPhotoFilenameForDate(day));
		// Returns to the edit tab on the EDT before the test ends.
		TestProgram.onEdt(() -> {
			window.selectEditBookTab();
			return null;
		});
	}

	@Test
	void facebookWizardUploadsTheChosenPages() throws Exception {
		MainWindow window = TestProgram.newProject("Shared pages");
		TestProgram.clickMenu(window, Resources.SharePagesOnFacebookWizardBundle.getString("Title"));
		SharePagesOnFacebookWizard wizard = TestProgram.waitForWindow(SharePagesOnFacebookWizard.class);
		ChoosePagesStep choosePages = TestProgram.field(wizard, "step1");
		// The selection and onNext run together in one EDT task. Indices 2, 3 and 4 pick three
		// pages, the same count checked later in the unpacked images folder.
		TestProgram.onEdt(() -> {
			JList<?> pages = TestProgram.field(choosePages, "pagesList");
			pages.setSelectedIndices(new int[] { 2, 3, 4 });
			wizard.onNext();
			return null;
		});
		JLabel info = TestProgram.field(TestProgram.field(wizard, "step2"), "infoLabel");
		// The upload is done once the second step's info label shows the OK message.
		TestProgram.waitUntil("the pages sent", () -> Resources.SharePagesOnFacebookWizardBundle.getString("SharingStep_Message_OK_Info").equals(info.getText()));
		TestProgram.later(wizard::dispose);

		// The newest sharing record is taken, because this test matches the session by time rather
		// than by project name.
		File newest = newestSession("sharing");
		assertTrue(new File(newest, "images.zip").isFile(), "zip uploaded");
		String[] images = new File(newest, "images").list();
		assertNotNull(images, "zip unpacked by the service");
		assertEquals(3, images.length, String.join(", ", images));
	}

	@Test
	void orderTabNamesTheServerFailureWhenTheServiceIsDown() throws Exception {
		MainWindow window = TestProgram.newProject("Unreachable order");
		// With the service stopped before the start click, the upload cannot reach it; the finally
		// block restarts it on the same port and data folder.
		orderingService.stop();
		try {
			startOrder(window);
			OrderingTabView tab = TestProgram.field(window, "orderingTab");
			String expected = GUIFORM.getString("Order2_retry_server_connection_failure");
			// A new BookUpload's own diagnosis must report a server failure, the case whose retry
			// message the dialog is expected to show.
			assertEquals(BookUpload.Status.OrderingServiceServerFailure, new BookUpload(null).investigateConnectionProblem());
			// The retry question is answered with option 1. After that, the start button must show
			// the label of the alternate order process.
			assertEquals(expected, answer(1));
			JButton start = TestProgram.field(tab, "startButton");
			TestProgram.waitUntil("the alternate order process", () -> GUIFORM.getString("Order2_start_upload_button_alternate").equals(start.getText()));
			// No orders record may name this project, since nothing reached the service.
			assertFalse(sessionExists("Unreachable order"));
		} finally {
			orderingService = OrderingServiceStandIn.start(OrderingServiceStandIn.DEFAULT_PORT, data);
		}
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Opens the order tab, types the e-mail, presses start and confirms the review and the empty
	 * pages; returns the message that lists those.
	 */
	private static String startOrder(MainWindow window) throws Exception {
		// After the tab is selected, idle lets it finish showing before the e-mail is typed;
		// typing and the start click run in one EDT task, in that order. The first question must
		// be the unchecked-review warning. The second question lists the empty pages, and its
		// comma shows that it names more than one.
		JTabbedPane tabs = TestProgram.field(window, "mainTabs");
		OrderingTabView tab = TestProgram.field(window, "orderingTab");
		TestProgram.later(() -> tabs.setSelectedIndex(ORDER_TAB));
		TestProgram.idle();
		JTextField email = TestProgram.field(tab, "emailTextField");
		JButton start = TestProgram.field(tab, "startButton");
		TestProgram.later(() -> {
			email.setText("buyer@example.com");
			start.doClick();
		});
		assertEquals(GUIFORM.getString("Order2_review_unchecked"), answer(0));
		String emptyPages = answer(0);
		assertTrue(emptyPages.contains(","), "empty pages listed");
		return emptyPages;
	}

	/** Waits for a question box (JOptionPane), answers it with the option at this index and returns its message. */
	private static String answer(int option) throws Exception {
		// Polls every open window for a showing JDialog that holds a JOptionPane.
		AtomicReference<JOptionPane> found = new AtomicReference<>();
		AtomicReference<Window> window = new AtomicReference<>();
		TestProgram.waitUntil("a question", () -> {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w instanceof JDialog && w.isShowing() ? TestProgram.find((JDialog) w, JOptionPane.class) : null;
				if (pane != null) {
					found.set(pane);
					window.set(w);
					return true;
				}
			}
			return false;
		});
		JOptionPane pane = found.get();
		// A pane without custom options is given the index as an Integer, the form the standard
		// YES, NO and OK constants take; a pane with custom options is given the option object at
		// that index. Setting the value from an EDT task lets the pane's dialog close itself.
		SwingUtilities.invokeLater(() -> pane.setValue(pane.getOptions() == null ? Integer.valueOf(option) : pane.getOptions()[option]));
		// Waiting for this dialog to close keeps the next call from finding the same question
		// again.
		TestProgram.waitUntil("the question closed", () -> !window.get().isShowing());
		// String.valueOf turns a message that is not a String into text.
		return String.valueOf(pane.getMessage());
	}

	/** The stand-in's folder of the newest session of this kind whose record names the project. */
	private static File sessionOf(String kind, String projectName) throws Exception {
		File found = null;
		// Records are <session>.json files that sit beside a folder of the same name. A record
		// matches when its text holds the exact fragment "projectName": "<name>"; when two
		// matching records have the same time, >= lets the one listed later win.
		for (File record : listRecords(kind)) {
			if (Files.readString(record.toPath()).contains("\"projectName\": \"" + projectName + "\"")
					&& (found == null || record.lastModified() >= found.lastModified())) {
				found = record;
			}
		}
		assertNotNull(found, "no " + kind + " session of " + projectName);
		// Drops .json from the record's name to reach the session folder beside it; for example,
		// abc.json gives the folder abc.
		return new File(found.getParentFile(), found.getName().replace(".json", ""));
	}

	private static boolean sessionExists(String projectName) throws Exception {
		for (File record : listRecords("orders")) {
			if (Files.readString(record.toPath()).contains("\"projectName\": \"" + projectName + "\"")) {
				return true;
			}
		}
		return false;
	}

	private static File newestSession(String kind) {
		File newest = null;
		for (File record : listRecords(kind)) {
			if (newest == null || record.lastModified() >= newest.lastModified()) {
				newest = record;
			}
		}
		assertNotNull(newest, "no " + kind + " session");
		return new File(newest.getParentFile(), newest.getName().replace(".json", ""));
	}

	private static List<File> listRecords(String kind) {
		File[] records = new File(data, kind).listFiles((dir, name) -> name.endsWith(".json"));
		// listFiles returns null when the folder is missing, and an empty list is returned in that
		// case, so the callers' asserts report that no session was found.
		return records == null ? new ArrayList<>() : List.of(records);
	}

	/** The cart that lists this session (the stand-in's cart records). */
	private static String cartURLOf(File session) throws Exception {
		// A cart matches when its record's text contains the session folder name. The cart id is
		// that record's file name without .json, served at /cart/<id> on the service's port.
		for (File cart : FileUtils.listFiles(new File(data, "carts"), new String[] { "json" }, false)) {
			if (Files.readString(cart.toPath()).contains(session.getName())) {
				return "http://127.0.0.1:" + OrderingServiceStandIn.DEFAULT_PORT + "/cart/" + cart.getName().replace(".json", "");
			}
		}
		throw new AssertionError("no cart lists " + session.getName());
	}

	/**
	 * Keyed and sorted by file name, so two folders compare equal exactly when they hold the same
	 * top-level file names with the same MD5 digests; subfolders are skipped.
	 */
	private static TreeMap<String, String> md5s(File folder) {
		TreeMap<String, String> md5s = new TreeMap<>();
		for (File file : folder.listFiles(File::isFile)) {
			md5s.put(file.getName(), Security.messageDigestToHexString(Security.createMD5(file)));
		}
		return md5s;
	}
}
