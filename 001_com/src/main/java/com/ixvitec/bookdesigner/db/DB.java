/*
 * Opens one shared embedded H2 database connection, hands out scrollable read-only statements on
 * it, and logs result sets as aligned text tables. init must run before createStatement or
 * prepareStatement. Until it has run, or if connecting failed, the static connection stays null
 * and both methods return null. printResultSet walks the result set twice, once for widths and
 * once for rows, so it needs a scrollable result set like the ones these statements create.
 */
package com.ixvitec.bookdesigner.db;

import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Config;
import com.ixvitec.util.Log;
import com.ixvitec.util.Stopwatch;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DB {

	private static final Logger logger = Log.getLogger();

	private static Connection connection = null;
	/**
	 * Once set, later init calls do nothing, even if the first attempt left the connection null.
	 */
	private static boolean initialized = false;

	/**
	 * Initialize the database connection
	 */
	public static synchronized void init() {
		if (!initialized) {
			Stopwatch sw = new Stopwatch();

			File appDataDir = new File(Utilities.getSoftwareAppDataDir());
			File dbFile = new File(appDataDir, Config.get("database.name"));
			
			// AUTO_SERVER=TRUE is H2's mixed mode, which lets another process open the same
			// database file through a server started by whichever process opened it first.
			String connectionString = String.format("jdbc:h2:%s;AUTO_SERVER=TRUE",
				dbFile.getAbsolutePath());

			logger.debug("DB Connecting to: " + connectionString);

			try {
				// This is set before connecting, so any server H2 starts for the auto-server mode
				// listens only on the loopback address.
				System.setProperty("h2.bindAddress", "127.0.0.1");
				Driver driver = (Driver) Class.forName("org.h2.Driver").newInstance();
    			Properties properties = new Properties();
    			properties.put("user", "sa");
    			properties.put("password", "");

    			connection = driver.connect(connectionString, properties);

			} catch (Exception e) {
				// A failed connect is only logged, so callers see a null connection rather than an
				// exception.
				logger.error("Error connecting to local database...", e);
			}
			
			logger.debug("DB Connection time: " + sw.toString());

			initialized = true;
		}
	}

	/**
	 * @return the connection
	 */
	public static Connection getConnection() {
		return connection;
	}

	/**
	 * Create scrollable statement
	 * @return the statement, or null if there is no connection
	 * @throws SQLException 
	 */
	public static Statement createStatement() throws SQLException {
		// The connection is null when init has not run or could not connect.
		if (DB.getConnection() != null) {
			return DB.getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		}
		return null;
	}

	/**
	 * Create scrollable prepared statement
	 * @return the prepared statement, or null if there is no connection
	 * @throws SQLException 
	 */
	public static PreparedStatement prepareStatement(String sql) throws SQLException {
		if (DB.getConnection() != null) {
			return DB.getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		}
		return null;
	}

	/**
	 * Print the result set to the class logger.
	 * @param rs
	 */
	public static void printResultSet (ResultSet rs) {
		printResultSet(rs, logger);
	}



	/**
	 * Print the result set to the provided logger.
	 * @param rs
	 * @param logger 
	 */
	public static void printResultSet (ResultSet rs, Logger logger) {

		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			int numberOfColumns = rsmd.getColumnCount();
			// The title shows the table name of the first column, even when the query joins
			// several tables.
			String tableName = rsmd.getTableName(1);
			String colonsSeparator = " | ";
			
			int[] columnsMaxWidth = new int[numberOfColumns];


			// First pass to get the column widths.
			rs.beforeFirst();
			while (rs.next()) {
				for (int i = 0; i < numberOfColumns; i++) {
					String string = rs.getString(i + 1);
					// String.format prints a null value as "null", which is four characters wide.
					int width = (string != null) ? string.length() : 4;
					columnsMaxWidth[i] = Math.max(columnsMaxWidth[i], width);
				}
			}

			// When everything's done, make sure each column is wide
			// enough for the column header.
			for (int i = 0; i < numberOfColumns; i++) {
				String columnName = rsmd.getColumnName(i + 1);
				int columnNameWidth = columnName.length();
				columnsMaxWidth[i] = Math.max(columnsMaxWidth[i], columnNameWidth);
			}


			// Second pass to print the table.
			int maxWidth = 0;
			for (int i = 0; i < numberOfColumns; i++) {
				maxWidth += columnsMaxWidth[i];
			}
			// For example, column widths 3 and 5 give 8, plus one three-character separator, for a
			// total of 11.
			maxWidth += colonsSeparator.length() * (numberOfColumns-1);
			
			// An even total becomes one larger, so the rule lines are always odd in length.
			if ((maxWidth & 1) == 0) {
				maxWidth += 1;
			}

			rs.beforeFirst();
			String[] columnsFormat = new String[numberOfColumns]; 
			for (int i = 0; i < numberOfColumns; i++) {
				// A width of 5 yields the pattern "%-5s". The minimum of 1 keeps the left-justify
				// flag paired with a width.
				columnsFormat[i] = String.format("%%-%ss", columnsMaxWidth[i] > 0 ? columnsMaxWidth[i] : 1); 
			}

			StringBuilder line1 = new StringBuilder();
			StringBuilder line2 = new StringBuilder();
			for (int i = 0; i < maxWidth; i++) {
				line1.append("=");
				line2.append("-");
			}

				StringBuilder titleLine = new StringBuilder();
			// Each side gets (maxWidth - name length - 2) / 2 equals signs. With 11 and "BOOKS"
			// that is 2, giving "== BOOKS ==".
			for (int i = 0; i < (maxWidth - tableName.length()-2)/2; i++) {
				titleLine.append("=");
			}
				titleLine.append(" " + tableName + " ");
			for (int i = 0; i < (maxWidth - tableName.length()-2)/2; i++) {
				titleLine.append("=");
			}

			logger.info(titleLine);

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < numberOfColumns; i++) {
				String columnName = rsmd.getColumnName(i + 1);

				if (i > 0) {
					sb.append(colonsSeparator);
				}

				sb.append(String.format(columnsFormat[i], columnName));
			}

			logger.info(sb.toString());

			while (rs.next()) {

				sb = new StringBuilder();

				for (int i = 0; i < numberOfColumns; i++) {
					String columnValue = rs.getString(i + 1);

					if (i > 0) {
						sb.append(colonsSeparator);
					}

					sb.append(String.format(columnsFormat[i], columnValue));
				}

				logger.info(sb.toString());
			}

			logger.info(line1);

			// The cursor is rewound so the caller can iterate the rows again. This is skipped if
			// an SQLException was thrown earlier.
			rs.beforeFirst();


		} catch (SQLException e) {
			logger.error("" ,e);
		}

	}
}
