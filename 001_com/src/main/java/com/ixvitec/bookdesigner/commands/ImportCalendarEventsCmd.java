package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.util.ImageManager;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Log;
import com.ixvitec.util.ProgressBarMonitor;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Command to import user events and day photos from a source calendar into this book
 * (destination calendar).
 */
public class ImportCalendarEventsCmd extends AbstractCommand
{
	private static final Logger logger = Log.getLogger();

	/**
	 * Instance of the main window to command
	 */
	private MainWindow mainWindow;

	/**
	 * Instance of the source calendar project from which to copy calendar data
	 */
	private CalendarProject sourceCalendarProject;

	/**
	 * Instance of the book that has the destination calendar project
	 */
	private Project destinationProject;

	/**
	 * Instance of the destination calendar project which is to have all the required data copied
	 * from the source project
	 */
	private CalendarProject destinationCalendarProject;

	/**
	 * Folder that source photo filenames are resolved against when copying day photos.
	 */
	private File sourceProjectPhotoProxyFolder;

	/**
	 * Days to import from the source calendar. makeDateInsideDestinationCalendar changes the
	 * Calendar it is given, so an entry whose photo was imported ends up in the destination year.
	 */
	private List<Calendar> datesList;

	/**
	 * May be null; progress is then not reported.
	 */
	private ProgressBarMonitor progressMonitor;

	String name;

	/**
	 * Constructor
	 * 
	 * @param mw
	 *            Instance of the main window to command
	 */
	public ImportCalendarEventsCmd(MainWindow mw, Project destinationProject,
			CalendarProject sourceCalendarProject, File sourceProjectPhotoProxyFolder,
			List<Calendar> datesList, ProgressBarMonitor progressMonitor)
	{
		super();

		// Set the main window that the command is to work on.
		// ------------------------------------------------------------------------------------------------
		this.mainWindow = mw;

		// Set the source calendar project that the command is to work on.
		// ------------------------------------------------------------------------------------------------
		this.sourceCalendarProject = sourceCalendarProject;

		// Set the destination calendar project that the command is to work on.
		// ------------------------------------------------------------------------------------------------
		this.destinationProject = destinationProject;
		// Taken once here; all lookups and additions go to this calendar project.
		this.destinationCalendarProject = destinationProject.getCalendarProject();

		this.sourceProjectPhotoProxyFolder = sourceProjectPhotoProxyFolder;

		this.datesList = datesList;

		this.progressMonitor = progressMonitor;

		// Invoke this command.
		// ------------------------------------------------------------------------------------------------
		manager.invokeCommand(this);
	}

	/**
	 * Copy the selected events from the source calendar to the destination calendar and update UI
	 */
	public EnumUndoHistoryCmd doIt()
	{
		// Will count how many days we've processed
		// ------------------------------------------------------------------------------------------------
		int progressCount = 0;
		int progressLastTenth = 0;
		int progressMax = 0;

		// If a progress monitor has been supplied then start it.
		// ------------------------------------------------------------------------------------------------
		if (progressMonitor != null)
		{
			progressMonitor.start(""); // Sets the message for the progress bar.
			// Get the progress maximum value.
			progressMax = progressMonitor.getMaximum();
		} // if (progressMonitor != null)

		// Copy the selected events from the source calendar project to the destination calendar.
		// ------------------------------------------------------------------------------------------------
		for (final Calendar day : datesList)
		{
			List<CalendarProject.Event> userEventsListToImport = sourceCalendarProject.getUserEventsForDate(day);

			// getUserEventsForDate must return a list, possibly empty; null would throw here.
			if (userEventsListToImport.size() > 0)
			{
				for (final CalendarProject.Event userEventToImport : userEventsListToImport)
				{
					// The destination date follows the year rule in
					// makeDateInsideDestinationCalendar.
					Calendar destinationDate = makeDateInsideDestinationCalendar(userEventToImport.getDate());

					List<CalendarProject.Event> destinationUserEvents = destinationCalendarProject
							.getUserEventsForDate(destinationDate);
					// Look for an event with the same display name on the destination date.
					Object foundDestinationEvent = CollectionUtils.find(destinationUserEvents,
							new Predicate()
							{
								public boolean evaluate(Object object)
								{
									CalendarProject.Event other = ((CalendarProject.Event) object);
									// An event without a display name never matches, so it is
									// always added. Otherwise any destination event with an equal
									// name on that date blocks the import.
									return userEventToImport.display_name != null
											&& userEventToImport.display_name.equals(other.display_name);
								}
							});
					// Add if not exists.
					if (foundDestinationEvent == null)
					{
						// The source event object itself is re-dated before it is handed to the
						// destination.
						userEventToImport.setDate(destinationDate);
						destinationCalendarProject.addUserEvent(userEventToImport);
					}
				}
			}

			// If the source has a photo for this day & no photo is already set for this day
			// then copy this photo and put its filename in the CalendarProject.
			// ------------------------------------------------------------------------------------------------
			String sourcePhotoFilenameForDate = sourceCalendarProject.getPhotoFilenameForDate(day);
			// An existing destination photo for the day is never replaced.
			if (sourcePhotoFilenameForDate != null
					&& destinationCalendarProject.getPhotoFilenameForDate(makeDateInsideDestinationCalendar((Calendar) day.clone())) == null)
			{
				// Get the source and destination photo files.
				// ------------------------------------------------------------------------------------------------
				String destinationProjectProxyDir = Utilities.getProjectProxyDir(destinationProject.getName());
				File sourcePhotoFile = FileUtils.getFile(sourceProjectPhotoProxyFolder,
						new String[] { sourcePhotoFilenameForDate });
				File destinationPhotoFile = FileUtils.getFile(new String[] { destinationProjectProxyDir,
						sourcePhotoFilenameForDate });

				// A file of the same name already in the destination proxy folder is reused, not
				// overwritten. The day still gets the filename below.
				boolean photoCopyFailed = false;
				if (!destinationPhotoFile.exists())
				{
					// If destination file does not exist then copy it
					try
					{
						FileUtils.copyFile(sourcePhotoFile, destinationPhotoFile);

						ImageManager.loadImage(destinationPhotoFile, destinationPhotoFile.getParentFile());
						ImageManager.loadMediumImage(destinationPhotoFile, destinationPhotoFile.getParentFile(), null,
								ImageManager.MEDIUM_THUMBNAIL_WIDTH, ImageManager.MEDIUM_THUMBNAIL_HEIGHT);
						destinationProject.getPhotoTray().add(destinationProject.getName(),
								destinationPhotoFile.getName());
						// If this project is displayed in the UI - update photoTray viewer with added photo
						if (mainWindow.getCurrentBook() == destinationProject.getBaseBook())
						{
							// The photo tray viewer is only updated when the destination project's
							// book is the one shown.
							mainWindow.getPhotoTray().append(destinationPhotoFile);
							mainWindow.goToPhotoTrayLastTab();
						}
					}
					catch (IOException e)
					{
						// A failed copy is logged; the photo is not loaded, added to the photo
						// tray or assigned to the day.
						logger.error("Error copying event photo to destination photo tray:"
								+ sourcePhotoFile + " " + destinationPhotoFile, e);
						photoCopyFailed = true;
					}
				}
				else
				{
					logger
							.debug("Skip importing event photo file name already in destination photo tray: "
									+ sourcePhotoFilenameForDate);
				}

				// This moves the list's own Calendar into the destination year, so it must come
				// after the source photo lookup on day.
				if (!photoCopyFailed)
				{
					Calendar date = makeDateInsideDestinationCalendar(day);
					destinationCalendarProject.setPhotoFilenameForDate(date, sourcePhotoFilenameForDate);
				}
			} // if (photo filename from another project)

			// Update the progress monitor with the next progress count.
			// ------------------------------------------------------------------------------------------------
			if (progressMonitor != null)
			{
				// Passes the number of days done before this one, starting at 0.
				progressMonitor.setCurrent("", progressCount++);
			}

		}

		// Tell the progress monitor that it can stop as processing has been completed.
		// ------------------------------------------------------------------------------------------------
		if (progressMonitor != null)
		{
			progressMonitor.stop(""); // Sets the message for the progress bar.
		} // if (progressMonitor != null)

		// Send a calendarProject changed event.
		mainWindow.calendarProjectChanged(destinationCalendarProject);

		// Kept out of the undo history; undoIt does nothing.
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	/**
	 * Moves the passed date into the year of the destination calendar's start date, or into the
	 * following year if the date then does not fall inside the destination calendar.<br>
	 * The passed date is modified and returned.
	 * 
	 * @param date
	 *            the date to move
	 * @return the modified date
	 */
	private Calendar makeDateInsideDestinationCalendar(Calendar date)
	{
		// A date is moved into start year Y of the destination calendar, keeping day and month. If
		// that falls outside the destination calendar, it becomes year Y+1 with no further check.
		date.set(Calendar.YEAR, destinationCalendarProject.getStartDate().get(Calendar.YEAR));
		if (!destinationCalendarProject.isDateInMyCalendar(date))
			date.set(Calendar.YEAR, destinationCalendarProject.getStartDate().get(Calendar.YEAR)+1);
		return date;
	}

	/**
	 * No undo action is performed.
	 */
	public boolean undoIt()
	{
		return false;
	}

}
