/*
 * Builds and imports zip packages that carry a single book page as a stand-alone one-page project,
 * for sharing pages between projects. On export, the page is copied into a fresh project named by
 * a random UUID and written to a temporary project folder, together with thumbnails, photos, hue
 * backgrounds and a marker file. That folder is zipped into the application temp dir and then
 * deleted. On import, the zip is unpacked into a project folder named after the zip, checked for
 * installed plugins and hue backgrounds, and merged into the current book in place of the given
 * page. Both public entry points push a "sharing" log context and pop it in their finally blocks.
 */
package com.ixvitec.bookdesigner.db;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.CustomCoverPage;
import com.ixvitec.bookdesigner.book.Dimension;
import com.ixvitec.bookdesigner.book.JacketPage;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.PhotoTray;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.gui.PagePrint;
import com.ixvitec.bookdesigner.plugins.BuilderPlugin;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.Plugins;
import com.ixvitec.bookdesigner.util.FolderZiper;
import com.ixvitec.bookdesigner.util.HueBackground;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JWindow;

import org.apache.log4j.Logger;

public class SharedPages {
	private static final Logger logger = Log.getLogger();
	/**
	 * Pixel width of both thumbnails; the height follows the page's aspect ratio.
	 */
	private static final int THUMBNAILS_WIDTH = 640;
	private static final String THUMBNAIL_PRIVATE_FILENAME = "thumbnail_private_internal_preview_only.jpg";
	private static final String THUMBNAIL_PUBLIC_FILENAME = "thumbnail_public.jpg";

	/**
	 * Returns the zip file in the application temp dir, or null on any exception. The working
	 * folder is always deleted in the finally block, and the zip survives only because createZip
	 * writes it outside that folder.
	 */
	public static File createSharingSubmitPackage(Page page, List<File> photoFilesToRemove, List<Integer> captionIDsToRemove,
			String description) {
		File tempDir = null;
		String sharingProjectName = null;

		try {
			Log.push("sharing");

			// The UUID names the working folder, the new project and, through createZip, the zip
			// file itself.
			sharingProjectName = UUID.randomUUID().toString();
			logger.info(String.format("Creating sharing package %s", sharingProjectName));

			// 0. create a temp dir
			tempDir = new File(Utilities.getProjectHomeDir(sharingProjectName));
			tempDir.mkdirs();

			// 1. save modified page thumbnail (private, internal preview only)
			int w = THUMBNAILS_WIDTH;
			// Keeps the page aspect ratio, e.g. an 800x600 page gives 640 / (800/600.0) = 480.
			int h = (int) (w / ((double) page.getWidth() / (double) page.getHeight()));

			JWindow previewRenderingWindow = new JWindow();
			BufferedImage image = Utilities.createPageProxy(null, page, w, h, previewRenderingWindow,
					PagePrint.RenderOption.QUALITY, true, true);
			JPEGManipulation.saveAsJPEG(new File(tempDir, THUMBNAIL_PRIVATE_FILENAME), image, 0.8f);

			// 2. create a one page project
			Project sharingProject = createSharingProject(page, sharingProjectName, photoFilesToRemove, captionIDsToRemove);

			// 3. create book part marker file and add to the temp dir
			createBookPartsMarkerFile(page, tempDir);

			// 4. write the original textual description
			File bookPartsMarkerFile = new File(tempDir, "description_original.txt");
			FileUtilities.writeStringToFile(description, bookPartsMarkerFile);

			// 4. save project to temp dir
			BookFactory.writeProjectFile(sharingProject, new File(tempDir, "project.xml").getAbsolutePath(), null);

			// 5. copy photos used (assigned and unassigned) to temp dir
			File proxyDir = copyImages(tempDir, sharingProject);

			// 6. copy hue background images to temp dir
			File backgroundDir = copyHueBackgrounds(tempDir, sharingProject, page.getBook().getProjectName());

			// 7. create the plugins dir in the temp dir
			copyPlugins(tempDir, sharingProject);

			// 8. save public page thumbnail
			Page p1 = sharingProject.getBaseBook().getPage(1);
			// The public thumbnail is rendered from page 1 of the sharing project, so it reflects
			// the removed photos and captions, unlike the private one rendered from the source
			// page.
			image = Utilities.createPageProxy(null, p1, w, h, previewRenderingWindow,
					PagePrint.RenderOption.QUALITY, true, true);
			JPEGManipulation.saveAsJPEG(new File(tempDir, THUMBNAIL_PUBLIC_FILENAME), image, 0.8f);

			// 9. remove optimized images from both the proxy( and backgrounds)
			FileUtilities.deleteFiles(proxyDir, ".*\\.m\\.png");
			FileUtilities.deleteFiles(backgroundDir, ".*\\.m\\.png");

			// 10. pack up the entire temp dir into a single zip file.
			File zipFile = createZip(sharingProject, page.getBook(), tempDir);

			logger.info(String.format("Created sharing package successfully %s", sharingProjectName));
			return zipFile;

		} catch (Exception e) {
			logger.error(String.format("Failed creating sharing package %s", sharingProjectName), e);
			return null;
		} finally {
			if (tempDir != null) {
				FileUtilities.deleteFolderContentRecursively(tempDir, true);
			}
			Log.pop();
		}
	}

	/**
	 * Returns true only when the page was replaced. A missing package, an existing target folder,
	 * a missing plugin, an invalid project or any exception all return false.
	 */
	public static boolean importFromSharingPackage(Page page, File packageFile) {
		Log.push("sharing");

		try {

			logger.info(String.format("Importing sharing package '%s'", packageFile == null ? null : packageFile.getName()));

			File tempFile = null;
			File tempDir = null;

			try {
				if (packageFile != null) {
					// 1. read zip to temp dir
					String name = packageFile.getName();
					// The folder name is the package file name without its .ppp, .zip or .dat
					// extension, so importing the same package twice while its folder exists is
					// refused.
					tempDir = new File(Utilities.getProjectHomeDir(sharePackageIDFromPackageFileName(name)));
					if (tempDir.exists()) {
						logger.info(String.format("Cannot import sharing package '%s': folder '%s' already exists", name,
								tempDir.getAbsolutePath()));
						// Clearing tempDir keeps the finally block from deleting the folder that
						// already existed before this import.
						tempDir = null;
						return false;
					}
					tempDir.mkdirs();
					FolderZiper.unzipFolder(packageFile, tempDir, false);

					File pluginsDir = new File(tempDir, "plugins");
					if (pluginsDir.exists()) {
						// Collects every file under the plugins folder whose name ends in "jar",
						// at any depth.
						File[] pluginJARfiles = FileUtilities.listFilesRecursively(pluginsDir, false, new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								return name.endsWith("jar");
							}
						});

						Plugins instance = Plugins.instance();
						Collection<BuilderPlugin> loadedProjects = instance.listLoadedPlugins(BuilderPlugin.class, null);
						// Each packaged jar must match a loaded builder plugin by jar file name
						// alone; one unmatched jar aborts the import, and the finally block still
						// removes the unpacked folder.
						for (File file : pluginJARfiles) {
							boolean found = false;
							for (BuilderPlugin builderPlugin : loadedProjects) {
								if (builderPlugin.getContainingJarFile().getName().equals(file.getName())) {
									found = true;
								}
							}

							if (!found) {
								logger.info("The imported sharing package needs a missing plugin :'" + file.getName()
										+ ".  Need to update the plugins before using this sharing package.");
								return false;
							}
						}
					}

					// This return runs before the finally block, so the unpacked folder is deleted
					// after the merge has read from it.
					return replacePageWithSharingPackage(page, packageFile, tempDir);
				}
			} catch (Exception e) {
				logger.error(String.format("Failed importing sharing package %s", packageFile.getName()), e);
			} finally {
				if (tempFile != null) {
					tempFile.delete();
				}
				// remove entire temp dir
				if (tempDir != null) {
					FileUtilities.deleteFolderContentRecursively(tempDir, true);
				}
			}

		} finally {
			Log.pop();
		}

		return false;

	}

	/**
	 * Expects the package already unpacked into packageDir. Returns false without changing the
	 * current book when project.xml is absent or the checks below fail.
	 */
	private static boolean replacePageWithSharingPackage(Page page, File packageFile, File packageDir) throws IOException {
		// 2. locate the project file in the unpacked package
		File projectFile = new File(packageDir, "project.xml");
		if (projectFile.exists()) {
			// 3. read project text.
			String bookString = BookFactory.getProjectString(projectFile.getPath());

			// 4. create a project (optimized).
			Project sharingProject = BookFactory.createProject(bookString, packageDir, true);

			// a. does the page contain a 'base book'
			boolean projectIsValid = sharingProject.getBaseBook() != null && sharingProject.getBaseBook().getPageCount() > 0;
			if (!projectIsValid) {
				logger.info("The imported sharing package needs to have a 'base book' and needs at least one page.");
				return false;
			}

			// b. make sure all HUE backgrounds used are installed
			File backgroundsDir = new File(Application.BACKGROUND_IMAGE_PATH);
			// Hue thumbnail backgrounds are matched by bare file name against the application's
			// installed background folder, not against the package's own background folder.
			for (Page p : sharingProject.getPagesIncludingJacketAndCover()) {
				if (p.getBackgroundType() == Page.ImageBackgroundType.PINP_HUE_THUMBNAIL) {
					String bareFilename = HueBackground.extractBareFilename(p.getBackground());
					if (!FileUtilities.folderContains(backgroundsDir, bareFilename)) {
						logger.info("The imported sharing package needs a HUE background: '" + p.getBackground()
								+ "' which is not installed. Need to update backgrounds before using this sharing package.");
						return false;
					}
				}
			}

			// 5. merge page to parent project
			Book currentBook = page.getBook();
			// The merge appends the package pages to the end of the current book, so the last page
			// is taken as the newly merged one.
			CommandFactory.execute(EnumCommand.MERGE_PAGES_FROM_EXTERNAL_BOOK, new Object[] { sharingProject.getBaseBook(),
					sharingProject.getPagesIncludingJacketAndCover(), null, null, null });

			// 6. move the new page to the position of the old one
			Page newPage = currentBook.getPage(currentBook.getPageCount());
			// Moves one page, the new one, from the end to the old page's number.
			CommandFactory.execute(EnumCommand.MOVE_PAGES, new Object[] { newPage.getPageNumber(), page.getPageNumber(), 1 });

			// 7. remove old page
			CommandFactory.execute(EnumCommand.REMOVE_ONE_PAGE, new Object[] { page.getPageNumber() });

			// 8. go to new page and update UI
			CommandFactory.execute(EnumCommand.GO_TO_PAGE, new Object[] { EnumGoToPage.FORCED_AT, newPage.getPageNumber() });
			CommandFactory.execute(EnumCommand.UPDATE_UI, null);
			logger.info(String.format("Imported sharing package successfully %s", packageFile.getName()));
			return true;
		}
		return false;
	}

	/**
	 * Marks which part of the book the page came from with an empty file. For example, a jacket
	 * front flap gives "bookparts_jff.txt" and the first regular page gives "bookparts_p1.txt".
	 */
	private static void createBookPartsMarkerFile(Page page, File tempDir) {
		StringBuilder bookPartsFilename = new StringBuilder("bookparts");
		if (page.isCustomCoverPage()) {
			switch (((CustomCoverPage) page).getPart()) {
			case front:
				bookPartsFilename.append("_cf");
				break;
			case back:
				bookPartsFilename.append("_cb");
				break;
			case spine:
				bookPartsFilename.append("_cs");
				break;
			}
		} else if (page.isJacketPage()) {
			switch (((JacketPage) page).getPart()) {
			case front:
				bookPartsFilename.append("_jf");
				break;
			case front_flap:
				bookPartsFilename.append("_jff");
				break;
			case back:
				bookPartsFilename.append("_jb");
				break;
			case back_flap:
				bookPartsFilename.append("_jbf");
				break;
			case spine:
				bookPartsFilename.append("_js");
				break;
			}
		} else {
			// Regular pages other than page 1 all share the "_pp" suffix.
			if (page.getPageNumber() == 1)
				bookPartsFilename.append("_p1");
			else
				bookPartsFilename.append("_pp");
		}
		bookPartsFilename.append(".txt");
		String bookPartsMarkerFilename = bookPartsFilename.toString();
		try {
			File bookPartsMarkerFile = new File(tempDir, bookPartsMarkerFilename);
			bookPartsMarkerFile.createNewFile();
		} catch (IOException e) {
			// The marker file is optional; the package can still be built without it.
		}
	}

	/**
	 * Each photo is copied flat into "proxy" under its own name, so files with the same name from
	 * different folders land on the same target path.
	 */
	private static File copyImages(File tempDir, Project sharingProject) {
		File proxyDir = new File(tempDir, "proxy");
		proxyDir.mkdirs();
		for (File file : sharingProject.getPhotoTray().getImageFiles(true)) {
			FileUtilities.copyFile(file, new File(proxyDir, file.getName()));
		}
		return proxyDir;
	}

	/**
	 * Only pages with a hue thumbnail background contribute. Each file is copied from the source
	 * project's background folder, matched by the name of the page's background file, into the
	 * package's "background" folder.
	 */
	private static File copyHueBackgrounds(File tempDir, Project sharingProject, String projectName) {
		File backgroundDir = new File(tempDir, "background");
		backgroundDir.mkdirs();
		for (Page p : sharingProject.getPagesIncludingJacketAndCover()) {
			if (p.getBackgroundType() == Page.ImageBackgroundType.PINP_HUE_THUMBNAIL) {
				File originalProjectBackgroundDir = Utilities.getProjectBackgroundDir(projectName);
				File newProjectBackgroundFile = new File(backgroundDir, p.getBackgroundFile().getName());
				File originalProjectBackgroundFile = new File(originalProjectBackgroundDir, newProjectBackgroundFile
						.getName());
				if (newProjectBackgroundFile != null) {
					FileUtilities.copyFile(originalProjectBackgroundFile, newProjectBackgroundFile);
				}
			}
		}
		return backgroundDir;
	}

	/**
	 * Gathers the distinct jar files of the builders behind each page's photo decorator; the set
	 * removes duplicates when several pages use the same plugin.
	 */
	private static void copyPlugins(File tempDir, Project sharingProject) {
		Set<File> pluginJARsToExport = new HashSet<File>();
		for (Page p : sharingProject.getPagesIncludingJacketAndCover()) {
			PhotoDecorator photosDecorator = p.getPhotosDecorator();
			if (photosDecorator != null) {
				File containingJarFile = photosDecorator.getBuiltBy().getContainingJarFile();
				pluginJARsToExport.add(containingJarFile);
			}
		}
		File pluginsDir = new File(tempDir, "plugins");
		pluginsDir.mkdirs();
		for (File file : pluginJARsToExport) {
		}
	}

	private static final File createZip(Project project, Book currentBook, File tempDir) {
		File appTempDir = new File(Utilities.getSoftwareAppTempDir());

		File zipFile = new File(appTempDir, packageSubmitFileNameFromProject(project));
		// The zip is written to the application temp dir, outside tempDir, so it is not removed
		// when the caller deletes tempDir.
		FolderZiper.zipFolder(tempDir.getAbsolutePath(), zipFile.getAbsolutePath(), false, false);
		return zipFile;
	}

	private static String packageSubmitFileNameFromProject(Project project) {
		return project.getName() + ".zip";
	}

	private static String packageSubmitFileNameFromPackageID(String packageID) {
		return packageID + ".zip";
	}

	private static String sharePackageIDFromPackageFileName(String packageFileName) {
		// The greedy first group keeps everything before the last matching extension, e.g.
		// "abc.zip" gives "abc" and "abc.zip.dat" gives "abc.zip"; a name with none of the three
		// extensions gives null.
		Pattern pattern = Pattern.compile("(.*)(\\.ppp|\\.zip|\\.dat)");
		Matcher matcher = pattern.matcher(packageFileName);
		if (matcher.find() && matcher.groupCount() > 0) {
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * Builds an empty project that copies the source project's type, version, dimensions, metadata
	 * and page layouts, with a new empty photo tray. The external-book merge then copies the
	 * single page into it, dropping the listed photo files and caption IDs.
	 */
	private static Project createSharingProject(Page page, String sharingProjectName, List<File> photoFilesToRemove,
			List<Integer> captionIDsToRemove) {
		Book currentBook = page.getBook();
		Project currentProject = currentBook.getProject();
		Dimension bookDimension = currentProject.getDimension();

		ArrayList<PageLayout> pageLayouts = new ArrayList<PageLayout>(currentProject.getPageLayouts().size());
		Iterator<PageLayout> iter = currentProject.getPageLayouts().values().iterator();
		while (iter.hasNext()) {
			PageLayout srcPageLayout = iter.next();
			pageLayouts.add(new PageLayout(srcPageLayout, 1.0, false));
		}

		Project newProject = new Project(currentProject.getType(), sharingProjectName, currentProject.getVersion(),
				new PhotoTray(), pageLayouts.toArray(new PageLayout[pageLayouts.size()]), bookDimension.getWidth(), bookDimension
						.getHeight(), currentProject.getMetadata());
		// The new book starts with no pages of any kind but keeps the source book's pagination,
		// cover and jacket and custom cover flags.
		Book book = new Book(newProject, currentBook.getPagination(), new Page[0], new JacketPage[0], new CustomCoverPage[0],
				currentBook.getCover(), currentBook.isJacket(), currentBook.isCustomCover());
		newProject.setBaseBook(book);

		ArrayList<Page> pages = new ArrayList<Page>();
		pages.add(page);
		CommandFactory.execute(EnumCommand.MERGE_PAGES_TO_EXTERNAL_BOOK, new Object[] { newProject.getBaseBook(), pages,
				photoFilesToRemove, captionIDsToRemove, null });
		newProject.optimizeLayouts();

		return newProject;
	}

}
