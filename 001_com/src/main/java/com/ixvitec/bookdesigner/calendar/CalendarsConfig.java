/*
 * Holds the remote calendar settings: the URLs of the calendar list, the public-holiday list and
 * the repository that thumbnails and project zips are fetched from. download() reads a JSON
 * document from the URL given by RemoteConfig and deserializes it into the single static instance.
 * It then fills in the mode and language placeholders. RemoteConfig must be initialized first.
 * Until a download yields an object, instance() returns null and isInitialized() is false.
 */
package com.ixvitec.bookdesigner.calendar;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.RemoteConfig;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;
import com.ixvitec.util.Stopwatch;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class CalendarsConfig {

    private static final Logger logger = Log.getLogger();

    private String calendars_list_url;
    private String public_holidays_list_url;
    private String calendars_repo_url;    
    
    
    public String getCalendarsListUrl() {
        return calendars_list_url;
    }

    public String getPublicHolidaysListUrl() {
        return public_holidays_list_url;
    }

    public String getCalendarsRepoUrl() {
        return calendars_repo_url;
    }



    /**
     * Excluded from JSON so the static singleton is not read or written as configuration data.
     */
    @JsonSerializer.Exclude
    private static CalendarsConfig instance;

    
    public static synchronized CalendarsConfig instance() {
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    /**
     * Leaves instance untouched and returns false when RemoteConfig is not ready. A true result
     * only means the URL was well formed and the download call returned; whether a config exists
     * shows in isInitialized().
     */
    public static synchronized boolean download() {
        logger.info("Downloading remote Calendars config file...");
        if(RemoteConfig.isInitialized()){
            Stopwatch sw = new Stopwatch();
            String urlString = RemoteConfig.instance().getCalendarsConfigUrl();
            try {
                URL u = new URL(urlString);
                String str = FileUtilities.downloadFileToString(u);

                // The new instance replaces any earlier one, even when deserialization gives null.
                instance = (CalendarsConfig) JsonSerializer.fromJSON(str, CalendarsConfig.class);
                if(instance!=null){
                    instance.init();
                }
                logger.info("... remote Calendars config file successfully downloaded in " + sw.toString());
                return true;

            } catch (MalformedURLException e) {
                logger.error("", e);
                logger.error("Error downloading remote calendar projects config file");
                return false;
            }
        }
        return false;
    }


    /**
     * The list URL gets both placeholders, and the holidays URL gets only the language. For
     * example, ".../__MODE__/list___LL__.json" in dev mode with language "de" becomes
     * ".../dev/list_de.json". The repository URL is left as is.
     */
    private void init() {
        if(calendars_list_url!=null){
            String modeString = Application.CALENDARS_DEV_MODE?"dev":"prod";
            calendars_list_url = calendars_list_url.replace("__MODE__", modeString).replace("__LL__", Application.getLanguage());
        }
        if(public_holidays_list_url!=null){
            public_holidays_list_url = public_holidays_list_url.replace("__LL__", Application.getLanguage());
        }
    }

}
