/*
 * Holds the remote plugin catalogue as a process-wide singleton. download() fills it by fetching a
 * zip from the URL in PluginsConfig, reading the zip's first entry as JSON, sorting the entries by
 * name and writing the JSON to a cache file. initFromCache() fills it by parsing that cache file
 * instead. Each nested RemotePluginInfo derives its thumbnail URL and local cache file name from
 * its name, loads the cached thumbnail lazily and maps its name prefix to a transferable. All
 * static entry points are synchronized on the class, so a download and a cache load never run at
 * the same time.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;
import com.ixvitec.util.Stopwatch;

import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class RemotePluginsList {
	private static final Logger logger = Log.getLogger();
	/**
	 * Written only after a successful download and read by initFromCache. It stores the raw JSON
	 * string, so it keeps the server's order, and a list loaded from it is not re-sorted.
	 */
	private static final File PLUGINS_LIST_CACHE_FILE =
    	new File(Application.PLUGINS_CACHE_DIRECTORY, "plugins_list.json");

	public static class RemotePluginInfo {
		private String name;
		private String desc;
		private String[] concept;
		/**
		 * Kept out of JSON deserialization; getThumbnail() fills it on demand.
		 */
		@JsonSerializer.Exclude
		private BufferedImage thumbnail;
		
		private RemotePluginInfo() {}
		
		public String getName() {
			return name;
		}
		
		public String getDesc() {
			return desc;
		}
		
		public String[] getConcept() {
			return concept;
		}
		
		// Dynamic assets are plain png cliparts, recognised by their extension
		public static boolean isDynamicAsset(String name) {
			return name.endsWith(".png");
		}
		
		/**
		 * Returns null when PluginsConfig is not loaded yet or the URL is malformed. A dynamic
		 * asset "star.png" maps to repo + "dynamic_assets/star-small.png", and a plugin "pd_frame"
		 * maps to repo + "pd_frame/pd_frame-small.png". The repo URL is joined by plain
		 * concatenation, so it must end with '/'.
		 */
		public URL getThumbnailURL() {
			try {
				if (!PluginsConfig.isInitialized()) {
					return null;
				}
				if (isDynamicAsset(name)) {
					return new URL(PluginsConfig.instance().getPluginsRepoUrl()
						+ "dynamic_assets/" + thumbnailFileName(FilenameUtils.getBaseName(name)));
				} else {
					return new URL(PluginsConfig.instance().getPluginsRepoUrl()
						+ name + "/" + thumbnailFileName(name));
				}
			} catch (MalformedURLException e) {
				logger.error("MalformedURLException", e);
				return null;
			}
		}
		
		public static String thumbnailFileName(String name) {
			return name + "-small.png";
		}
		
		public static String jarFileName(String name) {
			return name + ".jar";
		}

		/**
		 * Uses the same naming as the URL, flattened into the cache directory: "star.png" gives
		 * "star-small.png" and "pd_frame" gives "pd_frame-small.png".
		 */
		public static File getThumbnailCacheFile(String name) {
			if (isDynamicAsset(name)) {
				return new File(Application.PLUGINS_CACHE_DIRECTORY, thumbnailFileName(FilenameUtils.getBaseName(name)));
			} else {
				return new File(Application.PLUGINS_CACHE_DIRECTORY, FilenameUtils.getName(thumbnailFileName(name)));
			}
		}
		
		/**
		 * If the file is absent or fails to load, null is returned and the next call tries again.
		 * Once loaded, the image is kept for the life of this entry.
		 */
		public BufferedImage getThumbnail() {
			// lazy loading
			if (thumbnail == null) {
				File cacheFile = getThumbnailCacheFile(name);
				if (cacheFile.exists()) {
	                try {
						thumbnail = ImageIO.read(cacheFile);
					} catch (IOException e) {
						logger.error("Error loading image: " + cacheFile.getPath(), e);
					}
				}
			}
			return thumbnail;
		}
		
		/**
		 * Prefixes are checked in this order, and a name matching none of them yields null. "cl"
		 * is wider than the "cl_" used by getClipartsDecorators, so "clx" gets a transferable but
		 * is not listed there.
		 */
		public Transferable createTransferable(boolean bypassLocalPlugins) {
			if (name.startsWith("ca_")) {
				return new CaptionDecoratorTransferable(this, bypassLocalPlugins);
			} else if (name.startsWith("pd_") || name.startsWith("pt_")) {
				return new PhotoDecoratorTransferable(this, bypassLocalPlugins);
			} else if (name.startsWith("cl")) {	// cl_... normally, the shorter prefix also matches variants
				return new ClipartDecoratorTransferable(this, bypassLocalPlugins);
			} else {
				return null;
			}
		}
	}
	
	private RemotePluginInfo[] plugins_list;
	
	public RemotePluginsList.RemotePluginInfo[] getList() {
		return plugins_list;
	}
	
	public List<RemotePluginInfo> getPhotoDecorators() {
		return filterList("pd_");
	}
	
	public List<RemotePluginInfo> getPhotoTitleDecorators() {
		return filterList("pt_");
	}
	
	public List<RemotePluginInfo> getCaptionDecorators() {
		return filterList("ca_");
	}
	
	public List<RemotePluginInfo> getClipartsDecorators() {
		return filterList("cl_");
	}	
	
	/**
	 * Keeps the array's order, which after download() is ascending by name.
	 */
	private List<RemotePluginInfo> filterList(String prefix) {
		List<RemotePluginInfo> result = new ArrayList<RemotePluginInfo>();
		for (RemotePluginInfo remotePluginInfo : plugins_list) {
			if (remotePluginInfo.getName().startsWith(prefix)){
				result.add(remotePluginInfo);
			}
		}
		return result;
	}
	
	@JsonSerializer.Exclude
	private static RemotePluginsList instance;
	@JsonSerializer.Exclude
	private static boolean initializedFromCache;

	public synchronized static RemotePluginsList instance() {
		return instance;
	}
	
	public synchronized static boolean isInitialized() {
		return instance != null;
	}
	
	public synchronized static boolean isInitializedFromCache() {
		return initializedFromCache;
	}
	
	/**
	 * Returns true only when a fresh list was parsed. A failed fetch, or a PluginsConfig that is
	 * not loaded, falls back to initFromCache(), and that outcome does not show in the return
	 * value. Use isInitialized() to learn whether any list is available.
	 */
	public synchronized static boolean download() {
		if (PluginsConfig.isInitialized()) {
			logger.info("Downloading remote plugins list...");
	        Stopwatch sw = new Stopwatch();
	        String urlString = PluginsConfig.instance().getPluginsListUrl();
	        String jsonString = downloadAndUnzipJsonFile(urlString);
			if (jsonString != null) {
				instance = (RemotePluginsList) JsonSerializer.fromJSON(jsonString, RemotePluginsList.class);
				if (instance != null) {
					initializedFromCache = false;
					// The name comparison is case-sensitive, so names starting with uppercase
					// letters sort before lowercase ones.
					Arrays.sort(instance.plugins_list, new Comparator<RemotePluginInfo>() {
						@Override
						public int compare(RemotePluginInfo o1, RemotePluginInfo o2) {
							return o1.getName().compareTo(o2.getName());
						}
					});
					// Creates the cache directory if needed so the cache write can succeed on
					// first run.
					new File(Application.PLUGINS_CACHE_DIRECTORY).mkdirs();
					FileUtilities.writeStringToFile(jsonString, PLUGINS_LIST_CACHE_FILE);
					logger.info("... remote plugins list successfully downloaded in " + sw.toString());
					return true;
				}
			} else {
				logger.error("Downloading remote plugins list failed! Initializing from cache...");
				initFromCache();
			}
		} else {
			initFromCache();
		}
		return false;
	}
	
	/**
	 * Sets initializedFromCache, which a later successful download() clears.
	 */
	public synchronized static boolean initFromCache() {
		logger.info("PluginsConfig not initialized, trying to load from cached plugin list");
		if (PLUGINS_LIST_CACHE_FILE.exists()) {
			String jsonString = FileUtilities.readFileToString(PLUGINS_LIST_CACHE_FILE);
            if (jsonString != null) {
				instance = (RemotePluginsList) JsonSerializer.fromJSON(jsonString, RemotePluginsList.class);
				if (instance != null) {
					initializedFromCache = true;
					logger.info("Loaded plugins list from cache file");
					return true;
				}
            } else {
				logger.info("Cached plugin list does not exist...");
            }
        }
		return false;
	}
	

    /**
     * Reads only the first zip entry, whatever its name. An empty archive, a failed download or an
     * I/O error yields null. The finally block closes the zip and deletes the temporary file on
     * every path.
     */
    private static String downloadAndUnzipJsonFile(String urlString) {
        File tempZipFile = null;
        ZipFile zip = null;
        try {
        	tempZipFile = getTempZipFile();
        	if (!FileUtilities.downloadFile(new URL(urlString), tempZipFile)) {
        		return null;
        	}
    		zip = new ZipFile(tempZipFile);
    		@SuppressWarnings("rawtypes")
			Enumeration entries = zip.entries();
			if (!entries.hasMoreElements())
				return null;
			ZipEntry zipEntry = (ZipEntry) entries.nextElement();
			return FileUtilities.readInputStreamToString(zip.getInputStream(zipEntry));
		} catch (MalformedURLException e) {
			logger.error("", e);
			return null;
		} catch (IOException e) {
			logger.error("", e);
			return null;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
			if (tempZipFile != null) {
				tempZipFile.delete();
			}
		}
    }

	private static File getTempZipFile() {
		try {
			return File.createTempFile("pluginslist", "zip", new File(Utilities.getSoftwareAppTempDir()));
		} catch (IOException e) {
			return null;
		}
	}
	
}
