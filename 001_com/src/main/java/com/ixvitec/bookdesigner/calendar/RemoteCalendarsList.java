/*
 * Downloads and caches the catalogue of remote calendar projects and the public-holiday list, and
 * downloads single project zips into the calendars cache directory. download() needs
 * CalendarsConfig. It fetches the list JSON, deserializes it into the static instance and writes
 * the raw JSON to the cache file. It then fetches the holidays and publishes the instance on the
 * event bus. Every failure on that path ends in initFromCache(), which rebuilds the list from the
 * cache file. Thumbnail and zip file names pass through cacheFile, which rejects names that
 * resolve outside the cache directory.
 */
package com.ixvitec.bookdesigner.calendar;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;
import com.ixvitec.util.ProgressMonitor;
import com.ixvitec.util.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * the list of all the available calendar projects.<br>
 * there is also a list of the public holidays for the current language<br>
 * the projects list is cached to a file in the calendars cache directory
 */
public class RemoteCalendarsList {

    private static final Logger logger = Log.getLogger();

    public static final File CALENDARS_LIST_CACHE_FILE = new File(Application.CALENDARS_CACHE_DIRECTORY, "calendars_list.json");
    public static final File CALENDAR_HOLIDAYS_CACHE_FILE = new File(Application.CALENDARS_CACHE_DIRECTORY, "holidays_list.json");

    /**
     * These values are passed to FileUtilities.downloadFile as the connection and read timeouts
     * for project zips only; the JSON downloads don't use them.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * One catalogue entry. The private constructor keeps other classes from creating entries;
     * values come from deserializing the list JSON.
     */
    public static class RemoteCalendarInfo {
        // the version of the zip file, part of the local cache file name
        private int version;

        private String thumbnail;

        // the url (relative) to the zip file.
        private String calendar_project_zip_file_name;
        private int calendar_project_zip_size_bytes;
        private String name;
        private String description;

        private String[] preview_image_url_list;

        private RemoteCalendarInfo() {

        }

        public int getVersion() {
            return version;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getCalendar_project_zip_file_name() {
            return calendar_project_zip_file_name;
        }

        public int getCalendar_project_zip_size_bytes() {
            return calendar_project_zip_size_bytes;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String[] getPreview_image_url_list() {
            return preview_image_url_list;
        }
        
        public URL getThumbnailURL(){
            try {
                if(!CalendarsConfig.isInitialized()){
                    return null;
                }
                return new URL(CalendarsConfig.instance().getCalendarsRepoUrl() + thumbnail);
            } catch (MalformedURLException e) {
                logger.error("MalformedURLException", e);
                return null;
            }
        }

        public File getThumbnailCacheFile(){
            return cacheFile(thumbnail);
        }
    }

    public RemoteCalendarInfo[] getList() {
        return calendars_list;
    }

    /**
     * Filled from the JSON key of the same name; the field stays null if the JSON has no such key.
     */
    private RemoteCalendarInfo[] calendars_list;

    /**
     * a list of the public holidays
     */

    public static class PublicHolidaysList {
        public ArrayList<CalendarProject.Event> public_event_list;
    }

    private PublicHolidaysList publicHolidaysList;

    /**
     * Returns null while no holidays object is attached to this instance.
     */
    public ArrayList<CalendarProject.Event> getPublicHolidaysList() {
        if (publicHolidaysList != null) {
            return publicHolidaysList.public_event_list;
        }
        return null;
    }

    @JsonSerializer.Exclude
    private static RemoteCalendarsList instance;

    /**
     * True when the current instance was built from the cache file rather than a fresh download.
     * download() resets it to false.
     */
    @JsonSerializer.Exclude
    private static boolean initializedFromCache;
    
    public static synchronized RemoteCalendarsList instance() {
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized boolean isInitializedFromCache() {
        return initializedFromCache;
    }

    public static synchronized boolean download() {

        if (CalendarsConfig.isInitialized()) {
            logger.info("Downloading remote calendars projects list...");

            Stopwatch sw = new Stopwatch();
            String urlString = CalendarsConfig.instance().getCalendarsListUrl();
            // downloadJsonFile gives null for a malformed URL, which counts as a failed download.
            String jsonString = downloadJsonFile(urlString);

            if (jsonString != null) {
                instance = (RemoteCalendarsList) JsonSerializer.fromJSON(jsonString, RemoteCalendarsList.class);
                if (instance != null) {
                    initializedFromCache = false;

                    // The directory is created before writing so the first run can cache. The
                    // cache is written before the holidays step, so a later fallback reloads this
                    // same list.
                    new File(Application.CALENDARS_CACHE_DIRECTORY).mkdirs();
                    FileUtilities.writeStringToFile(jsonString, CALENDARS_LIST_CACHE_FILE);
                    logger.info("... remote calendars projects list successfully downloaded in " + sw.toString());

                    // now that we have the projects list, also fetch the public holidays list

                    String publicHolidaysListUrl = CalendarsConfig.instance().getPublicHolidaysListUrl();
                    jsonString = downloadJsonFile(publicHolidaysListUrl);

                    if (jsonString != null) {
                        instance.publicHolidaysList = (PublicHolidaysList) JsonSerializer.fromJSON(jsonString, PublicHolidaysList.class);
                        if (instance.publicHolidaysList != null) {
                            // Only this fully successful path publishes the instance, through
                            // publishLaterToSwing, and returns true.
                            EventBusService.instance().publishLaterToSwing(instance);
                            return true;
                        } else {
                            logger.error("Failed downloading remote calendars public holidays projects list! Initializing from cache...");
                        }
                    }
                }
            }else{
                logger.error("Failed downloading remote calendars projects list! Initializing from cache...");    
            }

        } else {
            logger.error("CalendarsConfig is not initiliazed! Initializing from cache...");
        }
        
        // Reached from every failure above, including a failed holidays step after the list was
        // accepted. It then replaces the downloaded instance with the cached copy, and download()
        // returns false whatever initFromCache returns.
        initFromCache();
        return false;
    }

    /**
     * Returns false when the file is missing, reads as null or parses to null. In those cases
     * instance and initializedFromCache keep their earlier values.
     */
    public static synchronized boolean initFromCache() {
        logger.info("RemoteCalendarsList not initialized, trying to load from cached calendars projects list");
        if (CALENDARS_LIST_CACHE_FILE.exists()) {
            String jsonString = FileUtilities.readFileToString(CALENDARS_LIST_CACHE_FILE);
            if (jsonString != null) {
                instance = (RemoteCalendarsList) JsonSerializer.fromJSON(jsonString, RemoteCalendarsList.class);
                if (instance != null) {
                    initializedFromCache = true;
                    logger.info("Loaded calendars projects list from cache file");
                    return true;
                }
            } else {
                logger.info("Cached calendars projects list does not exist...");
            }
        }
        return false;
    }

    private static String downloadJsonFile(String urlString) {
        try {
            URL u = new URL(urlString);
            return FileUtilities.downloadFileToString(u);

        } catch (MalformedURLException e) {
            logger.error("", e);
            return null;
        }
    }

    /**
     * Downloads a calendar template from the remote server.
     * 
     * @param remoteCalendarInfo
     * @param progressMonitor
     * @return true if downloaded successfully, false otherwise
     */
    public static boolean downloadCalendar(RemoteCalendarInfo remoteCalendarInfo, ProgressMonitor progressMonitor) {

        String fileName = remoteCalendarInfo.getCalendar_project_zip_file_name();

        logger.info("Downloading remote calendar project: " + fileName + " ...");

        Stopwatch sw = new Stopwatch();

        // The local name is the zip name plus "_v" and the version, so a new version gets its own
        // file. For example, "winter.zip" at version 3 becomes "winter.zip_v3".
        File localeTemplateZipFile = getLocaleTemplateZipFile(remoteCalendarInfo);
        if (localeTemplateZipFile == null) {
            logger.error("...invalid file name for calendar project: " + fileName);
            return false;
        }

        if (CalendarsConfig.isInitialized()) {

	    try {
		// The URL is the repository URL plus the relative zip name. The last argument, 256L << 10,
		// equals 262144. A false result from downloadFile ends the method with false.
		if (!FileUtilities.downloadFile(new URL(CalendarsConfig.instance().getCalendarsRepoUrl() + fileName), localeTemplateZipFile, CONNECTION_TIMEOUT, READ_TIMEOUT, progressMonitor,
		        256L << 10)) {
		    logger.info("...error during download of remote calendar project: " + fileName);
		    return false;
		}
		logger.info("...remote calendar project: " + fileName + " downloaded in " + sw.toString());
		return true;

	    } catch (MalformedURLException e) {
		logger.error("...error downloading calendar project: " + fileName, e);
		return false;
	    }
	}

	// Reached only when CalendarsConfig is not initialized, and logged at debug level.
	logger.debug("RemoteCalendarsList not initialized...");
	return false;
    }

    public static File getLocaleTemplateZipFile(RemoteCalendarInfo projectInfo) {
	return cacheFile(projectInfo.getCalendar_project_zip_file_name() + "_v" + projectInfo.getVersion());
    }

    /**
     * Canonical paths resolve ".." segments, so a name like "../x" lands outside the directory and
     * yields null. The prefix always ends in a separator, so a sibling directory whose name merely
     * starts with the cache directory's name also fails the check. Callers get null both for
     * rejected names and when a path can't be resolved.
     */
    private static File cacheFile(String name) {
	File file = new File(Application.CALENDARS_CACHE_DIRECTORY, name);
	try {
	    String basePath = new File(Application.CALENDARS_CACHE_DIRECTORY, ".").getCanonicalPath();
	    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	    if (!file.getCanonicalPath().startsWith(prefix)) {
		logger.error("File name outside of calendars cache directory: " + name);
		return null;
	    }
	} catch (IOException e) {
	    logger.error("Cannot resolve cache file: " + name, e);
	    return null;
	}
	return file;
    }

}
