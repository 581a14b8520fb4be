package com.ixvitec.bookdesigner.tocbook;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.util.Config;
import com.ixvitec.util.ConfigKeys;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * A table-of-contents project: the template pages grouped by section, the pages the user picked
 * ("my pages", keyed by page id) and the look of the section list. It is saved as JSON next to
 * the project file, so the field names are the JSON keys.
 */
public class TOCProject {
	private static Logger logger = Log.getLogger();

	/**
	 * Path, under the configured service server, that receives the page statistics.
	 */
	private static final String PAGES_STATS_PATH = "toc_pages_stats";
	private static final int STATS_TIMEOUT_MS = 5000;

	private String user_id;
	private String project_id;
	private List<Section> section_list = new ArrayList<Section>();
	private LinkedHashMap<Integer, Page> templates = new LinkedHashMap<Integer, Page>();
	private HashMap<Integer, Page> my_pages = new HashMap<Integer, Page>();
	private HashMap<String, SectionUILayout> sections = new HashMap<String, SectionUILayout>();

	/**
	 * Throws IOException when the text is not a TOC project.
	 */
	public static TOCProject createFromJson(String json) throws IOException {
		TOCProject tocProject = JsonSerializer.fromJSON(json, TOCProject.class);
		if (tocProject == null) {
			throw new IOException("Invalid TOC project JSON");
		}
		return tocProject;
	}

	/**
	 * Records the user the project belongs to and gives the project its own id once; both go
	 * with the page statistics. Collections missing from the JSON become empty.
	 */
	public void initIDs(String userId) {
		if (userId != null) {
			user_id = userId;
		}
		if (project_id == null) {
			project_id = UUID.randomUUID().toString();
		}
		if (section_list == null) {
			section_list = new ArrayList<Section>();
		}
		if (templates == null) {
			templates = new LinkedHashMap<Integer, Page>();
		}
		if (my_pages == null) {
			my_pages = new HashMap<Integer, Page>();
		}
		if (sections == null) {
			sections = new HashMap<String, SectionUILayout>();
		}
	}

	/**
	 * The covers are part of every book: each front or back cover template that my pages lacks is
	 * added there.
	 */
	public void copyCoverPagesTemplatesToMyPages() {
		for (Page page : templates.values()) {
			if (page.isIs_cover_front() || page.isIs_cover_back()) {
				Integer pageNumber = Integer.valueOf(page.getId());
				if (!my_pages.containsKey(pageNumber)) {
					my_pages.put(pageNumber, page);
				}
			}
		}
	}

	/**
	 * Sends which pages of the template the saved project uses to the configured service server
	 * (ConfigKeys.SERVICE_SERVER_URL), on the thread pool; a failure is only logged.
	 */
	public static void postPagesStats(final String tocProjectTemplate, final File tocProjectFile) {
		final String serverUrl = Config.get(ConfigKeys.SERVICE_SERVER_URL);
		if (serverUrl == null) {
			logger.warn("No " + ConfigKeys.SERVICE_SERVER_URL + " configured: TOC page stats not sent");
			return;
		}
		Application.threadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					TOCProject tocProject = createFromJson(FileUtils.readFileToString(tocProjectFile, "UTF-8"));
					TreeSet<Integer> pages = new TreeSet<Integer>();
					for (Map.Entry<Integer, Page> entry : tocProject.getMy_pages().entrySet()) {
						Page page = entry.getValue();
						if (!page.getUnselected() && !page.isHidden_by_user()) {
							pages.add(entry.getKey());
						}
					}
					Map<String, Object> stats = new LinkedHashMap<String, Object>();
					stats.put("template", tocProjectTemplate);
					stats.put("user_id", tocProject.user_id);
					stats.put("project_id", tocProject.project_id);
					stats.put("pages", pages);
					byte[] body = JsonSerializer.toJSON(stats).getBytes(StandardCharsets.UTF_8);

					String url = serverUrl.endsWith("/") ? serverUrl + PAGES_STATS_PATH : serverUrl + "/" + PAGES_STATS_PATH;
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(STATS_TIMEOUT_MS);
					connection.setReadTimeout(STATS_TIMEOUT_MS);
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					try (OutputStream out = connection.getOutputStream()) {
						out.write(body);
					}
					int status = connection.getResponseCode();
					connection.disconnect();
					if (status / 100 != 2) {
						logger.info("TOC page stats not accepted by " + url + ": HTTP " + status);
					}
				} catch (Exception e) {
					logger.info("TOC page stats not sent: " + e);
				}
			}
		});
	}

	public List<Section> getSection_list() {
		return section_list;
	}

	/**
	 * All the template pages, by page id, in the order of the JSON file.
	 */
	public Map<Integer, Page> getTemplates() {
		return templates;
	}

	/**
	 * The pages the user has looked at or picked, by page id; getUnselected tells which are out.
	 */
	public HashMap<Integer, Page> getMy_pages() {
		return my_pages;
	}

	/**
	 * Row layouts of the section list, keyed "page_item_layout" and "category_item_layout".
	 */
	public Map<String, SectionUILayout> getSections() {
		return sections;
	}

	/**
	 * A page of the template. The id is numeric: 2003 is the front cover, 2001 the back cover.
	 */
	public static class Page {
		private String id;
		private String title;
		private String section;
		private boolean unselected;
		private boolean hidden_by_user;
		private boolean is_cover_front;
		private boolean is_cover_back;
		private List<Element> elements = new ArrayList<Element>();

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		/**
		 * The title of the section the page belongs to.
		 */
		public String getSection() {
			return section;
		}

		public boolean getUnselected() {
			return unselected;
		}

		public void setUnselected(boolean unselected) {
			this.unselected = unselected;
		}

		public boolean isHidden_by_user() {
			return hidden_by_user;
		}

		public boolean isIs_cover_front() {
			return is_cover_front;
		}

		public boolean isIs_cover_back() {
			return is_cover_back;
		}

		public List<Element> getElements() {
			return elements;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * An element of a template page, tied to the book element with the same bookdesigner id.
	 */
	public static class Element {
		private Integer bookdesigner_id;
		private String type;
		private String empty_drawing;

		public Integer getBookdesigner_id() {
			return bookdesigner_id;
		}

		/**
		 * "photo", "photo_dyn", ...
		 */
		public String getType() {
			return type;
		}

		/**
		 * Path of the image shown when the element's photo is removed.
		 */
		public String getEmpty_drawing() {
			return empty_drawing;
		}
	}

	public static class Section {
		private String title;
		private String icon;

		public String getTitle() {
			return title;
		}

		/**
		 * Path of the section icon; its base name is looked up in the project's TOC resources.
		 */
		public String getIcon() {
			return icon;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	public static class SectionUILayout {
		private IconLayout icon;
		private TitleLayout title;
		private int height;
		private int left_margin;
		private int right_margin;
		private int top_margin;
		private int bottom_margin;
		private String background_color;

		public IconLayout getIcon() {
			return icon;
		}

		public TitleLayout getTitle() {
			return title;
		}

		public int getHeight() {
			return height;
		}

		public int getLeft_margin() {
			return left_margin;
		}

		public int getRight_margin() {
			return right_margin;
		}

		public int getTop_margin() {
			return top_margin;
		}

		public int getBottom_margin() {
			return bottom_margin;
		}

		public String getBackground_color() {
			return background_color;
		}
	}

	public static class IconLayout {
		private int left;
		private int width;
		private int height;

		public int getLeft() {
			return left;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	public static class TitleLayout {
		private int left;
		private int font_size;
		private String color;

		public int getLeft() {
			return left;
		}

		public int getFont_size() {
			return font_size;
		}

		public String getColor() {
			return color;
		}
	}

	/**
	 * Event bus event: the state of the page with this id changed.
	 */
	public static class TOCProjectChangedEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		private final int pageNumber;

		public TOCProjectChangedEvent(Object source, int pageNumber) {
			super(source);
			this.pageNumber = pageNumber;
		}

		public int getPageNumber() {
			return pageNumber;
		}
	}
}
