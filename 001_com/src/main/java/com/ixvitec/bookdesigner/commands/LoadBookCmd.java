/*
 * Opens a project from its XML file, upgrades older file formats in place, and passes the parsed
 * project to the rest of the application. The constructor takes the project name from the file's
 * parent folder and hands itself to the inherited command manager. doIt then runs fixed steps:
 * check the file, rewrite versions below 3 after backing up book.xml and pinppl.dat, reject
 * versions above 900, parse, merge template page layouts into projects below 900, attach TOC or
 * calendar JSON, rebuild hue images, and start the photo-tray command. Each stage reads the
 * version again through getFileVersion, and fatal failures end the process with System.exit(0).
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.tocbook.TOCProject;
import com.ixvitec.bookdesigner.util.HueBackground;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class LoadBookCmd extends AbstractCommand {
	private static final Logger logger = Log.getLogger();
	private MainWindow mainWindow;
	private String xmlfilename;
	private Book book ;
	/**
	 * Name of the folder that holds the project file; the per-project path helpers are all called
	 * with it.
	 */
	private String projectName;
	
	/**
	 * Checks whether the file version declared in the project file (<Book version="NN">
	 * or <Project version="NN">) can be opened by this software.
	 */
	public static boolean isReadableFileVersion(String xmlFilename,String projectName){
		
		// A result of -1 (file unreadable or no version attribute) passes both tests and counts as
		// readable. Example: 4 returns true, while 950 shows the too-recent message and returns
		// false.
		int fileVersion = LoadBookCmd.getFileVersion(xmlFilename);
		
		// This exact value gets its own message and is tested before the general limit, which it
		// would also exceed.
		if (fileVersion == 1000000){
			Utilities.hideProgressBar();
			JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("CANNOT_OPEN_PROJECT_CODE_60"), "", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}else if (fileVersion > 900){
			Utilities.hideProgressBar();
			JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("BOOK_VERSION_TOO_RECENT"), "", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}
	
	private boolean upgradeFromVersion2(String xmlFilename){
		int fileVersion = LoadBookCmd.getFileVersion(xmlFilename);
		// Only versions 0 to 2 are rewritten; -1 means the version could not be read, and the file
		// is left untouched.
		if (fileVersion!=-1 && fileVersion<3){
			try {
				backupProjectFile(this.projectName);
				// backupProjectFile swallows its own errors and does nothing when a backup already
				// exists, so this file check is the only proof that a backup is in place before
				// book.xml is rewritten.
				if (!new File(Utilities.getProjectHomeDir(this.projectName), "book.xml.v2").exists()) {
					throw new IOException("book.xml backup could not be created");
				}
				upgradeFromVersion2_updatePageLayoutsTagInBookXml(this.projectName,fileVersion);
			}
			catch(Exception e)
			{
				Utilities.print("LoadBookCmd::upgradeFromVersion2 - " + e.toString());
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("PROBLEM_UPGRADING_BOOK_VERSION_CODE_52"));
				// Returning false makes doIt end the application.
				return false;
			}
		}
		return true;
	}

	private void upgradeFromVersion2_updatePageLayoutsTagInBookXml(String projectName, int oldFileVersion) throws IOException {
		// The project's pinppl.dat is replaced first, and a failure there is only logged; the
		// splice below reads the application's copy directly.
		upgradeFromVersion2_upgradePinppl(projectName);
		
		// Replace <PageLayouts from the book.xml file
		// --------------------------------------------
		// Read current book.xml project file and collect from it only the <PageLayouts tag
		// Read from the pinppl.dat file and collect it only the <PageLayouts
		File pinpplApp = new File(Utilities.getSoftwareAppDataDir(), "pinppl.dat");
		String  pinpplAppStr  = BookFactory.getPageLayoutsZip(pinpplApp);
		// A null result from either read leaves book.xml unchanged, including its old version
		// number.
		if(pinpplAppStr != null)
		{
			String  bookxmlFilename = Utilities.getExistingProjectFile(projectName);
			String  bookxmlStr  = BookFactory.getProjectString(bookxmlFilename);
			if(bookxmlStr != null)
			{
				// Example: oldFileVersion 2 turns every ` version="2"` in the text into `
				// version="4"`. Version 0 is left as it is.
				if (oldFileVersion > 0){
					// Mark the project as version 4
					bookxmlStr = bookxmlStr.replace(" version=\"" + oldFileVersion +"\""," version=\"4\"");
				}
				String newBookStr = upgradeFromVersion2_replacePageLayouts(bookxmlStr, pinpplAppStr);
				BookFactory.writeProjectString(bookxmlFilename, newBookStr);
			}
		}
	}
	
	
    /**
     * Splices the new layouts in place of the span from the first "<PageLayouts" through the end
     * of the first "</PageLayouts>". Example: "a<PageLayouts>x</PageLayouts>b" spliced with "N"
     * gives "aNb".
     */
    private String upgradeFromVersion2_replacePageLayouts(String bookxmlStr,String pinpplAppStr) {
    	final String fromTag = "<PageLayouts";
    	final String endTag = "</PageLayouts>";
    	
		int indexFrom = bookxmlStr.indexOf(fromTag);
		int indexEnd  = bookxmlStr.indexOf(endTag);
		// Moves the end index past the closing tag so the tag itself is dropped along with the old
		// content.
		indexEnd += endTag.length();
		
		StringBuffer buf = new StringBuffer(bookxmlStr.length() * 2);
		buf.append(bookxmlStr.substring(0, indexFrom));
		buf.append(pinpplAppStr);
		buf.append(bookxmlStr.substring(indexEnd));
		
		return buf.toString();
	}

	private void upgradeFromVersion2_upgradePinppl(String projectName) {
		//-----------------------------------------------------
		// Step 1: Replace old pinppl.dat by the one from Application
		//-----------------------------------------------------
		
		// Copy new pinppl.dat to the folder of the book
		try{
			File pinpplApp = new File(Utilities.getSoftwareAppDataDir(),"pinppl.dat");
			File pinpplProject = new File(Utilities.getProjectHomeDir(projectName),"pinppl.dat");
			
			// Overwrites the project's copy with the one in the application data folder.
			Utilities.copyFile(pinpplApp, pinpplProject);
		}catch(Exception e){
			Utilities.printStack(e);
		}
	}
	
	/**
	 * Will save a backup of the book.xml and pinppl.dat files
	 * @param projectName
	 */
	private static void backupProjectFile(String projectName){
		String projectFolder = Utilities.getProjectHomeDir(projectName);
		
		//-----------------------------------------------------
		// Step 1: Backup book.xml
		//-----------------------------------------------------
		File bookxmlBackup = new File(projectFolder,"book.xml.v2");
		// An existing backup is never overwritten, so repeated upgrades keep the first saved copy.
		if (!bookxmlBackup.exists()){
			try{
                // Backup of book.xml
                File bookxml = new File(projectFolder,"book.xml");
                Utilities.copyFile(bookxml, bookxmlBackup);

                // Backup of pinppl.dat
                File pinppl = new File(projectFolder, "pinppl.dat");
                // This copy shares the try block with the book.xml copy, so if that copy throws,
                // pinppl.dat is not backed up either.
                File pinpplBackup = new File(projectFolder, "pinppl.dat.v2");
                Utilities.copyFile(pinppl, pinpplBackup);

            } catch(Exception e){
				Utilities.printStack(e,"LoadBookCmd::backupProjectFile");
			}
		}
	}
	
	/**
	 * Read the correct file version, it is declared in the first lines as: <Book version="NN">
	 * or <Project version="NN">
	 */
	private static int getFileVersion(String xmlFilename){
		FileReader fileReader = null;
		try {
			fileReader = new FileReader(xmlFilename);
			BufferedReader reader = new BufferedReader(fileReader);
			String line = null;
			// Matches a line containing "<Book" or "<Project", followed later by whitespace and
			// version="digits"; group 2 holds the digits. Example: `<Book name="x" version="905">`
			// yields 905. The first matching line wins.
			final Pattern pattern = Pattern.compile(String.format(".*<(Book|Project).*\\s%s=\"(\\d+)\".*", "version"));
			Matcher matcher = null; 
			while ((line = reader.readLine()) != null) {
				matcher = pattern.matcher(line);
				if (matcher.matches()){
					if (matcher.groupCount()==2){
						// Digits beyond the int range throw NumberFormatException, which is caught
						// below and gives -1.
						int version = Integer.parseInt(matcher.group(2));
						return version;
					}
				}
			}
		} catch(Exception e){
			Utilities.printStack(e,"LoadBookCmd cannot find file version of book.xml");
		} finally {
			if (fileReader!=null) {
				try {
					fileReader.close();
				} catch (IOException e) {
				} // Ignore exception because we are cleaning up...
				fileReader = null;
			}
		}
		// -1 means the file could not be read or no line matched; callers treat it as unknown and
		// skip their version-based steps.
		return -1;
	}
	
	public LoadBookCmd(MainWindow mainWindow, String xmlfilename) throws FileNotFoundException {
		if (xmlfilename == null) {
			throw new FileNotFoundException("[LoadBookCmd] filename is NULL");
		}
		this.mainWindow = mainWindow;		
		this.xmlfilename = xmlfilename;
		// Compute project name
		this.projectName = new File(xmlfilename).getAbsoluteFile().getParentFile().getName(); 
		
		// Both fields and the project name are set before this call so the command has them when
		// it runs. Example: ".../Trip/book.xml" gives project name "Trip".
		manager.invokeCommand(this); // run this cmd through the command manager
	}

	@Override
	public EnumUndoHistoryCmd doIt() {
		if(xmlfilename != null) {

			final File bookxmlFile = new File(xmlfilename);
			// A missing or zero-length file shows a message and ends the application with exit
			// code 0.
			if (!bookxmlFile.exists() || bookxmlFile.length() == 0){
				// Notify; then exit.
				Utilities.hideProgressBar();
				JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("PROBLEM_UPGRADING_BOOK_VERSION_CODE_53"));
				System.exit(0);
			}

			// Try to convert old projects ?
			if (!upgradeFromVersion2(xmlfilename)){
				// upgradeFromVersion2 has already shown its error dialog, so this only ends the
				// process.
				System.exit(0);
			}

			// Stop on not supported future project versions
			if (!LoadBookCmd.isReadableFileVersion(xmlfilename, this.projectName)){
				// This check runs after the upgrade, so a file just relabelled as version 4 is
				// tested with its new number.
				System.exit(0);
			}

			Utilities.progressUndetermined(true);
			
			// Parsing happens after any rewrite above, so the upgraded page layouts are the ones
			// loaded.
			Project project = BookFactory.createProjectFromFile(xmlfilename);

			// Refresh the page layouts of projects older than version 900
			if (!updatePageLayoutsIfNecessary(project, xmlfilename)) {
				// Layouts are merged into the in-memory project only; book.xml itself is not
				// rewritten by that step.
				System.exit(0);
			}

			// If needed, load the TOCProject json file as well
			if (project.isTOCProjectType() && !Application.DESIGN_MODE) {
				// The TOC JSON file is read only outside design mode, and every failure path
				// leaves this flag false.
				boolean successLoadingTocProject = false;
				
				final File tocProjectFile = new File(Utilities.getTOCProjectFile(projectName));
				if (tocProjectFile.exists()) {
					try{
						final String tocProjectJSON = FileUtils.readFileToString(tocProjectFile, "UTF-8");
						final TOCProject tocProject = TOCProject.createFromJson(tocProjectJSON);
						// IDs are initialised with the stored TOC user id, then cover templates
						// are copied before the TOC project is attached.
						tocProject.initIDs(Settings.instance().getTocProjectsUserId());
						tocProject.copyCoverPagesTemplatesToMyPages();
						project.setTocProject(tocProject);
						successLoadingTocProject = true;
					} catch (IOException e) {
						logger.error("Error loading TOCProject file: " + tocProjectFile, e);
						successLoadingTocProject = false;
					}

				} else {
					successLoadingTocProject = false;
				}

				if (!successLoadingTocProject) {
					// On failure the project is reset to a plain type, so later code no longer
					// treats it as a TOC project; the message is queued on the Swing event thread.
					project.setType(new Project.Type());
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("PROBLEM_OPENING_TOC_PROJECT"));
						}
					});
				}

			}
			if (project.isCalendarProjectType()) {
				boolean successLoadingCalendarProject = false;
				final File calendarProjectFile = new File(Utilities.getCalendarProjectFile(projectName));
				if (calendarProjectFile.exists()) {
					try{
						final String calendarProjectJSON = FileUtils.readFileToString(calendarProjectFile, "UTF-8");
						// The factory call applies the calendar data to project itself; its return
						// value is not kept.
						CalendarProject.createFromJson(calendarProjectJSON, project);
						successLoadingCalendarProject = true;
					} catch (IOException e) {
						logger.error("Error loading CalendarProject file: " + calendarProjectFile, e);
						successLoadingCalendarProject = false;
					}
				} else {
					successLoadingCalendarProject = false;
				}

				// Unlike the TOC case, the project type is kept even when the calendar file is
				// missing or unreadable.
				if (!successLoadingCalendarProject) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("PROBLEM_OPENING_PROJECT"));
						}
					});
				}
			}

			this.book = project.getBaseBook();

			// Check that all the Hueimages exist, otherwise build them now
			if (this.book != null)
			{
				try
				{
					// Each hue image named by the book is built if it is absent. Any exception
					// stops the loop and shows a message, but loading continues.
					List<String> hueBackgroundsList = this.book.getHueBackgroundList();
					if (hueBackgroundsList.size() > 0)
					{
						for (String filteredName : hueBackgroundsList)
						{
							HueBackground.makeSureHueImageExists(this.projectName, filteredName);
						}
					}
				}
				catch(Exception e)
				{
					Utilities.print("makeSureHueImageExists: " + e.toString() );
					e.printStackTrace();
					
					SwingUtilities.invokeLater(new Runnable()
					{ 
						@Override
						public void run()
						{
							JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("PROBLEM_OPENING_PROJECT"));
						}
					});
				}
			}
			
			if(this.book != null) {			
				// The project is registered before the photo-tray command runs; that command
				// receives the book's image files and project name.
				CommandFactory.setProject(project);
				CommandFactory.execute(EnumCommand.LOAD_PHOTO_TRAY, new Object[] { book.getPhotoTray().getImageFiles(false)
						,book.getProjectName() });
			}
			else
			{
				// With no base book the tray is not loaded, but the main window below is still
				// notified.
				Utilities.hideProgressBar();
				
				SwingUtilities.invokeLater(new Runnable()
				{ 
					@Override
					public void run()
					{
						JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("CANNOT_OPEN_PROJECT"));
					}
				});
			}
			
			// Publish changes in Project's state
			if (mainWindow != null) {
				mainWindow.onProjectCreated(project);
			}
		}
		// Loading always clears the undo history, even when the book could not be opened.
		return EnumUndoHistoryCmd.CLEAR_UNDO_HISTORY;
	}

	private boolean updatePageLayoutsIfNecessary(Project project, String xmlFilename) {
		// Calendar projects skip the merge entirely; a null project falls through to the version
		// check.
		if (project != null && project.isCalendarProjectType()) {
			return true;
		}
		int fileVersion = LoadBookCmd.getFileVersion(xmlFilename);
		
		// Only affects projects older than version 900
		if(fileVersion != -1 && fileVersion < 900) {
			try {
				LoadBookCmd.backupProjectFile(this.projectName);

				/* read the layouts of the empty book in XML format and merge them into the project */
				File emptyBookFile = new File(Utilities.getSoftwareAppDataDir(), "pinpeb.dat");
				ZipFile zipFile = new ZipFile(emptyBookFile);
				String xmlstring;
				try {
					// Only the first entry of the pinpeb.dat archive is read, decoded as UTF-8.
					ZipEntry entry = (ZipEntry) zipFile.entries().nextElement();

					int filesize = (int) entry.getSize();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(zipFile.getInputStream(entry), "UTF-8"));
					// The buffer is sized by the entry's uncompressed byte count, and UTF-8 yields
					// at most one char per byte, so the text fits. The loop stops at that count or
					// at end of stream.
					char fileCharArray[] = new char[filesize];
					int total = 0;
					int n;
					while (total < filesize && (n = reader.read(fileCharArray, total, filesize - total)) > 0) {
						total += n;
					}
					xmlstring = new StringBuffer(filesize).append(fileCharArray, 0, total).toString();
				} finally {
					zipFile.close();
				}
				// The template project is parsed with the application data folder as its home.
				Project tempProject = BookFactory.createProject(xmlstring, new File(Utilities.getSoftwareAppDataDir()), true);
				
				HashMap<Integer, PageLayout> oldPageLayouts = project.getPageLayouts();
				// Template layouts replace entries with the same id and add new ones; all others
				// stay. Example: project ids {1,2,7} and template {1,3} leave 1 replaced, 3 added,
				// and 2 and 7 kept.
				for (PageLayout newPL: tempProject.getPageLayouts().values()) {
					oldPageLayouts.put(newPL.getId(), newPL);
				}
				
			} catch (Exception e) {
				Utilities.print("LoadBookCmd::updatePageLayoutsIfNecessary - " + e.toString());
				e.printStackTrace();
				JOptionPane.showMessageDialog(null,Resource.BUNDLE.getString("PROBLEM_UPGRADING_BOOK_VERSION_CODE_54"));
				// Returning false makes doIt end the application.
				return false;
			}
		}
		
		return true;
	}

	@Override
	public boolean undoIt() {
		// This command cannot be undone.
		return false; 
	}
}
