/*
 * Holds process-wide configuration as static members: build flags, fixed names and remote paths,
 * UI colors and cursors, metadata keys, error codes and data-directory paths. Beside these,
 * ThreadLocal flags and a map of in-memory files keyed by thread ID let one thread, such as one
 * working in PDF or Tomcat mode, change behaviour without affecting other threads. Most of those
 * setters remove the entry when given null or false, so the next read returns the initial value.
 * Images come from a resource JAR that is opened on first use and can have per-language variants.
 * Other helpers report system and version details, resolve per-user data folders, read the
 * registered email file, show error-code dialogs on the Swing event thread and share one cached
 * thread pool.
 */
package com.ixvitec.bookdesigner;

import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.util.JarResources;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class Application {
	/**
	 * Mutable, but LONG_NAME, BUILD_NUMBER, SELF_UPDATE_REMOTE_PATH and both stored DPI defaults
	 * read it only once, during class initialization. Assigning PRO later leaves those values
	 * unchanged, while defaultDpiForPrintOutput() and defaultDpiForDecoratorsPrintOutput() read it
	 * on every call.
	 */
	public static boolean PRO = false;
	public static boolean AIRTRANSAT = false;
	public static boolean TOC_PROJECTS_MODE_ENABLED = false;
	public static int APPLICATION_MINIMUM_MEMORY = 400;

	public static final String NAME = "BookDesigner";
	/**
	 * Computed once when the class initializes; with PRO false at that moment, no " PRO" suffix is
	 * appended.
	 */
	public static final String LONG_NAME = "IxviTec" + " " + NAME + (PRO ? " PRO" : "");
	
	public static final String VERSION = "9.0.0";
	public static final int SELF_UPDATE_BUILD_ID = 900;
	
	/**
	 * Suffixes are chosen from PRO and AIRTRANSAT as they stand at class initialization, so with
	 * both false the build number is just the bare digit string.
	 */
	public static final String BUILD_NUMBER = ("20180515" + (PRO ? "PRO" : "") + (AIRTRANSAT ? "TS" : ""));
	public static final String SELLER_NAME = "IXVITEC";
	/**
	 * Fixed when the class initializes; getSelfUpdateRemotePath() picks between this and the
	 * AIRTRANSAT path at call time.
	 */
	public static final String SELF_UPDATE_REMOTE_PATH =
		PRO
		  ? "http://s3.amazonaws.com/vendor-updates/bookdesigner/update201208/probookdesigner/"
		  : "http://s3.amazonaws.com/vendor-updates/bookdesigner/update201208/bookdesigner/";
	public static final String SELF_UPDATE_REMOTE_PATH_AIRTRANSAT =
		"http://s3.amazonaws.com/vendor-updates/bookdesigner/tsbookdesigner/";
	public static final int UPDATE_DOWNLOAD_NB_RETRIES = 2;
	public static final int UPDATE_DOWNLOAD_TIMEOUT_MS = 15000;
	
	public static final String MESSAGE_SETUP_FILENAME = "messages.txt";
	public static final boolean ASK_EMAIL_ON_STARTUP = true;
	public static final String EMAIL_FILE_NAME = "mail.txt";
	public static final String EMAIL_DOWNLOAD_CAMPAIGN_URL = "http://www.vendor.example/emailcollect.jsp";
	public static final String FILE_UPLOAD_URL = "http://www.vendor.example/uploadredirect.jsp";
	public static final String FILE_UPLOAD_URL2 = "http://www.vendor-upload.example/upload";
	public static final String REMOTE_MARKETING_CLICKABLE_MESSAGE = "http://www.vendor.example/bulletin/marketing_bookdesigner_{LL}.txt";
	public static final String IXVITEC_FACEBOOK_PAGE_URL = "http://www.facebook.com/pages/Vendor/000000000000000?sk=wall";
	public static final String PROJECT_TYPE_BOOKDESIGNER = "PHOTOBOOK";
	public static final String PROJECT_TYPE_BABYBOOK = "BABYBOOK";
	
	public static final boolean PAYPAL_LIVE = true;
	public static final boolean ZOOSTF_ENABLE = false;
	
	public static final String COPYRIGHT =
		"Copyright (C) 2006-2018 Example Imaging Ltd. All rights reserved.\n\n" +
		"Axis, commons, log4j - Copyright (c) 1999-2003, The Apache Software Foundation\n" +
		"JAX-RPC, Java Mail, Activation - Copyright 1994-2006 Sun Microsystems, Inc.\n" +
		"Ekspos - Copyright (C) 2004-2005 Kiyut. All rights reserved.\n" +
		"IXVITEC";
	public static final String WEBSITE_URL =
		"http://www.vendor.example";
	public static final String WEBSITE_VIDEO_URL_EN =
		"http://www.vendor.example/logiciel-gratuit/video-guide";
	public static final String WEBSITE_VIDEO_URL_FR =
		"http://www.vendor-fr.example/Logiciel-gratuit/guide-video";
	
    private static Boolean MAC_OS_X;
	
    /**
     * Starting value only; setFontFolder replaces it with any path given as a string.
     */
    public static File fontsFolder = new File("C:/Windows/fonts");

    public static File languageFile1 = new File(Utilities.getSoftwareAppDataDir(),"language.txt");
    /**
     * Relative path, so it resolves against the process working directory, unlike languageFile1
     * which sits in the software app-data directory.
     */
    public static File languageFile2 = new File("language.txt");
    
    public final static int MINIMUM_WIDTH = 800;
    public final static int MINIMUM_HEIGHT = 600;

	public static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	public static final Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	public static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	public static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();

    public static final String DEFAULT_FONTNAME = "Liberation Sans";
    public static final int DEFAULT_FONTSIZE = 12;
    public static final int DEFAULT_TEXT_ALIGNMENT = 0;
    public static final int FONT_CACHE_MAX_SIZE = 20;
    public static final Color DEFAULT_TEXT_COLOR = Color.BLACK;
    
    public static final Color COLOR_PHOTO_IN_PRESS_ORANGE_DARK = new Color(205,137,63);
    public static final Color COLOR_PHOTO_IN_PRESS_ORANGE_LIGHT = new Color(255,170,78);
    
    public static final Color DEFAULT_TEXT_ELEMENT_DECORATION_BACKGROUND = new Color(216,216,216,100);
    public static final Color DEFAULT_TEXT_ELEMENT_DECORATION_BACKGROUND_ICONS = new Color(216,216,216);
    public static final Color DEFAULT_TEXT_ELEMENT_DECORATION_BACKGROUND_HIGHLIGHT_DEFAULT_TEXT_TO_BE_CHANGED = new Color(0,255,0,128);
    public static final Color DEFAULT_TEXT_ELEMENT_DECORATION_FOREGROUND = Color.DARK_GRAY;
    public static final Color DEFAULT_PHOTO_ELEMENT_DECORATION_BACKGROUND = new Color(96,96,96,200);
    public static final Color DEFAULT_PHOTO_ELEMENT_DECORATION_BACKGROUND_ICONS = new Color(180,180,180);
    public static final Color DEFAULT_PHOTO_ELEMENT_DECORATION_FOREGROUND = Color.DARK_GRAY;
    public static final Color DEFAULT_TEXT_ELEMENT_BORDER_COLOR = Color.BLACK;
    public static final Color DEFAULT_TEXT_ELEMENT_BORDER_COLOR_ICONS = Color.BLACK;
    public static final Color DEFAULT_PHOTO_ELEMENT_BORDER_COLOR = Color.BLACK;
    public static final Color DEFAULT_PHOTO_ELEMENT_BORDER_COLOR_ICONS = Color.BLACK;
    public static final Color DEFAULT_TEXT_TOOLTIP_BACKGROUND = new Color(255,255,255,192);
    public static final Color DEFAULT_TEXT_TOOLTIP_FOREGROUND = Color.BLACK;
    public static final Color DEFAULT_PHOTO_TOOLTIP_BACKGROUND = new Color(255,255,255,32);
    public static final Color DEFAULT_PHOTO_TOOLTIP_FOREGROUND = Color.BLACK;
    public static final Color DEFAULT_PAGE_ELEMENT_DROP_HIGHLIGHT = new Color(255,255,255,96);
    /**
     * The Color(int, boolean) constructor with false drops the alpha byte, so the 200-alpha photo
     * decoration grey becomes the fully opaque colour (96,96,96).
     */
    public static final Color DEFAULT_HIDDEN_PAGE_ELEMENT_BACKGROUND = new Color(Application.DEFAULT_PHOTO_ELEMENT_DECORATION_BACKGROUND.getRGB(), false);
    // Default color RGBA (0, 0, 0, 0.063)
    public static final Color DEFAULT_SILHOUETTE_COLOR = new Color(0, 0, 0, 16); 
    public static final Color COLOR_APPLICATION_BACKGROUND = new Color( 167, 150, 134 );
    public static final Color COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR = new Color( 247, 243, 237 );
    public static final Color COLOR_PHOTO_TRAY_GRADIENT_START = new Color( 62, 58, 51 );
    public static final Color COLOR_PHOTO_TRAY_GRADIENT_END = new Color( 95, 85, 75 );
    public static final Color COLOR_PHOTO_TRAY_GRADIENT_START_HIGHLIGHT = new Color( 62, 58, 51 );
    public static final Color COLOR_PHOTO_TRAY_GRADIENT_END_HIGHLIGHT = new Color( 125, 115, 105 );
    
    public static final Color COLOR_TABS_BACKGROUND = COLOR_APPLICATION_BACKGROUND;
	public static final Color COLOR_TAB_BACKGROUND_SELECTED_1 = new Color( 247, 244, 238 );	
    public static final Color COLOR_TAB_BACKGROUND_SELECTED_2 = new Color( 247, 244, 238 );
    public static final Color COLOR_TAB_BACKGROUND_ROLLOVER_1 = new Color( 110, 99, 89 );
    public static final Color COLOR_TAB_BACKGROUND_ROLLOVER_2 = COLOR_PHOTO_TRAY_GRADIENT_END;
    public static final Color COLOR_TAB_BACKGROUND_NORMAL_1 = COLOR_PHOTO_TRAY_GRADIENT_END;
    public static final Color COLOR_TAB_BACKGROUND_NORMAL_2 = COLOR_PHOTO_TRAY_GRADIENT_START;
    public static final Color COLOR_TAB_TEXT_SELECTED = Color.BLACK;
    public static final Color COLOR_TAB_TEXT_NORMAL = Color.LIGHT_GRAY;
    public static final Color COLOR_TAB_TEXT_ROLLOVER = Color.WHITE;
    public static final Color COLOR_BUTTONS_BACKGROUND = new Color( 246, 243, 238 );
    public static final Color COLOR_BUTTONS_BACKGROUND_ROLL = new Color( 204, 183, 166 );
    public static final Color COLOR_BUTTONS_BACKGROUND_CLICK = new Color( 167, 150, 136 );
    public static final Color COLOR_BUTTONS_BORDER = new Color( 66, 61, 53 );
    public static final Color COLOR_SELECTION_HIGHLIGHTS = new Color( 66, 61, 53 );
    
    public static final Color COLOR_TOC_PAGE_PANE_BACKGROUND = Color.decode("#b4aa9e");
    
    public static final Color COLOR_DECORATOR_OPTIONS_FORM_BACKGROUND = new Color( 230, 230, 230 );
    
    /**
     * Has an explicit null initializer, so it must stay declared above the static image constants
     * further down. Otherwise this initializer would run after them and discard the archive they
     * opened.
     */
    private static JarResources imageResources = null;
    /**
     * Opens the resource archive on the first call and returns the same instance afterwards. The
     * system property "pinp-resources.jar-path" overrides the default "resources.jar" inside the
     * application directory.
     */
    private final static JarResources getImageResources(){
        if (imageResources==null){
			String resourcesPath = System.getProperty("pinp-resources.jar-path");
			if (resourcesPath != null) {
				imageResources = new JarResources(resourcesPath);
			} else {
				imageResources = new JarResources((new File(Utilities.getApplicationAbsolutePath(),"resources.jar")).getAbsolutePath());
			}
        }
        return imageResources;
    }
    
    // Generic directory for various background images
    public static final String BACKGROUND_IMAGE_PATH = Utilities.getAppDataDir()+"/background";
    public static final String BACKGROUND_REMOTE_PATH = "http://www.vendor.example/update/background/";
    
    // Community pages cache
    public static final String COMMUNITY_PAGES_CACHE_PATH = Utilities.getAppDataDir()+"/community_pages";
    
    // Plugins JARs, dev
    public static final String PLUGINS_DEBUG_DIRECTORY = "Plugins/jars";
    // Plugins JARs cache/destination
    public static final String PLUGINS_CACHE_DIRECTORY = Utilities.getAppDataDir()+"/plugins-cache";
    // Plugins stock source dir
    public static final String PLUGINS_STOCK_SOURCE_DIRECTORY = "Plugins/jars-stock";
    // Plugins stock jars cache/destination
    public static final String PLUGINS_STOCK_CACHE_DIRECTORY = Utilities.getAppDataDir()+"/plugins-stock";
    // TOC projects client jars cache/destination
    public static final String TOC_PROJECTS_CACHE_DIRECTORY = Utilities.getAppDataDir()+"/toc-projects-cache";
    // Cover jars cache/destination
    public static final String COVERS_CACHE_DIRECTORY = Utilities.getAppDataDir()+"/covers-cache";
    // Calendar jars cache/destination
    public static final String CALENDARS_CACHE_DIRECTORY = Utilities.getAppDataDir()+"/calendars-cache";
    // Dynamic assets for plugins are stored here
    public static final String PLUGINS_DYNAMIC_ASSETS_DIRECTORY = Utilities.getAppDataDir()+"/plugins-dynamic-assets";
    

    // when false, modifications to the app bundle are disabled
    public static final boolean ALLOW_MODIFICATIONS_TO_APP_BUNDLE = ! isMacOSX();

    /**
     * Each of these flags is set when the named system property is present with any value, even an
     * empty one; only DESIGN_MODE also checks the value.
     */
    public static final boolean DEV_MODE = System.getProperty("dev") != null;
    public static final boolean PLUGINS_DEV_MODE = System.getProperty("plugins_dev_mode") != null;
    public static final boolean TOC_PROJECTS_DEV_MODE = System.getProperty("toc_projects_dev_mode") != null;
    public static final boolean COVERS_DEV_MODE = System.getProperty("covers_dev_mode") != null;
    public static final boolean CALENDARS_DEV_MODE = System.getProperty("calendars_dev_mode") != null;
    // Enable plugins remote updates in dev mode
    public static final boolean PLUGINS_DEV_MODE_REMOTE = System.getProperty("plugins_dev_mode_remote") != null;
    
    // "design mode", enabled with the system property design_mode=1
    public static boolean DESIGN_MODE = System.getProperty("design_mode") != null && System.getProperty("design_mode").equals("1");
    
    /**
     * Plain static flag shared by all threads, unlike the ThreadLocal settings further down; its
     * setter and getter do no synchronization.
     */
    private static boolean designModeShowOnlyRedGuides = false;
	public static boolean isDesignModeShowOnlyRedGuides() {
		return designModeShowOnlyRedGuides;
	}
	public static void setDesignModeShowOnlyRedGuides(boolean designModeShowOnlyRedGuides) {
		Application.designModeShowOnlyRedGuides = designModeShowOnlyRedGuides;
	}

	private static boolean designModeShadowOnPhotosOnly = false;
	public static boolean isDesignModeShadowOnPhotosOnly() {
		return designModeShadowOnPhotosOnly;
	}
	public static void setDesignModeShadowOnPhotosOnly(boolean designModeShadowOnPhotosOnly) {
		Application.designModeShadowOnPhotosOnly = designModeShadowOnPhotosOnly;
	}
    

    // METADATA KEYS
    public static final String METADATA_KEY_MULTI_LAYOUTS_FAVORITE_PAGE = "is_multi_layouts_favorite_page";
    /**
     * These keys are stored as metadata names, so changing a string here stops existing metadata
     * written under the old key from being matched.
     */
    public static final String METADATA_KEY_DEFAULT_TEXT = "default_text";
    public static final String METADATA_KEY_GROUPING_ID = "grouping_id";
    public static final String METADATA_KEY_CAN_BE_MODIFIED_BY_MOBILE_APP = "can_be_modified_by_mobile_app";
    public static final String METADATA_KEY_IGNORE = "ignore";
    
    public static final String METADATA_KEY_PAGE_TITLE = "title";
    public static final String METADATA_KEY_PAGE_CATEGORY = "category";
    public static final String METADATA_KEY_DESIGN_MODE_SHADOW_STYLE_PHOTOS_ONLY = "is_design_mode_shadow_on_photos_only";
    public static final String METADATA_KEY_PAGE_GUIDE_HORIZONTAL = "page_guides_h";
    public static final String METADATA_KEY_PAGE_GUIDE_VERTICAL = "page_guides_v";
    public static final String METADATA_KEY_CAPTION_INITIAL_DIMENSION = "page_caption_initial_dimension";
    public static final String METADATA_KEY_CAPTION_INITIAL_FONT = "page_caption_initial_font";
    public static final String METADATA_KEY_CAPTION_INITIAL_FONT_SIZE = "page_caption_initial_font_size";
    public static final String METADATA_KEY_PHOTO_IS_MANDATORY = "photo_is_mandatory";
    

    
    
    /**
     * Built by concatenating the key constants, so renaming a key's string updates this help text
     * automatically.
     */
    public static final String META_DATA_KEYS_HELP_STRING =
    	"Available meta data keys\n" +
    	"\n" +
    	"Application Design Mode menu:\n" +
    	"        " + METADATA_KEY_PAGE_GUIDE_HORIZONTAL + "\n" +
    	"        " + METADATA_KEY_PAGE_GUIDE_VERTICAL + "\n" +
    	"                Horizontal and vertical page snapping guides, in points from the top of the page. E.g.: 36,72\n" +
    	"        " + METADATA_KEY_CAPTION_INITIAL_DIMENSION + "\n" +
    	"                Initial size of new captions. E.g.: 100,50\n" +
    	"        " + METADATA_KEY_CAPTION_INITIAL_FONT + "\n" +
    	"        " + METADATA_KEY_CAPTION_INITIAL_FONT_SIZE + "\n" +
    	"                Default font name and size for captions added in Custom mode\n" +
    	"\n" +
    	"Photo Design Mode menu:\n" +
    	"        " + METADATA_KEY_GROUPING_ID + " (menu)\n" +
    	"                Used to mark page elements as a group for the mobile app form editor.\n" +
    	"                Set to the same a number on multiple elements, e.g.: '3', or absent.\n" +
    	"\n" +
    	"Caption Design Mode menu:\n" +
    	"        " + METADATA_KEY_GROUPING_ID + " (menu)\n" +
    	"                Used to mark page elements as a group for the mobile app form editor.\n" +
    	"                Set to the same a number on multiple elements, e.g.: '3', or absent.\n" +
    	"        " + METADATA_KEY_DEFAULT_TEXT + " (menu)\n" +
    	"                Used to group mark this caption as containing \"default\" text for the mobile app form editor.\n" +
    	"                Set to 'true' or absent.\n";

    // Tomcat: thread-safe way of sharing values, to avoid
    // messing-up with app-wide static variables.
    private static ThreadLocal<HashMap<String,Object>> tomcatValuesTL =
    	new ThreadLocal<HashMap<String,Object>>(){
			// Each thread gets its own empty map on first access, so values set by one thread are
			// invisible to others.
			protected HashMap<String,Object> initialValue() {
				return new HashMap<String,Object>();
			}
	    };
	/**
	 * Returns null both for an unknown key and for a key stored with a null value.
	 */
	public static Object getTomcatValue(String key){
		return tomcatValuesTL.get().get(key);
	}
	public static void setTomcatValue(String key, Object value){
		tomcatValuesTL.get().put(key,value);
	}
	/**
	 * Drops the current thread's map; the next get or set on this thread starts from a fresh empty
	 * map through initialValue.
	 */
	public static void clearTomcatValues(){
		tomcatValuesTL.remove();
	}
	
    public static void setFontFolder(String f){
    	fontsFolder=new File(f);
    }
    /**
     * Null until setCornersPath is called; shared by all threads.
     */
    private static String cornersPath = null;
    public static void setCornersPath(String p){
    	cornersPath = p;
    }
    public static String getCornersPath(){
    	return cornersPath;
    }
    
    
    // thread local values / hashmaps for specific behaviours when rendering and generating e.g. PDFs
    private static ThreadLocal<String> backgroundPathTL = new ThreadLocal<String>(){protected String initialValue() {return null;}};
    public static String getBackgroundPath(){
    	return backgroundPathTL.get();
    }
    /**
     * Passing null removes the thread's entry; since the initial value is also null, reads
     * afterwards still return null.
     */
    public static void setBackgroundPath(String value){
    	backgroundPathTL.set(value);
    	if (value==null){
    		backgroundPathTL.remove();
    	}
    }
    
    /**
     * Defaults each thread to PLUGINS_DYNAMIC_ASSETS_DIRECTORY rather than null.
     */
    private static ThreadLocal<String> pluginsDynamicAssetsPathTL = new ThreadLocal<String>(){protected String initialValue() {return Application.PLUGINS_DYNAMIC_ASSETS_DIRECTORY;}};
    public static String getPluginsDynamicAssetsPath(){
    	return pluginsDynamicAssetsPathTL.get();
    }
    /**
     * After set(null) the entry is removed, so the next getPluginsDynamicAssetsPath() returns
     * PLUGINS_DYNAMIC_ASSETS_DIRECTORY again, not null.
     */
    public static void setPluginsDynamicAssetsPath(String value){
    	pluginsDynamicAssetsPathTL.set(value);
    	if (value==null){
    		pluginsDynamicAssetsPathTL.remove();
    	}
    }
    
    private static ThreadLocal<Boolean> isLoadingPluginsDynamicAssetsTL = new ThreadLocal<Boolean>(){protected Boolean initialValue() {return true;}};
    public static Boolean isLoadingPluginsDynamicAssets(){
    	return isLoadingPluginsDynamicAssetsTL.get();
    }
    /**
     * Unlike the other setters, this one never removes the entry: it stores the value as given,
     * null included, until the thread sets another.
     */
    public static void setLoadingPluginsDynamicAssets(Boolean value){
    	isLoadingPluginsDynamicAssetsTL.set(value);
    }    
    
    private static ThreadLocal<Boolean> pdfModeTL = new ThreadLocal<Boolean>(){protected Boolean initialValue() {return false;}};
    /**
     * The "pdf_mode" system property, if present with any value, forces true for every thread,
     * whatever setPDFMode was given.
     */
    public static boolean isPDFMode(){
		String arg = System.getProperty("pdf_mode");
    	return arg!=null || pdfModeTL.get();
    }
    /**
     * false removes the entry so the thread returns to the initial false; true is stored only for
     * the calling thread.
     */
    public static void setPDFMode(boolean value){
    	pdfModeTL.set(value);
    	if (value==false){
    		pdfModeTL.remove();
    	}
    }    
    private static ThreadLocal<Boolean> tomcatModeTL = new ThreadLocal<Boolean>(){protected Boolean initialValue() {return false;}};
    /**
     * Checked by getDefaultDpiForPrintOutput, which returns 600 while this is true for the calling
     * thread.
     */
    public static boolean isTomcatMode(){
    	return tomcatModeTL.get();
    }
    public static void setTomcatMode(boolean value){
    	tomcatModeTL.set(value);
    	if (value==false){
    		tomcatModeTL.remove();
    	}
    } 
    private static ThreadLocal<String> tomcatModeBookInfoLocale = new ThreadLocal<String>(){protected String initialValue() {return null;}};
    public static String getTomcatModeBookInfoLocale(){
    	return tomcatModeBookInfoLocale.get();
    }
    /**
     * null removes the entry, leaving the thread with the default null locale.
     */
    public static void setTomcatModeBookInfoLocale(String value){
    	tomcatModeBookInfoLocale.set(value);
    	if (value==null){
    		tomcatModeBookInfoLocale.remove();
    	}
    }
    
    private static ThreadLocal<Boolean> savingFilesToMemoryMapTL = new ThreadLocal<Boolean>(){protected Boolean initialValue() {return false;}};
    public static boolean isSavingFilesToMemoryMap(){
    	return savingFilesToMemoryMapTL.get();
    }
    /**
     * Turning this off also calls clearInMemoryFiles, so the current thread's in-memory images and
     * text files are dropped at the same moment.
     */
    public static void setSavingFilesToMemoryMap(boolean value){
    	savingFilesToMemoryMapTL.set(value);
    	if (value==false){
    		savingFilesToMemoryMapTL.remove();
    		clearInMemoryFiles(); // also clear the stored files
    	}
    }
    
    private static ThreadLocal<Boolean> exportingWithoutImagesTL = new ThreadLocal<Boolean>(){protected Boolean initialValue() {return false;}};
    public static boolean isExportingWithoutImages(){
    	return exportingWithoutImagesTL.get();
    }
    /**
     * false removes the entry so the thread falls back to the initial false.
     */
    public static void setExportingWithoutImages(boolean value){
    	exportingWithoutImagesTL.set(value);
    	if (value==false){
    		exportingWithoutImagesTL.remove();
    	}
    }

    /**
     * Each thread gets its own mutable map; callers add entries directly to the returned map.
     */
    private static ThreadLocal<Map<String,Dimension>> photoDimensionMapTL = new ThreadLocal<Map<String,Dimension>>(){protected Map<String,Dimension> initialValue() {return new HashMap<String, Dimension>();}};
    public static Map<String,Dimension> getPhotoDimensionMap(){
    	return photoDimensionMapTL.get();
    }
    /**
     * Removes the whole map for this thread, so the next getPhotoDimensionMap call creates a fresh
     * empty one.
     */
    public static void clearPhotoDimensionMap(){
    	photoDimensionMapTL.remove();
    }
    
    /**
     * Process-wide, not per thread: one call to setAboutToClose is seen by every thread that reads
     * it.
     */
    private static boolean aboutToClose = false;
    public static void setAboutToClose(boolean aboutToClose){
    	Application.aboutToClose = aboutToClose;
    }
    public static boolean isAboutToClose(){
    	return aboutToClose;
    }
    
    
    // in-memory images / text files, kept per thread
    public static class InMemoryFiles {
    	/**
    	 * Filled by callers through the live maps returned by the getters; clearAll empties both
    	 * maps in place.
    	 */
    	private HashMap<String,byte[]> images = new HashMap<String, byte[]>();
    	private HashMap<String,String> textFiles = new HashMap<String, String>();
    	public void clearAll(){
    		images.clear();
    		textFiles.clear();
    	}
		public HashMap<String, byte[]> getImages() {
			return images;
		}
		public HashMap<String, String> getTextFiles() {
			return textFiles;
		}
    };
    
    /**
     * Keyed by Thread.getId so each thread gets its own InMemoryFiles; the map is wrapped with
     * Collections.synchronizedMap because several threads read and write it at once.
     */
    private static Map<Long,InMemoryFiles> inMemoryFiles = Collections.synchronizedMap(new HashMap<Long,InMemoryFiles>());
    /**
     * Creates and registers a container the first time a thread asks. Only that thread uses its
     * own ID key, so the separate get and put do not collide with other threads.
     */
    public static InMemoryFiles getInMemoryFiles(){
    	long threadID = Thread.currentThread().getId(); 
    	InMemoryFiles memoryFiles =  inMemoryFiles.get(threadID);
    	if (memoryFiles==null){
    		memoryFiles = new InMemoryFiles();
    		inMemoryFiles.put(threadID,memoryFiles);
    	}
    	return memoryFiles;
    }
    /**
     * Removes this thread's entry and empties its maps, so any caller still holding the old
     * InMemoryFiles sees it empty. An entry stays in the shared map until this is called on its
     * own thread.
     */
    public static void clearInMemoryFiles(){
    	long threadID = Thread.currentThread().getId();
    	InMemoryFiles currentMemoryFiles =  inMemoryFiles.remove(threadID);
    	if (currentMemoryFiles != null){
    		currentMemoryFiles.clearAll();
    	}
    }
    
    
    /**
     * Initialized from the same-named method during class initialization, so it reflects PRO at
     * that moment: 300 when false, 450 when true.
     */
    private static double defaultDpiForPrintOutput = Application.defaultDpiForPrintOutput();
    public static double defaultDpiForPrintOutput(){
    	if (PRO)
    		return 450;
    	else
    		return 300;
    }
    /**
     * Tomcat mode on the calling thread always yields 600, ignoring setDefaultDpiForPrintOutput;
     * other threads get the stored value.
     */
    public static double getDefaultDpiForPrintOutput(){
    	if (isTomcatMode())
    		return 600;
    	else
    		return defaultDpiForPrintOutput;
    }
    /**
     * Changes the stored value for all threads, but only reads made outside Tomcat mode see it.
     */
    public static void setDefaultDpiForPrintOutput(double value){
    	defaultDpiForPrintOutput=value;
    }
    /**
     * Same PRO rule as the print DPI, but getDefaultDpiForDecoratorsPrintOutput has no Tomcat-mode
     * override.
     */
    private static double defaultDpiForDecoratorsPrintOutput = Application.defaultDpiForDecoratorsPrintOutput();
    public static double defaultDpiForDecoratorsPrintOutput(){
    	if (PRO)
    		return 450;
    	else
    		return 300;
    }
    public static double getDefaultDpiForDecoratorsPrintOutput(){
    	return defaultDpiForDecoratorsPrintOutput;
    }
    public static void setDefaultDpiForDecoratorsPrintOutput(double value){
    	defaultDpiForDecoratorsPrintOutput=value;
    }
	
	// Error codes shown to the user
	public final static int ERROR_CODE_CREATE_AND_SHOW_GUI = 73;
	public final static int ERROR_CODE_CREATE_AND_SETUP_MAIN_WINDOW = 66;
	public final static int ERROR_CODE_SET_DEFAULT_UI_TABBED_PANE = 74;
	public final static int ERROR_CODE_INIT_APPLICATION = 67;
	public final static int ERROR_CODE_GET_WINDOWS_FONTS_FOLDER = 21;
	public final static int ERROR_CODE_GET_APP_DIR = 22;
	public final static int ERROR_CODE_GET_MY_IMAGES_FOLDER = 23;
	public final static int ERROR_CODE_TEXTUI = 72;

	public final static int ERROR_CODE_UTF_XML_READING_EXCEPTION1 = 44;
	public final static int ERROR_CODE_UTF_XML_READING_EXCEPTION2 = 45;
	public final static int ERROR_CODE_PROBLEM_SAVING_PROJECT_RENAME = 333;
	public final static int ERROR_CODE_PROBLEM_SAVING_PROJECT_RENAME__BOOKDESIGNER_PRIOR_TO_V6 = 33;
	public final static int ERROR_CODE_PROBLEM_SAVING_PROJECT_IO = 34;
	public final static int ERROR_CODE_PROBLEM_SAVING_PROJECT_UNCAUGHT_EXCEPTION = 39;
	public final static int ERROR_CODE_PROBLEM_EXPORTING_FOR_PRINT = 35;
	public final static int ERROR_CODE_EXCEPTION_UPLOADING_ORDER = 36;
	public final static int ERROR_CODE_PROBLEM_UPLOADING_ORDER = 37;
	public final static int ERROR_CODE_PROBLEM_GETTING_PRINT_DIR = 38;
	public final static int ERROR_CODE_PROBLEM_UPGRADING_BOOK_VERSION_CODE_51 = 51;
	public final static int ERROR_CODE_PROBLEM_UPGRADING_BOOK_VERSION_CODE_52 = 52;
	public final static int ERROR_CODE_PROBLEM_UPGRADING_BOOK_VERSION_CODE_53 = 53;
	public final static int ERROR_CODE_PROBLEM_UPGRADING_BOOK_VERSION_CODE_54 = 54;
	public final static int ERROR_CODE_PROBLEM_OPENING_BOOK_CODE_60 = 60;
	
	public final static int ERROR_CODE_PROJECT_MANAGER_SET_SOFTWARE_DIR = 25;
	public final static int ERROR_CODE_PROJECT_MANAGER_COPY_PROJECT = 769;
	
	public final static int ERROR_CODE_CALENDAR_PROJECT_IS_NULL_WHILE_SAVING = 101;
	public final static int ERROR_CODE_CALENDAR_EXCEPTION_WHILE_SAVING = 102;
	
	public final static int ABSOLUTE_MAX_NUMBER_OF_PAGES = 120;
	
    /**
     * Shared cached thread pool executor service
     */
	private static ExecutorService threadPool;

    /**
     * Opens a stream on the named entry of the resource archive; the archive is opened first if
     * this is the first resource request.
     */
    public static InputStream getResource(String _filename) throws IOException {
        return getImageResources().getResourceStream(_filename);
    }

    /**
     * Taken from the JVM default Locale at call time, so changing Locale.setDefault changes every
     * language check that follows.
     */
    public static String getLanguage() {
    	return Locale.getDefault().getLanguage();
    }

    public static boolean isLanguageFrench() {
        return (getLanguage().equals("fr"));
    }
    
    /**
     * Means only "not French": a German locale ("de") also counts as English here.
     */
    public static boolean isLanguageEnglish() {
        return !isLanguageFrench();
    }

    
    /**
     * Chosen at call time from AIRTRANSAT, so unlike the constants above it follows later changes
     * to that flag.
     */
    public static String getSelfUpdateRemotePath(){
    	return	Application.AIRTRANSAT
    			? SELF_UPDATE_REMOTE_PATH_AIRTRANSAT
    			: Application.SELF_UPDATE_REMOTE_PATH;
    }
    
    
    /** Renvoie TRUE si on tourne sous Mac...
	 */
	public static boolean isMacOSX() {
		try {
			// The OS name is read once and cached; later calls return the cached answer without
			// re-reading the property.
			if (MAC_OS_X == null) {
				// A missing "os.name" property makes toLowerCase throw; the catch below then logs
				// it and caches false.
				String lcOSName = System.getProperty("os.name").toLowerCase();
				MAC_OS_X = Boolean.valueOf(lcOSName
						.startsWith("mac os x"));
			}
		} catch (Exception e) {
			Utilities.print(e.toString());
			MAC_OS_X = Boolean.FALSE;
		}
		return MAC_OS_X.booleanValue();
	}
    
    
	/**
	 * Print system parameters for later debugging
	 */
	public static void printSystemInfo(){
		// Writes the same single-line summary that getSystemInfo returns to the program's log
		// output.
		Utilities.print(getSystemInfo());
	}
	/**
	 * Renvoie une string contenant les infos systeme
	 */
	public static String getSystemInfo(){
		try {

			// Any exception while gathering values is turned into an error string below, so this
			// method returns a string instead of throwing.
			String lcOSName = System.getProperty("os.name").toLowerCase();
			String lcJavaVersion = System.getProperty("java.version");
			String lcJavaVMName = System.getProperty("java.vm.name");
			String lcJavaRuntimeVersion = System.getProperty("java.runtime.version");
			String lcOSVersion = System.getProperty("os.version");
			
	    	StringBuilder sb = new StringBuilder();
	    	sb.append("java.version = "+lcJavaVersion);
	    	sb.append(" ---- ");
	    	sb.append("java.vm.name = "+lcJavaVMName);
	    	sb.append(" ---- ");
	    	sb.append("java.runtime.version = "+lcJavaRuntimeVersion);
	    	sb.append(" ---- ");
	    	sb.append("os.name = "+lcOSName);
	    	sb.append(" ---- ");
	    	sb.append("os.version = "+lcOSVersion);
			return sb.toString();
			
		} catch (Exception e){
			return "Error getting system info "+e.toString();
		}
	}
	/**
	 * Returns a short system info string with java version, os version
	 */
	public static String getSystemInfoShortString(){
		// Output looks like "<java version>, <lower-case os name>, <os version>"; a missing
		// property appears as the text "null".
		try {

			String lcOSName = System.getProperty("os.name").toLowerCase();
			String lcJavaVersion = System.getProperty("java.version");
			String lcOSVersion = System.getProperty("os.version");
			
	    	StringBuilder sb = new StringBuilder();
	    	sb.append("" + lcJavaVersion);
	    	sb.append(", ");
	    	sb.append("" + lcOSName);
	    	sb.append(", ");
	    	sb.append("" + lcOSVersion);
			return sb.toString();
			
		} catch (Exception e){
			return "Error getting system info "+e.toString();
		}
	}
	/**
	 * Keeps everything before the last dot and parses it as a double; for example "1.8.0_171" cuts
	 * at index 5 to "1.8" and returns 1.8.
	 */
	public static double getJavaVersion(){
		String version = System.getProperty("java.version");
		return Double.parseDouble(version.substring(0, version.lastIndexOf('.')));
	}
	
	public static String getAppVersionNumberLongStr(){
        return new StringBuffer(512)
        .append(LONG_NAME)
        .append(" v")
        .append(VERSION)
        .append(" (build ")
        .append(BUILD_NUMBER)
        .append(")")
        .append("\n")
        .append("__MEM__")
        .append(" ")
        .append(COPYRIGHT)
        .toString();
	}
	public static String getAppVersionNumberShortStr(){
        return new StringBuffer(64)
        .append(LONG_NAME)
        .append(" v")
        .append(VERSION)
        .append(" (build ")
        .append(BUILD_NUMBER)
        .append(")")
        .toString();
	}
    

    /** Renvoie une image dans l'archive des ressources
 	 * en la localisant dans le jeu de langage correspondant
 	 * 
 	 * @param _filename le nom de base du fichier image
 	 * @param _extension le type de fichier
 	 */
 	public static Image getImageResource(String _filename, String _extension, boolean _localized){
 	    // With _localized false this is the same as the two-argument lookup with no language
 	    // suffix.
 	    if (!_localized) return getImageResource(_filename, _extension);
 	    
 	    try {
 	    	String language_code = getLanguage();
 	        // For example, ("progressbarloading", "png") under a French default locale looks up
 	        // "progressbarloading_fr.png".
 	        String resource = new StringBuffer(_filename).append('_').append(language_code).append('.').append(_extension).toString();
 		    byte [] data = getImageResources().getResource(resource);
 		    // No localized entry falls back to the plain name ("progressbarloading.png" in the
 		    // example), which can itself yield null.
 		    if (data==null)
 		        return getImageResource(_filename,_extension);
 		    else {
    			// Toolkit.createImage builds the image from the bytes, with the actual decoding
    			// done by the AWT toolkit.
    			return Toolkit.getDefaultToolkit().createImage(data);
 		    }
 	    } catch (Exception e) {
 	        // Any failure is logged and returns null, so callers must handle a missing image.
 	        Utilities.print("Application reading static image resources: "+e.toString());
 	        return null;
 	    }
 	}
    	/** Renvoie une image dans l'archive des ressources
 	 * 
 	 * @param _filename le nom de base du fichier image
 	 * @param _extension le type de fichier
 	 */
 	public static Image getImageResource(String _filename, String _extension){
 	    
 	    try {
	    	String resource = null;
	    	// A null extension means _filename already holds the full entry name, for example
	    	// "sd_title.png".
	    	if (_extension != null) {
	    		resource = new StringBuffer(_filename).append('.').append(_extension).toString();
	    	} else {
	    		resource = _filename;
	    	}
	        byte [] data = getImageResources().getResource(resource);
	        // A missing entry returns null quietly; only exceptions are logged.
	        if (data==null)
	            return null;
	        else
	    			return Toolkit.getDefaultToolkit().createImage(data);
	    } catch (Exception e) {
	        Utilities.print("[Application reading image resources] "+e.toString());
	        return null;
	    }
	 	}
 	public static BufferedImage getBufferedImageResource(String _filename, String _extension){
 	    
 	    try {
	    	String resource = null;
	    	if (_extension != null) {
	    		resource = new StringBuffer(_filename).append('.').append(_extension).toString();
	    	} else {
	    		resource = _filename;
	    	}
	        // Unlike getImageResource, this reads through ImageIO, so the image is fully decoded
	        // before returning.
	        InputStream stream = getImageResources().getResourceStream(resource);
	        BufferedImage image = ImageIO.read(stream);
	        // Images of any other type, such as indexed-colour or 3-byte RGB PNGs, are redrawn
	        // onto a new TYPE_INT_ARGB image, so callers always receive that pixel layout.
	        if (image.getType() != BufferedImage.TYPE_INT_ARGB){
	        	// convert to an ARGB Buffered Image
	        	BufferedImage tempImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
	        	Graphics g = tempImage.getGraphics();
	        	g.drawImage(image, 0, 0, null);
	        	// Releases the Graphics object used only for the copy; the converted image then
	        	// replaces the original.
	        	g.dispose();
				image = tempImage; 
	        }
	        return image;
	    } catch (Exception e) {
	        Utilities.print("[Application reading buffered image resources] "+e.toString());
	        return null;
	    }
	 	}
    
    /**
     * Same as the three-argument form with quit false, so the application keeps running after the
     * dialog.
     */
    public static void displayErrorCode(final int errorCode, final Exception exception){
    	displayErrorCode(errorCode, exception, false);
    }
    
    public static void displayErrorCode(final int errorCode, final Exception exception, final boolean quit){
    	// All work is queued on the Swing event thread, so this returns at once, even when called
    	// from a background thread.
    	SwingUtilities.invokeLater(new Runnable(){
    		public void run(){
    	        // The stack trace is both printed and put on the clipboard, so the user can paste
    	        // it when contacting support.
    	        if (exception != null){ Utilities.printStack(exception); Utilities.putExceptionStackTraceInClipboard(exception); }
    	        // Only "fr" gets the French text; every other language gets the English message,
    	        // with the numeric code filled in for __ERROR__.
    	        final boolean  fr = getLanguage() != null && getLanguage().equals("fr");
    	    	String displayMsg = fr ? 
    	    			"SVP contactez SUPPORT@VENDOR.EXAMPLE et indiquez le CODE D'ERREUR __ERROR__".replace("__ERROR__", Integer.toString(errorCode)) :
    	    				"Please contact SUPPORT@VENDOR.EXAMPLE and provide ERROR CODE __ERROR__".replace("__ERROR__", Integer.toString(errorCode));
    	    	JOptionPane.showMessageDialog(null,displayMsg);
    			// showMessageDialog is modal, so the exit with status -2 happens only after the
    			// user closes the dialog.
    			if (quit){ System.exit(-2); }
    		}
    	});
    }
    
    
	/**
	 * These static images are loaded during class initialization, which opens the resource
	 * archive; any that cannot be found are null.
	 */
	public final static Image APP_ICON_IMAGE =
	    Application.getImageResource("bookdesigner","png");

	public final static Image TEXT_ICON_IMAGE =
	    Application.getImageResource("text16","png");

 	public final static Image WARNING_ICON_IMAGE = 
 		Application.getImageResource("warning24","png");

    private static Image PROGRESS_IMAGE_LOADING = null;
    /**
     * Loaded on the first call in the default locale's language; if the lookup returns null the
     * field stays null and the next call tries again.
     */
    public final static Image getProgressLoadingImage(){
    	if (PROGRESS_IMAGE_LOADING == null)
    		PROGRESS_IMAGE_LOADING = Application.getImageResource("progressbarloading","png",true);
    	return PROGRESS_IMAGE_LOADING;
    }
    
    private static Image PROGRESS_IMAGE_EXPORT = null;
    public final static Image getProgressExportImage(){
    	if (PROGRESS_IMAGE_EXPORT == null)
    		PROGRESS_IMAGE_EXPORT = Application.getImageResource("progressbarexport","png",true);
    	return PROGRESS_IMAGE_EXPORT;
    }
    
    private static Image PROGRESS_PROCESSING = null;
    public final static Image getProgressProcessing(){
    	if (PROGRESS_PROCESSING == null)
    		PROGRESS_PROCESSING = Application.getImageResource("progressbarprocessing","png",true);
    	return PROGRESS_PROCESSING;
    }
    
    private static Image PROGRESS_DOWNLOADING = null;
    public final static Image getProgressDownloadingImage(){
    	if (PROGRESS_DOWNLOADING == null)
    		PROGRESS_DOWNLOADING = Application.getImageResource("progressbardownloading","png",true);
    	return PROGRESS_DOWNLOADING;
    }
    
    /**
     * Localized during class initialization, so it uses the default locale at that moment and
     * ignores later locale changes.
     */
    public final static Image MEDIUM_IS_LOADING_ICON_IMAGE = 
    		getImageResource("24_hourglass","png",true);
    
    public final static Image PHOTO_USED_CHECK_ICON_IMAGE = 
    		getImageResource("usage16epson","png");
    
	public final static Image TRASHCAN_ICON_IMAGE = 
		Application.getImageResource("trashcan","png");
	
	public final static Image ROTATION_ICON_IMAGE = 
			Application.getImageResource("rotation","png");
		
	public final static Image ROTATION_COUNTER_CLOCKWISE_ICON_IMAGE = 
			Application.getImageResource("rotation_counter_clockwise","png");

	public final static Image INSERT_BAR_ICON = 
		Application.getImageResource("insertbar75","png");

	/**
	 * Passing false explicitly skips the language suffix; the French variant is a separate
	 * constant below.
	 */
	public final static Image SD_TITLE = 
		Application.getImageResource("sd_title","png", false);

	public final static Image SD_TITLE_FR = 
		Application.getImageResource("sd_title_fr","png", false);


	
	
	/**
	 * Width ratio of the glass pane area relative to the page element canvas
	 */
	public static double GLASSPANES_WIDTH_RATIO = 0.85;
	
	/**
	 * Height ratio of the glass pane area relative to the page element canvas
	 */
	public static double GLASSPANES_HEIGHT_RATIO = 0.95;
	/**
	 * Gap between page element and glasspane corners
	 */
	public static double GLASSPANES_MARGIN = 10;
	
	public static final int DEFAULT_ADDED_PHOTO_BIG_SIDE_SIZE = 216;
	/**
	 * The double casts keep this at 2/3 (about 0.667); with plain int division 2/3 would be 0.
	 */
	public static final double DEFAULT_ADDED_PHOTO_DEFAULT_LANDSCAPE_RATIO = (double)2/(double)3;
	
    /** Structure contenant les path utilisés par Application
     */
    public static class ApplicationPaths {
    	/**
    	 * Fields are package-private with no setters; a new instance passed to setApplicationPaths
    	 * is the way to change them.
    	 */
    	String appDataDir, projectBaseDir;
    	public ApplicationPaths(String _appDataDir, String _projectBaseDir) {
    		this.appDataDir = _appDataDir;
    		this.projectBaseDir = _projectBaseDir;
    	}
    	public String getAppDataDir() {
    		return appDataDir;
    	}
    	public String getProjectBaseDir() {
    		return projectBaseDir;
    	}
    }
    /* variable utilisée pour le stubbing dans les tests; no initializer, so a value set
       during earlier static initialization is kept */
    private static ApplicationPaths testStubbedValues;
    
    /**
     * Renvoie les path utilise par Application
     * 
     * @return Objet de type ApplicationPaths
     */
	public static ApplicationPaths getApplicationPaths() {
		// initialization if necessary
		if (testStubbedValues == null) {
			// Built fresh only while testStubbedValues is null; afterwards the cached or stubbed
			// paths are returned unchanged.
			String appDataIxviTecDir;
			// On macOS the data folder sits directly under user.home, with no "Application Data"
			// level.
			if (isMacOSX()) {
				// NOTE: this is already the "App Data" directory
				appDataIxviTecDir = System.getProperty("user.home")
						+ "/IxviTec Data";
				// on Windows
			} else {
				// Provisional choice; kept unless the folder under user.home is missing and
				// APPDATA points to a folder that exists.
				appDataIxviTecDir = System.getProperty("user.home")
						+ "/Application Data/IxviTec";
				String appDataFolder = System.getProperty("user.home")
						+ "/Application Data";
				// For example, with user.home "/home/u" and no "/home/u/Application Data", the
				// code tries the APPDATA environment variable instead.
				if (!(new File(appDataFolder).exists())) {
					appDataFolder = System.getenv("APPDATA");
					// System.getenv returns null when APPDATA is unset, hence the null check
					// before building a File from it.
					if (appDataFolder != null && (new File(appDataFolder).exists())) {
						appDataIxviTecDir = appDataFolder + "/IxviTec";
					} else {
						// Sets a flag and keeps the provisional user.home path, even though that
						// path's parent folder does not exist.
						windowsAppDataNotFound = true;
					}
				}
			}
			// add trailing slash
			String projectHomeDir = appDataIxviTecDir + "/BookDesigner/";
			// projectBaseDir always ends with a slash, e.g. ".../IxviTec/BookDesigner/".
			testStubbedValues = new ApplicationPaths(appDataIxviTecDir,
					projectHomeDir);
		}
		// The first call caches the result, so later calls always return the same object until
		// setApplicationPaths replaces it.
		return testStubbedValues;
	}
	/**
	 * Replaces the cached paths for every caller; passing null makes the next getApplicationPaths
	 * rebuild them from the system.
	 */
	public static void setApplicationPaths(ApplicationPaths _values) {
		testStubbedValues = _values;
	}
	
	/**
	 * Set only by getApplicationPaths, on the non-macOS branch where neither folder is found; it
	 * stays false before that method first runs.
	 */
	public static boolean windowsAppDataNotFound;

    /**
     * Resolved fresh on every call from Utilities.getSoftwareAppDataDir(), so it follows any
     * change in that directory.
     */
    public static File getMessageSetupFile(){
    	return new File(Utilities.getSoftwareAppDataDir(),MESSAGE_SETUP_FILENAME);
    }
    
    public static File getEmailFile(){
    	return new File(Utilities.getSoftwareAppDataDir(),EMAIL_FILE_NAME);
    }
    /**
     * Relative file name, so it resolves against the current working directory rather than the
     * app-data folder.
     */
    public static File getObsoleteEmailFile(){
    	return new File(EMAIL_FILE_NAME);
    }
    
    // tells if a registered email file exists
    public static boolean registeredEmailFileExists(){
    	// The app-data file is checked first and the working-directory file second; either one
    	// existing is enough to return true.
    	File emailFile = Application.getEmailFile();
    	File emailFileObsolete = Application.getObsoleteEmailFile();
    	if (emailFile!=null && emailFile.exists()) {
   			return true;	    		
    	} else if (emailFileObsolete!=null && emailFileObsolete.exists()) {
   			return true;	    		
    	} else {
    		return false;
    	}
    }
    
    // returns the registered email read from the email file, or null
    public static String getRegisteredEmail(){
    	File file = null;
    	File emailFile = Application.getEmailFile();
    	File emailFileObsolete = Application.getObsoleteEmailFile();
    	// Same lookup order as registeredEmailFileExists, so a file in both places is read from
    	// the app-data location.
    	if (emailFile!=null && emailFile.exists()) {
   			file=emailFile;	    		
    	} else if (emailFileObsolete!=null && emailFileObsolete.exists()) {
   			file=emailFileObsolete;	    		
    	}
    	
    	if (file!=null && file.exists()) {
	    	// Try-with-resources closes the reader on every path, including the early returns
	    	// below.
	    	try (BufferedReader input = new BufferedReader(new FileReader(file))) {
				// Only the first line is used; an empty file makes readLine return null, which is
				// passed back as null.
				String emailLine = input.readLine();
				if (emailLine==null) {
					return null;
				} else {
					return emailLine;					
				}
			} catch (Exception e) {
				// Read errors are logged with the file path and reported as null, the same result
				// as having no email file.
				Utilities.printStack(e,"Error reading registered email from file: "+file.getAbsolutePath());
				return null;
			}
    	} else {
    		return null;
    	}
    }
    
    /**
     * Stores the email through the Settings singleton; it does not write either of the files read
     * by getRegisteredEmail.
     */
    public static void setRegisteredEmail(String email){
   		Settings.instance().setEmail(email);
    }
	/**
	 * Created on the first call and shared afterwards; a cached pool reuses idle threads and
	 * creates new ones when all are busy.
	 */
	public static ExecutorService threadPool() {
		if (threadPool == null){
			threadPool = Executors.newCachedThreadPool();
		}
		return threadPool;
	}


}
