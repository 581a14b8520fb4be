package com.ixvitec.bookdesigner.util;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Project folders under the software app-data dir: setup, name check, copy, delete.
 */
public class ProjectManager {

	private static Logger logger = Log.getLogger();

	/**
	 * Data files shipped in the application folder and read from the software app-data dir: the
	 * page layouts and the empty book.
	 */
	private static final String[] DATA_FILES = { "pinppl.dat", "pinpeb.dat" };

	// characters no file system accepts in a folder name
	private static final String INVALID_NAME_CHARS = "\\/:*?\"<>|";

	// names Windows reserves for devices
	private static final String[] RESERVED_NAMES = { "con", "prn", "aux", "nul", "com1", "com2", "com3", "com4", "com5",
			"com6", "com7", "com8", "com9", "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9" };

	private static final int MAX_NAME_LENGTH = 100;

	// the name attribute of the project file's root, which the loader takes as the project's name
	private static final Pattern PROJECT_NAME = Pattern.compile("<Project\\s[^>]*?\\bname=\"([^\"]*)\"");

	/**
	 * Creates the software app-data folders and copies the data files there from the application
	 * folder when they are missing or older. A failure shows ERROR_CODE_PROJECT_MANAGER_SET_SOFTWARE_DIR.
	 */
	public static void setupSoftwareDir() {
		try {
			File softwareDir = new File(Utilities.getSoftwareAppDataDir());
			if (!softwareDir.isDirectory() && !softwareDir.mkdirs())
				throw new IOException("Cannot create the software app data dir " + softwareDir);
			// both create their folder when missing
			Utilities.getSoftwareAppTempDir();
			Utilities.getProjectThumbnailDir();

			File appDir = new File(Utilities.getApplicationAbsolutePath());
			for (String name : DATA_FILES) {
				File source = new File(appDir, name);
				File dest = new File(softwareDir, name);
				if (!source.isFile()) {
					logger.error("Data file missing from the application folder: " + source);
					continue;
				}
				if (!dest.exists() || dest.lastModified() < source.lastModified()) {
					logger.info("Copying " + source + " to " + dest);
					Utilities.copyFile(source, dest);
					dest.setLastModified(source.lastModified());
				}
			}
		} catch (Exception e) {
			Utilities.printStack(e, "ProjectManager.setupSoftwareDir");
			Application.displayErrorCode(Application.ERROR_CODE_PROJECT_MANAGER_SET_SOFTWARE_DIR, e);
		}
	}

	/**
	 * True when the name can be a folder name on every system the program runs on.
	 */
	public static boolean isValidFolderName(String name) {
		if (name == null)
			return false;
		String trimmed = name.trim();
		if (trimmed.length() == 0 || trimmed.length() > MAX_NAME_LENGTH || !trimmed.equals(name))
			return false;
		// Windows drops a trailing dot; "." and ".." are not folders of their own
		if (name.endsWith("."))
			return false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isISOControl(c) || INVALID_NAME_CHARS.indexOf(c) >= 0)
				return false;
		}
		String base = name.toLowerCase(Locale.ROOT);
		int dot = base.indexOf('.');
		if (dot >= 0)
			base = base.substring(0, dot);
		for (String reserved : RESERVED_NAMES) {
			if (base.equals(reserved))
				return false;
		}
		return true;
	}

	/**
	 * Deletes the project's folder with everything in it.
	 */
	public static void deleteProject(String projectName) {
		File home = projectHome(projectName);
		if (home == null)
			return;
		if (!FileUtilities.deleteFolderContentRecursively(home, true))
			logger.error("Cannot delete project folder " + home);
	}

	public static boolean isProjectExist(String projectName) {
		File home = projectHome(projectName);
		return home != null && home.exists();
	}

	/**
	 * Copies the whole project folder under the new name, and names the copy in its project file
	 * (the loader takes the project's name, and so its folder, from there). A failure shows
	 * ERROR_CODE_PROJECT_MANAGER_COPY_PROJECT.
	 */
	public static void copyProject(String sourceProjectName, String targetProjectName) {
		try {
			File source = projectHome(sourceProjectName);
			File target = projectHome(targetProjectName);
			if (source == null || !source.isDirectory())
				throw new IOException("No project folder for '" + sourceProjectName + "'");
			if (target == null)
				throw new IOException("Invalid project name '" + targetProjectName + "'");
			if (target.exists())
				throw new IOException("Project '" + targetProjectName + "' already exists");
			if (!FileUtilities.copyFolderRecursively(source, target))
				throw new IOException("Cannot copy " + source + " to " + target);
			String projectFile = Utilities.getProjectFile(targetProjectName);
			if (new File(projectFile).isFile()) {
				String xml = BookFactory.getProjectString(projectFile);
				Matcher name = PROJECT_NAME.matcher(xml);
				if (name.find() && !BookFactory.writeProjectString(projectFile,
						xml.substring(0, name.start(1)) + targetProjectName + xml.substring(name.end(1))))
					throw new IOException("Cannot name the project in " + projectFile);
			}
		} catch (Exception e) {
			Utilities.printStack(e, "ProjectManager.copyProject");
			Application.displayErrorCode(Application.ERROR_CODE_PROJECT_MANAGER_COPY_PROJECT, e);
		}
	}

	public static void makeSurePrintFolderExist(String projectName) {
		File printDir = new File(Utilities.getProjectPrintDir(projectName));
		if (!printDir.isDirectory() && !printDir.mkdirs())
			logger.error("Cannot create print folder " + printDir);
	}

	/**
	 * The project's folder, or null when the name is not a plain folder name (so that no path
	 * outside the software app-data dir is ever touched).
	 */
	private static File projectHome(String projectName) {
		if (!isValidFolderName(projectName)) {
			logger.error("Invalid project name '" + projectName + "'");
			return null;
		}
		return new File(Utilities.getProjectHomeDir(projectName));
	}
}
