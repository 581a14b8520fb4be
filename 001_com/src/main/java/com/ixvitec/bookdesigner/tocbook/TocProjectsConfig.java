/*
 * Downloads the TOC projects configuration from the URL held by RemoteConfig, so RemoteConfig must
 * be loaded first. The result is kept as a singleton whose list and repository URLs
 * RemoteTocProjectsList reads. After parsing, init() fills in placeholders in the list URL.
 */
package com.ixvitec.bookdesigner.tocbook;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.RemoteConfig;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;
import com.ixvitec.util.Stopwatch;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class TocProjectsConfig {
	private static final Logger logger = Log.getLogger();

	private String toc_projects_list_url;
	private String toc_projects_repo_url;

	public String getTocProjectListUrl() {
		return toc_projects_list_url;
	}

	public String getTocProjectsRepoUrl() {
		return toc_projects_repo_url;
	}

    @JsonSerializer.Exclude
	private static TocProjectsConfig instance;
	
	public synchronized static TocProjectsConfig instance() {
		return instance;
	}
	
	public synchronized static boolean isInitialized() {
		return instance != null;
	}	
	
	/**
	 * Returns false when RemoteConfig is not loaded or the URL is malformed. Otherwise it returns
	 * true and replaces instance with whatever the parse produced.
	 */
	public synchronized static boolean download() {
		logger.info("Downloading remote TOC projects config file...");
		if (RemoteConfig.isInitialized()) {
			Stopwatch sw = new Stopwatch();
			String urlString = RemoteConfig.instance().getTocProjectsConfigUrl();
			try {
				URL url = new URL(urlString);
				String jsonString = FileUtilities.downloadFileToString(url);
				instance = (TocProjectsConfig) JsonSerializer.fromJSON(jsonString, TocProjectsConfig.class);
				if (instance != null) {
					instance.init();
				}
				logger.info("... remote TOC projects config file successfully downloaded in " + sw.toString());
				return true;
			} catch (MalformedURLException e) {
				logger.error("", e);
				logger.error("Error downloading remote TOC projects config file");
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Replaces "__MODE__" with "dev" or "prod" and "__LL__" with the application language. For
	 * example, ".../__MODE__/__LL__/list.json" in prod mode with language "fr" gives
	 * ".../prod/fr/list.json". The repo URL is not changed.
	 */
	private void init() {
		if (toc_projects_list_url != null) {
			// substitute dev/prod
			String modeString = Application.TOC_PROJECTS_DEV_MODE ? "dev" : "prod";
			toc_projects_list_url = toc_projects_list_url.replace("__MODE__", modeString).replace("__LL__", Application.getLanguage());
		}
	}

}
