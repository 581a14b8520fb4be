/*
 * Starts the desktop application: it shows a splash screen, loads configuration and logging, then
 * starts two background jobs, one that downloads remote configs and lists and one that opens the
 * database and syncs ratings. On the main thread it picks the default locale, checks the memory
 * limit, creates a user id if none exists, and starts a country lookup. A one-time cleanup of
 * cached plugin files runs next. Finally it builds the main window on the Swing event thread.
 */
package com.ixvitec.bookdesigner;

import com.ixvitec.bookdesigner.calendar.CalendarsConfig;
import com.ixvitec.bookdesigner.calendar.RemoteCalendarsList;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.covers.CoversConfig;
import com.ixvitec.bookdesigner.covers.RemoteCoversList;
import com.ixvitec.bookdesigner.db.BackgroundsRatings;
import com.ixvitec.bookdesigner.db.DB;
import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.enums.EnumMainView;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.plugins.PluginsConfig;
import com.ixvitec.bookdesigner.plugins.RemotePluginsList;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.tocbook.RemoteTocProjectsList;
import com.ixvitec.bookdesigner.tocbook.TocProjectsConfig;
import com.ixvitec.bookdesigner.util.ImageCacheManager;
import com.ixvitec.bookdesigner.util.ProjectManager;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.splash.SplashScreen;
import com.ixvitec.util.Config;
import com.ixvitec.util.ConfigKeys;
import com.ixvitec.util.GeoIP2;
import com.ixvitec.util.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;

public class BookDesigner {
	
	/**
	 * Held at null, so the locale is always resolved from the saved setting or the operating
	 * system below.
	 */
	private static final Locale LANGUAGE = null;
	
	private MainWindow mainwindow;

	private void createAndShowGUI(EnumMainView initialView) {
		try {
			// The look and feel is set before any window is built so new components pick it up; a
			// failure only reports error 73 and startup continues.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			Utilities.print("Problem setting look and feel: " + e.toString());
			Application.displayErrorCode(73, e);
		}

		try {
			// Create and set up the window.
			mainwindow = new MainWindow(initialView);
			@SuppressWarnings("unused")
			CommandFactory cmdFactory = new CommandFactory(mainwindow);
			@SuppressWarnings("unused")
			SystemCommandFactory sysCmdFactory = new SystemCommandFactory(
					mainwindow);
			// Closing the main window ends the whole JVM, background pool tasks included.
			mainwindow.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
			
			mainwindow.setSize(new Dimension(1024, 740));
			
			// Debug
			try {
				// With the property missing, parseInt(null) throws and is swallowed, so the window
				// keeps its default position.
				String offsetXString = System.getProperty("DEBUG_START_OFFSET_X");
				int offsetX = Integer.parseInt(offsetXString);
				
				mainwindow.setLocation(offsetX, 0);
			} catch (Exception ex) {
				// ignore
			}
			// End Debug
			
			mainwindow.setVisible(true);
		} catch (Exception e) {
			Utilities.print(e.toString());
			Application.displayErrorCode(66, e);
		}
	}
	
	/**
	 * @param args the command line arguments
	 */
	public static void main(final String[] args) {
		// Splash problems are only logged and never stop startup.
		try {
			SplashScreen.instance().splash();
			SplashScreen.instance().showStatus("v9.0.0");
			SplashScreen.instance().setStatusBar(Color.white, new Color(233,99,52));
			SplashScreen.instance().waitForSplash();
		} catch(Exception e) {
			Utilities.print(e.toString());
		}

		// Config must be loaded before the log is set up and before any Config.get call, such as
		// the remote URL read in the background job.
		Config.load(ConfigKeys.class, "/com/ixvitec/bookdesigner/config.properties");
		Config.initLog(Utilities.getSoftwareAppDataDir(false));
		
		ProjectManager.setupSoftwareDir();
		
		if (Application.TOC_PROJECTS_MODE_ENABLED) {
			// Fills the list from its cache first so it has content before the background download
			// below finishes.
			RemoteTocProjectsList.initFromCache();
		}
		
		// These downloads run one after another on a pool thread, with RemoteConfig fetched first;
		// the window is built without waiting for them.
		Application.threadPool().submit(new Runnable() {

			@Override
			public void run() {
				RemoteConfig.download(Config.get("remote.config.url"));
				
				PluginsConfig.download();
				RemotePluginsList.download();
				
				if (Application.TOC_PROJECTS_MODE_ENABLED) {
					TocProjectsConfig.download();
					RemoteTocProjectsList.download();
				}
				
				CoversConfig.download();
				RemoteCoversList.download();
				
				CalendarsConfig.download();
				RemoteCalendarsList.download();
			}
			
		});
		
		// Database setup and ratings sync run on a separate pool thread, in parallel with the
		// downloads.
		Application.threadPool().submit(new Runnable() {

			@Override
			public void run() {
				DB.init();
				
				// Force execute the first queries
				if (DB.getConnection() == null) {
					
				}
				
				BackgroundsRatings.initAndSync();
			}
			
		});

		Utilities.print(Log.getBuiltOnDateString(BookDesigner.class, "BookDesigner.class"));
		Settings.printToLog();
		Application.printSystemInfo();
		
		// Order of choice: a saved setting of "francais" or "english", then the OS language, and
		// English on any exception; any other saved value leaves the JVM default untouched.
		if (LANGUAGE == null) {
			try {
				String languageSetting = Settings.instance().getLanguage();
				
				if (languageSetting == null) {
					
					// Mac OS X
					if ( Application.isMacOSX()) {
						// English is set first so a failing script still leaves a defined locale.
						Locale.setDefault(Locale.CANADA);
						
						 StringBuffer output = new StringBuffer();
						 try {
							 Utilities.print("Calling shell script to get user language");
							 Process p = Runtime.getRuntime().exec(
										new String[]{"sh", "-c", "langs=(`defaults read NSGlobalDomain AppleLanguages`) ; echo ${langs[1]/,/}"});
							 BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
							 p.waitFor();
							 String line = "";			
							 while ((line = reader.readLine())!= null) {
								 output.append(line).append("\n");
							 }
							 
							 // Any output containing "fr" picks French; everything else, empty
							 // output included, falls back to English.
							 if (output != null && output.toString().trim().contains("fr")) {
								 Locale.setDefault(Locale.CANADA_FRENCH);
							 } else if (output != null && output.toString().trim().contains("en")) {
								 Locale.setDefault(Locale.CANADA);
							 } else {
								 Locale.setDefault(Locale.CANADA);
							 }
							 
							 Utilities.print("Local has been set to : " + Application.getLanguage());

						 } catch (Exception e) {
							Utilities.printStack(e);
						 }
					// Windows	
					} else {
						// The first file is used when it is non-null and exists; otherwise the
						// second, which may also be missing.
						File languageFile = ( ( Application.languageFile1 != null ) && Application.languageFile1.exists()? Application.languageFile1 : Application.languageFile2);
						if (languageFile!=null && languageFile.exists()) {
							BufferedReader reader = new BufferedReader(new FileReader(languageFile));
							try {
								String line = null;
								// Only the first line is read, compared in lower case; a value
								// other than "francais" or "english" leaves the locale unchanged.
								if ((line = reader.readLine()) != null) {
									line = line.toLowerCase();
									if (line.equals("francais")) {
										Locale.setDefault(Locale.CANADA_FRENCH);
									} else if (line.equals("english")) {
										Locale.setDefault(Locale.CANADA);
									}
								}
							} finally {
								reader.close();
							}
						} else {
							// Default to English
							Locale.setDefault(Locale.CANADA);
						}
					}
				} else if (languageSetting.equals("francais")) {
					Locale.setDefault(Locale.CANADA_FRENCH);
				} else if (languageSetting.equals("english")) {
					Locale.setDefault(Locale.CANADA);
				}
			} catch (Exception e) {
				// Any failure while reading the setting or the files ends in English.
				Utilities.print(e.toString());
				Locale.setDefault(Locale.CANADA);
			}
		} else {
			Locale.setDefault(LANGUAGE);
		}
		
		// Display the maximum memory setting if it's defined
		try {
			// mem.max is given in megabytes, for example "512" becomes 536870912 bytes.
			String memMax = System.getProperty("mem.max");
			if (memMax != null) {
				int memMaxMo = Integer.parseInt(memMax);
				// The cast to long comes before the multiplication; 4096 MB would overflow an int,
				// since 4096*1048576 equals 2^32.
				long memMaxBytes = (long) memMaxMo * 1024 * 1024;
				ImageCacheManager.setJVMMaxMemSetting(memMaxBytes);
				Utilities.print(ImageCacheManager.getAboutMemString());
				// The dialog and exit are queued on the event thread, so the rest of main keeps
				// running until the dialog is dismissed.
				if (memMaxMo < Application.APPLICATION_MINIMUM_MEMORY) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("NOT_ENOUGH_MEM_TO_START_APP"));
							System.exit(-1);
						}
					});
				}
			}
		} catch(Exception e) {
			Utilities.print(e.toString());
		}
		
		// The id is made only once and then kept in Settings for later runs.
		if (Settings.instance().getTocProjectsUserId() == null) {
			try {
				long timeStamp = new Date().getTime();
				// Math.random() times 65535, floored, gives 0 to 65534, formatted as four
				// uppercase hex digits, for example 255 becomes "00FF".
				String randomPart = String.format( "%04X", (int) Math.floor(Math.random() * (Math.pow(2, 16)-1)));
				// The millisecond time is zero-padded to 14 digits, so 123456789012 with "00FF"
				// gives "00123456789012_00FF".
				String userID = String.format( "%014d_%s", timeStamp, randomPart);
				
				Settings.instance().setTocProjectsUserId(userID);
			} catch(Exception ex) {
				Utilities.printStack(ex, "Error setting the tocProjectsUserId setting.");
			}
		}
		
		// The lookup runs in the background and is retried on each start until a code has been
		// stored.
		if (Settings.instance().getCountryISOCode() == null) {
			Application.threadPool().submit(new Runnable() {

				@Override
				public void run() {
					String countryCode = GeoIP2.getCountryCode();
					Settings.instance().setCountryISOCode(countryCode);
				}
				
			});
		}
		
		// Runs before the window is built, so the deleted cached plugins are not loaded in this
		// session.
		patchAlphabetPluginsBug2017_06_05();
		
		// The constructor queues window creation on the event thread and returns, which ends main.
		new BookDesigner(EnumMainView.EDIT_BOOK);
	}
	
	
	/**
	 * Deletes a number of cached plugin files so that they get replaced.
	 * It is safe to call this method every time at opening of the software
	 * as it will be executed only once.
	 */
	@SuppressWarnings("deprecation")
	private static void patchAlphabetPluginsBug2017_06_05() {
		try {
			// The flag is checked and set through Settings, so the deletions happen at most once
			// across runs.
			if (!Settings.instance().hasPatchedAlphabetPluginsBug()) {
				// Set to true AT THE BEGINNING of the function so it's only
				// possible to execute this code once EVEN IF THERE IS AN ERROR
				Settings.instance().setHasPatchedAlphabetPluginsBug(true);
				
				File pluginsCacheDir = new File(Application.PLUGINS_CACHE_DIRECTORY);
				
				// deleteQuietly neither throws nor complains when the file is already gone.
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_aeroport_120323.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_anonymous_120323.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_aquarelle_151107.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_babycubes_120323.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_balloonparty_120323.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_cercles_150722.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_craie_151107.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_doodle_151107.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_drapeaux_151107.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_estampes_151107.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_fleurs_151107.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_funnygraffiti_120323.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_grunge_120323.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_narrow_151107.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_panic_120323.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_reflexion_151107.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_retro_151107.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_safari_120323.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_sketch_120323.jar"));
				FileUtils.deleteQuietly(new File(pluginsCacheDir, "ca_a_textures_151107.jar"));
			}
		} catch (Exception ex) {
			Utilities.print(ex.toString());
		}
    }
	
	/**
	 * Constructing the object starts the GUI; no other setup is needed by callers.
	 */
	public BookDesigner(EnumMainView initialView) {
		run(initialView);
	}
	
	/**
	 * initialize runs on the calling thread, while window creation is deferred to the event
	 * thread.
	 */
	private void run(final EnumMainView initialView) {
		initialize();

		// Schedule a job for the event-dispatching thread:
		// creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				createAndShowGUI(initialView);
			}
		});
	}
	
	private void initialize() {
		
	}
	
}
