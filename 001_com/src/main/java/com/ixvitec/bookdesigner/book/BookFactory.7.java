package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.calendar.CalendarRenderer;
import com.ixvitec.bookdesigner.enums.EnumBorder;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.IDecoratorWantsShadow;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;
import com.ixvitec.bookdesigner.plugins.Plugins;
import com.ixvitec.bookdesigner.tocbook.TOCProject;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.ProgressListener;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

public abstract class BookFactory {
	private static final Logger logger = Log.getLogger();

	private static void savePhoto(final Photo photo, final Integer photoTrayId, final StringBuffer pagesXml) {
		// A null photo, or one without a placeholder, produces no XML at all.
		if (photo != null && photo.getPlaceHolder() != null) {
			TagHelper t = new TagHelper(pagesXml, "Photo");
			t.addAttribute("id", String.valueOf(photo.getElementId()));

			if (photo.isClipartMode()) {
				// Clipart photos get imagefileid -1 instead of photoTrayId. They get
				// clipart_wants_shadow only when their decorator asks for a shadow.
				t.addAttribute("imagefileid", String.valueOf(-1));
				t.addAttribute("output_dpi", "-1");
				t.addAttribute("clipart_mode", "true");

				final PhotoDecorator photoDecorator = photo.getDecorator();
				if (photoDecorator != null && photoDecorator instanceof IDecoratorWantsShadow) {
					if (((IDecoratorWantsShadow) photoDecorator).wantsShadow()) {
						t.addAttribute("clipart_wants_shadow", "true");
					}
				}
			}

			if (!photo.isClipartMode()) {
				t.addAttribute("imagefileid", String.valueOf(photoTrayId));
				t.addAttribute("output_dpi", "-1");
				final Iterator<CropZoomData> it = photo.getCropZoomData();
				// Flip data is written only when crop data exists. Without crop data, the else
				// branch writes just the decorators.
				if (it.hasNext()) {
					if (!t.isOpened())
						t.open();

					final PhotoDecorator photoDecorator = photo.getDecorator();
					if (photoDecorator != null)
						appendDecoratorXmlTag(pagesXml, photoDecorator, "Decorator", true);
					final PhotoTitleDecorator photoTitleDecorator = photo.getTitleDecorator();
					if (photoTitleDecorator != null)
						appendDecoratorXmlTag(pagesXml, photoTitleDecorator, "TitleDecorator", true);

					final TagHelper cropZoomDataTag = new TagHelper(pagesXml, "CropZoomData");
					cropZoomDataTag.open();
					while (it.hasNext()) {
						final CropZoomData data = it.next();
						TagHelper cropTag = new TagHelper(pagesXml, "CropZoomData");
						// Locale.US keeps '.' as the decimal separator whatever the default locale
						// is, so 0.5 is written as "0.500000".
						cropTag.addAttribute("ratio", String.format(Locale.US, "%1.6f", data.aspectRatio));
						cropTag.addAttribute("zoom", String.format(Locale.US, "%1.6f", data.zoomFactor));
						cropTag.addAttribute("x", String.format(Locale.US, "%1.6f", data.relativex));
						cropTag.addAttribute("y", String.format(Locale.US, "%1.6f", data.relativey));
						cropTag.addAttribute("w", String.format(Locale.US, "%1.6f", data.imageWidth));
						cropTag.addAttribute("h", String.format(Locale.US, "%1.6f", data.imageHeight));
						cropTag.writeEmpty();
					}
					cropZoomDataTag.close();
					if (photo.isFlipped()) {
						TagHelper imageProcessingTag = new TagHelper(pagesXml, "ImageProcessingData");
						imageProcessingTag.open();
						TagHelper flipNode = new TagHelper(pagesXml, "Flip");
						flipNode.open(false);
						pagesXml.append("true");
						flipNode.close();
						imageProcessingTag.close();
					}
				} else {
					final PhotoDecorator decoration = photo.getDecorator();
					final PhotoTitleDecorator titleDecoration = photo.getTitleDecorator();
					if (decoration != null || titleDecoration != null) {
						if (!t.isOpened())
							t.open();
						if (decoration != null)
							BookFactory.appendDecoratorXmlTag(pagesXml, decoration, "Decorator", true);
						if (titleDecoration != null)
							BookFactory.appendDecoratorXmlTag(pagesXml, titleDecoration, "TitleDecorator", true);
					}
				}
			}
			if (photo.isClipartMode()) {
				if (!t.isOpened())
					t.open();
				appendDecoratorXmlTag(pagesXml, photo.getDecorator(), "Decorator", true);
			}

			if (photo.getMetadata() != null && photo.getMetadata().size() > 0) {
				if (!t.isOpened())
					t.open();

				TagHelper metadataTag = new TagHelper(pagesXml, "Metadata");
				metadataTag.open();
				appendMetadataInnerXml(photo.getMetadata(), pagesXml);
				metadataTag.close();
			}

			// The Photo tag is opened only when nested content was written, and is otherwise
			// emitted as an empty element. All of its attributes are added before any open() call.
			if (t.isOpened())
				t.close();
			else
				t.writeEmpty();
		}
	}

	private static void appendDecoratorXmlTag(final StringBuffer pagesXml, final Decorator decoration, final String nodeNameToWrite,
			final boolean commentOnly) {
		final String serializedName = decoration.getBuilderSerializationName();
		final String initData = decoration.getInitData();
		// With commentOnly, the decorator goes into an XML comment holding its name and raw init
		// data rather than into an element. Every call in this file passes true.
		if (commentOnly) {
			TagHelper.openComment(pagesXml);
			pagesXml.append(nodeNameToWrite);
			pagesXml.append(": ");
			pagesXml.append('"');
			pagesXml.append(serializedName);
			pagesXml.append('"');
			pagesXml.append(", data: ");
			pagesXml.append(initData);
			TagHelper.closeComment(pagesXml);
		} else {
			final TagHelper decorationsTag = new TagHelper(pagesXml, nodeNameToWrite);
			decorationsTag.addAttribute("name", serializedName);
			decorationsTag.addAttribute("version", Plugins.instance().getPluginVersion(decoration.getBuiltBy()));
			// A null initData gives an empty element; any other value is wrapped in CDATA.
			if (initData == null) {
				decorationsTag.writeEmpty();
			} else {
				decorationsTag.open();
				if (initData != null) {
					decorationsTag.openCDATA();
					pagesXml.append(initData);
					decorationsTag.closeCDATA();
				}
				decorationsTag.close();
			}
		}
	}

	private static void appendPageColorXmlTag(final StringBuffer xmlString, final Color pageColor) {

		// This is a reference comparison. Only the DEFAULT_PAPER_COLOR instance itself is skipped,
		// so an equal Color created elsewhere is still written.
		if (pageColor == null || pageColor == Page.DEFAULT_PAPER_COLOR) {
			return;
		}
		appendColorXmlTag(xmlString, pageColor);
	}

	private static void appendColorXmlTag(final StringBuffer xmlString, final Color color) {
		appendColorXmlTag(xmlString, color, false);
	}

	private static void appendColorXmlTag(final StringBuffer xmlString, final Color color, boolean writeAlphaValue) {
		TagHelper colorTag = new TagHelper(xmlString, "Color");
		colorTag.addAttribute("r", String.valueOf(color.getRed()));
		colorTag.addAttribute("g", String.valueOf(color.getGreen()));
		colorTag.addAttribute("b", String.valueOf(color.getBlue()));
		if (writeAlphaValue) {
			colorTag.addAttribute("a", String.valueOf(color.getAlpha()));
		}
		colorTag.writeEmpty();
	}

	private static void appendPageBackgroundXmlTag(final StringBuffer xmlString, final String pageBackground, final int phototrayId,
			final Page.ImageBackgroundType pageBackgroundType, final boolean userBackgroundFlipped) {
		if (pageBackground != null) {
			// Any type other than USER_IMAGE, including null, is written as "pinp".
			String typeStr = "pinp";
			if (pageBackgroundType == Page.ImageBackgroundType.USER_IMAGE)
				typeStr = "user";
			TagHelper t = new TagHelper(xmlString, "Background");
			t.addAttribute("filename", pageBackground);
			// A phototrayId of -1 omits the imagefileid attribute.
			if (phototrayId != -1)
				t.addAttribute("imagefileid", String.valueOf(phototrayId));
			t.addAttribute("type", typeStr);
			if (userBackgroundFlipped) {
				t.open();
				TagHelper imageProcessingTag = new TagHelper(xmlString, "ImageProcessingData");
				imageProcessingTag.open();
				TagHelper flipNode = new TagHelper(xmlString, "Flip");
				flipNode.open(false);
				xmlString.append("true");
				flipNode.close();
				imageProcessingTag.close();
				t.close();
			} else {
				t.writeEmpty();
			}

		}
	}

	private static TagHelper openPageTag(final StringBuffer pagesXml, final int pagenumber, final int layoutid, final int[] allowedLayoutId,
			final EnumBorder photoborder, final EnumPageShadow shadowStyle, final UUID uuid, final boolean allowLayoutChanges) {

		// <Page number="1" layoutid="3000"/>\n"
		TagHelper t = new TagHelper(pagesXml, "Page");
		t.addAttribute("number", String.valueOf(pagenumber));
		t.addAttribute("layoutid", String.valueOf(layoutid));
		if (allowedLayoutId != null) {
			final StringBuffer allowedLayoutsString = new StringBuffer();
			// Ids are joined with commas, so {3000, 3001} gives "3000,3001". An empty array gives
			// an empty attribute.
			for (int i = 0; i < allowedLayoutId.length; i++) {
				if (i != 0)
					allowedLayoutsString.append(',');
				allowedLayoutsString.append(allowedLayoutId[i]);
			}
			t.addAttribute("layouts_allowed", allowedLayoutsString.toString());
		}
		if (photoborder != null) {
			t.addAttribute("border", photoborder.toString());
		}
		if (shadowStyle != null) {
			t.addAttribute("shadow", shadowStyle.toString());
		}
		// The attribute is written only when layout changes are disallowed.
		if (allowLayoutChanges == false) {
			t.addAttribute("allow_layout_changes", "false");
		}

		// uuid must not be null.
		t.addAttribute("uuid", uuid.toString());

		// The returned tag is left open, and the caller must close it.
		t.open();
		return t;
	}

	/**
	 * Serializes an entire project in an XML string and saves it to disk.
	 */
	public static boolean writeProjectFile(final Project project, final String filePath, ProgressListener listener)
			throws InterruptedException {
		if (project == null)
			return false;
		StringBuffer xmlString = new StringBuffer(50 * 1024);
		appendProjectXmlTag(xmlString, project, listener);
		boolean writeSuccess = false;
		// The TOC and calendar saves below can only turn a successful result into false, never the
		// reverse.
		writeSuccess = BookFactory.writeProjectString(filePath, xmlString.toString());

		TOCProject tocProject = project.getTocProject();
		if (tocProject != null) {
			String jsonString = JsonSerializer.toJSONPrettyPrintSkipNulls(tocProject);
			File tocProjectFile = new File(Utilities.getTOCProjectFile(project.getName()));
			try {
				FileUtils.writeStringToFile(tocProjectFile, jsonString, "UTF-8");
			} catch (IOException e) {
				logger.error("Error writing TOCProject json to file:" + tocProjectFile);
				writeSuccess = false;
			}
			// Page stats are posted even when the TOC JSON write failed.
			TOCProject.postPagesStats(project.getType().getTocProjectTemplate(), tocProjectFile);
		}

		CalendarProject calendarProject = project.getCalendarProject();
		if (calendarProject != null) {
			if (!calendarProject.save()) {
				writeSuccess = false;
			}
		}

		try {
			if (listener != null) {
				listener.progressComplete();
			}
		} catch (Exception e) {
			// We don't interrupt the execution if there's a problem while
			// reporting the progress.
		}
		return writeSuccess;
	}

	/**
	 * Serializes the passed books to print files in the same folder as xmlFilename.
	 * <p>
	 * If selectedBooks is NULL, the base book and all book customizations are written.
	 */
	private static boolean writeProjectPrintFiles(final Project project, final List<Book> selectedBooks, final String xmlFilename,
			final String email, int[] pagesToInclude, final String projectType, final ProgressListener listener)
			throws InterruptedException {
		if (project == null) {
			return false;
		}
		File origFile = new File(xmlFilename);

		boolean writeSuccess = true;

		List<Book> booksToWrite = new ArrayList<Book>();
		// When selectedBooks is null the base book comes first. Books equal to one already listed
		// are written only once.
		if (selectedBooks == null) {
			booksToWrite.add(project.getBaseBook());
			for (Book book : project.getBookCustomizations()) {
				if (!booksToWrite.contains(book)) {
					booksToWrite.add(book);
				}
			}
		} else {
			for (Book selectedBook : selectedBooks) {
				if (!booksToWrite.contains(selectedBook)) {
					booksToWrite.add(selectedBook);
				}
			}
		}

		// Set total number of progress groups equal to the total number of books.
		if (listener != null) {
			// There is one progress group per book.
			listener.setNumberOfProgressGroups(booksToWrite.size());
			listener.setCurrentProgressGroup(0);
		}

		List<ExportedPhotoInfo> exportedPhotoInfos = new ArrayList<ExportedPhotoInfo>();
		int bookCounter = 0;
		int customBookCounter = 0;
		for (Book book : booksToWrite) {
			bookCounter++;

			// The base book is written differently than all other custom books
			// We treat the base book differently by giving its book.json file and its print files
			// standard names that can be reused if there are no custom books, otherwise
			// the save files are renamed to contain a "base-" prefix
			if (book.isBaseBook()) {
				String baseBookJsonFileName;
				if (project.getBookCustomizations().size() > 0) {
					baseBookJsonFileName = "base-book.json";
				} else {
					baseBookJsonFileName = "book.json";
				}
				Book baseBook = project.getBaseBook();

				int pageCount = baseBook.getPageCount();
				if (pagesToInclude != null) {
					pageCount = 0;
					for (int p : pagesToInclude) {
						// Only entries below 2000 count toward pageCount, so {1, 2, 2001, 2003}
						// gives 2.
						if (p < 2000) {
							pageCount++;
						}
					}
				} else if (project.isTOCProjectType()) {
					pageCount = 0;
					ArrayList<Integer> myPagesIDs = new ArrayList<Integer>();
					// These two ids go first, ahead of the selected TOC pages, and are not counted
					// in pageCount.
					myPagesIDs.add(2003);
					myPagesIDs.add(2001);

					// Ensure that pages are processed in order
					TreeSet<Integer> sortedKeys = new TreeSet<Integer>(book.getProject().getTocProject().getMy_pages().keySet());
					HashMap<Integer, TOCProject.Page> my_pages = book.getProject().getTocProject().getMy_pages();
					for (Integer key : sortedKeys) {
						TOCProject.Page page = my_pages.get(key);
						// Unselected, user-hidden and front or back cover pages are left out of
						// both the count and the id list.
						if (!page.getUnselected() && !page.isHidden_by_user() && !page.isIs_cover_front() && !page.isIs_cover_back()) {
							pageCount++;
							// Page ids must be numeric strings, since Integer.parseInt throws
							// NumberFormatException otherwise.
							myPagesIDs.add(Integer.parseInt(page.getId()));
						}
					}
					// Reassigning this parameter means every book written after the base book, and
					// the calendar pages below, also use this TOC-derived list.
					pagesToInclude = ArrayUtils.toPrimitive(myPagesIDs.toArray(new Integer[myPagesIDs.size()])); // convert to int array
				}

				String json = BookInfo.createJSON(
						Application.isTomcatMode()
								? "TOMCAT"
								: (Application.isMacOSX() ? "MACOSX" : "PC"),
						Application.getAppVersionNumberShortStr(),
						Application.isTomcatMode() && Application.getTomcatModeBookInfoLocale() != null
								? Application.getTomcatModeBookInfoLocale()
								: Application.getLanguage(),
						email, baseBook.getProjectName(), baseBook.getCustomizationName(), pageCount,
						baseBook.isJacketEmpty(), baseBook.isCustomCoverEmpty(), baseBook.isJacket(),
						baseBook.isCustomCover(), baseBook.getCover(), baseBook.isCoverWithWindow(),
						Application.PRO, Application.AIRTRANSAT,
						"IXVITEC" + " v" + "9.0.0" + " b" + Application.BUILD_NUMBER,
						projectType);

				File jsonFile = new File(origFile.getParentFile(), baseBookJsonFileName);
				// The && short-circuits, so once any write has failed no further JSON or print
				// files are written. The XML for the remaining books is still built.
				writeSuccess = writeSuccess && BookFactory.saveJsonFile(json, jsonFile);

				// the pageNamePrefixWhileExporting str is used as prefix for the page<xx>.jpeg filenames generated inside
				// appendBookXmlTagWhileExporting
				String pageNamePrefixWhileExporting = "page";

				// Create baseBook filename
				String baseBookPrintFileName;
				if (project.getBookCustomizations().size() > 0) {
					// For example, "print.xml" becomes "base-print.xml", with page images prefixed
					// "base-page".
					baseBookPrintFileName = String.format("base-%s", origFile.getName());
					pageNamePrefixWhileExporting = "base-page";
				} else {
					// If there are no other custom books, the base-book will be assigned standard names
					baseBookPrintFileName = origFile.getName();
					pageNamePrefixWhileExporting = "page";
				}

				StringBuffer xmlString = new StringBuffer(50 * 1024);
				appendXmlHeaderTag(xmlString);
				// exportedPhotoInfos is shared by every book in this loop. Clearing the flag
				// before each book means no photo starts out marked as added to this print file's
				// tray.
				for (ExportedPhotoInfo exportedPhotoInfo : exportedPhotoInfos) {
					exportedPhotoInfo.hasBeenAddedToTheTray = false;
				}
				appendBookXmlTagWhileExporting(xmlString, project.getBaseBook(), pageNamePrefixWhileExporting, exportedPhotoInfos,
						pagesToInclude, listener);
				File baseBookPrintFile = new File(origFile.getParentFile(), baseBookPrintFileName);
				writeSuccess = writeSuccess && BookFactory.writeProjectString(baseBookPrintFile.getPath(), xmlString.toString());
			}
			// Export a pip+json and pages for the current custom book
			else {
				customBookCounter++;
				if (listener != null) {
					listener.setCurrentProgressGroup(bookCounter);
				}
				// The counter counts only custom books, so the second custom book gets
				// custom2-book.json, custom2-print.xml for a "print.xml" original, and the
				// custom2-page prefix.
				String bookJsonFileName = String.format("custom%d-book.json", customBookCounter);

				int pageCount = book.getPageCount();
				if (pagesToInclude != null) {
					pageCount = 0;
					for (int p : pagesToInclude) {
						if (p < 2000) {
							pageCount++;
						}
					}
				}

				String json = BookInfo.createJSON(
						Application.isTomcatMode()
								? "TOMCAT"
								: (Application.isMacOSX() ? "MACOSX" : "PC"),
						Application.getAppVersionNumberShortStr(),
						Application.isTomcatMode() && Application.getTomcatModeBookInfoLocale() != null
								? Application.getTomcatModeBookInfoLocale()
								: Application.getLanguage(),
						email, book.getProjectName(), book.getCustomizationName(), pageCount, book.isJacketEmpty(),
						book.isCustomCoverEmpty(), book.isJacket(), book.isCustomCover(), book.getCover(),
						book.isCoverWithWindow(), Application.PRO, Application.AIRTRANSAT,
						"IXVITEC" + " v" + "9.0.0" + " b" + Application.BUILD_NUMBER,
						projectType);

				File jsonFile = new File(origFile.getParentFile(), bookJsonFileName);
				writeSuccess = writeSuccess && BookFactory.saveJsonFile(json, jsonFile);

				// the pageNamePrefixWhileExporting str is used as prefix for the page<xx>.jpeg filenames generated inside
				// appendBookXmlTagWhileExporting
				String pageNamePrefixWhileExporting = String.format("custom%d-page", customBookCounter);

				// Create custom book-print-file
				StringBuffer xmlString = new StringBuffer(50 * 1024);
				appendXmlHeaderTag(xmlString);
				for (ExportedPhotoInfo exportedPhotoInfo : exportedPhotoInfos) {
					exportedPhotoInfo.hasBeenAddedToTheTray = false;
				}
				appendBookXmlTagWhileExporting(xmlString, book, pageNamePrefixWhileExporting, exportedPhotoInfos, pagesToInclude, listener);

				// Create book-print-file filename
				String customBookPrintFileName = String.format("custom%d-%s", customBookCounter, origFile.getName());

				File customBookPrintFile = new File(origFile.getParentFile(), customBookPrintFileName);
				writeSuccess = writeSuccess && BookFactory.writeProjectString(customBookPrintFile.getPath(), xmlString.toString());

			}
		}
		if (project.isCalendarProjectType()) {
			boolean shouldRenderCalendarBottomPages = true;
			String calendarJson = project.getCalendarProject().toJson();
			File calendarJsonFile = new File(origFile.getParentFile(), "calendar.json");
			saveJsonFile(calendarJson, calendarJsonFile);

			if (Application.isTomcatMode()) {
				// A Tomcat setting can turn bottom-page rendering off. When the value is missing,
				// the default of rendering is kept.
				Boolean calendarRenderBottomPages = (Boolean) Application.getTomcatValue("calendar_render_bottom_pages");
				if (calendarRenderBottomPages != null) {
					shouldRenderCalendarBottomPages = calendarRenderBottomPages;
				}
			}

			if (shouldRenderCalendarBottomPages) {
				CalendarProject calendarProject = project.getCalendarProject();
				if (calendarProject != null) {
					File printFolder = new File(Utilities.getProjectPrintDir(project.getName()));
					// Months 0 to 11
					for (int monthIndex = 0; monthIndex < 12; monthIndex++) {
						int pageNumber = calendarProject.getPageNumberFromMonthIndex(monthIndex, true);
						if (pagesToInclude != null) {
							int pageIndexInPagesToInclude = ArrayUtils.indexOf(pagesToInclude, pageNumber);
							// Doesn't exist in pagesToInclude
							if (pageIndexInPagesToInclude == -1) {
								// Months whose page is not in pagesToInclude get no image.
								continue;
							}
							// Page numbers start at 1
							pageNumber = pageIndexInPagesToInclude + 1;
						}
						File projectPhotoProxyFolder = new File(Utilities.getProjectProxyDir(calendarProject.getProject().getName()));
						if (Application.isTomcatMode()) {
							// In Tomcat mode the background images come from the configured path
							// instead of the project's proxy folder.
							projectPhotoProxyFolder = new File((String) Application.getTomcatValue("calendar_background_images_path"));
						}
						CalendarRenderer renderer = new CalendarRenderer(calendarProject, projectPhotoProxyFolder);
						CalendarRenderer.Result result = renderer.renderMonth(monthIndex, CalendarRenderer.PRINT_WIDTH,
								CalendarRenderer.PRINT_HEIGHT);
						// JPEG has no alpha channel, so it is removed before the image is saved at
						// quality 0.95.
						BufferedImage bufferedImage = JPEGManipulation.removeAlphaChannel(result.image);
						File outputFile = new File(printFolder, String.format("page%d-b.jpg", pageNumber));
						JPEGManipulation.saveAsJPEG(outputFile, bufferedImage, 0.95f);

						if (listener != null) {
							listener.progressUpdate(monthIndex + 1, 12, monthIndex / 12.0);
						}
					}
				}
			}
		}

		try {
			if (listener != null) {
				listener.progressComplete();
			}
		} catch (Exception e) {
			// We don't interrupt the execution if there's a problem while
			// reporting the progress.
		}
		return writeSuccess;
	}

	private static boolean saveJsonFile(String json, File jsonFile) {
		if (Application.isSavingFilesToMemoryMap()) {
			Map<String, String> textFiles = Application.getInMemoryFiles().getTextFiles();
			// In memory mode files are keyed by name only. The parent folder is dropped, and a
			// file with the same name replaces the earlier entry.
			textFiles.put(jsonFile.getName(), json);
		} else {
			try {
				if (Application.isSavingFilesToMemoryMap()) {
					Map<String, String> textFiles = Application.getInMemoryFiles().getTextFiles();
					textFiles.put(jsonFile.getName(), json);
				} else {
					OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(jsonFile), "UTF-8");
					out.write(json);
					out.close();
				}
			} catch (IOException e1) {
				// A failure is logged at info level and reported to the caller as false.
				logger.info("FAILURE saving to disk - <" + jsonFile + "> - " + "UTF-8" + " : " + e1.toString());
				return false;
			}
		}
		return true;
	}
}
