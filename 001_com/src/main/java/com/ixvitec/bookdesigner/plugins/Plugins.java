/*
 * Keeps one shared registry of builder plugins on top of a plugin manager, created lazily by
 * instance(). On creation it copies the bundled stock JARs into the stock cache, loads them and
 * logs what loaded. Lookups by serialization name try, in order, the loaded plugins, the dev
 * folder, the download cache and the stock cache. If none of these has the plugin, the JAR is
 * fetched from the repository URL on the application thread pool. In-flight fetches, including
 * dynamic clipart PNGs, share one map of futures guarded by its own lock, so each name is fetched
 * at most once at a time. Category filtering reads the String[] returned by a plugin's
 * @Capabilities method.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.events.Event;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.eventbus.EventHandler;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.Log;
import com.ixvitec.util.Stopwatch;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.xeoh.plugins.base.Plugin;
import net.xeoh.plugins.base.PluginInformation;
import net.xeoh.plugins.base.PluginManager;
import net.xeoh.plugins.base.annotations.Capabilities;
import net.xeoh.plugins.base.impl.PluginManagerFactory;
import net.xeoh.plugins.base.options.getplugin.PluginSelector;
import net.xeoh.plugins.base.util.PluginManagerUtil;

import org.apache.log4j.Logger;

public class Plugins {
	private final static Logger logger = Log.getLogger();
	/**
	 * Name prefixes for decorator plugins; within this class only the clipart prefix is used, to
	 * build the dynamic clipart plugin's name "cl_dynamicclipart".
	 */
	public static final String PREFIX_PHOTO_DECORATOR = "pd_";
	public static final String PREFIX_PHOTO_TITLE_DECORATOR = "pt_";
	public static final String PREFIX_CAPTION_DECORATOR = "ca_";
	public static final String PREFIX_CLIPARTS_DECORATOR = "cl_";
	/**
	 * Both timeouts are in milliseconds and passed to every download here: 20 * 1000 = 20000 (20
	 * s) to connect, 60000 (60 s) to read.
	 */
	private static final int CONNECTION_TIMEOUT = 20 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;
	private PluginManager pluginManager;
	/**
	 * In-flight downloads keyed by plugin name or by PNG file name in one shared map. Every access
	 * synchronizes on the map itself, and each download task removes its own entry when it
	 * finishes.
	 */
	private HashMap<String, Future<BuilderPlugin>> downloading = new HashMap<>();
	/**
	 * Names that getPluginWhileLoadingBook has already tried to download; nothing here clears it,
	 * so each name gets one attempt for the life of the instance.
	 */
	private Set<String> retriedDownloads = new HashSet<String>();

	private static Plugins instance;

	/**
	 * Synchronized on the class, so concurrent first callers run init only once.
	 */
	public static synchronized Plugins instance() {
		if (instance == null) {
			init();
		}
		return instance;
	}

	public static synchronized boolean isInitialized() {
		return instance != null;
	}

	private static synchronized void init() {
		// The instance is assigned before plugins are loaded, so any instance() call made during
		// loading gets this object instead of running init again.
		instance = new Plugins();
		// copy initial stock plugins on first run
		Integer stockPluginsCopyVersion = Settings.instance().getStockPluginsCopyVersion();
		// Overwrite when no copy version is stored or it is below 900. For example, a stored 850
		// forces overwrite, while a stored 900 only copies JARs missing from the stock cache.
		boolean shouldOverwrite = stockPluginsCopyVersion == null || stockPluginsCopyVersion < 900;
		// When true the stock JARs are moved, because copyStockPlugins deletes each source after
		// copying it.
		boolean deleteAfter = Application.ALLOW_MODIFICATIONS_TO_APP_BUNDLE && !Application.DEV_MODE; // delete only
																										// in
																										// release
																										// version
		boolean success = copyStockPlugins(deleteAfter, shouldOverwrite);
		// In Tomcat mode the version is not recorded, so a missing or old stored value keeps
		// forcing overwrite on later starts.
		if (success && !Application.isTomcatMode()) {
			// overwrite only once per copy version
			Settings.instance().setStockPluginsCopyVersion(900);
		}
		// Loading failures are only logged, so instance() still returns a usable registry even if
		// no stock plugin loaded.
		try {
			// don't load plugins in memory/pdf mode
			if (!Application.isSavingFilesToMemoryMap() && !Application.isPDFMode()) {
				instance.loadStockPlugins();
				instance.listLoadedPluginsToLog();
			}
		} catch (Exception e) {
			logger.error("Error loading stock plugins!", e);
		}
	}

	/**
	 * Registers with the event bus so eventHandler receives drag events. It also creates the three
	 * cache directories; mkdirs does nothing when they already exist.
	 */
	private Plugins() {
		// create PluginManager instance.
		pluginManager = PluginManagerFactory.createPluginManager();
		EventBusService.instance().subscribe(this);

		// make plugins cache directories
		File pluginsCacheDir = new File(Application.PLUGINS_CACHE_DIRECTORY);
		pluginsCacheDir.mkdirs();
		File pluginsStockCacheDir = new File(Application.PLUGINS_STOCK_CACHE_DIRECTORY);
		pluginsStockCacheDir.mkdirs();
		File pluginsDynamicAssetsCacheDir = new File(Application.PLUGINS_DYNAMIC_ASSETS_DIRECTORY);
		pluginsDynamicAssetsCacheDir.mkdirs();
	}

	/**
	 * When a remote plugin drag begins, this starts resolving it so it is ready by the drop. The
	 * future is ignored, but a later getPlugin call for the same name gets the same in-flight
	 * future.
	 */
	@EventHandler
	public void eventHandler(Event event) {
		switch (event.getEventType()) {
		case beginDragRemotePlugin: {
			RemotePluginsList.RemotePluginInfo pluginInfo = (RemotePluginsList.RemotePluginInfo) event.getEventData();
			logger.trace("beginDragRemotePlugin: " + pluginInfo.getName());
			// prefetch plugin when drag operation begins
			logger.debug("Prefetching plugin during drag: " + pluginInfo.getName());
			instance().getPlugin(pluginInfo.getName(), false);
			break;
		}
		case endDragRemotePlugin: {
			RemotePluginsList.RemotePluginInfo pluginInfo = (RemotePluginsList.RemotePluginInfo) event.getEventData();
			logger.trace("endDragRemotePlugin: " + pluginInfo.getName());
			break;
		}
		default:
			break;
		}
	}

	public void loadStockPlugins() {
		loadPluginsFromDirectory(new File(Application.PLUGINS_STOCK_CACHE_DIRECTORY));
	}

	/**
	 * Keeps only one JAR per file name (see collectPluginJARs) before adding them to the manager.
	 */
	public void loadPluginsFromDirectory(File dir) {
		Map<String, File> pluginFiles = new HashMap();
		collectPluginJARs(dir, pluginFiles);
		loadCollectedPlugins(pluginFiles);
	}

	/**
	 * Asks the manager for its PluginInformation plugin and returns the first VERSION value. It
	 * returns null if there is no such plugin or no version.
	 */
	public String getPluginVersion(Plugin plugin) {
		PluginInformation info = pluginManager.getPlugin(PluginInformation.class);
		if (info != null) {
			Collection<String> information = info.getInformation(PluginInformation.Information.VERSION, plugin);
			if (information.size() > 0) {
				return information.iterator().next();
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Falls back to 1 when there is no version or it is not an integer. For example, "3" gives 3,
	 * while "1.2" is logged and gives 1.
	 */
	public int getPluginVersionInt(Plugin plugin) {
		String versionStr = getPluginVersion(plugin);
		if (versionStr != null) {
			try {
				return Integer.parseInt(versionStr);
			} catch (NumberFormatException e) {
				logger.error("Error parsing plugin version number string: " + versionStr, e);
				return 1;
			}
		}
		return 1;
	}

	public void listLoadedPluginsToLog() {
		// Sorted by serialization name so the log order is stable across runs.
		Collection<BuilderPlugin> builderPlugins = listLoadedPluginsSorted(BuilderPlugin.class, new Comparator<BuilderPlugin>() {
			@Override
			public int compare(BuilderPlugin o1, BuilderPlugin o2) {
				return o1.getSerializationName().compareTo(o2.getSerializationName());
			}
		});
		for (BuilderPlugin plugin : builderPlugins) {
			StringBuilder superClasses = new StringBuilder();
			Class clazz = plugin.getClass();
			// Builds the class chain up to Object, for example "MyPlugin > BasePlugin > Object".
			while (clazz != null) {
				superClasses.append(clazz.getSimpleName());
				clazz = clazz.getSuperclass();
				if (clazz != null) {
					superClasses.append(" > ");
				}
			}
			String pluginPath = plugin.getContainingJarFile().getPath();
			String serializationName = plugin.getSerializationName();
			assert (serializationName != null && serializationName.length() > 0);
			logger.info(String.format("Loaded plugin: '%s' (@Version=%s)(inheritance: %s) from location: '%s'", serializationName,
					getPluginVersion(plugin), superClasses.toString(), pluginPath));
		}
	}

	/**
	 * Walk directory and collect to a map only the most-recent plugin JAR file.
	 * This is used to avoid duplicate plugins when user copies new plugins without
	 * deleting old ones.
	 */
	public void collectPluginJARs(File path, Map<String, File> pluginFiles) {
		// Requires path to be a readable directory, since listFiles returns null otherwise and the
		// loop could not run.
		for (File file : path.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.getName().endsWith(".jar");
			}
		})) {
			// File names are unique within one directory, so a duplicate only arises when the
			// caller fills the same map from several directories. The later-modified file wins,
			// and a tie keeps the entry already in the map.
			File pf = pluginFiles.get(file.getName());
			if (pf != null) {
				logger.warn("Warning, duplicate plugin JAR found: " + pf.getPath() + " AND " + file.getPath());
				if (file.lastModified() > pf.lastModified()) {
					pluginFiles.put(file.getName(), file);
					logger.warn("    using: " + file.getPath());
				} else {
					logger.warn("    using: " + pf.getPath());
				}
			} else {
				pluginFiles.put(file.getName(), file);
			}
		}
	}

	public void loadCollectedPlugins(Map<String, File> pluginFiles) {
		// add plugins
		for (File file : pluginFiles.values()) {
			// Adds JARs in the map's iteration order, which follows no particular order.
			pluginManager.addPluginsFrom(file.toURI());
		}
	}

	/**
	 * Resolves a plugin without any network access. It returns null in PDF mode or when nothing is
	 * found.
	 */
	public BuilderPlugin getLocalPlugin(String name) {
		if (Application.isPDFMode()) {
			// explicitly avoid any attempt to resolve plugins in PDF mode.
			return null;
		}

		// check if plugin is loaded
		Collection<BuilderPlugin> plugins = getLoadedPlugins(name);
		if (plugins.size() > 0) {
			// If several loaded plugins share the name, the first one the manager returns is used.
			return plugins.iterator().next();
		}

		// trying to load cached plugin from disk
		if (Application.PLUGINS_DEV_MODE) {
			BuilderPlugin builderPlugin = getDevPlugin(name);
			if (builderPlugin != null) {
				return builderPlugin;
			}
		}
		BuilderPlugin builderPlugin = tryLoadFromDisk(Application.PLUGINS_CACHE_DIRECTORY, name);
		if (builderPlugin != null) {
			return builderPlugin;
		}
		// trying to load stock plugin from disk
		BuilderPlugin stockPlugin = tryLoadFromDisk(Application.PLUGINS_STOCK_CACHE_DIRECTORY, name);
		if (stockPlugin != null) {
			return stockPlugin;
		}
		// no disk plugin found... and not yet downloaded either. Clean up!
		deletePluginFromCache(name, Application.PLUGINS_CACHE_DIRECTORY);
		return null;
	}

	/**
	 * Load plugin from local disk cache, or try downloading the plugin if it's not
	 * found locally. This is used while loading books. The download is attempted
	 * only once per plugin name.
	 */
	public BuilderPlugin getPluginWhileLoadingBook(String name) {
		BuilderPlugin plugin = getLocalPlugin(name);
		if (plugin == null && !Application.isPDFMode() && !retriedDownloads.contains(name)) {
			// attempt download if allowed
			logger.info("Attempting download of corrupted or missing plugin '" + name + "'");
			// Recorded before downloading, so a failed download is not retried for this name.
			retriedDownloads.add(name);
			return downloadPlugin(name);
		}
		return plugin;
	}

	private void deletePluginFromCache(String name, String cacheDirectory) {
		// The cache file name comes from jarFileName, matching the name used by downloadPlugin and
		// tryLoadFromDisk; the result of delete is ignored.
		File f = new File(cacheDirectory, RemotePluginsList.RemotePluginInfo.jarFileName(name));
		if (f.exists()) {
			logger.info("Deleting plugin '"+name+"' from cache directory '"+cacheDirectory+"'");
			f.delete();
		}
	}

	public BuilderPlugin getDevPlugin(String name) {
		if (Application.PLUGINS_DEV_MODE) {
			// This is a relative path, resolved against the process working directory.
			return tryLoadFromDisk("Plugins/jars", name);
		} else {
			return null;
		}
	}

	/**
	 * Download plugin on-demand.
	 * 
	 * @param bypassLocalPlugins if we want the latest version from server, we have
	 *                           to bypass local jar files which could be old
	 */
	public Future<BuilderPlugin> getPlugin(final String name, boolean bypassLocalPlugins) {
		// The check, the local lookup and the submit all run under one lock, so concurrent callers
		// for the same name share one future.
		synchronized (downloading) {
			Future<BuilderPlugin> pluginFuture = downloading.get(name);
			if (pluginFuture != null) {
				return pluginFuture;
			}

			// not downloading and not already downloaded, so start a
			// download thread to load the plugin on-demand
			if (!bypassLocalPlugins) {
				BuilderPlugin localPlugin = getLocalPlugin(name);
				if (localPlugin != null) {
					// found a local plugin (jar), so return it
					return CompletableFuture.completedFuture(localPlugin);
				}
			}

			// no local plugin found, so submit task to download
			Future<BuilderPlugin> future = Application.threadPool().submit(new Callable<BuilderPlugin>() {
				@Override
				public BuilderPlugin call() throws Exception {
					Log.push("PD");
					BuilderPlugin builderPlugin = downloadPlugin(name);
					// Removing the entry lets a later call find the newly cached JAR locally or
					// start a fresh download.
					synchronized (downloading) {
						// when finished downloading remove from downloading queue
						downloading.remove(name);
					}
					Log.pop();
					return builderPlugin;
				}
			});
			// The put runs while still holding the lock that the task needs for its removal. So
			// even a task that finishes at once cannot remove its entry before it is added.
			downloading.put(name, future);
			return future;
		}
	}

	/**
	 * Resolves a dynamic clipart PNG by file name and returns the dynamic clipart plugin that
	 * serves it. The PNG is downloaded first when no valid local copy exists.
	 */
	public Future<BuilderPlugin> getDynamicAssetPlugin(final String pngName) {
		synchronized (downloading) {
			Future<BuilderPlugin> pluginFuture = downloading.get(pngName);
			if (pluginFuture != null) {
				return pluginFuture;
			}
		}

		// check if previously downloaded assets are available locally
		File pngFile = new File(Application.PLUGINS_DYNAMIC_ASSETS_DIRECTORY, pngName);
		// The disk check and the blocking plugin lookup run outside the lock, so the map is
		// checked again below because another thread may have started the same download meanwhile.
		if (isPngExistsAndIsValid(pngFile)) {
			try {
				// file exists locally so just return the
				// dynamic clipart plugin to provide it
				BuilderPlugin plugin = Plugins.instance().getPlugin(Plugins.PREFIX_CLIPARTS_DECORATOR + "dynamicclipart",
						false).get();
				return CompletableFuture.completedFuture(plugin);
			} catch (InterruptedException e) {
				logger.error("", e);
				e.printStackTrace();
			} catch (ExecutionException e) {
				logger.error("", e);
			}
		}

		synchronized (downloading) {
			Future<BuilderPlugin> pluginFuture = downloading.get(pngName);
			if (pluginFuture != null) {
				return pluginFuture;
			}

			Future<BuilderPlugin> future = Application.threadPool().submit(new Callable<BuilderPlugin>() {
				@Override
				public BuilderPlugin call() throws Exception {
					Log.push("PD");
					BuilderPlugin plugin = null;
					try {
						Stopwatch sw = new Stopwatch();
						// The PNG is fetched from the repository URL followed by "dynamic_assets/"
						// and the file name.
						URL url = new URL(PluginsConfig.instance().getPluginsRepoUrl() + "dynamic_assets/" + pngName);
						boolean downloadSuccessful = false;
						int retryCount = 0;
						// With a limit of 1 there are at most two attempts: after the first
						// failure retryCount is 1 and 1 <= 1 repeats; after the second it is 2 and
						// the loop stops.
						int MAX_DOWNLOAD_RETRY_COUNT = 1;
						do {
							if (FileUtilities.downloadFile(url, pngFile, CONNECTION_TIMEOUT, READ_TIMEOUT, null, 0)) {
								// download completed
								downloadSuccessful = isPngExistsAndIsValid(pngFile);
								if (downloadSuccessful) {
									logger.info("...remote plugin: " + pngName + " downloaded in " + sw.toString());
									// add the downloaded asset to the dynamic cliparts
									CommandFactory.execute(EnumCommand.ADD_PNG_TO_DYNAMIC_CLIPARTS, new Object[] { pngFile, false });

									// return the DynamicClipart plugin with the new data added to it
									plugin = Plugins.instance().getPlugin(Plugins.PREFIX_CLIPARTS_DECORATOR + "dynamicclipart", false).get();
								}
							}
							retryCount++;
							if (!downloadSuccessful && retryCount <= MAX_DOWNLOAD_RETRY_COUNT) {
								logger.debug("Error during download, retrying..." + "#" + retryCount);
							}
						} while (!downloadSuccessful && retryCount <= MAX_DOWNLOAD_RETRY_COUNT);
					} catch (MalformedURLException e) {
						logger.error("...error downloading plugin: " + pngName, e);
					}
					synchronized (downloading) {
						// when finished downloading remove from downloading queue
						downloading.remove(pngName);
					}
					Log.pop();
					return plugin;
				}
			});
			downloading.put(pngName, future);
			return future;
		}
	}

	/**
	 * Treats the PNG as valid if a sibling "<base>_4.png" exists, for example star.png with
	 * star_4.png, without reading either file. Otherwise the file must exist and decode to an
	 * image. Any exception counts as invalid.
	 */
	private static boolean isPngExistsAndIsValid(File pngFile) {
		try {
			// make sure PNG file exists locally and is valid
			String baseAssetName = FileUtilities.getBaseName(pngFile);
			String baseAssetName_4 = baseAssetName + "_4.png";
			File assetFile_4 = new File(pngFile.getParentFile(), baseAssetName_4);
			if (assetFile_4.exists()) {
				return true;
			}
			if (!pngFile.exists()) {
				return false;
			}
			logger.debug("assetFile_4 is missing: " + assetFile_4.getAbsolutePath());
			logger.debug("Trying to load original file ot validate it: " + pngFile.getAbsolutePath());
			// file exists locally but may be corrupted -- try to read it
			BufferedImage bufferedImage = JPEGManipulation.readBufferedImageWithException(pngFile);
			return bufferedImage != null;
		} catch (Exception e) {
			logger.error("Error checking validity of file " + pngFile, e);
			return false;
		}
	}

	/**
	 * Static, so it can run from pool tasks. It returns null when PluginsConfig is not
	 * initialized.
	 */
	public static BuilderPlugin downloadPlugin(String name) {
		logger.info("Downloading remote plugin: " + name + " ...");
		Stopwatch sw = new Stopwatch();
		BuilderPlugin plugin = null;
		if (PluginsConfig.isInitialized()) {
			try {
				String jarName = RemotePluginsList.RemotePluginInfo.jarFileName(name);
				// The URL is the repository URL, then the plugin name, a slash and the JAR file
				// name; the JAR is written into the download cache.
				URL url = new URL(PluginsConfig.instance().getPluginsRepoUrl() + name + "/" + jarName);
				File outputFile = new File(Application.PLUGINS_CACHE_DIRECTORY, jarName);
				if (FileUtilities.downloadFile(url, outputFile, CONNECTION_TIMEOUT, READ_TIMEOUT, null, 0)) {
					logger.info("...remote plugin: " + name + " downloaded in " + sw.toString());
				} else {
					logger.info("...error during download of remote plugin: " + name);
				}
			} catch (MalformedURLException e) {
				logger.error("...error downloading plugin: " + name, e);
			}

			// Try loading a plugin from plugins cache (even if download fails). Fail silently if none exists.
			plugin = instance().tryLoadFromDisk(Application.PLUGINS_CACHE_DIRECTORY, name);
		} else {
			logger.debug("PluginsConfig not initialized...");
		}
		return plugin;
	}

	/**
	 * Returns null if the JAR file is absent, even when a plugin of that name is already loaded.
	 */
	public BuilderPlugin tryLoadFromDisk(String directory, String baseName) {
		File pluginFile = new File(directory, RemotePluginsList.RemotePluginInfo.jarFileName(baseName));
		if (pluginFile.exists()) {
			// load plugin right away
			try {
				pluginManager.addPluginsFrom(pluginFile.toURI());
			} catch (Exception e) {
				logger.error(
						"Error loading plugin from disk '" + baseName + "' at '" + pluginFile.getPath() + "'. Corrupted file?", e);
			} catch (Error e) {
				logger.error(
						"Error loading plugin from disk '" + baseName + "' at '" + pluginFile.getPath() + "'. Corrupted file?", e);
			}
			// Checked even after a load failure, so any already loaded plugin of this name is
			// returned as long as the file exists.
			Collection<BuilderPlugin> plugins = getLoadedPlugins(baseName);
			if (plugins.size() > 0) {
				logger.debug("Loaded plugin from disk '" + baseName + "' at '" + pluginFile.getPath());
				return plugins.iterator().next();
			}
		}
		return null;
	}

	private Collection<BuilderPlugin> getLoadedPlugins(final String name) {
		PluginManagerUtil u = new PluginManagerUtil(pluginManager);
		return u.getPlugins(BuilderPlugin.class, new PluginSelector<BuilderPlugin>() {
			@Override
			public boolean selectPlugin(BuilderPlugin plugin) {
				// Matches by exact, case-sensitive serialization name.
				return plugin.getSerializationName().equals(name);
			}
		});
	}

	public <T extends Plugin> Collection<T> listLoadedPluginsUnsorted(Class<T> clazz) {
		PluginManager pm = pluginManager;
		PluginManagerUtil u = new PluginManagerUtil(pm);
		return u.getPlugins(clazz);
	}

	public <T extends Plugin> Collection<T> listLoadedPluginsSorted(Class<T> clazz, String[] categories, Comparator<T> comparator) {
		Collection<T> plugins = listLoadedPlugins(clazz, categories);
		// Sorts a new list, so the manager's collection is not reordered.
		List<T> list = new ArrayList<T>(plugins);
		Collections.sort(list, comparator);
		return list;
	}

	public <T extends Plugin> Collection<T> listLoadedPluginsSorted(Class<T> clazz, Comparator<T> comparator) {
		Collection<T> plugins = listLoadedPlugins(clazz);
		List<T> list = new ArrayList<T>(plugins);
		Collections.sort(list, comparator);
		return list;
	}

	public <T extends Plugin> Collection<T> listLoadedPlugins(Class<T> clazz) {
		PluginManager pm = pluginManager;
		PluginManagerUtil u = new PluginManagerUtil(pm);
		// When assertions are enabled, callers must pass an interface type.
		assert clazz.isInterface();
		return u.getPlugins(clazz);
	}

	/**
	 * A plugin is selected only when every requested category matches one of its capabilities,
	 * ignoring case. A null or empty array selects every plugin. Duplicate requests are each
	 * counted, so ["a","a"] matches capabilities ["A"] (2 == 2).
	 */
	public <T extends Plugin> Collection<T> listLoadedPlugins(Class<T> clazz, final String[] categories) {
		PluginManager pm = pluginManager;
		PluginManagerUtil u = new PluginManagerUtil(pm);
		return u.getPlugins(clazz, new PluginSelector<T>() {
			@Override
			public boolean selectPlugin(T p) {
				if (categories != null) {
					String[] caps = getCaps(p);
					int matchedCapsCount = 0;
					for (String askedCap : categories) {
						for (String candidateCap : caps) {
							if (candidateCap != null && candidateCap.equalsIgnoreCase(askedCap)) {
								matchedCapsCount++;
								break;
							}
						}
					}
					return matchedCapsCount == categories.length;
				} else {
					return true;
				}
			}
		});
	}

	public boolean pluginHasCategory(Buildable.BuilderPluginImpl builder, String category) {
		return pluginHasCategories(builder, new String[] { category});
	}

	/**
	 * Uses the same rule as listLoadedPlugins, but against builder.categories(), which must not
	 * return null.
	 */
	public boolean pluginHasCategories(Buildable.BuilderPluginImpl builder, String[] categories) {
		if (categories != null) {
			int matchedCapsCount = 0;
			for (String askedCategory : categories) {
				String []cats = builder.categories();
				for (String candidateCategory : cats) {
					if (candidateCategory != null && candidateCategory.equalsIgnoreCase(askedCategory)) {
						matchedCapsCount++;
						break;
					}
				}
			}
			return matchedCapsCount == categories.length;
		} else {
			return true;
		}
	}
	
	private String[] getCaps(Plugin plugin) {
		Class<? extends Plugin> spawnClass = plugin.getClass();
		Method[] methods = spawnClass.getDeclaredMethods();
		for (Method method : methods) {
			Capabilities caps = method.getAnnotation(Capabilities.class);
			if (caps == null) {
				// look up the annotation on the interfaces and superclasses
				Class<?> clazz = method.getDeclaringClass();
				for (Class<?> anInterface : clazz.getInterfaces()) {
					try {
						Method m = anInterface.getMethod(method.getName(), method.getParameterTypes());
						caps = m.getAnnotation(Capabilities.class);
						if (caps != null) {
							break;
						}
					} catch (NoSuchMethodException e) {
						// ignore
					}
				}
				if (caps == null) {
					clazz = clazz.getSuperclass();
					while (clazz != null && caps == null) {
						try {
							Method m = clazz.getMethod(method.getName(), method.getParameterTypes());
							caps = m.getAnnotation(Capabilities.class);
						} catch (NoSuchMethodException e) {
							// ignore
						}
						clazz = clazz.getSuperclass();
					}
				}
			}
			if (caps != null) {
				Object result = null;
				try {
					// Invoked with no arguments. A method that needs parameters throws
					// IllegalArgumentException, which is ignored, and scanning continues.
					result = method.invoke(plugin);
				} catch (IllegalArgumentException e) {
					// ignore
				} catch (IllegalAccessException e) {
					// ignore
				} catch (InvocationTargetException e) {
					// ignore
				}
				// The first annotated method that returns a String[] wins.
				if (result != null && result instanceof String[]) {
					return (String[]) result;
				}
			}
		}
		// An empty array matches only a null or empty category request.
		return new String[] {};
	}

	/*
	 * Copy (or move) stock plugins from the application folder to the stock
	 * plugins cache directory.
	 */
	public static boolean copyStockPlugins(boolean deleteAfter, boolean shouldOverwrite) {
		boolean success = true;
		if (Application.isPDFMode()) {
			// don't copy the plugin files in PDF generating mode
			return success;
		}
		
		try {
			// Sources are the .jar files in "Plugins/jars-stock" under the application path;
			// listFiles returns null if that folder is missing, and then nothing is copied.
			File[] files = new File(Utilities.getApplicationAbsolutePath(), "Plugins/jars-stock").listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar");
				}
			});

			File pluginsDestDir = new File(Application.PLUGINS_STOCK_CACHE_DIRECTORY);
			if (files != null) {
				if (files.length > 0) {
					pluginsDestDir.mkdirs();
				}
				for (File file : files) {
					File destFile = new File(pluginsDestDir, file.getName());
					try {
						// An existing destination is kept unless shouldOverwrite is set.
						if (!destFile.exists() || shouldOverwrite) {
							if (deleteAfter) {
								logger.info("    Moving '" + file.getAbsolutePath() + "' to '" + destFile.getAbsolutePath());
							} else {
								logger.info("    Copying '" + file.getAbsolutePath() + "' to '" + destFile.getAbsolutePath());
							}
							Utilities.copyFile(file, destFile);
							if (deleteAfter) {
								// Reached only after copyFile returns normally, so a failed copy
								// never deletes its source.
								file.delete();
							}
						}
					} catch (Exception e) {
						logger.error("Error moving '" + file + "' to '" + destFile, e);
						success = false;
					}
				}
			}

			// delete old plugins location (these may conflict with new plugins)
			File oldPluginsDir = new File(Utilities.getAppDataDir() + "/Plugins");
			FileUtilities.deleteFolderContentRecursively(oldPluginsDir, true);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
}
