/*
 * Holds the catalogue of remote TOC template projects as a singleton, filled either by download()
 * or by initFromCache(). download() needs TocProjectsConfig to be loaded first. A successful
 * download sorts the entries by name, caches the raw JSON and publishes the new list on the event
 * bus for later delivery on the Swing side. downloadTocProject() then fetches a chosen project's
 * zip into the cache directory under a version-tagged name, so each version is fetched once and
 * reused afterwards.
 */
package com.ixvitec.bookdesigner.tocbook;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;
import com.ixvitec.util.ProgressMonitor;
import com.ixvitec.util.Stopwatch;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class RemoteTocProjectsList {
	private static final Logger logger = Log.getLogger();
	public static final File TOC_PROJECTS_LIST_CACHE_FILE =
			new File(Application.TOC_PROJECTS_CACHE_DIRECTORY, "toc_projects_list.json");
	/**
	 * These two values are passed to the project download as its connection and read timeouts.
	 */
	private static final int CONNECTION_TIMEOUT = 20000;
	private static final int READ_TIMEOUT = 60000;

	public static class RemoteTocProjectInfo {
		private String name;
		private String desc;
		private int version;
		/**
		 * Path of the thumbnail relative to the repository URL, appended as is by getThumbnailURL.
		 */
		private String thumbnail;
		private String template_project_zip_file_name;
		private int template_project_zip_file_name_size_bytes;
		
		private RemoteTocProjectInfo() {}
		
		public String getName() {
			return name;
		}
		
		public String getDesc() {
			return desc;
		}
		
		public int getVersion() {
			return version;
		}
		
		public String getThumbnail() {
			return thumbnail;
		}
		public String getTemplate_project_zip_file_name() {
			return template_project_zip_file_name;
		}
		public int getTemplate_project_zip_file_name_size_bytes() {
			return template_project_zip_file_name_size_bytes;
		}
		/**
		 * Returns null when TocProjectsConfig is not loaded or the URL is malformed. For example,
		 * repo ".../repo/" plus thumbnail "img/a.png" gives ".../repo/img/a.png".
		 */
		public URL getThumbnailURL() {
			try {
				if (!TocProjectsConfig.isInitialized()) {
					return null;
				}
				return new URL(TocProjectsConfig.instance().getTocProjectsRepoUrl() + thumbnail);
			} catch (MalformedURLException e) {
				logger.error("MalformedURLException", e);
				return null;
			}
		}
		
		/**
		 * The cache name comes from the project name, not from the thumbnail field: project
		 * "Travel" gives "Travel-small.png".
		 */
		public String thumbnailFileName() {
			return name + "-small.png";
		}
		
		public File getThumbnailCacheFile() {
			return new File(Application.TOC_PROJECTS_CACHE_DIRECTORY, FilenameUtils.getName(thumbnailFileName()));
		}
	}
	
	private RemoteTocProjectInfo[] toc_projects_list;
	
	public RemoteTocProjectsList.RemoteTocProjectInfo[] getList() {
		return toc_projects_list;
	}
	
	private List<RemoteTocProjectInfo> filterList(String prefix) {
		List<RemoteTocProjectInfo> result = new ArrayList<RemoteTocProjectInfo>();
		for (RemoteTocProjectInfo remoteTocProjectInfo : toc_projects_list) {
			if (remoteTocProjectInfo.getName().startsWith(prefix)){
				result.add(remoteTocProjectInfo);
			}
		}
		return result;
	}
	
	@JsonSerializer.Exclude
	private static RemoteTocProjectsList instance;
	@JsonSerializer.Exclude
	private static boolean initializedFromCache;

	public synchronized static RemoteTocProjectsList instance() {
		return instance;
	}
	
	public synchronized static boolean isInitialized() {
		return instance != null;
	}
	
	public synchronized static boolean isInitializedFromCache() {
		return initializedFromCache;
	}
	
	/**
	 * Unlike the plugin list, a failed fetch does not fall back to the cache. When the config is
	 * not loaded or the fetch fails, it returns false and keeps any previous instance, so
	 * initFromCache() must be called separately to use the cache.
	 */
	public synchronized static boolean download() {
		if (TocProjectsConfig.isInitialized()) {
			logger.info("Downloading remote TOC projects list...");
	        Stopwatch sw = new Stopwatch();
	        String urlString = TocProjectsConfig.instance().getTocProjectListUrl();
	        String jsonString = downloadJsonFile(urlString);
			if (jsonString != null) {
				instance = (RemoteTocProjectsList) JsonSerializer.fromJSON(jsonString, RemoteTocProjectsList.class);
				if (instance != null) {
					initializedFromCache = false;
					Arrays.sort(instance.toc_projects_list, new Comparator<RemoteTocProjectInfo>() {
						@Override
						public int compare(RemoteTocProjectInfo o1, RemoteTocProjectInfo o2) {
							return o1.getName().compareTo(o2.getName());
						}
					});
					new File(Application.TOC_PROJECTS_CACHE_DIRECTORY).mkdirs();
					FileUtilities.writeStringToFile(jsonString, TOC_PROJECTS_LIST_CACHE_FILE);
					logger.info("... remote TOC projects list successfully downloaded in " + sw.toString());
					// Published after the cache write, and only when parsing produced a list.
					EventBusService.instance().publishLaterToSwing(instance);
					return true;
				}
			} else {
				logger.error("Failed downloading remote TOC projects list");
			}
		}
		return false;
	}
	
	public synchronized static boolean initFromCache() {
		logger.info("TocProjectsConfig not initialized, trying to load from cached TOC projects list");
		if (TOC_PROJECTS_LIST_CACHE_FILE.exists()) {
			String jsonString = FileUtilities.readFileToString(TOC_PROJECTS_LIST_CACHE_FILE);
            if (jsonString != null) {
				instance = (RemoteTocProjectsList) JsonSerializer.fromJSON(jsonString, RemoteTocProjectsList.class);
				if (instance != null) {
					initializedFromCache = true;
					logger.info("Loaded TOC projects list from cache file");
					return true;
				}
            } else {
				logger.info("Cached TOC projects list does not exist...");
            }
        }
		return false;
	}
	

    private static String downloadJsonFile(String urlString) {
        try {
			return FileUtilities.downloadFileToString(new URL(urlString));
		} catch (MalformedURLException e) {
			logger.error("", e);
			return null;
		}
    }

	/**
	 * Returns true at once if the versioned local file already exists, without needing
	 * TocProjectsConfig. Otherwise it downloads repo URL + zip file name straight into that file
	 * and reports progress to the monitor. Returns false on a failed download, a malformed URL or
	 * a config that is not loaded.
	 */
	public static boolean downloadTocProject(RemoteTocProjectInfo projectInfo, ProgressMonitor progressMonitor) {
		String fileName = projectInfo.getTemplate_project_zip_file_name();
		logger.info("Downloading remote TOC project: " + fileName + " ...");
        Stopwatch sw = new Stopwatch();
		File localeTemplateFile = getLocaleTemplateFile(projectInfo);
			if (localeTemplateFile.exists()) {
				return true;
			}
			if (TocProjectsConfig.isInitialized()) {
				try {
					if (!FileUtilities.downloadFile(
							new URL(TocProjectsConfig.instance().getTocProjectsRepoUrl()
								+ fileName), localeTemplateFile, CONNECTION_TIMEOUT, READ_TIMEOUT, progressMonitor, 0x40000L)) {
						logger.info("...error during download of remote TOC project: " + fileName);
						return false;
					} else {
						logger.info("...remote TOC project: " + fileName
								+ " downloaded in " + sw.toString());
						return true;
					}
				} catch (MalformedURLException e) {
					logger.error("...error downloading TOC project: " + fileName, e);
					return false;
				}
			} else {
				logger.debug("TocProjectsConfig not initialized...");
			}
			return false;
	}

	/**
	 * Appends the version to the zip name, e.g. "tpl.zip" at version 3 becomes "tpl.zip_v3". A new
	 * version on the server therefore maps to a new local file while older ones stay. getName
	 * drops any directory part of the name.
	 */
	public static File getLocaleTemplateFile(RemoteTocProjectInfo projectInfo) {
		String fileName = projectInfo.getTemplate_project_zip_file_name();
		return new File(Application.TOC_PROJECTS_CACHE_DIRECTORY, FilenameUtils.getName(fileName + "_v" + projectInfo.getVersion()));
	}
	
}
