package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.gui.BackgroundPhotoUI;
import com.ixvitec.bookdesigner.plugins.CaptionDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.ProgressListener;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import org.apache.log4j.Logger;

/**
 * Builds the XML describing projects and books, either for saving the project
 * or for exporting it.
 */
public abstract class BookFactory {

	private static final Logger logger = Log.getLogger();

	public static enum SaveType {
		save, export
	};

	/**
	 * Appends the Book tag of a single book, exporting its photos and
	 * building its own photo tray.
	 */
	private static void appendBookXmlTagWhileExporting(StringBuffer xmlString, Book book,
															String pageNamePrefixWhileExporting,
															List<ExportedPhotoInfo> exportedPhotoInfos,
															int[] pagesToInclude,
															ProgressListener listener) throws InterruptedException  {
		// The book's inner XML is built into its own buffer first because building it fills
		// photoTrayInnerXmlWhileExporting. The PhotoTray section must come before the pages in the
		// output, so it can only be written once the pages are done.
		StringBuffer bookInnerXml = new StringBuffer(50 * 1024);
		int nextPhotoTrayIdWhileExporting = 1;
		StringBuffer photoTrayInnerXmlWhileExporting = new StringBuffer();
		// Each exported book has its own empty tray map, and its tray ids start at 1.
		HashMap<String, Integer> photoTrayMap = new HashMap<String, Integer>();
		String projectPrintDir = Utilities.getProjectPrintDir(book.getProjectName());
		appendBookInnerXml(bookInnerXml, photoTrayInnerXmlWhileExporting, photoTrayMap, nextPhotoTrayIdWhileExporting,
				exportedPhotoInfos, book, pageNamePrefixWhileExporting, SaveType.export, projectPrintDir, pagesToInclude, listener);
		TagHelper bookTag = new TagHelper(xmlString, "Book");
		// In export both books are named, for example "Trip - Summer" or "Trip - Base". In save
		// the base book has no name attribute.
		if (book.getCustomizationName() != null) { // that's not the BaseBook
			bookTag.addAttribute("name", String.format("%s - %s", book.getProjectName(), book.getCustomizationName()));
		} else { // it's the BaseBook
			bookTag.addAttribute("name", String.format("%s - Base", book.getProjectName()));
		}
		bookTag.addAttribute("version", book.getVersion());
		bookTag.addAttribute("cover", book.getCover());
		bookTag.addAttribute("jacket", String.valueOf(book.isJacket()));
		bookTag.addAttribute("custom_cover", String.valueOf(book.isCustomCover()));

		bookTag.open();
		appendDimensionXmlTag(xmlString, book.getProject());

		TagHelper photoTrayTag = new TagHelper(xmlString, "PhotoTray");
		photoTrayTag.open();
		xmlString.append(photoTrayInnerXmlWhileExporting);
		photoTrayTag.close();

		xmlString.append(bookInnerXml);
		appendPageLayoutsXmlTag(xmlString, book.getProject());
		bookTag.close();
	}

	public static StringBuffer appendProjectXmlTag(StringBuffer xmlString, Project project,
														ProgressListener listener) throws InterruptedException  {
		String projectPrintDir = Utilities.getProjectPrintDir(project.getName());
		appendXmlHeaderTag(xmlString);

		TagHelper projectTag = new TagHelper(xmlString, "Project");
		projectTag.addAttribute("name", project.getName());
		projectTag.addAttribute("version", String.valueOf(900));
		projectTag.open();

		appendProjectTypeXmlTag(xmlString, project.getType());

		appendDimensionXmlTag(xmlString, project);

		StringBuffer photoTrayInnerXml = new StringBuffer(512);
		HashMap<String, Integer> photoTrayMap = new HashMap<String, Integer>();

		// Fills the tray XML and the map used to look up tray ids for photos (by file name) and
		// backgrounds (by background value).
		appendPhotoTrayInnerXml(project, photoTrayInnerXml, photoTrayMap);
		// Generate Book XML
		int nextPhotoTrayIdWhileExporting = 1;
		List<ExportedPhotoInfo> exportingPhotoInfos = new ArrayList<ExportedPhotoInfo>();
		StringBuffer bookXmlString = new StringBuffer();
		// get the Base Book
		nextPhotoTrayIdWhileExporting = appendBookXmlTag(bookXmlString, photoTrayInnerXml, photoTrayMap,
				nextPhotoTrayIdWhileExporting, exportingPhotoInfos, project.getBaseBook(), "Page", projectPrintDir, listener);

		StringBuffer customizedBooksXmlString = new StringBuffer();
		int customizationIndex = 1;
		for (Book book : project.getBookCustomizations()) {
			// The base book uses the prefix "Page". Customizations get "Customization1-Page",
			// "Customization2-Page", and so on, in list order.
			String pageNamePrefixWhileExporting = String.format("Customization%d-Page", customizationIndex++);
			nextPhotoTrayIdWhileExporting = appendBookXmlTag(customizedBooksXmlString, photoTrayInnerXml,
					photoTrayMap, nextPhotoTrayIdWhileExporting, exportingPhotoInfos, book, pageNamePrefixWhileExporting,
					projectPrintDir, listener);
		}

		// The Metadata tag is written only when metadata exists and is non-empty.
		if (project.getMetadata() != null && project.getMetadata().size() > 0) {
			TagHelper metadataTag = new TagHelper(xmlString, "Metadata");
			metadataTag.open();
			appendMetadataInnerXml(project.getMetadata(), xmlString);
			metadataTag.close();
		}

		// Metadata, PhotoTray, base Book, CustomizedBooks and PageLayouts are written in this
		// order. Book XML was buffered above so it can follow the tray.
		TagHelper photoTrayTag = new TagHelper(xmlString, "PhotoTray");
		photoTrayTag.open();
		xmlString.append(photoTrayInnerXml.toString());
		photoTrayTag.close();
		xmlString.append(bookXmlString);

		// CustomizedBooks is written only if at least one customization produced output.
		if (customizedBooksXmlString.length() > 0) {
			TagHelper customizedBook = new TagHelper(xmlString, "CustomizedBooks");
			customizedBook.open();
			xmlString.append(customizedBooksXmlString);
			customizedBook.close();
		}

		appendPageLayoutsXmlTag(xmlString, project);

		projectTag.close();
		return xmlString;
	}

	private static void appendProjectTypeXmlTag(StringBuffer xmlString, Project.Type type) {
		TagHelper projectTypeTag = new TagHelper(xmlString, "Type");
		projectTypeTag.addAttribute("name", type.getTypeName().toString());
		// For toc projects the template is appended verbatim, with no escaping, so it must already
		// be well-formed XML. Other types write an empty Type element.
		if (type.getTypeName() == Project.Type.TypeNames.toc) {
			projectTypeTag.open();
			TagHelper projectTemplateTag = new TagHelper(xmlString, "ProjectTemplate");
			projectTemplateTag.open(false);
			xmlString.append(type.getTocProjectTemplate());
			projectTemplateTag.close();
			projectTypeTag.close();
		} else {
			projectTypeTag.writeEmpty();
		}
	}

	private static void appendXmlHeaderTag(StringBuffer xmlString) {
		xmlString.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append('\n');
	}

	private static int appendBookXmlTag(StringBuffer xmlString, StringBuffer photoTrayInnerXmlWhileExporting,
			HashMap<String, Integer> photoTrayMap, int nextPhotoTrayIdWhileExporting,
			List<ExportedPhotoInfo> exportedPhotoInfos, Book book, String pageNamePrefixWhileExporting,
			String projectPrintDir, ProgressListener listener) throws InterruptedException {

		TagHelper bookTag = new TagHelper(xmlString, "Book");
		if (book.getCustomizationName() != null) { // that's not the BaseBook
			bookTag.addAttribute("name", book.getCustomizationName());
		}
		bookTag.addAttribute("cover", book.getCover());
		bookTag.addAttribute("jacket", String.valueOf(book.isJacket()));
		bookTag.addAttribute("custom_cover", String.valueOf(book.isCustomCover()));

		bookTag.open();

		nextPhotoTrayIdWhileExporting = appendBookInnerXml(xmlString, photoTrayInnerXmlWhileExporting, photoTrayMap,
				nextPhotoTrayIdWhileExporting, exportedPhotoInfos, book, pageNamePrefixWhileExporting, SaveType.save, projectPrintDir, null, listener);

		bookTag.close();

		return nextPhotoTrayIdWhileExporting;
	}

	/**
	 * Order of appended XML:
	 * 1- Pagination
	 * 2- Pages
	 * 3- JacketPages
	 * 4- CustomCoverPages
	 */
	private static int appendBookInnerXml(StringBuffer xmlString, StringBuffer photoTrayInnerXmlWhileExporting,
			HashMap<String, Integer> photoTrayMap, int nextPhotoTrayIdWhileExporting,
			List<ExportedPhotoInfo> exportedPhotoInfos, Book book, String pageNamePrefixWhileExporting,
			SaveType savetype, String projectPrintDir, int[] pagesToInclude, ProgressListener listener) throws InterruptedException {
		int pageWidth = book.getDimension().getWidth();
		appendPaginationXmlTag(xmlString, book);

		int photoCount = book.getPhotoCountForProgressCounter();
		Page[] pages = book.getPages();
		if (pagesToInclude != null)
		{
			List<Page> pagesList = new ArrayList<Page>();
			for (int i = 0; i < pagesToInclude.length; i++)
			{
				int pageNumber = pagesToInclude[i];
				// Page numbers of 2000 and above are not regular pages and are skipped here. 2001
				// and 2003 select the custom cover pages further down.
				if (pageNumber < 2000)
					pagesList.add(book.getPage(pageNumber));
			}
			pages = pagesList.toArray(new Page[pagesList.size()]);
		} else
		{
			pages = book.getPages();
		}
		StringBuffer pagesXml = new StringBuffer(2048);
		TagHelper pagesTag = new TagHelper(pagesXml, "Pages");
		pagesTag.open();

		nextPhotoTrayIdWhileExporting = appendPagesXmlTag(book, projectPrintDir, pages, pagesXml,
				pageNamePrefixWhileExporting, photoTrayInnerXmlWhileExporting, photoTrayMap,
				nextPhotoTrayIdWhileExporting, exportedPhotoInfos, pageWidth, photoCount, savetype, false, false, listener);
		pagesTag.close();

		Page[] jacketPages = null;
		// Jacket pages are written only for a full book, never when a page selection is given.
		if (pagesToInclude == null)
		{
			jacketPages = book.getJacketPages();
		}
		StringBuffer jacketPagesXml = null;
		if (jacketPages != null)
		{
			jacketPagesXml = new StringBuffer(2048);
			// photoCount is reset for each section because progress is measured against that
			// section's own photo count.
			photoCount = book.getPhotoCountJacketPagesForProgressCounter();
			TagHelper jacketPagesTag = new TagHelper(jacketPagesXml, "JacketPages");

			jacketPagesTag.open();
			nextPhotoTrayIdWhileExporting = appendPagesXmlTag(book, projectPrintDir, jacketPages, jacketPagesXml,
					pageNamePrefixWhileExporting, photoTrayInnerXmlWhileExporting, photoTrayMap,
					nextPhotoTrayIdWhileExporting, exportedPhotoInfos, pageWidth, photoCount, savetype, true, false, listener);
			jacketPagesTag.close();
		}

		Page[] customCoverPages = null;
		if (pagesToInclude != null)
		{
			// only take the custom cover pages when one of them is requested
			for (int i = 0; i < pagesToInclude.length; i++)
			{
				int pageNumber = pagesToInclude[i];
				// If either number is requested, the whole custom cover set is included, not just
				// the requested page.
				if (pageNumber == 2001 || pageNumber == 2003)
				{
					customCoverPages = book.getCustomCoverPages();
					break;
				}
			}
		} else
		{
			customCoverPages = book.getCustomCoverPages();
		}
		StringBuffer customCoverPagesXml = null;
		if (customCoverPages != null)
		{
			customCoverPagesXml = new StringBuffer(2048);
			photoCount = book.getPhotoCountCustomCoverPagesForProgressCounter();
			TagHelper customCoverPagesTag = new TagHelper(customCoverPagesXml, "CustomCoverPages");

			customCoverPagesTag.open();
			nextPhotoTrayIdWhileExporting = appendPagesXmlTag(book, projectPrintDir, customCoverPages, customCoverPagesXml,
					pageNamePrefixWhileExporting, photoTrayInnerXmlWhileExporting, photoTrayMap,
					nextPhotoTrayIdWhileExporting, exportedPhotoInfos, pageWidth, photoCount, savetype, false, true, listener);
			customCoverPagesTag.close();
		}

		// The sections are always appended in the order Pages, JacketPages, CustomCoverPages.
		xmlString.append(pagesXml.toString());
		if (jacketPagesXml != null)
			xmlString.append(jacketPagesXml.toString());
		if (customCoverPagesXml != null)
			xmlString.append(customCoverPagesXml.toString());

		return nextPhotoTrayIdWhileExporting;
	}

	private static void appendDimensionXmlTag(StringBuffer xmlString, Project project) {
		Dimension bookDimension = project.getDimension();
		TagHelper dimensionTag = new TagHelper(xmlString, "DescriptionSize");
		dimensionTag.addAttribute("w", String.valueOf(bookDimension.getWidth()));
		dimensionTag.addAttribute("h", String.valueOf(bookDimension.getHeight()));
		dimensionTag.writeEmpty();
	}

	/**
	 * Appends one Page tag per page into pagesXml, with its metadata, photos,
	 * captions, color and background. Returns the next free photo tray id.
	 */
	private static int appendPagesXmlTag(Book book, String projectPrintDir, Page[] pages, StringBuffer pagesXml,
			String pageNamePrefixWhileExporting, StringBuffer photoTrayInnerXmlWhileExporting,
			HashMap<String, Integer> photoTrayMap, int nextPhotoTrayIdWhileExporting,
			List<ExportedPhotoInfo> exportedPhotoInfos, int pageWidth, int photoCount, SaveType savetype,
			boolean isJacketPages, boolean isCustomCoverPage, ProgressListener listener) throws InterruptedException {
		int photoIndex = 0;
		for (int p = 0; p < pages.length; p++) {
			Page page = pages[p];

			Integer id = page.getPageLayoutId();
			// A page whose layout id equals this value gets a fresh id from the book. The Integer
			// is unboxed for this comparison, so a null layout id throws NullPointerException.
			if (id == 2147483646) {
				id = book.nextUserPageLayoutId();
			}
			// Page numbers count from 1 within each section's array. When a page selection is
			// given, they follow its position in the filtered list, not the book's page number.
			TagHelper pageTag = openPageTag(pagesXml, p + 1, id, page.getAllowedLayouts(),
					page.getPhotosBorder(), page.getShadow(), page.getUUID(), page.isLayoutChangesAllowed());

			TagHelper metadataTag = new TagHelper(pagesXml, "Metadata");
			metadataTag.open();
			appendMetadataInnerXml(page.getMetadata(), pagesXml);
			metadataTag.close();

			PhotoDecorator pagePhotoDecorator = page.getPhotosDecorator();
			if (pagePhotoDecorator != null) {
				appendDecoratorXmlTag(pagesXml, pagePhotoDecorator, "Decorator", false);
			}

			PageElement[] elements = page.getPageElementsSortedByElementID();

			for (PageElement element : elements) {
				if (element instanceof Photo) {
					Photo photo = (Photo) element;
					// A photo with no file that is not clipart produces no tag and does not
					// advance progress.
					if (photo.getFile() != null || photo.isClipartMode()) {
						if (listener != null) {
							int progressGroups = listener.getNumberOfProgressGroups();
							int currentProgressGroup = listener.getCurrentProgressGroup();
							photoIndex++;
							// Progress is the share of finished groups plus this section's share
							// of one group. With 4 groups, current group 1 and photo 5 of 10: 1/4
							// + 5/10/4 = 0.375.
							double progress = (double) currentProgressGroup / (double) progressGroups + (double) photoIndex
									/ (double) photoCount / progressGroups;
							logger.info("write book - progress " + photoIndex + " of " + photoCount + " group " + currentProgressGroup + " of " + progressGroups);
							listener.progressUpdate(p + 1, pages.length, progress);
						}

						switch (savetype) {
							case save:
								String name = "";
								if (photo.getFile() != null) {
									name = photo.getFile().getName();
								}
								Integer photoTrayId = photoTrayMap.get(name);
								// Only non-clipart photos are skipped when no tray id is found.
								// Clipart is always saved, so savePhoto may receive a null tray
								// id.
								if (photoTrayId == null && !photo.isClipartMode()) {
									logger.error(String.format(
											"!!! photo.getFile() is not NULL, but the photo was not found in the photo tray!!! Skipping this photo... --> photo.getFile().getName():%s ; photo.getFile().getAbsolutePath():%s",
											photo.getFile().getName(), photo.getFile().getAbsolutePath()));
									// This break leaves only the switch, so this photo is dropped
									// and the page loop goes on.
									break;
								}

								savePhoto(photo, photoTrayId, pagesXml);
								break;
							case export:
								try {
									String pageName = getPageNameWhileExporting(pageNamePrefixWhileExporting, isJacketPages,
											isCustomCoverPage, p);
									nextPhotoTrayIdWhileExporting = exportPhoto(projectPrintDir, photo, pageWidth,
											pageName, nextPhotoTrayIdWhileExporting, exportedPhotoInfos,
											photoTrayInnerXmlWhileExporting, pagesXml);
								} catch (OutOfMemoryError outofmem) {
								    if( !Application.isTomcatMode() )
								    {
								    	logger.error("*** OUT OF MEMORY ERROR CATCHED *** - exporting photo in page " + (p + 1),
												outofmem);
								    	JOptionPane.showMessageDialog(null,
														"Out of memory processing page " + (p + 1)
														+ " - please restart your computer and try again.\n\nManque de mÃ©moire lors du traitement de la page "
														+ (p + 1) + " - SVP redÃ©marrez votre ordinateur et essayez de nouveau.");
								    	System.exit(-1);
								    }
								    else
								    {
								    	logger.error("*** OUT OF MEMORY ERROR CATCHED *** - exporting photo in page " + (p + 1),
												outofmem);
								    	throw outofmem;
								    }
								}
								break;
						}
					}
				} else if (element instanceof BasicCaption) {
					// The caption tag is returned still open so that decorator tags can be written
					// inside it. A null return leaves nothing to close.
					TagHelper tagHelper = appendBasicCaptionXmlTag((BasicCaption) element, pagesXml, savetype);
					if (tagHelper != null) {
						BasicCaption caption = (BasicCaption) element;
						CaptionDecorator decorator = caption.getDecorator();
						if (savetype == SaveType.export && decorator != null) {
							String pageName = getPageNameWhileExporting(pageNamePrefixWhileExporting, isJacketPages,
									isCustomCoverPage, p);
							nextPhotoTrayIdWhileExporting = appendCaptionDecoratorXmlTagsWhileExporting(pagesXml,
									projectPrintDir, pageName, nextPhotoTrayIdWhileExporting, exportedPhotoInfos,
									photoTrayInnerXmlWhileExporting, decorator, caption, caption.getPlaceHolder(),
									caption.getBoundingBox(), decorator.getLayersOutputDPI(),
									caption.getPlaceHolderBoundingBox(), caption.getElementId());
						}
						tagHelper.close();
					}
				}
			}

			appendPageColorXmlTag(pagesXml, page.getColor());

			String pageBackground = page.getBackground();
			if (pageBackground != null) {
				Page.ImageBackgroundType backgroundType = page.getBackgroundType();

				// -1 means no tray entry. In export, a user image background gets a new tray entry
				// named like "Page3-b.jpg" and a JPEG written for print. Otherwise the id is
				// looked up by the background value and stays -1 if it is absent.
				int phototrayId = -1;
				if (savetype == SaveType.export && backgroundType == Page.ImageBackgroundType.USER_IMAGE) {
					String pageName = getPageNameWhileExporting(pageNamePrefixWhileExporting, isJacketPages,
							isCustomCoverPage, p);
					String name = new StringBuffer(pageName).append('-').append("b.jpg").toString();
					phototrayId = nextPhotoTrayIdWhileExporting;
					appendPhotoTrayXmlTag(photoTrayInnerXmlWhileExporting, phototrayId, name, false, savetype);

					Photo bgPhotoElement = BackgroundPhotoUI.getPhotoElementInstance(page.getBackgroundFile(),
							page.isCustomCoverPage(), page.getPageNumber());
					if (page.isBackgroundFlipped()) {
						bgPhotoElement.flip();
					}
					// The directory is joined by plain concatenation, so projectPrintDir must
					// already end with a separator.
					String newpathname = new StringBuffer(projectPrintDir).append(name).toString();
					createUserBackgroundJpegForPrint(bgPhotoElement, newpathname, pageWidth);
					nextPhotoTrayIdWhileExporting++;
				}
				if (phototrayId == -1) {
					Integer trayID = photoTrayMap.get(page.getBackground());
					if (trayID != null) {
						phototrayId = trayID.intValue();
					}
				}
				appendPageBackgroundXmlTag(pagesXml, pageBackground, phototrayId, backgroundType,
						page.isBackgroundFlipped());
			}

			pageTag.close();
		}

		if (listener != null) {
			// Each section ends at progress 1.0, even when it has no pages.
			listener.progressUpdate(pages.length, pages.length, 1.0);
		}

		return nextPhotoTrayIdWhileExporting;
	}

	private static String getPageNameWhileExporting(String pageNamePrefixWhileExporting, boolean isJacketPages,
			boolean isCustomCoverPage, int p) {
		// Page names are offset by section. Jacket pages add 1000 and custom cover pages add 2000.
		// For example, prefix "Page" with jacket p=2 gives "Page1003", and custom cover p=0 gives
		// "Page2001".
		int i = 0;
		if (isJacketPages)
			i += 1000;
		else if (isCustomCoverPage) i += 2000;
		i += p + 1;
		String pageName = String.format("%s%d", pageNamePrefixWhileExporting, i);
		return pageName;
	}

	private static void appendPaginationXmlTag(StringBuffer bookXml, Book book) {
		Book.Pagination pagination = book.getPagination();
		if (pagination != null) {
			TagHelper t = new TagHelper(bookXml, "Pagination");
			// A pagination with no shadow style is written as NONE.
			EnumPageShadow shadowStyle = EnumPageShadow.NONE;
			if (pagination.getShadowStyle() != null) {
				shadowStyle = pagination.getShadowStyle();
			}

			t.addAttribute("show_on_first_page", String.valueOf(pagination.isShownOnFirstPage()));
			t.addAttribute("font", pagination.getFontName());
			t.addAttribute("font_size", String.valueOf(pagination.getFontSize()));
			t.addAttribute("shadow", shadowStyle.toString());
			t.addAttribute("alignment", String.valueOf(pagination.getAlignment()));
			t.addAttribute("vertalign", String.valueOf(pagination.getVerticalAlignment()));

			t.open();
			appendColorXmlTag(bookXml, pagination.getColor());
			t.close();
		}
	}

	/**
	 * Writes one element into a shared buffer. Attributes are written in the order they were
	 * added. open, writeEmpty and close each take effect at most once. The asserts only fire when
	 * assertions are enabled, and otherwise repeated calls are ignored.
	 */
	private static class TagHelper {

		private String name;
		private List<String[]> attributes = new ArrayList<String[]>();
		private StringBuffer sb;
		private boolean opened = false;
		private boolean closed = false;

		public TagHelper(StringBuffer sb, String name) {
			this.sb = sb;
			this.name = name;
		}

		public void addAttribute(String name, String value) {
			// For example, "12.000" becomes "12". Any value ending in ".000" is trimmed this way.
			if (value != null && value.endsWith(".000")) { // drop a trailing ".000"
				value = value.substring(0, value.length() - 4);
			}
			attributes.add(new String[] { name, value });
		}

		public void open() {
			open(true);
		}

		public void open(boolean newline) {
			assert opened == false;
			if (!opened) {
				write(false, newline);
				opened = true;
			}
		}

		public void writeEmpty() {
			// Marks the tag both opened and closed, so a later open or close writes nothing.
			assert opened == false && closed == false;
			if (!opened && !closed) {
				write(true, true);
				closed = true;
				opened = true;
			}
		}

		private void write(boolean close, boolean newline) {
			sb.append('<').append(name);
			if (attributes != null) {
				for (String[] attrValue : attributes) {
					sb.append(" ").append(attrValue[0]).append("=\"");
					appendEscapedAttributeValue(sb, attrValue[1]);
					sb.append("\"");
				}
			}
			if (close) {
				sb.append(" /");
			}
			sb.append(">");
			if (newline)
				sb.append("\n");
		}

		private static void appendEscapedAttributeValue(StringBuffer sb, String value) {
			// A null value is written as the text null.
			if (value == null) {
				sb.append(value);
				return;
			}
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				// Escapes the five XML special characters so that a value cannot end the
				// double-quoted attribute.
				switch (c) {
					case '&': sb.append("&amp;"); break;
					case '<': sb.append("&lt;"); break;
					case '>': sb.append("&gt;"); break;
					case '"': sb.append("&quot;"); break;
					case '\'': sb.append("&apos;"); break;
					default: sb.append(c);
				}
			}
		}

		public void close() {
			assert closed == false;
			if (!closed) {
				sb.append("</").append(name).append('>').append('\n');
				closed = true;
			}
		}

		/**
		 * CDATA content must not contain "]]>".
		 */
		public void openCDATA() {
			sb.append("<![CDATA[");
		}

		public void closeCDATA() {
			sb.append("]]>\n");
		}

		/**
		 * XML comment text must not contain "--".
		 */
		public static void openComment(StringBuffer sb) {
			sb.append("<!-- ");
		}

		public static void closeComment(StringBuffer sb) {
			sb.append(" -->\n");
		}

		private boolean isOpened() {
			return opened;
		}
	}
}
