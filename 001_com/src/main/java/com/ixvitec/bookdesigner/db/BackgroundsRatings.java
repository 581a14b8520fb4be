package com.ixvitec.bookdesigner.db;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.util.HueBackground;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.RowSet;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * The user's ratings and the usage counts of the stock backgrounds, in the local database. The
 * vendor's rating service is not used: community ratings are only those already stored.
 */
public class BackgroundsRatings {
	private static Logger logger = Log.getLogger();

	/**
	 * The database tables, shipped with the program and created when missing.
	 */
	private static final String SCHEMA_RESOURCE = "/com/ixvitec/bookdesigner/db/schema.sql";

	/**
	 * The columns update() may write.
	 */
	private static final List<String> UPDATABLE_COLUMNS = Arrays.asList("rating_perso", "rating_commu", "usage_count");

	private static boolean schemaCreated = false;

	/**
	 * The stock backgrounds shipped in the application folder, copied into
	 * Application.BACKGROUND_IMAGE_PATH once per copy version (as the stock plugins are).
	 */
	private static final String STOCK_BACKGROUNDS_FOLDER = "background";
	private static final int STOCK_BACKGROUNDS_COPY_VERSION = 900;

	/**
	 * Creates the tables when missing, then adds a row for every background found in
	 * Application.BACKGROUND_IMAGE_PATH (each has a thumbnail T&lt;name&gt;.jpg).
	 */
	public static synchronized void initAndSync() {
		copyStockBackgrounds();
		if (!createSchema()) {
			return;
		}
		String[] thumbnails = new File(Application.BACKGROUND_IMAGE_PATH).list();
		if (thumbnails == null) {
			logger.info("No backgrounds folder: " + Application.BACKGROUND_IMAGE_PATH);
			return;
		}
		int count = 0;
		try (PreparedStatement ps = DB.getConnection().prepareStatement(
				"MERGE INTO backgrounds_ratings (filename) KEY (filename) VALUES (?)")) {
			for (String thumbnail : thumbnails) {
				if (thumbnail.startsWith("T") && thumbnail.endsWith(".jpg")) {
					ps.setString(1, thumbnail.substring(1, thumbnail.length() - ".jpg".length()));
					ps.executeUpdate();
					count++;
				}
			}
		} catch (SQLException e) {
			logger.error("Error syncing backgrounds_ratings", e);
		}
		logger.info("Backgrounds in the ratings table: " + count);
	}

	private static void copyStockBackgrounds() {
		Integer copied = Settings.instance().getStockBackgroundsCopyVersion();
		File[] files = new File(Utilities.getApplicationAbsolutePath(), STOCK_BACKGROUNDS_FOLDER).listFiles(File::isFile);
		if (files == null || (copied != null && copied >= STOCK_BACKGROUNDS_COPY_VERSION)) {
			return;
		}
		File folder = new File(Application.BACKGROUND_IMAGE_PATH);
		try {
			for (File file : files) {
				FileUtils.copyFileToDirectory(file, folder);
			}
			Settings.instance().setStockBackgroundsCopyVersion(STOCK_BACKGROUNDS_COPY_VERSION);
			logger.info("Stock backgrounds copied to " + folder);
		} catch (IOException e) {
			logger.error("Cannot copy the stock backgrounds to " + folder, e);
		}
	}

	/**
	 * Runs a query and returns its rows detached from the database, so they can be scrolled
	 * again. Returns empty rows when the database is not available, and null only when even those
	 * cannot be made.
	 */
	public static RowSet getRowSet(String sql, Object... params) {
		try {
			CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
			if (createSchema()) {
				try (PreparedStatement ps = DB.prepareStatement(sql)) {
					for (int i = 0; i < params.length; i++) {
						ps.setObject(i + 1, params[i]);
					}
					try (ResultSet rs = ps.executeQuery()) {
						rowSet.populate(rs);
					}
				}
			}
			return rowSet;
		} catch (SQLException e) {
			logger.error("Error running query: " + sql, e);
			return null;
		}
	}

	/**
	 * Sets one column (rating_perso, rating_commu or usage_count) of a background's row, adding
	 * the row when missing.
	 */
	public static synchronized void update(String filename, String column, int value) {
		if (filename == null || !UPDATABLE_COLUMNS.contains(column)) {
			logger.error("Cannot update backgrounds_ratings." + column + " of " + filename);
			return;
		}
		if (!createSchema()) {
			return;
		}
		try {
			mergeRow(filename);
			try (PreparedStatement ps = DB.getConnection().prepareStatement(
					"UPDATE backgrounds_ratings SET " + column + " = ? WHERE filename = ?")) {
				ps.setInt(1, value);
				ps.setString(2, filename);
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			logger.error("Error updating backgrounds_ratings", e);
		}
	}

	/**
	 * Adds to each background's usage count the number of pages of the project (all versions,
	 * covers and jackets) that use it.
	 */
	public static synchronized void incrementUsageCountsFromProjectAndSyncWithWS(Project project) {
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		for (Page page : project.getPagesIncludingJacketAndCover()) {
			if (page.isHueBackground()) {
				String filename = FilenameUtils.getBaseName(HueBackground.extractBareFilename(page.getBackground()));
				counts.merge(filename, 1, Integer::sum);
			}
		}
		if (counts.isEmpty() || !createSchema()) {
			return;
		}
		try (PreparedStatement ps = DB.getConnection().prepareStatement(
				"UPDATE backgrounds_ratings SET usage_count = usage_count + ? WHERE filename = ?")) {
			for (Map.Entry<String, Integer> entry : counts.entrySet()) {
				mergeRow(entry.getKey());
				ps.setInt(1, entry.getValue());
				ps.setString(2, entry.getKey());
				ps.executeUpdate();
			}
			logger.info("Background usage counted: " + counts);
		} catch (SQLException e) {
			logger.error("Error counting background usage", e);
		}
	}

	private static void mergeRow(String filename) throws SQLException {
		try (PreparedStatement ps = DB.getConnection().prepareStatement(
				"MERGE INTO backgrounds_ratings (filename) KEY (filename) VALUES (?)")) {
			ps.setString(1, filename);
			ps.executeUpdate();
		}
	}

	/**
	 * Runs the schema once per run; false when there is no database connection or it fails.
	 */
	static synchronized boolean createSchema() {
		Connection connection = DB.getConnection();
		if (connection == null) {
			return false;
		}
		if (schemaCreated) {
			return true;
		}
		try (InputStream in = BackgroundsRatings.class.getResourceAsStream(SCHEMA_RESOURCE);
				Statement statement = connection.createStatement()) {
			if (in == null) {
				logger.error("Missing resource " + SCHEMA_RESOURCE);
				return false;
			}
			// comment lines are dropped, then the statements split at each ';'
			String script = IOUtils.toString(in, StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "");
			for (String sql : script.split(";")) {
				if (!sql.trim().isEmpty()) {
					statement.execute(sql);
				}
			}
			schemaCreated = true;
		} catch (IOException | SQLException e) {
			logger.error("Error creating the database tables", e);
		}
		return schemaCreated;
	}
}
