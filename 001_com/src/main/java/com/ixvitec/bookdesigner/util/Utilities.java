package com.ixvitec.bookdesigner.util;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.calendar.CalendarRenderer;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.gui.PagePrint;
import com.ixvitec.bookdesigner.util.upload.SOAPProgressListener;
import com.ixvitec.util.Config;
import com.ixvitec.util.ConfigKeys;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.imgscalr.Scalr;

/**
 * Static helpers shared by the whole program: logging, app-data and project paths, files,
 * network, images, progress bar and resources.
 * Runs while Application initializes, so the only Application member used for paths is
 * getApplicationPaths().
 */
public final class Utilities {

	private static Logger logger = Log.getLogger();

	// project file and folder names inside a project home dir
	private static final String PROJECT_FILE = "project.xml";
	private static final String DEPRECATED_BOOK_FILE = "book.xml";
	private static final String PROJECT_FILE_WHILE_SAVING = "project.xml.saving";
	private static final String CALENDAR_PROJECT_FILE = "calendar.json";
	private static final String TOC_PROJECT_FILE = "toc.json";
	private static final String TOC_RESOURCES_DIR = "tocresources";
	private static final String PROXY_DIR = "proxy";
	private static final String PRINT_DIR = "print";
	private static final String PRINT_BOOK_FILE = "print.xml";
	private static final String BACKGROUND_DIR = "background";
	// folders under the software app-data dir
	private static final String TEMP_DIR = "temp";
	private static final String THUMBNAILS_DIR = "thumbnails";

	// os.name of the Windows versions before Vista
	private static final String[] PRE_UAC_WINDOWS = { "windows 95", "windows 98", "windows me", "windows nt", "windows 2000",
			"windows xp", "windows 2003" };

	private static final double SAME_ASPECT_RATIO_TOLERANCE = 0.01;
	private static final int CONNECTION_CHECK_TIMEOUT_MS = 5000;
	private static final int READ_TEXT_TIMEOUT_MS = 15000;

	private static final Pattern EMAIL_PATTERN =
		Pattern.compile("^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

	private Utilities() {
	}

	// ---------------------------------------------------------------------------------------
	// Logging
	// ---------------------------------------------------------------------------------------

	public static void print(String message) {
		logger.info(message);
	}

	public static void printStack(Throwable t) {
		logger.error(String.valueOf(t), t);
	}

	public static void printStack(Throwable t, String message) {
		logger.error(message, t);
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * So the user can paste it into a message to support.
	 */
	public static void putExceptionStackTraceInClipboard(Throwable t) {
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(getStackTrace(t)), null);
		} catch (Exception e) {
			logger.warn("Cannot put the stack trace in the clipboard: " + e);
		}
	}

	/**
	 * Sets config and logging up for tools that run outside BookDesigner.main.
	 */
	public static void initLog() {
		if (!Config.isValid()) {
			Config.load(ConfigKeys.class, "/com/ixvitec/bookdesigner/config.properties");
		}
		Config.initLog(getSoftwareAppDataDir(false));
	}

	// ---------------------------------------------------------------------------------------
	// Application and app-data paths
	// ---------------------------------------------------------------------------------------

	private static String withTrailingSeparator(String dir) {
		if (dir.endsWith("/") || dir.endsWith(File.separator))
			return dir;
		return dir + File.separator;
	}

	/**
	 * The vendor data dir, without trailing separator: callers append "/name".
	 */
	public static String getAppDataDir() {
		return Application.getApplicationPaths().getAppDataDir();
	}

	/**
	 * The program's data dir holding the projects, with a trailing separator.
	 */
	public static String getSoftwareAppDataDir() {
		return getSoftwareAppDataDir(true);
	}

	/**
	 * @param allowDesignModeOverride in design mode (-Ddesign_mode=1), use the app-data dir set in
	 *            the settings, if any. False where the settings are not usable yet (settings file,
	 *            log init).
	 */
	public static String getSoftwareAppDataDir(boolean allowDesignModeOverride) {
		if (allowDesignModeOverride && "1".equals(System.getProperty("design_mode"))) {
			try {
				String designDir = Settings.instance().getDesignModeAppDataDir();
				if (designDir != null && designDir.trim().length() > 0)
					return withTrailingSeparator(designDir.trim());
			} catch (Exception e) {
				logger.error("Cannot read the design mode app data dir", e);
			}
		}
		return withTrailingSeparator(Application.getApplicationPaths().getProjectBaseDir());
	}

	/**
	 * Created when missing, with a trailing separator.
	 */
	public static String getSoftwareAppTempDir() {
		return makeDirs(getSoftwareAppDataDir() + TEMP_DIR + File.separator);
	}

	/**
	 * Cache of the small images of all projects. Created when missing; never throws (read from a
	 * static initializer).
	 */
	public static String getProjectThumbnailDir() {
		return makeDirs(getSoftwareAppDataDir() + THUMBNAILS_DIR + File.separator);
	}

	private static String makeDirs(String dir) {
		File f = new File(dir);
		if (!f.isDirectory() && !f.mkdirs())
			logger.error("Cannot create directory: " + dir);
		return dir;
	}

	/**
	 * The install folder: the working directory the program is started from, with a trailing
	 * separator.
	 */
	public static String getApplicationAbsolutePath() {
		return withTrailingSeparator(new File(System.getProperty("user.dir")).getAbsolutePath());
	}

	/**
	 * Windows before Vista, which has no UAC.
	 */
	public static boolean isPreUACOS() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		for (String name : PRE_UAC_WINDOWS) {
			if (os.equals(name))
				return true;
		}
		return false;
	}

	/**
	 * Empties the temp dir; with clearThumbnails, the small-image cache too.
	 */
	public static void cleanTemporaryFiles(boolean clearThumbnails) {
		FileUtilities.deleteFolderContentRecursively(new File(getSoftwareAppTempDir()), false);
		if (clearThumbnails)
			FileUtilities.deleteFolderContentRecursively(new File(getProjectThumbnailDir()), false);
	}

	// ---------------------------------------------------------------------------------------
	// Project files
	// ---------------------------------------------------------------------------------------

	/**
	 * With a trailing separator.
	 */
	public static String getProjectHomeDir(String projectName) {
		return getSoftwareAppDataDir() + projectName + File.separator;
	}

	public static String getProjectFile(String projectName) {
		return getProjectHomeDir(projectName) + PROJECT_FILE;
	}

	/**
	 * Temporary file written by a save before it replaces the project file.
	 */
	public static String getProjectFileWhileSaving(String projectName) {
		return getProjectHomeDir(projectName) + PROJECT_FILE_WHILE_SAVING;
	}

	/**
	 * The book file of projects older than the project file.
	 */
	public static String getDeprecatedBookFile(String projectName) {
		return getProjectHomeDir(projectName) + DEPRECATED_BOOK_FILE;
	}

	/**
	 * The project file when present, otherwise the deprecated book file.
	 */
	public static String getExistingProjectFile(String projectName) {
		String projectFile = getProjectFile(projectName);
		if (new File(projectFile).exists())
			return projectFile;
		return getDeprecatedBookFile(projectName);
	}

	public static String getCalendarProjectFile(String projectName) {
		return getProjectHomeDir(projectName) + CALENDAR_PROJECT_FILE;
	}

	public static String getTOCProjectFile(String projectName) {
		return getProjectHomeDir(projectName) + TOC_PROJECT_FILE;
	}

	public static String getProjectTocResources(String projectName) {
		return getProjectHomeDir(projectName) + TOC_RESOURCES_DIR + File.separator;
	}

	/**
	 * No trailing separator: callers append "/name".
	 */
	public static String getProjectProxyDir(String projectName) {
		return getProjectHomeDir(projectName) + PROXY_DIR;
	}

	/**
	 * With a trailing separator: the export appends file names directly.
	 */
	public static String getProjectPrintDir(String projectName) {
		return getProjectHomeDir(projectName) + PRINT_DIR + File.separator;
	}

	public static String getProjectPrintBookFile(String projectName) {
		return getProjectPrintDir(projectName) + PRINT_BOOK_FILE;
	}

	public static File getProjectBackgroundDir(String projectName) {
		return new File(getProjectHomeDir(projectName), BACKGROUND_DIR);
	}

	/**
	 * Names of the folders of the software app-data dir that hold a project or book file, sorted.
	 */
	public static String[] getExistingProjectList() {
		File[] dirs = new File(getSoftwareAppDataDir()).listFiles();
		List<String> names = new ArrayList<String>();
		if (dirs != null) {
			for (File dir : dirs) {
				if (dir.isDirectory() && (new File(dir, PROJECT_FILE).isFile() || new File(dir, DEPRECATED_BOOK_FILE).isFile()))
					names.add(dir.getName());
			}
		}
		String[] result = names.toArray(new String[names.size()]);
		Arrays.sort(result, String.CASE_INSENSITIVE_ORDER);
		return result;
	}

	// ---------------------------------------------------------------------------------------
	// Files
	// ---------------------------------------------------------------------------------------

	public static void copyFile(File source, File dest) throws IOException {
		if (!FileUtilities.copyFile(source, dest))
			throw new IOException("Cannot copy '" + source + "' to '" + dest + "'");
	}

	/**
	 * renameTo, retried after a pause (another process, or the virus scanner, may hold the file).
	 */
	public static boolean renameFile(File from, File to, int retries, int delayMs) {
		for (int i = 0; i <= retries; i++) {
			if (from.renameTo(to))
				return true;
			if (i < retries) {
				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		logger.warn("Cannot rename '" + from + "' to '" + to + "'");
		return false;
	}

	/**
	 * Deletes everything inside dir; dir itself too when rmdir is set.
	 */
	public static boolean deleteFolderContent(File dir, boolean rmdir) {
		return FileUtilities.deleteFolderContentRecursively(dir, rmdir);
	}

	/**
	 * Zips the files at the top level of dir (not its sub-folders, nor the zip itself).
	 * A failure is thrown as UncheckedIOException.
	 */
	public static void zipDirOneLevel(File dir, File zipFile) {
		File[] files = dir.listFiles();
		if (files == null)
			throw new UncheckedIOException(new IOException("Not a directory: " + dir));
		Arrays.sort(files);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			byte[] buf = new byte[64 * 1024];
			for (File file : files) {
				if (!file.isFile() || file.getAbsoluteFile().equals(zipFile.getAbsoluteFile()))
					continue;
				zip.putNextEntry(new ZipEntry(file.getName()));
				try (InputStream in = new FileInputStream(file)) {
					int len;
					while ((len = in.read(buf)) > 0)
						zip.write(buf, 0, len);
				}
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot zip '" + dir + "' into '" + zipFile + "'", e);
		}
	}

	public static boolean writeUTF8(String path, String text) {
		return writeText(path, text, "UTF-8");
	}

	public static boolean writeUTF16(String path, String text) {
		return writeText(path, text, "UTF-16BE");
	}

	private static boolean writeText(String path, String text, String charset) {
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), charset))) {
			out.write(text);
			return true;
		} catch (IOException e) {
			logger.error("Cannot write " + path + ": " + e);
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Network
	// ---------------------------------------------------------------------------------------

	/**
	 * Downloads a text file, read as UTF-8.
	 */
	public static String readTextFile(URL url) throws IOException {
		URLConnection connection = openConnection(url, READ_TEXT_TIMEOUT_MS);
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	public static void downloadFile(URL url, File file, SOAPProgressListener listener, int timeoutMs) throws IOException {
		downloadFile(url, file, listener, timeoutMs, true);
	}

	/**
	 * @param listener told the byte count of each read; may be null
	 * @param throughPartFile write to "name.part" and replace the file only once complete, so an
	 *            interrupted download never leaves a truncated file under the real name
	 */
	public static void downloadFile(URL url, File file, SOAPProgressListener listener, int timeoutMs, boolean throughPartFile) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Cannot create directory: " + parent);

		File target = throughPartFile ? new File(parent, file.getName() + ".part") : file;
		URLConnection connection = openConnection(url, timeoutMs);
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
			byte[] buf = new byte[32 * 1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				if (listener != null)
					listener.soapProgressUpdate(len);
			}
		} catch (IOException e) {
			if (throughPartFile)
				target.delete();
			throw e;
		}

		if (throughPartFile) {
			if (file.exists() && !file.delete()) {
				target.delete();
				throw new IOException("Cannot replace " + file);
			}
			if (!renameFile(target, file, 10, 100)) {
				target.delete();
				throw new IOException("Cannot rename " + target + " to " + file);
			}
		}
	}

	/**
	 * Opens the connection; an HTTP error status is thrown as IOException.
	 */
	private static URLConnection openConnection(URL url, int timeoutMs) throws IOException {
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		connection.setUseCaches(false);
		if (connection instanceof HttpURLConnection) {
			int code = ((HttpURLConnection) connection).getResponseCode();
			if (code >= 400)
				throw new IOException("HTTP " + code + " for " + url);
		}
		return connection;
	}

	/**
	 * True when the URL answers within a short timeout (an HTTP status below 400).
	 */
	public static boolean checkInternetConnection(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(CONNECTION_CHECK_TIMEOUT_MS);
			connection.setReadTimeout(CONNECTION_CHECK_TIMEOUT_MS);
			connection.setUseCaches(false);
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				try {
					return http.getResponseCode() < 400;
				} finally {
					http.disconnect();
				}
			}
			connection.connect();
			return true;
		} catch (Exception e) {
			logger.info("No connection to " + url + ": " + e);
			return false;
		}
	}

	public static boolean launchBrowser(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return true;
			}
			return openWithSystemCommand(url);
		} catch (Exception e) {
			logger.error("Cannot launch the browser on " + url, e);
			return false;
		}
	}

	public static void openFolder(File folder) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				Desktop.getDesktop().open(folder);
			} else {
				openWithSystemCommand(folder.getAbsolutePath());
			}
		} catch (Exception e) {
			logger.error("Cannot open folder " + folder, e);
		}
	}

	/**
	 * Fallback when java.awt.Desktop cannot do it: the platform's own "open" command.
	 */
	private static boolean openWithSystemCommand(String target) throws IOException {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		String[] command;
		if (os.startsWith("windows"))
			command = new String[] { "rundll32", "url.dll,FileProtocolHandler", target };
		else if (os.startsWith("mac"))
			command = new String[] { "open", target };
		else
			command = new String[] { "xdg-open", target };
		new ProcessBuilder(command).start();
		return true;
	}

	// ---------------------------------------------------------------------------------------
	// Images
	// ---------------------------------------------------------------------------------------

	/**
	 * Pixel size read from the image header; null when the file is not a readable image.
	 */
	public static Dimension getImageResolution(File file) {
		try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
			if (iis == null)
				return null;
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			while (readers.hasNext()) {
				ImageReader reader = readers.next();
				try {
					iis.seek(0);
					reader.setInput(iis, true, true);
					return new Dimension(reader.getWidth(0), reader.getHeight(0));
				} catch (Exception e) {
					logger.debug("Reader " + reader + " cannot read the size of " + file + ": " + e);
				} finally {
					reader.dispose();
				}
			}
		} catch (Exception e) {
			logger.error("Cannot read the image size of " + file + ": " + e);
		}
		return null;
	}

	/**
	 * Width over height of the image file; -1 when its size cannot be read.
	 */
	public static double getAspectRatio(File file) {
		Dimension dim = getImageResolution(file);
		if (dim == null || dim.height == 0)
			return -1;
		return getAspectRatio(dim.width, dim.height);
	}

	public static double getAspectRatio(double width, double height) {
		return width / height;
	}

	public static boolean isSameAspectRatio(double ratio1, double ratio2) {
		return Math.abs(ratio1 - ratio2) < SAME_ASPECT_RATIO_TOLERANCE;
	}

	/**
	 * Scale that makes the image cover the whole box (the caller crops the excess).
	 */
	public static double scaleToFill(Dimension image, Dimension box) {
		return Math.max(box.getWidth() / image.getWidth(), box.getHeight() / image.getHeight());
	}

	public static BufferedImage scaleImage(BufferedImage image, int width, int height) {
		return Scalr.resize(image, Scalr.Method.QUALITY, Scalr.Mode.FIT_EXACT, width, height);
	}

	public static boolean isJpegImage(File file) {
		return startsWith(file, new int[] { 0xFF, 0xD8, 0xFF });
	}

	public static boolean isPngImage(File file) {
		return startsWith(file, new int[] { 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A });
	}

	private static boolean startsWith(File file, int[] signature) {
		try (InputStream in = new FileInputStream(file)) {
			for (int b : signature) {
				if (in.read() != b)
					return false;
			}
			return true;
		} catch (IOException e) {
			logger.warn("Cannot read " + file + ": " + e);
			return false;
		}
	}

	/**
	 * Decodes the whole JPEG; false when any part of it cannot be decoded.
	 */
	public static boolean isValidJpegImageFullCheck(File file) {
		try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
			if (iis == null)
				return false;
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
			if (!readers.hasNext())
				return false;
			ImageReader reader = readers.next();
			try {
				reader.setInput(iis, true, true);
				return reader.read(0) != null;
			} finally {
				reader.dispose();
			}
		} catch (Exception e) {
			logger.warn("Invalid JPEG image " + file + ": " + e);
			return false;
		}
	}

	public static BufferedImage createPageProxy(BufferedImage image, Page page, int width, int height, JWindow window,
			PagePrint.RenderOption renderOption) {
		return createPageProxy(image, page, width, height, window, renderOption, false, false);
	}

	public static BufferedImage createPageProxy(BufferedImage image, Page page, int width, int height, JWindow window,
			PagePrint.RenderOption renderOption, boolean useOnlySmallImages) {
		return createPageProxy(image, page, width, height, window, renderOption, useOnlySmallImages, false);
	}

	/**
	 * Renders the page into a width x height image through a PagePrint placed in the hidden window
	 * (components need a parent, but the window is never shown). The given image is drawn into
	 * again when it has that size, otherwise a new one is made.
	 * 
	 * @param useOnlySmallImages photos are drawn from their small cached images (quick previews)
	 * @param showEmptyElements empty captions are drawn as passive placeholders, as in layout
	 *            thumbnails
	 * @return the image, or null when page is null
	 */
	public static BufferedImage createPageProxy(BufferedImage image, Page page, int width, int height, JWindow window,
			PagePrint.RenderOption renderOption, boolean useOnlySmallImages, boolean showEmptyElements) {
		if (page == null) {
			logger.warn("createPageProxy: no page");
			return null;
		}
		if (image == null || image.getWidth() != width || image.getHeight() != height)
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		PagePrint pagePrint = new PagePrint(renderOption, useOnlySmallImages);
		if (window != null)
			window.getContentPane().add(pagePrint);
		Graphics2D g = image.createGraphics();
		try {
			// size first: the elements take their scale from the pane width
			pagePrint.setBounds(0, 0, width, height);
			pagePrint.setPage(page, showEmptyElements ? PagePane.DecorationTypes.BorderAndEmptyInvitesPassive : PagePane.DecorationTypes.None);
			g.setColor(Color.white);
			g.fillRect(0, 0, width, height);
			if (renderOption != PagePrint.RenderOption.FAST) {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			}
			pagePrint.paint(g);
			// a calendar's month page has no elements: its grid is drawn from the calendar project
			CalendarProject calendarProject = page.getBook() == null || page.getBook().getProject() == null ? null
					: page.getBook().getProject().getCalendarProject();
			if (calendarProject != null && CalendarProject.isBottomPage(page.getPageNumber()))
				g.drawImage(new CalendarRenderer(calendarProject, new File(getProjectProxyDir(calendarProject.getProject().getName())))
						.renderMonth(calendarProject.getMonthIndexFromPageNumber(page.getPageNumber()), width, height).image, 0, 0, null);
		} finally {
			g.dispose();
			pagePrint.setPage(null);
			if (window != null)
				window.getContentPane().remove(pagePrint);
		}
		return image;
	}

	// ---------------------------------------------------------------------------------------
	// Progress bar, drawn by the main window
	// ---------------------------------------------------------------------------------------

	private interface MainWindowCall {
		void run(MainWindow mainWindow);
	}

	/**
	 * Runs the call on the Swing thread; nothing happens when there is no main window (tools).
	 */
	private static void onMainWindow(final MainWindowCall call) {
		Runnable r = new Runnable() {
			public void run() {
				MainWindow mainWindow = CommandFactory.getMainWindowHack();
				if (mainWindow != null)
					call.run(mainWindow);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	public static void prepareProgressBar(final Image image, final int value, final Color color) {
		onMainWindow(new MainWindowCall() {
			public void run(MainWindow mainWindow) {
				mainWindow.prepareProgressBar(image, value, color);
			}
		});
	}

	public static void showProgressBar(final int value) {
		onMainWindow(new MainWindowCall() {
			public void run(MainWindow mainWindow) {
				mainWindow.showProgressBar(value);
			}
		});
	}

	public static void updateProgressBar(final int percent) {
		onMainWindow(new MainWindowCall() {
			public void run(MainWindow mainWindow) {
				mainWindow.updateProgressBar(percent);
			}
		});
	}

	public static void updateProgressBar(final long current, final long total) {
		onMainWindow(new MainWindowCall() {
			public void run(MainWindow mainWindow) {
				mainWindow.updateProgressBar(current, total);
			}
		});
	}

	public static void updateProgressBar(final int value, final boolean flag) {
		onMainWindow(new MainWindowCall() {
			public void run(MainWindow mainWindow) {
				mainWindow.updateProgressBar(value, flag);
			}
		});
	}

	public static void hideProgressBar() {
		onMainWindow(new MainWindowCall() {
			public void run(MainWindow mainWindow) {
				mainWindow.hideProgressBar();
			}
		});
	}

	public static void progressUndetermined(final boolean undetermined) {
		onMainWindow(new MainWindowCall() {
			public void run(MainWindow mainWindow) {
				mainWindow.progressUndetermined(undetermined);
			}
		});
	}

	// ---------------------------------------------------------------------------------------
	// GUI helpers and strings
	// ---------------------------------------------------------------------------------------

	/**
	 * String of the bundle "bundle" in the package of clazz, loaded with clazz's class loader
	 * (plugins live in their own jars). A missing key gives the key itself.
	 */
	public static String getResourceString(Class<?> clazz, String bundle, String key) {
		return getResourceString(clazz, clazz.getPackageName(), bundle, key);
	}

	public static String getResourceString(Class<?> clazz, String packageName, String bundle, String key) {
		String baseName = packageName.length() > 0 ? packageName + "." + bundle : bundle;
		try {
			return ResourceBundle.getBundle(baseName, Locale.getDefault(), clazz.getClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			logger.error("Missing resource '" + key + "' in bundle " + baseName);
			return key;
		}
	}

	/**
	 * Design mode only. Null when cancelled.
	 */
	public static Color showDesignModeColorChooser(JComponent parent) {
		return JColorChooser.showDialog(parent, "Color", Color.white);
	}

	public static File showChooseDirectoryDialog(Component parent, File startDirectory) {
		JFileChooser chooser = new JFileChooser(startDirectory);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
			return chooser.getSelectedFile();
		return null;
	}

	/**
	 * Sets a field declared by clazz, private or not. A failure is a programming error and is
	 * thrown unchecked.
	 */
	public static void setPrivateField(Class<?> clazz, String fieldName, Object target, Object value) {
		try {
			Field field = clazz.getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(target, value);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot set field " + clazz.getName() + "." + fieldName, e);
		}
	}

	/**
	 * Calls a method of target, of any visibility, declared by its class or a superclass.
	 * Returns its result, or null when it cannot be called (logged).
	 */
	public static Object invokeMethod(Object target, String methodName, Class<?>[] parameterTypes, Object[] args) {
		if (target == null) {
			logger.error("invokeMethod " + methodName + ": no target");
			return null;
		}
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod(methodName, parameterTypes);
				method.setAccessible(true);
				return method.invoke(target, args);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			} catch (Exception e) {
				logger.error("Cannot invoke " + c.getName() + "." + methodName + ": " + e);
				return null;
			}
		}
		logger.error("No method " + methodName + " in " + target.getClass().getName());
		return null;
	}

	public static boolean validateEmailAddress(String email) {
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}

	/**
	 * Removes trailing white space only.
	 */
	public static String trimAtEndOnly(String s) {
		if (s == null)
			return null;
		int end = s.length();
		while (end > 0 && Character.isWhitespace(s.charAt(end - 1)))
			end--;
		return s.substring(0, end);
	}

	public static String removeAccents(String s) {
		if (s == null)
			return null;
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	// ---------------------------------------------------------------------------------------
	// Memory
	// ---------------------------------------------------------------------------------------

	/**
	 * Before and after large image work: collects twice, running finalizers in between.
	 */
	public static void fullGC() {
		System.gc();
		System.runFinalization();
		System.gc();
	}

	public static void quickGC() {
		System.gc();
	}
}
