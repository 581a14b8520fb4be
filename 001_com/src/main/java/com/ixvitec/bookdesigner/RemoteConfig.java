/*
 * Holds the URLs of the plugin, TOC project, cover and calendar config files, read from a JSON
 * file downloaded at startup. download fetches the text, deserializes it into a new shared
 * instance and rewrites each URL's "__VVV__" placeholder; callers read the result through
 * instance() and isInitialized(). Until a download succeeds, instance() returns null.
 */
package com.ixvitec.bookdesigner;

import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;
import com.ixvitec.util.Stopwatch;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class RemoteConfig {

	private static final Logger logger = Log.getLogger();
	
	// Fields
	private String plugins_config_url;
	private String toc_projects_config_url;
	private String covers_config_url;
	private String calendars_config_url;
	
	public String getPluginsConfigUrl() {
		return plugins_config_url;
	}
	
	public String getTocProjectsConfigUrl() {
		return toc_projects_config_url;
	}
	
	public String getCoversConfigUrl() {
		return covers_config_url;
	}
	
	public String getCalendarsConfigUrl() {
		return calendars_config_url;
	}
	
	/**
	 * Excluded so the static singleton is never part of the JSON mapping.
	 */
	@JsonSerializer.Exclude
	private static RemoteConfig instance;
	
	public static synchronized RemoteConfig instance() {
		return instance;
	}
	
	public static synchronized boolean isInitialized() {
		return instance != null;
	}

	

	/**
	 * Synchronized with instance() and isInitialized(), so readers never see a half-built object;
	 * each call replaces the previous instance.
	 */
	public static synchronized void download(String urlString) {
		try {		
			logger.info("Downloading remote config file...");
			Stopwatch sw = new Stopwatch();
			
			URL u = new URL(urlString);

			String str = FileUtilities.downloadFileToString(u);
			// If parsing yields null, instance becomes null and isInitialized() returns false.
			instance = (RemoteConfig) JsonSerializer.fromJSON(str, RemoteConfig.class);
			if (instance != null) {
				instance.init();
			}
			
			logger.info("... remote config file successfully downloaded in " + sw.toString());

		} catch (MalformedURLException e) {
			// Only a malformed URL is caught here; the previous instance was not replaced in that
			// case.
			logger.error("", e);
			logger.error("Error downloading remote config file");
		}
	}
	
	/**
	 * Each non-null URL has "__VVV__" replaced, so "x/__VVV__/y" becomes "x/900/y"; null URLs stay
	 * null.
	 */
	private void init() {

		if (plugins_config_url != null) {
			plugins_config_url = plugins_config_url.replace("__VVV__", Integer.toString(900));
		}
		
		if (toc_projects_config_url != null) {
			toc_projects_config_url = toc_projects_config_url.replace("__VVV__", Integer.toString(900));
		}
		
		if (covers_config_url != null) {
			covers_config_url = covers_config_url.replace("__VVV__", Integer.toString(900));
		}
		
		if (calendars_config_url != null) {
			calendars_config_url = calendars_config_url.replace("__VVV__", Integer.toString(900));
		}
		
	}
}
