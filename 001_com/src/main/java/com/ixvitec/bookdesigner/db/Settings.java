package com.ixvitec.bookdesigner.db;

import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Config;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;

import java.awt.Color;
import java.io.File;

import org.apache.log4j.Logger;

/**
 * User preferences, kept as one JSON-serialized instance in the settings file under the app data
 * directory. Every setter writes the whole file right away.
 */
public class Settings {
	
	private static final Logger logger = Log.getLogger();

	/**
	 * The user email.
	 */
	private String email;

	/**
	 * The current application UI language
	 */
	private String language;

	/**
	 * The community member id of the user, if known.
	 */
	private Integer communityMemberID = null;

	/**
	 * Should auto rotate photos according to EXIF orientation metadata data.
	 */
	private boolean autoRotatePhotosFromEXIF = true;

	/**
	 * Should hide tool tips
	 */
	private boolean hideTooltips = false;

	/**
	 * Should display the lost binding part
	 */
	private boolean displayLostBindingPart = false;

	/**
	 * Should disable zoom image in photo tray
	 */
	private boolean disablePhotoTrayZoomImage = false;

	/**
	 * Should use high quality rendering
	 */
	private boolean highQualityRendering = true;

	/**
	 * The last logged-in user id of the TOC projects
	 */
	private String tocProjectsUserId = null;

	/**
	 * The recently used colors
	 */
	private Color[] recentColors = null;

	/**
	 * The app data dir used in design mode.
	 */
	private String designModeAppDataDir = null;

	/**
	 * The last open project name
	 */
	private String lastOpenProjectName = null;

	/**
	 * The user country ISO code.
	 */
	private String countryISOCode = null;

	/**
	 * The highest version of the stock plugins that has been copied to the app data dir.
	 */
	private Integer stockPluginsCopyVersion = null;
	
	/**
	 * The highest version of the stock backgrounds that has been copied to the app data dir.
	 */
	private Integer stockBackgroundsCopyVersion = null;

	/**
	 * Whether the alphabet plugins bug has already been patched.
	 */
	private boolean hasPatchedAlphabetPluginsBug = false;
	
	/* Getters and setters */
	
	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
		// The boolean returned by save is ignored here. A failed write is only logged, and the new
		// value stays in memory until a later save succeeds.
		save();
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * @param language the language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
		save();
	}


	/**
	 * @return the lastOpenProjectName
	 */
	public String getLastOpenProjectName() {
		return lastOpenProjectName;
	}

	/**
	 * @param lastOpenProjectName the lastOpenProjectName to set
	 */
	public void setLastOpenProjectName(String lastOpenProjectName) {
		this.lastOpenProjectName = lastOpenProjectName;
		save();
	}

	/**
	 * @return the countryISOCode
	 */
	public String getCountryISOCode() {
		return countryISOCode;
	}

	/**
	 * @param countryISOCode the countryISOCode to set
	 */
	public void setCountryISOCode(String countryISOCode) {
		this.countryISOCode = countryISOCode;
		save();
	}

	/**
	 * @return the communityMemberID
	 */
	public Integer getCommunityMemberID() {
		return communityMemberID;
	}

	/**
	 * @param communityMemberID the communityMemberID to set
	 */
	public void setCommunityMemberID(Integer communityMemberID) {
		this.communityMemberID = communityMemberID;
		save();
	}

	/**
	 * @return the autoRotatePhotosFromEXIF
	 */
	public boolean isAutoRotatePhotosFromEXIF() {
		return autoRotatePhotosFromEXIF;
	}

	/**
	 * @param autoRotatePhotosFromEXIF the autoRotatePhotosFromEXIF to set
	 */
	public void setAutoRotatePhotosFromEXIF(boolean autoRotatePhotosFromEXIF) {
		this.autoRotatePhotosFromEXIF = autoRotatePhotosFromEXIF;
		save();
	}

	/**
	 * @return the hideTooltips
	 */
	public boolean isHideTooltips() {
		return hideTooltips;
	}

	/**
	 * @param hideTooltips the hideTooltips to set
	 */
	public void setHideTooltips(boolean hideTooltips) {
		this.hideTooltips = hideTooltips;
		save();
	}

	/**
	 * @return the displayLostBindingPart
	 */
	public boolean isDisplayLostBindingPart() {
		return displayLostBindingPart;
	}

	/**
	 * @param displayLostBindingPart the displayLostBindingPart to set
	 */
	public void setDisplayLostBindingPart(boolean displayLostBindingPart) {
		this.displayLostBindingPart = displayLostBindingPart;
		save();
	}

	/**
	 * @return the disablePhotoTrayZoomImage
	 */
	public boolean isDisablePhotoTrayZoomImage() {
		return disablePhotoTrayZoomImage;
	}

	/**
	 * @param disablePhotoTrayZoomImage the disablePhotoTrayZoomImage to set
	 */
	public void setDisablePhotoTrayZoomImage(boolean disablePhotoTrayZoomImage) {
		this.disablePhotoTrayZoomImage = disablePhotoTrayZoomImage;
		save();
	}

	/**
	 * @return the tocProjectsUserId
	 */
	public String getTocProjectsUserId() {
		return tocProjectsUserId;
	}

	/**
	 * @param tocProjectsUserId the tocProjectsUserId to set
	 */
	public void setTocProjectsUserId(String tocProjectsUserId) {
		this.tocProjectsUserId = tocProjectsUserId;
		save();
	}

	/**
	 * @return the recentColors
	 */
	public Color[] getRecentColors() {
		// This returns the stored array itself. Changes made to its elements reach the file only
		// when some setter next triggers a save.
		return recentColors;
	}

	/**
	 * @param recentColors the recentColors to set
	 */
	public void setRecentColors(Color[] recentColors) {
		// The array is stored as given, not copied.
		this.recentColors = recentColors;
		save();
	}

	/**
	 * @return the stockPluginsCopyVersion
	 */
	public Integer getStockPluginsCopyVersion() {
		return stockPluginsCopyVersion;
	}

	/**
	 * @param stockPluginsCopyVersion the stockPluginsCopyVersion to set
	 */
	public void setStockPluginsCopyVersion(Integer stockPluginsCopyVersion) {
		this.stockPluginsCopyVersion = stockPluginsCopyVersion;
		save();
	}

	/**
	 * @return the stockBackgroundsCopyVersion
	 */
	public Integer getStockBackgroundsCopyVersion() {
		return stockBackgroundsCopyVersion;
	}

	/**
	 * @param stockBackgroundsCopyVersion the stockBackgroundsCopyVersion to set
	 */
	public void setStockBackgroundsCopyVersion(Integer stockBackgroundsCopyVersion) {
		this.stockBackgroundsCopyVersion = stockBackgroundsCopyVersion;
		save();
	}

	/**
	 * @return the highQualityRendering
	 */
	public boolean isHighQualityRendering() {
		return highQualityRendering;
	}

	/**
	 * @param highQualityRendering the highQualityRendering to set
	 */
	public void setHighQualityRendering(boolean highQualityRendering) {
		this.highQualityRendering = highQualityRendering;
		save();
	}

	/**
	 * @return the designModeAppDataDir
	 */
	public String getDesignModeAppDataDir() {
		return designModeAppDataDir;
	}

	/**
	 * @param designModeAppDataDir the designModeAppDataDir to set
	 */
	public void setDesignModeAppDataDir(String designModeAppDataDir) {
		this.designModeAppDataDir = designModeAppDataDir;
		save();
	}
	
	/**
	 * @return the hasPatchedAlphabetPluginsBug
	 */
	public boolean hasPatchedAlphabetPluginsBug() {
		return hasPatchedAlphabetPluginsBug;
	}

	/**
	 * @param hasPatchedAlphabetPluginsBug the hasPatchedAlphabetPluginsBug to set
	 */
	public void setHasPatchedAlphabetPluginsBug(boolean hasPatchedAlphabetPluginsBug) {
		this.hasPatchedAlphabetPluginsBug = hasPatchedAlphabetPluginsBug;
		save();
	}

	/**
	 * The singleton instance.
	 */
	private static Settings instance;

	/**
	 * Return the singleton instance or loaded from file or a new one.
	 * @return the settings instance
	 */
	public static Settings instance() {
		// The instance is loaded on first use. After that, only an explicit reload reads the file
		// again.
		if (instance == null) {
			reload();
		}
		return instance;
	}

	/**
	 * Load from existing settings file or fall back to default values.
	 */
	public static void reload() {

		File settingsFile = settingsFile();

		// A missing file leaves the current instance as it is.
		if (settingsFile.exists()) {

			try {
				String settingsString = FileUtilities.readFileToString(settingsFile);
				// Only a successful parse replaces the current instance. A read or parse error is
				// logged and keeps the previous instance, if there was one.
				instance = (Settings) JsonSerializer.fromJSON(settingsString, Settings.class);
			} catch (Exception e) {
				logger.error("Error reading settings file...",e);
			}
		}

		// Defaults are used only when there is still no instance, meaning on first load with a
		// missing or unreadable file, or when the parse gives null.
		if (instance == null) {
			logger.info("Using default setting values");
			instance = new Settings();
		} 
	}

	/**
	 * Private to help create a singleton.
	 */
	private Settings() {
	}



	/**
	 * Print the current instance values to the log
	 */
	public static void printToLog() {
		// This may create and load the instance if it does not exist yet.
		logger.info(Settings.jsonString());
	}

	/**
	 * Use default pretty print mode.
	 * @return the settings as JSON
	 */
	private static String jsonString() {
		// This always serializes the current singleton, not the object whose setter called save.
		// An object kept across a reload therefore writes the newer instance's values.
		return JsonSerializer.toJSONPrettyPrint(Settings.instance());
	}

	/**
	 * Save the settings file.
	 * @return true if the file was written
	 */
	private static boolean save () {

		try {
			// The whole file is rewritten on every call, with the same pretty-printed JSON that
			// printToLog writes to the log.
			return FileUtilities.writeStringToFile(jsonString(), settingsFile());
		} catch (Exception e) {
			logger.error("Error writing settings file...", e);
		}

		return false;
	}

	/**
	 * @return the settings file.
	 */
	private static File settingsFile() {
		
		File appDataDir = new File(Utilities.getSoftwareAppDataDir(false));

		// The file name comes from the "settings.filename" config key.
		return new File(appDataDir, Config.get("settings.filename"));

	}
}
