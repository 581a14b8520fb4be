package com.ixvitec.bookdesigner.covers;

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

import org.apache.log4j.Logger;

public class RemoteCoversList {

	private static final Logger logger = Log.getLogger();

	// where to save the cover projects list (can be loaded from cache)
	public final static File COVERS_LIST_CACHE_FILE = new File(Application.COVERS_CACHE_DIRECTORY, "covers_list.json");

	// network timeouts
	private final static int CONNECTION_TIMEOUT  = 20000; // 20 seconds
	private final static int READ_TIMEOUT = 60000; // 60 seconds

	/*********************************** CONTENTS OF THE DOWNLOADED JSON ***********************************/

	public static class RemoteCoverInfo {
		private int version;
		private String thumbnail;
		private String cover_project_zip_file_name;
		private int cover_project_zip_size_bytes;
		private RemoteCoverInfo() {}
		public int getVersion() {
			return version;
		}
		public String getThumbnail() {
			return thumbnail;
		}
		public String getCover_project_zip_file_name() {
			return cover_project_zip_file_name;
		}
		public int getCover_project_zip_size_bytes() {
			return cover_project_zip_size_bytes;
		}

		public URL getThumbnailURL() {
			try {
				if(!CoversConfig.isInitialized())
					return null;
				// Null until CoversConfig is initialized. The thumbnail name is appended to the
				// repository URL as is.
				return new URL(CoversConfig.instance().getCoversRepoUrl() + thumbnail);
			} catch (MalformedURLException e) {
				logger.error("MalformedURLException", e);
				return null;
			}
		}

		public File getThumbnailCacheFile() {
			// Null if the thumbnail name escapes the covers cache directory.
			return cacheFile(thumbnail);
		}
	}

	private RemoteCoverInfo[] covers_list;
	public RemoteCoverInfo[] getList() {
		return covers_list;
	}

	/****************************************************************************/
	// singleton
	@JsonSerializer.Exclude
	private static RemoteCoversList instance;
	/**
	 * This takes the same class lock as download(), so it blocks for the whole network fetch.
	 */
	public static synchronized RemoteCoversList instance() {
		return instance;
	}
	public static synchronized boolean isInitialized() {
		return instance!=null;
	}
	// initialized from cache
	@JsonSerializer.Exclude
	private static boolean initializedFromCache = false;
	public static synchronized boolean isInitializedFromCache() {
		return initializedFromCache;
	}

	/****************************************************************************/
	// reads remote covers list (intended to be run on background thread)
	public static synchronized boolean download() {
		if(CoversConfig.isInitialized()) {
			logger.info("Downloading remote covers projects list...");
			Stopwatch sw = new Stopwatch();
			String urlString = CoversConfig.instance().getCoversListUrl();
			String jsonString = downloadJsonFile(urlString);
			// null on network error
			if(jsonString!=null) {
				// The instance is replaced before the null check, so a parse failure leaves
				// isInitialized() reporting false.
				instance = (RemoteCoversList) JsonSerializer.fromJSON(jsonString, RemoteCoversList.class);
				// null on failed deserialization
				if(instance!=null) {
					initializedFromCache = false;
					//covers cache directory
					new File(Application.COVERS_CACHE_DIRECTORY).mkdirs();
					// store on the local disk, as a cache for later retrieval
					FileUtilities.writeStringToFile(jsonString, COVERS_LIST_CACHE_FILE);
					logger.info("... remote covers projects list successfully downloaded in " + sw.toString());
					// send to subscribers (in EDT thread)
					EventBusService.instance().publishLaterToSwing(RemoteCoversList.instance());
					return true;
				}
			}
			// network error...
			else {
				logger.error("Failed downloading remote covers projects list! Initializing from cache...");
				initFromCache();
			}
		}
		else
			initFromCache();
		// False is also returned after a successful load from cache; callers should check
		// isInitialized() to tell the cases apart.
		return false;
	}

	/****************************************************************************/
	// try to init from cache assuming the list might not be updated
	// normally should be used only if download() fails (network error)
	public static synchronized boolean initFromCache() {
		logger.info("RemoteCoversList not initialized, trying to load from cached covers projects list");
		if(COVERS_LIST_CACHE_FILE.exists()) {
			String jsonString = FileUtilities.readFileToString(COVERS_LIST_CACHE_FILE);
			if(jsonString != null) {
				// The cached copy is parsed the same way, so a stale or damaged file leaves the
				// instance null.
				instance = (RemoteCoversList) JsonSerializer.fromJSON(jsonString, RemoteCoversList.class);
				if(instance!=null) {
					initializedFromCache = true;
					logger.info("Loaded covers projects list from cache file");
					return true;
				}
			}
		}
		else
			logger.info("Cached covers projects list does not exist...");
		return false;
	}

	/****************************************************************************/
	// helper downloading method
	private static String downloadJsonFile(String urlString)
	{
		try {

			return FileUtilities.downloadFileToString(new URL(urlString));

		} catch (MalformedURLException e) {
			logger.error("", e);
			return null;
		}
	}

	/****************************************************************************/
	// download a cover (blocking!)
	public static boolean downloadCover(RemoteCoverInfo remoteCoverInfo, ProgressMonitor progressMonitor) {
		String fileName = remoteCoverInfo.getCover_project_zip_file_name();
		logger.info("Downloading remote cover project: " + fileName + " ...");
		Stopwatch sw = new Stopwatch();

		File localeTemplateZipFile = getLocaleTemplateZipFile(remoteCoverInfo);
		// Null means the name resolved outside the covers cache directory.
		if(localeTemplateZipFile == null) {
			logger.error("...invalid cover project file name: " + fileName);
			return false;
		}

		// if the file exists locally, there's no need to download it
		if(localeTemplateZipFile.exists()) {
			// TODO Cover: a sanity check that the file is right (zip format, and with the cover.json)
			return true;
		}

		// Note: we actually download a zip file
		if(CoversConfig.isInitialized()) {
			// Any existing file with the versioned name counts as already downloaded, so a partial
			// or corrupt file is never fetched again.
			try {
				// The timeouts are in milliseconds: 20 s to connect and 60 s per read.
				if(!FileUtilities.downloadFile(new URL(CoversConfig.instance().getCoversRepoUrl() + fileName), localeTemplateZipFile, CONNECTION_TIMEOUT, READ_TIMEOUT, progressMonitor, 256*1024L)) {
					logger.info("...error during download of remote cover project: " + fileName);
					return false;
				}
				else {
					logger.info("...remote cover project: " + fileName + " downloaded in " + sw.toString());
					return true;
				}
			} catch (MalformedURLException e) {
				logger.error("...error downloading cover project: " + fileName, e);
				return false;
			}
		}
		else
			logger.debug("RemoteCoversList not initialized...");

		return false;
	}

	// helper method to get the standard name and location of where a cover project is cached locally
	public static File getLocaleTemplateZipFile(RemoteCoverInfo projectInfo) {
		// The version is part of the local name, so a new version gets a new file instead of
		// reusing the old zip; "a.zip" at version 3 is cached as "a.zip_v3".
		return cacheFile(projectInfo.getCover_project_zip_file_name() + "_v" + projectInfo.getVersion());
	}

	// resolves a name inside the covers cache directory, null if it points outside of it
	private static File cacheFile(String name) {
		File file = new File(Application.COVERS_CACHE_DIRECTORY, name);
		try {
			String basePath = new File(Application.COVERS_CACHE_DIRECTORY).getAbsoluteFile().getCanonicalPath();
			String filePath = file.getAbsoluteFile().getCanonicalPath();
			// Appending the separator stops a sibling such as "covers_old" from matching the
			// prefix "covers", and rejects a name that resolves to the cache directory itself.
			// Canonical paths resolve "..", so "../x" ends up outside the base and yields null.
			if(filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
				return file;
		} catch (IOException e) {
			logger.error("IOException", e);
		}
		logger.error("File name outside of covers cache directory: " + name);
		return null;
	}
}
