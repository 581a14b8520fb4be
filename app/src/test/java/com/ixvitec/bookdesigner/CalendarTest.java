/*
 * Exercises calendar projects through the running program. It covers creating a calendar with File
 * > New Calendar and the catalogue's first template, and adding day events by simulated clicks on
 * the month grid and the all-events list. Photos are dropped through the same TransferHandler and
 * DTPhotoTransferable the GUI uses, and the import wizard and preview tab are checked. Bad names,
 * out-of-range events and damaged templates are refused. The helpers at the bottom reach private
 * fields by name with TestProgram.field, run Swing work with onEdt or later, and wait with
 * waitUntil and idle, so each assertion sees the GUI after it has settled.
 */
package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.calendar.CalendarRenderer;
import com.ixvitec.bookdesigner.calendar.NewCalendarDialog;
import com.ixvitec.bookdesigner.calendar.RemoteCalendarsList;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.gui.DTPhotoTransferable;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.calendar.AllEventsListForm;
import com.ixvitec.bookdesigner.gui.calendar.CalendarPagePane;
import com.ixvitec.bookdesigner.gui.calendar.CalendarPageView;
import com.ixvitec.bookdesigner.gui.calendar.CalendarPreviewTab;
import com.ixvitec.bookdesigner.gui.calendar.EditCalendarView;
import com.ixvitec.bookdesigner.gui.calendar.ImportCalendarEventsWizard;
import com.ixvitec.bookdesigner.gui.calendar.DayEventEditor.DayEventEditorForm;
import com.ixvitec.bookdesigner.gui.calendar.DayEventEditor.DayEventEditorGlassPane;
import com.ixvitec.bookdesigner.gui.thumbnails.DownloadableThumbnailsList;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.ProjectManager;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Window;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;

/**
 * J29 (a calendar made from the catalogue's calendar template: month page, day events with a
 * photo, the all-events list and preview; its order is in OrderingTest), J30 (events imported from another
 * calendar) and the date rules they rest on.
 */
class CalendarTest {

	/**
	 * Menu, checkbox and event-list texts are matched through this bundle, so the checks hold in
	 * whatever language it resolves to.
	 */
	static final ResourceBundle GUIFORM = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");
	/**
	 * The preview is expected to be the second tab of the window's mainTabs.
	 */
	private static final int PREVIEW_TAB = 1;

	@Test
	void calendarFromTheCatalogueWithADayEventInTheListAndPreview() throws Exception {
		MainWindow window = newCalendar("Family calendar", Calendar.MARCH, 2027);
		CalendarProject calendar = window.getCurrentProject().getCalendarProject();
		// A calendar begins on the first day of the month chosen in the dialog.
		assertEquals("2027-03-01", calendar.start_date);
		assertTrue(new File(Utilities.getCalendarProjectFile("Family calendar")).isFile(), "calendar.json");

		// the month page of March (page 2) gets a photo
		File photo = addToPhotoTray(window, photo("march-photo.jpg", Color.ORANGE));
		// dropPhoto fills the first Photo element of that page, which here is the template's empty
		// photo slot.
		dropPhoto(window, photo, 2);
		assertFalse(CalendarProject.isEmptyPage(window.getCurrentBook().getPage(2)), "March has its photo");

		// a click on March 14 in the month grid opens the day editor: a named event and the photo
		CalendarPageView pageView = calendarPageView(window);
		Calendar day = new GregorianCalendar(2027, Calendar.MARCH, 14);
		String dayText = CalendarProject.getYearMonthAndDayDatePrettyString(day);
		addDayEvent(window, pageView, day, "Grandma's birthday", photo);
		calendar = window.getCurrentProject().getCalendarProject();
		assertEquals(photo.getName(), calendar.getPhotoFilenameForDate(day));
		// Each event contributes its label texts in order: the day, the event name, and the
		// birthday marker that appears because addDayEvent ticked that box.
		assertEquals(List.of(dayText, "Grandma's birthday", GUIFORM.getString("calendar_all_events_birthday")), eventsList(pageView));
		// The first JLabel inside eventsPanel is expected to carry the day's photo as its icon.
		assertNotNull(TestProgram.onEdt(() -> fields(TestProgram.field(TestProgram.field(pageView, "allEventsListForm"), "eventsPanel"), JLabel.class)
				.get(0).getIcon()), "the day's photo in the list");

		// a click on the event in the list opens its day again: the name is changed; replacing the
		// whole name clears the event first, so it is no longer a birthday, as its box shows
		DayEventEditorForm edited = clickFirstEvent(pageView);
		// The first text field of the day editor holds the event name; OK commits the change.
		TestProgram.onEdt(() -> {
			fields(edited.getMainPanel(), JTextField.class).get(0).setText("Grandma turns 80");
			((JButton) TestProgram.field(edited, "okButton")).doClick();
			return null;
		});
		TestProgram.idle();
		// Only two texts are left, because the birthday label went away with the cleared event
		// type.
		assertEquals(List.of(dayText, "Grandma turns 80"), eventsList(pageView));

		// and removed, with its photo
		DayEventEditorForm removed = clickFirstEvent(pageView);
		// An empty name together with removing the photo deletes the whole entry for that day.
		TestProgram.onEdt(() -> {
			fields(removed.getMainPanel(), JTextField.class).get(0).setText("");
			((JButton) TestProgram.field(removed, "removePhotoButton")).doClick();
			((JButton) TestProgram.field(removed, "okButton")).doClick();
			return null;
		});
		TestProgram.idle();
		calendar = window.getCurrentProject().getCalendarProject();
		assertTrue(calendar.user_event_list.isEmpty(), "no event left");
		assertNull(calendar.getPhotoFilenameForDate(day));
		// With no events left, the list shows a single placeholder label.
		assertEquals(List.of(GUIFORM.getString("calendar_all_events_empty")), eventsList(pageView));
		// A fresh event gives the preview's month grid something to render.
		addDayEvent(window, pageView, new GregorianCalendar(2027, Calendar.MARCH, 20), "Spring party", photo);

		// the preview renders the calendar's pages: March's photo page and its month grid with the event
		JTabbedPane tabs = TestProgram.field(window, "mainTabs");
		// later switches tabs on the event thread without waiting; idle then lets the switch and
		// the start of rendering run.
		TestProgram.later(() -> tabs.setSelectedIndex(PREVIEW_TAB));
		TestProgram.idle();
		CalendarPreviewTab preview = TestProgram.field(window, "calendarPreview");
		assertTrue(TestProgram.onEdt(() -> preview.getPanel().isShowing()), "the calendar's preview shown");
		Map<?, ?> rendered = TestProgram.field(preview, "renderedImageFileList");
		// Pages are rendered in the background; the test waits for at least three entries before
		// reading keys 1 and 2.
		TestProgram.waitUntil("the preview pages", () -> rendered.size() >= 3);
		assertTrue(CalendarPreviewTab.hasBeenShown());
		// The photo is a gradient from orange to blue, so pixels that are strongly red and weakly
		// blue mark it on the rendered page; more than 1000 of them means it was drawn.
		assertTrue(pixels(ImageIO.read(new File((String) rendered.get(1))), c -> c.getRed() > 150 && c.getBlue() < 100) > 1000, "March's photo");
		// Dark pixels, whose channels sum below 450 out of 765, stand for the grid's lines and
		// text; more than 2000 of them means the grid was drawn.
		assertTrue(pixels(ImageIO.read(new File((String) rendered.get(2))), c -> c.getRed() + c.getGreen() + c.getBlue() < 450) > 2000, "March's month grid");
	}

	@Test
	void eventsAndDayPhotosOfAnotherCalendarAreImportedWithoutReplacingTheDaysOwnPhoto() throws Exception {
		// This calendar starts in January, so both events fall inside its twelve months and can be
		// imported later.
		MainWindow window = newCalendar("Calendar 2026", Calendar.JANUARY, 2026);
		File photo = addToPhotoTray(window, photo("july-photo.jpg", Color.GREEN));
		addDayEvent(window, calendarPageView(window), new GregorianCalendar(2026, Calendar.JULY, 4), "Tom's birthday", photo);
		addDayEvent(window, calendarPageView(window), new GregorianCalendar(2026, Calendar.DECEMBER, 25), "Ann's birthday", photo);

		// a calendar from September 2026: July 4 lies in 2027 there, where it has a photo of its own
		window = newCalendar("School year calendar", Calendar.SEPTEMBER, 2026);
		// A calendar that starts in September runs into the next year, so the July day to merge
		// lies in that later year.
		Calendar july4 = new GregorianCalendar(2027, Calendar.JULY, 4);
		File ownPhoto = addToPhotoTray(window, photo("picnic-photo.jpg", Color.RED));
		addDayEvent(window, calendarPageView(window), july4, "Picnic", ownPhoto);
		// The import wizard opens from the main window's menu, found by its localized label.
		TestProgram.clickMenu(window, GUIFORM.getString("MainWindow_import_calendar_events"));
		ImportCalendarEventsWizard wizard = TestProgram.waitForWindow(ImportCalendarEventsWizard.class);
		TestProgram.onEdt(() -> {
			JList<?> calendars = TestProgram.field(TestProgram.field(wizard, "chooseCalendarStep"), "projectsList");
			// Calendars are listed by project name.
			calendars.setSelectedValue("Calendar 2026", false);
			JButton next = TestProgram.field(wizard, "buttonNext");
			assertTrue(next.isShowing() && next.isEnabled(), "the wizard's Next");
			next.doClick();
			return null;
		});
		JList<?> days = TestProgram.field(TestProgram.field(wizard, "chooseDatesStep"), "datesList");
		// The wizard preselects every day that has an event, and the test finishes without
		// changing that choice.
		assertEquals(2, TestProgram.onEdt(() -> days.getSelectedIndices().length), "the days with an event, chosen");
		// Runs through later so the test thread stays free to read and close the completion
		// message that finishing shows.
		TestProgram.later(wizard::onFinishInternal);
		assertEquals(Resource.BUNDLE.getString(Resource.CALENDAR_IMPORT_EVENTS_COMMAND_COMPLETE), TestProgram.closeMessage());
		TestProgram.waitUntil("the wizard closed", () -> !wizard.isShowing());

		CalendarProject calendar = window.getCurrentProject().getCalendarProject();
		// The imported event joins the day's own one instead of replacing it; names are sorted
		// because the list order is not part of the check.
		assertEquals(List.of("Picnic", "Tom's birthday"), calendar.getUserEventsForDate(july4).stream().map(e -> e.display_name).sorted().collect(Collectors.toList()));
		assertEquals(ownPhoto.getName(), calendar.getPhotoFilenameForDate(july4), "the day's own photo stays");
		Calendar christmas = new GregorianCalendar(2026, Calendar.DECEMBER, 25);
		assertEquals(photo.getName(), calendar.getPhotoFilenameForDate(christmas));
		// Importing copies the photo file into the target project's proxy folder.
		assertTrue(new File(Utilities.getProjectProxyDir("School year calendar"), photo.getName()).isFile(), "the photo copied");
		// In a calendar starting in September, the December day comes before the July one, so its
		// entry heads the list.
		assertEquals(List.of(CalendarProject.getYearMonthAndDayDatePrettyString(christmas), "Ann's birthday",
				GUIFORM.getString("calendar_all_events_birthday")), eventsList(calendarPageView(window)).subList(0, 3));
	}

	@Test
	void aCalendarStartedMidMonthCoversTwelveWholeMonthsWithTheLeapDayAndTheCountrysHolidays() throws Exception {
		MainWindow window = TestProgram.start();
		// Also waits for the public holidays, since the holiday checks at the end depend on them.
		TestProgram.waitUntil("the catalogue's calendars", () -> RemoteCalendarsList.isInitialized() && RemoteCalendarsList.instance().getPublicHolidaysList() != null);
		RemoteCalendarsList.RemoteCalendarInfo template = RemoteCalendarsList.instance().getList()[0];
		// Downloads the template directly so that newCalendarProject can be called with the zip
		// and a mid-month start, without the dialog.
		assertTrue(RemoteCalendarsList.downloadCalendar(template, null), "template downloaded");
		TestProgram.later(() -> window.newCalendarProject("Leap calendar", RemoteCalendarsList.getLocaleTemplateZipFile(template),
				new GregorianCalendar(2027, Calendar.MARCH, 15)));
		TestProgram.waitUntil("the calendar", () -> "Leap calendar".equals(window.getProjectName()));
		TestProgram.idle();

		CalendarProject calendar = window.getCurrentProject().getCalendarProject();
		// The start on the fifteenth is moved back to the first of its month.
		assertEquals("2027-03-01", calendar.start_date);
		// Twelve months from March end on the last day of the following February, which in that
		// year has 29 days.
		assertEquals("2028-02-29", calendar.end_date);
		assertEquals(Calendar.MARCH, calendar.getMonthNumberFromMonthIndex(0));
		assertEquals(Calendar.FEBRUARY, calendar.getMonthNumberFromMonthIndex(11));
		// An evening time on the last day still counts, so range checks go by the day and not by
		// the exact instant.
		assertTrue(calendar.isDateInMyCalendar(new GregorianCalendar(2028, Calendar.FEBRUARY, 29, 18, 0)));
		assertFalse(calendar.isDateInMyCalendar(new GregorianCalendar(2028, Calendar.MARCH, 1)));
		assertFalse(calendar.isDateInMyCalendar(new GregorianCalendar(2027, Calendar.FEBRUARY, 28)));
		// the last month's grid has 29 days
		CalendarRenderer renderer = new CalendarRenderer(calendar, new File(Utilities.getProjectProxyDir("Leap calendar")));
		// Month index 11 is the last month, with one cell per day: 29 for that February, and 31
		// for index 0.
		assertEquals(29, renderer.renderMonth(11, 792, 612).coordinatesMap.size());
		assertEquals(31, renderer.renderMonth(0, 792, 612).coordinatesMap.size());
		// the holidays of the user's country (Canada when none is set), from the catalogue
		List<String> holidays = calendar.public_event_list.stream().map(e -> e.display_name).collect(Collectors.toList());
		assertTrue(holidays.contains("Canada Day") && holidays.contains("Christmas Day"), holidays.toString());
		assertFalse(holidays.contains("Independence Day"), holidays.toString());
	}

	@Test
	void anEventOutsideTheCalendarsMonthsCannotBeOpened() throws Exception {
		MainWindow window = newCalendar("Short calendar", Calendar.MARCH, 2027);
		CalendarProject calendar = window.getCurrentProject().getCalendarProject();
		// An event dated before the calendar's first month, added straight to the model.
		CalendarProject.Event stray = new CalendarProject.Event(new GregorianCalendar(2026, Calendar.DECEMBER, 25));
		stray.display_name = "Last Christmas";
		calendar.addUserEvent(stray);
		TestProgram.onEdt(() -> {
			// calendarProjectChanged tells the window about the change made to the model, so the
			// list is rebuilt with the stray event.
			window.calendarProjectChanged(calendar);
			return null;
		});
		TestProgram.idle();
		CalendarPageView pageView = calendarPageView(window);
		assertTrue(eventsList(pageView).contains("Last Christmas"));
		// The click goes through later because it opens a message that closeMessage reads; the
		// checked exception is rethrown unchecked because the Runnable cannot throw it.
		TestProgram.later(() -> {
			try {
				clickFirstEventRow(pageView);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The message's __START__ and __END__ placeholders are filled with the first and last day
		// of the calendar's range.
		assertEquals(Resource.BUNDLE.getString(Resource.CALENDAR_DATE_OUT_OF_RANGE)
				.replace("__START__", CalendarProject.getYearMonthAndDayDatePrettyString(new GregorianCalendar(2027, Calendar.MARCH, 1)))
				.replace("__END__", CalendarProject.getYearMonthAndDayDatePrettyString(new GregorianCalendar(2028, Calendar.FEBRUARY, 29))),
				TestProgram.closeMessage());
		DayEventEditorGlassPane glassPane = TestProgram.field(pageView, "dayEventEditorGlassPane");
		// The glass pane stays hidden, showing that the day editor never opened.
		assertFalse(glassPane.isVisible(), "no day editor");
	}

	@Test
	void newCalendarRefusesBadNamesAndSaysWhenTheCalendarCannotBeDownloaded() throws Exception {
		MainWindow window = newCalendar("Existing calendar", Calendar.JANUARY, 2027);
		// Reuses the name of the project just created, which the first click must refuse.
		NewCalendarDialog dialog = openNewCalendarDialog(window, "Existing calendar");
		JButton create = TestProgram.field(dialog, "createButton");
		TestProgram.later(create::doClick);
		assertEquals(Resource.BUNDLE.getString(Resource.START_INVALID_PROJECT_NAME_EXISTS), TestProgram.closeMessage());
		// A name containing a colon is expected to be refused with the invalid-name message.
		TestProgram.onEdt(() -> {
			((JTextField) TestProgram.field(dialog, "nameField")).setText("Bad: name");
			return null;
		});
		TestProgram.later(create::doClick);
		assertEquals(Resource.BUNDLE.getString(Resource.START_INVALID_PROJECT_NAME), TestProgram.closeMessage());
		assertTrue(dialog.isShowing(), "the dialog stays for another name");

		// A valid new name, so the only failure left is the download.
		TestProgram.onEdt(() -> {
			((JTextField) TestProgram.field(dialog, "nameField")).setText("Offline calendar");
			return null;
		});
		// With CatalogueStandIn stopped, creating is expected to show the connection-failure
		// message; the finally block starts it again so later tests keep their catalogue.
		CatalogueStandIn.stop();
		try {
			TestProgram.later(create::doClick);
			assertEquals(GUIFORM.getString("new_calendar_retry_internet_connection_failure"), TestProgram.closeMessage());
		} finally {
			CatalogueStandIn.start();
		}
		// No project is left behind, and the window stays on the existing calendar.
		assertFalse(ProjectManager.isProjectExist("Offline calendar"));
		assertEquals("Existing calendar", window.getProjectName());
	}

	@Test
	void aCalendarTemplateWithoutItsMonthsIsRefusedAndForgotten() throws Exception {
		MainWindow window = newCalendar("Kept calendar", Calendar.JANUARY, 2027);
		RemoteCalendarsList.RemoteCalendarInfo template = RemoteCalendarsList.instance().getList()[0];
		// the template's project with its cover and first month only
		File damaged = new File(RemoteCalendarsList.getLocaleTemplateZipFile(template).getParentFile(), "damaged.zip_v1");
		// Copies every entry of the downloaded template into damaged.zip_v1, next to the original,
		// changing only project.xml.
		try (ZipFile zip = new ZipFile(RemoteCalendarsList.getLocaleTemplateZipFile(template));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(damaged))) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				byte[] bytes = zip.getInputStream(entry).readAllBytes();
				// (?s) lets .* cross line breaks, so everything from the first page numbered 4 up
				// to the last closing Pages tag is cut out, leaving the earlier pages.
				if (entry.getName().equals("project.xml"))
					bytes = new String(bytes, StandardCharsets.UTF_8).replaceAll("(?s)<Page number=\"4\".*</Pages>", "</Pages>").getBytes(StandardCharsets.UTF_8);
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(bytes);
			}
		}
		TestProgram.later(() -> window.newCalendarProject("Damaged calendar", damaged, new GregorianCalendar(2027, Calendar.MAY, 1)));
		// The damaged template makes the program refuse the project with the cannot-open message.
		assertEquals(Resource.BUNDLE.getString(Resource.CANNOT_OPEN_PROJECT), TestProgram.closeMessage());
		assertFalse(ProjectManager.isProjectExist("Damaged calendar"));
		assertFalse(new File(Utilities.getProjectHomeDir("Damaged calendar")).exists(), "its folder removed");
		// The damaged zip is expected to be deleted along with the half-made project.
		assertFalse(damaged.exists(), "the damaged download is forgotten");
		assertEquals("Kept calendar", window.getProjectName());
	}

	// ---------------------------------------------------------------------------------------

	/** Makes a calendar through File > New Calendar: the catalogue's first template, a name and a first month. */
	static MainWindow newCalendar(String name, int month, int year) throws Exception {
		MainWindow window = TestProgram.start();
		// Waits for the catalogue first, since the dialog's template list depends on it.
		TestProgram.waitUntil("the catalogue's calendars", RemoteCalendarsList::isInitialized);
		NewCalendarDialog dialog = openNewCalendarDialog(window, name);
		// The month combo's index is set to Calendar's month constant, zero for January.
		TestProgram.onEdt(() -> {
			((JComboBox<?>) TestProgram.field(dialog, "monthCombo")).setSelectedIndex(month);
			((JSpinner) TestProgram.field(dialog, "yearSpinner")).setValue(year);
			return null;
		});
		// The click goes through later so this thread can poll; the waits below check for the new
		// project, its calendar model and its calendar view.
		TestProgram.later(((JButton) TestProgram.field(dialog, "createButton"))::doClick);
		TestProgram.waitUntil("the calendar " + name, () -> name.equals(window.getProjectName())
				&& window.getCurrentProject().getCalendarProject() != null);
		TestProgram.waitUntil("the calendar view", () -> TestProgram.find(window.getContentPane(), EditCalendarView.class) != null);
		TestProgram.idle();
		return window;
	}

	/** File > New Calendar, with the catalogue's first calendar chosen and this name typed. */
	static NewCalendarDialog openNewCalendarDialog(MainWindow window, String name) throws Exception {
		TestProgram.clickMenu(window, GUIFORM.getString("MainWindow_new_calendar"));
		NewCalendarDialog dialog = TestProgram.waitForWindow(NewCalendarDialog.class);
		DownloadableThumbnailsList templates = TestProgram.field(dialog, "thumbnailsList");
		// Thumbnails arrive asynchronously; waiting for one avoids selecting index 0 of an empty
		// list.
		TestProgram.waitUntil("a calendar template", () -> templates.getModel().getSize() > 0);
		TestProgram.onEdt(() -> {
			templates.setSelectedIndex(0);
			((JTextField) TestProgram.field(dialog, "nameField")).setText(name);
			return null;
		});
		return dialog;
	}

	static CalendarPageView calendarPageView(MainWindow window) throws Exception {
		EditCalendarView view = TestProgram.field(window, "editCalendarView");
		return TestProgram.field(view, "calendarPageView");
	}

	/** Adds a photo to the project's photo tray (ADD_TO_PHOTO_TRAY); returns its copy in the project. */
	static File addToPhotoTray(MainWindow window, File photo) throws Exception {
		TestProgram.execute(EnumCommand.ADD_TO_PHOTO_TRAY, photo);
		// getImageFiles(true) lists the tray's files, and the copy just added is taken to be the
		// last one.
		File[] tray = window.getCurrentBook().getPhotoTray().getImageFiles(true);
		assertTrue(tray.length > 0 && tray[tray.length - 1].isFile(), "photo in the tray");
		return tray[tray.length - 1];
	}

	/** Drops a photo on the empty photo of a page, as the photo tray's drag does (REPLACE_PHOTO). */
	static void dropPhoto(MainWindow window, File photo, int pageNumber) throws Exception {
		// The target is the first Photo element on the page; orElseThrow fails the test if the
		// page has none.
		Photo empty = (Photo) Arrays.stream(window.getCurrentBook().getPage(pageNumber).getPageElements())
				.filter(e -> e instanceof Photo).findFirst().orElseThrow();
		BufferedImage image = ImageIO.read(photo);
		// Target and source as the tray's drag passes them: the page number and element id of the
		// photo being replaced, then the file with its image.
		TestProgram.execute(EnumCommand.REPLACE_PHOTO, new DTPhotoTransferable(pageNumber, empty.getElementId()),
				new DTPhotoTransferable(photo, image, image));
	}

	/** Shows the month grid of this day and clicks the day's cell, as the user does; returns the day editor. */
	static DayEventEditorForm clickDay(MainWindow window, CalendarPageView pageView, Calendar day) throws Exception {
		CalendarProject calendar = window.getCurrentProject().getCalendarProject();
		// Months counted from the calendar's start: for a September start and a July day of the
		// following year, 1 × 12 + (6 − 8) = 10.
		int monthIndex = (day.get(Calendar.YEAR) - calendar.getStartDate().get(Calendar.YEAR)) * 12
				+ day.get(Calendar.MONTH) - calendar.getStartDate().get(Calendar.MONTH);
		EditCalendarView view = TestProgram.field(window, "editCalendarView");
		// Switches the view to the page that holds that month's grid before the grid is measured.
		TestProgram.onEdt(() -> view.showPage(calendar.getPageNumberFromMonthIndex(monthIndex, true)));
		TestProgram.idle();
		CalendarPagePane grid = TestProgram.field(pageView, "calendarPagePane");
		// The pane must be laid out with a real size, because cell positions are computed for that
		// size.
		TestProgram.waitUntil("the month grid", () -> grid.isShowing() && grid.getWidth() > 0);
		TestProgram.onEdt(() -> {
			// Renders the same month at the pane's size to find the rectangle of the day's cell,
			// whose centre is then pressed.
			CalendarRenderer renderer = new CalendarRenderer(calendar, new File(Utilities.getProjectProxyDir(window.getProjectName())));
			Rectangle2D cell = null;
			// Dates are compared as year-month-day strings, so a map key with a different time of
			// day still matches.
			for (Map.Entry<Calendar, Rectangle2D> entry : renderer.renderMonth(monthIndex, grid.getWidth(), grid.getHeight()).coordinatesMap.entrySet())
				if (CalendarProject.getYearMonthDayDateString(entry.getKey()).equals(CalendarProject.getYearMonthDayDateString(day)))
					cell = entry.getValue();
			assertNotNull(cell, "cell of " + CalendarProject.getYearMonthDayDateString(day));
			MouseEvent press = new MouseEvent(grid, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
					(int) cell.getCenterX(), (int) cell.getCenterY(), 1, false, MouseEvent.BUTTON1);
			// The listeners are called directly instead of posting an event, so the press is
			// handled before onEdt returns.
			for (MouseListener l : grid.getMouseListeners())
				l.mousePressed(press);
			return null;
		});
		return dayEditor(pageView);
	}

	/** Clicks the day in the month grid, names its first event, ticks birthday and drops the photo on the day, then OK. */
	static void addDayEvent(MainWindow window, CalendarPageView pageView, Calendar day, String name, File photo) throws Exception {
		DayEventEditorForm form = clickDay(window, pageView, day);
		TestProgram.onEdt(() -> {
			fields(form.getMainPanel(), JTextField.class).get(0).setText(name);
			// The birthday box is found by its localized label; orElseThrow fails the test if it
			// is absent.
			fields(form.getMainPanel(), JCheckBox.class).stream()
					.filter(c -> GUIFORM.getString("calendar_event_birthday_label").equals(c.getText())).findFirst().orElseThrow().doClick();
			JPanel photoPanel = TestProgram.field(form, "photoPanelContainer");
			// Imports straight into the photo panel's TransferHandler; a false return means the
			// drop was refused.
			TransferHandler.TransferSupport drop = new TransferHandler.TransferSupport(photoPanel, new DTPhotoTransferable(photo, null, null));
			assertTrue(photoPanel.getTransferHandler().importData(drop), "photo dropped on the day");
			((JButton) TestProgram.field(form, "okButton")).doClick();
			return null;
		});
		TestProgram.idle();
	}

	/** Clicks the first event of the all-events list; returns the day editor it opens. */
	static DayEventEditorForm clickFirstEvent(CalendarPageView pageView) throws Exception {
		TestProgram.onEdt(() -> {
			clickFirstEventRow(pageView);
			return null;
		});
		return dayEditor(pageView);
	}

	/** On the Swing thread: a click on the first row of the all-events list. */
	static void clickFirstEventRow(CalendarPageView pageView) throws Exception {
		AllEventsListForm list = TestProgram.field(pageView, "allEventsListForm");
		JPanel row = (JPanel) ((JPanel) TestProgram.field(list, "eventsPanel")).getComponent(0);
		// A click at 5,5, inside the first row's bounds.
		MouseEvent click = new MouseEvent(row, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1);
		for (MouseListener l : row.getMouseListeners())
			l.mouseClicked(click);
	}

	private static DayEventEditorForm dayEditor(CalendarPageView pageView) throws Exception {
		DayEventEditorGlassPane glassPane = TestProgram.field(pageView, "dayEventEditorGlassPane");
		// The day editor lives in a glass pane, so its visibility is the signal that the editor
		// opened.
		TestProgram.waitUntil("the day editor", () -> glassPane.isVisible());
		return TestProgram.field(glassPane, "form");
	}

	static int pixels(BufferedImage image, java.util.function.Predicate<Color> test) {
		// Counts the pixels that pass the test; getRGB returns packed ARGB, and new Color(int)
		// ignores the alpha byte.
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if (test.test(new Color(image.getRGB(x, y))))
					count++;
		return count;
	}

	/** The texts of the all-events list, top to bottom. */
	static List<String> eventsList(CalendarPageView pageView) throws Exception {
		// Null and empty texts are dropped, so the list holds only the words that are shown.
		return TestProgram.onEdt(() -> {
			AllEventsListForm list = TestProgram.field(pageView, "allEventsListForm");
			return fields(TestProgram.field(list, "eventsPanel"), JLabel.class).stream()
					.map(JLabel::getText).filter(t -> t != null && !t.isEmpty()).collect(Collectors.toList());
		});
	}

	static String month(int month) {
		return CalendarProject.getMonthDateString(new GregorianCalendar(2027, month, 1));
	}

	/** Every component of this type inside a container, in order. */
	static <T> List<T> fields(Container root, Class<T> type) {
		// Depth-first: a container's own match comes before its children's, following the order in
		// which components were added.
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(fields((Container) c, type));
		}
		return found;
	}

	static File photo(String name, Color color) throws Exception {
		BufferedImage image = new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// A diagonal gradient from the given colour to blue, so each photo can be told apart by
		// its hue in rendered pages.
		g.setPaint(new GradientPaint(0, 0, color, 1200, 800, Color.BLUE));
		g.fillRect(0, 0, 1200, 800);
		g.dispose();
		// Written to the system temp folder under the given name, so a second call with the same
		// name overwrites the file.
		File photo = new File(System.getProperty("java.io.tmpdir"), name);
		ImageIO.write(image, "jpg", photo);
		return photo;
	}
}
