package com.ixvitec.bookdesigner.db;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.util.Log;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;

import javax.sql.RowSet;

import org.apache.log4j.Logger;

/**
 * Pages shared by the community: the lists come from the local database and the files from the
 * community pages cache folder (Application.COMMUNITY_PAGES_CACHE_PATH). The vendor's community
 * server is not used, so nothing is downloaded: a file missing from the cache stays missing.
 */
public class CommunityPages {
	private static Logger logger = Log.getLogger();

	/**
	 * The small thumbnail of the page, &lt;id&gt;_small.jpg in the cache, or null when it is not
	 * there.
	 */
	public static File getSmallThumbnailFile(int communityPageID, boolean download) {
		return getCachedFile(communityPageID + "_small.jpg", download);
	}

	/**
	 * The large thumbnail of the page, &lt;id&gt;_large.jpg in the cache, or null when it is not
	 * there.
	 */
	public static File getLargeThumbnailFile(int communityPageID, boolean download) {
		return getCachedFile(communityPageID + "_large.jpg", download);
	}

	/**
	 * The sharing package of the page in the cache: the file named by its page_data_filename, or
	 * &lt;id&gt;.dat. The file is returned even when missing, so that importing it reports the
	 * failure.
	 */
	public static File getSharingPackage(int communityPageID) {
		String filename = communityPageID + ".dat";
		RowSet rowSet = BackgroundsRatings.getRowSet(
				"SELECT page_data_filename FROM community_pages WHERE id = ?", communityPageID);
		try {
			if (rowSet != null && rowSet.next() && rowSet.getString(1) != null) {
				filename = new File(rowSet.getString(1)).getName();
			}
		} catch (SQLException e) {
			logger.error("", e);
		}
		File file = new File(Application.COMMUNITY_PAGES_CACHE_PATH, filename);
		if (!file.exists()) {
			logger.warn("Community page package not in the cache: " + file);
		}
		return file;
	}

	public static RowSet getAllPages() {
		return BackgroundsRatings.getRowSet("SELECT * FROM community_pages ORDER BY id");
	}

	/**
	 * The pages filed under every one of the given categories (a path in the category tree).
	 */
	public static RowSet getPagesWithCategories(int[] categoryIDs) {
		if (categoryIDs == null || categoryIDs.length == 0) {
			return getAllPages();
		}
		Object[] params = new Object[categoryIDs.length + 1];
		String[] marks = new String[categoryIDs.length];
		for (int i = 0; i < categoryIDs.length; i++) {
			params[i] = categoryIDs[i];
			marks[i] = "?";
		}
		params[categoryIDs.length] = (int) Arrays.stream(categoryIDs).distinct().count();
		return BackgroundsRatings.getRowSet("SELECT * FROM community_pages WHERE id IN ("
				+ "SELECT page_id FROM community_pages_categories WHERE category_id IN (" + String.join(", ", marks) + ")"
				+ " GROUP BY page_id HAVING COUNT(DISTINCT category_id) = ?) ORDER BY id", params);
	}

	/**
	 * The categories under the given one; the top level when it is null.
	 */
	public static RowSet getPageCategoriesWithParent(Integer parentCategoryID) {
		if (parentCategoryID == null) {
			return BackgroundsRatings.getRowSet(
					"SELECT * FROM community_page_categories WHERE parent_id IS NULL ORDER BY category");
		}
		return BackgroundsRatings.getRowSet(
				"SELECT * FROM community_page_categories WHERE parent_id = ? ORDER BY category", parentCategoryID);
	}

	private static File getCachedFile(String filename, boolean download) {
		File file = new File(Application.COMMUNITY_PAGES_CACHE_PATH, filename);
		if (file.exists()) {
			return file;
		}
		if (download) {
			logger.debug("Not in the community pages cache, and no server to download from: " + file);
		}
		return null;
	}
}
