/*
 * Starts the program through TestProgram so the local database is open, then writes personal
 * ratings with BackgroundsRatings.update and reads rows back with parameterised queries. It checks
 * the stored values and the best-first order that the dialog's query gives.
 */
package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.db.BackgroundsRatings;

import java.util.ArrayList;
import java.util.List;

import javax.sql.RowSet;

import org.junit.jupiter.api.Test;

/** The background ratings in the local H2 database (J12), as the background dialog rates and lists them. */
class BackgroundsRatingsTest {

	/** The background dialog's query. */
	private static final String DIALOG_QUERY =
			"SELECT * FROM backgrounds_ratings ORDER BY IFNULL(rating_perso, rating_commu) DESC, rating_perso DESC;";

	@Test
	void ratingsAreStoredAndListedBestFirst() throws Exception {
		TestProgram.start();
		BackgroundsRatings.update("test_rated_low", "rating_perso", 2);
		BackgroundsRatings.update("test_rated_high", "rating_perso", 3);
		// A second update of the same filename overwrites its rating, so 5 rather than 3 is read
		// back below.
		BackgroundsRatings.update("test_rated_high", "rating_perso", 5);

		RowSet row = BackgroundsRatings.getRowSet("SELECT * FROM backgrounds_ratings WHERE filename = ?", "test_rated_high");
		assertNotNull(row);
		assertTrue(row.next(), "row added by the first rating");
		assertEquals(5, row.getInt("rating_perso"));
		assertEquals(0, row.getInt("usage_count"));

		List<String> order = new ArrayList<>();
		RowSet all = BackgroundsRatings.getRowSet(DIALOG_QUERY);
		while (all.next())
			order.add(all.getString("filename"));
		// IFNULL orders by the personal rating when one is set, else by the community one, so 5
		// sorts ahead of 2.
		assertTrue(order.indexOf("test_rated_high") < order.indexOf("test_rated_low"), "best first: " + order);

		// only the rating and count columns can be written
		BackgroundsRatings.update("test_rated_high", "filename", 1);
		// After an update that names the filename column, the row is still found under its old
		// name.
		assertTrue(BackgroundsRatings.getRowSet("SELECT * FROM backgrounds_ratings WHERE filename = ?", "test_rated_high").next());
	}
}
