package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.db.BackgroundsRatings;
import com.ixvitec.bookdesigner.enums.EnumBorder;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.ProgressListener;
import com.ixvitec.bookdesigner.util.ProjectManager;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.Log;
import com.room4me.xml.Node;
import com.room4me.xml.SmallXMLParser;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UTFDataFormatException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.apache.log4j.Logger;

/**
 * Creates, loads, saves, backs up and exports book projects.
 */
public abstract class BookFactory {

	private static final Logger logger = Log.getLogger();

	/**
	 * saveProject returns false without writing while either flag is set. Both are plain static
	 * fields, so they only coordinate callers that see each other's writes.
	 */
	private static boolean savingProject = false;
	private static boolean exportingProject = false;

	/**
	 * When this is non-null after parsing, createProject shows one message line per id, with the
	 * page where that image is used.
	 */
	private static ArrayList<Integer> phototrayParsingProblemIdList;

	/**
	 * Images are resolved relative to the directory holding the XML file. Returns null on any read
	 * or parse failure; encoding failures also show a dialog.
	 */
	public static Project createProjectFromFile(String xmlFilename) {
		try {
			File xmlSourceDir = new File(xmlFilename).getParentFile();
			String xmlstring = getProjectString(xmlFilename);
			if (xmlstring == null) {
				return null;
			}
			return createProject(xmlstring, xmlSourceDir);
		} catch (UTFDataFormatException utfe) {
			// just catching the exception type in order to show proper message
			logger.error(Resource.BUNDLE
					.getString("UTF_XML_READING_EXCEPTION2"), utfe);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(null, Resource.BUNDLE
							.getString("UTF_XML_READING_EXCEPTION2"));
				}
			});
			return null;
		} catch (Exception e) {
			logger.error("Problem parsing book XML file:", e);
			return null;
		}
	}

	/**
	 * There is no source directory here, and only images used by pages are loaded.
	 */
	public synchronized static Project createProjectFromString(String xmlstring) {
		try {
			if (xmlstring == null) {
				return null;
			}
			return createProject(xmlstring, null, true);
		} catch (Exception e) {
			logger.error("Problem parsing book XML file:", e);
			return null;
		}
	}

	public static String getProjectString(String xmlFilename)
			throws IOException {

		// Every line gets a trailing "\n", so "\r\n" endings come back as "\n" and a non-empty
		// file always ends with "\n".
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(xmlFilename), "UTF-8"));
		StringBuffer sb = new StringBuffer();
		String line;
		while ((line = in.readLine()) != null) {
			sb.append(line);
			sb.append("\n");
		}
		in.close();

		return sb.toString();
	}

	public static boolean writeProjectString(String xmlFilename, String xml) {

		// Only the file name is kept as the key, so two paths with the same name overwrite each
		// other. This branch always returns true.
		if (Application.isSavingFilesToMemoryMap()) {
			// store the xml in the in-memory text files map, keyed by file name
			String fileName = new File(xmlFilename).getName();
			Map<String, String> textFiles = Application.getInMemoryFiles()
					.getTextFiles();
			textFiles.put(fileName, xml);

		} else {

			// Write the file using UTF-8 as encoding

			try {
				OutputStreamWriter out = new OutputStreamWriter(
						new FileOutputStream(xmlFilename), "UTF-8");
				out.write(xml);
				out.close();

			} catch (Exception e) {
				logger.error("FAILURE saving to disk - <" + xmlFilename
						+ "> - UTF-8 : ", e);
				// In desktop mode a failed write ends the application once the user closes the
				// dialog. The false return happens before that, on the calling thread.
				if (!Application.isTomcatMode()) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(null, Resource.BUNDLE
									.getString("PROBLEM_SAVING_PROJECT_IO"));
							System.exit(-1);
						}
					});
				}
				return false;
			}
		}

		return true;
	}

	public static boolean saveProject(Project project)
			throws InterruptedException {

		// If the project is currently being saved or exported, we just exit
		// the treatment
		if (!BookFactory.savingProject && !BookFactory.exportingProject) {

			BookFactory.savingProject = true;
			boolean writeSuccess = false;
			try {
				// We write the project in a temporary file. If the operation
				// succeeds, we replace the old file with the new one
				String tempXmlFilePathWhileSaving = Utilities
						.getProjectFileWhileSaving(project.getName());
				// Writing to a separate file first leaves the existing project file untouched if
				// the write fails.
				writeSuccess = BookFactory.writeProjectFile(project,
						tempXmlFilePathWhileSaving, null);

				if (writeSuccess) {
					File tempProjectFile = new File(
							tempXmlFilePathWhileSaving);
					File projectFileDestination = new File(
							Utilities.getProjectFile(project.getName()));

					// The old file is removed before the rename. If it can't be deleted, the
					// rename is skipped and the failure branch runs.
					if (projectFileDestination.exists()) {
						if (!projectFileDestination.delete()) {
							writeSuccess = false;
						}

					}

					if (writeSuccess
							&& Utilities.renameFile(tempProjectFile,
									projectFileDestination, 10, 100)) {
						// force backup
						backupBook(project.getName());

						// No problem writing the project file.
						// Now write the deprecated book file which contains a
						// static default content for older versions.

						File deprecatedBookFileDestination = new File(
								Utilities.getDeprecatedBookFile(project
										.getName()));

						// The deprecated file is rewritten on every successful save. A failure
						// here is only logged and does not change the result.
						deprecatedBookFileDestination.delete();

						try {
							FileOutputStream fos = new FileOutputStream(
									deprecatedBookFileDestination);
							OutputStreamWriter out = new OutputStreamWriter(
									fos, "UTF-8");
							out
									.write(BookFactory.DEPRECATED_BOOK_XML_CONTENTS);
							out.close();
						} catch (IOException e) {
							logger.error("", e);
						}

					} else {
						writeSuccess = false;

						if (!Application.isTomcatMode()) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									logger
											.error(Resource.BUNDLE
													.getString("PROBLEM_SAVING_PROJECT_RENAME"));
									JOptionPane
											.showMessageDialog(
													null,
													Resource.BUNDLE
															.getString("PROBLEM_SAVING_PROJECT_RENAME"));
									System.exit(-1);
								}
							});
						}
					}
				}
			} finally {
				BookFactory.savingProject = false;
			}
			return writeSuccess;
		}

		logger
				.error("Exception handled: Already currently saving the project - exit saving method");
		return false;
	}

	public static void backupBook(String projectName) {
		BookFactory.backupBook(projectName, new Date());
	}

	/**
	 * Backup names are "<base>__yyyy-MM-dd__HH-mm__.xml". Backups from other days are zipped, and
	 * a new one is written on the first save of a day or when the newest one is more than 5
	 * minutes old.
	 */
	static void backupBook(String projectName, Date now) {

		String projectHomeDir = Utilities.getProjectHomeDir(projectName);

		boolean shouldCreateFirstBackupToday = true;

		File projectFile = new File(Utilities
				.getExistingProjectFile(projectName));
		String bareFilename = FileUtilities.getBaseName(projectFile);

		// Zero-padded fields make the names sort chronologically as plain strings, which the
		// Arrays.sort below relies on.
		SimpleDateFormat format = new SimpleDateFormat(
				"__yyyy-MM-dd__HH-mm__");
		String nowText = format.format(now);

		String projectBackupFilename = String.format("%s%s.xml", bareFilename,
				nowText);

		try {

			// The groups are date, hour and minute. If a listed file ending in "__.xml" or
			// "__.json" doesn't match, group() throws. The outer catch logs it, and a first backup
			// is still written if the flag was not cleared.
			Pattern regex = Pattern
					.compile("__(\\d\\d\\d\\d-\\d\\d-\\d\\d)__(\\d\\d)-(\\d\\d)");
			Matcher matcher = regex.matcher(nowText);

			matcher.find();
			String date = matcher.group(1);

			File homeDirectory = new File(projectHomeDir);

			if (!homeDirectory.exists()) {
				logger.error("backup to disk - Invalid home directory");
				return;
			}

			String[] xmlBackupFiles = homeDirectory.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith("__.xml") || name.endsWith("__.json");
				}
			});

			ArrayList<File> filesAddedToZip = new ArrayList<File>();

			// With no backup files at all, the flag stays true and the first backup of the day is
			// written at the end.
			if (xmlBackupFiles.length > 0) {

				ZipOutputStream zos = null;

				try {

					// backups from earlier days are moved into a zip archive
					for (String fileName : xmlBackupFiles) {

						matcher = regex.matcher(fileName);
						matcher.find();
						String fileDate = matcher.group(1);

						// The archive is created only when a backup from another day exists, and
						// it is named after the current timestamp.
						if (!fileDate.equals(date)) {

							if (zos == null) {
								BufferedOutputStream fos = new BufferedOutputStream(
										new FileOutputStream(
												projectHomeDir
														+ String
																.format(
																		"%s%s.zip",
																		bareFilename,
																		nowText)));
								zos = new ZipOutputStream(fos);
							}

							ZipEntry ze = new ZipEntry(fileName);
							zos.putNextEntry(ze);
							File fileToZip = new File(projectHomeDir, fileName);
							BufferedInputStream is = new BufferedInputStream(
									new FileInputStream(fileToZip));

							// compress it
							int i;
							while ((i = is.read()) != -1) {
								zos.write(i);
							}

							zos.closeEntry();
							is.close();
							filesAddedToZip.add(fileToZip);
						}
					}

				} catch (Exception e) {
					logger.error("backup to disk - <" + projectBackupFilename
							+ "> failed. Error writing to Zip file: ", e);
					zos = null;
				}

				// Originals are deleted only after the archive closes without error.
				if (zos != null) {
					try {
						zos.close();

						for (File file : filesAddedToZip) {
							file.delete();
						}
					} catch (Exception e) {
						logger.error("backup to disk - <"
								+ projectBackupFilename + "> failed", e);
					}
				}

				// JSON backups are left out here, so only project XML backups decide whether a new
				// backup is due.
				String[] xmlBackupFilesAfterZip = homeDirectory
						.list(new FilenameFilter() {
							public boolean accept(File dir, String name) {
								return name.endsWith("__.xml");
							}
						});

				// If no XML backup from today remains, the flag stays true and a first backup is
				// written below.
				if (xmlBackupFilesAfterZip.length > 0) {

					shouldCreateFirstBackupToday = false;

					Arrays.sort(xmlBackupFilesAfterZip);

					matcher = regex
							.matcher(xmlBackupFilesAfterZip[xmlBackupFilesAfterZip.length - 1]);
					matcher.find();
					int hours = Integer.parseInt(matcher.group(2));
					int minutes = Integer.parseInt(matcher.group(3));
					// For example, the newest at 14:07 is 847 minutes. At 14:13 (853) the
					// difference is 6 and a backup is written; at 14:12 (852) it is 5 and nothing
					// is written. Only today's files are left here, so both times fall on the same
					// day.
					int latestFileInMinutes = hours * 60 + minutes;

					GregorianCalendar cal = new GregorianCalendar();
					cal.setTime(now);
					int nowInMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60
							+ cal.get(Calendar.MINUTE);

					if (nowInMinutes - latestFileInMinutes > 5) {
						writeBackupFiles(projectHomeDir, projectBackupFilename,
								nowText);
					}
				}
			}

		} catch (Exception e) {
			logger.error("backup to disk - <" + projectBackupFilename
					+ "> failed: ", e);
		}

		if (shouldCreateFirstBackupToday) {
			writeBackupFiles(projectHomeDir, projectBackupFilename, nowText);
		}
	}

	/**
	 * Copies project.xml and, if present, calendar.json. Both names end in "__" so the backup
	 * filters pick them up later.
	 */
	private static void writeBackupFiles(String projectHomeDir,
			String projectBackupFilename, String nowText) {
		try {
			Utilities.copyFile(new File(projectHomeDir + "project.xml"),
					new File(projectHomeDir + projectBackupFilename));

			File calendarProjectFile = new File(projectHomeDir + "calendar.json");
			if (calendarProjectFile.exists()) {

				String calendarJsonBackupFilename = String.format("%s%s.json",
						"calendar", nowText);

				Utilities.copyFile(calendarProjectFile,
						new File(projectHomeDir + calendarJsonBackupFilename));
			}

		} catch (Exception e) {
			logger.error("backup to disk - <" + projectBackupFilename
					+ "> failed", e);
		}
	}

	public static boolean exportProjectForPrint(Project project,
			List<Book> selectedBooks, String email, boolean updateRatings,
			int[] pagesToInclude, String projectType, ProgressListener listener)
			throws InterruptedException {

		// This is set without checking savingProject. It makes saveProject refuse to run until the
		// finally block clears it.
		BookFactory.exportingProject = true;

		try {
			if (updateRatings) {
				try {
					BackgroundsRatings
							.incrementUsageCountsFromProjectAndSyncWithWS(project);
				} catch (Exception e) {
					logger.error("", e);
				}
			}

			// The print folder is emptied first so files from an earlier export don't end up in
			// this one.
			if (!Application.isSavingFilesToMemoryMap()) {
				ProjectManager.makeSurePrintFolderExist(project.getName());
				File printDir = new File(Utilities.getProjectPrintDir(project
						.getName()));
				Utilities.deleteFolderContent(printDir, false);
			}

			String xmlFilename = Utilities.getProjectPrintBookFile(project
					.getName());

			return writeProjectPrintFiles(project, selectedBooks, xmlFilename,
					email, pagesToInclude, projectType, listener);

		} finally {
			BookFactory.exportingProject = false;
		}
	}

	public static Project createProject(String xmlstring, File xmlSourceDir) {
		return BookFactory.createProject(xmlstring, xmlSourceDir, false);
	}

	/**
	 * Returns null if anything fails; the error is logged. Accepts the current "Project" root or
	 * an older "Book" root.
	 */
	public static Project createProject(String xmlstring, File xmlSourceDir,
			boolean loadOnlyUsedImages) {

		Project project = null;

		try {
			SmallXMLParser XMLParser = new SmallXMLParser(xmlstring);
			// parse the XML stream
			Node rootNode = XMLParser.getRootNode();

			if (rootNode.getName().equals("Project")) {

				if (xmlSourceDir != null) {
					logger.info("Creating book <" + xmlSourceDir.getName()
							+ ">");
				} else {
					logger.info("Creating book from xml and images in memory");
				}

				// get some book level information
				String projectName = rootNode.getAttributeValue("name");
				String version = rootNode.getAttributeValue("version");

				// parse project type
				Node projectTypeNode = rootNode.getNode("Type");
				Project.Type projectType = parseProjectTypeNode(projectTypeNode);

				// read the book (pages/photo descriptions) size
				Node descriptionSizeNode = rootNode.getNode("DescriptionSize");
				int descriptionWidth = 0;
				int descriptionHeight = 0;
				// A missing <DescriptionSize> node or a non-numeric w/h ends up here and makes the
				// whole load return null.
				try {
					descriptionWidth = Integer.parseInt(descriptionSizeNode
							.getAttributeValue("w"));
					descriptionHeight = Integer.parseInt(descriptionSizeNode
							.getAttributeValue("h"));
				} catch (Exception e) {
					throw new XmlParseException(
							"Invalid book xml: problem with <DescriptionSize>; "
									+ e.toString());
				}

				// Parse the book Metadata
				Map<String, String> metadata = BookFactory
						.parseMetadataNode(rootNode);
				// =====================================================================================
				// parse phototray
				// =====================================================================================
				PhotoTray photoTray = null;
				photoTray = parsePhotoTrayNode(rootNode, projectName,
						xmlSourceDir, loadOnlyUsedImages);

				// =====================================================================================
				// Parse Layouts
				// =====================================================================================
				Node pageLayoutsNode = rootNode.getNode("PageLayouts");
				PageLayout[] pagelayouts = null;

				if (pageLayoutsNode != null) {
					pagelayouts = parsePageLayoutsNode(pageLayoutsNode,
							descriptionWidth, descriptionHeight);
				} else {

					// Without a <PageLayouts> node, loading continues only if layouts can be
					// recovered elsewhere.
					pageLayoutsNode = recoverPageLayoutsNodeFromPinppl();

					if (pageLayoutsNode == null) {

						throw new XmlParseException(
								"Invalid book xml: no <PageLayouts> node under <Book> node - "
										+ "tried to recover but also failed");

					} else {

						pagelayouts = parsePageLayoutsNode(pageLayoutsNode,
								descriptionWidth, descriptionHeight);
					}
				}

				// The project must exist before books are parsed because parseBookNode receives
				// it.
				project = new Project(projectType, projectName, version,
						photoTray, pagelayouts, descriptionWidth,
						descriptionHeight, metadata);

				Node baseBookNode = rootNode.getNode("Book");

				if (baseBookNode != null) {
					Book book = parseBookNode(baseBookNode, project);
					project.setBaseBook(book);
				}

				Node customizedBooksNode = rootNode.getNode("CustomizedBooks");
				if (customizedBooksNode != null) {

					for (Node node : customizedBooksNode.getChildNodesList()) {

						// Children of <CustomizedBooks> not named "Book" are ignored.
						if (node != null && node.getName().equals("Book")) {
							Book book = parseBookNode(node, project);
							project.addBook(book);
						}
					}
				}
			} else if (rootNode.getName().equals("Book")) {
				// No Project top level node: assume this is an old book file
				project = parseOldBookNode(rootNode, xmlSourceDir,
						loadOnlyUsedImages);

			} else {
				throw new XmlParseException(
						"Invalid book xml string: can't find <Project> node at root level");
			}

			// Page numbers are looked up in the root's <Pages> node. The dialog is queued on the
			// Swing thread.
			if (phototrayParsingProblemIdList != null) {
				final StringBuilder msgBuilder = new StringBuilder();

				for (Integer integer : phototrayParsingProblemIdList) {
					int id = integer.intValue();
					int pageno = getPageNoForImagesFromNode(rootNode
							.getNode("Pages"), id);

					msgBuilder.append(
							Resource.BUNDLE.getString(
									"PROBLEM_OPENING_PROJECT_IMAGE").replace(
									"__PAGENO__", Integer.toString(pageno)))
							.append("\n");
				}

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(null, msgBuilder);
					}
				});
			}

			XMLParser = null;

		}
		// Unexpected errors.
		catch (Exception e) {
			logger.error("Problem parsing book XML string:", e);
		}

		return project;
	}

	private static Project.Type parseProjectTypeNode(Node node) {

		Project.Type projectType;
		if (node != null) {
			String typeNameString = node.getAttributeValue("name");
			// An unknown type name makes valueOf throw, so the project fails to load. A missing
			// <Type> node gives the default type.
			Project.Type.TypeNames typeName = Project.Type.TypeNames
					.valueOf(typeNameString);
			String projectTemplate = node.getNodeValue("ProjectTemplate");
			projectType = new Project.Type(typeName, projectTemplate);
		} else {
			projectType = new Project.Type();
		}
		return projectType;
	}

	/**
	 * One page element is created per placeholder, in layout order. A jacket part takes precedence
	 * over a custom cover part.
	 */
	public static Page createPage(PageLayout pageLayout, int width, int height,
			Color pageColor, int[] layoutsAllowed, String pageBackground,
			Page.ImageBackgroundType pageBackgroundType,
			EnumBorder photosBorder, PhotoDecorator photoDecorator,
			EnumPageShadow shadowStyle, Jacket.Part part, CustomCover.Part customCoverPart,
			UUID uuid, Map<String, String> metadata,
			boolean layoutChangesAllowed, boolean pageBackgroundFlipped) {

		// =====================================================================================
		// create the page and fill all pageElements (holders + photos...)
		// =====================================================================================
		final List<PlaceHolder> placeHolders = pageLayout.getPlaceHolders();
		final ArrayList<PageElement> pageElements = new ArrayList<PageElement>(
				placeHolders.size());

		for (PlaceHolder placeHolder : placeHolders) {
			pageElements.add(BookFactory.createDropIn(placeHolder));
		}

		Page page;

		if (part != null) {
		    page = new JacketPage(pageLayout.getId().intValue(),
		            pageElements, width, height, pageColor,
		            layoutsAllowed, pageBackground, pageBackgroundType,
		            photosBorder, photoDecorator, shadowStyle, part, uuid,
		            metadata, layoutChangesAllowed);
		} else if (customCoverPart != null) {
		    page = new CustomCoverPage(pageLayout.getId().intValue(),
                    pageElements, width, height, pageColor,
                    layoutsAllowed, pageBackground, pageBackgroundType,
                    photosBorder, photoDecorator, shadowStyle, customCoverPart, uuid,
                    metadata, layoutChangesAllowed);
		} else {
	        page = new Page(pageLayout.getId().intValue(), pageElements,
	                width, height, pageColor, layoutsAllowed,
	                pageBackground, pageBackgroundType, photosBorder,
	                photoDecorator, shadowStyle, uuid, metadata,
	                layoutChangesAllowed);
		}

		page.setBackgroundFlipped(pageBackgroundFlipped);

		// Elements are linked to the page only after placeholders are assigned; both steps are
		// needed before the page is returned.
		page.assignPlaceHoldersToPageElements(pageLayout);

		for (PageElement pageElement : pageElements) {

			pageElement.setPage(page);
		}

		return page;
	}

	/**
	 * Only photo and caption holders are supported; any other placeholder type throws.
	 */
	public static PageElement createDropIn(PlaceHolder placeHolder) {

		// Book factory only creates Photos and BasicCaptions
		if (placeHolder instanceof PhotoHolder) {
			return new Photo(placeHolder, null);
		} else if (placeHolder instanceof CaptionHolder) {
			return new BasicCaption(placeHolder);
		} else {
			throw new RuntimeException(
					"createDropIn - Unknown place holder: "
							+ placeHolder.toString());
		}
	}

	/**
	 * Reads only the first entry of the archive, in the platform default charset, with one read
	 * call. Returns null on IOException.
	 */
	public static String getPageLayoutsZip(File templateZipFile) {

		String xmlstring = null;

		try {
			ZipFile zipFile = new ZipFile(templateZipFile);

			ZipEntry entry = (ZipEntry) zipFile.entries().nextElement();
			int filesize = (int) entry.getSize();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					zipFile.getInputStream(entry)));

			char[] fileCharArray = new char[filesize];
			reader.read(fileCharArray, 0, fileCharArray.length);

			xmlstring = new StringBuffer(fileCharArray.length + 256).append(
					fileCharArray).toString();

		} catch (IOException e) {
			logger.error("", e);
		}

		return xmlstring;
	}

	//
	// Minimal valid book content written next to the project file so that
	// older versions of the application show a message asking to upgrade.
	//
	private static String DEPRECATED_BOOK_XML_CONTENTS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<Book name=\"deprecated\" version=\"1000000\">"
            + "\n"
            + "<DescriptionSize w=\"792\" h=\"612\" />"
            + "\n"
            + "<PhotoTray>"
            + "\n"
            + "</PhotoTray>"
            + "\n<Pages>"
            + "\n"
            + "<Page number=\"1\" layoutid=\"200000\" layouts_allowed=\"1000,1002,1,13000\">"
            + "\n"
            + "<BasicCaption id=\"2\" name=\"Liberation Sans\" size=\"14\" alignment=\"0\" vertalign=\"center\">"
            + "\n"
            + "<Text>This project has been created by a more recent version of BookDesigner.\n\nPlease install the latest version of BookDesigner to read this project.\n\n------------------------------------------------\n\nCe projet a \u00c3\u00a9t\u00c3\u00a9 cr\u00c3\u00a9\u00c3\u00a9 avec une version plus r\u00c3\u00a9cente de BookDesigner.\n\nSVP t\u00c3\u00a9l\u00c3\u00a9chargez la nouvelle version de BookDesigner pour ouvrir ce projet.</Text>"
            + "\n"
            + "<Line y=\"0.0\" h=\"15.0\">This project has been created by a </Line>"
            + "\n"
            + "<Line y=\"15.0\" h=\"15.0\">more recent version of BookDesigner.</Line>"
            + "\n"
            + "<Line y=\"45.0\" h=\"15.0\">Please install the latest version of </Line>"
            + "\n"
            + "<Line y=\"60.0\" h=\"15.0\">BookDesigner to read this project.</Line>"
            + "\n"
            + "<Line y=\"90.0\" h=\"15.0\">------------------------------------------------</Line>"
            + "\n"
            + "<Line y=\"120.0\" h=\"15.0\">Ce projet a \u00c3\u00a9t\u00c3\u00a9 cr\u00c3\u00a9\u00c3\u00a9 avec une version </Line>"
            + "\n"
            + "<Line y=\"135.0\" h=\"15.0\">plus r\u00c3\u00a9cente de BookDesigner.</Line>"
            + "\n"
            + "<Line y=\"165.0\" h=\"15.0\">SVP t\u00c3\u00a9l\u00c3\u00a9chargez la nouvelle version de </Line>"
            + "\n"
            + "<Line y=\"180.0\" h=\"15.0\">BookDesigner pour ouvrir ce projet.</Line>"
            + "\n" + "</BasicCaption>" + "\n" + "</Page>" + "\n"
            + "</Pages>" + "\n" + "<PageLayouts>" + "\n"
            + "<PL id=\"200000\" type=\"jacket_friendly\" location=\"jacket_front_back\" name=\"default_jacket_back\">"
            + "\n"
            + "<CaptionHolder id=\"2\" aligntop=\"false\">"
            + "\n"
            + "<BB x=\"284.022\" y=\"171.067\" w=\"260.214\" h=\"239.090\" />"
            + "\n" + "</CaptionHolder>" + "\n" + "</PL>" + "\n"
            + "<PL id=\"-1\">" + "\n" + "</PL>" + "\n" + "</PageLayouts>"
            + "\n" + "</Book>";

}
